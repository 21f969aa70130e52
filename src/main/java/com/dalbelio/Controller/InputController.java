/*
 * Feeds gamepad and joystick input into native code. The constructor fills the key map, registers
 * the device listener, reads the "supportJoypad" flag, passes it to native, and if it is set scans
 * the devices already present. The listener tracks accepted device ids in devices and calls
 * nativeCconnect or nativeCdisconnect. The host must forward onResume, onPause,
 * onGenericMotionEvent, onKeyDown and onKeyUp. Key codes are routed through KeyEvents to native
 * button ids or trigger values. Motion events are processed one sample at a time against cached
 * last values, so native is called only when an axis group changes.
 */
package com.dalbelio.Controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dalbelio.Controller.inputmanagercompat.InputManagerCompat;
import com.dalbelio.doodleeverything.Game;

import java.util.ArrayList;
import java.util.HashMap;

public class InputController {

	private static final String TAG = "InputController";

	/**
	 * The body is empty, so each Log call below builds its message string and then drops it.
	 */
	private static final void Log(String text) {
	}

	/**
	 * Maps an Android key code to the native button id that is sent as the second argument of
	 * nativeCdown and nativeCup.
	 */
	private HashMap<Integer, Integer> keyMap = new HashMap<Integer, Integer>();

	private static native void nativeCtriggerLeft(float light_trigger);

	private static native void nativeCstickLeft(float x, float y);

	private static native void nativeCtriggerRight(float light_trigger);

	private static native void nativeCstickRight(float x, float y);

	/**
	 * KeyEvents always passes 0 as actionKeyCode.
	 */
	private static native void nativeCdown(int actionKeyCode, int keyCode);

	private static native void nativeCup(int actionKeyCode, int keyCode);

	private static native void nativeSetSupportJoypad(boolean support);

	private static native void nativeCconnect();

	private static native void nativeCdisconnect();

	private InputManagerCompat mInputManager;
	/**
	 * This flag only decides whether existing devices are scanned at startup; the listener is
	 * registered either way.
	 */
	private boolean isSupport = false;

	public InputController(Context context) {

		// Android key code -> native button id
		keyMap.put(KeyEvent.KEYCODE_BUTTON_A, 12);
		keyMap.put(KeyEvent.KEYCODE_BUTTON_B, 13);
		keyMap.put(KeyEvent.KEYCODE_BUTTON_X, 14);
		keyMap.put(KeyEvent.KEYCODE_BUTTON_Y, 15);
		keyMap.put(KeyEvent.KEYCODE_BUTTON_START, 4);
		keyMap.put(KeyEvent.KEYCODE_BUTTON_SELECT, 5);
		keyMap.put(KeyEvent.KEYCODE_BUTTON_L1, 8);
		keyMap.put(KeyEvent.KEYCODE_BUTTON_R1, 9);
		keyMap.put(KeyEvent.KEYCODE_BUTTON_THUMBL, 6);
		keyMap.put(KeyEvent.KEYCODE_BUTTON_THUMBR, 7);

		keyMap.put(KeyEvent.KEYCODE_DPAD_UP, 0);
		keyMap.put(KeyEvent.KEYCODE_DPAD_DOWN, 1);
		keyMap.put(KeyEvent.KEYCODE_DPAD_LEFT, 2);
		keyMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, 3);

		mInputManager = InputManagerCompat.Factory.getInputManager(context);
		mInputManager.registerInputDeviceListener(inputDeviceListener, null);

		// Native is told the flag before findControllers can trigger any nativeCconnect call.
		isSupport = Game.getGameResource().getBoolean("supportJoypad");
		nativeSetSupportJoypad(isSupport);

