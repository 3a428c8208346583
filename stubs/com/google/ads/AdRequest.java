// Stand-in for the old AdMob SDK's AdRequest: a request for an ad, and the error code of a failed one.
package com.google.ads;

public class AdRequest {

	public enum ErrorCode {
		NO_FILL
	}
}
