/*
 * Holds a widget's position, size, margin and padding settings as raw strings and turns them into
 * float values on request. getSizeSetting maps a setting name to one of these fields, then either
 * reads a percentage string as a share of the caller's parent size or parses the string as a plain
 * number. settingExists uses the same name-to-field mapping to report whether that field holds a
 * value. Boolean settings are read from the owning widget's tag values instead of these fields,
 * and nothing in this class assigns the string fields after they start as null.
 */
package com.dalrilio.viz.widgets;

import android.util.Log;

import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;

public class RFSettings {
    
	/**
	 * Widget whose tag values getBoolSetting searches; set once by the constructor.
	 */
	public RFWidget mWidget;
	
	protected final String TAG = "RFSettings";
	
	/**
	 * Each raw string is either a number or a percentage; null means unset, which makes
	 * getSizeSetting return its default and settingExists return false.
	 */
	public String mLeft = null; 
	public String mTop = null; 
	public String mWidth = null; 
	public String mHeight = null;
	
	public String mMarginLeft = null;
	public String mMarginTop = null;
	public String mMarginRight = null;
	public String mMarginBottom = null;		
	
	public String mPaddingLeft = null;
	public String mPaddingTop = null;
	public String mPaddingRight = null;
	public String mPaddingBottom = null;
	
	public RFSettings(RFWidget rfWidget) {
		mWidget = rfWidget;
	}
	
    /**
     * A tag with this name overrides defaultVal with whatever Utility.getBoolean makes of its
     * text; defaultVal is used only when no such tag exists.
     */
    public boolean getBoolSetting(String name, boolean defaultVal) {   	
    	boolean val = defaultVal;
    	TagValue tagValue = TagValue.find(name, mWidget.getTagValues());
    	if (tagValue != null) {
    		val = Utility.getBoolean(tagValue.mValue);
    	}
    	return val;  	
    }

	/**
	 * Only the four side-specific names count here; the shorthand "padding" that getSizeSetting
	 * accepts does not.
	 */
	public boolean isPaddingTag(String name) {
		return (name == "left-padding" ||
				name == "right-padding" ||
				name == "top-padding" ||
				name == "bottom-padding");
	}
	
	public boolean isMarginTag(String name) {
		return (name == "left-margin" ||
				name == "right-margin" ||
				name == "top-margin" ||
				name == "bottom-margin");
	}
    
    // gets left-padding, etc. from settings; percentages are relative to parentSize
    public float getSizeSetting(String name, float parentSize, float defaultValue) {
    	float size = defaultValue;    
    	
    	String sizeString = null;
    	// The shorthands "padding" and "margin" are answered from the left field only.
    	if (name == "left-padding" || name == "padding") {
    		sizeString = mPaddingLeft;    		
    	} else if (name == "top-padding") {
    		sizeString = mPaddingTop;     		
    	} else if (name == "right-padding") {
    		sizeString = mPaddingRight;     		
    	} else if (name == "bottom-padding") {
    		sizeString = mPaddingBottom;     		
    	} else if (name == "left-margin" || name == "margin") {
    		sizeString = mMarginLeft;    		
    	} else if (name == "top-margin") {
    		sizeString = mMarginTop;     		
    	} else if (name == "right-margin") {
    		sizeString = mMarginRight;     		
    	} else if (name == "bottom-margin") {
    		sizeString = mMarginBottom;     		
    	} else if (name == "left-position") {
    		sizeString = mLeft;     		
    	} else if (name == "width") {
    		sizeString = mWidth;     		
    	} else if (name == "top-position") {
    		sizeString = mTop;     		
    	} else if (name == "height") {
    		sizeString = mHeight;     		
    	}
    	// A name outside the chain above leaves sizeString null, so unknown names and unset fields
    	// both fall back to defaultValue.
    	if (sizeString != null) {
	    	boolean fIsPercentage = StringUtil.isPercentage(sizeString); 
	    	if (fIsPercentage) {
	    		int percentage = Utility.getPercentageValue(sizeString);
	    		// For example, a percentage of 50 against a parentSize of 300 gives 300 * 50 / 100
	    		// = 150.
	    		size = (parentSize * percentage) / 100.0f;
	    	} else {
	    		try {
	    			size = Float.parseFloat(sizeString);
	    		} catch (NumberFormatException nfex) {
	    			Log.e(TAG, "exception attempting to parse " + sizeString);
	    			Utility.LogException(TAG, nfex);
	    			// An unparseable string yields 0 rather than defaultValue, after being logged.
	    			size = 0;
	    		}
	    	}
    	}
    	return size;   
    }		   
    
    /**
     * Both doubles are narrowed to float and passed on, so parentWidth serves as the parent size
     * for every name, heights included.
     */
    public float getSizeSetting(String name, double parentWidth, double defaultValue) {
    	return getSizeSetting(name, (float) parentWidth, (float) defaultValue);
    }
		

	/**
	 * Uses the same mapping as getSizeSetting; an unknown name reports false, while a set but
	 * unparseable string still counts as existing.
	 */
	public boolean settingExists(String name) {
		boolean fExists = true;
		if (name == "left-padding" || name == "padding") {
			fExists = (mPaddingLeft != null);    		
    	} else if (name == "top-padding") {
    		fExists = (mPaddingTop != null);     		
    	} else if (name == "right-padding") {
    		fExists = (mPaddingRight != null);     		
    	} else if (name == "bottom-padding") {
    		fExists = (mPaddingBottom != null);     		
    	} else if (name == "left-margin" || name == "margin") {
    		fExists = (mMarginLeft != null);    		
    	} else if (name == "top-margin") {
    		fExists = (mMarginTop != null);     		
    	} else if (name == "right-margin") {
    		fExists = (mMarginRight != null);     		
    	} else if (name == "bottom-margin") {
    		fExists = (mMarginBottom != null);     		
    	} else if (name == "left-position") {
    		fExists = (mLeft != null);     		
    	} else if (name == "width") {
    		fExists = (mWidth != null);     		
    	} else if (name == "top-position") {
    		fExists = (mTop != null);     		
    	} else if (name == "height") {
    		fExists = (mHeight != null);     		
    	} else {
    		// unknown setting name
    		fExists = false;
    	}
		return fExists;
	}		
	
	
}
