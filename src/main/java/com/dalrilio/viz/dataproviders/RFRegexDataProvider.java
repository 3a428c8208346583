/*
 * Keeps the received text as the string property "data" and answers each query by treating its
 * xpathRef argument as a Java regular expression over that text. Counting, first-match and
 * all-match lookups share one rule: a pattern with capture groups yields group 1, otherwise the
 * whole match. handleData must run first; until then queries log an error and return 0 or null.
 * getXMLData returns 0 because no parsed document exists.
 */
package com.dalrilio.viz.dataproviders;

import android.app.Activity;
import android.util.Log;

import com.dalrilio.viz.exceptions.RFDataProviderException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RFRegexDataProvider extends RFDataProvider {
	protected static final String TAG = "RFRegexDataProvider";
	
	public RFRegexDataProvider(Activity h, String id) {
		super(h, id);
	}
	
	public String getData() {
		return getStringProperty("data", null);
	}
	
	@Override
	public long getXMLData() {
		return 0;
	}

	@Override
	public void handleData(String data) throws Exception {
		this.setStringProperty("data", data);
	}
	
	@Override
	public int getCount(String xpathRef) throws RFDataProviderException {
		String data = getData();
		if (data == null) {
			Log.e(TAG, "source provider " + getId() + " is not ready to populate expression");
			return 0;
		}
		// The pattern is compiled anew on every call, and an invalid expression throws
		// PatternSyntaxException to the caller.
		Pattern r = Pattern.compile(xpathRef);
		Matcher m = r.matcher(data);
		int cnt=0;
		while (m.find()) {
			cnt++;
		}
		return cnt;
	}
	
	@Override
	public String getString(String xpathRef) throws RFDataProviderException {
		
		String ret = null;
		String data = getData();
		if (data == null) {
			Log.e(TAG, "source provider " + getId() + " is not ready to populate expression");
		} else {
			Pattern r = Pattern.compile(xpathRef);
			Matcher m = r.matcher(data);
			if (m.find()) {
				// With data "a=1 a=2" and pattern "a=(\d)", this returns "1"; without the
				// parentheses it returns "a=1".
				if (m.groupCount() > 0) {
					ret = m.group(1);
				} else {
					ret = m.group();
				}
			}
		}
		
		return ret;
	}

	@Override
	public String[] getStringList(String xpathListRef, String xpathRef) {
		
		String[] ret = null;
		String data = getData();
		if (data == null) {
			Log.e(TAG, "source provider " + getId() + " is not ready to populate expression");
		} else {
			Pattern r = Pattern.compile(xpathRef);
			Matcher m = r.matcher(data);
			List<String> matches = new ArrayList<String>();
			while (m.find()) {
				if (m.groupCount() > 0) {
					matches.add(m.group(1));					
				} else {
					matches.add(m.group());
				}
			}

			// No matches gives an empty array, which callers can tell apart from the null returned
			// when data is missing.
			ret = new String[matches.size()];
			matches.toArray(ret);
		}
		
		return ret;
	}

	@Override
	public String getStringValue(String xpathListRef, String xpathRef, int index)
			throws RFDataProviderException {
		String[] list = getStringList(xpathListRef, xpathRef);
		// xpathListRef goes unused here. With missing data or an out-of-range index, this returns
		// null rather than throwing.
		if (list != null && index >= 0 && index < list.length) {
			return list[index];
		}
		return null;
	}

}
