/*
 * Owns a splash screen and a waiting screen that share one root layout, and forwards calls to
 * them. The constructor reads the real screen size and ranks the asset folders under "resolution"
 * by how closely their aspect ratio matches the screen, then hands that list to the splash screen.
 * showSplash blocks the waiting screen while the splash is shown and unblocks it on hide. After
 * Destroy, setProgress becomes a no-op.
 */
package com.dalbelio.Utils;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HelperLayouts {
	
	private static final String TAG = "HelperLayouts";
	private static final void Log(String msg) {
		Log.e(TAG, msg);
	}
	
	private final Context context;
	private final ViewGroup rootLayout;
	
	private ArrayList<Pair<Float, String>> ratio;
	
	SplashScreen splashScreen;
	WaitingScreen waitingScreen;
	
	private Utils.ScreenInfo screenInfo;
	
	public HelperLayouts(Context context, FrameLayout rootLayout, String splashType) {
		this.rootLayout = rootLayout;
		this.context = context;
		
		screenInfo = Utils.getRealDeviceSizeInPixels(this.context);
		ratio = getRatio (this.context, screenInfo);
		
		splashScreen = new SplashScreen(this.context, this.rootLayout, screenInfo, ratio, splashType);
		waitingScreen = new WaitingScreen(this.context, this.rootLayout, screenInfo);
	}
	
	/**
	 * Folder names must look like WIDTHxHEIGHT, in any case. Example: on a 1080x1920 screen (ratio
	 * 0.5625), "720x1280" scores 0 and "768x1024" scores 0.1875. Returns null if the asset listing
	 * fails.
	 */
	private static ArrayList<Pair<Float, String>> getRatio (Context context, Utils.ScreenInfo screenInfo)
	{
		String[] resolution;
		try {
			resolution = context.getResources().getAssets().list("resolution");
		} catch (IOException e) {
			return null;
		}
		ArrayList<Pair<Float, String>> ratio = new ArrayList<Pair<Float,String>>();
		float screenRatio = (float)screenInfo.mScreenWidth/(float)screenInfo.mScreenHeight;
		for (String res : resolution) {
			float width = 0.0f, height = 0.0f;
			try {
				String[] temp = res.toLowerCase().split("x");
				width = Float.parseFloat(temp[0]);
				height = Float.parseFloat(temp[1]);
			}
			catch (Exception e) {
				// Unparsable names, including ones with no "x" part, reset width to 0, and the
				// entry is dropped below.
				width = 0.0f;
			}
			if (width != 0.0f && height != 0.0f) {
		        // Example entry: (0.0, "resolution/720x1280/").
		        ratio.add(new Pair<Float, String>(Math.abs(screenRatio - width/height), "resolution/" + res + "/"));
			}
		}
		// closest aspect ratio first
		Collections.sort(ratio, new Comparator<Pair<Float, String>>() {
			@Override
			public int compare(Pair<Float, String> lhs, Pair<Float, String> rhs) {
				// Orders scores ascending, so the smallest ratio difference comes first.
				return (lhs.first > rhs.first)?1:(lhs.first.floatValue()==rhs.first.floatValue())?0:-1;
			}
		});
        return ratio;
	}
	
	public void Destroy() {
		if (ratio != null) {
			ratio.clear();
			ratio = null;
		}
		if (waitingScreen != null) {
			waitingScreen.destroy();
			waitingScreen = null;
		}
		if (splashScreen != null) {
			splashScreen.destroy();
			splashScreen = null;
		}
	}
	

	public String getTypeSplash () {
		return splashScreen.getTypeSplash();
	}
	
	public void setProgress(float value, String status) {
		if (splashScreen != null) {
			splashScreen.setProgress(value, status);
		}
	}
	
	public boolean setTypeGameToSplash(String name) {
		return splashScreen.setTypeSplash(name);
	}
	
	public boolean showSplash(boolean show) {
		Boolean result = false;
		if (show) {
			// The waiting screen is blocked before the splash is shown and unblocked before it is
			// hidden; the splash call's result is returned.
			waitingScreen.blockWaiting(true);
			result = splashScreen.splashShow();
		}
		else {
			waitingScreen.blockWaiting(false);
			result = splashScreen.splashHide();
		}
		return result;
	}
	
	public boolean showWaiting(boolean show) {
		return waitingScreen.showWaiting(show);
	}
	
	public boolean splashIsShowing() {
		return splashScreen.splashIsShowing();
	}
	
	public boolean splashIsSupport() {
		return splashScreen.splashIsSupport();
	}
	
}
