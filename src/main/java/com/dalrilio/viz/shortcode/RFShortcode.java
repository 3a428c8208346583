/*
 * Recognises shortcode text in property values and wires up the references a parsed ShortcodeExpr
 * implies. Static helpers test a value against a pattern and extract the code before a colon, the
 * formatting after "->", or the text inside brackets. addReferences and removeReferences walk an
 * expression and its arguments recursively. By prefix code, they either attach the object to
 * matching session set actions through the inner RFObjectMethod classes, or make it an update
 * child of a source object.
 */
package com.dalrilio.viz.shortcode;

import android.util.Log;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.actions.RFSetAction;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFObjectMethod;
import com.dalrilio.viz.util.StringUtil;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
  *
  *	Executes Shortcodes being a value of an RFProperty 
  *
  *
  */

public class RFShortcode {

	protected static final String TAG = "RFShortcode";
	/**
	 * Compiled on the first isShortcode call with a non-null value, then reused.
	 */
	protected static Pattern sShortcodePattern = null;

	//
	// public methods
	//
	public String execute( String shortcode, String strAttributes, RFObject rfObject, RFSandbox sandboxScope ) throws RFShortcodeException {
		return null;
	}

	//
	// static public helpers
	//

 	static public boolean isShortcode( String propValue ) {
 		boolean	fIsShortcode = false;

 		// The null check must come first, since isNullShortcode calls equals on its argument; the
 		// exact value "[null]" never counts.
 		if ( (propValue != null) && !isNullShortcode(propValue) ) {
 			// A match needs '[' at a line start or after a non-backslash, a name starting with a
 			// letter, '-' or '_', then anything, then a non-backslash before ']'; so "[ab]"
 			// matches but "[a]" does not.
 			if (sShortcodePattern == null)
 				sShortcodePattern = Pattern.compile("(?ms:(^|[^\\\\])\\[[A-Za-z\\-_][A-Za-z0-9\\-_]*.*[^\\\\]\\])");

 			Matcher matcher = sShortcodePattern.matcher(propValue);
 			// find accepts a match anywhere, so text around the shortcode is allowed.
 			fIsShortcode = matcher.find();
 		}
 		return fIsShortcode;
 	}

 	static public boolean isNullShortcode( String propValue ) { 
 		return propValue.equals("[null]");
 	}

 	static public int shortcodeEndIndex( String strProperty, int ichStart ) {
 		// The closing ']' at or after ichStart, as found by StringUtil.searchCharIgnoreQuotes.
 		return StringUtil.searchCharIgnoreQuotes(strProperty, ']', ichStart);
	}
	
	static public String getShortcodeCode( String strProperty, int ichStart ) {
		// Strip open and close backet, then extract
		// everything up to the first ":"
		//
		String code = null;
		// Example: "[form:name]" from 0 finds '[' at 0 and ':' at 5, giving "form"; with no '[' or
		// no later ':' the result is null.
		int ichExprStart = StringUtil.searchCharIgnoreQuotes(strProperty, '[', ichStart);

		if (ichExprStart != -1) {
			int ichColon = StringUtil.searchCharIgnoreQuotes(strProperty, ':', ichExprStart);
			if (ichColon != -1)
				code = strProperty.substring(ichExprStart+1, ichColon);
		}
		return code;
	}

	static public String getFormattingCode( String strProperty ) {
		String formatting = null;
		boolean foundOpenParen = false;

		// use a simple parser to find the ")" closing the first parenthesized
		// group and take whatever follows a "->" right after it
		for (int ich=0, parenCount=0; ich < strProperty.length(); ich++) {
			char chCur = strProperty.charAt(ich);

			if (chCur == '(') {
				++parenCount;
				foundOpenParen = true;
			}
			else if (chCur == ')') {
				parenCount -= 1;
				if (parenCount == 0 && foundOpenParen) {
					if (strProperty.startsWith("->", ich+1)) {
						formatting = strProperty.substring(ich+1+"->".length());
					}
					break;
				}
			}
		}

		return formatting;
	}


	//
	// Automatic addition methods for parent session properties
	//
	public class RemoveSetActionMethod implements RFObjectMethod {

		String		mSessionValueId;
		RFObject	mRFChild;

		public RemoveSetActionMethod( RFObject rfChild, String sessionValueId ) {
			mRFChild = rfChild;
			mSessionValueId = sessionValueId;
		}

		/**
		 * For each RFSetAction whose values hold a string under the session id, detaches mRFChild;
		 * SetActionMethod.run does the same scan but attaches it.
		 */
		public void run( RFObject rfObject ) {
			Iterator<RFAction> iterAction = rfObject.getActions().iterator();
			while ( iterAction.hasNext() ) {
				RFAction rfAction = iterAction.next();

				if (rfAction instanceof RFSetAction) {
					RFPropertiesImpl values = rfAction.getValues();
					String val = values.getStringProperty( mSessionValueId, null );
					if (val != null) {
						rfAction.removeChild(mRFChild);
					}
				}
			}
		}
	}

	public class SetActionMethod implements RFObjectMethod {

		String		mSessionValueId;
		RFObject	mRFChild;

		public SetActionMethod( RFObject rfChild, String sessionValueId ) {
			mRFChild = rfChild;
			mSessionValueId = sessionValueId;
		}

		public void run( RFObject rfObject ) {
			Iterator<RFAction> iterAction = rfObject.getActions().iterator();
			while ( iterAction.hasNext() ) {
				RFAction rfAction = iterAction.next();

				if (rfAction instanceof RFSetAction) {
					RFPropertiesImpl values = rfAction.getValues();
					String val = values.getStringProperty( mSessionValueId, null );
					if (val != null) {
						rfAction.addChild(mRFChild);
					}
				}
			}
		}
	}
	
