package com.dalbelio.Controller;

import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;

public class Dpad {

	static final int UP = 0;
	static final int LEFT = 1;
	static final int RIGHT = 2;
	static final int DOWN = 3;
	static final int CENTER = 4;
	/**
	 * Stays -1 until the first D-pad key event sets a direction.
	 */
	int directionPressed = -1; // initial value not important

	public static boolean isDpadDevice(InputEvent event) {
		// Every bit of SOURCE_DPAD must be set; a source sharing only some of them is rejected.
		if ((event.getSource() & InputDevice.SOURCE_DPAD) != InputDevice.SOURCE_DPAD) {
			return false;
		} else {
			return true;
		}
	}


	/**
	 * Other keys and non-D-pad sources return the stored direction unchanged.
	 */
	public int getDirectionPressed(InputEvent event) {
		if (!isDpadDevice(event)) {
			return directionPressed;
		}
		// Only key events update the direction; other events keep the last one.
		if (event instanceof KeyEvent) {
			KeyEvent keyEvent = (KeyEvent) event;
			// Use the key code to find the D-pad direction
			if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
				directionPressed = LEFT;
			} else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
				directionPressed = RIGHT;
			} else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
				directionPressed = UP;
			} else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
				directionPressed = DOWN;
			} else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				directionPressed = CENTER;
			}
		}
		return directionPressed;
	}
}
