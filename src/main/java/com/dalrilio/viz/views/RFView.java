package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * The default view of a widget, plus the border and padding drawing helpers
 * that the other widget views use.
 */
public class RFView extends View implements RFWidgetHolder {

	protected final String TAG = "RFView";

	public RFView(RFWidget widget, Context context) {
		super(context);
		setTag(widget);
	}

	@Override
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

	/**
	 * strokes the (rounded) rectangle of the view's bounds; the canvas may be scrolled
	 */
	public static void drawBorder(View v, Canvas canvas, int borderWidth, int color, int radius) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(borderWidth);
		paint.setColor(color);

		float inset = borderWidth / 2.0f;
		float left = v.getScrollX();
		float top = v.getScrollY();
		RectF rect = new RectF(left + inset, top + inset,
				left + v.getWidth() - inset, top + v.getHeight() - inset);
		if (radius > 0) {
			canvas.drawRoundRect(rect, radius, radius, paint);
		} else {
			canvas.drawRect(rect, paint);
		}
	}

	/**
	 * strokes the rectangle inside the view's padding (layout debugging)
	 */
	public static void drawPaddding(View v, Canvas canvas, int color) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(color);

		float left = v.getScrollX();
		float top = v.getScrollY();
		canvas.drawRect(left + v.getPaddingLeft(), top + v.getPaddingTop(),
				left + v.getWidth() - v.getPaddingRight(), top + v.getHeight() - v.getPaddingBottom(), paint);
	}

	/**
	 * @return true if the view is the only child of its parent
	 */
	public static boolean soleChild(View v) {
		ViewParent parent = v.getParent();
		return (parent instanceof ViewGroup) && ((ViewGroup) parent).getChildCount() == 1;
	}

}
