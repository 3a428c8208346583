package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import com.dalrilio.viz.R;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.listeners.CheckboxOnTouchListener;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFCheckbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a RFCheckbox widget.
 * <br><br>This class represents the behaviour of a RFCheckbox, handling all of its
 * shortcode properties and storing and retrieving of the attained values.  In many cases
 * it will contain a reference to the RFCheckbox view itself.
 *
 */
public class RFCheckboxWidget extends RFButtonWidget {
    protected final int CHECKBOX_HORIZONTAL_PADDING = 40;
    protected final int CHECKBOX_VERTICAL_PADDING = 4;

    /**
     * Constructor that optionally creates the view immediately.
     *
     * @param activity the activity containing this Widget
     * @param fAssignTagValues flag indicating whether the view is created now
     * @param idIn the name of this widget
     */	
	public RFCheckboxWidget(Activity activity, boolean fAssignTagValues, String idIn) {
		super(activity, fAssignTagValues, idIn);
		// When the flag is false, no view exists until createView is called.
		if (fAssignTagValues) {
			createView(activity);	
		}
	}	

	/**
	 * Initialize for the view.
	 *
	 * This method first creates a new RFCheckbox object with the context passed into this method.  
	 * It then aligns the text to the right, centered vertically, and sets the left padding.
	 * 
	 * @param context the context containing this view
	 */
	@Override
	public void createView(Context context) 
	{
		mView = new RFCheckbox(this,context);
		((RFCheckbox)mView).setGravity(Gravity.RIGHT | Gravity.CENTER);
		layoutInfo.leftPadding = CHECKBOX_HORIZONTAL_PADDING;
	}

	/**
	 ** returns "YES" if the checkbox is checked, otherwise "NO".
	 */
	@Override
	public String getFormValue() {
		return ((RFCheckbox)mView).isChecked() ? "YES" : "NO";
	}
	
	/**
	 * Constant value for the width of the checkbox (and internal padding)
	 * 
	 * @return The width in pixels of the checkbox.
	 */
    protected int getCheckboxWidth() {
	   // This is a fixed value and is not measured from the drawable.
	   return 53;  // This is how big our checkbox seems to be, padding included.
    }
	
