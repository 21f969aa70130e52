// Stand-in for the Facebook SDK's FacebookRequestError (not the SDK): why a Graph request failed.
package com.facebook;

public class FacebookRequestError {
	private final String message;

	public FacebookRequestError(String message) {
		this.message = message;
	}

	/**
	 * A String here, where the SDK's getRequestResult gives a JSONObject.
	 */
	public String getRequestResult() {
		return message;
	}
}
