/*
 * Base for actions that fire on a named operation, optionally guarded by a condition that is
 * parsed once, when the action is built. execute evaluates that condition and then rebuilds two
 * property maps from the tag values, evaluated against the calling object and sandbox: value tags
 * go into mValues and all other tags into mProperties. Subclasses call super.execute first and
 * then read those maps. The static getTarget and getTargetList resolve a target from the
 * datasource-id, widget-id or id properties. toXML writes the action back out with its value tags
 * grouped under a values element.
 */
package com.dalrilio.viz.actions;

import android.util.Log;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.shortcode.ShortcodeExpr;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFUserWidget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class RFAction {

	protected static final String TAG = "RFAction";
	/**
	 * Parsed form of mCondition; it stays null when no condition was given, and execute then skips
	 * the check.
	 */
	public ShortcodeExpr mConditionExpr = null;
	protected String mCondition = null;
	protected List<TagValue> mTagValues;
	protected boolean mfCallerScope = false;
	protected boolean mfExecuted;
	protected String mOnOperation;
	/**
	 * Created empty in the constructor, so addChild and removeChild never meet a null list.
	 */
	protected List<RFObject> mChildList;
	/**
	 * Holds the actions appended by addActionList, in the order they were given.
	 */
	protected List<RFAction> mActionList = new ArrayList<RFAction>();
	/**
	 * Holds the evaluated non-value tags, keyed by tag name; execute clears and refills it on each
	 * successful run.
	 */
	protected RFPropertiesImpl mProperties = new RFPropertiesImpl();
	/**
	 * Holds the evaluated value tags, keyed by getValuePropName rather than by tag name; it is
	 * rebuilt alongside mProperties.
	 */
	protected RFPropertiesImpl mValues = new RFPropertiesImpl();

	public RFAction(String onOperation, String conditional) throws RFActionException {
		mOnOperation = onOperation;
		mChildList = new ArrayList<RFObject>();
		if (conditional != null) {
			mCondition = conditional;
			try {
				// Parsing here makes a malformed condition fail when the action is built; the
				// shortcode error is rethrown as RFActionException with the same message.
				mConditionExpr = ShortcodeExpr.parseCondition(conditional);
			} catch (RFShortcodeException rfsex) {
				throw new RFActionException(rfsex.getMessage());
			}
		}
	}

	public abstract String getName();

	@Override
	public String toString() {
		if (mCondition != null) {
			// Needs setTagValues to have been called first, because the tag list is printed
			// directly.
			return (getName() + " " + mOnOperation + " if " + mCondition + " properties: " + mTagValues.toString());
		}
		return (getName() + " " + mOnOperation + " properties: " + mTagValues.toString());
	}

	public List<TagValue> getTagValues() {
		return mTagValues;
	}

	public void addActionList(List<RFAction> actionList) {
		mActionList.addAll(actionList);
	}

	public void setTagValues(List<TagValue> tagValues) {
		mTagValues = tagValues;
	}

	public String getOnOperation() {
		return mOnOperation;
	}

	public String getConditional() {
		return mCondition;
	}

	public void setCallerScope(boolean f) {
		mfCallerScope = f;
	}

	public boolean getCallerScope() {
		return mfCallerScope;
	}

	public RFPropertiesImpl getProperties() {
		return mProperties;
	}

	public RFPropertiesImpl getValues() {
		return mValues;
	}

	public List<RFObject> getChildList() {
		return mChildList;
	}

	public void addChild(RFObject rfObject) {
		mChildList.add(rfObject);
	}

	public void removeChild(RFObject rfObject) {
		mChildList.remove(rfObject);
	}

	/**
	 * Reads from the values stored by the last successful execute, and returns null when the name
	 * is absent.
	 */
	public String getValueProperty(String propertyName) {
		return mValues.getStringProperty(propertyName, /* defaultValue */null);
	}

	public void setProperties(RFObject rfObject, List<TagValue> tagValueList, RFSandbox sandbox)
			throws RFShortcodeException {
		Iterator<TagValue> iter = tagValueList.iterator();
		while (iter.hasNext()) {
			TagValue tagValue = iter.next();
			// Only tags whose tryEvaluate returns true are stored. A later tag with the same name
			// overwrites an earlier one in the same map.
			if (tagValue.tryEvaluate(rfObject, sandbox)) {
				if (tagValue.isValueTag()) {
					String propName = tagValue.getValuePropName();
					mValues.setStringProperty(propName, tagValue.mValue);
				} else {
					mProperties.setStringProperty(tagValue.mTag, tagValue.mValue);
				}
			}
		}
	}

	/**
	 * Resolves a single target. A datasource-id that names no provider throws. Then widget-id, or
	 * id when widget-id is absent, is looked up, and any result from it replaces the provider. The
	 * special id user-widget returns the enclosing user widget, searched using the sandbox's
	 * caller scope for rfObject. When none of the three properties is set, the method returns
	 * null.
	 */
	public static RFObject getTarget(RFObject rfObject, RFObject target, RFSandbox sandbox,
			RFPropertiesImpl properties) throws RFActionException, RFShortcodeException {
		RFObject found = null;

		String datasourceID = properties.getStringProperty("datasource-id", rfObject, /* defaultValue */null, sandbox);
		if (datasourceID != null) {
			found = sandbox.getDataProviderById(datasourceID);
			if (found == null)
				throw new RFActionException("Action failed trying to find data source ID " + datasourceID + " from "
						+ rfObject.getId());
		}

		String id = properties.getStringProperty("widget-id", rfObject, /* defaultValue */null, sandbox);
		if (id == null) {
			id = properties.getStringProperty("id", rfObject, /* defaultValue */null, sandbox);
		}
		if (id != null) {
			if (id.equals("user-widget")) {
				RFUserWidget widget = rfObject.findParentUserWidget(sandbox.isCallerScope(rfObject));
				if (widget == null)
					throw new RFActionException("Action failed trying to find widget ID " + id + " from "
							+ rfObject.getId());
				return widget;
			}
			found = sandbox.findObjectById(id);
			if (found == null)
				throw new RFActionException("Action failed trying to find ID " + id);
		}
		return found;
	}

	/**
	 * Unlike getTarget, a datasource-id takes priority here, and the id properties are then not
	 * read at all. The method returns null when nothing is set. Otherwise it returns a one-element
	 * list holding the provider or the user widget, or the list that findObjectListById gives for
	 * an ordinary id.
	 */
	public static List<RFObject> getTargetList(RFObject rfObject, RFObject target, RFSandbox sandbox,
			RFPropertiesImpl properties) throws RFActionException, RFShortcodeException {
		List<RFObject> returnList = null;

		String datasourceID = properties.getStringProperty("datasource-id", rfObject, /* defaultValue */null, sandbox);
		if (datasourceID != null) {
			returnList = new ArrayList<RFObject>(1);
			RFDataProvider dataProviderById = sandbox.getDataProviderById(datasourceID);
			if (dataProviderById == null)
				throw new RFActionException("Action failed trying to find data source ID " + datasourceID + " from "
						+ rfObject.getId());
			if (!returnList.contains(dataProviderById))
				returnList.add(dataProviderById);
		} else {
			String id = properties.getStringProperty("widget-id", rfObject, /* defaultValue */null,
					sandbox);
			if (id == null) {
				id = properties.getStringProperty("id", rfObject, /* defaultValue */null, sandbox);
			}

			if (id != null) {
				if (id.equals("user-widget")) {
					RFUserWidget widget = rfObject.findParentUserWidget(sandbox.isCallerScope(rfObject));
					if (widget == null)
						throw new RFActionException("Action failed trying to find widget ID " + id + " from "
								+ rfObject.getId());

					returnList = new ArrayList<RFObject>(1);
					if (!returnList.contains(widget))
						returnList.add(widget);

				} else {
					returnList = sandbox.findObjectListById(id);
					if (returnList == null)
						throw new RFActionException("Action failed trying to find ID " + id);
				}
			} // if (id != null)

		}

		return returnList;
	}

	// returns false if the conditional failed and the action didn't execute
	public boolean execute(RFObject rfObject, RFSandbox sandbox) throws RFActionException,
			RFShortcodeException, Exception {
		// The condition's string result is turned into a boolean by Utility.getBoolean. When it is
		// false, the method returns before the maps are cleared, so the values from the previous
		// run stay readable.
		if (mConditionExpr != null) {
			String result;
			boolean conditionResult;

			try {
				result = mConditionExpr.eval(rfObject, sandbox);
				conditionResult = Utility.getBoolean(result);
			} catch (RFShortcodeException rfsex) {
				throw new RFActionException(rfsex.getMessage());
			}
			if (conditionResult == false) {
				return false;
			}
		}

		List<TagValue> tagValueList = getTagValues();
		TagValue.clear(tagValueList);
		// Both maps are emptied before re-evaluation, so a tag that fails tryEvaluate this time
		// leaves no entry behind from an earlier run.
		mProperties.clear();
		mValues.clear();
		setProperties(rfObject, tagValueList, sandbox);

		Log.d(TAG, "calling action " + this.getName() + " on = " + this.getOnOperation() + tagValueList);
		return true;
	}

	/**
	 * Works in two passes: non-value tags go directly under the action element, and a values
	 * element is written only if at least one value tag exists. For example, at indent 0, one
	 * plain tag and one value tag give the action line, the plain tag at indent 1, the values
	 * lines at indent 1, and the value tag at indent 2.
	 */
	public String toXML(int indent, boolean fEvalShortcodes) {
		StringBuffer sb = new StringBuffer();
		sb.append(StringUtil.indent(indent));
		sb.append("<" + this.getName() + " on=\"" + mOnOperation + "\">\n");
		boolean fHasValues = false;
		Iterator<TagValue> propIter = mTagValues.iterator();
		while (propIter.hasNext()) {
			TagValue tagValue = propIter.next();
			if (tagValue.isValueTag() == false) {
				sb.append(StringUtil.indent(indent + 1) + tagValue.toXML(fEvalShortcodes) + "\n");
			} else {
				fHasValues = true;
			}
		}
		if (fHasValues == true) {
			sb.append(StringUtil.indent(indent + 1) + "<values>\n");
			propIter = mTagValues.iterator();
			while (propIter.hasNext()) {
				TagValue tagValue = propIter.next();
				if (tagValue.isValueTag()) {
					sb.append(StringUtil.indent(indent + 2) + tagValue.toXML(fEvalShortcodes) + "\n");
				}
			}
			sb.append(StringUtil.indent(indent + 1) + "</values>\n");
		}
		sb.append(StringUtil.indent(indent) + "</" + this.getName() + ">\n");
		return sb.toString();
	}
}
