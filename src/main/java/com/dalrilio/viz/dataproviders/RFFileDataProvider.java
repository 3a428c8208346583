/*
 * Data provider whose text and binary handlers both do nothing, so received data is dropped and
 * mFileData stays 0.
 */
package com.dalrilio.viz.dataproviders;

import android.app.Activity;

import java.io.InputStream;

public class RFFileDataProvider extends RFDataProvider {
	protected static final String TAG = "RFFileDataProvider";
	
	protected long mFileData = 0;

	public RFFileDataProvider(Activity h, String id) {
		super(h, id);
	}

	@Override
	public void handleData(String data) throws Exception {
	}

	public void handleBinaryData(InputStream data) throws Exception {
	}

}
