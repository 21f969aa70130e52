/*
 * One abstract method, so a lambda can serve as the callback.
 */
package com.dalbelio.inappsystem;

/** Receives a yes/no answer of the in-app module, handed in by the caller. */
public interface InAppCallbackBool {
	void callback(boolean value);
}
