/*
 * Bridges an Android TimePicker to the widget property system. The first setPropertiesInternal
 * call seeds the selected hour and minutes from the device clock. Each call then applies the hour,
 * minute and 24-hour tags to both the fields and the picker, and getPropertiesInternal reports the
 * fields back. When the user changes the time, the listener copies the picker's values into the
 * same fields and fires any "selected-time-changed" actions. Both property methods pass on the
 * tags they do not handle.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.widget.TimePicker;

import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFTimePickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Widget wrapping a TimePicker that tracks the selected hour and minutes.
 */
public class RFTimePickerWidget extends RFWidget {
    protected static final String TAG = "RFTimePickerWidget";

    //Minute labels in five-minute steps.
    private static final String[] DISPLAYED_MINS = new String[]{
        "0", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};

    protected boolean mIs24HourMode=false;
    /**
     * Starts at noon but is overwritten by the device clock on the first setPropertiesInternal
     * call.
     */
    protected int mSelectedHour=12;
    protected int mSelectedMinutes=0;
    /**
     * Only parsed and reported back as a property; nothing here applies it to the picker.
     */
    protected int mMinimumTimeInterval=1;			
    protected int nextMinute = 0;
    /**
     * Makes the clock seed happen once, so later property updates do not replace a chosen time
     * with the current time.
     */
    protected boolean mClockTimeApplied = false;
    

    /**
     * The view stays null until createView builds it.
     */
    public RFTimePickerWidget(Activity parentLoadView, boolean fAssignTagValues, String widgetName) {
    	super(parentLoadView, widgetName);
    	mView = null;
    }
    
	@Override public void createView(Context context) {	
    	mView = new RFTimePickerView(this, context, android.R.style.Theme_Holo_Light);
    	TimePicker timePicker = (TimePicker)mView;
    	// Child views cannot take focus, so the inner hour and minute fields cannot be edited by
    	// typing.
    	timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
    	// Uses the mode set so far, which is 12-hour unless a "twentyfour-hour-mode" tag arrived
    	// earlier.
    	timePicker.setIs24HourView(mIs24HourMode);
    	timePicker.setOnTimeChangedListener(mStartTimeChangedListener);
    }

    private void updateDisplay(TimePicker timePicker, int hourOfDay, int minute) {
    	timePicker.setOnTimeChangedListener(mNullTimeChangedListener);
    	timePicker.setOnTimeChangedListener(mStartTimeChangedListener);
    }
    
    /**
     * Reads the hour and minute from the picker into the fields, then runs the bound actions. The
     * count check skips execution when no "selected-time-changed" action is bound.
     */
    private TimePicker.OnTimeChangedListener mStartTimeChangedListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        	mSelectedHour = view.getCurrentHour();
        	mSelectedMinutes = view.getCurrentMinute();
        	
        	if (countMatchingActions("selected-time-changed")>0) {
        		executeMatchingActions("selected-time-changed");
        	}
        }
    };
    
    private TimePicker.OnTimeChangedListener mNullTimeChangedListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        	//does nothing at this time
        }
    };
        
	@Override public List<TagValue> setPropertiesInternal(List<TagValue> tagValues, RFSandbox parentSandbox) 
			throws RFShortcodeException {		
		
        // HOUR_OF_DAY is 0 to 23, so 3:07 pm gives hours 15 and minutes 7.
        final Calendar c = Calendar.getInstance();
        int minutes = c.get(Calendar.MINUTE);
        int hours = c.get(Calendar.HOUR_OF_DAY);

        if (!mClockTimeApplied) {
        	mClockTimeApplied = true;
        	mSelectedHour = hours;
        	mSelectedMinutes = minutes;
        }

		// The base class consumes its own tags first and returns the rest for this loop.
		tagValues = super.setPropertiesInternal(tagValues, parentSandbox);
		boolean consumed = false;
		TimePicker timePicker = (TimePicker)mView;
		
		for (Iterator<TagValue> tagValueIt = tagValues.iterator();
			 tagValueIt.hasNext(); 
			 ) {
			TagValue tagValue = tagValueIt.next();
			// Reset for each tag so only tags matched below are removed.
			consumed = false;
			
			if (tagValue.mTag.equals("selected-hour")) {
				consumed = true;
				try {
					// A bad number such as "abc" is swallowed and the old value stays. The field
					// is set before the picker call, so a failing view call still keeps the new
					// value.
					mSelectedHour = Integer.parseInt(tagValue.mValue);
					timePicker.setCurrentHour(mSelectedHour);
				} catch (Exception e) {
				}				    		
			} else if (tagValue.mTag.equals("selected-minutes")) {
				consumed = true;
				try {
					mSelectedMinutes = Integer.parseInt(tagValue.mValue);
					timePicker.setCurrentMinute(mSelectedMinutes);
				} catch (Exception e) {
				}
			} else if (tagValue.mTag.equals("twentyfour-hour-mode")) {
				consumed = true;
				try {
					mIs24HourMode = Utility.getBoolean(tagValue.mValue);
					timePicker.setIs24HourView(mIs24HourMode);
				} catch (Exception e) {
				}
			} else if (tagValue.mTag.equals("minimum-time-inteval")) {
				consumed = true;
				try {
					// Parse failures keep the previous interval.
					mMinimumTimeInterval = Integer.parseInt(tagValue.mValue);
				} catch (Exception e) {
				}
			} 
			
			if (consumed) {
				// Removing matched tags leaves the caller only the ones no level handled.
				tagValueIt.remove();
			}
		}
		
		return tagValues;		
    }   

	/**
	 * Fills in the current value of each matched tag inside the caller's list, for example hour 15
	 * becomes "15". The returned list holds only the tags left unmatched.
	 */
	@Override public List<TagValue> getPropertiesInternal(List<TagValue> tagValues) {

		tagValues = super.getPropertiesInternal(tagValues);
		ArrayList<TagValue> unprocessedTagValues = new ArrayList<TagValue>();
	
		for (int iProp = 0; iProp < tagValues.size(); iProp++) {
			TagValue tagValue = tagValues.get(iProp);
			
			if (tagValue.mTag.equals("selected-hour")) {
				tagValue.mValue = Integer.toString(mSelectedHour);
			} else if (tagValue.mTag.equals("selected-minutes")) {
	    		tagValue.mValue = Integer.toString(mSelectedMinutes);
			} else if (tagValue.mTag.equals("minimum-time-inteval")) {
	    		tagValue.mValue = Integer.toString(mMinimumTimeInterval);
			} else if (tagValue.mTag.equals("twentyfour-hour-mode")) {
	    		tagValue.mValue = Utility.toYesNo(mIs24HourMode);
			} else {
				unprocessedTagValues.add(tagValue);
			}
		}
    	return unprocessedTagValues;
	}
}
