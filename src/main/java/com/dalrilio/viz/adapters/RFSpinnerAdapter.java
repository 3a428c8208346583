/*
 * Supplies spinner rows from the string array held by an RFSelectorWidget, and reads that array
 * again on every count and text lookup so the rows follow the widget's current items. getView and
 * getDropDownView each build a black TextView styled with the widget's font and fixed padding.
 * They differ only in that the closed view stays on one line while drop-down rows may wrap.
 */
package com.dalrilio.viz.adapters;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.widgets.RFSelectorWidget;
import com.dalrilio.viz.widgets.RFTextWidget;

public class RFSpinnerAdapter extends BaseAdapter  {

	protected static String TAG="RFSpinnerAdapter";
	protected RFSelectorWidget mSelectorWidget = null;
	protected RFDataProvider mProvider = null;

	protected final int TEXT_PADDING = 20;
	
	public RFSpinnerAdapter(RFSelectorWidget selectorWidget) {
	    mSelectorWidget = selectorWidget;
	}
	public RFSpinnerAdapter(RFSelectorWidget selectorWidget, RFDataProvider dataProvider) {
	    mSelectorWidget = selectorWidget;
	    mProvider = dataProvider;
	}
    public Object getItem(int position) { return null; }
    public long getItemId(int position) { return position; }

    
    /**
     * Returns 0 when the widget has no item array, so the spinner shows no rows.
     */
    public int getCount() { 
    	String [] itemText = mSelectorWidget.getItemText();
    	return (itemText==null)? 0: itemText.length;
	}
    
    /**
     * Gives an empty string when the array is null; otherwise position must be below getCount,
     * since it indexes the array directly.
     */
    public String getItemText(int position) { 
    	
    	String [] itemText = mSelectorWidget.getItemText();
    	return (itemText==null)? "":itemText[position];
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        
    	TextView text;
    	
        // Styling happens only when a new view is created; a recycled convertView keeps the font,
        // colour and padding it already has, and only its text is replaced.
        if (convertView == null) {
        	
            text = new TextView(parent.getContext());
            String font = mSelectorWidget.getFont();
        	if (font != null) {
        		RFTextWidget.parseFont(text, font, mSelectorWidget);
        	}
        	text.setTextColor(Color.BLACK);
            text.setPadding(TEXT_PADDING, TEXT_PADDING, 69, TEXT_PADDING);
            text.setSingleLine(true);
        } else {            
            text = (TextView)convertView;
        }

        text.setText(getItemText(position));
        return text;
    }
    
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        TextView text;
        if (convertView == null) {
            text = new TextView(parent.getContext());
            String font = mSelectorWidget.getFont();
        	if (font != null) {
        		RFTextWidget.parseFont(text, font, mSelectorWidget);
        	}
        	text.setTextColor(Color.BLACK);
            text.setPadding(TEXT_PADDING, TEXT_PADDING, 69, TEXT_PADDING);
            // Unlike getView, drop-down rows may wrap onto several lines.
            text.setSingleLine(false);
            
        } else {            
            text = (TextView)convertView;
        }
        
        text.setText(getItemText(position));
        return text;
    }
}
