/*
 * A TextView that draws its widget's text itself. onDraw lets TextView draw first, then wraps the
 * RFTextWidget's text into the padded width using the widget's character widths and line limit.
 * Finally the widget draws over the text.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.util.PaintUtilities;
import com.dalrilio.viz.widgets.RFTextWidget;
import com.dalrilio.viz.widgets.RFWidget;

public class RFTextView extends TextView implements RFWidgetHolder {
	/* tag */
	protected final String TAG = "RFTextView";

	public RFTextView(RFWidget rfWidget, Context context) {
		super(context);
		setTag(rfWidget);
	}

	@Override
	public RFWidget getWidget() {
		RFWidget rfWidget = (RFWidget) getTag();
		return rfWidget;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// the widget keeps the text; it is drawn here, wrapped, not through setText
		RFTextWidget rfTextWidget = (RFTextWidget) getWidget();
		Paint paint = getPaint();
		// The shared paint takes the current text colour, so state-dependent colours apply.
		paint.setColor(getCurrentTextColor());
		String text = rfTextWidget.getText();
		// The width inside the horizontal padding is the limit the wrapped lines must fit.
		float textWidth = getWidth() - (getPaddingRight() + getPaddingLeft());
		if (text != null) {
			PaintUtilities.drawWrappedText(this, getGravity(), canvas, paint,
					text, textWidth, rfTextWidget.getCharWidths(),
					rfTextWidget.getMaxLines());
		}

		// Widget decoration comes after the text, so it lies on top.
		rfTextWidget.draw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes exactly the size the parent offers.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				MeasureSpec.getSize(heightMeasureSpec));
	}

}
