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

	private static GameResource gameResource = null;

	@Override
	public void onCreate() {
		super.onCreate();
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
			return context.getResources().getIdentifier(name, type, context.getPackageName());
		}

		public String getString(String name, String defValue) {
			int id = getId(name, "string");
			return id == 0 ? defValue : context.getString(id);
		}

		public int getInteger(String name, int defValue) {
			int id = getId(name, "integer");
			return id == 0 ? defValue : context.getResources().getInteger(id);
		}

		/** Throws Resources.NotFoundException when the bool is missing. */
		public boolean getBoolean(String name) {
			int id = getId(name, "bool");
			if (id == 0)
				throw new Resources.NotFoundException("bool " + name);
			return context.getResources().getBoolean(id);
		}

		/** Throws Resources.NotFoundException when the drawable is missing. */
		public int getDrawableId(String name) {
			int id = getId(name, "drawable");
			if (id == 0)
				throw new Resources.NotFoundException("drawable " + name);
			return id;
		}

		public int getDrawableId(String name, int defValue) {
			int id = getId(name, "drawable");
			return id == 0 ? defValue : id;
		}

		/** Throws Resources.NotFoundException when the animation is missing. */
		public int getAnimId(String name) {
			int id = getId(name, "anim");
			if (id == 0)
				throw new Resources.NotFoundException("anim " + name);
			return id;
		}

		public String getSetting(String name, String defValue) {
			return settings.getString(name, defValue);
		}

		public int getSetting(String name, int defValue) {
			return settings.getInt(name, defValue);
		}

		public void setSetting(String name, String value) {
			settings.edit().putString(name, value).apply();
		}

		public void setSetting(String name, boolean value) {
			settings.edit().putBoolean(name, value).apply();
		}
	}
}