		if (isSupport) {
			findControllers();
		}
	}

	/**
	 * Holds the ids of accepted gamepad or joystick devices, in the order they were added.
	 */
	ArrayList<Integer> devices = new ArrayList<Integer>();
	/**
	 * This is the most recently added device, or -1 for none. Removing this device resets the
	 * cached axis state.
	 */
	private int last_deviceID = -1;

	// Joystick - Field
	private float l_x;
	/**
	 * These fields cache the last value sent to native for each axis group. A group is sent again
	 * only when a new sample differs from its cache.
	 */
	private float l_y; // AXIS_X/Y
	private float l_z_x;
	private float l_z_y; // AXIS_Z/RZ
	private float l_th_y; // RT
	private float l_br_y; // LT
	private float l_hat_x;
	private float l_hat_y; // HAT_X/Y
	/**
	 * Holds the Android D-pad key code currently held down by the hat on this axis, or -1 if none
	 * is held.
	 */
	private int l_hat_x_code;
	private int l_hat_y_code;

	/**
	 * Resets every cache to rest, so a stick that reads (0,0) next sends nothing, and any later
	 * movement counts as a change.
	 */
	private void clearState() {
		l_x = 0;
		l_y = 0;
		l_hat_x_code = -1;
		l_hat_y_code = -1;
		l_hat_x = 0;
		l_hat_y = 0;
		l_z_x = 0;
		l_z_y = 0;
		l_th_y = 0;
		l_br_y = 0;
		last_deviceID = -1;
	}

	InputManagerCompat.InputDeviceListener inputDeviceListener = new InputManagerCompat.InputDeviceListener() {
		@Override
		public void onInputDeviceAdded(int deviceId) {
			// Only gamepads and joysticks count, as in findControllers.
			InputDevice dev = mInputManager.getInputDevice(deviceId);
			// Devices that are unknown, or that are neither a gamepad nor a joystick, are ignored.
			if (dev == null || !isNeededController(dev.getSources()))
				return;
			// The first device added to an empty list starts from a clean cache.
			if (devices.size() == 0 && deviceId!=-1) {
				clearState();
			}
			if (deviceId!=-1) {
				devices.add(deviceId);
				last_deviceID = deviceId;
			}

			// nativeCconnect runs on every accepted add, not only the first one.
			if ( devices.size() > 0 ) {
				nativeCconnect();
			}
		}

		@Override
		public void onInputDeviceChanged(int deviceId) {
		}

		@Override
		public void onInputDeviceRemoved(int deviceId) {
			int pos = devices.indexOf((Integer)deviceId);
			
			// This removes by index pos, not by value.
			if ( pos!=-1)
				devices.remove(pos);

			// Removing the last-added device clears the cache even if other devices remain.
			// last_deviceID then becomes -1, so a later removal does not clear the cache again.
			if (deviceId == last_deviceID) {
				clearState();
			}

			// Native is disconnected only when a tracked device was removed and no tracked devices
			// remain.
			if ( pos!=-1 && devices.size() == 0 )
				nativeCdisconnect();

		}
	};

	/**
	 * Returns true when the device reports a motion range for this axis on the event's source.
	 * Below API 12 it is always false, so no axes are read.
	 */
	private static boolean isAxis(MotionEvent event, InputDevice inputDevice, int axis) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			if (inputDevice.getMotionRange(axis, event.getSource()) != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Reads the current value when historyPos is negative, otherwise the historical sample at that
	 * position. For example, with flat 0.1, a value of 0.05 returns 0 and a value of -0.3 returns
	 * -0.3.
	 */
	private static float getCenteredAxis(MotionEvent event, InputDevice device, int axisDefinition, int historyPos) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			final InputDevice.MotionRange range = device.getMotionRange(axisDefinition, event.getSource());

			if (range != null) {
				final float flat = range.getFlat();
				final float value = historyPos < 0 ? event.getAxisValue(axisDefinition) : event.getHistoricalAxisValue(
						axisDefinition, historyPos);

				// Ignore axis values that are within the 'flat' region of the
				// joystick axis center.
				// A joystick at rest does not always report an absolute
				// position of (0,0).
				if (Math.abs(value) > flat) {
					return value;
				}
			}
		}

		return 0;
	}

	@SuppressLint("NewApi")
	private static final Vibrator getVibrator(InputDevice inputDevice) {
		// Returns null below API 16 or when no device is given.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && inputDevice != null ? inputDevice.getVibrator() : null;
	}

	public static void vibrateController(InputDevice inputDevice, int duration) {
		Vibrator vibrator = getVibrator(inputDevice);
		if (vibrator != null) {
			vibrator.vibrate(duration);
		}
	}

	/**
	 * A source matches when it contains every bit of the gamepad source or every bit of the
	 * joystick source.
	 */
	private static boolean isNeededController(int sources) {
		return (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) || ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK));
	}

	/**
	 * Devices present at startup go through the same listener path as devices attached later.
	 */
	void findControllers() {
		int[] allDeviceIds = mInputManager.getInputDeviceIds();
		for (int deviceId : allDeviceIds) {
			InputDevice dev = mInputManager.getInputDevice(deviceId);
			int sources = dev.getSources();

			if (isNeededController(sources)) {
				inputDeviceListener.onInputDeviceAdded(deviceId);
			}
		}
	}

	////////////////////////////////////////

	// Public
	public void onResume() {
		mInputManager.onResume();
	}

	public void onPause() {
		mInputManager.onPause();
	}

	/**
	 * Every event is forwarded to the compat manager first. Samples are processed oldest first,
	 * then the current one, so native sees each change in order.
	 */
	public boolean onGenericMotionEvent(MotionEvent event) {
		mInputManager.onGenericMotionEvent(event);

		if (isNeededController(event.getSource())) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_MOVE) {
				if ( -1 == event.getDeviceId() )
					return false;
				int historySize = event.getHistorySize();
				for (int i = 0; i < historySize; i++) {
					processJoystickInput(event, i);
				}
				processJoystickInput(event, -1); // now process current values
				return true;
			}
		}
		return false;
	}

	/**
	 * Repeats are ignored, so a held button sends a single down. The return value tells whether
	 * the key was mapped.
	 */
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// 如果有虚拟按键的
		if ( -1 == event.getDeviceId() )
			return false;

		if (event.getRepeatCount() == 0) {
			return KeyEvents(true, keyCode);
		}

		return false;
	}

	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		// 如果有虚拟按键的
		if ( -1 == event.getDeviceId() )
			return false;

		return KeyEvents(false, keyCode);
	}

	/**
	 * For example, BUTTON_A down calls nativeCdown(0, 12). L2 and R2 send a full trigger value of
	 * 1 or 0. Unmapped codes, including -1, do nothing and return false.
	 */
	private boolean KeyEvents(boolean isKeyDown, int keyCode) {

		Log("keyCode(" + isKeyDown + "," + keyCode + ")");

		boolean is_handled = false;
		if (keyMap.containsKey(keyCode)) {
			int intButtonId = keyMap.get(keyCode).intValue();

			if (isKeyDown) {
				nativeCdown(0, intButtonId);
			} else {
				nativeCup(0, intButtonId);
			}
			is_handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
			nativeCtriggerLeft(isKeyDown ? 1f : 0f);
			is_handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
			nativeCtriggerRight(isKeyDown ? 1f : 0f);
			is_handled = true;
		}

		return is_handled;
	}

	/**
	 * Processes, in order, the left stick, the hat, the right stick, the right trigger and the
	 * left trigger.
	 */
	private void processJoystickInput(MotionEvent event, int historyPos) {
		InputDevice mInputDevice = event.getDevice();

		// 0: AXIS_X
		// 1: AXIS_Y
		float x = 0, y = 0;
		if (isAxis(event, mInputDevice, MotionEvent.AXIS_X)) {
			x = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_X, historyPos);
		}
		if (isAxis(event, mInputDevice, MotionEvent.AXIS_Y)) {
			y = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_Y, historyPos);
		}
		if (l_x != x || l_y != y) {
			// Y is negated because Android reports up as negative. Pushing the stick up to -1
			// therefore sends +1.
			nativeCstickLeft(x, -y);
			Log("AXIS -" + x + ":" + y);
			l_x = x;
			l_y = y;
		}

		// 15: AXIS_HAT_X 左-1 右+1
		// 16: AXIS_HAT_Y 上-1 下+1
		x = 0;
		y = 0;
		if (isAxis(event, mInputDevice, MotionEvent.AXIS_HAT_X)) {
			x = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_HAT_X, historyPos);
		}
		if (isAxis(event, mInputDevice, MotionEvent.AXIS_HAT_Y)) {
			y = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_HAT_Y, historyPos);
		}
		// Only exact values of -1 or 1 count as pressed; any other value releases. For example, a
		// change from -1 to 1 releases LEFT and presses RIGHT, while a change from -1 to 0
		// releases LEFT and stores -1.
		if (l_hat_x != x) {
			int keyCode = -1;
			if (Float.compare(x, -1f) == 0) {
				keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
			} else if (Float.compare(x, 1f) == 0) {
				keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
			}

			if (keyCode != -1) {
				// A move straight to the opposite side releases the side held before.
				KeyEvents(false, l_hat_x_code);
				KeyEvents(true, keyCode);
				l_hat_x_code = keyCode;
			} else {
				KeyEvents(false, l_hat_x_code);
			}
			l_hat_x_code = keyCode;
		}
		if (l_hat_y != y) {
			int keyCode = -1;
			if (Float.compare(y, -1f) == 0) {
				keyCode = KeyEvent.KEYCODE_DPAD_UP;
			} else if (Float.compare(y, 1f) == 0) {
				keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
			}

			if (keyCode != -1) {
				// A move straight to the opposite side releases the side held before.
				KeyEvents(false, l_hat_y_code);
				KeyEvents(true, keyCode);
				l_hat_y_code = keyCode;
			} else {
				KeyEvents(false, l_hat_y_code);
			}
			l_hat_y_code = keyCode;
		}
		// The hat caches are updated only after both hat axes were compared with their old values.
		if (l_hat_x != x || l_hat_y != y) {
			Log("AXIS_HAT -" + x + ":" + y);
			l_hat_x = x;
			l_hat_y = y;
		}

		// 11: AXIS_Z
		// 14: AXIS_RZ
		x = 0;
		y = 0;
		if (isAxis(event, mInputDevice, MotionEvent.AXIS_Z)) {
			x = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_Z, historyPos);
		}

		if (isAxis(event, mInputDevice, MotionEvent.AXIS_RZ)) {
			y = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_RZ, historyPos);
		}
		if (l_z_x != x || l_z_y != y) {
			nativeCstickRight(x, -y);
			Log("AXIS_Z -" + x + ":" + y);
			l_z_x = x;
			l_z_y = y;
		}

		// 18: AXIS_RTRIGGER
		// 19: AXIS_THROTTLE
		// 22: AXIS_GAS
		x = 0;
		// Reads only the first of these axes that the device reports, and passes the value to
		// native as it is.
		if (isAxis(event, mInputDevice, MotionEvent.AXIS_RTRIGGER)) {
			x = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_RTRIGGER, historyPos);
		} else if ( isAxis(event, mInputDevice, MotionEvent.AXIS_THROTTLE)) {
			x = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_THROTTLE, historyPos);
		} else if ( isAxis(event, mInputDevice, MotionEvent.AXIS_GAS)) {
			x = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_GAS, historyPos);
		}
		if (l_th_y != x) {
			nativeCtriggerRight(x);
			Log("AXIS_RT(many)-" + x);
			l_th_y = x;
		}

		// 17: AXIS_LTRIGGER
		// 23: AXIS_BRAKE
		y = 0;
		// Reads only the first of these axes that the device reports.
		if ( isAxis(event, mInputDevice, MotionEvent.AXIS_LTRIGGER)) {
			y = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_LTRIGGER, historyPos);
		} else if ( isAxis( event, mInputDevice, MotionEvent.AXIS_BRAKE)) {
			y = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_BRAKE, historyPos);
		}
		if (l_br_y != y) {
			Log("AXIS_LT(Many)-" + y);
			nativeCtriggerLeft(y);
			l_br_y = y;
		}

	}

}
