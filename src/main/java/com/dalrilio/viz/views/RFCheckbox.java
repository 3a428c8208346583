/*
 * Checkbox that paints everything itself instead of calling the platform draw. It draws a checked
 * or unchecked box bitmap, the widget's wrapped caption and an optional border, all taken from the
 * RFCheckboxWidget stored in its view tag. Measuring simply accepts the size the parent offers.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;

import com.dalrilio.viz.R;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.util.PaintUtilities;
import com.dalrilio.viz.widgets.RFCheckboxWidget;
import com.dalrilio.viz.widgets.RFWidget;

public class RFCheckbox extends CheckBox implements RFWidgetHolder {
	protected final int CHECKBOX_RIGHT_MARGIN = 10;
	/**
	 * Horizontal inset, in pixels, of the box bitmap from the view's left edge.
	 */
	protected final int CHECKBOX_LEFT_MARGIN = 5;
	protected final int SLOP = 10;

	public RFCheckbox(RFWidget rfWidget, Context context) {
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
		RFCheckboxWidget rfCheckboxWidget = (RFCheckboxWidget) getWidget();
		BitmapDrawable drawable = null;
		// The bitmap is picked from the current checked state on every draw.
		if (isChecked()) {
			drawable = (BitmapDrawable) getContext().getResources()
					.getDrawable(R.drawable.btn_check_on);
		} else {
			drawable = (BitmapDrawable) getContext().getResources()
					.getDrawable(R.drawable.btn_check_off);
		}
		// Adjust drawable bounds, otherwise we don't have an icon.
		Paint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		// Centres the box vertically. With a 60 px tall view and a 32 px bitmap, y is 30, so the
		// bounds run from 14 to 46 vertically and from 5 to 37 horizontally.
		int y = getMeasuredHeight() / 2;

		drawable.setBounds(CHECKBOX_LEFT_MARGIN, y - drawable.getIntrinsicHeight()
				/ 2,
				drawable.getIntrinsicWidth() + CHECKBOX_LEFT_MARGIN, y
						+ drawable.getIntrinsicHeight() / 2);

		String captionString = rfCheckboxWidget.getText();
		float textWidth = getWidth() - (getPaddingRight() + getPaddingLeft());
		if (captionString != null) {
			PaintUtilities.drawWrappedText(this, getGravity(), canvas, paint,
					captionString, textWidth,
					rfCheckboxWidget.getCharWidths(),
					rfCheckboxWidget.getMaxLines());
		}

		// The box is drawn after the caption, so it sits on top wherever the two overlap.
		drawable.draw(canvas);

		// The border comes last, so it frames both the caption and the box.
		if (rfCheckboxWidget.shouldDrawBorder()) {
			RFView.drawBorder(this, canvas, rfCheckboxWidget.getBorderWidth(),
					rfCheckboxWidget.getBorderColor(),
					rfCheckboxWidget.getBorderRadius());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				MeasureSpec.getSize(heightMeasureSpec));
	}

}
