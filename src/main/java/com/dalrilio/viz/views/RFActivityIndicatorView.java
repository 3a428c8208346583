/*
 * Wraps a platform progress indicator so that it carries an RFWidget in its view tag and returns
 * that widget through the holder interface. After each standard draw, the widget paints on top of
 * the indicator.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ProgressBar;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFWidget;

public class RFActivityIndicatorView extends ProgressBar implements
		RFWidgetHolder {
	/* tag */
	protected final String TAG = "RFActivityIndicatorView";

	public RFActivityIndicatorView(RFWidget rfWidget, Context context) {
		super(context);
		setTag(rfWidget);
	}

	@Override
	public RFWidget getWidget() {
		RFWidget rfWidget = (RFWidget) getTag();
		return rfWidget;
	}

	/**
	 * Draws the platform progress visuals first and then calls the widget's own draw, so whatever
	 * the widget paints lands on top.
	 */
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RFWidget rfWidget = getWidget();
		rfWidget.draw(canvas);
	}

}
