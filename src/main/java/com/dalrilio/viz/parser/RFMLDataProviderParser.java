/*
 * Builds data providers from the children of a datasources element and adds each completed one to
 * the list the caller passed in. An element whose name the object factory recognizes opens a
 * provider. Nested property and actions elements are handed to RFMLParseProperties and
 * RFMLActionParser, which fill the current provider's lists and pop back here. A provider is
 * completed at its own end tag, and this handler pops itself at the end of datasources.
 */
package com.dalrilio.viz.parser;

import android.util.Log;

import com.dalrilio.viz.RFObjectFactory;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.dataproviders.RFDataProvider;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RFMLDataProviderParser extends DefaultHandler {

	protected final String TAG = "RFMLDataProviderParser";
	
	protected RFAppParserSAX mParser;
	/**
	 * Prefix put before property names inside request_headers, submit_values or file_attachments;
	 * null elsewhere.
	 */
	protected String mPropertyPrefix;
	
	protected RFDataProvider mCurrentDataProvider;
	protected List<TagValue> mTagValues;
	protected List<RFDataProvider> mDataProviderList;
	protected List<RFAction> mActionList;
	protected String mEndTag;
	
	public RFMLDataProviderParser(RFAppParserSAX parser, List<RFDataProvider> dataProviderList) {
		mParser = parser;
		mPropertyPrefix = null;
		mDataProviderList = dataProviderList;
	}
	
    @Override
    public void startElement(String uri, String elementName, String fullName, Attributes attributes) {
    
    	if (elementName.equals("request_headers")) {
    		mPropertyPrefix = "request_header";
    		
    	} else if (elementName.equals("submit_values")) {
    		mPropertyPrefix = "submit_value";
    		
    	} else if (elementName.equals("file_attachments")) {
    		mPropertyPrefix = "file_attachments";

    	} else if (elementName.equals("property")) {
    		// Inside request_headers, a property named Accept gets the tag request_header.Accept.
    		// If no provider is open, mTagValues is null and the property is parsed but not
    		// stored.
    		TagValue tagValue = RFMLParseProperties.parsePropertyAttributes(mPropertyPrefix, attributes);
        	mParser.pushHandler(new RFMLParseProperties(mParser, tagValue, mTagValues));
        	
    	} else if (elementName.equals("actions")) {
    		mParser.pushHandler(new RFMLActionParser(mParser, mActionList));
    		
    	} else {
	    	// Any other element is taken as a provider type. On success, fresh tag and action
	    	// lists are started and its name becomes the end tag to wait for.
	    	mCurrentDataProvider = RFObjectFactory.createDataProvider(mParser.getActivity(), elementName);
	    	if (mCurrentDataProvider != null) {
	    		String idAttr = attributes.getValue("id");
	    		mCurrentDataProvider.setId(idAttr);
	    		
	    		mEndTag = elementName;                    
	    		mTagValues = new ArrayList<TagValue>();
	    		mActionList = new ArrayList<RFAction>();
	    	} else {
	    		Log.e(TAG, "data provider not found for RFML element name "+elementName);
	    	}
    	}
    }
      
    @Override
    public void endElement(String uri, String localName, String qName) {
    
    	// Checked before datasources so the open provider is completed first; clearing its lists
    	// means later properties are not attached to it.
    	if (localName.equals(mEndTag)) {
    		if (mCurrentDataProvider != null) {
    			mCurrentDataProvider.setTagValues(mTagValues);
    			mCurrentDataProvider.addActionList(mActionList);
		    	mDataProviderList.add(mCurrentDataProvider);
		    	mCurrentDataProvider = null;
		    	mTagValues = null;
		    	mActionList = null;
		    	mPropertyPrefix = null;
    		}
    		
    	} else if (localName.equals("datasources")) {
    		mParser.popHandler();
    		
    	} else if (localName.equals("request_headers")) {
    		mPropertyPrefix = null;
    		
    	} else if (localName.equals("submit_values")) {
    		mPropertyPrefix = null;
    		
    	} else if (localName.equals("file_attachments")) {
    		mPropertyPrefix = null;
    	}
    }
    
} // class
