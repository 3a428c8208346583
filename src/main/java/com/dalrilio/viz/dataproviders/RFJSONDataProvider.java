/*
 * Converts JSON text to an XML document held as a long handle from XPath.parseDocument, with 0
 * meaning none. handleData disposes the previous handle before parsing new data, and finalize
 * disposes whatever remains.
 */
package com.dalrilio.viz.dataproviders;

import android.app.Activity;
import android.util.Log;

import com.dalrilio.viz.util.JSONConvert;
import com.dalrilio.viz.xpath.XPath;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class RFJSONDataProvider extends RFDataProvider {
	protected static final String TAG = "RFJSONDataProvider";
	
	protected long mXMLData = 0;
	
	public RFJSONDataProvider(Activity h, String id) {
		super(h, id);
	}
	
	@Override
	public long getXMLData() {
		return mXMLData;
	}

	public long parseXMLData(String dataStr) throws JSONException,ParserConfigurationException,IOException,SAXException {
		if (dataStr == null || dataStr.length() <= 0) {
			// Null or empty input yields handle 0, meaning no document, rather than an error.
			return 0;
		}
		
		JSONObject jsonObj = null;
		String toParse = null;
		
		// check if we have a JSON Array or a JSON Object
		try	{
			jsonObj = new JSONObject(dataStr);
			toParse = JSONConvert.createXMLStringFromCollection(jsonObj, "item");
		} catch (Exception e) {
			Log.e(TAG, "ERROR: either parsing JSONObject or calling JSONConvert.createXMLStringFromCollection", e);
			// Reached for array input after the object parse fails, so arrays still log an error;
			// text that is neither object nor array throws JSONException here.
			JSONArray jsonArray = new JSONArray(dataStr);
			toParse = JSONConvert.createXMLStringFromCollection(jsonArray, "item");
		}
		
		// The converted body is wrapped in a UTF-8 declaration and a single root element; the
		// extra 100 chars of capacity cover these.
		StringBuffer buf = new StringBuffer(toParse.length() + 100);
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		buf.append("<root>");
		buf.append(toParse);
		buf.append("</root>");
		
		String doc = buf.toString();
		
		return XPath.parseDocument(doc);
	}
	
	public static String stripNonValidXMLCharacters(String in) {
	    StringBuffer out = new StringBuffer(); // Used to hold the output.
	    char current; // Used to reference the current character.
	   
	    if (in == null || ("".equals(in))) return ""; // vacancy test.
	    
	    for (int i = 0; i < in.length(); i++) {
	        current = in.charAt(i);
	        if ((current == 0x9) ||
	            (current == 0xA) ||
	            (current == 0xD) ||
	            ((current >= 0x20) && (current <= 0xD7FF)) ||
	            ((current >= 0xE000) && (current <= 0xFFFD)) ||
	            ((current >= 0x10000) && (current <= 0x10FFFF)))
	            out.append(current);
	    }
	    
	    return out.toString();    
	}
	
	@Override
	public void handleData(String data) throws Exception {
		// Resetting to 0 before parsing means a throwing parse leaves no stale handle to dispose
		// twice.
		if (mXMLData != 0) {
			XPath.disposeDocument(mXMLData);
			mXMLData = 0;
		}

		mXMLData = parseXMLData(data);
	}
	
	@Override
	protected void finalize() {
		if (mXMLData != 0) {
			XPath.disposeDocument(mXMLData);
			mXMLData = 0;
		}
	}
}