	static protected void addToSetActions( RFObject rfChild, String sessionValueId ) {
		RFShortcode shortcode = new RFShortcode();
		// The method object is an inner class, so it needs a fresh enclosing RFShortcode.
		LoadView.applyMethodToObjects( rfChild, shortcode.new SetActionMethod(rfChild, sessionValueId) );
	}

	static protected void removeFromSetActions( RFObject rfChild, String sessionValueId ) {
		RFShortcode shortcode = new RFShortcode();
		LoadView.applyMethodToObjects( rfChild, shortcode.new RemoveSetActionMethod(rfChild, sessionValueId) );
	}

	static protected boolean addObjectAsChild( RFObject rfObject, String id ) {
		boolean	result = false;
			
		// A null or empty id returns false without a lookup; "user-widget" picks the nearest
		// parent user widget instead of a sandbox lookup.
		if (id != null && id.length() > 0) {
			RFObject sourceObject;

			if ( id.equals("user-widget") )
				sourceObject = rfObject.findParentUserWidget(true);
			else
				sourceObject = rfObject.getSandbox(false).findObjectById( id );
				// Runs after either branch, since the else covers only the lookup above; false
				// when no source is found.
				result = sourceObject != null;

			if (result) {
				sourceObject.addUpdateChild( rfObject );
				Log.d( TAG, "adding " + rfObject.getId() + " as a child of " + sourceObject.getId() );
			}
		}

		return result;
	}

	static protected boolean removeObjectAsChild( RFObject rfObject, String id ) {
		boolean	result = false;
			
		if (id != null && id.length() > 0) {
			RFObject sourceObject;

			if ( id.equals("user-widget") )
				sourceObject = rfObject.findParentUserWidget(true);
			else
				sourceObject = rfObject.getSandbox(false).findObjectById( id );
				result = sourceObject != null;

			if (result) {
				sourceObject.removeUpdateChild( rfObject );
				Log.d( TAG, "adding " + rfObject.getId() + " as a child of " + sourceObject.getId() );
			}
		}

		return result;
	}

	static public void addReferences( ShortcodeExpr scExpr, RFObject rfObject )
	{
		// check whether the expression is a shortcode
		//
		if ( scExpr.isShortcode() ) {
			// check for the shortcode expr having a source id at all
			//
			String sourceId = scExpr.getSourceID();
			if ( sourceId != null ) {
				String prefixCode = scExpr.getShortcodePrefixCode();

				// add reference depending on the prefix code
				if (prefixCode.equals("session")) {
					addToSetActions(rfObject, sourceId);
				}
				else if (prefixCode.equals("form") || prefixCode.equals("get") || prefixCode.equals("data")) {
					addObjectAsChild( rfObject, sourceId );
				}
			}
		}

		// check for the arguments
		//
		if ( scExpr.mArguments != null ) {
			Iterator<ShortcodeExpr> iter = scExpr.mArguments.iterator();
			while ( iter.hasNext() ) {
				ShortcodeExpr	argument = iter.next();
				addReferences( argument, rfObject );
			}
		}
	}

	static public void removeReferences( ShortcodeExpr scExpr, RFObject rfObject )
	{
		// check whether the expression is a shortcode
		//
		if ( scExpr.isShortcode() ) {
			// check for the shortcode expr having a source id at all
			//
			String sourceId = scExpr.getSourceID();
			if ( sourceId != null ) {
				String prefixCode = scExpr.getShortcodePrefixCode();

				// remove reference depending on the prefix code
				if (prefixCode.equals("session")) {
					removeFromSetActions(rfObject, sourceId);
				}
				else if (prefixCode.equals("form") || prefixCode.equals("get")) {
					removeObjectAsChild( rfObject, sourceId );
				}
				// NOTE: data does not make use of reverse updating
			}
		}

		// check for the arguments
		//
		if ( scExpr.mArguments != null ) {
			Iterator<ShortcodeExpr> iter = scExpr.mArguments.iterator();
			while ( iter.hasNext() ) {
				ShortcodeExpr	argument = iter.next();
				removeReferences( argument, rfObject );
			}
		}
	}

	static public String stripBrackets( String strExpr, String brackets ) {
		int	ichStart = 0, ichEnd = 0;

		// Strip of the leading bracket
		//
		for (int ich=0; ich < strExpr.length() - 1; ich++) {
			if ( strExpr.charAt(ich) == brackets.charAt(0) ) {
				ichStart = ich + 1;
				break;
			}
		}

		// Strip off the closing bracket
		//
		for (int ich=strExpr.length() - 1; ich >= ichStart; ich--) {
			if ( strExpr.charAt(ich) == brackets.charAt(1) ) {
				ichEnd = ich;
				break;
			}
		}

		// An opener without a closer returns the input whole, while with neither bracket both
		// indices are 0 and the result is empty.
		return (ichEnd >= ichStart) ? strExpr.substring(ichStart, ichEnd) : strExpr;
	}

	/**
	 * Returns the first provider whose non-null id equals idProvider, or null.
	 */
	static public RFDataProvider findProvider( List<RFDataProvider> dataProviderList, String idProvider ) {
		RFDataProvider result = null;
		Iterator<RFDataProvider> iter = dataProviderList.iterator();
		while ( iter.hasNext() ) {
			RFDataProvider dataProvider = iter.next();
			if ( dataProvider.getId().equals(idProvider) ) {
				result = dataProvider;
				break;
			}
		}

		return result;
	}
}
