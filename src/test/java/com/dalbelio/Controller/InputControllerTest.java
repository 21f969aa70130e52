/*
 * Checks that GameActivity hands gamepad keys, joystick motion and device hot-plugging to the
 * engine. The shadow replaces InputController's native methods so each call is written as text to
 * a shared list, which the tests compare in order with the expected calls. Dpad is checked on its
 * own against key events from different sources.
 */
package com.dalbelio.Controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dalbelio.doodleeverything.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InputControllerTest.ShadowInputController.class)
public class InputControllerTest {
	/**
	 * Static because the shadow methods are static; it is cleared before each test, so a test sees
	 * only its own calls.
	 */
	static final List<String> calls = new ArrayList<String>();

	@Implements(InputController.class)
	public static class ShadowInputController {
		@Implementation
		protected static void nativeCtriggerLeft(float value) {
			calls.add("triggerLeft " + value);
		}

		@Implementation
		protected static void nativeCtriggerRight(float value) {
			calls.add("triggerRight " + value);
		}

		@Implementation
		protected static void nativeCstickLeft(float x, float y) {
			calls.add("stickLeft " + x + " " + y);
		}

		@Implementation
		protected static void nativeCstickRight(float x, float y) {
			calls.add("stickRight " + x + " " + y);
		}

		@Implementation
		protected static void nativeCdown(int action, int button) {
			calls.add("down " + button);
		}

		@Implementation
		protected static void nativeCup(int action, int button) {
			calls.add("up " + button);
		}

		@Implementation
		protected static void nativeCconnect() {
			calls.add("connect");
		}

		@Implementation
		protected static void nativeCdisconnect() {
			calls.add("disconnect");
		}
	}

	private GameActivity activity;

	@Before
	public void start() {
		calls.clear();
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	private static KeyEvent key(int action, int code) {
		// Down time 0, event time 0, no repeat, no meta state, device id 5 and scan code 0.
		return new KeyEvent(0, 0, action, code, 0, 0, 5, 0);
	}

	@Test
	public void buttonsAndTriggersReachTheEngine() {
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
		// L2 down and R2 up act as triggers: the expected list reads them as triggerLeft 1.0 and
		// triggerRight 0.0, not as button presses.
		activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_L2, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2));
		activity.onKeyUp(KeyEvent.KEYCODE_BUTTON_R2, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_R2));
		// a repeat and a key from no device are not the controller's
		KeyEvent repeat = KeyEvent.changeTimeRepeat(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B), 0, 1);
		activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_B, repeat);
		// new KeyEvent(action, code) takes KeyCharacterMap.VIRTUAL_KEYBOARD as its device id,
		// unlike key's id 5.
		activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
		// Button A's down and up both appear as button 12 in the engine's numbering.
		assertEquals("[down 12, up 12, triggerLeft 1.0, triggerRight 0.0]", calls.toString());
	}

	@Test
	public void sticksHatAndTriggersOfAJoystickReachTheEngine() {
		// A named device with no axis ranges yet; the loop below gives it the four axes the event
		// uses.
		InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("pad");
		// addMotionRange is not public API, so it is called by reflection with the axis, source,
		// min -1, max 1, flat 0.1, fuzz 0 and resolution 0.
		for (int axis : new int[] {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_RTRIGGER})
			ReflectionHelpers.callInstanceMethod(pad, "addMotionRange", ClassParameter.from(int.class, axis),
					ClassParameter.from(int.class, InputDevice.SOURCE_JOYSTICK), ClassParameter.from(float.class, -1f),
					ClassParameter.from(float.class, 1f), ClassParameter.from(float.class, 0.1f),
					ClassParameter.from(float.class, 0f), ClassParameter.from(float.class, 0f));

		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
		coords.setAxisValue(MotionEvent.AXIS_Y, 0.05f);
		coords.setAxisValue(MotionEvent.AXIS_HAT_X, -1f);
		coords.setAxisValue(MotionEvent.AXIS_RTRIGGER, 0.75f);
		MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
		long now = SystemClock.uptimeMillis();
		// One pointer from the joystick source on device 5, carrying the four axis values set
		// above.
		MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {props},
				new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, 5, 0, InputDevice.SOURCE_JOYSTICK, 0);
		((ShadowInputEvent) Shadow.extract(move)).setDevice(pad);
		// The event carries pad through the shadow, so the controller finds the axis ranges on its
		// device, the flat band included.
		assertTrue(activity.onGenericMotionEvent(move));
		// Y inside the flat band reads 0; the hat presses D-pad left
		assertEquals("[stickLeft 0.5 -0.0, down 2, triggerRight 0.75]", calls.toString());
	}

	@Test
	public void devicesConnectAndDisconnect() {
		// Built directly so the test can reach its inputDeviceListener field.
		InputController controller = new InputController(activity);
		// Clears anything reported while the controller was being built, so only the listener
		// calls below count.
		calls.clear();
		ShadowInputManager input = shadowOf(activity.getSystemService(InputManager.class));
		// Registered in the shadow InputManager so the listener can look up each id and read its
		// sources.
		input.addInputDevice(InputDeviceBuilder.newBuilder().setId(3).setSources(InputDevice.SOURCE_GAMEPAD).build());
		input.addInputDevice(InputDeviceBuilder.newBuilder().setId(4).setSources(InputDevice.SOURCE_JOYSTICK).build());
		input.addInputDevice(InputDeviceBuilder.newBuilder().setId(5).setSources(InputDevice.SOURCE_KEYBOARD).build());
		controller.inputDeviceListener.onInputDeviceAdded(3);
		controller.inputDeviceListener.onInputDeviceAdded(4);
		// a keyboard is no controller
		controller.inputDeviceListener.onInputDeviceAdded(5);
		controller.inputDeviceListener.onInputDeviceRemoved(3);
		controller.inputDeviceListener.onInputDeviceRemoved(4);
		controller.inputDeviceListener.onInputDeviceRemoved(5);
		// Adding the two controllers gives two connects and the keyboard gives nothing; the three
		// removals are heard as one disconnect.
		assertEquals("[connect, connect, disconnect]", calls.toString());
	}

	@Test
	public void dpadGivesTheDirectionOfItsKeys() {
		Dpad dpad = new Dpad();
		// The full constructor lets the source be set: down time, event time, action, code,
		// repeat, meta, device 1, scan code, flags and source.
		KeyEvent left = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0, 0, 1, 0, 0, InputDevice.SOURCE_DPAD);
		assertEquals(Dpad.LEFT, dpad.getDirectionPressed(left));
		KeyEvent fromKeyboard = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0, 0, 1, 0, 0, InputDevice.SOURCE_KEYBOARD);
		assertEquals(Dpad.LEFT, dpad.getDirectionPressed(fromKeyboard));
		KeyEvent center = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0, 0, 1, 0, 0, InputDevice.SOURCE_DPAD);
		assertEquals(Dpad.CENTER, dpad.getDirectionPressed(center));
	}
}
