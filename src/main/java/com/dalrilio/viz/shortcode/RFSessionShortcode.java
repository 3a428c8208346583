/*
 * Keeps a process-wide table of named session values that shortcodes read and that app code or
 * actions write. Writes made through setSessionValue also re-evaluate every object registered with
 * the activity's LoadView as a target for that name. The target helpers register or unregister an
 * object for each "session" shortcode found in its tag value expressions, so they are meant to be
 * used in matching pairs. Values flagged for local saving are written to the database under a
 * "session." key prefix, and restoreFromDatabase reads them back with that prefix removed.
 */
package com.dalrilio.viz.shortcode;

import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFMLView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.sql.RFSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPathExpressionException;

public class RFSessionShortcode extends RFShortcode {
	protected static final String TAG = "RFSessionShortcode";
	/**
	 * Static and shared by all instances; being a Hashtable, a null name throws
	 * NullPointerException on get or put.
	 */
	static Hashtable<String, SessionData> sSessionValues = new Hashtable<String, SessionData>();

	/** 
	 * Set the value of a session shortcode, and notify any widgets using
	 * the session value so their shortcodes are updated.
	 *
	 * @param scopeEltInterface scope object (for finding the parent LoadView)
	 * @param value the name of the session value
	 * @param newvalue the new value of the session value
	 * @param fSaveLocally mark the value to be saved to the database
	 * @throws Exception 
	 */
	public static void setSessionValue(RFObject scopeEltInterface, String value, String newvalue, boolean fSaveLocally) throws Exception {
		SessionData session = sSessionValues.get(value);
		if (session == null) {
			session = new SessionData(newvalue);
			sSessionValues.put(value, session);
		}
		else
			session.mValue = newvalue;
		// The flag is only ever raised here, so passing false leaves an earlier request to save in
		// place until saveToDatabase clears it.
		if (fSaveLocally)
			session.mfSaveLocally = true;

		// Notify any places using this session value and force shortcodes to be updated
		List<RFObject> objects = getTargetList(value, scopeEltInterface);
		if (objects != null) {
			Iterator<RFObject> iter = objects.iterator();
			while (iter.hasNext()) {
				RFObject object = iter.next();
				try {
					// Each target re-evaluates the "session" shortcode for this name in its own
					// sandbox; the first failure is rethrown as RFActionException, and the
					// remaining targets are not updated.
					object.updateShortcode("session", value, object.getSandbox(false));
				} catch (XPathExpressionException e) {
					throw new RFActionException(e.getMessage());
				} catch (RFShortcodeException e) {
					throw new RFActionException(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Sets the session value without notifying any targets.
	 * 
	 * @param value name of the session value
	 * @param newvalue new value for the session variable
	 */
	public static void setSessionValueFromApp(String value, String newvalue) {
		SessionData session = sSessionValues.get(value);
		if (session == null) {
			session = new SessionData(newvalue);
			sSessionValues.put(value, session);
		}
		else
			session.mValue = newvalue;
	}

	/**
	 * Collects the flagged entries into two parallel lists, with names and values at matching
	 * indexes, and hands them to the database in a single call.
	 */
	public static void saveToDatabase() {
		RFSQLiteOpenHelper mDatabase = Config.getDatabase();
		String prefix = "session.";

		Set<Map.Entry<String, SessionData>> entries = sSessionValues.entrySet();
		List<String> sessionVarNames = new ArrayList<String>();
		List<String> sessionVarValues = new ArrayList<String>();
		for (Iterator<Map.Entry<String, SessionData>> it = entries.iterator(); it.hasNext(); ) {
			Map.Entry<String, SessionData> entry = it.next();
			SessionData sessionData = entry.getValue();
			// Example: an entry "user" flagged with value "ann" is saved under the key
			// "session.user" with the value "ann".
			if (sessionData.mfSaveLocally) {
				String key = entry.getKey();
				sessionVarNames.add(prefix + key);
				sessionVarValues.add(sessionData.mValue);
			}
			// The flag is reset for every entry, saved or not, so each value is written once per
			// setSessionValue call that asked for saving.
			entry.getValue().mfSaveLocally = false;
		}

		mDatabase.saveKeyValueList(sessionVarNames, sessionVarValues);
	}

	/**
	 * Merges stored values into the table. Restored entries are not flagged, so they are not
	 * written again unless set once more.
	 */
	public static void restoreFromDatabase() {
		RFSQLiteOpenHelper mDatabase = Config.getDatabase();
		String prefix = "session.";

		List<Map.Entry<String, String>> sessionKeyValues = 
			mDatabase.getKeyPrefixValueList(prefix);
		if (sessionKeyValues != null) {
			for (Iterator<Map.Entry<String, String>> it = sessionKeyValues.iterator(); it.hasNext(); ) {
				Map.Entry<String, String> sessionKeyValue = it.next();
				String sessionVarName = sessionKeyValue.getKey();
				// Strips the "session." prefix, so the key "session.user" becomes "user".
				sessionVarName = sessionVarName.substring(prefix.length());
				String sessionVarValue = sessionKeyValue.getValue();
				SessionData session = sSessionValues.get(sessionVarName);
				if (session == null) {
					session = new SessionData(sessionVarValue);
				}
				else
					session.mValue = sessionVarValue;
				sSessionValues.put(sessionVarName, session);
			}
		}
	}

	/**
	 * An unknown name and a stored empty value both give "".
	 */
	public static String getSessionValue(String value) {
		SessionData session = sSessionValues.get(value);
		if (session != null)
			return session.mValue;
		else
			return "";
	}

	/**
	 * Has the same effect as setSessionValueFromApp: it stores the value and notifies no targets.
	 */
	public static void putSessionValue(String value, String newvalue) {
		SessionData session = sSessionValues.get(value);
		if (session == null)
			session = new SessionData(newvalue);
		else
			session.mValue = newvalue;
		sSessionValues.put(value, session);
	}

	public static List<RFObject> getTargetList(String value,
			RFObject scopeEltInterface) {
		// The activity must implement RFActivityInterface, otherwise the cast throws
		// ClassCastException.
		RFActivityInterface activity = (RFActivityInterface) scopeEltInterface.getActivity();
		LoadView loadView = activity.getLoadView();
		return loadView.getTargetList(value);
	}
	
	public static void addTarget(String value, RFObject scopeEltInterface) {
		RFActivityInterface activity = (RFActivityInterface) scopeEltInterface.getActivity();
		LoadView loadView = activity.getLoadView();
		loadView.addTarget(value, scopeEltInterface);
	}

	public static void removeTarget(String value,
			RFObject scopeEltInterface) {
		RFActivityInterface activity = (RFActivityInterface) scopeEltInterface.getActivity();
		LoadView loadView = activity.getLoadView();
		loadView.removeTarget(value, scopeEltInterface);
		
	}

	/**
	 * Walks the expression tree depth first, unregistering the object once for each "session"
	 * shortcode it contains, nested arguments included.
	 */
	public static void removeTargetsFromShortcodeExpr( 
			ShortcodeExpr expr, RFObject scopeEltInterface) {
		if (expr.isShortcode() && expr.getShortcodePrefixCode().equals("session")) {
			String value = expr.getSourceID();
			removeTarget(value, scopeEltInterface);
		}
		if (expr.mArguments != null) {
			for (Iterator<ShortcodeExpr> iter = expr.mArguments.iterator(); iter.hasNext(); ) {
				ShortcodeExpr subexpr = iter.next();
				removeTargetsFromShortcodeExpr(subexpr, scopeEltInterface);
			}
		}
	}

	/**
	 * Mirror of removeTargetsFromShortcodeExpr: each "session" shortcode found anywhere in the
	 * tree registers the object once under its source ID, so a name that appears twice is added
	 * twice.
	 */
	public static void setTargetsFromShortcodeExpr(
			ShortcodeExpr expr, RFObject scopeEltInterface) {
		if (expr.isShortcode() && expr.getShortcodePrefixCode().equals("session")) {
			String value = expr.getSourceID();
			addTarget(value, scopeEltInterface);
		}
		if (expr.mArguments != null) {
			for (Iterator<ShortcodeExpr> iter = expr.mArguments.iterator(); iter.hasNext(); ) {
				ShortcodeExpr subexpr = iter.next();
				setTargetsFromShortcodeExpr(subexpr, scopeEltInterface);
			}
		}
	}

	/**
	 * Registers the object for every session name used in the condition or value expression of its
	 * tag values, so setSessionValue can later update it.
	 */
	public static void addTargetToSetActions(RFObject scopeEltInterface) {
		List<TagValue> tagValues = scopeEltInterface.getTagValues();
		for (Iterator<TagValue> iter = tagValues.iterator(); iter.hasNext(); ) {
			TagValue tagValue = iter.next();
			if (tagValue.mConditionExpr != null)
				setTargetsFromShortcodeExpr(tagValue.mConditionExpr, scopeEltInterface);
			if (tagValue.mValueExpr != null)
				setTargetsFromShortcodeExpr(tagValue.mValueExpr, scopeEltInterface);
		}
	}

	/**
	 * Undoes addTargetToSetActions by walking the same expressions, so the same names are removed
	 * that were added.
	 */
	public static void removeTargetFromSetActions(RFObject scopeEltInterface) {
		List<TagValue> tagValues = scopeEltInterface.getTagValues();
		for (Iterator<TagValue> iter = tagValues.iterator(); iter.hasNext(); ) {
			TagValue tagValue = iter.next();
			if (tagValue.mConditionExpr != null)
				removeTargetsFromShortcodeExpr(tagValue.mConditionExpr, scopeEltInterface);
			if (tagValue.mValueExpr != null)
				removeTargetsFromShortcodeExpr(tagValue.mValueExpr, scopeEltInterface);
		}
	}

	@Override
	public String execute(String prefixcode, String value,
			RFObject rfobject, RFSandbox rfsandbox) throws RFShortcodeException {
		// The lookup uses prefixcode as the session name.
		String returnval = getSessionValue(prefixcode);
		// An empty result is treated as missing, so a session value set to "" also falls back to a
		// property of the current view.
		if (returnval.equals("")) {
			// Fall back to a property of the current view
			RFMLView view = LoadView.getCurrentView();
			String propval = view.getProperty(prefixcode);
			if (propval != null)
				returnval = propval;
		}
		return returnval;
	}
}
