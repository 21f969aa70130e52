/*
 * Declares the advertising-id action unbindable on the application's shadow before Game.onCreate
 * runs, so any bind to it during startup fails instead of connecting.
 */
package com.dalbelio.doodleeverything;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric starts this in place of Game (its Test-prefix rule) for every test: a device without
 * Google Play services, whose advertising-id service cannot be bound. Robolectric would otherwise
 * connect it with a null binder, on which the analytics SDK fails.
 */
public class TestGame extends Game {
	@Override
	public void onCreate() {
		shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		super.onCreate();
	}
}
