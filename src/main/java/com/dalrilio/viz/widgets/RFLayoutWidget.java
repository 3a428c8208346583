/*
 * Lays out child widgets in a vertical or horizontal flow, or at absolute positions, and hosts
 * them in Android views with optional scrolling, zoom and a floating overlay. Layout runs
 * top-down: setFrame stores and measures this widget's frame, then layoutWidgetContentsInRect
 * computes each child's frame through getWidgetFrame (which combines getWidgetSize,
 * getWidgetPosition and calculateWidgetRemainingSize), assigns it, recurses into the child and
 * finally sets the scrolling content size. applyLayout later pushes the stored frames to the
 * Android views in device units and recurses through forceLayoutChildren. The view starts as a
 * single RFLayout; createFrameParent or createFloatLayout wrap it in an RFFrameView, after which
 * mView is the frame and mScrollingContentView the inner content, with float-positioned children
 * placed in a separate RFFloatLayout stacked on top. Properties are exchanged as TagValue lists,
 * and tags this class handles are removed from the list before it is passed back.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFFrameAndBounds;
import com.dalrilio.viz.interfaces.RFScrollingContainer;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.listeners.TouchInterceptor;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFFloatLayout;
import com.dalrilio.viz.views.RFFrameView;
import com.dalrilio.viz.views.RFLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class RFLayoutWidget
	extends RFWidget
	implements RFWidgetContainer, RFScrollingContainer {

	protected final static String			TAG					= "RFLayoutWidget";

	/**
	 * Sentinel for an unbounded width: getWidgetFrame passes it as the layout width of a
	 * horizontal child whose width is open, then clamps any resulting width at or above it back to
	 * the parent width.
	 */
	protected static float					FLT_MAX				= 1e+8f;

	/**
	 * Shared zero templates; callers copy them with new CGSize(...) or new CGPoint(...) before
	 * changing the result, so the shared instances keep their zero values.
	 */
	protected static CGSize					CGSizeZero			= new CGSize(0f, 0f);
	protected static CGPoint				CGPointZero			= new CGPoint(0f, 0f);

	/**
	 * Static fallbacks handed to getSizeSetting when a widget has no margin or padding setting of
	 * its own; they are shared by every layout widget in the process.
	 */
	public static float						marginAll			= 0f;
	public static float						paddingAll			= 0f;

	// 1 = horizontal, 2 = vertical
	protected int							mOrientation		= 2;

	/**
	 * Passed as defaultFollowMargin to getWidgetFrame, where in a vertical flow it becomes the
	 * bottom margin of a child that sets neither "margin" nor "bottom-margin".
	 */
	protected float							DEFAULT_WIDGET_VERT_SPACING	= 0f;

	/**
	 * Overlay for float-positioned children; null until createFloatLayout runs, and hasFloatLayout
	 * tests exactly this field.
	 */
	protected RFFloatLayout					mFloatView;
	/**
	 * Inner RFLayout once mView has been wrapped in an RFFrameView; while null, mView itself is
	 * the scrolling layout (see getScrollingLayout).
	 */
	protected RFLayout						mScrollingContentView;

	protected boolean						mfInLayout			= false;

	/**
	 * Read by willScroll, canScroll and layoutWidgetContentsInRect; they decide whether an axis
	 * grows the content size and whether a drag on that axis is taken by this layout.
	 */
	public boolean							mEnableVerticalScroll			= true;
	public boolean							mEnableHorizontalScroll		= true;
	public boolean							mEnableHorizontalAutoOpenClose	= false;
	public boolean							mEnableZoom			= false;
	/**
	 * Kept here so they can be applied when the scrolling content view is created later;
	 * setPropertiesInternal pushes changes straight to mScrollingContentView only when it already
	 * exists.
	 */
	protected float							mZoom				= 1.0f;
	protected float							mMinZoom			= 0.5f;
	protected float							mMaxZoom			= 2.0f;

	// ========================================================
	// View creation / management
	// --------------------------------------------------------
	public RFLayoutWidget(Activity activity, boolean fAssignTagValues, String name) {
		super(activity, name);
		// The view is created only when the caller asks for tag values to be assigned; otherwise
		// mView stays as the superclass left it.
		if (fAssignTagValues)
			createView(activity);
		// Orientation follows the widget's name; any name other than those listed keeps the
		// default 2, which isVertical treats as vertical.
		if (name.equals("RFHorizontalLayoutWidget") || name.equals("HorizontalLayout")) {
			mOrientation = 1;
		} else if (name.equals("RFVerticalLayoutWidget")) {
			mOrientation = 2;
		}
	}

	/**
	 * Starts with a single RFLayout and no wrapper or overlay; the frame wrapper and float overlay
	 * are added later on demand.
	 */
	public void createView(Context context) {
		mView = new RFLayout(this, context, false);
		mScrollingContentView = null;
		mFloatView = null;
	}

	public boolean isVertical() {
		return (mOrientation == 2);
	}

	public boolean isPageScrolling() {
		return false;
	}

	public int getPageSize() {
		return 0;
	}

	public int getCurrentPageIndex() {
		return 0;
	}


	public int getOrientation()
	{
		return mOrientation;
	}

	public int getScrollOrientation() {
		return 3;
	}

	// ----------------------------------------
	// Method: copy
	// ----------------------------------------
	public RFWidget copy()
	throws RFShortcodeException {
		// The superclass copy is cast back to this type, then every child is copied recursively
		// and attached under the new copy through setParent, so the copy gets its own subtree
		// rather than sharing children.
		RFLayoutWidget widgetCopy = (RFLayoutWidget)super.copy();

		// copy subwidgets if this is a layout widget
		for (RFWidget child : getSubwidgets()) {
			RFWidget childCopy = child.copy();
			childCopy.setParent(widgetCopy);
		}
		return widgetCopy;
	}

	// ------------------------------------------------------------------------
	// Method: getSubwidgets
	// ------------------------------------------------------------------------
	public RFWidget[] getSubwidgets() {
		RFWidget[] array;
		// Returns a snapshot array, so callers such as removeSubview can change mChildList while
		// looping over the result; a null child list yields an empty array rather than null.
		if (mChildList == null) {
			array = new RFWidget[0];
		}
		else {
			array = new RFWidget[mChildList.size()];
			mChildList.toArray(array);
		}
		return array;
	}

	// ----------------------------------------
	// Method: retainValue
	// ----------------------------------------
	public void retainValue() {

		// Layout widgets hold no value of their own here; the call only fans out to the children.
		for (RFWidget child : getSubwidgets()) {
			child.retainValue();
		}
	}

	/////////////////////////////////////////////////////////
	public void createFloatLayout() {
		// Wraps mView in an RFFrameView first if that has not happened yet, then adds the float
		// overlay as the frame's last child. The wrapper is appended at the end of the old
		// parent's children, whereas createFrameParent keeps the original index.
		if (!hasFrameContainer()) {
		ViewGroup parent = (ViewGroup)mView.getParent();

		///////////////////////////////////////////////////
		// Replace with a RFFrameView
		///////////////////////////////////////////////////
		if (parent != null) {
			parent.removeView(mView);
		}

		// A fully transparent widget hides the new wrapper as well, so the wrapper does not show
		// up while the content stays invisible.
		RFFrameView scrollView = new RFFrameView(this, mView.getContext());
		if (mAlpha == 0)
			RFWidget.applyAlphaToView(scrollView, 0f);

		// swap parent with a scroll view
		if (parent != null) {
			parent.addView(scrollView);
		}

		// Once mView becomes the wrapper, the old RFLayout carries the scroll and zoom state, so
		// the stored zoom limits are applied to it now.
		mScrollingContentView = (RFLayout)mView;
		mScrollingContentView.resetZoomScale(mZoom);
		mScrollingContentView.setMaxZoom(mMaxZoom);
		mScrollingContentView.setMinZoom(mMinZoom);

		// From here on getView and getContainer return the frame, and getScrollingLayout returns
		// the inner layout.
		mView = scrollView;
		((RFFrameView)mView).addView(mScrollingContentView);
		}

		///////////////////////////////////////////////////
		// Create mFloatView
		///////////////////////////////////////////////////
		mFloatView = new RFFloatLayout(this, mView.getContext());
		// The overlay picks up zero alpha the same way the wrapper does.
		if (mAlpha == 0)
			RFWidget.applyAlphaToView(mFloatView, 0f);

		((RFFrameView)mView).addView(mFloatView);
		// Brings the overlay above the scrolling content so float-positioned children draw over
		// the flowed ones.
		mFloatView.bringToFront();
	}
	/////////////////////////////////////////////////////////

	public static int getViewIndex(ViewGroup parent, View v) {
		// Returns the position of v among parent's direct children, or -1 when the parent is null
		// or v is not one of its children.
		if (parent != null) {
			for (int i = 0; i < parent.getChildCount(); i++) {
				if (parent.getChildAt(i) == v) {
					return i;
				}
			}
		}
		return -1;
	}

	public void createFrameParent() {
		// Replaces mView in its parent with an RFFrameView that holds the old view, keeping the
		// same child index. Views inside an AdapterView are left alone because AdapterView rejects
		// addView and removeView with an UnsupportedOperationException.
		ViewGroup parent = (ViewGroup)mView.getParent();

		///////////////////////////////////////////////////
		// Replace with a RFFrameView
		///////////////////////////////////////////////////
		// not for views hosted by an adapter view
		if (!(parent instanceof AdapterView)) {
			// The index is taken before removal; when the parent is null it is -1 but is then
			// never used, because the re-insert below is skipped too.
			int viewIndex = getViewIndex(parent, mView);
			if (parent != null) {
				parent.removeView(mView);
			}

			RFFrameView scrollView = new RFFrameView(this, mView.getContext());
			if (mAlpha == 0)
				RFWidget.applyAlphaToView(scrollView, 0f);

			// swap parent with a scroll view
			if (parent != null) {
				// Re-inserting at the saved index keeps the sibling order, so for siblings A,
				// this, B the result is A, frame, B.
				parent.addView(scrollView, viewIndex);
			}

			// The same zoom setup as in createFloatLayout, since either method may be the first to
			// wrap the view.
			mScrollingContentView = (RFLayout)mView;

			mScrollingContentView.resetZoomScale(mZoom);
			mScrollingContentView.setMaxZoom(mMaxZoom);
			mScrollingContentView.setMinZoom(mMinZoom);

			mView = scrollView;
			((RFFrameView)mView).addView(mScrollingContentView);
		}
	}

	/////////////////////////////////////////////////////////
	public boolean hasFrameContainer() {
		// True once createFrameParent or createFloatLayout has swapped mView for the wrapper.
		return (mView instanceof RFFrameView);
	}

	public boolean hasFloatLayout() {
		return (mFloatView != null);
	}

	// ----------------------------------------
	// Method: addSubview
	// ----------------------------------------
	public void addSubview(RFWidget w) {
		// Attaches the child's view only if it has a view and that view has no parent yet, so a
		// second call for the same child does nothing instead of hitting Android's error for
		// adding a view that already has a parent. The child list itself is not changed here.
		if (w.hasView()) {
			if (w.getView().getParent() == null) {
				// Float-positioned children go into the overlay, which is created on first need
				// and given the current enabled state of this widget's view.
				if (w.isFloatPositioned()) {
					if (getFloatLayout() == null) {
						createFloatLayout();
						getFloatLayout().setEnabled( getView().isEnabled() );
					}

					// A nested layout widget is added through its container so that its frame
					// wrapper, if it has one, is what gets attached.
					if (w instanceof RFLayoutWidget) {
						getFloatLayout().addView(((RFLayoutWidget)w).getContainer());
					}
					else {
						getFloatLayout().addView(w.getView());
					}
				}
				else {
					if (w instanceof RFLayoutWidget) {
						getScrollingLayout().addView(((RFLayoutWidget)w).getContainer());
					}
					else {
						getScrollingLayout().addView(w.getView());
					}
				}
				// Children added under a fully transparent layout start transparent as well.
				if(mAlpha == 0)
					RFWidget.applyAlphaToView(w.getView(), 0f);
			}
		}
	}

	// ----------------------------------------
	// Method: removeSubview
	// ----------------------------------------
	public void removeSubview(RFWidget w) {
		// Detaches the view from the overlay or the scrolling layout, whichever addSubview would
		// have used, and then always removes the widget from mChildList, even when it has no view.
		if (w.hasView()) {
			if (w.isFloatPositioned()) {
				if (w instanceof RFLayoutWidget) {
					getFloatLayout().removeView(((RFLayoutWidget)w).getContainer());
				}
				else {
					getFloatLayout().removeView(w.getView());
				}
			}
			else {
				if (w instanceof RFLayoutWidget) {
					getScrollingLayout().removeView(((RFLayoutWidget)w).getContainer());
				}
				else {
					getScrollingLayout().removeView(w.getView());
				}
			}
		}
		mChildList.remove(w);
	}

	// ----------------------------------------
	// Method: CGRectMake
	// ----------------------------------------
	public static CGRect CGRectMake(float x, float y, float width, float height) {
		return new CGRect(x, y, width, height);
	}

	public static CGRect CGRectMake(double x, double y, double width, double height) {
		return new CGRect(x, y, width, height);
	}

	public static CGSize CGSizeMake(float width, float height) {
		return new CGSize(width, height);
	}

	public static CGSize CGSizeMake(double width, double height) {
		return new CGSize(width, height);
	}

	// ----------------------------------------
	// ----------------------------------------
	public View getView() {
		return mView;
	}

	// ----------------------------------------
	// Method: setLayoutParams
	// ----------------------------------------
	public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
		// Layout params go on the outermost view, which after wrapping is the RFFrameView rather
		// than the content.
		getContainer().setLayoutParams(layoutParams);
	}

	// ----------------------------------------
	// Method: getContainer
	// ----------------------------------------
	public View getContainer() {
		// Same object as getView; nested layout widgets are attached to their parent through this
		// method.
		return mView;
	}

	// ----------------------------------------
	// Method: getContainerFrameAndBounds
	// ----------------------------------------
	public RFFrameAndBounds getContainerFrameAndBounds() {
		// Requires that mView implements RFFrameAndBounds; otherwise the cast throws
		// ClassCastException.
		return (RFFrameAndBounds)mView;
	}

	// ----------------------------------------
	// Method: getFloatLayout
	// ----------------------------------------
	public RFFloatLayout getFloatLayout() {
		return mFloatView;
	}

	// ----------------------------------------
	// Method: setFloatLayoutFrame
	// ----------------------------------------
	public void setFloatLayoutFrame(CGRect frame) {
		if (mFloatView != null)
			mFloatView.setFrame(frame);
	}

	// ----------------------------------------
	// Method: getScrollingLayout
	// ----------------------------------------
	public RFLayout getScrollingLayout() {
		// Falls back to mView when no wrapper exists, which relies on mView being an RFLayout in
		// that case.
		return (mScrollingContentView != null) ? mScrollingContentView : (RFLayout)mView;
	}

	/**
	 * @related {@link #getScrollingLayout()}
	 */
	public int getScrollX() {
		return getScrollingLayout().getScrollX();
	}

	/**
	 * @related {@link #getScrollingLayout()}
	 */
	public int getScrollY() {
		return getScrollingLayout().getScrollY();
	}

	public boolean hasScrollingLayout() {
		return (mScrollingContentView != null);
	}

	// ----------------------------------------
	// Method: getContentsHeight
	// ----------------------------------------
	public int getContentsHeight() {
		// Returns the largest measured height plus bottom margin among visible, flowed children
		// that take part in auto-size; for children measuring 50 and 80 with bottom margins 10 and
		// 0 the result is 80. With no qualifying child it is 0.
		int height = 0;
		for (RFWidget child : getSubwidgets()) {
			if (!child.isFloatPositioned()) {
				View v = child.getView();
				if (v != null) {
					if (child.isIncludeParentAutoSize()) {
						if (v.getVisibility() == View.VISIBLE) {
							if (v.getMeasuredHeight() + child.layoutInfo.getBottomMargin() > height) height = v.getMeasuredHeight() + child.layoutInfo.getBottomMargin();
						}
					}
				}
			}
		}

		return height;
	}

	// ----------------------------------------
	// Method: getContentsWidth
	// ----------------------------------------
	public int getContentsWidth() {
		// Width counterpart of getContentsHeight: the largest measured width plus right margin
		// among the same children.
		int width = 0;
		for (RFWidget child : getSubwidgets()) {
			if (!child.isFloatPositioned()) {
				View v = child.getView();
				if (v != null) {
					if (child.isIncludeParentAutoSize()) {
						if (v.getVisibility() == View.VISIBLE) {
							if (v.getMeasuredWidth() + child.layoutInfo.getRightMargin() > width) width = v.getMeasuredWidth() + child.layoutInfo.getRightMargin();
						}
					}
				}
			}
		}

		return width;
	}

	// ----------------------------------------
	// Method: requestLayout
	// ----------------------------------------
	public void requestLayout() {
		// Invalidates as well as requesting layout, so the view is redrawn even if its size ends
		// up unchanged.
		getView().requestLayout();
		getView().invalidate();
	}

	// ----------------------------------------
	// Method: resetScrollPosition
	// ----------------------------------------
	public void resetScrollPosition() {
		// Resets the outer view and the scrolling layout (the same object when there is no
		// wrapper), then recurses so nested scrollers also return to the origin.
		if(mView != null)
		{
			mView.scrollTo(0, 0);
			if(getScrollingLayout() != null) getScrollingLayout().scrollTo(0, 0);
			for(RFWidget widget : getSubwidgets() )
			{
				widget.resetScrollPosition();
			}
		}
		else
		{
			Log.d(TAG,"resetScrollPosition: " + getId() + " view is null");
		}
	}

	// ----------------------------------------
	// Method: restoreBitmap
	// ----------------------------------------
	public void restoreBitmap() {
		// Reloads this widget's background only if it names one, then asks every child to do the
		// same.
		if (mBackgroundImageName != null) {
			grabBackgroundBitmap(this,mBackgroundImageName);
		}

		// traverse all children
		for (RFWidget widget : getSubwidgets()) {
			widget.restoreBitmap();
		}
	}

	// ----------------------------------------
	// Method: recycleBitmap
	// ----------------------------------------
	public void recycleBitmap() {
		// Frees this widget's bitmap before walking the children, the reverse of the order used in
		// restoreBitmap.
		recycleThisBitmap();

		// traverse all children
		for(RFWidget widget : getSubwidgets() ) {
			widget.recycleBitmap();
		}
	}

	// ----------------------------------------
	// Interface: RFLayoutWidget
	// ----------------------------------------
	public void addFloatSubview(RFWidget w) {
		// Adds straight to the overlay without the parent check that addSubview makes, so the
		// overlay must already exist when this is called.
		if (w.hasView()) {
			getFloatLayout().addView(w.getView());
		}
	}

	public static boolean sameRect(View v,int left,int top,int right,int bottom) {

		return ( v.getLeft() == left ) && ( v.getTop() == top ) && ( v.getRight() == right ) && ( v.getBottom() == bottom );
	}

	// ----------------------------------------
	// Method: fillsParent
	// ----------------------------------------
	public boolean fillsParent() {
		// True only when both the width and height settings are exactly the string "100%".
		String width = settings.mWidth;
		String height = settings.mHeight;

		return ( (width != null) && (height != null) && (width.equals("100%")) && (height.equals("100%")) );
	}

	// ----------------------------------------
	// Method: applyLayout
	// ----------------------------------------
	public void applyLayout() {
		// Applies the frame computed during layout to the Android views in device units, but only
		// when this widget needs layout, has a view and is visible; the children are then laid out
		// independently of those checks when fChildrenNeedLayout is set.
		if(fNeedsLayout) {
			if(mView != null) {
				if(mVisible) {

					Log.d(TAG,"layout " + getId()
						+ " x = " + mFrame.origin.x
						+ " y = " + mFrame.origin.y
						+ " width = " + mFrame.size.width
						+ " height = " + mFrame.size.height);

					// mFrame is kept in layout units, and sizeToDevice gives the screen rectangle
					// handed to View.layout; the right and bottom edges are origin plus size,
					// truncated to int.
					CGRect screenFrame = mFrame.sizeToDevice();

					int right = (int)(screenFrame.origin.x + screenFrame.size.width);
					int bottom = (int)(screenFrame.origin.y + screenFrame.size.height);

					if(getView() == null) Log.e(TAG,"WTF? object " + getId() + " has no view");

					getView().layout((int)screenFrame.origin.x,
									 (int)screenFrame.origin.y,
									 right,
									 bottom);

					// The overlay sits at 0,0 inside the frame wrapper and matches the frame's
					// size, then is brought forward again so it stays above the content.
					if(hasFloatLayout()) {
						getFloatLayout().layout(0, 0, (int) screenFrame.size.width, (int)screenFrame.size.height);
						getFloatLayout().bringToFront();

					}
					// The scrolling content is laid out over its content rect grown to cover the
					// frame, so content smaller than the frame still fills the visible area.
					if(mScrollingContentView != null) {
						CGRect contentRect = new CGRect(getScrollingLayout().contentOffset, getScrollingLayout().contentSize);
						//first expand to include bounds rect
						contentRect.expand(mFrame);

						CGRect contentScreenRect = contentRect.sizeToDevice();
						right = (int)(contentScreenRect.origin.x + contentScreenRect.size.width);
						bottom = (int)(contentScreenRect.origin.y + contentScreenRect.size.height);
						getScrollingLayout().layout((int)contentScreenRect.origin.x, (int)contentScreenRect.origin.y, right, bottom);
					}
				}
			}
		}

		// Runs even when this widget's own frame was skipped above, so children can be laid out
		// while their parent keeps its old frame.
		if(fChildrenNeedLayout) forceLayoutChildren();

	} /* applyLayout() */

	/**
	 * Counts calls over the widget's life and is never reset; it only gates the timing log below.
	 */
	private int forceLayoutChildrenCount;
	// ----------------------------------------
	// Method: forceLayoutChildren
	// ----------------------------------------
	public void forceLayoutChildren() {
		long t = System.currentTimeMillis();
		long tLoop;
		long dt;
		long dtLoop;

		String s;
		forceLayoutChildrenCount++;
		for (RFWidget child : getSubwidgets()) {
			tLoop = System.currentTimeMillis();
			child.applyLayout();
			dtLoop = System.currentTimeMillis() - tLoop;
			// Logs any single child whose applyLayout took more than 50 ms.
			if(dtLoop > 50) Log.d("RF-benchmark-RECURSION", "forceLayoutChildren() CHILD_LOOP - " + getId() + " - " + dtLoop + " ms");
		}

		dt = System.currentTimeMillis() - t;
		// The total-time log starts from the third call onward and only for runs over 10 ms.
		if(forceLayoutChildrenCount > 2 && dt> 10) {
			s = "";
			if(getParent() != null) s = " - parent=" + getParent().getId();
			Log.d("RF-benchmark-RECURSION", "forceLayoutChildren() TOTAL - id=" + getId() + s + " - X's " + forceLayoutChildrenCount + " - " + dt + " ms");
		}
	}

	// ----------------------------------------
	// Method: refreshProperties
	// ----------------------------------------
	public void refreshProperties() {
		// The superclass refreshes this widget first, then every child refreshes in list order.
		super.refreshProperties();

		RFWidget[] children = getSubwidgets();
		for (RFWidget child : children) {
			child.refreshProperties();
		}
	}

	// ----------------------------------------
	// Method: applyFunction
	// ----------------------------------------
	public boolean applyFunction(String functionName, RFPropertiesImpl functionParameters)
	throws RFActionException, RFShortcodeException, Exception {

		boolean fApplied;

		// The superclass gets first chance; only names it does not handle are tried here, and an
		// unknown name returns false so the caller can try elsewhere.
		if (super.applyFunction(functionName,functionParameters)) {
			fApplied = true;
		}
		else {

			Log.d(TAG, "applying function " + functionName + " to " + getId());
			// Stops any running fling on the scrolling layout and closes it, then turns on its
			// hscroll_from_start_event flag; missing pieces are logged instead of throwing.
			if (functionName.equals("scroll-to-start")) {

				RFLayout scrollingLayout = getScrollingLayout();

				if(scrollingLayout == null) Log.d(TAG, "mScrollingContentView was null");
				else if(scrollingLayout.mLayoutGestureListener == null) Log.d(TAG, "mScrollingContentView.mLayoutGestureListener was null");
				else {
					scrollingLayout.mLayoutGestureListener.stopFling();
					scrollingLayout.mLayoutGestureListener.flingClosed();
				}
				if(scrollingLayout != null) scrollingLayout.hscroll_from_start_event_enabled = true;
				fApplied = true;
			}
			else if (functionName.equals("save-snapshot")) {
				saveSnapshot();
				fApplied = true;
			}
			else {
				// Any other name is reported as not applied.
				fApplied = false;
			}
		}

		return fApplied;
	}

	// ----------------------------------------
	// ----------------------------------------
	public List<TagValue> getPropertiesInternal(List<TagValue> tagValueList) {
		// Fills in the current values for layout-flow and the two scroll flags and returns only
		// the tags it did not fill. An orientation other than 1 or 2 leaves the layout-flow value
		// untouched.
		List<TagValue> propertiesInternal = super.getPropertiesInternal(tagValueList);
		ArrayList<TagValue> unprocessedTagValues = new ArrayList<TagValue>();
		TagValue tagValue;

		for (int iProp = 0; iProp < propertiesInternal.size(); iProp++) {
			tagValue = propertiesInternal.get(iProp);

			if (tagValue.mTag.equals("layout-flow")) {
				if (mOrientation == 1) {
					tagValue.mValue = "horizontal";
				}
				else if (mOrientation == 2) {
					tagValue.mValue = "vertical";
				}
			}
			else if (tagValue.mTag.equals("enable-horizontal-scroll")) {
				tagValue.mValue = Utility.toYesNo(mEnableHorizontalScroll);
			}
			else if (tagValue.mTag.equals("enable-vertical-scroll")) {
				tagValue.mValue = Utility.toYesNo(mEnableVerticalScroll);
			}
			else {
				unprocessedTagValues.add(tagValue);
			}
		}
		// The returned list holds the unhandled tags, so a subclass can process what remains.
		return unprocessedTagValues;
	}

	// ----------------------------------------
	// RFLayoutWidget.setPropertiesInternal
	// ----------------------------------------
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, RFSandbox sandbox)
	throws RFShortcodeException {

		Log.d(getClass().getName(), ">>==> setPropertiesInternal" + tagValueList.toString() + " - mScrollingContentView");
		// The superclass consumes its tags first; this loop works on what is left and drops the
		// tags it handles through the iterator, which is safe while iterating.
		List<TagValue> list = super.setPropertiesInternal(tagValueList, sandbox);
		Iterator<TagValue> tagIt = list.iterator();
		TagValue tagValue;
		boolean consumed;
		while(tagIt.hasNext()) {
			tagValue = tagIt.next();
			consumed = true;

			// Unknown layout-flow values are still consumed but leave the orientation unchanged.
			if (tagValue.mTag.equals("layout-flow")) {
				if (tagValue.mValue.equals("horizontal")) {
					mOrientation = 1;
				}
				else if (tagValue.mValue.equals("vertical")) {
					mOrientation = 2;
				}
			}
			else if (tagValue.mTag.equals("enable-horizontal-scroll")) {
				mEnableHorizontalScroll = Utility.getBoolean(tagValue.mValue);
			}
			else if (tagValue.mTag.equals("enable-horizontal-auto-open-close")) {
				mEnableHorizontalAutoOpenClose = Utility.getBoolean(tagValue.mValue);
			}
			else if (tagValue.mTag.equals("enable-vertical-scroll")) {
				mEnableVerticalScroll = Utility.getBoolean(tagValue.mValue);
			}
			else if (tagValue.mTag.equals("zoom")) {
				// Zoom values are stored even when no scrolling content exists yet;
				// createFrameParent and createFloatLayout apply them when they wrap the view.
				mZoom = Utility.parseFloat(tagValue.mValue);

				if(hasScrollingLayout()) {
					mScrollingContentView.resetZoomScale(mZoom);
				}
			}
			else if (tagValue.mTag.equals("min-zoom")) {
				mMinZoom = Utility.parseFloat(tagValue.mValue);
				if(hasScrollingLayout()) {
					mScrollingContentView.setMinZoom(mMinZoom);
				}
			}
			else if (tagValue.mTag.equals("max-zoom")) {
				mMaxZoom = Utility.parseFloat(tagValue.mValue);
				if(hasScrollingLayout()) {
					mScrollingContentView.setMaxZoom(mMaxZoom);
				}
			}
			else {
				consumed = false;
			}
			// Consumed tags are removed so the returned list carries only tags no level has
			// handled.
			if (consumed) {
				tagIt.remove();
			}
		} //while

		return list;
	} //setPropertiesInternal()

	// ----------------------------------------
	// Method: setFrame
	// ----------------------------------------
	public void setFrame(CGRect rect) {

		// Stores a copy, so later changes to the caller's rect do not move this widget.
		mFrame = new CGRect(rect);

		// Bounds are the frame moved to origin 0,0, so getBounds has zero origin with the frame's
		// size; layoutWidgetContentsInRect relies on this when it lays out children in bounds
		// coordinates.
		mBounds = mFrame.shift(-mFrame.origin.x, -mFrame.origin.y);
		// The frame shrunk by the four paddings; it is handed to setPaddingFromFrame together with
		// the frame.
		CGRect contentBounds = mFrame.inset(
			layoutInfo.leftPadding,
			layoutInfo.topPadding,
			layoutInfo.rightPadding,
			layoutInfo.bottomPadding);

		setPaddingFromFrame(mFrame, contentBounds);

		CGSize screenSize = mFrame.size.sizeToDevice();

		// OR-ing MeasureSpec.EXACTLY with the pixel size builds the same spec as
		// View.MeasureSpec.makeMeasureSpec for any size that fits in the low 30 bits, forcing the
		// container to exactly the frame's device size.
		int preferredWidthSpec = View.MeasureSpec.EXACTLY
			| (int)screenSize.width;

		int preferredHeightSpec = View.MeasureSpec.EXACTLY
			| (int)screenSize.height;

		View container = getContainer();
		if(container != null) {
			container.measure(preferredWidthSpec, preferredHeightSpec);
		}

		if(mFloatView != null) {
			mFloatView.measure(preferredWidthSpec, preferredHeightSpec);
		}

		// The inner content is measured at its full content size grown to cover the frame, which
		// may exceed the container so that it can scroll.
		if(mScrollingContentView != null) {
			CGRect contentRect = new CGRect(getScrollingLayout().contentOffset, getScrollingLayout().contentSize);
			contentRect.expand(mFrame);

			CGRect contentScreenRect = contentRect.sizeToDevice();

			preferredWidthSpec = View.MeasureSpec.EXACTLY
				| (int)contentScreenRect.size.width;

			preferredHeightSpec = View.MeasureSpec.EXACTLY
				| (int)contentScreenRect.size.height;

			mScrollingContentView.measure(preferredWidthSpec, preferredHeightSpec);
		}


		setActualSizeTags(rect);
	} //setFrame()

	// ----------------------------------------
	// Method: getChildExtents
	// ----------------------------------------
	public Rect getChildExtents() {
		// Returns the bounding box of the children's view edges in this layout's coordinates,
		// counting only children that have a view, are flowed, take part in auto-size and are not
		// hidden. It starts at 0,0,0,0, so left and top can only go negative and the box always
		// includes the origin.
		Rect extents = new Rect(0, 0, 0, 0);

		View v;

		for(RFWidget childWidget : getSubwidgets()) {
			v = childWidget.getView();
			if(v != null
					&& !childWidget.isFloatPositioned()
					&& childWidget.getBooleanProperty("include-in-parent-autosize", true)
					&& ! childWidget.isHidden()
					)
			{
				// use the child's view bounds, which are relative to this layout
				if(v.getLeft() < extents.left)
				{
					extents.left = v.getLeft();
				}
				if(v.getTop() < extents.top)
				{
					extents.top = v.getTop();
				}
				if(v.getRight() > extents.right)
				{
					extents.right = v.getRight();
				}
				if(v.getBottom() > extents.bottom)
				{
					extents.bottom = v.getBottom();
				}
			}
		}

		return extents;
	}

	// ----------------------------------------
	// Method: handleBounds
	// ----------------------------------------
	// RFScrollingContainer interface support
	// ----------------------------------------
	public void handleBounds(boolean fScrolledHorizontalBeforeStart,
							 boolean fScrolledHorizontalPastEnd,
							 boolean fScrolledVerticalBeforeStart,
							 boolean fScrolledVerticalPastEnd) { /* noop */ }

	public TouchInterceptor getTouchInterceptor() {
		return getScrollingLayout().getTouchInterceptor();
	}

	public boolean isEventIntercepted() {
		return false;
	}

	public GestureDetector getGestureDetector() {
		return null;
	}

	// ----------------------------------------
	// Method: resetZoomScale
	// ----------------------------------------
	public void resetZoomScale() {
		// Resets the scroll content to the "zoom" property, defaulting to 1.0, and then recurses
		// into every child.
		if(hasScrollingLayout()) {
			mScrollingContentView.resetZoomScale(Utility.parseFloat(getStringProperty("zoom", "1.0")));
		}
		for(RFWidget widget : mChildList) {
			widget.resetZoomScale();
		}
	}

	// ----------------------------------------
	// Method: performManualScroll
	// ----------------------------------------
	public void performManualScroll(int scrollX, int scrollY) {
		// Scrolls the inner layout, so the wrapper stays put and the content moves.
		getScrollingLayout().scrollTo(scrollX, scrollY);
	}

	// ----------------------------------------
	// Method: canScroll
	// ----------------------------------------
	public boolean canScroll() {
		// Reads the "enable-zoom" property, not the mEnableZoom field that
		// layoutWidgetContentsInRect uses.
		return mEnableVerticalScroll || mEnableHorizontalScroll || getBooleanProperty("enable-zoom", false);
	}

	// ----------------------------------------
	// Method: canScrollVertically
	// ----------------------------------------
	public boolean canScrollVertically() {
		return mEnableVerticalScroll;
	}

	// ----------------------------------------
	// Method: canScrollHorizontally
	// ----------------------------------------
	public boolean canScrollHorizontally() {
		return mEnableHorizontalScroll;
	}

	// ----------------------------------------
	// Method: willScroll
	// ----------------------------------------
	public boolean willScroll(int deltaX, int deltaY) {

		// Decides whether this layout takes a drag of deltaX, deltaY. A zoomed-in zoomable layout
		// always takes it; with both scroll axes off or the widget invisible it does not;
		// otherwise the decision rests on the drag direction, scroll position and content extents
		// below.
		final boolean result;

		// always scroll if zoomable
		if (getBooleanProperty("enable-zoom", false) &&
			mScrollingContentView != null &&
			mScrollingContentView.isZoomedInAndCanScroll()) {

			result = true;
		}
		else if (!(mEnableVerticalScroll || mEnableHorizontalScroll)) {
			result = false;
		}
		else if (!mVisible) { //TODO: make exception for floats
			result = false;
		}
		else
		{
			// A purely vertical drag is refused when vertical scrolling is off, and a purely
			// horizontal one when horizontal scrolling is off; a zero drag skips both checks.
			if ((deltaX != 0) ||
				(deltaY != 0)) {

				if ((deltaX == 0) && !mEnableVerticalScroll) {
					// paging is turned off and we are not scrolling vertically
					return false;
				}

				if ((deltaY == 0) && !mEnableHorizontalScroll) {
					// paging is turned off and we are not scrolling horizontally
					return false;
				}
			}
			// if deltaX and deltaY == 0, it means we are just resetting scroll

			if(isFloatPositioned()) {
				// Float-positioned layouts accept the drag without the extent checks below.
				return true;

			}
			else {

				// The next check refuses a drag moving up and left while already scrolled to the
				// top-left, leaving it to whatever handles the drag instead.
				int layoutScrollX = getScrollingLayout().getScrollX();
				int layoutScrollY = getScrollingLayout().getScrollY();

				// if you are already at the top
				// then this is not scrollable (pull to refresh)
				if ((deltaY < 0) && (layoutScrollY <= 0)) {
					if ((deltaX < 0) && (layoutScrollX <= 0)) {
						return false;
					}
				}

				// Extents come from the children's current view edges, so they only hold after
				// those views have been laid out.
				Rect childExtents = getChildExtents();
				float scrollingViewHeight;
				float scrollingViewWidth;

				// The size compared against the content is that of the view holding the scrolling
				// layout, which is the RFFrameView once the layout has been wrapped.
				View scrollingView = (View)getScrollingLayout().getParent();

				scrollingViewHeight = scrollingView.getMeasuredHeight();
				scrollingViewWidth = scrollingView.getMeasuredWidth();

				// A wrapper that has not been measured yet is given a frame from its widget's
				// bounds here; the sizes already read above are not refreshed, but the zero-size
				// check further down reads the measured size again.
				if ((scrollingView instanceof RFFrameView) && ((scrollingView.getMeasuredWidth() == 0)
					|| (scrollingView.getMeasuredHeight() == 0))) {
					RFFrameView frameView = (RFFrameView)scrollingView;
					frameView.setFrame(frameView.getWidget().getBounds());
				}

				// Content that fits entirely inside the viewport on both axes has nothing to
				// scroll.
				if ((scrollingViewWidth >= childExtents.right) && (scrollingViewHeight >= childExtents.bottom)) {
					Log.d(TAG, "scrollingHeight and width of " + getId() + " is equal to or greater than its children");
					return false;
				}

				// if you are scrolling to the bottom right extent of child elements
				// then this is not scrollable (pull to refresh)
				if ((deltaX > 0) && ((scrollingView.getMeasuredWidth() + layoutScrollX) >= childExtents.right)) {
					// Refuses a drag moving down and right once the viewport already shows the
					// bottom-right corner of the content.
					if ((deltaY > 0) && ((scrollingView.getMeasuredHeight() + layoutScrollY) >= childExtents.bottom)) {
						return false;
					}
				}

				// if the scrolling view size isn't determined yet then we stop scrolling it
				if ((scrollingView.getMeasuredWidth() == 0) || (scrollingView.getMeasuredHeight() == 0)) return false;

				// An axis counts as dominant when its delta is more than twice the other's; for
				// deltaX 30 and deltaY 10 the horizontal axis dominates, while for 15 and 10
				// neither does.
				boolean deltaXDominant;
				boolean deltaYDominant;

				if (Math.abs(deltaX) > (Math.abs(deltaY) * 2)) {
					deltaXDominant = true;
				}
				else {
					deltaXDominant = false;
				}

				if (Math.abs(deltaY) > (Math.abs(deltaX) * 2)) {
					deltaYDominant = true;
				}
				else {
					deltaYDominant = false;
				}

				// Content-to-viewport ratios per axis: extents 600 wide by 400 high in a 300 by
				// 400 viewport give 2.0 and 1.0.
				float widthContentScale = (float)childExtents.width() / (float)scrollingView.getMeasuredWidth();
				float heightContentScale = (float)childExtents.height() / (float)scrollingView.getMeasuredHeight();

				// A dominant axis is refused when the content is relatively smaller along it than
				// along the other axis; with the ratios 2.0 and 1.0 above, a vertical-dominant
				// drag returns false and a horizontal one returns true.
				if (deltaXDominant && (widthContentScale < heightContentScale)) {
					result = false;
				}
				else if (deltaYDominant && (heightContentScale < widthContentScale)) {
					result = false;
				}
				else {
					return true;
				}
			}
		} //else

		return result;
	} //willScroll()

	// ----------------------------------------
	// Method: setEnabled
	// ----------------------------------------
	public void setEnabled(boolean fEnabled) {
		// The overlay and inner layout are separate views, so they must be enabled or disabled
		// alongside the main view.
		super.setEnabled(fEnabled);
		if(hasFloatLayout()) getFloatLayout().setEnabled(fEnabled);
		if(hasScrollingLayout()) getScrollingLayout().setEnabled(fEnabled);
	}

	// ----------------------------------------
	// Method: applyVisibility
	// ----------------------------------------
	public void applyVisibility(View v, boolean fVisible) {

		// Visibility goes to the widget's own view and, when present, to the overlay and the inner
		// scrolling layout.
		super.applyVisibility( getView(), fVisible );

		if ( hasFloatLayout() )
			super.applyVisibility( getFloatLayout(), fVisible );

		if ( hasScrollingLayout() )
			super.applyVisibility( getScrollingLayout(), fVisible );
	}

	// ----------------------------------------
	// Method: applyVisibilityToChildren
	// ----------------------------------------
	public void applyVisibilityToChildren(boolean fVisible)
	{
		// Children marked hidden are skipped so this call cannot make them visible.
		RFWidget[] subwidgets = getSubwidgets();
		for ( RFWidget widget : subwidgets )
		{
			if ( ! widget.isHidden() ) {
				widget.applyVisibility(widget.getView(),fVisible);
			}
		}
	}

	// ----------------------------------------
	// Method: applyAlphaToView
	// ----------------------------------------
	public int applyAlphaToView(float percent) {
		// Returns the integer alpha computed for the main view; the overlay and inner layout
		// receive the same percent.
		int intAlpha = RFWidget.applyAlphaToView( getView(), percent );

		if ( hasFloatLayout() )
			RFWidget.applyAlphaToView( getFloatLayout(), percent );

		if ( hasScrollingLayout() )
			RFWidget.applyAlphaToView( getScrollingLayout(), percent );

		// Children are touched only at exactly fully transparent or fully opaque;
		// applyAlphaToChildren is empty here, so this is a hook for subclasses.
		if(percent == 0.0f)
		{
			applyAlphaToChildren(percent);
		}
		else if(percent == 1.0f)
		{
			applyAlphaToChildren(percent);
		}

		return intAlpha;
	}

	// ----------------------------------------
	// Method: applyAlphaToChildren
	// ----------------------------------------
	public void applyAlphaToChildren(float percent) {
		/* noop */
	}

	// ----------------------------------------
	// Method: setPaddingFromFrame
	// ----------------------------------------
	protected void setPaddingFromFrame(CGRect frame, CGRect contentBounds) {
		CGRect screenBounds = contentBounds.sizeToDevice();
		CGRect screenFrame = frame.sizeToDevice();

		// insets are computed but not applied
		float leftInset = screenBounds.origin.x - screenFrame.origin.x;
		float rightInset = (screenFrame.origin.x + screenFrame.size.width) - (screenBounds.origin.x + screenBounds.size.width);
		float topInset = screenBounds.origin.y - screenFrame.origin.y;
		float bottomInset = (screenFrame.origin.y + screenFrame.size.height) - (screenBounds.origin.y + screenBounds.size.height);
	}

	/**
	 * Resolves the four margins against the layout size, horizontal ones against its width and
	 * vertical ones against its height, with marginAll as the default. An exception is logged and
	 * the margins already set are returned with the rest left as RFWidgetPadding starts them.
	 */
	public static RFWidgetPadding getMarginForWidget(RFWidget widget, CGSize layoutSize) {
		RFWidgetPadding margin = new RFWidgetPadding();

		try {
			margin.left = widget.settings.getSizeSetting("left-margin", layoutSize.width, marginAll);
			margin.right = widget.settings.getSizeSetting("right-margin", layoutSize.width, marginAll);
			margin.top = widget.settings.getSizeSetting("top-margin", layoutSize.height, marginAll);
			margin.bottom = widget.settings.getSizeSetting("bottom-margin", layoutSize.height, marginAll);
		}
		catch (Exception ex) {
			Utility.LogException(TAG, ex);
		}

		return margin;
	}

	/**
	 * Same pattern as getMarginForWidget for the four padding settings, with paddingAll as the
	 * default.
	 */
	public static RFWidgetPadding getPaddingForWidget(RFWidget widget, CGSize layoutSize) {
		RFWidgetPadding padding = new RFWidgetPadding();

		try {
			padding.left = widget.settings.getSizeSetting("left-padding", layoutSize.width, paddingAll);
			padding.right = widget.settings.getSizeSetting("right-padding", layoutSize.width, paddingAll);
			padding.top = widget.settings.getSizeSetting("top-padding", layoutSize.height, paddingAll);
			padding.bottom = widget.settings.getSizeSetting("bottom-padding", layoutSize.height, paddingAll);
		}
		catch (Exception ex) {
			Utility.LogException(TAG, ex);
		}

		return padding;
	}

	public static CGRect getInternalLayoutRectForWidget(
		RFWidget widget,
		CGRect outerLayoutRect) {
		// Padding is resolved against the outer size, so percentage paddings scale with the rect
		// being inset.
		RFWidgetPadding padding = getPaddingForWidget(widget, outerLayoutRect.size);

		CGRect internalRect = new CGRect(outerLayoutRect);
		// The origin is set to the padding rather than added to the outer origin, so the result is
		// in the outer rect's own coordinates; bounds 200 by 100 with padding 10 on all sides give
		// 10,10,180,80.
		internalRect.origin.x = padding.left;
		internalRect.origin.y = padding.top;
		internalRect.size.width -= (padding.left + padding.right);
		internalRect.size.height -= (padding.top + padding.bottom);

		return internalRect;
	}

	public static CGSize getWidgetSize(RFWidget widget, CGSize layoutSize) {
		CGSize returnSize;

		// A widget with no layout pending keeps its current frame size, which skips the
		// preferred-size work.
		if (!widget.fNeedsLayout)
		{
			//use last known size if no layout pending
			returnSize = new CGSize(widget.getFrame().size);
		}
		else
		{
			// With both dimensions defined the size comes straight from the settings, resolved
			// against the offered layout size.
			if (widget.layoutInfo.widthIsDefined() && widget.layoutInfo.heightIsDefined())
			{
				returnSize =
					CGSizeMake(
						widget.settings.getSizeSetting("width", layoutSize.width, 0f),
						widget.settings.getSizeSetting("height", layoutSize.height, 0f));
			}
			else
			{
				// A hidden widget with an open dimension gets size zero.
				returnSize = new CGSize(CGSizeZero);

				if (!widget.layoutInfo.isHidden()) {

					// Writes into the layoutSize argument and then returns that same object, which
					// is why every caller passes a fresh copy.
					layoutSize.width = (widget.layoutInfo.widthIsDefined()) ?
										widget.settings.getSizeSetting("width", layoutSize.width, 0f) :
										layoutSize.width;

					layoutSize.height = (widget.layoutInfo.heightIsDefined()) ?
										 widget.settings.getSizeSetting("height", layoutSize.height, 0f) :
										 layoutSize.height;

					returnSize = layoutSize;

					if(!(widget.layoutInfo.widthIsDefined() && widget.layoutInfo.heightIsDefined())) {
						// Open dimensions take the widget's preferred size inside the offered size
						// minus padding, with the padding added back: width 300 and side paddings
						// 10 give an inner width of 280, and a preferred width of 120 returns 140.
						RFWidgetPadding padding = getPaddingForWidget(widget, layoutSize);

						// Clamped at zero so paddings larger than the offered size do not produce
						// a negative size for the preferred-size query.
						CGSize internalSize = new CGSize(CGSizeMake( Math.max(0f,layoutSize.width   - padding.left - padding.right ),
																	 Math.max(0f,layoutSize.height  - padding.top  - padding.bottom ) ));

						CGSize preferredSize = new CGSize(widget.getPreferredSizeForLayoutSize(internalSize));

						if (!widget.layoutInfo.widthIsDefined())
							returnSize.width = (preferredSize.width + padding.left + padding.right);

						if (!(widget.layoutInfo.heightIsDefined()))
							returnSize.height = (preferredSize.height + padding.top + padding.bottom);
					}
				}
			}
		}

		return returnSize;
	} //getWidgetSize()

	/**
	 * Draws the view into a new ARGB_8888 bitmap of the given size; Bitmap.createBitmap throws
	 * IllegalArgumentException when width or height is not positive.
	 */
	public static Bitmap loadBitmapFromView(View v, int width, int height) {
		final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

		Bitmap b = Bitmap.createBitmap( width, height, bitmapConfig);
		Canvas c = new Canvas(b);
		int left = v.getLeft(), top = v.getTop(), right = v.getRight(), bottom = v.getBottom();
		// The view is laid out at 0,0 with the bitmap's size only for drawing, and its original
		// edges are restored straight after.
		v.layout(0, 0, width, height);
		v.draw(c);
		v.layout(left, top, right, bottom);
		return b;
	}

	/**
	 * Renders mView to a JPEG, writes it into the public DCIM directory under a timestamped name,
	 * asks the media scanner to index the file and runs the save-snapshot-finished actions;
	 * failures run the save-snapshot-failed actions instead.
	 */
	public boolean saveSnapshot() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// JPEG quality passed to Bitmap.compress, on its 0 to 100 scale.
		int res = 100;
		try
		{
			// Captures the view at its current on-screen size.
			Bitmap bm = loadBitmapFromView(mView, mView.getWidth(),mView.getHeight());
			bm.compress(Bitmap.CompressFormat.JPEG, res, bytes);

		}
		catch(Exception e)
		{
			executeMatchingActions("save-snapshot-failed");
		}
		// Names the file by local time to the second, so two snapshots within the same second get
		// the same name.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "RFImage_" + timeStamp;
		boolean success = false;
		try{
			File rootsd = Environment.getExternalStorageDirectory();
			new File(rootsd.getAbsolutePath() + "/DCIM");
			File f = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + imageFileName + ".jpg");
			FileOutputStream fo = new FileOutputStream(f);
			try {
				fo.write(bytes.toByteArray());
			}
			finally {
				fo.close();
			}
			// The scan broadcast is what makes the new file show up in media browsers.
			mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
											   Uri.fromFile(f)));
			executeMatchingActions("save-snapshot-finished");
			success = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			executeMatchingActions("save-snapshot-failed");
			success = false;
		}

		return success;
	}

	/**
	 * Returns the widget's top-left corner in the layout's coordinate space. A widget with no
	 * layout pending keeps its current origin; otherwise each axis is placed by absolute position,
	 * alignment or margin, and the layout rect's origin is added at the end.
	 */
	public static CGPoint getWidgetPosition(RFWidget widget,
											CGSize widgetSize,
											CGRect layoutRect) {
		CGPoint widgetPosition;

		if (!widget.fNeedsLayout) {
			//use last known position if no layout pending
			widgetPosition = new CGPoint(widget.getFrame().origin);
		}
		else {
			// Absolute positions apply only to widgets marked absolute and only on an axis whose
			// position is defined; other axes fall through to alignment.
			boolean absolutePositioned =
				widget.layoutInfo.isAbsolute();
			RFWidgetPadding margin = getMarginForWidget(widget,
														layoutRect.size);
			widgetPosition = new CGPoint(CGPointZero);
			// Horizontal choice: "center" gives (layout width - widget width) / 2 with no margins,
			// for example (300 - 100) / 2 = 100; "right" gives width - widget - right margin, 300
			// - 100 - 10 = 190; anything else starts at the left margin.
			if (widget.layoutInfo.leftPositionIsDefined() &&
				absolutePositioned) {
				float leftPosition =
					widget.settings.getSizeSetting("left-position",
												   layoutRect.size.width,
												   0f);
				widgetPosition.x = leftPosition;
			}
			else if (widget.layoutInfo.getHorizontalAlignment().equals("center")) {
				//center horizontally
				widgetPosition.x =
					((layoutRect.size.width - widgetSize.width) *
					 0.5f);
			}
			else if (widget.layoutInfo.getHorizontalAlignment().equals("right")) {
				//align right
				widgetPosition.x =
					layoutRect.size.width - widgetSize.width - margin.right;
			}
			else {
				//default to left
				widgetPosition.x += margin.left;
			}
			// Vertical choice mirrors the horizontal one, using "middle" and "bottom" with the
			// bottom margin and falling back to the top margin.
			if (widget.layoutInfo.topPositionIsDefined() &&
				absolutePositioned) {
				float topPosition =
					widget.settings.getSizeSetting("top-position",
												   layoutRect.size.height,
												   0f);
				widgetPosition.y = topPosition;
			}
			else if (widget.layoutInfo.getVerticalAlignment().equals("middle")) {
				//center vertically
				widgetPosition.y =
					((layoutRect.size.height - widgetSize.height) *
					 0.5f);
			}
			else if (widget.layoutInfo.getVerticalAlignment().equals("bottom")) {
				//align bottom
				widgetPosition.y = layoutRect.size.height - widgetSize.height -
								   margin.bottom;
			}
			else {
				//default to top
				widgetPosition.y += margin.top;
			}
			// Offsetting by the layout origin is how getWidgetFrame's running offset ends up in
			// the final position.
			widgetPosition.x += layoutRect.origin.x;
			widgetPosition.y += layoutRect.origin.y;
		}

		return widgetPosition;
	}

	public static CGSize calculateWidgetRemainingSize(RFWidget widget,
													  CGRect rect,
													  CGSize widgetSize,
													  CGPoint widgetPosition) {

		// For a widget with no layout pending the current frame size is returned and the
		// widgetSize argument is ignored.
		if (!widget.fNeedsLayout) {
			//use last known size if no layout pending
			widgetSize = new CGSize(widget.getFrame().size);
		}
		else {
			// Stretches the height to the bottom of rect: with rect origin y 20 and height 200, a
			// widget at y 120 gets 200 - 120 + 20 = 100. A result of zero or less keeps the
			// previous height.
			if (widget.layoutInfo.fillRemainingHeight) {
				if (widget.layoutInfo.fillRemainingHeight) {
					float remainingHeight = rect.size.height - widgetPosition.y + rect.origin.y;

					if (remainingHeight > 0)
						widgetSize.height = remainingHeight;
				}
			}

			// Same stretch for width, measured to the right edge of rect.
			if (widget.layoutInfo.fillRemainingWidth) {
				float remainingWidth = rect.size.width - widgetPosition.x + rect.origin.x;

				if (remainingWidth > 0)
					widgetSize.width = remainingWidth;
			}
		}
		return widgetSize;
	}

	/**
	 * Computes one child's frame in the current flow and the offset at which the next child
	 * starts. Horizontal layouts advance along x for non-absolute children; vertical layouts and
	 * absolute children advance along y. fixOffset advances by at least the layout rect's extent,
	 * and allowOffAxisAlignment keeps the full cross-axis space for alignment instead of shrinking
	 * it to the widget.
	 */
	public RFFrameWithOffset getWidgetFrame(RFWidget widget,
											CGRect layoutRect,
											float offset,
											float defaultFollowMargin,
											boolean fixOffset,
											boolean allowOffAxisAlignment) {

		CGPoint widgetPosition;
		CGSize widgetSize;
		RFWidgetPadding widgetMargin;
		float nextOffset;
		CGRect horizLayoutRect;
		CGRect vertLayoutRect;

		widgetSize = new CGSize(CGSizeZero);
		widgetPosition = new CGPoint(CGPointZero);

		// Margins are resolved against the full layout rect, not the shifted per-widget rect.
		widgetMargin = getMarginForWidget(widget, layoutRect.size);

		if (!isVertical() &&	//is it horizontal?
			!widget.layoutInfo.isAbsolute()) //is it not absolute?
		{
			// The child's slot starts at the running offset; when the slot is not fixed and the
			// child's width is open, it is offered FLT_MAX so its width comes from its content
			// rather than the parent.
			horizLayoutRect =
				new CGRect(CGRectMake(layoutRect.origin.x + offset,
						   				   layoutRect.origin.y,
						   				   (!fixOffset && !widget.layoutInfo.widthIsDefined()) ?
						    							   FLT_MAX :
									  					   layoutRect.size.width,
										   layoutRect.size.height));

			// A copy is passed because getWidgetSize writes into its size argument.
			widgetSize = getWidgetSize(widget, new CGSize(horizLayoutRect.size));

			//don't expand height of non-fixed-offset (i.e. full of slop) elements
			if (!allowOffAxisAlignment)
			{
				// Without off-axis alignment the slot height shrinks to the widget, so a vertical
				// alignment setting has no room to act.
				horizLayoutRect.size.height = widgetSize.height;
			}

			//don't expand width of non-fixed-offset (i.e. full of slop) elements
			if (!fixOffset)
			{
				horizLayoutRect.size.width = widgetSize.width;
			}

			//don't grow beyond width of parent when width is not defined
			if (widgetSize.width >= FLT_MAX)
			{
				// Stops an unbounded width from leaking out: a width that reached the FLT_MAX
				// sentinel is clamped to the real layout width.
				widgetSize.width = layoutRect.size.width;
				horizLayoutRect.size.width = layoutRect.size.width;
			}

			// Position is computed in the narrowed slot, then size may be stretched toward the
			// edge of the full layout rect.
			widgetPosition =
				getWidgetPosition(widget,
								  new CGSize(widgetSize),
								  new CGRect(horizLayoutRect));

			widgetSize =
				calculateWidgetRemainingSize(widget,
											 new CGRect(layoutRect),
											 new CGSize(widgetSize),
											 new CGPoint(widgetPosition));

			// Next offset for a horizontal flow: starting at 10 with margins 5 and 5 and a 40-wide
			// widget gives 10 + 5 + 40 + 5 = 60; with fixOffset and a 50-wide slot it gives 10 + 5
			// + max(50, 40) + 5 = 70.
			nextOffset = fixOffset ?
						 offset +
						 (widgetMargin.left +
						  Math.max(layoutRect.size.width, widgetSize.width) +
						  widgetMargin.right) :
						 offset +
						 (widgetMargin.left +
						  widgetSize.width +
						  widgetMargin.right);
		}
		else {
			// Vertical slot: shifted down by the running offset but still given the full layout
			// height.
			vertLayoutRect = new CGRect(CGRectMake(layoutRect.origin.x,
																layoutRect.origin.y + offset,
																layoutRect.size.width,
																layoutRect.size.height));

			widgetSize = getWidgetSize(widget, new CGSize(vertLayoutRect.size));

			//don't expand width of non-fixed-offset elements
			//unless the views have absolute positions
			if (!allowOffAxisAlignment &&
				!(widget.layoutInfo.isAbsolute())) {
				// Absolute children keep the full slot on both axes so their alignment and
				// position settings work against the whole area.
				vertLayoutRect.size.width = widgetSize.width;
			}

			//don't expand height of non-fixed-offset elements
			//unless the views have absolute positions
			if (!fixOffset &&
				!(widget.layoutInfo.isAbsolute())) {
				vertLayoutRect.size.height = widgetSize.height;
			}
			// As in the horizontal branch, position comes from the narrowed slot and
			// remaining-size stretching from the full rect.
			widgetPosition = getWidgetPosition(widget,
											   new CGSize(widgetSize),
											   new CGRect(vertLayoutRect));
			widgetSize =
				calculateWidgetRemainingSize(widget,
											 new CGRect(layoutRect),
											 new CGSize(widgetSize),
											 new CGPoint(widgetPosition));
			// Only in vertical flow: a child without either margin setting is followed by the
			// default spacing instead of its resolved bottom margin.
			if (!widget.
				settings.
				settingExists("margin") &&
				!widget.
				settings.
				settingExists("bottom-margin")) {
				widgetMargin.bottom = defaultFollowMargin;
			}

			// Same advance rule as the horizontal branch on the y axis, using top and bottom
			// margins.
			nextOffset = fixOffset ?
						 offset +
						 (widgetMargin.top +
						  Math.max(layoutRect.size.height, widgetSize.height) +
						  widgetMargin.bottom) :
						 offset +
						 (widgetMargin.top +
						  widgetSize.height +
						  widgetMargin.bottom);
		}
		// The returned frame is a new rect, so callers may keep it as a child's layoutRect without
		// it being shared.
		RFFrameWithOffset rectAndOffset = new RFFrameWithOffset();

		rectAndOffset.setFrame(CGRectMake(widgetPosition.x, widgetPosition.y, widgetSize.width, widgetSize.height));
		rectAndOffset.offset = nextOffset;

		return rectAndOffset;
	} /* getWidgetFrame() */

	// ----------------------------------------
	// Method: getPreferredSizeForLayoutSize
	// ----------------------------------------
	public CGSize getPreferredSizeForLayoutSize(CGSize layoutSize) {
		// Estimates this layout's size for a given offered size without assigning frames: it
		// starts from any defined width and height and grows them to the right and bottom edges of
		// each visible child allowed to push its parent's bounds, then rounds both to whole units.
		CGSize returnSize;
		float unclaimedWidth;
		int   totalUnclaimedWidgets = 0;
		float equalUnclaimedWidth = 0f;
		RFFrameWithOffset frameAndOffset;
		float currentOffset = 0.0f;
		float dummyOffset;
		CGRect widgetFrame;
		boolean processEqualHorizontalLayout = false;
		RFWidgetPadding padding;

		returnSize = new CGSize(CGSizeZero);
		// An open dimension starts at 0 and is set purely by the children's extents.
		if (( layoutInfo.widthIsDefined()  ))
		{
			returnSize.width = settings.getSizeSetting("width",  layoutSize.width,  0f);
		}
		if (( layoutInfo.heightIsDefined() ))
		{
			returnSize.height = settings.getSizeSetting("height", layoutSize.height,  0f);
		}
		CGRect relativeLayoutRect =
			new CGRect(CGRectMake(0f, 0f, layoutSize.width, layoutSize.height));
		padding = getPaddingForWidget(this, layoutSize);

		// Absolute children are placed in a rect sized by the defined dimensions plus padding,
		// which is zero plus padding on an open axis.
		CGRect absoluteLayoutRect =
			new CGRect(CGRectMake(0f, 0f, returnSize.width + padding.left + padding.right, returnSize.height + padding.top + padding.bottom));

		// Equal sharing applies only to horizontal layouts with a defined width: children with an
		// open width split the width the others leave.
		processEqualHorizontalLayout = !isVertical() &&	//is it horizontal?
									   layoutInfo.widthIsDefined(); //is the width defined?

		unclaimedWidth = relativeLayoutRect.size.width;

		// Hidden and absolute children take no share, and every other child's width setting is
		// subtracted from the width to share.
		if (processEqualHorizontalLayout) {
			for ( RFWidget widget : getSubwidgets() )
			{
				if (!widget.layoutInfo.isHidden() && !widget.layoutInfo.isAbsolute())
				{
					if (! widget.layoutInfo.widthIsDefined()) totalUnclaimedWidgets++;
					unclaimedWidth -= widget.settings.getSizeSetting("width", relativeLayoutRect.size.width, 0f);
				}
			}
		}

		equalUnclaimedWidth = 0f;
		if(totalUnclaimedWidgets > 0) {
			// Example: 300 wide, one child 100 wide and two with open width whose width settings
			// resolve to 0 leave 200, so each open child gets 100; a negative leftover is clamped
			// to 0.
			equalUnclaimedWidth = Math.max(0f, unclaimedWidth / (float)totalUnclaimedWidgets);
		}

		// Second pass: flowed children advance currentOffset in order, while absolute children
		// always start from offset 0 and never move it.
		for ( RFWidget widget : getSubwidgets() )
		{
			if (!widget.layoutInfo.isHidden()) {
				if (widget.layoutInfo.isAbsolute()) {
					dummyOffset = 0.0f;
					// Off-axis alignment is disabled here, unlike in layoutWidgetContentsInRect,
					// so this estimate uses slots shrunk to each widget.
					frameAndOffset = getWidgetFrame(widget, absoluteLayoutRect, dummyOffset, 0f, false, false);
					widgetFrame = frameAndOffset.getFrame();
					float offset = frameAndOffset.offset;

					// Only children that may push the parent's bounds count toward the result.
					if(widget.layoutInfo.canPushBoundsOfParent())
					{
						float newMaxX = CGRect.getMaxX(widgetFrame);
						float newMaxY = CGRect.getMaxY(widgetFrame);

						returnSize.width = Math.max(newMaxX, returnSize.width);
						returnSize.height = Math.max(newMaxY, returnSize.height);
					}
				}
				else {
					// Open-width children in equal sharing get a slot exactly as wide as their
					// share and a fixed offset, so the next child starts a full share later.
					if (processEqualHorizontalLayout && !widget.layoutInfo.widthIsDefined()) {
						CGRect ehLayoutRect = new CGRect(relativeLayoutRect);
						ehLayoutRect.size.width = equalUnclaimedWidth;
						frameAndOffset = getWidgetFrame(widget, ehLayoutRect, currentOffset, DEFAULT_WIDGET_VERT_SPACING, true,
														false);
						widgetFrame = frameAndOffset.getFrame();
						currentOffset = frameAndOffset.offset;
					}
					else {
						frameAndOffset = getWidgetFrame(widget, relativeLayoutRect, currentOffset, DEFAULT_WIDGET_VERT_SPACING, false,
														false);
						widgetFrame = frameAndOffset.getFrame();
						currentOffset = frameAndOffset.offset;
					}
					if(widget.layoutInfo.canPushBoundsOfParent())	{

						float newMaxX = CGRect.getMaxX(widgetFrame);
						float newMaxY = CGRect.getMaxY(widgetFrame);

						returnSize.width = Math.max(newMaxX, returnSize.width);
						returnSize.height = Math.max(newMaxY, returnSize.height);
					}
				}
			}
		}
		// Rounded to whole units so float noise does not change the reported size.
		returnSize.width = (float)Math.round(returnSize.width);
		returnSize.height = (float)Math.round(returnSize.height);

		return returnSize;
	} /* getPreferredSize() */

	// ----------------------------------------
	// Method: shouldIgnoreWidgetInLayout
	// ----------------------------------------
	public static boolean shouldIgnoreWidgetInLayout(RFWidget widget) {
		// Hidden children are skipped entirely in layout: they get no frame and do not move the
		// running offset.
		return widget.layoutInfo.isHidden();
	}

	// ----------------------------------------
	// Method: layoutWidgetContentsInRect
	// ----------------------------------------
	public void layoutWidgetContentsInRect(CGRect rect) {
		// Assigns frames to every non-hidden child within rect, recurses into each, then sizes the
		// scrollable content. It does nothing unless this widget or its children need layout; rect
		// is the padded interior, while absolute children use the full bounds.
		long t = System.currentTimeMillis();
		long dt;

		if ((fChildrenNeedLayout) || (fNeedsLayout)) {

			// Padding is resolved against this widget's own bounds and used only to pad the
			// content size at the end.
			RFWidgetPadding padding = getPaddingForWidget(this, getBounds().size);
			CGRect relativeLayoutRect = new CGRect(rect);
			CGRect absoluteLayoutRect = new CGRect(getBounds());
			// The current scroll offset is saved before the frame is reset, so it can be restored
			// if scrolling stays enabled.
			CGPoint scrollViewOffset = new CGPoint(getScrollingLayout().contentOffset);

			// may be unnecessary to set scrolling layout's frame like this, should consider replacing with a setContentSize() call
			getScrollingLayout().setFrame(absoluteLayoutRect);

			//TODO: if getContentOffset changes on child, you should apply it to whatever window is
			//getting contentOffset when attaching the child.
			CGPoint maxPoint = new CGPoint(CGPointZero);
			float unclaimedWidth;
			int   totalUnclaimedWidgets = 0;
			float equalUnclaimedWidth = 0f;
			RFFrameWithOffset frameAndOffset;
			float currentOffset = 0.0f;
			float dummyOffset;
			boolean processEqualHorizontalLayout = false;
			boolean addXPaddingToScroll = true;
			boolean addYPaddingToScroll = true;

			int widgetIndex = -1;

			// Same equal-width setup as getPreferredSizeForLayoutSize, computed on the interior
			// rect.
			processEqualHorizontalLayout = !isVertical() &&	//is it horizontal?
											layoutInfo.widthIsDefined(); //is the width defined?

			unclaimedWidth = relativeLayoutRect.size.width;

			if (processEqualHorizontalLayout) {
				for ( RFWidget widget : getSubwidgets() )
				{
					if (!shouldIgnoreWidgetInLayout(widget)) {
						if(!widget.layoutInfo.isAbsolute()) {
							if (! widget.layoutInfo.widthIsDefined()) totalUnclaimedWidgets++;
							unclaimedWidth -= widget.settings.getSizeSetting("width", relativeLayoutRect.size.width, 0f);
						}
					}
				}
			}

			equalUnclaimedWidth = 0f;
			if(totalUnclaimedWidgets > 0) {
				equalUnclaimedWidth = Math.max(0f, unclaimedWidth / (float)totalUnclaimedWidgets);
			}

			dt = System.currentTimeMillis() - t;
			if (dt > 9) {
				Log.d("RF-benchmark-TIME", "layoutWidgetContentsInRect - after sub-widget iteration #1 :: " + getId() + " dt = " + dt);
			}

			for ( RFWidget widget : getSubwidgets() )
			{
				widgetIndex++;

				// A hidden child still advances widgetIndex before it is skipped, so the index
				// follows the child list.
				if (shouldIgnoreWidgetInLayout(widget)) continue;

				if (widget.layoutInfo.isAbsolute()) {
					dummyOffset = 0.0f;
					// Absolute children are placed against the full bounds from offset 0 with
					// off-axis alignment allowed.
					frameAndOffset = getWidgetFrame(widget, absoluteLayoutRect, dummyOffset, 0f, false, true);
					widget.layoutInfo.layoutRect = frameAndOffset.getFrame();
					float offset = frameAndOffset.offset;

					if(widget.layoutInfo.canPushBoundsOfParent())
					{
						float newMaxX = CGRect.getMaxX(widget.layoutInfo.layoutRect);
						float newMaxY = CGRect.getMaxY(widget.layoutInfo.layoutRect);

						// A pushing absolute child that extends past the current maximum turns off
						// the trailing padding on that axis.
						if(newMaxX > maxPoint.x) addXPaddingToScroll = false;
						if(newMaxY > maxPoint.y) addYPaddingToScroll = false;

						maxPoint.x = Math.max(newMaxX, maxPoint.x);
						maxPoint.y = Math.max(newMaxY, maxPoint.y);
					}
				}
				else {
					// Flowed children share currentOffset, so their order in the child list
					// decides where they land.
					if (processEqualHorizontalLayout && !widget.layoutInfo.widthIsDefined()) {
						CGRect ehLayoutRect = new CGRect(relativeLayoutRect);
						ehLayoutRect.size.width = equalUnclaimedWidth;
						frameAndOffset = getWidgetFrame(widget, ehLayoutRect, currentOffset, DEFAULT_WIDGET_VERT_SPACING, true, true);
						widget.layoutInfo.layoutRect = frameAndOffset.getFrame();
						currentOffset = frameAndOffset.offset;
					}
					else {
						frameAndOffset = getWidgetFrame(widget, relativeLayoutRect, currentOffset, DEFAULT_WIDGET_VERT_SPACING, false, true);
						widget.layoutInfo.layoutRect = frameAndOffset.getFrame();
						currentOffset = frameAndOffset.offset;
					}

					// Float children do not grow the content size even when they could push
					// bounds.
					if(widget.layoutInfo.canPushBoundsOfParent()
							&& !widget.layoutInfo.isFloat()) {

						float newMaxX = CGRect.getMaxX(widget.layoutInfo.layoutRect);
						float newMaxY = CGRect.getMaxY(widget.layoutInfo.layoutRect);

						// A flowed child that extends past the maximum turns the trailing padding
						// back on, so padding is added only when the farthest edge on an axis was
						// last raised by a flowed child.
						if(newMaxX > maxPoint.x) addXPaddingToScroll = true;
						if(newMaxY > maxPoint.y) addYPaddingToScroll = true;

						maxPoint.x = Math.max(newMaxX, maxPoint.x);
						maxPoint.y = Math.max(newMaxY, maxPoint.y);
					}
				}
				// Only a frame with nonzero width and height updates the hidden flag, copying
				// layoutInfo.isHidden(), which is false here because hidden children were skipped
				// above.
				if ((widget.layoutInfo.layoutRect.size.width != 0) &&
					(widget.layoutInfo.layoutRect.size.height != 0)) {
					widget.setHidden(widget.layoutInfo.isHidden());
				}
				if( ! widget.isHidden()) {
					// The child's frame is set before recursing, since the child's bounds come
					// from its frame and give the interior rect passed down.
					widget.setFrame(new CGRect(widget.layoutInfo.layoutRect));
					// The interior rect is made integral with CGRectIntegral before it is used for
					// the child's own layout.
					widget.layoutWidgetContentsInRect(
						(CGRect.CGRectIntegral(
							getInternalLayoutRectForWidget(
								widget,
								new CGRect(widget.getBounds())))));
					widget.layoutInfo.hasSeenLayout = true;
				}

				//Note: offset is defined in terms of parent/container coordinates
			}
			//Set the content size of this layout
			CGSize contentSize = new CGSize(getBounds().size);

			//Calculate content size for scrolling
			if ( mEnableVerticalScroll ) {
				// With vertical scrolling on, the content height becomes the children's bottom
				// extent, so it can be smaller than the bounds; padding is added only when it
				// exceeds the scrolling layout's height. With scrolling off the content keeps the
				// bounds height.
				contentSize.height = maxPoint.y;
				if(addYPaddingToScroll) {
					if (contentSize.height  > getScrollingLayout().getBounds().size.height) {
						contentSize.height += padding.bottom;
					}
				}
			}

			if ( mEnableHorizontalScroll ) {
				// Width counterpart: extents 500 wide in a 300-wide layout with right padding 10
				// give a content width of 510 when the padding flag is set.
				contentSize.width = maxPoint.x;
				if(addXPaddingToScroll) {
					if (contentSize.width > getScrollingLayout().getBounds().size.width) {
						contentSize.width += padding.right;
					}
				}
			}

			// Zoom or content larger than the container's frame wraps the view if needed, enables
			// scrolling and restores the saved offset; otherwise scrolling is turned off and the
			// offset goes back to the origin.
			if ( mEnableZoom || contentSize.bigger(getContainerFrameAndBounds().getFrame().size) ) {
				if ( ! hasScrollingLayout() ) createFrameParent();
				getScrollingLayout().scrollEnabled = true;
				getScrollingLayout().contentOffset = scrollViewOffset;

			}
			else {
				getScrollingLayout().contentOffset = CGPointZero;
				getScrollingLayout().scrollEnabled = false;
			}


			// The overlay covers the larger of the visible bounds and the content on each axis, so
			// floats can sit anywhere in the scrolled area.
			setFloatLayoutFrame(
				CGRectMake(0f,
								   0f,
								   Math.max(getBounds().size.width, contentSize.width),
								   Math.max(getBounds().size.height, contentSize.height)));

			// The content size is set last, after all child frames, since it depends on their
			// extents.
			getScrollingLayout().setContentSize(contentSize);

			dt = System.currentTimeMillis() - t;
			if (dt > 9) {
				String s = "";
				if(getParent() != null) s = " - parent=" + getParent().getId();
				Log.d("RF-benchmark-TIME", "layoutWidgetContentsInRect - complete :: id=" + getId() + s + " - dt= " + dt + " ms");
			}
		}
	} //layoutWidgetContentsInRect()

	// ----------------------------------------
	// RFLayoutWidget.toXML
	// ----------------------------------------
	public String toXML(int indent,
						 boolean evalShortcodes)
	{

		// Produces an element named after mName holding the set tags, then computed properties
		// that were not set, then actions and child widgets, each nested one indent level deeper.
		StringBuffer sb = new StringBuffer();

		// The id attribute is written with no escaping, so it appears in the output exactly as
		// getId returns it.
		sb.append(StringUtil.indent(indent) + "<" + mName + " id=\""+getId()+"\">\n");

		// append set properties
		sb.append(TagValue.toXML(mTagValues, indent+1, evalShortcodes));

		// append computed properties that have not been set
		List<TagValue> tagValueList = toTagValues();
		Iterator<TagValue> iterProp = tagValueList.iterator();
		while(iterProp.hasNext()) {
			TagValue tagValue = iterProp.next();
			// Computed properties are written only when no tag with the same name was set, so set
			// values take precedence and nothing is written twice.
			if (TagValue.find(tagValue.mTag, mTagValues) == null) {
				sb.append(StringUtil.indent(indent+1) + tagValue.toXML(evalShortcodes) + "\n");
			}
		}

		// append actions
		if(!mActionList.isEmpty()) {
			sb.append(StringUtil.indent(indent+1) + "<actions>\n");
			Iterator<RFAction> iterAction = mActionList.iterator();
			while (iterAction.hasNext()) {
				RFAction action;

				action = iterAction.next();
				sb.append(action.toXML(indent+2, evalShortcodes));
			}
			sb.append(StringUtil.indent(indent+1) + "</actions>\n");
		}

		// The widgets element is written even when there are no children, giving an empty block.
		sb.append(StringUtil.indent(indent+1) + "<widgets>\n");
		// put children in XML string
		for ( RFWidget child : getSubwidgets() )
		{
			sb.append(child.toXML(indent+2, evalShortcodes));
		}
		sb.append(StringUtil.indent(indent+1) + "</widgets>\n");

		sb.append(StringUtil.indent(indent) + "</"+mName+">\n");
		return sb.toString();
	}

	// ----------------------------------------
	// Class: RFFrameWithOffset
	// ----------------------------------------
	public class RFFrameWithOffset {
		/**
		 * The child's frame in the parent's coordinate space.
		 */
		public CGRect frame;
		/**
		 * The offset along the flow axis at which the next sibling starts.
		 */
		public float offset;

		public RFFrameWithOffset() {

			frame = new CGRect(0f, 0f, 0f, 0f);
			offset = 0f;
		}

		public CGRect getFrame() {
			return frame;
		}

		public void setFrame(CGRect frame) {
			this.frame = frame;
		}

		/**
		 * The double overload narrows the offset to float; the frame values go to CGRect's double
		 * constructor.
		 */
		public RFFrameWithOffset(double x, double y, double w, double h, double offset) {
			frame = new CGRect(x, y, w, h);
			this.offset = (float)offset;
		}

		public RFFrameWithOffset(float x, float y, float w, float h, float offset) {
			frame = new CGRect(x, y, w, h);
			this.offset = offset;
		}
	}
}
