/*
 * Presents a list of choices in an RFSelector spinner and exposes the choice as properties and a
 * form value. Choices come from item-text and item-value strings, or from a data provider that
 * execute looks up by row data id when it first builds the RFSpinnerAdapter. Selections set by
 * selected-item-index, selected-item-text and execute clear mfShouldFireNextItemSelected, so the
 * next fireItemSelected skips the item-selected action and then re-arms it. A selected-item-text
 * is stored and applied again once execute attaches the adapter, because setSelectedItemText needs
 * one.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.adapters.RFSpinnerAdapter;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFSelector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.NodeList;

public class RFSelectorWidget extends RFListDataWidget {
	protected static final String TAG = "RFSelectorWidget";

	protected RFSpinnerAdapter mAdapter;
	final protected int SPINNER_SIZE = 30;

	/**
	 * Parsed from item-text; each index lines up with a spinner position and with mItemValue.
	 */
	protected String[] mItemText = null;
	/**
	 * Optional form values by the same index; where this array is shorter, the form value falls
	 * back to the text.
	 */
	protected String[] mItemValue = null;
	protected String mFont = null;
	/**
	 * Set from color and written back with a leading #.
	 */
	protected int mColor = -1;

	protected NodeList mNodeListText = null;
	protected NodeList mNodeListValue = null;

	protected int mSelectedIndex = -1;
	/**
	 * Last selected-item-text, kept so execute can apply it after the adapter exists.
	 */
	protected String mSelectedItem = null;

	/**
	 * One-shot suppression flag for item-selected; fireItemSelected resets it to true after each
	 * call.
	 */
	protected boolean mfShouldFireNextItemSelected = true;

	public RFSelectorWidget(Activity activity, boolean fAssignTagValues,
			String widgetName) {
		super(activity, widgetName);

		if (fAssignTagValues) {
			this.createView(activity);
		}

		mBackgroundColor = 0xFF000000;
		mNotifyParentOfLayoutChanges = false;
	}

	@Override
	public void createView(Context context) {
		mView = new RFSelector(this, context);
	}

	/**
	 * @return the list of text strings to be displayed as choices in the
	 *         selection list.
	 */
	public NodeList getNodeListText() {
		return mNodeListText;
	}

	/**
	 * @return the list of text strings to be returned as form values
	 *         corresponding to the text items that are displayed to the users.
	 */
	public NodeList getNodeListValue() {
		return mNodeListValue;
	}

	/**
	 * @return the list of text strings to be displayed as choices in the
	 *         selection list.
	 */
	public String[] getItemText() {
		return mItemText;
	}

	/**
	 * @return the list of text strings to be returned as form values
	 *         corresponding to the text items that are displayed to the users.
	 */
	public String[] getItemValue() {
		return mItemValue;
	}

	/**
	 * @return the value of the selector's font attribute.
	 */
	public String getFont() {
		return mFont;
	}

	/**
	 * @return the color attribute
	 */
	public int getColor() {
		return mColor;
	}

	public boolean setSelectedItemText(String itemText) {
		boolean retVal = false;

		// Returns false when there is no text, before execute has made an adapter, or when no item
		// matches; the first matching position wins.
		if (itemText != null && mAdapter != null) {
			RFSelector spinner = (RFSelector) mView;

			int count = mAdapter.getCount();
			for (int position = 0; position < count; position++) {
				String text = mAdapter.getItemText(position);
				if (text.equals(itemText)) {
					spinner.setSelection(position);
					retVal = true;
					break;
				}
			}
		}
		return retVal;
	}

	public void fireItemSelected() {
		if (mfShouldFireNextItemSelected) {
			executeMatchingActions("item-selected");
		}

		// Reset whether or not the action fired, so only the one selection after a suppressing
		// call is silent.
		mfShouldFireNextItemSelected = true;
	}

	public String getSelectedItemText() {
		RFSelector spinner = (RFSelector) mView;
		int selectedIndex = spinner.getSelectedItemPosition();
		// Needs the adapter that execute creates.
		return mAdapter.getItemText(selectedIndex);
	}

	public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList,
			RFSandbox sandbox) throws RFShortcodeException {
		List<TagValue> rem = super.setPropertiesInternal(tagValueList, sandbox);

		RFSelector spinner = (RFSelector) mView;

		Iterator<TagValue> tagValueIt = rem.iterator();
		while (tagValueIt.hasNext()) {
			TagValue tagValue = tagValueIt.next();
			boolean wasHandled = true;

			// row-index selects without clearing the flag, so the next fireItemSelected still
			// fires item-selected.
			if (tagValue.mTag.equals("row-index")) {
				try {
					int newIndex = Integer.parseInt(tagValue.mValue);
					spinner.setSelection(newIndex);
				} catch (Exception e) {
					Log.e(TAG, "Exception on row-index: " + e);
				}
			} else if (tagValue.mTag.equals("item-text")) {
				// Entries are double-quoted with backslash escapes, the same form that
				// getPropertiesInternal writes back.
				mItemText = StringUtil.quotedStringToArray(tagValue.mValue,
						'\\', '"');
			} else if (tagValue.mTag.equals("item-value")) {
				mItemValue = StringUtil.quotedStringToArray(tagValue.mValue,
						'\\', '"');
			} else if (tagValue.mTag.equals("selected-item-index")) {
				try {
					int newIndex = Integer.parseInt(tagValue.mValue);
					mfShouldFireNextItemSelected = false;
					spinner.setSelection(newIndex);
				} catch (Exception e) {
					Log.e(TAG, "Exception on selected-item-index: " + e);
				}
			} else if (tagValue.mTag.equals("selected-item-text")) {
				mSelectedItem = tagValue.mValue;

				mfShouldFireNextItemSelected = false;

				// Before execute there is no adapter, so this has no effect until execute applies
				// mSelectedItem again.
				setSelectedItemText(mSelectedItem);
			} else if (tagValue.mTag.equals("selected-item-value")) {
				// Matched against mItemValue as it stands when this tag is reached, so item-value
				// must come earlier in the list or already be set; with no match, the selection
				// stays.
				if (mItemValue != null) {
					for (int iItem = 0; iItem < mItemValue.length; iItem++) {
						if (mItemValue[iItem].equals(tagValue.mValue)) {
							spinner.setSelection(iItem);
							break;
						}
					}
				}
			} else if (tagValue.mTag.equals("font")) {
				mFont = tagValue.mValue;
			} else if (tagValue.mTag.equals("color")) {
				mColor = Utility.getColorHexValue(tagValue.mValue);
			} else {
				wasHandled = false;
			}

			if (wasHandled) {
				tagValueIt.remove();
			}
		}

		return rem;
	}

	public String getCurrentText() {
		RFSelector spinner = (RFSelector) mView;
		if (mItemText != null) {
			int selectedIndex = spinner.getSelectedItemPosition();
			// An out-of-range index, such as -1 with nothing selected, gives an empty string.
			if (selectedIndex >= 0 && selectedIndex < mItemText.length) {
				return mItemText[selectedIndex];
			}
		}

		return "";
	}

	@Override
	public void applyBackgroundColor(int value) {
		// the background color is intentionally not applied to the selector
	}

	@Override
	public List<TagValue> getPropertiesInternal(List<TagValue> tagValueList) {
		List<TagValue> rem = super.getPropertiesInternal(tagValueList);

		RFSelector spinner = (RFSelector) mView;

		ArrayList<TagValue> unprocessedTagValues = new ArrayList<TagValue>();
		for (int iProp = 0; iProp < rem.size(); iProp++) {
			TagValue tagValue = rem.get(iProp);

			if (tagValue.mTag.equals("row-index")) {
				int currentIndex = spinner.getSelectedItemPosition();
				tagValue.mValue = Integer.toString(currentIndex);
			} else if (tagValue.mTag.equals("item-text")) {
				tagValue.mValue = StringUtil.arrayToQuotedString(mItemText,
						StringUtil.ESCAPE_CHARS, '\\', '"');
			} else if (tagValue.mTag.equals("item-value")) {
				tagValue.mValue = StringUtil.arrayToQuotedString(mItemValue,
						StringUtil.ESCAPE_CHARS, '\\', '"');
			} else if (tagValue.mTag.equals("selected-item-index")) {
				tagValue.mValue = Integer.toString(spinner
						.getSelectedItemPosition());
			} else if (tagValue.mTag.equals("selected-item-text")) {
				// Goes through the adapter, so execute must have run first.
				tagValue.mValue = getSelectedItemText();
			} else if (tagValue.mTag.equals("selected-item-value")) {
				// With no value array, or an index past its end, the tag keeps its incoming value.
				if (mItemValue != null) {
					int selectedIndex = spinner.getSelectedItemPosition();
					if (selectedIndex >= 0 && selectedIndex < mItemValue.length) {
						tagValue.mValue = mItemValue[selectedIndex];
					}
				}
			} else if (tagValue.mTag.equals("font")) {
				tagValue.mValue = mFont;
			} else if (tagValue.mTag.equals("color")) {
				tagValue.mValue = "#" + Utility.toColorHexValue(mColor);
			} else {
				unprocessedTagValues.add(tagValue);
			}
		}

		return unprocessedTagValues;
	}

	@Override
	public String getFormValue() {
		String formValue = null;

		if (mItemText != null) {
			RFSelector spinner = (RFSelector) mView;
			int selectedIndex = spinner.getSelectedItemPosition();
			if (selectedIndex >= 0 && selectedIndex < mItemText.length) {
				// The text is the fallback. For example, texts Red and Blue with values r give r
				// for index 0 and Blue for index 1.
				formValue = mItemText[selectedIndex];
				if (mItemValue != null && selectedIndex < mItemValue.length) {
					formValue = mItemValue[selectedIndex];
				}
			}
		}

		return formValue;
	}

	@Override
	public boolean isFormValueValid() {
		if (mfIsRequired) {
			String formValue = getFormValue();
			// An empty value counts as missing only when the field is required.
			if (formValue == null || formValue.equalsIgnoreCase("")) {
				return false;
			}
		}

		return true;
	}

	public RFWidget[] getSubwidgets() {
		return new RFWidget[0];
	}

	@Override
	public boolean autoExecute(List<TagValue> tagValueList) {
		return true;
	}

	@Override
	public boolean executeOnLoad() {
		return true;
	}

	@Override
	public boolean execute(RFObject callerObject) {
		RFSelector spinner = (RFSelector) mView;

		if (mAdapter == null) {
			// The provider is looked up through the caller's sandbox.
			RFSandbox sandbox = callerObject.getSandbox(false);

			RFDataProvider provider = sandbox
					.getDataProviderById(getRowDataId());
			// Without a provider, the adapter is built from the widget alone.
			if (provider == null) {
				mAdapter = new RFSpinnerAdapter(this);
			} else {
				mAdapter = new RFSpinnerAdapter(this, provider);
			}
			spinner.setAdapter(mAdapter);
			// Applies a selected-item-text that arrived before the adapter existed.
			setSelectedItemText(mSelectedItem);

		} else {
			mAdapter.notifyDataSetChanged();
		}

		// don't fire item-selected for the programmatic selection below
		mfShouldFireNextItemSelected = false;
		// re-apply the current selection after first load or a data refresh
		spinner.setSelection(spinner.getSelectedItemPosition(), true);

		return true;
	}
}
