/*
 * Reads one property element. The static parsePropertyAttributes turns its attributes into a
 * TagValue. An instance pushed as content handler then gathers the element's text, stores it on
 * that TagValue and appends it to the target list. A null TagValue, used when the property is
 * meant for another device, makes the instance consume the text without storing anything. The
 * handler pops itself at the property's end tag.
 */
package com.dalrilio.viz.parser;

import android.util.Log;

import com.dalrilio.viz.RFConstants;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.shortcode.RFShortcode;
import com.dalrilio.viz.shortcode.ShortcodeExpr;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RFMLParseProperties extends DefaultHandler {

	protected final static String TAG = "RFMLParseProperties";
	
	protected RFAppParserSAX mParser;
	protected StringBuffer mValueBuffer;
	
	protected TagValue mCurrentTagValue;
	protected List<TagValue> mTagValueList;
	
	protected TagValue mTagValue;
		
	public RFMLParseProperties(RFAppParserSAX parser, TagValue tagValue, List<TagValue> tagValueList) {
		mCurrentTagValue = tagValue;
		mTagValueList = tagValueList;
		mParser = parser;
		mValueBuffer = new StringBuffer();
	}
	
	public List<TagValue> getTagValues() {
		return mTagValueList;
	}
	
    public static TagValue parsePropertyAttributes(String prefix, Attributes attributes) {
    	TagValue tagValue = new TagValue();
    	if (prefix == null) {
    		tagValue.mTag = attributes.getValue("name");
    	} else {
    		tagValue.mTag = prefix+"."+attributes.getValue("name");
    	}
    	
    	String onDevice = attributes.getValue("device");
        if (!TagValue.deviceMatch(onDevice)) {
        	tagValue = null;
        	return tagValue;
        }
    	    	
    	// A missing orientation means either orientation, portrait means not landscape, and any
    	// other value counts as landscape.
    	String onOrientation = attributes.getValue("orientation");
    	if (onOrientation == null) {
    		tagValue.mtLandscape = TagValue.TriState.undefinedState;
    	} else if (onOrientation.equals("portrait")) {
    		tagValue.mtLandscape = TagValue.TriState.falseState;
    	} else {
    		tagValue.mtLandscape = TagValue.TriState.trueState;
    	}
    	
    	// The condition text is parsed into mConditionExpr and then cleared, so callers see only
    	// the expression; on a parse error it is logged and no expression is set.
    	tagValue.mCondition = attributes.getValue("if");
    	if (tagValue.mCondition != null) {
    		try {
    			tagValue.mConditionExpr = ShortcodeExpr.parseCondition(tagValue.mCondition);
    		} catch (RFShortcodeException rfsex) {
    			Log.e(TAG, "error parsing shortcode "+tagValue.mCondition);
    			Utility.LogException(TAG, rfsex);
    		}
    		tagValue.mCondition = null;
    	}
    	return tagValue;
    }

    @Override
    public void characters(char ch[], int start, int length) {
    	// SAX may split text across several calls, so chunks are buffered until the end tag;
    	// nothing is kept for a skipped property.
    	if (mCurrentTagValue != null) {
    		mValueBuffer.append(ch, start, length);
    	}
    }
      
    @Override
    public void endElement(String uri, String localName, String qName) {

    	if (localName.equals("property")) {
    		
    		if (mCurrentTagValue != null) {
    			String value = mValueBuffer.toString();
    			// Whitespace-only text, such as indentation around an empty property, is stored as
    			// the empty string.
    			if (StringUtil.isEntirelyWhitespace(value)) {
    				value = "";
    			}

    			// Shortcode values are kept only as a parsed expression with mValue null. Plain
    			// values have backslash escapes removed unless the tag is in
    			// RFConstants.NO_ESCAPE_TAGS.
    			if (RFShortcode.isShortcode(value)) {
    				try {
    					mCurrentTagValue.mValueExpr = ShortcodeExpr.parseSubstitution(value);
    				} catch (RFShortcodeException rfsex) {
    					Log.e(TAG, "error parsing shortcode "+value);
    	    			Utility.LogException(TAG, rfsex);
    				}
    				mCurrentTagValue.mValue = null;
    				
    			} else {
	    			
	    			if (!mCurrentTagValue.isTag(RFConstants.NO_ESCAPE_TAGS)) {
	    				mCurrentTagValue.mValue =
	    						StringUtil.removeEscapeChars(value, '\\');
	    					
	    			} else {
	    				mCurrentTagValue.mValue = value;
	    			}
    			}
    			
	    		if (mTagValueList != null) {
	    			mTagValueList.add(mCurrentTagValue);
	    		}
	    		mCurrentTagValue = null;
    		}
    		
        	// Pops even for a skipped property, returning control to whichever handler pushed this
        	// one.
        	mParser.popHandler();    	    			
    	} 

    }
    
} // class
