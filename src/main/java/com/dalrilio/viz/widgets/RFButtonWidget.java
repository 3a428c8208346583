package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.listeners.ButtonOnTouchListener;
import com.dalrilio.viz.views.RFButton;

import java.util.Iterator;
import java.util.List;

/**
 * Represents a RFButton widget.
 * <br><br>This class represents the behaviour of a RFButton, handling all of its
 * shortcode properties and storing and retrieving of the attained values.  In many cases
 * it will contain a reference to the RFButton view itself.
 *
 */
public class RFButtonWidget extends RFTextWidget {
	protected final int HORIZONTAL_PADDING = 0;
	protected final int VERTICAL_PADDING = 0;	
	protected final int BOTTOM_PADDING = 5;
	
	/**
	 * Constructor requires an activity. The view is not created here.
	 *
	 * @param activity the activity containing this
	 * @param idIn the name of this widget
	 */	
	public RFButtonWidget(Activity activity, String idIn) {
		super(activity, idIn);
	}	

	/**
	 * Constructor that optionally creates the view immediately.
	 *
	 * @param activity the activity containing this
	 * @param fAssignTagValues whether the view is created now
	 * @param idIn the name of this widget
	 */
	public RFButtonWidget(Activity activity, boolean fAssignTagValues, String idIn) {
		super(activity, idIn);
		mColor = "#FFFFFF";

		if (fAssignTagValues) {
			createView(activity);	
		}

		layoutInfo.leftPadding = HORIZONTAL_PADDING;
		layoutInfo.topPadding = VERTICAL_PADDING;
		layoutInfo.rightPadding = HORIZONTAL_PADDING;
		layoutInfo.bottomPadding = BOTTOM_PADDING;
	}

	@Override
	public void createView(Context context) 
	{
		mView = new RFButton(this,context);
	}

	/**
	 ** returns the text of the button.
	 */
	@Override
	public String getFormValue() {
		return ((RFButton)mView).getText().toString();
	}

	/**
	 * Sets the properties of this object to those in the passed in TagValue list.
	 *
	 * The list is first processed by the base class.  Recognized attributes are removed
	 * from the list, so that the remaining entries can be handled by other classes.
	 * <br><br>
	 * For the RFButtonWidget, we are mostly just using the RFTextWidget (and RFWidget) as 
	 * is, but any "style" attribute is dropped and the background color is applied.
	 *
	 * @param tagValues the list of properties for this widget
	 * @param currentSandbox the sandbox this widget belongs to
	 * @return List<TagValue> the trimmed list of unprocessed TagValues 
	 * @throws RFShortcodeException if a value is invalid and must be aborted
	 */
	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValues, RFSandbox currentSandbox) throws RFShortcodeException
	{
		List<TagValue> unprocessedTagValues = super.setPropertiesInternal(tagValues, currentSandbox);

		// Strip out any styling that was specifically set for this object.
		Iterator<TagValue> iterator = unprocessedTagValues.iterator();
        while (iterator.hasNext())
        {
        	TagValue tagValue = iterator.next();
        	if (tagValue.mTag.equals("style") )
        	{
        		iterator.remove();
        	}
        }

        applyBackgroundColor(mBackgroundColor);

        return unprocessedTagValues;
	}
	
	@Override
	public void applyBackgroundColor(int color) 
	{
		Drawable drawable = ((RFButton)mView).getBackground();
		PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC);
		drawable.setColorFilter(filter); 	
	}

	/**
	 * Applies a new alpha to the mView.
	 *
	 * This method sets the alpha of the mView to the value based on [0-1]
	 * and applies the same alpha to the text color.
	 *
	 * @param newAlpha The value for the alpha to be set to.
	 * @return the new Alpha value as an integer in [0-255].
	 */
	@Override
	public int applyAlphaToView(float newAlpha)
	{ 
		int calcAlpha = (int)(255*newAlpha);
		if (mView != null)
		{
			RFWidget.applyAlphaToView(mView, newAlpha);
			RFButton button = (RFButton)mView;
			int color = button.getCurrentTextColor() & 0x00FFFFFF;
			color |= (calcAlpha << 24);
			button.setTextColor(color);

		}
		return calcAlpha;
	}
	
	@Override
    public void setOnTouchListener() 
    {
    	this.setOnTouchListener(new ButtonOnTouchListener());
    }

}
