/*
 * Single-method interface, so a lambda can receive the outcome map.
 */
package com.dalbelio.socialnetwork;

import java.util.HashMap;

/** Receives the outcome of a social network request; the values depend on the request. */
public interface ISocialNetworkCallback {
	void callback(HashMap<String, Object> data);
}
