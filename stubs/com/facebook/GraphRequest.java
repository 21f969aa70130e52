// Stand-in for the Facebook SDK's GraphRequest (not the SDK): nothing is sent anywhere. A request
// is answered from itself and the stand-in's state: /me gives the user's id, me/likes/<id> the page
// if the user likes it, a known page link its id, a POST to me/feed a new post id when the token
// holds publish_actions. Without a token or that permission, or for any other path, it is an
// error. Only a test's call makes pages known or liked.
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

public class GraphRequest {
	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private static final String LIKES = "me/likes/";
	private static final Map<String, String> pageIds = new ConcurrentHashMap<String, String>();
	private static final Set<String> likedPages = ConcurrentHashMap.newKeySet();

	private final AccessToken accessToken;
	private final String graphPath;
	private final HttpMethod httpMethod;
	private final Callback callback;

	/**
	 * parameters is ignored, unlike the SDK, which sends it, so asked fields or a post's message
	 * change nothing and /me gives only the id.
	 */
	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	/** A test's call: the page link becomes known under the id. */
	public static void addPage(String link, String id) {
		pageIds.put(link, id);
	}

	/** A test's call: the user likes the page with the id. */
	public static void likePage(String id) {
		likedPages.add(id);
	}

	public Callback getCallback() {
		return callback;
	}

	public GraphResponse executeAndWait() {
		if (accessToken == null)
			return new GraphResponse(null, new FacebookRequestError("An active access token must be used"));
		String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		boolean get = httpMethod == HttpMethod.GET;
		try {
			if (get && path.equals("me"))
				return new GraphResponse(new JSONObject().put("id", accessToken.getUserId()), null);
			if (get && path.startsWith(LIKES)) {
				String id = path.substring(LIKES.length());
				JSONArray data = new JSONArray();
				if (likedPages.contains(id))
					data.put(new JSONObject().put("id", id));
				return new GraphResponse(new JSONObject().put("data", data), null);
			}
			if (!get && path.equals("me/feed")) {
				if (!accessToken.getPermissions().contains("publish_actions"))
					return new GraphResponse(null, new FacebookRequestError("(#200) The user hasn't authorized the application to perform this action"));
				String postId = accessToken.getUserId() + "_" + ThreadLocalRandom.current().nextLong(1L << 40, 1L << 52);
				return new GraphResponse(new JSONObject().put("id", postId), null);
			}
			if (get && pageIds.containsKey(graphPath))
				return new GraphResponse(new JSONObject().put("id", pageIds.get(graphPath)), null);
		} catch (JSONException e) {
			return new GraphResponse(null, new FacebookRequestError(e.toString()));
		}
		return new GraphResponse(null, new FacebookRequestError("Unknown path components: " + graphPath));
	}
}
