/*
 * Holds one immutable billing outcome; success means the code equals IabHelper's OK constant, and
 * toString puts the message and the code together for logging.
 */
package com.dalbelio.inappimpl.util;

/**
 * The outcome of a billing operation: the billing service's response code (0 is success) or one of
 * IabHelper's own negative codes, and a message for the log.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	/**
	 * Any other code, IabHelper's negative codes included, makes this false.
	 */
	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
