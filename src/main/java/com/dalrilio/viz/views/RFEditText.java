/*
 * Single-line text field that keeps its RFWidget in the view tag. On every draw, that widget
 * paints over the standard edit text.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EditText;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFWidget;

public class RFEditText extends EditText implements RFWidgetHolder {

	public RFEditText(RFWidget rfWidget, Context context) {
		super(context);
		setTag(rfWidget);
		// Single-line mode keeps the entered text on one line instead of wrapping it.
		setSingleLine(true);
	}

	@Override
	public RFWidget getWidget() {
		RFWidget rfWidget = (RFWidget) getTag();
		return rfWidget;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RFWidget rfWidget = getWidget();
		rfWidget.draw(canvas);
	}

}
