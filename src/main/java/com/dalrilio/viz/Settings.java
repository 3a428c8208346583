/*
 * Holds settings as lists of TagValue entries keyed by tag name, so one tag can carry several
 * values, each possibly guarded by a condition. Entries are appended by addProperty. The typed
 * getters for string, bool, int, float, double, color and size resolve a tag through getProperty,
 * which picks the last entry that has a value and whose condition is absent or true. They fall
 * back to a caller default when nothing matches and, except for size and color, when parsing
 * fails. evaluate clears and recomputes every list against an object and a sandbox.
 * getFloatSettingAsPossiblePercentage also records, in shared state, whether its result was a
 * percentage, read back through lastValueWasPercentage.
 */
package com.dalrilio.viz;

import android.util.Log;

import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Settings {
    protected final String TAG = "Settings";

    /**
     * Maps a tag to every TagValue added under it, in insertion order; later entries override
     * earlier ones when read.
     */
    protected HashMap<String, List<TagValue>> mHashMap;

    // set by getFloatSettingAsPossiblePercentage() to indicate whether
    // the last value it retrieved was a percentage or not.
    protected boolean mLastValueWasPercentage = false;


    public Settings() {
        mHashMap = new HashMap<String, List<TagValue>>();
    }

    /**
     * Builds a fresh map with the same keys, storing what TagValue.copy returns for each list
     * instead of the source list.
     */
    public Settings(Settings that) {
        mHashMap = new HashMap<String, List<TagValue>>();

        // Go through all the hash elems and deep copy setting by setting

        Iterator<Map.Entry<String, List<TagValue>>> iter = that.mHashMap.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<String, List<TagValue>> entry = iter.next();
            List<TagValue> tagValueList = entry.getValue();
            String key = entry.getKey();
            List<TagValue> tagValueListCopy = TagValue.copy(tagValueList);
            mHashMap.put(key, tagValueListCopy);
        }
    }

    /**
     * Returns the raw list, including entries with null values or false conditions; null if the
     * tag was never added.
     */
    public List<TagValue> getPropertyList(String name) {
        return mHashMap.get(name);
    }

    // Get the property that has mValue not null. If multiple exist pick the last one.
    public TagValue getProperty(String name) {
        List<TagValue> tagValueList = mHashMap.get(name);
        TagValue tagValueReturn;

        if (tagValueList != null) {
            tagValueReturn = null;

            Iterator<TagValue> iter = tagValueList.iterator();

            while (iter.hasNext()) {
                TagValue tagValueCand = iter.next();

                // An entry qualifies only with a non-null value and either no condition or one
                // that Utility.getBoolean accepts; the loop keeps overwriting, so the last
                // qualifying entry wins. Example: entries "blue" then "red" guarded by a false
                // condition yield "blue".
                if (tagValueCand.mValue != null
                        && (
                            tagValueCand.mCondition == null
                            || Utility.getBoolean(tagValueCand.mCondition))) {
                    tagValueReturn = tagValueCand;
                }
            }
        } else {
            tagValueReturn = null;
        }

        return tagValueReturn;
    }

    /**
     * Unlike getProperty(String), conditions are ignored here: the last entry with a non-null
     * value is returned, or null when the list has none.
     */
    public TagValue getProperty(List<TagValue> tagValueList) {
        TagValue tagValueReturn = null;

        Iterator<TagValue> iter = tagValueList.iterator();

        while (iter.hasNext()) {
            TagValue tagValueCand = iter.next();

            if (tagValueCand.mValue != null) {
                tagValueReturn = tagValueCand;
            }
        }

        return tagValueReturn;
    }

    public boolean propertyExists(String name) {
        return getProperty(name) != null;
    }

    /**
     * True only if every tag resolves through propertyExists, so conditions count; the loop stops
     * at the first missing tag, and an empty array gives true.
     */
    public boolean findAll(String[] tags) {
        boolean result;

        result = true;

        for (int i = 0; i < tags.length; i++) {
            if ( ! propertyExists(tags[i])) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Appends rather than replaces, creating the list on first use; the new entry then overrides
     * earlier ones in getProperty whenever its condition holds.
     */
    public void addProperty(TagValue tagValue) {
        List<TagValue> tagValueList = mHashMap.get(tagValue.mTag);

        if (tagValueList == null) {
            tagValueList = new ArrayList<TagValue>();
            mHashMap.put(tagValue.mTag, tagValueList);

        }
        tagValueList.add(tagValue);
    }

    public void addProperty(String tag, String value) {
        TagValue tagValue = new TagValue(tag, value);
        addProperty(tagValue);
    }

    /**
     * Concatenates each entry's toString with no separator, in HashMap iteration order, which need
     * not match insertion order.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        Iterator<TagValue> iter = this.elementIterator();

        // walk every element in the setting
        while (iter.hasNext()) {
            TagValue tagValue = iter.next();
            sb.append(tagValue);
        }


        return sb.toString();
    }

    /*
    ** Evaluate the entire setting.
    */

    public void evaluate(RFObject rfObject, RFSandbox sandbox) throws RFShortcodeException {

        // walk every element in the setting
        Iterator<List<TagValue>> iter = this.listIterator();
        // Tags are processed in HashMap order, so the order in which different tags are evaluated
        // is unspecified.
        while (iter.hasNext()) {
            List<TagValue> tagValueList = iter.next();

            // clear all stored values that may have been set with a previous
            // pass of the same setting. Last in wins.
            TagValue.clear(tagValueList);

            TagValue.evaluateList(rfObject, tagValueList, sandbox);
        }
    }




    public String getStringSetting(String name, String defaultValue) {
        // return the last tag property that has mValue not null
        TagValue tagValue = getProperty(name);
        String returnValue = tagValue != null && tagValue.mValue != null ? tagValue.mValue : defaultValue;
        return returnValue;
    }


    /**
     * Splits the value with StringUtil.quotedStringToArray, using backslash as the escape and
     * double quote as the quote character; returns null when the tag resolves to nothing.
     */
    public String[] getStringArraySetting(String name) {
        String s = getStringSetting(name, null);
        String[] stringArray = s != null ? StringUtil.quotedStringToArray(s, '\\', '"') : null;
        return stringArray;
    }

    public boolean getBoolSetting(String name, boolean defaultValue) {
        TagValue tagValue = getProperty(name);
        boolean value = tagValue != null && tagValue.mValue != null ? Utility.getBoolean(tagValue.mValue) : defaultValue;
        return value;
    }

    /**
     * A value that Integer.parseInt rejects, such as "12.5" or "10px", is logged at debug level
     * and the default is returned, the same as for a missing tag.
     */
    public int getIntSetting(String name, int defaultValue) {
        int value;

        TagValue tagValue = getProperty(name);

        if (tagValue != null && tagValue.mValue != null) {
            try {
                value = Integer.parseInt(tagValue.mValue);
            } catch (NumberFormatException nfex) {
                value = defaultValue;
                Log.d("Settings", "number format exception parsing " + tagValue.mValue + " for tag " + name);
            }
        } else {
            value = defaultValue;
        }


        return value;
    }

    /**
     * Same fallback rules as getIntSetting, parsed with Float.parseFloat, so "12.5" works here
     * while "10px" still yields the default.
     */
    public float getFloatSetting(String name, float defaultValue) {
        float value;

        TagValue tagValue = getProperty(name);

        if (tagValue != null && tagValue.mValue != null) {
            try {
                value = Float.parseFloat(tagValue.mValue);
            } catch (NumberFormatException nfex) {
                value = defaultValue;
                Log.d("Settings", "number format exception parsing " + tagValue.mValue + " for tag " + name);
            }
        } else {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Same fallback rules again, with Double.parseDouble for full double precision.
     */
    public double getDoubleSetting(String name, double defaultValue) {
        double value;

        TagValue tagValue = getProperty(name);

        if (tagValue != null && tagValue.mValue != null) {
            try {
                value = Double.parseDouble(tagValue.mValue);
            } catch (NumberFormatException nfex) {
                value = defaultValue;
                Log.d("Settings", "number format exception parsing " + tagValue.mValue + " for tag " + name);
            }
        } else {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Meaningful only right after getFloatSettingAsPossiblePercentage, since each call of that
     * method overwrites the flag.
     */
    public boolean lastValueWasPercentage() {
        return mLastValueWasPercentage;
    }

    /*
    ** returns the percentage value if the value was expressed as a percentage
    ** mLastValueWasPercentage will be set to indicate if the value was expressed as a percentage
     */
    public float getFloatSettingAsPossiblePercentage(String name, float defaultValue, boolean defaultIsPercentage) {
        float value;

        TagValue tagValue = getProperty(name);

        if (tagValue != null && tagValue.mValue != null) {
            try {
                // Percentage strings go through Utility.getPercentageValue and others through
                // Float.parseFloat; the flag is set on every path, including the default paths,
                // where it takes defaultIsPercentage.
                if (Utility.isPercentage(tagValue.mValue)) {
                    mLastValueWasPercentage = true;
                    value = Utility.getPercentageValue(tagValue.mValue);
                } else {
                    mLastValueWasPercentage = false;
                    value = Float.parseFloat(tagValue.mValue);
                }
            } catch (NumberFormatException nfex) {
                // A parse failure falls back to the default and reports defaultIsPercentage,
                // exactly as a missing tag does.
                value = defaultValue;
                mLastValueWasPercentage = defaultIsPercentage;
                Log.d("Settings", "number format exception parsing " + tagValue.mValue + " for tag " + name);
            }
        } else {
            value = defaultValue;
            mLastValueWasPercentage = defaultIsPercentage;
        }

        return value;
    }

    /**
     * The text is converted by Utility.getColorHexValue; unlike the numeric getters, no exception
     * is caught here.
     */
    public int getColorSetting(String name, int defaultColorValue) {
        TagValue tagValue = getProperty(name);
        int color = tagValue != null && tagValue.mValue != null ? Utility.getColorHexValue(tagValue.mValue) : defaultColorValue;
        return color;
    }

    /**
     * Exact, case-sensitive match against the four names; a null tag gives false because equals is
     * called on the constants.
     */
    public boolean isPaddingTag(String tag) {
        return "left-padding".equals(tag) || "right-padding".equals(tag) || "top-padding".equals(tag) || "bottom-padding".equals(tag);
    }

    public boolean isMarginTag(String tag) {
        return "left-margin".equals(tag) || "right-margin".equals(tag) || "top-margin".equals(tag) || "bottom-margin".equals(tag);
    }

    /**
     * Percentages are scaled against maxSize and plain numbers are used as they are. A parse
     * failure yields 0, not defaultValue, which is used only when the tag resolves to nothing.
     */
    public float getSizeSetting(String settingName, float maxSize, float defaultValue) {
        float size, value;
        String sizeString;

        sizeString = getStringSetting(settingName, null);

        if (sizeString != null) {
            boolean isPercentage = StringUtil.isPercentage(sizeString);
            if (isPercentage) {
                int pctVal = Utility.getPercentageValue(sizeString);
                // Example: if getPercentageValue yields 25 for "25%" and maxSize is 400, the size
                // is 25 * 400 / 100 = 100.
                value = ((float)pctVal * maxSize) / 100f;
            } else {
                try {
                    value = Float.parseFloat(sizeString);
                } catch (NumberFormatException nfex) {
                    value = 0f;
                    Log.e("Settings", "exception attempting to parse " +  sizeString);
                    Utility.LogException("Settings", nfex);
                }
            }
            size = value;
        } else {
            size = defaultValue;
        }

        return size;
    }

    /**
     * Narrows both doubles to float and delegates.
     */
    public float getSizeSetting(String settingName, double maxSize, double defaultValue) {
        return getSizeSetting(settingName, (float)maxSize, (float)defaultValue);
    }

    /**
     * Same test as propertyExists, so an entry whose condition is false does not count.
     */
    public boolean settingExists(String settingName) {
        return getProperty(settingName) != null;
    }


    public Iterator<List<TagValue>> listIterator() {
        return mHashMap.values().iterator();
    }


    /**
     * Walks every TagValue of every tag, list by list, ignoring both conditions and null values.
     */
    public Iterator<TagValue> elementIterator() {
        return new Settings.ElementIterator(this);
    }

    /**
     * Flattens the map's lists: mHashMapIterator yields the next list and mListIterator walks the
     * current one.
     */
    public class ElementIterator implements Iterator<TagValue> {
        Iterator<List<TagValue>> mHashMapIterator;
        Iterator<TagValue> mListIterator;

        public ElementIterator(Settings settings) {
            mHashMapIterator = settings.listIterator();
        }


        /**
         * Reports true while another list remains in the map, even if the current list is used up;
         * once the map iterator is done, the answer depends on the current list.
         */
        public boolean hasNext() {
            boolean has;

            if (mHashMapIterator.hasNext()) {
                has = true;
            } else if (mListIterator == null){
                has = false;
            } else {
                has = mListIterator.hasNext();
            }

            return has;
        }

        /**
         * The first call pulls the first list; whenever the current list is exhausted, the next
         * list is taken from the map before its first entry is returned.
         */
        public TagValue next() {
            if (mListIterator == null) {
                List<TagValue> tagValueList = mHashMapIterator.next();
                mListIterator = tagValueList.iterator();
            }


            // Not that robust but for now - handle when we exhaust
            // one of the lists for a unique tag
            if (mListIterator.hasNext()) {
                // good
            } else {
                List<TagValue> tagValueList = mHashMapIterator.next();
                mListIterator = tagValueList.iterator();
            }

            return mListIterator.next();
        }

        /**
         * Removal is not supported; the call has no effect.
         */
        public void remove() {
        }
    }
}
