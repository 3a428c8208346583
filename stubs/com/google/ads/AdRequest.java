// Stand-in for the old AdMob SDK's AdRequest: a request for an ad, and the error codes of a failed one.
package com.google.ads;

public class AdRequest {

	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}
}
