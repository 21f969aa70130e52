/*
 * Plays one asset file through MediaPlayer for a native player identified by a handle. The
 * MediaPlayer is built lazily on start, and volume and seek position set earlier are remembered
 * and applied when it is built. Every public method is synchronized and swallows exceptions,
 * returning -1 or false when no player exists. Playback completion is reported back to native code
 * with the handle.
 */
package com.dalbelio.doodleeverything;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.dalbelio.openframeworks.OFAndroidApp;

import java.io.IOException;

@SuppressWarnings("unused")
public class Player {
	private Context context;
	private String filename;
	/**
	 * -1 means unset; init applies seekPos and volume only when they are zero or more.
	 */
	private int seekPos;
	private float volume;
	private MediaPlayer mPlayer;
	/**
	 * Handle passed back to native code when playback completes.
	 */
	private long nativePlayer;

	private static final String TAG = "Player";

	public Player(Context aMainContext, String filename, long nativePlayer) throws IOException {
		this.context = aMainContext;
		this.filename = filename;
		this.nativePlayer = nativePlayer;
		// Nothing is opened here; the asset is opened on the first start.
		volume = -1;
		seekPos = -1;
	}

	/**
	 * Any failure is swallowed and leaves mPlayer null, so the call in start throws and is caught,
	 * start does nothing, and the next start tries again.
	 */
	private void init() {
		AssetFileDescriptor fileDescriptor = null;
		try {
			// openFd works only for assets stored uncompressed in the package.
			fileDescriptor = context.getAssets().openFd(filename);
			mPlayer = new MediaPlayer();
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					OFAndroidApp.playerCompleted_onCommonThread(nativePlayer);
				}
			});

			mPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
			if (volume >= 0)
				mPlayer.setVolume(volume, volume);
			// A player seeks only once prepared
			mPlayer.prepare();
			if (seekPos >= 0)
				mPlayer.seekTo(seekPos);
		} catch (Exception e) {
			if (mPlayer != null)
				mPlayer.release();
			mPlayer = null;
		} finally {
			// The descriptor is closed on success and failure alike, after the data source has
			// been set from it.
			if (fileDescriptor != null)
				try {
					fileDescriptor.close();
				} catch (IOException e) {

				}
		}
	}

	/**
	 * Also forgets the saved volume and seek position, unlike stop.
	 */
	public synchronized void close() {
		try {
			if (mPlayer != null)
				mPlayer.release();
			mPlayer = null;
			volume = -1;
			seekPos = -1;
		} catch (Exception e) {

		}
	}

	public synchronized int getCurrentPosition() {
		try {
			if (mPlayer != null)
				return mPlayer.getCurrentPosition();
		} catch (Exception e) {

		}
		return -1;
	}

	public synchronized boolean isPlaying() {
		try {
			if (mPlayer != null)
				return mPlayer.isPlaying();
		} catch (Exception e) {

		}
		return false;
	}

	public synchronized void pause() {
		try {
			if (mPlayer != null)
				mPlayer.pause();
		} catch (Exception e) {

		}
	}

	public synchronized void seekTo(int msec) {
		try {
			// Saved even with no player, so the next init seeks to it. stop does not clear it, so
			// starting again after stop resumes from the last position passed here.
			seekPos = msec;
			if (mPlayer != null)
				mPlayer.seekTo(msec);
		} catch (Exception e) {

		}
	}

	public synchronized void setVolume(float volume) {
		try {
			this.volume = volume;
			if (mPlayer != null)
				mPlayer.setVolume(volume, volume);
		} catch (Exception e) {

		}
	}

	public synchronized void start() {
		try {
			if (mPlayer == null)
				init();
			mPlayer.start();
		} catch (Exception e) {

		}
	}

	/**
	 * Releases fully; the next start rebuilds the player from the asset and reapplies the saved
	 * volume and position.
	 */
	public synchronized void stop() {
		try {
			if (mPlayer != null) {
				mPlayer.stop();
				mPlayer.release();
				mPlayer = null;
			}
		} catch (Exception e) {

		}
	}
}
