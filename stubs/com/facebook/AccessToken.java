// Stand-in for the Facebook SDK's AccessToken (not the SDK): the signed-in session. Like the SDK's,
// it is kept in the app's SharedPreferences and restored by FacebookSdk.sdkInitialize.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {
	private static final String PREFS = "com.facebook.AccessTokenStandIn";
	private static volatile AccessToken current;

	private final String token;
	private final String userId;
	private final Set<String> permissions;
	private final Set<String> declinedPermissions;

	/**
	 * Takes no application id, expiry or source, unlike the SDK's constructor, so a token here
	 * never expires.
	 */
	public AccessToken(String token, String userId, Collection<String> permissions, Collection<String> declinedPermissions) {
		this.token = token;
		this.userId = userId;
		this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
		this.declinedPermissions = Collections.unmodifiableSet(new HashSet<String>(declinedPermissions));
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	/** Sets and keeps the session; null drops it. */
	public static void setCurrentAccessToken(AccessToken accessToken) {
		// No token tracker is told of the change, unlike the SDK, which broadcasts it.
		current = accessToken;
		SharedPreferences.Editor editor = prefs().edit().clear();
		if (accessToken != null)
			editor.putString("token", accessToken.token).putString("userId", accessToken.userId)
					.putStringSet("permissions", accessToken.permissions)
					.putStringSet("declined", accessToken.declinedPermissions);
		editor.apply();
	}

	static void loadCurrentAccessToken() {
		SharedPreferences prefs = prefs();
		String token = prefs.getString("token", null);
		Set<String> none = Collections.emptySet();
		current = token == null ? null : new AccessToken(token, prefs.getString("userId", null),
				prefs.getStringSet("permissions", none), prefs.getStringSet("declined", none));
	}

	private static SharedPreferences prefs() {
		return FacebookSdk.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public Set<String> getPermissions() {
		return permissions;
	}

	public Set<String> getDeclinedPermissions() {
		return declinedPermissions;
	}
}
