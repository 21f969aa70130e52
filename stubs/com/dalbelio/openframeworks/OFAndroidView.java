// Stand-in for the game engine's Java side (not in these sources): the engine's GL view. The real
// view renders the native game and pauses and resumes its GL thread; this one is a plain View.
package com.dalbelio.openframeworks;

import android.content.Context;
import android.view.View;

public class OFAndroidView extends View {

	public OFAndroidView(Context context) {
		super(context);
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
