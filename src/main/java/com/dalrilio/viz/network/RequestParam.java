/*
 * Holds a name/value request parameter with an extra encode flag, which is true unless set
 * otherwise, and can be parceled. The flag is written first as a one-element boolean array,
 * followed by the name and then the value.
 */
package com.dalrilio.viz.network;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.http.message.BasicNameValuePair;

public class RequestParam extends BasicNameValuePair implements Parcelable {
	boolean encode;

	public RequestParam(String key, String value) {
		this(key, value, true);
	}

	public RequestParam(String key, String value, boolean encode) {
		super(key, value);
		this.encode = encode;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeBooleanArray(new boolean[] { encode });
		out.writeString(getName());
		out.writeString(getValue());
	}

	public static final RequestParam.Creator<RequestParam> CREATOR = new Parcelable.Creator<RequestParam>() {
		public RequestParam createFromParcel(Parcel in) {
			boolean[] encode = new boolean[1];

			in.readBooleanArray(encode);
			// Java evaluates arguments from left to right, so the first readString gives the name
			// and the second gives the value, matching the write order.
			return new RequestParam(in.readString(), in.readString(), encode[0]);
		}

		public RequestParam[] newArray(int size) {
			return new RequestParam[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
}
