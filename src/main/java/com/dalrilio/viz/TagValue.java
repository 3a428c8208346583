/*
 * Holds one named property (the tag) with an optional condition and an optional value, plus an
 * optional orientation restriction. The condition and the value can each be a literal string or a
 * shortcode expression, and an expression's evaluated text is cached in the matching string field.
 * Static helpers search lists of these entries: find returns the last entry with the tag whose
 * orientation and condition currently hold, and the other lookups build on it. evaluateList runs
 * tryEvaluate on each entry. clear and findShortcode null the cached strings, so allEvaluated
 * reports those entries as pending until they are evaluated again.
 */
package com.dalrilio.viz;

import android.util.Log;

import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.shortcode.RFShortcode;
import com.dalrilio.viz.shortcode.ShortcodeExpr;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TagValue {
	protected static final String TAG = "TagValue";

	/**
	 * trueState limits an entry to landscape and falseState limits it to portrait; undefinedState
	 * applies in either orientation.
	 */
	public enum TriState {trueState, falseState, undefinedState}
	
	public String mTag = null;
	
    /**
     * Holds the literal condition text, or the last evaluated result of mConditionExpr; null
     * beside a non-null expression means it has not been evaluated yet.
     */
    public String mCondition = null;
    public ShortcodeExpr mConditionExpr = null;
    
    /**
     * Same rule as mCondition: a literal value, or the cached result of mValueExpr.
     */
    public String mValue = null;
	public ShortcodeExpr mValueExpr = null;
	
	public TriState mtLandscape = TriState.undefinedState;		// if not undefined this tag/value only applies to certain orientation
	
	public TagValue() {
	}
	
	/**
	 * Expression references are shared, not cloned. When an expression exists, its string is not
	 * copied and stays null, so the copy counts as unevaluated in allEvaluated until tryEvaluate
	 * fills it.
	 */
	public TagValue(TagValue that)	{
		this.mTag = that.mTag;
		
		if (that.mConditionExpr != null)	{
			this.mConditionExpr = that.mConditionExpr;
		}
		else	{
			this.mCondition = that.mCondition;
		}
		
		if (that.mValueExpr != null)	{
			this.mValueExpr = that.mValueExpr;
		}
		else	{
			this.mValue = that.mValue;
		}
		
		this.mtLandscape = that.mtLandscape;
	}
	
	public TagValue(String tag, String tagValue)	{
		mTag = tag;
		mValue = tagValue;
	}
	
	public TagValue(String tag, String condition, TriState tLandscape, String tagValue)	{
		mTag = tag;
		mValue = tagValue;	
		mCondition = condition;
		mtLandscape = tLandscape;
	}
	
	/**
	 * Both strings start null, so the entry counts as pending until it is evaluated.
	 */
	public TagValue(String tag, ShortcodeExpr condition, ShortcodeExpr tagValue)	{
		mTag = tag;
		mValue = null;
		mValueExpr = tagValue;
		
		mCondition = null;
		mConditionExpr = condition;
	}
	
	/**
	 * The orientation test matches orientationMatch. The condition is then read from mCondition,
	 * which for an expression is the cached evaluated text; an entry with no condition is true.
	 */
	public boolean isTrue()	{
				
		// check orientation
		if (!((mtLandscape == TriState.undefinedState) || (mtLandscape == TriState.trueState && LoadView.getLandscape()) || (mtLandscape == TriState.falseState && !LoadView.getLandscape())))	{
			return false;
		}
		
	    if ((mCondition != null) || (mConditionExpr != null))	{
	    	return Utility.getBoolean(mCondition);
	    }
		return true;
    }
	
	public static TriState getOrientation(String orientation) {
		
		// Only the exact, case-sensitive "portrait" maps to falseState, so any other non-null
		// text, such as "landscape", becomes trueState.
		return (orientation == null) ? TriState.undefinedState : (orientation.equals("portrait") ? TriState.falseState : TriState.trueState);
	}
	
	/**
	 * An entry whose literal value equals id is added once. Any other entry is added once for each
	 * expression it has, so one with both a value expression and a condition expression appears
	 * twice.
	 */
	public static List<TagValue> filterTagValuesById(List<TagValue> tagValueList, String id)	{
		List<TagValue> filteredTagValues = new ArrayList<TagValue>();
		
		Iterator<TagValue> iter = tagValueList.iterator();
		while (iter.hasNext()) {
			TagValue tagValue = iter.next();

			// add if the value matches the id, otherwise add once per shortcode expression
			boolean fAdded = false;
			if ((tagValue.mValue != null) && tagValue.mValue.equals(id))	{
				filteredTagValues.add(tagValue);
				fAdded = true;
			}
			
			if (!fAdded)	{
				if (tagValue.mValueExpr != null)	{
					filteredTagValues.add(tagValue);
				}
				
				if (tagValue.mConditionExpr != null)	{
					filteredTagValues.add(tagValue);
				}
			}
		}
					
		return filteredTagValues;
	}
	
	public boolean matchTag(TagValue target)	{
		// Requires mTag to be non-null. Orientation must be identical, so an undefined entry does
		// not match a landscape one.
		return mTag.equals(target.mTag) && (mtLandscape == target.mtLandscape);
	}
	
	public boolean match(TagValue that)	{
		// Does a null-safe comparison of the condition and value strings; the expressions
		// themselves are not compared.
		return matchTag(that) &&
		       ((mCondition != null && that.mCondition != null) ? mCondition.equals(that.mCondition) : mCondition == null && that.mCondition == null) && 
		       ((mValue != null && that.mValue != null) ? mValue.equals(that.mValue) : mValue == null && that.mValue == null);
	}
	
	// Devices ex. android | ipad | iphone | ipad iphone | Android tablet 
	public static boolean deviceMatch(String device) {
		// A null device means no restriction, and "android" always matches. The tablet names need
		// LoadView.isTablet() to be true, while "handheld" and "iPhone" need it to be false. All
		// comparisons ignore case.
		return device == null || 
		       device.equalsIgnoreCase("android") || 
		       (device.equalsIgnoreCase("tablet") && LoadView.isTablet()) ||
		       (device.equalsIgnoreCase("android tablet") && LoadView.isTablet()) ||
		       (device.equalsIgnoreCase("ipad") && LoadView.isTablet()) || 
		       device.equalsIgnoreCase("handheld") && !LoadView.isTablet() ||
		       device.equalsIgnoreCase("iPhone") && !LoadView.isTablet(); 
	}
	
	public boolean orientationMatch()	{
		return (mtLandscape == TriState.undefinedState) || (mtLandscape == TriState.trueState && LoadView.getLandscape()) || (mtLandscape == TriState.falseState && !LoadView.getLandscape());
	}
	
	public boolean isValueShortcode() {
		return mValueExpr != null;
	}
	
	public boolean isConditionShortcode()	{
		return mConditionExpr != null;
	}
	
	public String getRawValue()	{
		
		// Returns the expression's source text when one exists; otherwise returns the literal
		// value.
		return (mValueExpr != null) ? mValueExpr.toString() : mValue;
	}
	
	public boolean isTag(String[] tags)	{
		// Returns true on the first exact, case-sensitive match.
		for (int i = 0; i < tags.length; i++)	{
			if (mTag.equals(tags[i]))	{
				return true;
			}
		}
		return false;
	}
	
	public boolean isTag(String tag)	{
		return mTag.equals(tag);
	}
	
	public boolean isColorTag()	{
		return isTag(RFConstants.COLOR_TAGS);
	}
	
	public boolean isVerticalTag()	{
		return isTag(RFConstants.VERTICAL_TAGS);
	}
	
	public boolean isHorizontalTag()	{
		return isTag(RFConstants.HORIZONTAL_TAGS);
	}
	
	public boolean isInterpolatableTag()	{
		// A tag qualifies if it is in any of the four numeric or color lists.
		return isTag(RFConstants.COLOR_TAGS) || isTag(RFConstants.VERTICAL_TAGS) || isTag(RFConstants.HORIZONTAL_TAGS) || isTag(RFConstants.OTHER_NUMERIC_TAGS);
	}
	
	public boolean isResizeTag()	{
		return isTag(RFConstants.VERTICAL_TAGS) || isTag(RFConstants.HORIZONTAL_TAGS) || isTag(RFConstants.RESIZE_TAGS);
	}
	
	public static TagValue findAny(String[] tagList, List<TagValue> tagValueList)	{
		
		// The order of tagList sets priority: the first tag in tagList that has an active entry
		// wins, wherever that entry sits in tagValueList.
		for (int iTag = 0; iTag < tagList.length; iTag++)	{
			TagValue value = find(tagList[iTag], tagValueList);
			
			if (value != null)	{
				return value;
			}
		}
		return null;
	}
	
	/**
	 * Returns true only if every tag has an active entry, so an empty tagList returns true.
	 */
	public static boolean findAll(String[] tagList, List<TagValue> tagValueList)	{
		for (int iTag = 0; iTag < tagList.length; iTag++)	{
			TagValue tagValue = find(tagList[iTag], tagValueList);
			
			if (tagValue == null)	{
				return false;
			}
		}
		return true;
	}
	
	public static String findString(String tag, List<TagValue> tagValueList)	{
		TagValue tagValue = find(tag, tagValueList);
		
		// For an expression entry this is the cached result, which may still be null if it has not
		// been evaluated.
		return tagValue == null ? null : tagValue.mValue;
	}
	
	public static String findString(String tag, List<TagValue> tagValueList, String defaultValue)	{
		TagValue tagValue = find(tag, tagValueList);
		
		return tagValue != null ? tagValue.mValue : defaultValue;
    }
	
	/**
	 * The loop never stops early, so later active entries override earlier ones. For example, with
	 * [width=10, width=20 if cond], a true cond returns the second entry and a false one returns
	 * the first. Null list elements and null tags are skipped.
	 */
	public static TagValue find(String tag, List<TagValue> tagValueList)	{
		if (tagValueList == null)	{
			return null;
		}
		
		TagValue value = null;
		
		Iterator<TagValue> iter = tagValueList.iterator();
		while (iter.hasNext()) {
			TagValue tagValue = iter.next();
			
			if (tagValue != null && tagValue.mTag != null && tagValue.mTag.equals(tag) && tagValue.isTrue())	{
				value = tagValue;
			}
		}
		
		return value;
	}
	
	public static boolean isPercent(String tag, List<TagValue> tagValueList)	{
		TagValue tagValue = find(tag, tagValueList);
		return tagValue != null ? Utility.isPercentage(tagValue.mValue) : false;
	}
	
	public static List<TagValue> copy(List<TagValue> tagValueList)	{
		
		// Each element is duplicated through the copy constructor, so the copies share expression
		// objects with the source.
		ArrayList<TagValue> copyTagValueList = new ArrayList<TagValue>(tagValueList.size());
		
		Iterator<TagValue> iter = tagValueList.iterator();
		while (iter.hasNext()) {
			TagValue tagValue = iter.next();
			
			TagValue newTagValue = new TagValue(tagValue);
			copyTagValueList.add(newTagValue);
		}
		
		return copyTagValueList;
	}
	
	public static void applyPrefix(String prefix, List<TagValue> tagValues)	{
		
		Iterator<TagValue> iter = tagValues.iterator();
		while (iter.hasNext()) {
			TagValue tagValue = iter.next();
			
			// Changes the tags in place. For example, prefix "title." turns "color" into
			// "title.color", which stripPrefix turns back.
			tagValue.mTag = prefix + tagValue.mTag;
		}
	}
	
	public static String stripPrefix(String tag)	{
		// Only the part up to the first dot is removed, so "a.b.c" becomes "b.c".
		int ichDot = tag.indexOf('.');
		return (ichDot != -1 ? tag.substring(ichDot + 1) : tag);
	}
	
	public boolean isValueTag()	{
		
		// The match is a plain prefix test, so a tag beginning "value" with no dot also qualifies.
		return mTag.startsWith("value");
	}
	
	public String getValuePropName()	{
		// With no dot, ichDot is -1 and substring(0) returns the whole tag.
		int ichDot = mTag.indexOf('.');
		String propName = mTag.substring(ichDot + 1);
		
		return propName;
	}
	
	// Finds any tag-values whose shortcodes contain the shortcode and clears their evaluated values
	
	public static List<TagValue> findShortcode(List<TagValue> argList, String shortcodePrefix, String shortcodeValue)	{
		// An entry whose value and condition both reference the shortcode is cleared in both and
		// added twice.
		List<TagValue> clearedArgList = new ArrayList<TagValue>();
		
		Iterator<TagValue> iter = argList.iterator();
		while (iter.hasNext()) {
			TagValue tagValue = iter.next();
			
			if (tagValue.mValueExpr != null && tagValue.mValueExpr.findShortcode(shortcodePrefix, shortcodeValue))	{
				tagValue.mValue = null;		// so that new value will be invalidated
				clearedArgList.add(tagValue);
			}
			
			if (tagValue.mConditionExpr != null && tagValue.mConditionExpr.findShortcode(shortcodePrefix, shortcodeValue))	{
				tagValue.mCondition = null;		// so that new value will be invalidated
				clearedArgList.add(tagValue);
			}
		}
		
		return clearedArgList;
	}
	
	/**
	 * Only expression-backed strings are nulled; literal conditions and values are kept.
	 */
	public static void clear(List<TagValue> argList)	{
		
		Iterator<TagValue> iter = argList.iterator();
		while (iter.hasNext()) {
			TagValue tagValue = iter.next();
			
			if (tagValue.mValueExpr != null)	{
				tagValue.mValue = null;		// so that new value will be invalidated
			}
			
			if (tagValue.mConditionExpr != null)	{
				tagValue.mCondition = null;		// so that new value will be invalidated
			}		
		}
	}
	
	public static boolean allEvaluated(List<TagValue> argList)	{
		
		Iterator<TagValue> iter = argList.iterator();
		while (iter.hasNext()) {
			TagValue tagValue = iter.next();
			
			// An expression with a null cached string means evaluation is still pending.
			if ((tagValue.mValueExpr != null && tagValue.mValue == null) ||
				(tagValue.mConditionExpr != null && tagValue.mCondition == null))	{
				return false;
			}			
		}
		
		return true;
	}
	
	public boolean hasCode(String target)	{
		
		// Literal strings must equal target as a whole, while expressions are searched through
		// findCode.
		return ((mConditionExpr != null && mConditionExpr.findCode(target)) ||
				(mCondition != null && mCondition.equals(target)) ||
				(mValueExpr != null && mValueExpr.findCode(target)) ||
				(mValue != null && mValue.equals(target)));
	}
	
	public static TagValue findCode(List<TagValue> tagValueList, String target)	{
		Iterator<TagValue> iter = tagValueList.iterator();
		while (iter.hasNext()) {
			TagValue value = iter.next();
			
			if (value.hasCode(target))	{
				return value;
			}
		}
		return null;
	}
	
	public boolean hasLocationShortcode()	{
		// These two shortcodes mark an entry as depending on the user's position.
		final String[] codeList = {"app:user-lon", "app:user-lat"};
		
		for (int iCode = 0; iCode < codeList.length; iCode++)	{
			if (hasCode(codeList[iCode]))	{
				return true;
			}
		}
		
		return false;
	}
	
	public boolean tryEvaluate(RFObject rfObject, RFSandbox sandbox)	{
		// Returns true only when the orientation matches and a value is available. The condition
		// is evaluated first. A false result returns at once, without evaluating the value, so the
		// old mValue is kept. A null result or an exception marks the evaluation incomplete.
		boolean fComplete = true;
		
		if (mConditionExpr != null)	{
			try {
				String condition = mConditionExpr.eval(rfObject, sandbox);
				
				if (condition != null)	{
					mCondition = condition;
					
					if (!Utility.getBoolean(condition))	{
						return false;
					}
				}
				else	{
					fComplete = false;
				}
			} catch (Exception ex) {
				Log.e(TAG, "error while evaluating condition " + mConditionExpr);
				Utility.LogException(TAG, ex);
				fComplete = false;
			}
		}
		
		// This is the same orientation test as orientationMatch, taken after the condition is
		// evaluated.
		boolean fOrientationMatch = ((mtLandscape == TriState.undefinedState) || (mtLandscape == TriState.trueState && LoadView.getLandscape()) || (mtLandscape == TriState.falseState && !LoadView.getLandscape()));
		
		// set value based on name and orientation match
		if (fOrientationMatch && fComplete && mValueExpr != null)	{
			try {
				String value = mValueExpr.eval(rfObject, sandbox);
				
				if (value != null)	{
					mValue = value;
				}
				else	{
					fComplete = false;
				}
			} catch (Exception ex) {
				Log.e(TAG, "error while evaluating condition " + mValueExpr);
				Utility.LogException(TAG, ex);
				fComplete = false;
			}
		}
		else if (mValue != null && fComplete)	{
			fComplete = true;
		}
		else	{
			fComplete = false;
		}
		
		return fComplete && fOrientationMatch;
	}
	
	/**
	 * Returns the entries that evaluated successfully, in input order. These are the same objects,
	 * changed in place by tryEvaluate, not copies.
	 */
	public static List<TagValue> evaluateList(RFObject rfObject, List<TagValue> tagValueList, RFSandbox sandbox) throws RFShortcodeException {
		List<TagValue> assignedTagValueList = new ArrayList<TagValue>(tagValueList.size());

		Iterator<TagValue> iter = tagValueList.iterator();
		while (iter.hasNext()) {
			
			TagValue tagValue = iter.next();
			
			if (tagValue.mTag.equalsIgnoreCase("poop"))        {
				Log.d("", "");
			}
			
			// null shortcode value replaced by default
			if (tagValue.mValue != null && RFShortcode.isNullShortcode(tagValue.mValue))	{
				tagValue.mValue = rfObject.getDefault(tagValue.mTag);
			}

			// add to final list if evaluates to true
			if (tagValue.tryEvaluate(rfObject, sandbox)) 	{
				// tryEvaluate reads only condition expressions, so this check is what rejects
				// entries whose literal condition is false.
				if (tagValue.mCondition == null || Utility.getBoolean(tagValue.mCondition)) 	{
					assignedTagValueList.add(tagValue);
				}
			}
		}

		return assignedTagValueList;
	}
	
	public static boolean sameShortcodeExpr(ShortcodeExpr first, ShortcodeExpr second)	{
		
		// Both null gives true and one null gives false. Otherwise the source texts are compared
		// with whitespace removed, so "a == b" equals "a==b".
		if (first != null || second != null)	{
			
			if (first == null || second == null)	{
				return false;
			}
			
			String firstCondition = StringUtil.removeWhitespace(first.toString());
			String secondCondition = StringUtil.removeWhitespace(second.toString());
			
			return firstCondition.equals(secondCondition);
		}
		
		return true;
	}

	/**
	 * This overloads equals rather than overriding equals(Object), so collections calling
	 * equals(Object) do not use it. Values are compared with whitespace removed, and the cached
	 * condition string is not compared.
	 */
	public boolean equals(TagValue that)	{
							
		return (Utility.sameString(this.mTag, that.mTag) &&
				Utility.sameString(StringUtil.removeWhitespace(this.mValue), StringUtil.removeWhitespace(that.mValue)) &&
				sameShortcodeExpr(this.mConditionExpr, that.mConditionExpr) &&
				sameShortcodeExpr(this.mValueExpr, that.mValueExpr) &&
				this.mtLandscape == that.mtLandscape);
	}
	
	/**
	 * Entries without a dot in the tag are compared first, then dotted ones, each group in its own
	 * relative order. So A=[x, p.y] and B=[p.y, x] count as the same, while two plain tags given
	 * in swapped order do not.
	 */
	public static boolean same(List<TagValue> listA, List<TagValue> listB)	{
		
		if (listA.size() != listB.size())	{
			return false;
		}
				
		// tags without a prefix first
		
		Iterator<TagValue> itera = listA.iterator();
		Iterator<TagValue> iterb = listB.iterator();
		
		while (itera.hasNext()) {
			TagValue aTagValue = itera.next();
			
			if (aTagValue.mTag.indexOf('.') == -1)	{
				TagValue bTagValue = null;
				// Advances listB to its next entry of the same kind; if listB runs out, bTagValue
				// stays null and the lists differ.
				while (iterb.hasNext() && (bTagValue = iterb.next()).mTag.indexOf('.') != -1)	{
					bTagValue = null;
				}
				
				if (bTagValue == null || !aTagValue.equals(bTagValue))	{
					return false;
				}
			}
		}
		
		// prefixed tags after
		
		itera = listA.iterator();
		iterb = listB.iterator();
		
		while (itera.hasNext()) {
			TagValue aTagValue = itera.next();
			
			if (aTagValue.mTag.indexOf('.') != -1)	{
				TagValue bTagValue = null;
				while (iterb.hasNext() && (bTagValue = iterb.next()).mTag.indexOf('.') == -1)	{
					bTagValue = null;
				}
				
				if (bTagValue == null || !aTagValue.equals(bTagValue))	{
					return false;
				}
			}
		}
		
		return true;
	}
	
	@Override
	public String toString() 	{
		// The leading newline puts each entry on its own line when a list is printed. The
		// condition is shown only when mCondition is non-null.
		StringBuffer sb = new StringBuffer();
		
		sb.append("\n");
		sb.append(mTag + " : " + mValue);
		
		if (mValueExpr != null)		{
			sb.append(" " + mValueExpr.toString());
		}

		if (mCondition != null)		{
			sb.append(" ? " + mCondition);
			if (mConditionExpr != null)	{
				sb.append(mConditionExpr.toString());
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * evalShortcodes chooses between an expression's source text and its cached result; the name
	 * is written with its prefix stripped.
	 */
	public String toXML(boolean evalShortcodes) {
		StringBuffer sb = new StringBuffer();
		
		sb.append("<property");
		sb.append(" name=\"" + stripPrefix(mTag) + "\"");
		
		if (mConditionExpr != null)	{
			if (!evalShortcodes)	{
				sb.append(" if=\"");
				sb.append(mConditionExpr.toString());
				sb.append("\"");
			}
			else	{
				sb.append(" if=\"");
				sb.append(mCondition);
				sb.append("\"");
			}
		}
		if (mtLandscape != TriState.undefinedState)	{
			if (mtLandscape == TriState.trueState) {
				sb.append(" orientation=\"landscape\"");
			} else {
				sb.append(" orientation=\"portrait\"");
			}
		}
		
		sb.append(">");
		if (mValueExpr != null)	{
			if (!evalShortcodes)	{
				sb.append(mValueExpr.toString());
			}
			else	{
				sb.append(mValue);
			}
		}
		else	{
			if (mValue != null)	{
				sb.append(mValue);
			}
		}
		sb.append("</property>");
		
		return sb.toString();
	}

	/**
	 * Writes one indented property element per line, in list order.
	 */
	public static String toXML(List<TagValue> tagValueList, int indent, boolean evalShortcodes) {
		StringBuffer sb = new StringBuffer();
		
		Iterator<TagValue> iter = tagValueList.iterator();
		while (iter.hasNext()) 	{
			TagValue tagValue = iter.next();	
			sb.append(StringUtil.indent(indent));
			sb.append(tagValue.toXML(evalShortcodes));
			sb.append("\n");
		}
		
		return sb.toString();
	}
}
