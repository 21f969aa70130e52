// Stand-in for the Facebook SDK's CallbackManager (not the SDK): the activity passes its results
// here, and each reaches the callback registered under its request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
	/** True when a callback was registered under the request code. */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new Registry();
		}
	}

	interface Callback {
		void onActivityResult(int resultCode, Intent data);
	}

	/** The stand-in's manager: the callbacks registered on it, by request code. */
	class Registry implements CallbackManager {
		private final Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

		public void register(int requestCode, Callback callback) {
			callbacks.put(requestCode, callback);
		}

		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			Callback callback = callbacks.get(requestCode);
			if (callback == null)
				return false;
			callback.onActivityResult(resultCode, data);
			return true;
		}
	}
}
