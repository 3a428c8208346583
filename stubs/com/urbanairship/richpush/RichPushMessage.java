// Stand-in for Urban Airship's RichPushMessage: a message made from Urban Airship's message JSON, with its
// local read state.
package com.urbanairship.richpush;

import org.json.JSONObject;

public class RichPushMessage {

	private final JSONObject mRawJSON;
	boolean unread;

	RichPushMessage(JSONObject rawJSON) {
		mRawJSON = rawJSON;
		unread = rawJSON.optBoolean("unread", true);
	}

	public String getMessageId() {
		return mRawJSON.optString("message_id", null);
	}

	public String getMessageUrl() {
		return mRawJSON.optString("message_url", null);
	}

	public JSONObject getRawMessageJSON() {
		return mRawJSON;
	}
}
