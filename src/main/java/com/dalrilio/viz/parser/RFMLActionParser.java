package com.dalrilio.viz.parser;

import android.util.Log;

import com.dalrilio.viz.RFObjectFactory;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RFMLActionParser extends DefaultHandler {

	protected final String TAG = "RFMLActionParser";
	
	protected RFAppParserSAX mParser;
	protected String mCurrentPrefix;
	protected RFAction mCurrentAction;
	
	protected List<TagValue> mTagValues;
	protected List<RFAction> mActionList;
	protected List<RFAction> mActionActionList;
	protected String mEndTag;
	
	protected boolean mIsInsideActionsActions = false;
	
	// depth of an actions subtree being skipped (other device)
	protected int mSkipDepth = 0;
	
	public RFMLActionParser(RFAppParserSAX parser, List<RFAction> actionList) {
		mParser = parser;
		mActionList = actionList;
		mCurrentPrefix = null;
		mActionActionList = new ArrayList<RFAction>();
	}
	
    @Override
    public void startElement(String uri, String elementName, String fullName, Attributes attributes) {
    	
    	if (mSkipDepth > 0) {
    		++mSkipDepth;
    		return;
    	}
    	String onDevice = attributes.getValue("device");
        if (!TagValue.deviceMatch(onDevice)) {
        	if (elementName.equals("actions")) {
        		mSkipDepth = 1;
        	}
        	return;
        }
    	
    	if (elementName.equals("property")) {
    		TagValue tagValue = RFMLParseProperties.parsePropertyAttributes(mCurrentPrefix, attributes);
        	mParser.pushHandler(new RFMLParseProperties(mParser, tagValue, mTagValues));
        	
    	} else if (elementName.equals("values")) {
    		mCurrentPrefix = "values";
    		
    	} else if (elementName.equals("actions")) {
    		mParser.pushHandler(new RFMLActionParser(mParser, mActionActionList));
    		
    	} else {
	    	String ifAttr = attributes.getValue("if");
	    	String onAttr = attributes.getValue("on");
	    	try {
	    		RFAction action = RFObjectFactory.createAction(elementName, onAttr, ifAttr);
	    		if (action != null) {
	    			mCurrentAction = action;
	    	        mEndTag = elementName;                    
	    	        mTagValues = new ArrayList<TagValue>();
	    		} else {
	    			Log.e(TAG, "failed to create action "+elementName);
	    		}
    		} catch (RFActionException rfaex) {
    			Utility.LogException(TAG, rfaex);
    		}
  
    	}
    }
      
    @Override
    public void endElement(String uri, String localName, String qName) {
    
    	if (mSkipDepth > 0) {
    		--mSkipDepth;
    		return;
    	}
    	if (localName.equals(mEndTag)) {
    		if (mActionList != null) {
	    		if (mCurrentAction != null && mTagValues != null) {
	    			mCurrentAction.setTagValues(mTagValues);
	    			mCurrentAction.addActionList(mActionActionList);
		    		mActionList.add(mCurrentAction);
	    		} else {
	    			Log.e(TAG, "action or tag-values is null");
	    		}
    		}
    		mActionActionList = new ArrayList<RFAction>();
    		mCurrentAction = null;
    		mTagValues = null;
    		
    	} else if (localName.equals("actions")) {
    		if (!mIsInsideActionsActions) {
            	mParser.popHandler();
    		} else {
    			mIsInsideActionsActions = false;
        		if (mActionActionList != null && mCurrentAction != null && mTagValues != null) {
        			mCurrentAction.addActionList(mActionActionList);
        		}
        		mActionActionList = new ArrayList<RFAction>();
    		}
    		    		
    	} else if (localName.equals("values")) {
    		mCurrentPrefix = null;
    	}
    }
    
} // class
