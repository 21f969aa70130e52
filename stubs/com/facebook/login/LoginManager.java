// Stand-in for the Facebook SDK's LoginManager (not the SDK; no sign-in screen is built): a login
// starts the login screen for a result, and that result, passed by the activity to the registered
// CallbackManager, signs the user in with the permissions asked for and public_profile (added to
// those already granted) or, when not RESULT_OK, cancels. Logging out drops the token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public class LoginManager {
	public static final String LOGIN_ACTION = "com.facebook.login.LOGIN";
	public static final int LOGIN_REQUEST_CODE = 64206;
	private static LoginManager instance;

	/** The one user of this device. */
	private final String userId = String.valueOf(ThreadLocalRandom.current().nextLong(1L << 40, 1L << 52));
	private ArrayList<String> asked = new ArrayList<String>();

	public static synchronized LoginManager getInstance() {
		if (instance == null)
			instance = new LoginManager();
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		((CallbackManager.Registry) callbackManager).register(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				if (resultCode == Activity.RESULT_OK) {
					logIn();
					callback.onSuccess(new LoginResult());
				} else
					callback.onCancel();
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		startLogIn(activity, permissions);
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		startLogIn(activity, permissions);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	private void startLogIn(Activity activity, Collection<String> permissions) {
		asked = new ArrayList<String>(permissions);
		activity.startActivityForResult(new Intent(LOGIN_ACTION).putStringArrayListExtra("permissions", asked), LOGIN_REQUEST_CODE);
	}

	private void logIn() {
		AccessToken old = AccessToken.getCurrentAccessToken();
		// Every asked permission is granted, where the SDK's dialog lets the user decline some.
		Set<String> granted = new HashSet<String>(asked);
		granted.add("public_profile"); // granted with every login
		Set<String> declined = new HashSet<String>();
		if (old != null) {
			granted.addAll(old.getPermissions());
			declined.addAll(old.getDeclinedPermissions());
		}
		declined.removeAll(granted);
		AccessToken.setCurrentAccessToken(new AccessToken(UUID.randomUUID().toString(), userId, granted, declined));
	}
}
