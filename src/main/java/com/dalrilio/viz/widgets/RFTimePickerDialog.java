/*
 * Declares a widget subclass that adds no behaviour of its own and passes its activity and name
 * straight to RFWidget.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;

public class RFTimePickerDialog extends RFWidget {
    public RFTimePickerDialog(Activity activity, String widgetName) {
        super(activity, widgetName);
    }
}
