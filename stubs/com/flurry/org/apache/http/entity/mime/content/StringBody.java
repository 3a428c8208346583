// Stand-in for the old Flurry jar's repackaged httpmime StringBody: it is httpmime's own StringBody, so it can be
// cast to org.apache.http.entity.mime.content.ContentBody and added to a MultipartEntity.
package com.flurry.org.apache.http.entity.mime.content;

import java.io.UnsupportedEncodingException;

public class StringBody extends org.apache.http.entity.mime.content.StringBody {

	public StringBody(String text) throws UnsupportedEncodingException {
		super(text);
	}
}
