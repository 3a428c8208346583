/*
 * Holds a request result as an integer status and a body string that can be passed between
 * components as a Parcelable. The was* checkers compare the stored status with standard
 * HttpURLConnection codes, plus a negative value for bad requests that no real HTTP status can
 * match. The status can be replaced after construction through setStatus, but the body is fixed.
 */
package com.dalrilio.viz.network;

import android.os.Parcel;
import android.os.Parcelable;

import javax.net.ssl.HttpsURLConnection;

public class NetworkServiceResponse implements Parcelable {
	
	static final String TAG = NetworkServiceResponse.class.getSimpleName();

	public final static int RESPONSE_STATUS_BAD_REQUEST = -1;
	
	public enum NetworkServiceErrorType {
		PROTOCOL_ERROR, INPUT_OUTPUT_ERROR, MALFORMED_URL, BAD_REQUEST_PARAMS, UNKNOWN_HOST, URL_NOT_FOUND, UNAUTHORIZED;
	}
	
	private String responseBody;
	private int statusCode;
	
	public NetworkServiceResponse(int statusCode) {
		// A status-only response gets an empty body rather than null.
		this(statusCode, "");
	}
	
	public NetworkServiceResponse(int statusCode, String responseBody) {
		this.statusCode = statusCode;
		this.responseBody = responseBody;
	}
	
	public String getResponseBody() {
		return responseBody;
	}
	
	public void setStatus(int s){
		statusCode = s;
	}
	
	public boolean statusIs(int is){
		return is == statusCode;
	}
	
	/** Actual Status Code Checkers **/
	public boolean wasSuccessStatus() {
		return statusIs(HttpsURLConnection.HTTP_OK);
	}
	
	public boolean wasAuthenticationError() {
		return statusIs(HttpsURLConnection.HTTP_UNAUTHORIZED);
	}
	
	public boolean wasNotFound() {
		return statusIs(HttpsURLConnection.HTTP_NOT_FOUND);
	}
	
	public boolean wasServerError() {
		return statusIs(HttpsURLConnection.HTTP_INTERNAL_ERROR);
	}
	
	public boolean wasBadRequest() {
		return statusIs(RESPONSE_STATUS_BAD_REQUEST);
	}

	public static final Parcelable.Creator<NetworkServiceResponse> CREATOR = new Parcelable.Creator<NetworkServiceResponse>() {
        public NetworkServiceResponse createFromParcel(Parcel in) {
        	// The fields are read in the order writeToParcel writes them, status first and then
        	// body. Changing the order on one side but not the other would mix up the fields.
        	int stat = in.readInt();
        	String body = in.readString();
            return new NetworkServiceResponse(stat, body);
        }

        public NetworkServiceResponse[] newArray(int size) {
            return new NetworkServiceResponse[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(statusCode);
		dest.writeString(responseBody);
	}
}
