/*
 * Application subclass that builds one GameResource when the process starts and returns it from a
 * static getter. GameResource looks up resources by name and type in the app's own package. Some
 * getters fall back to a default for a missing name, while others throw. It also reads and writes
 * key-value settings in a private preferences file. getGameResource returns null until onCreate
 * has run.
 */
package com.dalbelio.doodleeverything;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

/**
 * The application. getGameResource() reads the game's resources by name and keeps its settings in
 * SharedPreferences; it needs only the application context, so receivers can use it too.
 */
public class Game extends Application {
	private static final String SETTINGS = "GameSettings";

	/**
	 * Static so receivers and services of the same process reach it without an activity.
	 */
	private static GameResource gameResource = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Built here so it exists before any activity or receiver of the process runs; the
		// application itself serves as the context.
		gameResource = new GameResource(this);
	}

	public static GameResource getGameResource() {
		return gameResource;
	}

	public static class GameResource {
		private final Context context;
		private final SharedPreferences settings;

		GameResource(Context context) {
			this.context = context;
			settings = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
		}

		/** The id of a resource of the given type, 0 when there is none. */
		private int getId(String name, String type) {
			// getIdentifier resolves by name, type and package, so a misspelt name gives 0 rather
			// than an exception; the callers decide what 0 means.
			return context.getResources().getIdentifier(name, type, context.getPackageName());
		}

		/** Throws Resources.NotFoundException when the resource is missing. */
		private int getExistingId(String name, String type) {
			int id = getId(name, type);
			if (id == 0)
				throw new Resources.NotFoundException(type + " " + name);
			return id;
		}

		public String getString(String name, String defValue) {
			int id = getId(name, "string");
			// For example, getString("facebook_app_id", null) returns null when no string resource
			// has that name.
			return id == 0 ? defValue : context.getString(id);
		}

		public int getInteger(String name, int defValue) {
			int id = getId(name, "integer");
			return id == 0 ? defValue : context.getResources().getInteger(id);
		}

		public boolean getBoolean(String name) {
			return context.getResources().getBoolean(getExistingId(name, "bool"));
		}

		public int getDrawableId(String name) {
			return getExistingId(name, "drawable");
		}

		public int getDrawableId(String name, int defValue) {
			int id = getId(name, "drawable");
			return id == 0 ? defValue : id;
		}

		public int getAnimId(String name) {
			return getExistingId(name, "anim");
		}

		public String getSetting(String name, String defValue) {
			return settings.getString(name, defValue);
		}

		public int getSetting(String name, int defValue) {
			return settings.getInt(name, defValue);
		}

		public void setSetting(String name, String value) {
			// apply writes to disk in the background, but the new value is already visible to
			// reads through the same preferences.
			settings.edit().putString(name, value).apply();
		}

		public void setSetting(String name, boolean value) {
			settings.edit().putBoolean(name, value).apply();
		}
	}
}