	/**
	 * Sets the properties of this object to those passed in the TagValue list.
	 *
	 * This method overrides the RFButtonWidget version by first parsing the TagValue
	 * list with the base class and then setting the "selected" state of the RFCheckbox.
	 *
	 * @param tagValues the list of properties for this widget
	 * @param currentSandbox the sandbox this widget belongs to
	 * @throws RFShortcodeException if a value is invalid and must be aborted
	 * @return the list of unprocessed TagValues
	 */
	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValues, RFSandbox currentSandbox) throws RFShortcodeException
	{
		List<TagValue> unprocessedTagValues = super.setPropertiesInternal(tagValues, currentSandbox);

		// mView must already be an RFCheckbox when a "selected" tag is present. Without
		// fAssignTagValues, createView has to run first.
		RFCheckbox checkbox = (RFCheckbox)mView;

		Iterator<TagValue> iterator = unprocessedTagValues.iterator();
	    while (iterator.hasNext())
	    {
	    	TagValue tagValue = iterator.next();
	    	// Tags match case-sensitively. If "selected" appears more than once, each one is
	    	// applied in order, so the last wins, and all of them are removed.
	    	if (tagValue.mTag.equals("selected") )
	    	{
	    		checkbox.setChecked(Utility.getBoolean(tagValue.mValue));
	    		// Removing the tag marks it as handled, so callers never see it as unprocessed.
	    		iterator.remove();
	    	}
	    }
	
	    return unprocessedTagValues;
	}	
	
	/**
	 * Gets the current properties of this object.
	 *
	 * This method overrides the RFWidget version using it to build 
	 * the normal set of properties, then fills in the "selected" value
	 * from the checkbox and returns the remaining tag values.
	 *
     * @param tagValues the tag values to fill in
	 */
	@Override
	public List<TagValue> getPropertiesInternal(List<TagValue> tagValues)
	{
		List<TagValue> unprocessedTagValues = super.getPropertiesInternal(tagValues);
		
		List<TagValue> callerTagValues = new ArrayList<TagValue>();
		
		RFCheckbox checkbox = (RFCheckbox)mView;
		
		for (int iProp = 0 ;  iProp < unprocessedTagValues.size(); iProp++)
		{
			TagValue tagValue = unprocessedTagValues.get(iProp);
	    	if (tagValue.mTag.equals("selected") )
	    	{
	    		// The "selected" entry is filled in place and left out of the returned list, so
	    		// only tags no class handled go back to the caller.
	    		tagValue.mValue = Utility.toYesNo(checkbox.isChecked());
	    	}
			else
			{
				callerTagValues.add(tagValue);
			}

		}
	    return callerTagValues;   
	}

	/**
	 * Returns the preferred size for the checkbox cell.
	 *
	 * This method measures the view and returns an object with the preferred width and 
	 * height for this view.
	 * 
	 * @param layoutContraints CGSize - the layout constraint on the object itself
	 * 
	 * @return The preferred size of the cell as a CGSize object.
	 */
	@Override
	public CGSize getPreferredSizeForLayoutSize(CGSize layoutContraints)
	{
		setSizeFromTextAndPadding(layoutContraints, mText);

	    // The checkbox image can be taller than the text, so make sure
	    // the view is tall enough to hold it.

		BitmapDrawable checkmark = (BitmapDrawable) mView.getContext().getResources().getDrawable(R.drawable.btn_check_on);
        // The height only grows to fit the checkmark image plus vertical padding. A taller
        // measured height is left as it is.
        if ( mView.getMeasuredHeight() < (CHECKBOX_VERTICAL_PADDING + checkmark.getIntrinsicHeight() ) )
        {
        	int newHeightSpec = (CHECKBOX_VERTICAL_PADDING + checkmark.getIntrinsicHeight());
        	// A MeasureSpec keeps its mode in the top two bits, so OR-ing a pixel size with
        	// EXACTLY gives an exact spec. For example, an intrinsic height of 32 makes a 36 px
        	// height.
        	mView.measure( mView.getMeasuredWidth() | View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY | newHeightSpec );
         }
         
        return new CGSize(mView.getMeasuredWidth(),mView.getMeasuredHeight()).sizeFromDevice();
	}

	@Override
	public int applyAlphaToView(float newAlpha)
	{
		// The computed alpha is returned even when there is no view yet.
		int calcAlpha = (int)(255*newAlpha);
		if (mView != null)
		{
			RFWidget.applyAlphaToView(mView, newAlpha);
			RFCheckbox checkbox = (RFCheckbox)mView;
			// Keeps the RGB bits and replaces the alpha byte. For example, newAlpha 0.5 gives 127,
			// so 0xFF336699 becomes 0x7F336699. newAlpha is taken as 0..1, where 1.0 gives 255.
			int color = checkbox.getCurrentTextColor() & 0x00FFFFFF;
			color |= (calcAlpha << 24);
			checkbox.setTextColor(color);

		}
		return calcAlpha;
	}

	@Override
	public void applyBackgroundColor(int color) 
	{
		Drawable drawable = ((RFCheckbox)mView).getBackground();

		// MULTIPLY tints the existing background instead of replacing it, so the drawable's own
		// shape stays.
		PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
		drawable.setColorFilter(filter); 	
	}

	/**
	 * Sets the tag value for the check property ("YES"or "NO")
	 *
	 * This method sets the "selected" for this checkbox.
	 * 
	 */
	@Override
	public void retainValue()
	{
		// Uses the same YES/NO strings as getFormValue.
		TagValue tagValue = new TagValue("selected" , ((RFCheckbox)mView).isChecked() ? "YES" : "NO"); 
		addTagValue(tagValue);
	}

    /**
     * Sets the onTouchListener of this mView to CheckboxOnTouchListener
     */   
	@Override
    public void setOnTouchListener() 
    {
	    this.setOnTouchListener(new CheckboxOnTouchListener());
    }

}
