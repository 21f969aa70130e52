package com.dalbelio.doodleeverything;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	@Test
	public void startPutsGlViewUnderSplashAndWaiting() {
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity activity = controller.get();
		FrameLayout root = activity.findViewById(R.id.rootView);
		assertSame(activity.getGLView(), root.getChildAt(0));
		StringBuilder started = new StringBuilder("GameActivity started, rootView:");
		for (int i = 0; i < root.getChildCount(); i++)
			started.append(' ').append(root.getChildAt(i).getClass().getSimpleName());
		System.out.println(started);
	}
}
