/*
 * Supplies a widget whose mView is an RFView built with this widget and a context.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;

import com.dalrilio.viz.views.RFView;

public class RFViewWidget extends RFWidget {

    public RFViewWidget(final Activity activity, boolean fAssignTagValues, String widgetName)
    {
    	super(activity,widgetName);
        // When the flag is false, mView is not built here; createView must be called before the
        // view is used.
        if (fAssignTagValues) {
            createView(activity);
         }
    }
    
    public void createView(final Context context) 
    {
   		mView=new RFView(this,context);
    }
}
