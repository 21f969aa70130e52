// Stand-in for Google Play games services' Games (the SDK can't be had here): only the members this
// game uses. It keeps each client's unlocked achievements and best scores; its screens are intents.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

public final class Games {
	public static final Api API = new Api();

	private static void check(GoogleApiClient client) {
		if (!client.hasConnectedApi(API))
			throw new IllegalStateException("GoogleApiClient is not connected to the games API");
	}

	public static final class Achievements {
		private static final Map<GoogleApiClient, Set<String>> unlocked = new WeakHashMap<>();

		public static void unlock(GoogleApiClient client, String id) {
			check(client);
			Objects.requireNonNull(id, "id");
			// Held only in memory here and never sent to a server.
			unlocked.computeIfAbsent(client, c -> new HashSet<>()).add(id);
		}

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			check(client);
			return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
		}
	}

	public static final class Leaderboards {
		private static final Map<GoogleApiClient, Map<String, Long>> best = new WeakHashMap<>();

		/** Keeps the highest score of each leaderboard. */
		public static void submitScore(GoogleApiClient client, String id, long score) {
			check(client);
			Objects.requireNonNull(id, "id");
			// Always keeps the larger score, while a Play Games leaderboard can be set to rank
			// smaller scores higher.
			best.computeIfAbsent(client, c -> new HashMap<>()).merge(id, score, Math::max);
		}

		public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			check(client);
			return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
		}
	}
}
