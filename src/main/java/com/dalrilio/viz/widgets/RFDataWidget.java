/*
 * Base class for widgets bound to a data provider through a row-data id and path.
 * setPropertiesInternal takes the "row-data-id" and "row-data-path" tags left by the superclass,
 * stores their values and removes them from the returned list. The getters fall back to the raw
 * tag values while the fields are unset. The static addReferences and removeReferences apply,
 * through LoadView.applyMethodToObjects from a given object, a step that registers or unregisters
 * each RFDataWidget as an update child of the provider matching its row-data id.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.util.Log;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFObjectMethod;

import java.util.Iterator;
import java.util.List;

/**
 * Base class for widgets that are data-sourced
 * <br><br>
 * This class handles the row data id and path of a widget and registers the
 * widget with the data provider it refers to.
 *
 */
public abstract class RFDataWidget extends RFWidget 
{
	protected static final String TAG = "RFDataWidget";
	
	/**
	 * autoExecute answers true when either of these tags is present.
	 */
	private final String[] LIST_DATA_AUTOEXEC_TAGS = new String[] {"row-data-id", "row-data-path"} ;
	
	/**
	 * Null until setPropertiesInternal sees a non-null value for the matching tag.
	 */
	protected String mRowDataId = null;
	protected String mRowDataPath = null;

	public RFDataWidget(Activity activity, String idIn) {
		super(activity, idIn);
	}
	
	/**
	 * Returns the value of the current ID of the row data, falling back
	 * to the "row-data-id" tag value if it has not been set.
	 */	
	public String getRowDataId() {
		return mRowDataId == null ? TagValue.findString("row-data-id", mTagValues) : mRowDataId;	
	}
	
	public String getRowDataPath() {
		// Same fallback as getRowDataId: the field wins once set.
		return mRowDataPath == null ? TagValue.findString("row-data-path", mTagValues) : mRowDataPath;
	}
	
	@Override
	public boolean autoExecute(List<TagValue> tagValues) {
		return (TagValue.findAny(LIST_DATA_AUTOEXEC_TAGS, tagValues) != null);
	}
	
	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValues, RFSandbox currentSandbox) throws RFShortcodeException 
	{
		// The superclass consumes its own tags first; only the remainder is scanned here.
		List<TagValue> unprocessedTagValues = super.setPropertiesInternal(tagValues, currentSandbox);
		// Iterate over the tag values, consuming the row data attributes

		Iterator<TagValue> iterator = unprocessedTagValues.iterator();
		while (iterator.hasNext())
		{
			TagValue tagValue = iterator.next();
			boolean fHandled = false;
			// Tags with a null value are left in the list even when their name matches. Names
			// match case-sensitively, and a repeated tag keeps its last value.
			if (tagValue.mValue != null) {

				if (tagValue.mTag.equals("row-data-id") ) {
					fHandled  = true;
					mRowDataId = tagValue.mValue; 
				}

				else if (tagValue.mTag.equals("row-data-path") ) {
					fHandled  = true;
					mRowDataPath = tagValue.mValue; 
				}

				if (fHandled) {	
					// Removing through the iterator avoids a ConcurrentModificationException while
					// looping.
					iterator.remove();
				}
			}
		}

		return unprocessedTagValues;
	}
	
	/* static routines/methods */
	public static boolean isDataReference(String caption) {
		// True only for the exact strings "row" and "row-index".
		return caption.equals("row") || caption.equals("row-index");
	}

	public void addDataProviderReferences() {
		// The provider is looked up by getRowDataId, so the id must be set before this runs.
		RFObject theSource = getSandbox(false).getDataProviderById(this.getRowDataId()); 
		
		if( theSource == null ){
			// A missing provider is only logged; the widget stays unregistered.
			Log.e(TAG, "failed to find datasource " + this.getRowDataId() + " referered to by " + this.getId() );
		} else {
			theSource.addUpdateChild(this);
		}		
	}

	public void removeDataProviderReferences() {
		RFObject theSource = getSandbox(false).getDataProviderById(this.getRowDataId());

		if( theSource == null ){
			Log.e(TAG, "failed to find datasource " + this.getRowDataId() + " referered to by " + this.getId() );
		} else {
			theSource.removeUpdateChild(this);
		}
	}

	public static void addReferences(RFObject rfObject) {
		// Objects that are not RFDataWidget are skipped.
		LoadView.applyMethodToObjects(rfObject, new RFObjectMethod() {

			@Override
			public void run(RFObject rfObj) {
				if (rfObj instanceof RFDataWidget ) {
					RFDataWidget rfTextWidget = (RFDataWidget)rfObj;
					rfTextWidget.addDataProviderReferences();
				}	
			}
		});
	}
	
	public static void removeReferences(RFObject rfObject) {
		// Mirrors addReferences, detaching each data widget from its provider.
		LoadView.applyMethodToObjects(rfObject, new RFObjectMethod() {

			@Override
			public void run(RFObject rfObj) {
				if (rfObj instanceof RFDataWidget ) {
					RFDataWidget rfTextWidget = (RFDataWidget)rfObj;
					rfTextWidget.removeDataProviderReferences();
				}	
			}
		});
	}

}
