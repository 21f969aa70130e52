/*
 * Small static helpers: a check for usable strings, the full screen size with the current
 * orientation, logging at info level, and running an AsyncTask on the shared thread pool.
 */
package com.dalbelio.Utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class Utils {

	/** The real size of the screen in pixels, system bars included. */
	public static class ScreenInfo {
		public int mScreenWidth;
		public int mScreenHeight;
		public boolean mLandscape;
	}

	public static void Log(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	// ---------------- bool value check -----------------
	public static final boolean valid(String s) {
		try {
			// A string is valid only when it is non-null, non-empty and not the literal text
			// "null". For example "abc" gives true, while "null" and "" give false.
			if (s == null || s.isEmpty() || s.compareTo("null") == 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static ScreenInfo getRealDeviceSizeInPixels(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// getRealMetrics includes the system bars, unlike getMetrics, so the numbers describe the
		// whole display in its current rotation.
		windowManager.getDefaultDisplay().getRealMetrics(metrics);
		ScreenInfo info = new ScreenInfo();
		info.mScreenWidth = metrics.widthPixels;
		info.mScreenHeight = metrics.heightPixels;
		// Landscape is read from the resource configuration, not worked out from width against
		// height, so any other orientation value gives false.
		info.mLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		return info;
	}

	/** Runs the task on the thread pool, so several tasks can run at once. */
	@SafeVarargs
	public static <P> void executeAsyncTask(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
