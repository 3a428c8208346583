/*
 * Container that holds its RFWidget in the view tag and carries frame and bounds rectangles that
 * are set from outside. It reports itself as floating and positions no children. Its draw lets the
 * widget paint and then outlines the view in green.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ViewGroup;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.CGRect;
import com.dalrilio.viz.widgets.RFWidget;

public class RFFloatLayout extends ViewGroup implements RFWidgetHolder {
	/* tag */
	protected final String TAG = "RFFloatLayout";
	public CGRect bounds;
	public CGRect frame;
	/**
	 * Starts true and nothing in this class changes it.
	 */
	private boolean mIsFloat = true;

	public RFFloatLayout(RFWidget widget, Context context) {
		super(context);
		setTag(widget);
		setStaticTransformationsEnabled(false);
	}

	@Override
	public RFWidget getWidget() {
		RFWidget rfWidget = (RFWidget) getTag();
		return rfWidget;
	}

	public boolean isFloat() {
		return mIsFloat;
	}

	public CGRect getBounds() {
		return bounds;
	}

	public CGRect getFrame() {
		return frame;
	}

	public void setFrame(CGRect newFrame) {
		this.frame = newFrame;
	}

	/**
	 * Empty, so this group never positions its children itself.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RFWidget rfWidget = getWidget();
		rfWidget.draw(canvas);
		// The outline takes the widget's border width but uses a fixed green colour and a corner
		// radius of zero.
		RFView.drawBorder(this, canvas, rfWidget.getBorderWidth(), Color.GREEN,
				0);
	}
}
