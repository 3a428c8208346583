// Stand-in for IabResult from Google's in-app billing v3 sample: a billing response code and its message.
package com.dalrilio.viz.util;

public class IabResult {

	private final int mResponse;
	private final String mMessage;

	/**
	 * The message is kept as given, unlike the sample.
	 */
	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
