/*
 * One abstract method, so a lambda or method reference can serve.
 */
package com.dalbelio.inappsystem;

import java.util.HashMap;

/** Receives the answer of an in-app call, handed in by the caller. */
public interface InAppCallback {
	void callback(HashMap<String, Object> bundle);
}
