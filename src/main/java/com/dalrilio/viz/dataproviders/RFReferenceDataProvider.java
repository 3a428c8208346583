/*
 * Data provider that mirrors another provider in the same sandbox, named by its reference-id
 * property. setPropertiesInternal looks the source up and registers this object with it. Queries
 * then forward to the source, and execute reports success or failure depending on whether a source
 * was found. Received data is only stored as the data property.
 */
package com.dalrilio.viz.dataproviders;

import android.app.Activity;
import android.util.Log;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFDataProviderException;
import com.dalrilio.viz.exceptions.RFShortcodeException;

import java.util.List;

public class RFReferenceDataProvider extends RFDataProvider {
	protected static final String TAG = "RFReferenceDataProvider";
	
	RFDataProvider mSourceDataProvider;

	public RFReferenceDataProvider(Activity h, String id) {
		super(h, id);
	}

	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValues,
			RFSandbox sandbox) throws RFShortcodeException {

		List<TagValue> ret = super.setPropertiesInternal(tagValues, sandbox);
		
		// Read after the base call has processed the tag values; with no reference-id the current
		// source is left unchanged.
		String sourceProviderId = getStringProperty("reference-id", null);
		if (sourceProviderId != null) {
			mSourceDataProvider = sandbox.getDataProviderById(sourceProviderId);
			// An unknown id leaves the source null, so later queries return null or 0 and execute
			// fails.
			if (mSourceDataProvider != null) {
				mSourceDataProvider.addReferenceProvider(this);
			} else {
				Log.e(TAG, "failed to find data provider " + sourceProviderId);
			}
		}
		
		return ret;
	}

	@Override
	public boolean execute(RFObject callerObject) throws Exception {

		// Listeners always get load-started, then exactly one of success or failed.
		executeMatchingActions("load-started");

		getStringProperty("reference-id", null);

		boolean ret;
		if (mSourceDataProvider != null) {
			// Dependent targets are refreshed before the success actions run.
			updateDependentTargets();
			executeMatchingActions("success");
			ret = true;
		} else {
			executeMatchingActions("failed");
			ret = false;
		}

		return ret;
	}
	
	@Override
	public void handleData(String data) throws Exception {
		this.setStringProperty("data", data);
	}
	
	@Override
	public String getStringValue(String xpathRef) throws RFDataProviderException {
		// Each query below returns null, or 0 for counts and lengths, when no source is set.
		if (mSourceDataProvider != null) {
			return mSourceDataProvider.getStringValue(xpathRef);
		} else
			return null;
	}
	
	@Override
	public String getStringValue(String xpathListRef, String xpathRef, int index)
			throws RFDataProviderException {
		if (mSourceDataProvider != null) {
			return mSourceDataProvider.getStringValue(xpathListRef, xpathRef, index);
		} else
			return null;
	}

	@Override
	public String[] getStringList(String xpathListRef, String xpathRef) {
		if (mSourceDataProvider != null) {
			return mSourceDataProvider.getStringList(xpathListRef, xpathRef);
		} else
			return null;
	}

	@Override	
	public int getLengthValue(String xpathRef) throws RFDataProviderException {
		if (mSourceDataProvider != null) {
			return mSourceDataProvider.getLengthValue(xpathRef);
		} else
			return 0;
	}
	
	@Override
	public int getCount(String xpathRef) throws RFDataProviderException {
		if (mSourceDataProvider != null) {
			return mSourceDataProvider.getCount(xpathRef);
		} else {
			return 0;
		}
	}

}
