/*
 * Button that keeps its RFButtonWidget in the view tag and sizes itself exactly to the space its
 * parent offers. It paints the widget's caption as wrapped text and then lets the widget draw its
 * own decoration on top.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.Button;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.util.PaintUtilities;
import com.dalrilio.viz.widgets.RFButtonWidget;
import com.dalrilio.viz.widgets.RFWidget;

public class RFButton extends Button implements RFWidgetHolder {
	/* tag */
	protected final String TAG = "RFButton";

	public RFButton(RFWidget rfWidget, Context context) {
		super(context);
		setTag(rfWidget);
		setGravity(Gravity.CENTER);
	}

	@Override
	public RFWidget getWidget() {
		RFWidget rfWidget = (RFWidget) getTag();
		return rfWidget;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The cast assumes the tag holds an RFButtonWidget; any other widget type throws
		// ClassCastException here.
		RFButtonWidget rfButtonWidget = (RFButtonWidget) getWidget();
		Paint paint = getPaint();
		// The caption uses the button's current text colour, which follows its drawable state,
		// such as pressed or disabled.
		paint.setColor(getCurrentTextColor());
		rfButtonWidget.getLayoutInfo();
		String captionString = rfButtonWidget.getText();
		// The wrapping width is the view width minus the horizontal padding. For example, a 200 px
		// wide view with 10 px padding on each side leaves 180 px.
		float textWidth = getWidth() - (getPaddingRight() + getPaddingLeft());
		if (captionString != null) {
			PaintUtilities.drawWrappedText(this, getGravity(), canvas, paint,
					captionString, textWidth, rfButtonWidget.getCharWidths(),
					rfButtonWidget.getMaxLines());
		}

		rfButtonWidget.draw(canvas);
	}

	/**
	 * Takes the size from each measure spec whatever its mode, so the parent's offered size
	 * becomes the final size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				MeasureSpec.getSize(heightMeasureSpec));
	}

}
