// Stand-in for the Facebook SDK's HttpMethod (not the SDK).
package com.facebook;

public enum HttpMethod {
	/**
	 * Lacks DELETE, which the SDK's enum has.
	 */
	GET, POST
}
