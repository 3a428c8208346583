/*
 * Parses the received text into a native document handle with XPath.parseDocument, hands that
 * handle out through getXMLData, and frees it with XPath.disposeDocument when the object is
 * finalized.
 */
package com.dalrilio.viz.dataproviders;

import android.app.Activity;

import com.dalrilio.viz.xpath.XPath;

public class RFHTMLDataProvider extends RFDataProvider {
	protected static final String TAG = "RFHTMLDataProvider";
	
	protected long mHTMLData;
	
	public RFHTMLDataProvider(Activity h, String id) {
		super(h, id);
	}
	
	@Override
	public long getXMLData() {
		return mHTMLData;
	}

	@Override
	public void handleData(String data) throws Exception {
		StringBuffer buf = new StringBuffer(data.length() + 100);
		buf.append(data);
		buf.append("</xml>\n");
		
		String doc = buf.toString();
		
		mHTMLData = XPath.parseDocument(doc);
		
	}
	
	@Override
	protected void finalize() {
		// A zero handle means nothing was parsed or it was already freed; resetting it to zero
		// keeps a repeated finalize from disposing the same document twice.
		if (mHTMLData != 0) {
			XPath.disposeDocument(mHTMLData);
			mHTMLData = 0;
		}
	}
}
