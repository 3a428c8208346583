/*
 * Holds one parsed XML document as a long handle from XPath.parseDocument. Each handleData call
 * disposes the old handle before storing the new one, and finalize disposes whatever handle
 * remains.
 */
package com.dalrilio.viz.dataproviders;

import android.app.Activity;

import com.dalrilio.viz.xpath.XPath;

public class RFXMLDataProvider extends RFDataProvider {
	protected static final String TAG = "RFXMLDataProvider";
	
	/**
	 * 0 means no document is currently held.
	 */
	protected long mXMLData = 0;
	
	public RFXMLDataProvider(Activity h, String id) {
		super(h, id);
	}
	
	@Override
	public long getXMLData() {
		return mXMLData;
	}

	@Override
	public void handleData(String data) throws Exception {
		if (mXMLData != 0) {
			XPath.disposeDocument(mXMLData);
			mXMLData = 0;
		}

		mXMLData = XPath.parseDocument(data);
	}
	
	@Override
	protected void finalize() {
		if (mXMLData != 0) {
			XPath.disposeDocument(mXMLData);
			mXMLData = 0;
		}
	}
}
