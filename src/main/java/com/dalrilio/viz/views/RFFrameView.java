/*
 * Frame layout that holds an RFLayoutWidget and converts between virtual and device coordinates.
 * setFrame scales a virtual size to device pixels and forces an exact measure, while getFrame and
 * getBounds read the measured geometry back into virtual units. On layout it places the widget's
 * scrolling layout, and its float layout if there is one, at the content offset and size scaled to
 * device coordinates. Touches are intercepted whenever the widget is disabled, so children receive
 * none.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.dalrilio.viz.interfaces.RFFrameAndBounds;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.CGPoint;
import com.dalrilio.viz.widgets.CGRect;
import com.dalrilio.viz.widgets.CGSize;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

public class RFFrameView extends FrameLayout implements RFWidgetHolder,
		RFFrameAndBounds {
	/* tag */
	protected final String TAG = "RFFrameView";
	/**
	 * Kept as a field as well as in the tag, so getWidget needs no cast.
	 */
	public RFLayoutWidget mRFLayoutWidget;
	public boolean scrollEnabled;
	/**
	 * Offset and size start at zero; onLayout reads these values from the scrolling layout, not
	 * from this view.
	 */
	public CGPoint contentOffset = new CGPoint(0, 0);
	public CGSize contentSize = new CGSize(0, 0);

	public RFFrameView(RFLayoutWidget layoutWidget, Context context) {
		super(context);
		mRFLayoutWidget = layoutWidget;
		setTag(layoutWidget);
		setStaticTransformationsEnabled(false);
	}

	/**
	 * Builds a device-pixel rect from the view's position and measured size, then scales it back
	 * to virtual coordinates.
	 */
	public CGRect getFrame() {
		CGRect frame = new CGRect(getLeft(), getTop(), getMeasuredWidth(),
				getMeasuredHeight());
		CGRect frameDevice = frame.sizeFromDevice();
		return frameDevice;
	}
	
	/**
	 * Same computation as getFrame, so the bounds keep the view's position rather than starting at
	 * the origin.
	 */
	public CGRect getBounds(){
		CGRect frame = new CGRect(getLeft(), getTop(), getMeasuredWidth(),
				getMeasuredHeight());
		CGRect frameDevice = frame.sizeFromDevice();
		return frameDevice;
	}

	/**
	 * 
	 * @param frame
	 *            - in virtual coordinates - re-calculate and set according to
	 *            actual device size and orientation
	 */
	public void setFrame(CGRect frame) {
		// Only the frame size is used; the origin appears only in the log message.
		CGSize sizeDevice = frame.size.sizeToDevice();
		// OR-ing EXACTLY with the pixel count forms an exact measure spec, and the fraction is
		// truncated. For example, a device width of 320.7 measures as exactly 320.
		int widthSpec = MeasureSpec.EXACTLY | (int) sizeDevice.width;
		int heightSpec = MeasureSpec.EXACTLY | (int) sizeDevice.height;
		this.measure(widthSpec, heightSpec);
		Log.d(TAG, "setFrame " + getId() + "(" + frame.origin.x + ", "
				+ frame.origin.y + ", " + frame.size.width + ", "
				+ frame.size.height + ")");
	}

	@Override
	public RFWidget getWidget() {
		return mRFLayoutWidget;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The incoming l, t, r and b are ignored; the children are placed only from the scrolling
		// layout's content offset and size.
		RFLayout scrollview = mRFLayoutWidget.getScrollingLayout();
		// convert contentOffset and contentSize to device coordinates
		CGRect deviceRect = new CGRect(scrollview.contentOffset.sizeToDevice(),
				scrollview.contentSize.sizeToDevice());
		// The right and bottom edges are origin plus size. For example, an offset of (0, -40) with
		// a size of 320 by 900 gives layout(0, -40, 320, 860).
		int right = (int) (deviceRect.origin.x + deviceRect.size.width);
		int bottom = (int) (deviceRect.origin.y + deviceRect.size.height);
		scrollview.layout((int) deviceRect.origin.x,
				(int) deviceRect.origin.y, (int) right, (int) bottom);
		// The float layout gets the same rect, so it moves together with the scrolled content.
		if (mRFLayoutWidget.hasFloatLayout()) {
			RFFloatLayout floatView = mRFLayoutWidget.getFloatLayout();
			floatView.layout((int) deviceRect.origin.x,
					(int) deviceRect.origin.y, (int) right, (int) bottom);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RFWidget rfWidget = getWidget();
		rfWidget.draw(canvas);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercept = false;
		RFLayoutWidget rfLayoutWidget = (RFLayoutWidget) getWidget();
		// An enabled widget lets touches pass through to the children; a disabled one takes them
		// here, so no child receives them.
		if (rfLayoutWidget.isEnabled()) {
			intercept = false;
		} else {
			intercept = true;
		}
		return intercept;

	}
}
