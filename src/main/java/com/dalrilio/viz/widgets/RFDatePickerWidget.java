package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.widget.DatePicker;

import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.views.RFDatePickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a RFDatePicker widget.
 * <br><br>This class represents the behaviour of a RFDatePicker, handling all of
 * shortcode properties and storing and retrieving of the attained values.
 * In many cases it will contain a reference to the RFDatePicker view itself.
 *
 */
public class RFDatePickerWidget extends RFWidget 
{
	
	@SuppressWarnings("unused")
	protected static final String TAG = "RFDatePickerWidget";
	protected int mSelectedDay;
	protected int mSelectedMonth;
	protected int mSelectedYear;
	protected long mMaxDate;
	protected long mMinDate;
	protected int mMaxYear;
	protected int mMinYear;
	protected boolean mCalendarViewShown;
	protected boolean mSpinnersShown;
	
	
    private DatePicker.OnDateChangedListener mDateChangedListener = new DatePicker.OnDateChangedListener() {
		
		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mSelectedDay = dayOfMonth;
			mSelectedMonth = monthOfYear+1;
			mSelectedYear = year;		
			if (countMatchingActions("selected-date-changed") > 0) {
				executeMatchingActions("selected-date-changed");
			}
		}
	};
	
	/**
	 * Constructor for this widget.  It simply creates an instance of this with no view defined.
	 *
	 * @param activity The activity the Widget created is for.
	 * @param fAssignTagValues Not used; the view is created later.
	 * @param idIn the name of this widget
	 */
	public RFDatePickerWidget(Activity activity, boolean fAssignTagValues, String idIn) {
		super(activity, idIn);
		mView = null;		// DatePicker needs a default style, before it can be created.
		
	}
	
	@Override
	public void createView(Context context) 
	{
		mView = new RFDatePickerView(this,context,android.R.style.Theme_Holo_Light);
		DatePicker datePickerView = ((DatePicker)mView);
		datePickerView.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS); // Disable Keyboards for this control.
		
		datePickerView.init(datePickerView.getYear(), datePickerView.getMonth(), datePickerView.getDayOfMonth(), mDateChangedListener);
	}


	/**
	 * Set the properties for this widget. That will appear on the screen based on the <code>tagValues</code>
	 * 
	 * Parse the tagValues list and sets the properties set in this
	 * this list.
	 * 
	 * @throws RFShortcodeException 
	 */
	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValues, RFSandbox currentSandbox) throws RFShortcodeException{
		
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DAY_OF_MONTH);
		int month = c.get(Calendar.MONTH);
		int year = c.get(Calendar.YEAR);
		mSelectedDay = day;
		mSelectedMonth = month + 1;
		mSelectedYear = year;
		
		List<TagValue> unprocessedTagValues = super.setPropertiesInternal(tagValues, currentSandbox);
		
		boolean fHandled;
		DatePicker view = ((DatePicker)mView);
		
		
        Iterator<TagValue> iterator = unprocessedTagValues.iterator();
        while (iterator.hasNext())
        {
        	TagValue tagValue = iterator.next();
        	
        	fHandled = true;
        	
        	if (tagValue.mTag.equals("selected-day") )
        	{
        		try
        		{
        			mSelectedDay = Integer.parseInt(tagValue.mValue);
        		}
        		catch(Exception ex)
        		{
        		}
        	}
        	else if (tagValue.mTag.equals("selected-month") )
        	{
        		try
        		{
        			mSelectedMonth = Integer.parseInt(tagValue.mValue);
        		}
        		catch(Exception ex)
        		{
        		}
        	}
        	else if (tagValue.mTag.equals("selected-year") )
        	{
        		try
        		{
        			mSelectedYear = Integer.parseInt(tagValue.mValue);
        		}
        		catch(Exception ex)
        		{
        		}
        	}
        	else if (tagValue.mTag.equals("min-date") )
        	{
        		try
        		{
        			mMinDate = Long.parseLong(tagValue.mValue);
        			view.setMinDate(mMinDate);
        		}
        		catch(Exception ex)
        		{
        		}
        	}
        	else if (tagValue.mTag.equals("max-date") )
        	{
        		try
        		{
	        		mMaxDate = Long.parseLong(tagValue.mValue);
	        		view.setMaxDate(mMaxDate);
        		}
        		catch(Exception ex)
        		{
        		}
        	}
        	else if (tagValue.mTag.equals("show-calendar-view") )
        	{
        		try
        		{
	        		mCalendarViewShown = Boolean.parseBoolean(tagValue.mValue);
	        		view.setCalendarViewShown(mCalendarViewShown);
        		}
        		catch(Exception ex)
        		{
        		}
        	}
        	else if (tagValue.mTag.equals("show-spinners") )
        	{
        		try
        		{
	        		mSpinnersShown = Boolean.parseBoolean(tagValue.mValue);
	        		view.setSpinnersShown(mSpinnersShown);
        		}
        		catch(Exception ex)
        		{
        		}
        	}
        	else
        	{
        		fHandled = false;
        	}
        	if (fHandled)
        	{
        		iterator.remove();
        	}
        	
        }
        // mSelectedMonth is 1-based, the picker expects a 0-based month.
    	view.updateDate(mSelectedYear, mSelectedMonth - 1, mSelectedDay);	// Set Default Value
        return unprocessedTagValues;
	}
	
	/**
	 * Get the properties for this RFDatePickerWidget.
	 * Fills in the selected day, month and year and returns the remaining tag values.
	 * @return the list of tag values not handled here
	 */
	@Override
	public List<TagValue> getPropertiesInternal(List<TagValue> tagValuesIn)
	{
		List<TagValue> tagValues = super.getPropertiesInternal(tagValuesIn);
		
		// Remove our stuff.
		List<TagValue> remainingTagValues = new ArrayList<TagValue>();
		
		for (int iProp = 0 ;  iProp < tagValues.size(); iProp++)
		{
			TagValue tagValue = tagValues.get(iProp);
			if (tagValue.mTag.equals("selected-day") )
	    	{
	    		tagValue.mValue = Integer.toString(mSelectedDay);
	    	}
			else if (tagValue.mTag.equals("selected-month") )
	    	{
	    		tagValue.mValue = Integer.toString(mSelectedMonth);
	    	}
			else if (tagValue.mTag.equals("selected-year") )
	    	{
	    		tagValue.mValue = Integer.toString(mSelectedYear);
	    	}
			else {
				remainingTagValues.add(tagValue);
			}
		}
		return remainingTagValues;
	}


}
