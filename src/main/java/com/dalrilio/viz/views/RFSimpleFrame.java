package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * Frame holding an image or a video surface (child 0) and a loading indicator (child 1).
 * The owning widget measures and lays out the children itself.
 */
public class RFSimpleFrame extends FrameLayout implements RFWidgetHolder {
	/* tag */
	protected final String TAG = "RFSimpleFrame";

	public RFSimpleFrame(RFWidget rfWidget, Context context) {
		super(context);
		setTag(rfWidget);
	}

	public void setWidget(RFWidget rfWidget) {
		setTag(rfWidget);
	}

	@Override
	public RFWidget getWidget() {
		RFWidget rfWidget = (RFWidget) getTag();
		return rfWidget;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		RFWidget rfWidget = getWidget();
		rfWidget.draw(canvas);
	}

}
