/*
 * An ImageView tied to an RFWidget kept in the view tag; after the normal image drawing, that
 * widget draws on the same canvas, so its output lands on top.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFWidget;

public class RFImageView extends ImageView implements RFWidgetHolder {

    protected final String TAG = "RFImageView";

    public RFImageView(RFWidget widget, Context context) {
        super(context);
        setTag(widget);
    }

    public RFWidget getWidget() {
        RFWidget widget = (RFWidget) getTag();
        return widget;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RFWidget widget = getWidget();
        widget.draw(canvas);
    }
}
