/*
 * Puts the system input service behind a small interface so callers can list input devices, look
 * one up by id and hear when devices are added, changed or removed. Factory.getInputManager always
 * returns InputManagerV16. InputManagerV16 forwards each query to InputManager and wraps the
 * caller's listener in InputManager's own listener type.
 */
package com.dalbelio.Controller.inputmanagercompat;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * The input device calls InputController needs, over Android's InputManager.
 */
public interface InputManagerCompat {

	/**
	 * The device ids arrive as the system reports them, on the handler given at registration.
	 */
	interface InputDeviceListener {
		void onInputDeviceAdded(int deviceId);

		void onInputDeviceChanged(int deviceId);

		void onInputDeviceRemoved(int deviceId);
	}

	InputDevice getInputDevice(int id);

	int[] getInputDeviceIds();

	/** A null handler delivers the calls on the main looper. */
	void registerInputDeviceListener(InputDeviceListener listener, Handler handler);

	void onGenericMotionEvent(MotionEvent event);

	void onPause();

	void onResume();

	/**
	 * The implementation is chosen only here, and the choice is always the InputManager-backed
	 * one.
	 */
	class Factory {
		public static InputManagerCompat getInputManager(Context context) {
			return new InputManagerV16(context);
		}
	}

	/** Android's InputManager reports device changes itself, so motion, pause and resume need no work. */
	class InputManagerV16 implements InputManagerCompat {
		private final InputManager mInputManager;

		InputManagerV16(Context context) {
			// Looked up once per instance; every query and registration of this instance goes
			// through it.
			mInputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
		}

		@Override
		public InputDevice getInputDevice(int id) {
			return mInputManager.getInputDevice(id);
		}

		@Override
		public int[] getInputDeviceIds() {
			return mInputManager.getInputDeviceIds();
		}

		@Override
		public void registerInputDeviceListener(final InputDeviceListener listener, Handler handler) {
			// Each registration wraps the listener in a new adapter, and the adapter is not kept,
			// so this class offers no way to unregister it.
			mInputManager.registerInputDeviceListener(new InputManager.InputDeviceListener() {
				@Override
				public void onInputDeviceAdded(int deviceId) {
					listener.onInputDeviceAdded(deviceId);
				}

				@Override
				public void onInputDeviceChanged(int deviceId) {
					listener.onInputDeviceChanged(deviceId);
				}

				@Override
				public void onInputDeviceRemoved(int deviceId) {
					listener.onInputDeviceRemoved(deviceId);
				}
			}, handler);
		}

		@Override
		public void onGenericMotionEvent(MotionEvent event) {
		}

		@Override
		public void onPause() {
		}

		@Override
		public void onResume() {
		}
	}
}
