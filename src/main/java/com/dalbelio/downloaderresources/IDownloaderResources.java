/*
 * Contract for a downloader of extra game files. Init starts it with a key, the state and
 * percentage arrive through IDRCallback, and onStart, onStop and onDestroy follow the activity.
 */
package com.dalbelio.downloaderresources;

import android.app.Activity;

/**
 * The expansion-file downloader that GameActivity loads by name. It reports its state through
 * IDRCallback and follows the activity's start, stop and destroy.
 */
public interface IDownloaderResources {

	interface IDRCallback {
		enum StateDownloader {
			Process,
			FailLoad,
			FailVerification,
			SuccesVerification
		}

		void changeStateDownloader(StateDownloader state, float percent);
	}

	void Init(Activity activity, IDRCallback callback, String key);

	/** True while the files are being downloaded or verified. */
	boolean isProcess();

	void onStart();

	void onStop();

	void onDestroy();
}
