/*
 * An absolute-position container for an RFLayoutWidget, kept in the view tag. Touches go to a
 * pinch-and-pan listener when the widget's "enable-zoom" is set and to a gesture listener
 * otherwise, with a TouchInterceptor as the fallback. Drawing applies the pinch listener's scale
 * and offset before the widget draws. The top-level layout watches the visible display frame on
 * each layout to fire keyboard-shown and keyboard-hidden actions once per change. Horizontal
 * scroll changes track direction, re-arm and fire a "horizontal-scroll-from-start" action, and set
 * auto-open and auto-close flags.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.interfaces.RFFrameAndBounds;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.listeners.LayoutGestureListener;
import com.dalrilio.viz.listeners.RFPinchAndPanListener;
import com.dalrilio.viz.listeners.TouchInterceptor;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.CGPoint;
import com.dalrilio.viz.widgets.CGRect;
import com.dalrilio.viz.widgets.CGSize;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

@SuppressWarnings("unused")
public class RFLayout extends AbsoluteLayout implements RFWidgetHolder,
		RFFrameAndBounds {

	protected final String TAG = "RFLayout";

	protected final String TAG2 = "RFLayoutChild";

	protected final String TAG3 = "RFLayoutOnMeasure";

	/**
	 * Static, so one keyboard state is shared by every RFLayout; a show or hide fires its action
	 * once, not once per instance.
	 */
	protected static boolean sfKeyboardShown = false;

	protected final int MIN_SCROLL = 20;

	public boolean mfHasAppeared;

	protected boolean mfEnableVerticalScroll = true;

	protected boolean mfEnableHorizontalScroll = true;

	public boolean scrollEnabled = true;

	/**
	 * Reused for each display-frame query and reset before each one.
	 */
	private Rect mRect = new Rect();

	/**
	 * Armed at or near the start position; cleared when the next increasing scroll fires the
	 * from-start action.
	 */
	public boolean hscroll_from_start_event_enabled = true;

	private int mScrollMin = 0;

	public boolean mHorizontal_scroll_increasing_now = false;

	public boolean mHorizontal_scroll_decreasing_now = false;

	/**
	 * Direction flags from the previous scroll change, copied from the "now" flags at the start of
	 * each onScrollChanged.
	 */
	public boolean mHorizontal_scroll_increasing_before = false;

	private boolean mHorizontal_scroll_unchanged_before = true;

	private boolean mHorizontal_scroll_decreasing_before = false;

	/**
	 * Recomputed on every scroll change; both stay false while the from-start event is armed.
	 */
	public boolean mHorizontal_scroll_should_auto_close = false;

	public boolean mHorizontal_scroll_should_auto_open = false;

	public boolean alreadyInProgress = false;

	protected TouchInterceptor mTouchInterceptor;

	public LayoutGestureListener mLayoutGestureListener;

	protected RFPinchAndPanListener mScaleListener;

	public CGPoint contentOffset;

	public CGSize contentSize;

	public CGRect bounds;

	public CGRect frame;

	/**
	 * The widget must be an RFLayoutWidget, since the gesture listener's constructor casts it.
	 */
	public RFLayout(RFWidget widget, Context context, boolean fFloatLayer) {
		super(context);
		setTag(widget);
		mTouchInterceptor = new TouchInterceptor(widget, context);
		mLayoutGestureListener = new LayoutGestureListener(widget.getActivity(),
				(RFLayoutWidget) widget);
		mScaleListener = new RFPinchAndPanListener(context, this);
		contentOffset = new CGPoint(0, 0);
		contentSize = new CGSize(0, 0);
		bounds = new CGRect(0, 0, 0, 0);
		frame = new CGRect(0, 0, 0, 0);
		// ViewGroups skip onDraw by default; this is needed for the zoom transform and the
		// widget's drawing to run.
		setWillNotDraw(false);
		setScrollContainer(true);
		setStaticTransformationsEnabled(false);
	}

	@Override
	public RFWidget getWidget() {
		RFWidget widget = (RFWidget) getTag();
		return widget;
	}

	public CGRect getBounds() {
		return bounds;
	}

	public CGRect getFrame() {
		return frame;
	}

	public void setFrame(CGRect frame) {
		this.frame = frame;
	}

	public boolean isScrollable() {
		return (mfEnableVerticalScroll || mfEnableHorizontalScroll);
	}

	public boolean getEnableVerticalScroll() {
		return mfEnableVerticalScroll;
	}

	public boolean getEnableHorizontalScroll() {
		return mfEnableHorizontalScroll;
	}

	public void setEnableVerticalScroll(boolean f) {
		mfEnableVerticalScroll = f;
	}

	public void setEnableHorizontalScroll(boolean f) {
		mfEnableHorizontalScroll = f;
	}

	public boolean soleChild() {
		return RFView.soleChild(this);
	}

	public void resetZoomScale(float fScale) {
		mScaleListener.resetZoomScale(fScale);
	}

	public void setMinZoom(float fMinZoom) {
		mScaleListener.setMinZoom(fMinZoom);
	}

	public void setMaxZoom(float fMaxZoom) {
		mScaleListener.setMaxZoom(fMaxZoom);
	}

	public boolean isZoomedInAndCanScroll() {
		return mScaleListener.getCurrentZoomScale() > 1f;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		RFLayoutWidget widget = (RFLayoutWidget) getWidget();
		// Only the root widget, the one with no parent, runs keyboard detection.
		if (widget.getParent() == null) {

			Configuration c = widget.getActivity().getResources()
					.getConfiguration();
			Log.d(TAG, "keyboard hidden = " + c.keyboardHidden);
			mRect.set(0, 0, 0, 0);
			widget.getActivity().getWindow().getDecorView()
					.getWindowVisibleDisplayFrame(mRect);
			Log.e(TAG, "getDecorView = (" + mRect.left + ", " + mRect.top
					+ ", " + mRect.right + ", " + mRect.bottom);

			// Detect keyboard show/hide from the visible display frame.
			LoadView loadview = ((RFActivityInterface) widget.getActivity())
					.getLoadView();
			try {
				// The keyboard counts as shown when the layout's bottom passes the visible frame's
				// bottom by more than 100 px: b=1800 with a visible bottom of 1100 gives 700, so
				// shown. The static flag limits the actions to real transitions.
				if (b - mRect.bottom > 100) {
					if (!RFLayout.sfKeyboardShown) {
						loadview.executeAllActions(loadview.getMainWidget(),
								"keyboard-shown");
						RFLayout.sfKeyboardShown = true;
					}
				} else {
					if (RFLayout.sfKeyboardShown) {
						loadview.executeAllActions(loadview.getMainWidget(),
								"keyboard-hidden");
						RFLayout.sfKeyboardShown = false;
					}
				}
			} catch (Exception e) {
				// A failing action is logged, not thrown. The flag is assigned after the action
				// runs, so a failure leaves it unchanged and the next layout tries again.
				Utility.LogException(TAG, e);
			}
		}
	}

	private boolean canScroll() {
		return (mfEnableVerticalScroll || mfEnableHorizontalScroll);
	}

	/**
	 * Read from the widget on every touch event, defaulting to false.
	 */
	private boolean zoomEnabled() {
		RFWidget widget = getWidget();
		return widget.getBooleanProperty("enable-zoom", false);
	}

	RFLayout getOtherLayout() {
		RFLayoutWidget widget = (RFLayoutWidget) getWidget();
		return widget.getScrollingLayout();
	}

	/**
	 * A disabled layout returns false. The zoom and gesture paths are exclusive, and the
	 * interceptor sees the event, and supplies the result, only when the chosen path leaves it
	 * unhandled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		boolean fResult = true;

		if (isEnabled()) {
			boolean fHandled;
			if (zoomEnabled()) {
				fHandled = mScaleListener.onTouchEvent(ev);
			} else {
				fHandled = mLayoutGestureListener.onTouchEvent(ev, this);
			}

			if (!fHandled) {
				fResult = mTouchInterceptor.onTouchEvent(ev);
			}
		} else {
			fResult = false;
		}

		return fResult;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		boolean fResult = false;

		if (isEnabled()) {
			// The down goes to the gesture listener here because onTouchEvent never sees it when a
			// child takes the down.
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				mLayoutGestureListener.onTouchEvent(ev, this);
			}

			// The first true wins: zoom, then the interceptor, then swipe listening. Later checks
			// are skipped once one returns true.
			if (zoomEnabled() && mScaleListener.onTouchEvent(ev)) {
				fResult = true;
			} else if (mTouchInterceptor.onInterceptTouchEvent(ev)) {
				fResult = true;
			}
			else if (getWidget().isListeningForSwipeGestures())
				fResult = true;
		}
		return fResult;
	}

	public TouchInterceptor getTouchInterceptor() {
		return mTouchInterceptor;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		float fScale = mScaleListener.getCurrentZoomScale();
		CGPoint pivot = mScaleListener.getPivotPoint();

		// At scale 1 or less, zoom centres on the view: 0.5 on an 800x600 layout pivots on (400,
		// 300). Above 1, it pivots on the pinch point and then applies any scaled pan offset.
		if (fScale <= 1f) {
			canvas.scale(fScale, fScale, getMeasuredWidth() / 2,
					getMeasuredHeight() / 2);
		} else {
			canvas.scale(fScale, fScale, pivot.x, pivot.y);
			CGPoint offset = mScaleListener.getScaledTranslationPoint();
			if (offset != null) {
				canvas.translate(offset.x, offset.y);
			}
		}
		RFWidget widget = getWidget();
		// The widget draws after the transform, so its drawing is zoomed too.
		widget.draw(canvas);
	}

	public void setContentSize(CGSize size) {
		contentSize = size;
	}

	public CGSize getContentSize() {
		return contentSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width, height;

		// Spec sizes are taken whatever the mode, so AT_MOST 1080 yields 1080; children are not
		// measured here.
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(width, height);
	}

	protected void onOverScrolled(int scrollX, int scrollY,
			boolean clampedX, boolean clampedY) {
		// Clamp flags and positions are ignored; any overscroll fires the same action.
		getWidget().executeMatchingActions("horizontal-scroll-overscroll");
	}

	@SuppressWarnings("unused")
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	 
		int widget_width = this.getWidget().getLayoutInfo().width;
		// The previous direction is snapshotted before this change updates the current one.
		mHorizontal_scroll_increasing_before = mHorizontal_scroll_increasing_now;
		mHorizontal_scroll_decreasing_before = mHorizontal_scroll_decreasing_now;

		if (l == 0) {
			hscroll_from_start_event_enabled = true;
		}
		// Coming back to within 5 px of the start while moving left-to-right re-arms the event,
		// even without reaching exactly 0.
		if (l<5 && mHorizontal_scroll_decreasing_before) {
			hscroll_from_start_event_enabled = true;
		}
		if (l > oldl) {
			// This is a right to left swipe
			mHorizontal_scroll_increasing_now = true;
			mHorizontal_scroll_decreasing_now = false;
			if (hscroll_from_start_event_enabled ) {
				hscroll_from_start_event_enabled = false;
				RFWidget widget=this.getWidget();
				widget.executeMatchingActions("horizontal-scroll-from-start");
				Log.d(this.getClass().getName(),
						"...onScrollChanged - (RFConstants.HORIZONTAL_SCROLL_ROW_OPENED); "+
						this.getWidget().getUniqueName()+" l="+l+" oldl="+oldl);
			}
		} else if (l < oldl) {
			// This is a left to right swipe
			mHorizontal_scroll_increasing_now = false;
			mHorizontal_scroll_decreasing_now = true;
		}
		if (mHorizontal_scroll_increasing_now) {
			// Moving right-to-left, below 80 px the row should close and from 80 up it should
			// open.
			if (l < 80) {
				mHorizontal_scroll_should_auto_close = true;
				mHorizontal_scroll_should_auto_open = false;
			} else {
				mHorizontal_scroll_should_auto_close = false;
				mHorizontal_scroll_should_auto_open = true;
			}
		} else if (mHorizontal_scroll_decreasing_now) {
			// With a widget width of 400 the threshold is 200: l=250 opens and l=150 closes.
			if ( l > (widget_width - 80 - 120)) {
				mHorizontal_scroll_should_auto_close = false;
				mHorizontal_scroll_should_auto_open = true;
			} else {
				mHorizontal_scroll_should_auto_close = true;
				mHorizontal_scroll_should_auto_open = false;
			}
		} else {
			// Reached only before any change in l has been seen; once a direction is set, one of
			// the two flags stays true.
			mHorizontal_scroll_should_auto_close = false;
			mHorizontal_scroll_should_auto_open = false;
		}
		// No auto open/close while the from-start event is armed.
		if ( hscroll_from_start_event_enabled ) {
			mHorizontal_scroll_should_auto_close = false;
			mHorizontal_scroll_should_auto_open = false;
		}
		Log.d(this.getClass().getName(), " >> onScrollChanged - hscroll_from_start_event_enabled = " + hscroll_from_start_event_enabled);
		
	}
}
