package com.dalrilio.viz.shortcode;

import android.util.Log;

import com.dalrilio.viz.util.StringUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class RFJavascript {
	protected static String TAG = "RFJavascript";
	/**
	 * Context and scope are static, so each new instance replaces them for every caller;
	 * evaluateJavascript needs one instance built first.
	 */
	protected static Context mContext;
	protected static Scriptable mScope;
    protected String JAVASCRIPT_HEADER = "<script type=\"text/javascript\">";
	protected String JAVASCRIPT_TRAILER = "</script>";

	public RFJavascript() {
		// Creates and enters a Context. The Context stores information
		// about the execution environment of a script.
		mContext = Context.enter();

		// Optimization level -1: interpretive mode.
		mContext.setOptimizationLevel(-1);

		// Check whether dynamic scope is on
	    boolean fHasDynamicScope = mContext.hasFeature(Context.FEATURE_DYNAMIC_SCOPE);
		Log.d(TAG, "dynamic scope = " + fHasDynamicScope);

		// Initialize the standard objects (Object, Function, etc.) This must be done
		// before scripts can be executed. Returns a scope object that we use in
		// later calls.
		mScope = mContext.initStandardObjects();
	}

	/**
	 * Evaluate a string of JavaScript code in the current scope
	 * 
	 * @param script the string of JavaScript
	 * @param mSourceName source name used in error reports
	 * @param mLineNumber starting line number used in error reports
	 * @return the value returned by the last statement, as a string, or null if undefined. Whole numbers are returned without a fraction.
	 */
	public static String evaluateJavascript(String script, String mSourceName, int mLineNumber) 
	{
		Object result = mContext.evaluateString(mScope, script, mSourceName, mLineNumber, null);
		String returnval = null;

		if (result != null && !(result instanceof Undefined))
		{
			if (result instanceof Double) {
				Double d = (Double) result;
				int i = d.intValue();
				// intValue truncates and clamps, so 3.0 gives "3", 2.5 gives "2.5", and 1e10 stays
				// "1.0E10" because it exceeds int range.
				if (d - i == 0.0)
					returnval = Integer.toString(i);
				else
					returnval = Double.toString(d);
			}
			else if (result instanceof String)
				returnval = (String) result;
			else if (result instanceof Integer)
				returnval = Integer.toString((Integer)result);
			else
				returnval = result.toString();
		}

		return returnval;
	}

	public void init(String javascript, String mSourceName, int mLineNumber) {
		if (javascript != null) {
			// Script tags are removed if present; the result is discarded, and the effect is
			// whatever the script defines in the shared scope.
			javascript = StringUtil.stripHeaderAndTrailerSoftly(
					javascript, JAVASCRIPT_HEADER, JAVASCRIPT_TRAILER);
			evaluateJavascript(javascript, mSourceName, mLineNumber);
		}
	}

}
