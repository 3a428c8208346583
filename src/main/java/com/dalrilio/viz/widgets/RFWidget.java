/*
 * Defines the base widget that binds a set of tag/value properties to an Android view and to the
 * layout engine. setPropertiesInternal consumes the tags it recognises, updating the view, the
 * layout info and the cached settings strings, and returns the rest for callers to handle. Layout
 * runs through dirty flags set over container subtrees, then setFrame/applyFrameSizing to size and
 * measure the view, then applyLayout to position it. Background images come from embedded assets,
 * the bitmap cache or a network download that finishes in a handler and is applied on the UI
 * thread. Upward walks over parent links serve action lookup, refresh, unique naming and form
 * validation.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsoluteLayout;

import com.dalrilio.viz.BackgroundHandler;
import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFConstants;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFObjectFactory;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.actions.SetPropertyRunnable;
import com.dalrilio.viz.cache.CacheInputStream;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFMapActivityException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFGestureListenerInterface;
import com.dalrilio.viz.interfaces.RFObjectMethod;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.listeners.RFGestureListener;
import com.dalrilio.viz.listeners.WidgetOnTouchListener;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.shortcode.RFAppShortcode;
import com.dalrilio.viz.shortcode.RFSessionShortcode;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFView;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.NodeList;

/**
 * Base widget. It keeps two child structures: mChildList, filled by setParent/addChild and used
 * for naming and validation, and the container's getSubwidgets, used by layout flags, touch
 * propagation and realization.
 */
public class RFWidget extends RFObject implements RFGestureListenerInterface {
	protected static final String TAG = "RFWidget";
	protected static final String TAG2 = "RFLayoutRules";
	protected View mView;
	/**
	 * Upward link used by every parent walk in this class; it is set without touching the parent's
	 * child list when setParentButNotChild is used.
	 */
	protected RFWidget mTemporaryParent = null;
	/**
	 * Stays -1 until setChildIndex assigns a position.
	 */
	protected int mTemporaryChildIndex = -1;
	protected boolean mUsed = false;
	protected OnTouchListener mOnTouchListener = null;
	protected int mBackgroundColor = 0;
	protected int mBorderColor = 0; // default to no border
	protected int mBorderWidth = 0;
	protected int mBorderRadius = 0;
	protected boolean mVisible = true;
	protected int mAlpha = 255;
	/**
	 * Cleared by executeAppearedHandlers so the "first-appeared" actions run at most once per
	 * widget.
	 */
	protected boolean mfFirstDraw = true;
	protected boolean mfFirstSetProperties = true;
	/**
	 * Set by the first setPropertiesInternal call; executeAppearedHandlers fires nothing until it
	 * is true.
	 */
	protected boolean mPropertiesSet = false;
	/**
	 * One of "relative", "float" or "absolute"; isAbsolutePositioned treats "float" as absolute
	 * too.
	 */
	protected String mLayoutType = "relative";
	public boolean mNotifyParentOfLayoutChanges = true;
	protected String mHorizontalAlignment = "left";
	protected String mVerticalAlignment = "top";
	protected boolean mfIncludeInParentAutosize = true;
	protected boolean mEnabled = true;
	protected boolean mfAllowLandscapeOrientation = true;
	protected boolean mfAllowPortraitOrientation = true;
	/**
	 * Logical children registered through setParent/addChild; getChildIterator,
	 * getChildIndexOfType, findIndexedChildOfType and processFormValidation read this list, not
	 * the Android view children.
	 */
	protected List<RFWidget> mChildList = new ArrayList<RFWidget>();
	protected String mBackgroundImageName = null;
	protected String mArea = null;
	/**
	 * Set by setFrame when a new frame is applied; read by shouldResizeParent and cleared at the
	 * end of setLayoutFlagResize, so each resize escalates the layout flag at most once.
	 */
	protected boolean fResizedWidget = false;
	/**
	 * Reset to false whenever a background load starts; the download handler and
	 * SetBackgroundRunnable both check it before touching the view.
	 */
	protected boolean mfCancelDownload = false;
	protected boolean mfUserWidget = false;
	/**
	 * Scale and pivot are only stored and returned here; setScaleAndPivot replaces both together.
	 */
	protected CGPoint mScale = new CGPoint(1.0f, 1.0f);
	protected CGPoint mPivot = new CGPoint(0.0f, 0.0f);
	protected boolean mfIsRequired = false;
	protected String mValidationErrorMessage = null;
	public RFGestureListener mGestureListener = null;

	public RFSettings settings;
	public RFLayoutInfo layoutInfo;

	protected CGRect mBounds; // implicit origin at 0,0, otherwise same as mFrame
	protected CGRect mFrame; // frame rect relative to parent
	protected CGRect mPreviousFrame;
	public boolean fNeedsLayout; // flag indicates if layout of the subtree containing
									// this widget needs to be rerun
	public boolean fChildrenNeedLayout; // flag indicates if this widget intersects with any
										// widgets that have the NeedsLayout flag set

	public RFWidget(Activity activity, String widgetClassName) {
		// This constructor leaves mView null until createView or setView runs. It also seeds the
		// default tags for visible and alpha and marks the widget as needing layout.
		super(activity, widgetClassName);
		settings = new RFSettings(this);
		layoutInfo = new RFLayoutInfo(this);
		mBounds = new CGRect(0, 0, 100, 100);
		mFrame = new CGRect(0, 0, 100, 100);
		mVisible = true;
		mDefaultTagValues.add(new TagValue("visible", "YES"));
		mDefaultTagValues.add(new TagValue("alpha", "1.0"));

		// In layout-debugging mode every widget gets a one-pixel border so its frame shows on
		// screen.
		if (Config.getLayoutDebugging())
			mBorderWidth = 1;

		fNeedsLayout = true;
	}

	/**
	 * Unlike the other constructor, this one adds no default tags and leaves fNeedsLayout at
	 * Java's default of false; when fCreateView is set, the view exists before settings and
	 * layoutInfo are built.
	 */
	public RFWidget(Activity activity, boolean fCreateView, String widgetClassName) {
		super(activity, widgetClassName);

		if (fCreateView)
			createView(activity);

		settings = new RFSettings(this);

		layoutInfo = new RFLayoutInfo(this);
		mBounds = new CGRect(0, 0, 100, 100);
		mFrame = new CGRect(0, 0, 100, 100);
		mVisible = true;

		if (Config.getLayoutDebugging())
			mBorderWidth = 1;
	}

	/**
	 * Puts padding, colours, border, visibility, alpha and alignment back to their defaults.
	 * Passing 1f to applyAlphaToView makes the view VISIBLE again unless it is GONE.
	 */
	public void init() {
		layoutInfo.leftPadding = 0;
		layoutInfo.topPadding = 0;
		layoutInfo.rightPadding = 0;
		layoutInfo.bottomPadding = 0;
		mBackgroundColor = 0;
		mBorderColor = 0;
		mBorderWidth = 0;
		mBorderRadius = 0;
		mVisible = true;
		mAlpha = 255;
		applyAlphaToView(1f);

		if (mView != null)
			mView.setBackgroundColor(mBackgroundColor);

		// Clears the stored image name, then recycles whatever bitmap drawable is on the view, so
		// a later "background-image" tag with the same name loads again.
		if (mBackgroundImageName != null) {
			mBackgroundImageName = null;
			recycleThisBitmap();
		}

		mHorizontalAlignment = "left";
		mVerticalAlignment = "top";
		mLayoutType = "relative";
	}

	/**
	 * Only a relatively positioned widget that can push its parent's bounds can shift its
	 * siblings; setLayoutFlagResize and getSizedAncestor use this to decide how far up a resize
	 * must travel.
	 */
	public boolean mayAffectSiblings() {
		boolean fResult;

		fResult = layoutInfo.canPushBoundsOfParent() && layoutInfo.isRelative();
		return fResult;
	}

	public void setLayoutFlagResize(boolean fValue) {
		setLayoutFlagResize(fValue, null);
	}

	/**
	 * True only after setFrame applied a new frame to a widget in relative layout.
	 */
	public boolean shouldResizeParent() {
		boolean fShouldResize = (isRelativePositioned() && fResizedWidget);
		return fShouldResize;
	}

	/**
	 * Picks which subtree to mark dirty. If this widget does not auto-resize and none of the given
	 * tags is a layout tag, only its own subtree is flagged. Otherwise it climbs while each parent
	 * auto-resizes and the current child can affect siblings. For example, with A > B > C, where C
	 * was resized and is relative, B auto-resizes and A does not: the walk moves to B, stops at A,
	 * and flags A's whole subtree.
	 */
	public void setLayoutFlagResize(boolean fValue, List<TagValue> tagValueList) {
		// if the layout flag indicates a resize of the widget and resizing the widget
		// changes layout tagValueList, then set the layout flag on the widget's ancestor too
		if (!doesResize()
				&& (tagValueList == null || TagValue.findAny(RFConstants.LAYOUT_TAGS, tagValueList) == null))
			setLayoutFlag(fValue);
		else {

			RFWidget rfChild = this;
			RFWidget rfParent = getParent();

			// A root widget has nothing to escalate to, so it flags itself.
			if (rfParent == null)
				setLayoutFlag(fValue);
			else {
				while (rfParent != null && rfParent.doesResize() && rfChild.mayAffectSiblings()
						&& shouldResizeParent()) {
					rfChild = rfParent;
					rfParent = rfParent.getParent();
				}

				// The first parent that stopped the climb is flagged when this widget grew its
				// parent; otherwise the highest child reached is flagged.
				if (rfParent != null && shouldResizeParent())
					rfParent.setLayoutFlag(fValue);
				else
					rfChild.setLayoutFlag(fValue);
			}
		}
		// Consumes the resize notice so a later call without a new setFrame does not escalate
		// again.
		fResizedWidget = false;
	}

	/**
	 * Recurses through getSubwidgets, so setting the flag on a container marks every descendant; a
	 * non-container only sets its own flag.
	 */
	public void setLayoutFlag(boolean fValue) {
		fNeedsLayout = fValue;

		if (this instanceof RFWidgetContainer) {
			RFWidgetContainer rfContainer = (RFWidgetContainer) this;
			RFWidget[] rfChildList = rfContainer.getSubwidgets();
			if (rfChildList != null) {
				for (RFWidget rfChild : rfChildList)
					rfChild.setLayoutFlag(fValue);
			}
		}
	}

	/**
	 * Post-order pass that recomputes fChildrenNeedLayout across the whole tree. A container
	 * returns whether any descendant needs layout, without counting its own fNeedsLayout; a leaf
	 * returns its own flag.
	 */
	public boolean setChildLayoutFlag() {
		boolean fNeedCanvasLayout;
		fChildrenNeedLayout = false;
		if (this instanceof RFWidgetContainer) {
			RFWidgetContainer rfContainer = (RFWidgetContainer) this;
			RFWidget rfChildList[] = rfContainer.getSubwidgets();
			if (rfChildList != null) {
				for (RFWidget rfChild : rfChildList) {

					// The recursive call sits on the left of the ||, so it runs for every child
					// even after one dirty child is found, and every subtree's flag is refreshed.
					if (rfChild.setChildLayoutFlag() || rfChild.fNeedsLayout)
						fChildrenNeedLayout = true;
				}
			}
			fNeedCanvasLayout = fChildrenNeedLayout;
		} else
			fNeedCanvasLayout = fNeedsLayout;

		return fNeedCanvasLayout;

	}

	/**
	 * Clears fChildrenNeedLayout over the subtree but leaves each fNeedsLayout as it is.
	 */
	public void clearChildLayoutFlag() {
		fChildrenNeedLayout = false;
		if (this instanceof RFWidgetContainer) {
			RFWidgetContainer rfContainer = (RFWidgetContainer) this;
			RFWidget rfChildList[] = rfContainer.getSubwidgets();
			if (rfChildList != null) {
				for (RFWidget rfChild : rfChildList)
					rfChild.clearChildLayoutFlag();
			}
		}

	}

	/**
	 * Wraps the widget in an RFView, which is handed this widget; any view set earlier is
	 * replaced.
	 */
	public void createView(Context context) {
		mView = new RFView(this, context);
	}

	public void setView(View view) {
		mView = view;
	}

	/**
	 * @return the mView
	 */
	public View getView() {
		return mView;
	}

	/**
	 * Only the upward link is set: the parent's mChildList does not gain this widget, so naming
	 * and validation from the parent will not find it.
	 */
	public void setParentButNotChild(RFWidget parent) {
		mTemporaryParent = parent;
	}

	/**
	 * The parent must be non-null. addChild does not check for duplicates, so calling this twice
	 * with the same parent lists the child twice.
	 */
	public void setParent(RFWidget parent) {
		mTemporaryParent = parent;
		parent.addChild(this);
	}

	public void addChild(RFWidget child) {
		if (mChildList == null)
			mChildList = new ArrayList<RFWidget>();

		mChildList.add(child);
	}

	public void removeChild(RFWidget rfChild) {
		if (mChildList != null)
			mChildList.remove(rfChild);
	}

	/**
	 * Returns a live iterator over mChildList; removing through it changes the list itself.
	 */
	public Iterator<RFWidget> getChildIterator() {
		return mChildList.iterator();
	}

	public void setArea(String name) {
		mArea = name;
	}

	public String getArea() {
		return mArea;
	}

	// this is an editor function that indicates that this widget is currently a user
	// widget
	public void setUserWidget(boolean f) {
		mfUserWidget = f;
	}

	public boolean getUserWidget() {
		return mfUserWidget;
	}

	/**
	 * With fCallerScope the search starts at the parent, so the widget itself is skipped. It
	 * returns the nearest ancestor marked as a user widget, cast to RFUserWidget, or null.
	 */
	public RFUserWidget findParentUserWidget(boolean fCallerScope) {
		RFWidget rfWidget = this;

		if (fCallerScope)
			rfWidget = getParent();

		while (rfWidget != null) {
			if (rfWidget.mfUserWidget)
				return (RFUserWidget) rfWidget;
			rfWidget = rfWidget.mTemporaryParent;
		}
		return null;
	}

	/**
	 * Each child is attached through setParent, so it is added to this widget's mChildList and
	 * tagged with the same area name.
	 */
	public void addChildren(List<RFWidget> childList, String areaName) {
		for (RFWidget child : childList) {
			child.setParent(this);
			child.setArea(areaName);
		}
	}

	public void setChildIndex(int index) {
		mTemporaryChildIndex = index;
	}

	public int getChildIndex() {
		return mTemporaryChildIndex;
	}

	public boolean getUsed() {
		return mUsed;
	}

	public void setUsed(boolean used) {
		mUsed = used;
	}

	/**
	 * Counts children of the Android view, not of mChildList; a view that is not a ViewGroup, or a
	 * null view, gives 0.
	 */
	public int getNumChildren() {
		if (mView instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) mView;
			return vg.getChildCount();
		} else
			return 0;
	}

	/**
	 * Requires mView to be a ViewGroup whose child at i implements RFWidgetHolder; anything else
	 * throws ClassCastException.
	 */
	public RFWidget getChildWidget(int i) {
		ViewGroup vg = (ViewGroup) mView;
		View view = vg.getChildAt(i);
		return ((RFWidgetHolder) view).getWidget();
	}

	/**
	 * @return the Border Width
	 */
	public int getBorderWidth() {
		// Layout debugging forces width 1 whatever border-width was set.
		return Config.getLayoutDebugging() ? 1 : mBorderWidth;
	}

	/**
	 * @return the Border Radius
	 */
	public int getBorderRadius() {
		return mBorderRadius;
	}

	/**
	 * @return the Border Color
	 */
	public int getBorderColor() {
		// In debugging mode the colour shows visibility: red when VISIBLE, blue when INVISIBLE or
		// GONE.
		if (Config.getLayoutDebugging())
			return (mView.getVisibility() == View.VISIBLE ? Color.RED : Color.BLUE);
		else
			return mBorderColor;
	}

	/**
	 * @return the Background Color
	 */
	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public RFWidget getParent() {
		return mTemporaryParent;
	}

	public CGRect getBounds() {
		return mBounds;
	}

	// These methods are used to mark widgets only relevant in portrait or landscape mode
	public boolean allowLandscapeOrientation() {
		return mfAllowLandscapeOrientation;
	}

	public boolean allowPortraitOrientation() {
		return mfAllowPortraitOrientation;
	}

	/**
	 * Fills in the current value of each recognised tag on the given TagValue objects themselves
	 * and returns a new list holding only the unrecognised ones. Composite "padding" and "margin"
	 * report the left side only. Alpha is turned back into a fraction: mAlpha 127 gives
	 * "0.49803922". "visible" and "enabled" are read from the view, so mView must exist when
	 * either is asked for.
	 */
	public List<TagValue> getPropertiesInternal(List<TagValue> tagValueList) {
		ArrayList<TagValue> unprocessedTagValues = new ArrayList<TagValue>();
		for (int iProp = 0; iProp < tagValueList.size(); iProp++) {
			TagValue tagValue = tagValueList.get(iProp);

			if (tagValue.mTag.equals("id")) {
				tagValue.mValue = mID;
			} else if (tagValue.mTag.equals("widget-id")) {
				tagValue.mValue = mID;
			} else if (tagValue.mTag.equals("visible")) {
				if (mView.getVisibility() == View.VISIBLE)
					tagValue.mValue = "YES";
				else
					tagValue.mValue = "NO";
			} else if (tagValue.mTag.equals("enabled")) {
				boolean enabled = mView.isEnabled();
				tagValue.mValue = Utility.toYesNo(enabled);
			} else if (tagValue.mTag.equals("padding")) {
				tagValue.mValue = settings.mPaddingLeft;
			} else if (tagValue.mTag.equals("left-padding")) {
				tagValue.mValue = settings.mPaddingLeft;
			} else if (tagValue.mTag.equals("right-padding")) {
				tagValue.mValue = settings.mPaddingRight;
			} else if (tagValue.mTag.equals("top-padding")) {
				tagValue.mValue = settings.mPaddingTop;
			} else if (tagValue.mTag.equals("bottom-padding")) {
				tagValue.mValue = settings.mPaddingBottom;
			} else if (tagValue.mTag.equals("margin")) {
				tagValue.mValue = settings.mMarginLeft;
			} else if (tagValue.mTag.equals("left-margin")) {
				tagValue.mValue = settings.mMarginLeft;
			} else if (tagValue.mTag.equals("top-margin")) {
				tagValue.mValue = settings.mMarginTop;
			} else if (tagValue.mTag.equals("right-margin")) {
				tagValue.mValue = settings.mMarginRight;
			} else if (tagValue.mTag.equals("bottom-margin")) {
				tagValue.mValue = settings.mMarginBottom;
			} else if (tagValue.mTag.equals("vertical-alignment")) {
				tagValue.mValue = mVerticalAlignment;
			} else if (tagValue.mTag.equals("horizontal-alignment")) {
				tagValue.mValue = mHorizontalAlignment;
			} else if (tagValue.mTag.equals("include-in-parent-autosize")) {
				tagValue.mValue = Utility.toYesNo(mfIncludeInParentAutosize);
			} else if (tagValue.mTag.equals("alpha")) {
				tagValue.mValue = Float.toString(mAlpha / 255.0f);
			} else if (tagValue.mTag.equals("background-color")) {
				tagValue.mValue = Utility.toColorHexValue(mBackgroundColor);
			} else if (tagValue.mTag.equals("border-color")) {
				tagValue.mValue = Utility.toColorHexValue(mBorderColor);
			} else if (tagValue.mTag.equals("background-image")) {
				tagValue.mValue = mBackgroundImageName;
			} else if (tagValue.mTag.equals("layout-type")) {
				// A layout type other than the three known values leaves mValue as it was.
				if (mLayoutType.equals("relative"))
					tagValue.mValue = "relative";
				else if (mLayoutType.equals("float"))
					tagValue.mValue = "float";
				else if (mLayoutType.equals("absolute"))
					tagValue.mValue = "absolute";
			} else if (tagValue.mTag.equals("top-position")) {
				tagValue.mValue = settings.mTop;
			} else if (tagValue.mTag.equals("left-position")) {
				tagValue.mValue = settings.mLeft;
			} else if (tagValue.mTag.equals("width")) {
				tagValue.mValue = settings.mWidth;
			} else if (tagValue.mTag.equals("height")) {
				tagValue.mValue = settings.mHeight;
			} else if (tagValue.mTag.equals("actual-height")) {
				tagValue.mValue = Float.toString(mFrame.size.height);
			} else if (tagValue.mTag.equals("actual-width")) {
				tagValue.mValue = Float.toString(mFrame.size.width);
			} else if (tagValue.mTag.equals("actual-top-position")) {
				tagValue.mValue = Float.toString(mFrame.origin.y);
			} else if (tagValue.mTag.equals("actual-left-position")) {
				tagValue.mValue = Float.toString(mFrame.origin.x);
			} else if (tagValue.mTag.equals("fill-remaining-height")) {
				tagValue.mValue = Utility.toYesNo(layoutInfo.fillRemainingHeight);
			} else if (tagValue.mTag.equals("fill-remaining-width")) {
				tagValue.mValue = Utility.toYesNo(layoutInfo.fillRemainingWidth);
			} else if (tagValue.mTag.equals("allow-landscape-orientation")) {
				tagValue.mValue = Utility.toYesNo(mfAllowLandscapeOrientation);
			} else if (tagValue.mTag.equals("allow-portrait-orientation")) {
				tagValue.mValue = Utility.toYesNo(mfAllowPortraitOrientation);
			} else {
				unprocessedTagValues.add(tagValue);
			}
		}
		return unprocessedTagValues;
	}

	public boolean isHidden() {
		return !mVisible;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	/**
	 * Float widgets count as absolute here, so callers that branch on this function treat both
	 * alike.
	 */
	public boolean isAbsolutePositioned() {
		return (mLayoutType != null && (mLayoutType.equals("absolute") || mLayoutType
				.equals("float")));
	}

	public boolean isFloatPositioned() {
		return (mLayoutType != null ? mLayoutType.equals("float") : false);
	}

	/**
	 * A null layout type counts as relative, matching the "relative" default.
	 */
	public boolean isRelativePositioned() {
		return (mLayoutType != null ? mLayoutType.equals("relative") : true);
	}

	public boolean isIncludeParentAutoSize() {
		return mfIncludeInParentAutosize;
	}
    public int getScrollX(){
        return getView().getScrollX();
    }
    public int getScrollY(){
        return getView().getScrollY();
    }
    /**
     * Scrolls the view's content to the given offsets; setPropertiesInternal routes both
     * scroll-offset tags here.
     */
    public void performManualScroll(int x, int y) {
    	mView.scrollTo(x, y);
    }
	

	// method that sets the internal properties, it must be called from the UI Thread
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, RFSandbox preSandbox)
			throws RFShortcodeException {
		Log.d(this.getClass().getName(), ">>==> setPropertiesInternal" + tagValueList.toString() + " - mScrollingContentView");
		
		// The superclass handles its own tags first and returns the list that is left, which this
		// loop trims further.
		tagValueList = super.setPropertiesInternal(tagValueList, preSandbox);

		if (mfFirstSetProperties) {
			mfFirstSetProperties = false;
		}
		mPropertiesSet = true;

		// The scroll offsets start from the current position, so a tag that sets only one axis
		// keeps the other where it was.
		boolean fScrollChanged = false;
		int dx=0, dy=0;
        if(mView!=null)
        {
        	dx = mView.getScrollX();
        	dy = mView.getScrollY(); 
        }
        
		// Padding and margin go into locals seeded from layoutInfo and are written back after the
		// loop. Tag order therefore decides the result: "padding=10" then "left-padding=4" gives
		// left 4 and the rest 10, while the reverse order gives 10 on all sides.
		int leftPadding = layoutInfo.getLeftPadding();
		int topPadding = layoutInfo.getTopPadding();
		int rightPadding = layoutInfo.getRightPadding();
		int bottomPadding = layoutInfo.getBottomPadding();
		int leftMargin = layoutInfo.getLeftMargin();
		int topMargin = layoutInfo.getTopMargin();
		int rightMargin = layoutInfo.getRightMargin();
		int bottomMargin = layoutInfo.getBottomMargin();

		// loop through the tag values
		for (Iterator<TagValue> iterator = tagValueList.iterator(); iterator.hasNext();) {
			TagValue tagValue = iterator.next();

			// The id is handled even without a view. When it changes, the old id is unregistered
			// from the sandbox before the new one is set and registered; the tag is not removed
			// from the list here.
			if (tagValue.mTag.equals("id")) {
				if ((getId() != null) && (tagValue.mValue != null) && !getId().equals(tagValue.mValue)) {
					preSandbox.removeWidget(getId(), this);
				}
				setId(tagValue.mValue);
				preSandbox.addWidget(this);
			}

			// if the view exists, process view specific properties
			if (hasView()) {
				boolean fHandled = true;
				if (tagValue.mTag.equals("title")) {
					setStringProperty("title", tagValue.mValue);
				} else if (tagValue.mTag.equals("icon")) {
					setStringProperty("icon", tagValue.mValue);
				} else if (tagValue.mTag.equals("visible")) {
					mVisible = Utility.getBoolean(tagValue.mValue);
					applyVisibility(mView, mVisible);
				} else if (tagValue.mTag.equals("enabled")) {
					mEnabled = Utility.getBoolean(tagValue.mValue);
					setEnabled(mEnabled);
				} else if (tagValue.mTag.equals("height")) {
					// The raw height string is stored only when parsing succeeds; for width, top
					// and left positions the string is stored even after a parse failure.
					try {
						layoutInfo.height = Utility.getPercentageValue(tagValue.mValue);
						settings.mHeight = tagValue.mValue;
					} catch (Exception ex) {
						Log.e(TAG, "exception thrown parsing id = " + getId() + tagValue.mTag + " value = (" + tagValue.mValue
								+ ") error = " + ex.getMessage());
					}
				} else if (tagValue.mTag.equals("width")) {
					try {
						layoutInfo.width = Utility.getPercentageValue(tagValue.mValue);
					} catch (Exception ex) {
						Log.e(TAG, "exception thrown parsing id = " + getId() + tagValue.mTag + " value = (" + tagValue.mValue
								+ ") error = " + ex.getMessage());
					}
					settings.mWidth = tagValue.mValue;
				} else if (tagValue.mTag.equals("top-position")) {
					try {
						layoutInfo.topPosition = Utility.getPercentageValue(tagValue.mValue);
					} catch (Exception ex) {
						Log.e(TAG, "exception thrown parsing id = " + getId() + tagValue.mTag + " value = (" + tagValue.mValue
								+ ") error = " + ex.getMessage());
					}
					settings.mTop = tagValue.mValue;
				} else if (tagValue.mTag.equals("left-position")) {
					try {
						layoutInfo.leftPosition = Utility.getPercentageValue(tagValue.mValue);
					} catch (Exception ex) {
						Log.e(TAG, "exception thrown parsing id = " + getId() + tagValue.mTag + " value = (" + tagValue.mValue
								+ ") error = " + ex.getMessage());
					}
					settings.mLeft = tagValue.mValue;
				} else if (tagValue.mTag.equals("padding")) {
					// A value that fails to parse is logged and gives 0 on all four sides, while
					// the settings strings still take the raw value.
					int padding = 0;
					try {
						padding = Utility.getHorizontalValue(tagValue.mValue);
					} catch (Exception ex) {
						Log.e(TAG, "exception thrown parsing id = " + getId() + tagValue.mTag + " value = (" + tagValue.mValue
								+ ") error = " + ex.getMessage());
					}
					leftPadding = padding;
					topPadding = padding;
					rightPadding = padding;
					bottomPadding = padding;
					settings.mPaddingLeft = tagValue.mValue;
					settings.mPaddingTop = tagValue.mValue;
					settings.mPaddingRight = tagValue.mValue;
					settings.mPaddingBottom = tagValue.mValue;
				} else if (tagValue.mTag.equals("left-padding")) {
					try {
						leftPadding = Utility.getHorizontalValue(tagValue.mValue);
					} catch (Exception ex) {
						Log.e(TAG, "exception thrown parsing id = " + getId() + tagValue.mTag + " value = (" + tagValue.mValue
								+ ") error = " + ex.getMessage());
					}
					settings.mPaddingLeft = tagValue.mValue;
				} else if (tagValue.mTag.equals("right-padding")) {
					try {
						rightPadding = Utility.getHorizontalValue(tagValue.mValue);
					} catch (Exception ex) {
						Log.e(TAG, "exception thrown parsing id = " + getId() + tagValue.mTag + " value = (" + tagValue.mValue
								+ ") error = " + ex.getMessage());
					}
					settings.mPaddingRight = tagValue.mValue;
				} else if (tagValue.mTag.equals("top-padding")) {
					try {
						topPadding = Utility.getVerticalValue(tagValue.mValue);
					} catch (Exception ex) {
						Log.e(TAG, "exception thrown parsing id = " + getId() + tagValue.mTag + " value = (" + tagValue.mValue
								+ ") error = " + ex.getMessage());
					}
					settings.mPaddingTop = tagValue.mValue;
				} else if (tagValue.mTag.equals("bottom-padding")) {
					try {
						bottomPadding = Utility.getVerticalValue(tagValue.mValue);
					} catch (Exception ex) {
						Log.e(TAG, "exception thrown parsing id = " + getId() + tagValue.mTag + " value = (" + tagValue.mValue
								+ ") error = " + ex.getMessage());
					}
					settings.mPaddingBottom = tagValue.mValue;
				} else if (tagValue.mTag.equals("margin")) {
					int margin = 0;
					try {
						margin = Utility.getHorizontalValue(tagValue.mValue);
					} catch (Exception ex) {
						Log.e(TAG, "exception thrown parsing id = " + getId() + tagValue.mTag + " value = (" + tagValue.mValue
								+ ") error = " + ex.getMessage());
					}
					leftMargin = margin;
					topMargin = margin;
					rightMargin = margin;
					bottomMargin = margin;
					settings.mMarginLeft = tagValue.mValue;
					settings.mMarginTop = tagValue.mValue;
					settings.mMarginRight = tagValue.mValue;
					settings.mMarginBottom = tagValue.mValue;
				} else if (tagValue.mTag.equals("left-margin")) {
					try {
						leftMargin = Utility.getHorizontalValue(tagValue.mValue);
					} catch (Exception ex) {
						Log.e(TAG, "exception thrown parsing id = " + getId() + tagValue.mTag + " value = (" + tagValue.mValue
								+ ") error = " + ex.getMessage());
					}
					settings.mMarginLeft = tagValue.mValue;
				} else if (tagValue.mTag.equals("top-margin")) {
					try {
						topMargin = Utility.getVerticalValue(tagValue.mValue);
					} catch (Exception ex) {
						Log.e(TAG, "exception thrown parsing id = " + getId() + tagValue.mTag + " value = (" + tagValue.mValue
								+ ") error = " + ex.getMessage());
					}
					settings.mMarginTop = tagValue.mValue;
				} else if (tagValue.mTag.equals("right-margin")) {
					try {
						rightMargin = Utility.getHorizontalValue(tagValue.mValue);
					} catch (Exception ex) {
						Log.e(TAG, "exception thrown parsing id = " + getId() + tagValue.mTag + " value = (" + tagValue.mValue
								+ ") error = " + ex.getMessage());
					}
					settings.mMarginRight = tagValue.mValue;
				} else if (tagValue.mTag.equals("bottom-margin")) {
					try {
						bottomMargin = Utility.getVerticalValue(tagValue.mValue);
					} catch (Exception ex) {
						Log.e(TAG, "exception thrown parsing id = " + getId() + tagValue.mTag + " value = (" + tagValue.mValue
								+ ") error = " + ex.getMessage());
					}
					settings.mMarginBottom = tagValue.mValue;
				} else if (tagValue.mTag.equals("vertical-alignment")) {
					mVerticalAlignment = tagValue.mValue;
				} else if (tagValue.mTag.equals("horizontal-alignment")) {
					mHorizontalAlignment = tagValue.mValue;
				} else if (tagValue.mTag.equals("fill-remaining-width")) {
					layoutInfo.fillRemainingWidth = Utility.getBoolean(tagValue.mValue);
				} else if (tagValue.mTag.equals("fill-remaining-height")) {
					layoutInfo.fillRemainingHeight = Utility.getBoolean(tagValue.mValue);
				} else if (tagValue.mTag.equals("alpha")) {
					try {
						float alpha = Utility.parseFloat(tagValue.mValue);
						mAlpha = applyAlphaToView(alpha);
					} catch (NumberFormatException ex) {
						Log.e(TAG, "in widget " + this.getId() + " Number format exception attempting to parse "
								+ tagValue.toString());
					}
				} else if (tagValue.mTag.equals("background-color")) {
					mBackgroundColor = Utility.getColorHexValue(tagValue.mValue);
					applyBackgroundColor(mBackgroundColor);
				} else if (tagValue.mTag.equals("background-image")) {
					// if the image name has not changed, and it already exists then don't change
					// it
					if (mBackgroundImageName == null || !mBackgroundImageName.equals(tagValue.mValue)) {
						recycleThisBitmap();
						mBackgroundImageName = tagValue.mValue;
						grabBackgroundBitmap(this, tagValue.mValue);
					}
				} else if (tagValue.mTag.equals("border-color")) {
					mBorderColor = Utility.getColorHexValue(tagValue.mValue);
				} else if (tagValue.mTag.equals("border-width")) {
					// Fractional values are truncated, so "2.7" gives a width of 2.
					mBorderWidth = (int) Utility.parseFloat(tagValue.mValue);
				} else if (tagValue.mTag.equals("border-radius")) {
					mBorderRadius = (int) Utility.parseFloat(tagValue.mValue);
				} else if (tagValue.mTag.equals("layout-type")) {
					mLayoutType = tagValue.mValue;
				} else if (tagValue.mTag.equals("vertical-scroll-offset")) {
					// The flag is set before parsing, so a value such as "12.5" that
					// Integer.parseInt rejects still triggers a scroll, using the offset already
					// held.
					fScrollChanged = true;
					try {
						dy = Integer.parseInt(tagValue.mValue);
					} catch (Exception ex) {
						Log.e(TAG, "exception thrown parsing id = " + getId() + tagValue.mTag + " value = (" + tagValue.mValue
								+ ") error = " + ex.getMessage());
					}
				} else if (tagValue.mTag.equals("horizontal-scroll-offset")) {
					Log.d(TAG, ">>==> setPropertiesInternal - HORIZONTAL_SCROLL_OFFSET");
					fScrollChanged = true;
					try {
						dx = Integer.parseInt(tagValue.mValue);						
					} catch (Exception ex) {
						Log.e(TAG, "exception thrown parsing id = " + getId() + tagValue.mTag + " value = (" + tagValue.mValue
								+ ") error = " + ex.getMessage());
					}
					if(fScrollChanged)
						Log.d(TAG, ">>-----b> (fScrollChanged) with x,y of: " + dx + ", " + dy);
				} else if (tagValue.mTag.equals("allow-landscape-orientation")) {
					mfAllowLandscapeOrientation = Utility.getBoolean(tagValue.mValue);
				} else if (tagValue.mTag.equals("allow-portrait-orientation")) {
					mfAllowPortraitOrientation = Utility.getBoolean(tagValue.mValue);
				} else if (tagValue.mTag.equals("include-in-parent-autosize")) {
					mfIncludeInParentAutosize = Utility.getBoolean(tagValue.mValue);
				} else if (tagValue.mTag.equals("required")) {
					mfIsRequired = Utility.getBoolean(tagValue.mValue);
				} else if (tagValue.mTag.equals("validation-error-message")) {
					mValidationErrorMessage = tagValue.mValue;
				} else if (tagValue.mTag.equals("enable-swipe")) {
					// The listener is created only once. Enabling also tells the load view to
					// check for swipes; disabling drops the listener and leaves that load-view
					// flag as it is.
					boolean fEnable = Utility.getBoolean(tagValue.mValue);
					if(fEnable) {
						if (mGestureListener == null) {
							getLoadView().mfNeedsToCheckForSwipes = true;
							mGestureListener = new RFGestureListener(mActivity, this);
						}
					}
					else {
						mGestureListener = null;
					}
				}
				else
					fHandled = false;
		
				// A recognised tag is consumed here, so a subclass never sees it in the returned
				// list.
				if (fHandled)
					iterator.remove();
			}
		}
		// The accumulated padding and margin are committed together, only when a view exists,
		// matching the branch that parsed them.
		if (hasView()) {
			layoutInfo.leftPadding = leftPadding;
			layoutInfo.topPadding = topPadding;
			layoutInfo.rightPadding = rightPadding;
			layoutInfo.bottomPadding = bottomPadding;
			layoutInfo.leftMargin = leftMargin;
			layoutInfo.topMargin = topMargin;
			layoutInfo.rightMargin = rightMargin;
			layoutInfo.bottomMargin = bottomMargin;

			if(fScrollChanged)
				Log.d(TAG, ">>-----0> (fScrollChanged) with x,y of: " + dx + ", " + dy);
			
			// Scrolling happens once, after all tags, so setting both offsets in one call gives a
			// single scroll.
			if(fScrollChanged && hasView())
            {
				Log.d(TAG, ">>-----1> (fScrollChanged && this.hasView()), with x,y of: " + dx + ", " + dy);
            	performManualScroll(dx, dy);
            }
			
			// Shifting the frame by minus its own origin gives the bounds: frame (10, 20, 100, 50)
			// becomes (0, 0, 100, 50).
			mBounds = mFrame.shift(-mFrame.origin.x, -mFrame.origin.y);      
		}
		return tagValueList;
	}

	/**
	 * Hiding uses GONE, so a hidden widget takes no layout space, unlike alpha 0, which makes the
	 * view INVISIBLE.
	 */
	public void applyVisibility(View view, boolean fState) {
		if (fState) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	public void setEnabled(boolean state) {
		mView.setEnabled(state);
	}

	public void applyBackgroundColor(int color) {
		mView.setBackgroundColor(color);
	}

	public int applyAlphaToView(float alpha) {
		return applyAlphaToView(mView, alpha);
	}

	/**
	 * Converts the fraction to 0–255 by truncation: 0.5 gives 127 and 1.0 gives 255. Alpha 0 makes
	 * the view INVISIBLE, and any other value brings it back to VISIBLE unless it is GONE, so
	 * alpha never reveals a widget hidden through "visible". A null view still returns the
	 * converted value.
	 */
	public static int applyAlphaToView(View view, float alpha) {
		int intAlpha = (int) (255 * alpha);
		if (view != null) {
			Drawable backgroundDrawable = view.getBackground();
			if (backgroundDrawable != null)
				backgroundDrawable.setAlpha(intAlpha);
			if (alpha == 0)
				view.setVisibility(View.INVISIBLE);
			else if (view.getVisibility() != View.GONE)
				view.setVisibility(View.VISIBLE);
		}
		return intAlpha;
	}

	public RFLayoutInfo getLayoutInfo() {
		return layoutInfo;
	}

	/**
	 * Each value is a percentage of the parent size when its tag was written as a percent,
	 * otherwise it is used as is. For example, left-position 25% inside a parent 400 wide gives
	 * left 100.
	 */
	public CGRect getFrame(CGRect layOutParentRect) {
		CGRect result;
		float left, top, width, height;
		if (TagValue.isPercent("left-position", mTagValues))
			left = layOutParentRect.size.width * layoutInfo.leftPosition / 100.0f;
		else
			left = layoutInfo.leftPosition;
		if (TagValue.isPercent("top-position", mTagValues))
			top = layOutParentRect.size.height * layoutInfo.topPosition / 100.0f;
		else
			top = layoutInfo.topPosition;
		if (TagValue.isPercent("width", mTagValues))
			width = layOutParentRect.size.width * layoutInfo.width / 100.0f;
		else
			width = layoutInfo.width;
		if (TagValue.isPercent("height", mTagValues))
			height = layOutParentRect.size.height * layoutInfo.height / 100.0f;
		else
			height = layoutInfo.height;
		result = new CGRect(left, top, width, height);
		return result;
	}

	public boolean hasView() {
		return (mView != null);
	}

	public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
		mView.setLayoutParams(layoutParams);

	}

	/**
	 * Refreshes from the nearest sized ancestor, and only when that ancestor is a layout widget.
	 */
	public void refreshAncestorList(List<TagValue> tagValueList) {
		RFWidget ancestorWithDims = getSizedAncestor();
		if ((ancestorWithDims instanceof RFLayoutWidget))
			ancestorWithDims.refresh(this);
	}

	/**
	 * Casts this widget to RFLayoutWidget, so it must be one. It takes the integral internal
	 * layout rect, marks the layout dirty, recomputes child flags, lays out the contents and then
	 * positions the view.
	 */
	public void refresh(RFWidget rfChangedWidget) {
		CGRect rect = CGRect.CGRectIntegral(RFLayoutWidget.getInternalLayoutRectForWidget((RFLayoutWidget) this,
				new CGRect(getFrame())));

		setLayoutFlagResize(true);
		setChildLayoutFlag();
		layoutWidgetContentsInRect(rect);
		applyLayout();
	}

	/**
	 * Clearing the cached shortcode results makes setProperties evaluate every shortcode again
	 * instead of reusing old values.
	 */
	public void refreshProperties() {
		// force the shortcodes in the properties to be reevaluated

		// extract out the tagvalues from this widget
		List<TagValue> tagValueList = getTagValues();

		// clear the results of the shortcodes
		TagValue.clear(tagValueList);

		// reset the properties
		setProperties(tagValueList, getSandbox(false));
	}

	@Override
	public boolean autoExecute(List<TagValue> tagValueList) {
		return false;
	}

	/**
	 * Same reevaluation as refreshProperties, then this widget and its tags are recorded as the
	 * top-level widget for the load view to refresh.
	 */
	@Override
	public void update() {
		// extract out the tagvalues from this widget
		List<TagValue> tagValueList = getTagValues();

		// delete the results of all the shortcodes
		TagValue.clear(tagValueList);

		// reset the properties
		setProperties(tagValueList, getSandbox(false));

		// remember the widget to refresh
		getLoadView().setTopLevelRefreshWidget(this, tagValueList);
	}
	
	/**
	 * Registers this widget for refresh with no tag list and always reports success.
	 */
	@Override
	public boolean execute(RFObject comingFromObject) throws Exception {
		getLoadView().setTopLevelRefreshWidget(this, null);
		return true;
	}

	/**
	 * Only tags that depend on the given id are applied again, and the work is posted to the UI
	 * thread because property setting must run there. No runnable is posted when nothing depends
	 * on the id.
	 */
	public void update(boolean fNulledOut, boolean fUpdateActions, String id) throws RFShortcodeException {
		List<TagValue> tagValueList = getTagValues();

		// only the tag values that refer to the given id are reapplied
		tagValueList = TagValue.filterTagValuesById(tagValueList, id);
		
		if(!tagValueList.isEmpty())
			mActivity.runOnUiThread(new SetPropertyRunnable(this, this, tagValueList, getSandbox(false)));

	}

	public void update(boolean fNulledOut, boolean fUpdateActions) throws RFShortcodeException {
		List<TagValue> tagValueList = getTagValues();

		// Reapplies the full tag list on the UI thread.
		mActivity.runOnUiThread(new SetPropertyRunnable(this, this, tagValueList, getSandbox(false)));
	}

	public boolean isScrollingRepeater() {
		return this instanceof RFRepeaterWidget ? ((RFRepeaterWidget) this).canScroll() : false;
	}

	/**
	 * A widget auto-resizes unless it is a plain RFWidget, has no parent, sits in a scrolling
	 * repeater, or has both width and height tags. For example, a subclass with only a width tag,
	 * under a normal parent, resizes.
	 */
	public boolean doesResize() {
		boolean fResizes = false;
		if (getClass() != RFWidget.class) {
			RFWidget parent = getParent();
			if (parent != null && !parent.isScrollingRepeater()) {
				String tagList[] = { "width", "height" };
				fResizes = TagValue.findAll(tagList, getTagValues()) ? false : true;
			}
		}
		return fResizes;
	}

	/**
	 * Returns the display dimensions; no ancestor is measured. decodeStream uses this as the
	 * target size for subsampling.
	 */
	public android.graphics.Point getMeasuredAncestorSize() {
		android.graphics.Point pt = new android.graphics.Point(LoadView.getDisplayWidth(), LoadView.getDisplayHeight());
		return pt;
	}

	/**
	 * This function finds the first ancestor that has measured width/height values. The search stops below a
	 * repeater, at an ancestor with both width and height set, or when this widget cannot affect its siblings.
	 * 
	 * @return the first ancestor that has measured width/height values.
	 */
	public RFWidget getSizedAncestor() {
		// A root widget returns itself, and a repeater parent also stops the walk.
		RFWidget current = this;
		RFWidget parent = getParent();
		String[] dimensionTags = { "width", "height" };
		while ((parent != null) && !(parent instanceof RFRepeaterWidget) ) {
			current = parent;
			if (TagValue.findAll(dimensionTags, parent.getTagValues()))
				break;
			
			// The sibling test looks at this widget's own layout info, so when it fails the loop
			// ends after one step and the immediate parent is returned.
			if (!mayAffectSiblings())
				break;
				
			parent = parent.getParent();
		}
		return current;
	}

	// returns true if this widget is a descendant of a list data widget (repeater, header or footer)
	public boolean isRepeaterChild() {
		// Any ancestor that is a list-data widget counts, however many levels up.
		boolean fResult = false;
		RFWidget parentWidget = getParent();
		while (parentWidget != null) {
			if (parentWidget instanceof RFListDataWidget) {
				fResult = true;
				break;
			}
			parentWidget = parentWidget.getParent();
		}
		return fResult;

	}

	
	public boolean isDescendantOf(RFWidget rfWidget) {
		// A widget counts as its own descendant: the recursion returns true as soon as the chain
		// reaches rfWidget, including at this widget itself.
		boolean fIsDescendant = this == rfWidget ? true : (getParent() == null ? false : getParent().isDescendantOf(rfWidget));
		return fIsDescendant;
	}
	
	public boolean isVirtualContainer() {
		return false;
	}

	// BEGIN BITMAP METHODS

	private final static int BITMAP_INCREMENT_SIZE = 4096;

	/**
	 * Find the decoded image size that is closest to the screen size
	 * 
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Subsampling applies only when the image is larger than the target on some axis. For
		// example, a 4000×3000 image with a 1080×1920 target gives widthRatio round(3.70)=4 and
		// heightRatio round(1.56)=2, so 2 is chosen. Ratios under 1.5 round to 1 and leave the
		// image at full size.
		if ((height > reqHeight) || (width > reqWidth)) {
			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	/**
	 * Decode a bitmap from a stream, subsampled to the measured ancestor size
	 */
	public Bitmap decodeStream(InputStream is, long availableSize, CGSize size) throws IOException {
		// Reads the whole stream into memory, then decodes twice: first for bounds only, then with
		// a sample size chosen from the display size. The optional size argument receives the
		// original, unsampled dimensions. Null is returned when the bounds pass finds no positive
		// size.
		android.graphics.Point measuredSize = getMeasuredAncestorSize();

		// copy data such that we can efficiently handle BitmapFactory.decodeStream
		byte[] imageData;
		// -1 means the length is unknown, for example an HTTP response without a content length,
		// so the buffer grows in 4096-byte steps; any other value allocates exactly that many
		// bytes.
		if (availableSize == -1) {
			imageData = FileUtility.readToByteArray(is, BITMAP_INCREMENT_SIZE);
		} else {
			imageData = FileUtility.readToFixedByteArray(is, (int) availableSize);
		}

		// use BitmapFactory to get the size of the image presized to the layout
		BitmapFactory.Options optImage = new BitmapFactory.Options();
		optImage.inPurgeable = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
		// allocated.
		optImage.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(imageData, 0, imageData.length, optImage);
		int widthCand = optImage.outWidth;
		int heightCand = optImage.outHeight;

		Bitmap bitmap = null;
		if (widthCand > 0 && heightCand > 0) {
			// calculate the in sample size and call the decode
			if (size != null) {
				size.height = heightCand;
				size.width = widthCand;
			}
			// inJustDecodeBounds must be turned off before the second decode, or no bitmap is
			// returned.
			optImage.inSampleSize = calculateInSampleSize(optImage, measuredSize.x, measuredSize.y);
			optImage.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, optImage);
		} else {
			Log.e("RFWidget", "image size less than 0");
		}
		return bitmap;
	}

	/**
	 * Decode a bitmap from an embedded asset
	 */
	public Bitmap decodeAsset(String filename, CGSize size) throws IOException {
		// Tries the mapped asset path first. If that fails to open, it tries the plain name,
		// dropping the first character when FileUtility calls it absolute, so "/img/a.png" becomes
		// "img/a.png". An IOException from that second attempt propagates to the caller.
		Bitmap bitmap = null;
		AssetManager amgr = getActivity().getAssets();

		AssetFileDescriptor afd;
		try {
			// try to open the asset as we think it should be
			String path = getAssetPath(filename);
			afd = amgr.openFd(path);
		} catch (IOException ioe) {
			// if it's not absolute, then should be embedded as relative path
			afd = amgr.openFd(FileUtility.isAbsolute(filename) ? filename.substring(1) : filename);
		}
		InputStream is = null;
		try {
			// The descriptor length is passed on so decodeStream allocates the exact buffer; the
			// descriptor is closed in the finally block whether or not decoding succeeds.
			long availableSize = afd.getLength();
			is = afd.createInputStream();
			bitmap = decodeStream(is, (int) availableSize, size);
		} finally {
			if (afd != null)
				afd.close();
		}
		return bitmap;
	}

	/**
	 * Loads the named background into rfWidget's view from one of three sources. Device resources
	 * come from embedded assets. Absolute URIs are served from the bitmap cache or downloaded.
	 * Other names try the embedded asset, then the cache under the download URL, then a download.
	 * A bad extension is only logged and loading continues.
	 */
	protected void grabBackgroundBitmap(RFWidget rfWidget, String name) {
		if (!RFImageWidget.isValidImageExtension(name))
			Log.e(TAG, "bad image extension " + name);
		View view = rfWidget.getView();
		// Clearing the cancel flag lets a download started here apply its result when it finishes.
		mfCancelDownload = false;

		// a device resource is loaded from the embedded assets
		if (Utility.isDeviceResource(name)) {
			String diskName = Utility.getDeviceResourceName(name);

			Bitmap bitmap = getImageFromEmbeddedAsset(diskName, null);
			BitmapDrawable d = new BitmapDrawable(bitmap);
			view.setBackgroundDrawable(d);
		} else if (Uri.parse(name).isAbsolute()) {
			// the uri is absolute
			// try the cache first, if its not there then download it
			Bitmap bm = Config.getBitmapCache().getBitmap(mActivity, this, name, null);
			if (bm != null) {
				RFImageWidget.addBitmapToCount(bm, name);
				BitmapDrawable d = new BitmapDrawable(bm);
				view.setBackgroundDrawable(d);
			} else {
				// On a cache miss the bitmap arrives asynchronously; the handler is bound to the
				// calling thread's looper by Handler's default constructor and holds this widget
				// only weakly.
				BackgroundHandler handler;
                handler = new BackgroundHandler(new SetBackgroundHandler(this));
				WebService.makeRequest(name, handler);
			}
		} else {
			Bitmap bitmap = getImageFromEmbeddedAsset(name, null);
			if (bitmap != null) {
				BitmapDrawable d = new BitmapDrawable(bitmap);
				view.setBackgroundDrawable(d);
			} else {

				// A relative name that is not an embedded asset is turned into a download URL,
				// which is then used as both the cache key and the request.
				String url = LoadView.getDownloadUrl(rfWidget, name);

				Bitmap bm = Config.getBitmapCache().getBitmap(mActivity, this, url, null);
				if (bm != null) {
					RFImageWidget.addBitmapToCount(bm, url);
					BitmapDrawable d = new BitmapDrawable(bm);
					view.setBackgroundDrawable(d);
				} else {
					BackgroundHandler handler;
                    handler = new BackgroundHandler(new SetBackgroundHandler(this));
					WebService.makeRequest(url, handler);
				}
			}
		}
	}

	/**
	 * IOExceptions are swallowed, so a missing asset returns null instead of throwing; a decoded
	 * bitmap is counted under the filename.
	 */
	public Bitmap getImageFromEmbeddedAsset(String filename, CGSize size) {
		InputStream is = null;
		Bitmap bitmap = null;

		try {
			is = openAsset(filename);
			long length = getAssetSize(filename);
			bitmap = decodeStream(is, length, size);
			RFImageWidget.addBitmapToCount(bitmap, filename);
		} catch (IOException e) {
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}

		return bitmap;
	}

	/**
	 * Receives the result of a background web request. It acts only on messages with what == 0,
	 * and only while the widget is still reachable and its download has not been cancelled. The
	 * response is copied into a cache file as it is decoded, and the bitmap is then applied on the
	 * UI thread.
	 */
	static class SetBackgroundHandler extends Handler {
		/**
		 * Use a weak reference to the widget to avoid increasing its reference count.
		 */
		private final WeakReference<RFWidget> mWeakWidget;

		public SetBackgroundHandler(RFWidget rfWidget) {
			mWeakWidget = new WeakReference<RFWidget>(rfWidget);
		}

        /**
         * Lets a caller bind the handler to a specific looper instead of the current thread's.
         */
        public SetBackgroundHandler(Looper loopy, RFWidget rfWidget) {
            super(loopy);
            mWeakWidget = new WeakReference<RFWidget>(rfWidget);
        }

		private RFWidget getWidget() {
			return mWeakWidget.get();
		}

		public void handleMessage(Message msg) {
			if (msg.what == 0 && getWidget() != null && !getWidget().mfCancelDownload) {
				// For a what == 0 message, obj carries the open connection whose body is decoded.
				HttpURLConnection urlConnection = (HttpURLConnection) msg.obj;
				InputStream is = null;
				FileOutputStream fos = null;
				CacheInputStream cis = null;
				try {
					// grab the new file and decode it
					is = new BufferedInputStream(urlConnection.getInputStream());

					// create an input stream that reads and writes to a cache file
					fos = Config.getBitmapCache().addStream(urlConnection.getURL().toString());
					// CacheInputStream copies everything decodeStream reads into the cache file,
					// so one read both decodes the image and fills the cache.
					cis = new CacheInputStream(is, fos);

					// A missing content length comes back as -1, which sends decodeStream to its
					// growable-buffer path.
					long length = urlConnection.getContentLength();
					Bitmap bitmap = getWidget().decodeStream(cis, (int) length, null);

					if (bitmap != null) {
						RFImageWidget.addBitmapToCount(bitmap, urlConnection.getURL().toString());
						getWidget().mActivity.runOnUiThread(getWidget().new SetBackgroundRunnable(getWidget().getView(), bitmap));
					}
				} catch (Exception ex) {
					// Any failure, including running out of memory while decoding, is treated as
					// low memory and logged; no background is applied.
					LoadView.onLowMemory(getWidget().mActivity);
					Utility.LogException(TAG, ex);
				} finally {
					// The cache and file streams are closed only if the cache stream was created;
					// errors while closing are ignored.
					try {
						if (cis != null) {
							cis.close();
							fos.close();
						}
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	/**
	 * An inner class, so it reads the owning widget's mfCancelDownload at run time, not when it
	 * was created.
	 */
	public class SetBackgroundRunnable implements Runnable {
		protected View mView;
		protected Bitmap mBitmap;

		public SetBackgroundRunnable(View v, Bitmap bitmap) {
			mView = v;
			mBitmap = bitmap;
		}

		/**
		 * Runs on the UI thread, where changing a view's background is allowed.
		 */
		public void run() {
			// check again to see if the layout has been canceled
			// we need to do this once since downloading may take some time
			if (!mfCancelDownload) {
				BitmapDrawable d = new BitmapDrawable(mBitmap);
				mView.setBackgroundDrawable(d);
			}
		}

	}

	public OnTouchListener getOnTouchListener() {
		return mOnTouchListener;
	}

	/**
	 * The listener is kept even when there is no view yet, so propogateTouchHandlers can still see
	 * and pass it on.
	 */
	public void setOnTouchListener(OnTouchListener listener) {
		mOnTouchListener = listener;
		if (mView != null)
			mView.setOnTouchListener(mOnTouchListener);
	}

	public String getVerticalAlignment() {
		return mVerticalAlignment;
	}

	public String getHorizontalAlignment() {
		return mHorizontalAlignment;
	}

	/**
	 * Does nothing while alpha is 0, so a fully transparent widget stays INVISIBLE instead of
	 * being shown. mVisible is not changed here.
	 */
	public void setHidden(boolean fIsHidden) {
		if (mView == null || mAlpha == 0)
			return;
		mView.setVisibility(!fIsHidden ? View.VISIBLE : View.GONE);
	}

	public float getAlpha() {
		return mAlpha / 255.0f;
	}

	/**
	 * Stores the 0–255 form returned by applyAlphaToView, so getAlpha gives back the truncated
	 * value, for example 0.5 read back as about 0.498.
	 */
	public void setAlpha(float alpha) {
		mAlpha = applyAlphaToView(alpha);
	}
	
	/**
	 * Applies this widget's padding to the view in device units, then measures it against the
	 * layout size and converts the measured size back to layout units. A zero dimension is
	 * measured as unconstrained. A height equal to FLT_MAX after conversion is capped at the
	 * display height. Without a view the answer is 0×0.
	 */
	public CGSize getPreferredSizeForLayoutSize(CGSize sizeLayoutDevice) {
		CGSize preferredSize;
		if (mView == null) {
			Log.d("RFWidget", "calling preferredSizeForLayoutSize on a non-existent view " + this.getId());

			preferredSize = new CGSize(0, 0);
		} else {
			// apply the padding for this widget
			CGSize ptUL = new CGSize(layoutInfo.leftPadding, layoutInfo.topPadding);
			CGSize ptUL_dev = ptUL.sizeToDevice();
			CGSize ptLR = new CGSize(layoutInfo.rightPadding, layoutInfo.bottomPadding);
			CGSize ptLR_dev = ptLR.sizeToDevice();

			mView.setPadding((int) ptUL_dev.width, (int) ptUL_dev.height, (int) ptLR_dev.width, (int) ptLR_dev.height);
			CGSize sizeLayoutDevice_dev = sizeLayoutDevice.sizeToDevice();

			// fire of the measure event of the child with the specified layout rect
			int maxWidth;
			// OR-ing the size with the mode constant builds a MeasureSpec, since the mode lives in
			// the high bits and any valid size fits below them.
			if (sizeLayoutDevice.width == 0.0f)
				maxWidth = (int) sizeLayoutDevice_dev.width | View.MeasureSpec.UNSPECIFIED;
			else
				maxWidth = (int) sizeLayoutDevice_dev.width | View.MeasureSpec.AT_MOST;

			int maxHeight;
			if (sizeLayoutDevice.height == 0.0f)
				maxHeight = (int) sizeLayoutDevice_dev.height | View.MeasureSpec.UNSPECIFIED;
			else if (sizeLayoutDevice_dev.height == RFLayoutWidget.FLT_MAX)
				maxHeight = LoadView.getDisplayHeight() | View.MeasureSpec.AT_MOST;
			else
				maxHeight = (int) sizeLayoutDevice_dev.height | View.MeasureSpec.AT_MOST;

			mView.measure(maxWidth, maxHeight);
			Log.d("RFWidget", "getPreferredSizeForLayoutSize id " + this.getId() + "(" + mView.getMeasuredWidth() + ", "
					+ mView.getMeasuredHeight() + ")");
			CGSize sizePreferred = new CGSize(mView.getMeasuredWidth(), mView.getMeasuredHeight());
			preferredSize = sizePreferred.sizeFromDevice();
		}
		return preferredSize;
	}
	
	/**
	 * As called from applyFrameSizing with the frame and its inset rect, each padding is the gap
	 * between the outer frame and the inner rect, in device units. For example, frame x 0 width
	 * 100 with inner x 8 width 80 gives left 8 and right 12.
	 */
	protected void setPaddingFromFrame (CGRect rect, CGRect rectParent)
	{
		// set up the padding
		CGRect rect_dev = rectParent.sizeToDevice();
		CGRect rectParent_dev = rect.sizeToDevice();
		float leftPad = rect_dev.origin.x - rectParent_dev.origin.x;
		float rightPad = (rectParent_dev.origin.x + rectParent_dev.size.width)	- (rect_dev.origin.x + rect_dev.size.width);
		float topPad = rect_dev.origin.y - rectParent_dev.origin.y;
		float bottomPad = (rectParent_dev.origin.y + rectParent_dev.size.height)	- (rect_dev.origin.y + rect_dev.size.height);
		mView.setPadding((int) leftPad, (int) topPad, (int) rightPad, (int) bottomPad);
	}

	/**
	 * Stores the frame and bounds, sets the view's padding, gives it absolute layout params in
	 * device units and measures it exactly at the frame size. Measuring here lets a later layout
	 * call use the new size.
	 */
	public void applyFrameSizing(CGRect rect) {
		// positioning is relative to parent
		mFrame = new CGRect(rect);
		mBounds = mFrame.shift(-mFrame.origin.x, -mFrame.origin.y);
	
		// set up the padding
		CGRect rectWithoutPadding = mFrame.inset(layoutInfo.leftPadding, layoutInfo.topPadding, layoutInfo.rightPadding,
				layoutInfo.bottomPadding);
		setPaddingFromFrame(mFrame, rectWithoutPadding);
		CGSize sizeFrame = mFrame.size.sizeToDevice();
		int maxWidth = (int) sizeFrame.width | View.MeasureSpec.EXACTLY;
		int maxHeight = (int) sizeFrame.height | View.MeasureSpec.EXACTLY;
	
		CGPoint ptOrigin_dev = mFrame.origin.sizeToDevice();
	
		mView
				.setLayoutParams(new AbsoluteLayout.LayoutParams((int) sizeFrame.width, (int) sizeFrame.height,
						(int) ptOrigin_dev.x, (int) ptOrigin_dev.y));
		mView.measure(maxWidth, maxHeight);
	
		Log.d("RFWidget", "setFrame " + this.getId() + "(" + mFrame.origin.x + ", " + mFrame.origin.y + ", "
				+ mFrame.size.width + ", " + mFrame.size.height + ")");
	}

	/**
	 * Applies the rect when the widget is marked for layout or the rect differs from the current
	 * frame, and records the resize for setLayoutFlagResize.
	 */
	public void setFrame(CGRect rect) {
		if (fNeedsLayout || !mFrame.equals(rect)) {
			fResizedWidget = true;
			applyFrameSizing(rect);
		}
	}
	
	
	/**
	 * Publishes the frame as whole numbers by truncation, so a width of 99.7 becomes "99". A
	 * failure is logged and the remaining tags are skipped.
	 */
	public void setActualSizeTags(CGRect frame) {
		try {
			setStringProperty("actual-width", Integer.toString(((int) frame.size.width)));
			setStringProperty("actual-height", Integer.toString(((int) frame.size.height)));
			setStringProperty("actual-left-position", Integer.toString(((int) frame.origin.x)));
			setStringProperty("actual-top-position", Integer.toString(((int) frame.origin.y)));
		} catch (Exception ex) {
			Utility.LogException(TAG, ex);
		}
	}
	
	/**
	 * Starts from the view's position in its parent and adds each ancestor's position minus its
	 * scroll offset. Every ancestor widget must have a view.
	 */
	public Rect getScreenRect() {
		View view = getView();
		Rect r = new Rect(view.getLeft(), view.getTop(),
				view.getRight(), view.getBottom());

		// Build up the absolute rect from parents
		RFWidget parent = this.getParent();
		while (parent != null) {
			View pView = ((RFWidget) parent).getView();
			r.offset(pView.getLeft() - pView.getScrollX(), pView.getTop() - pView.getScrollY());
			parent = parent.getParent();
		}

		return r;
	}
	
	public void layoutWidgetContentsInRect(CGRect rect)
	{

	}

	public CGRect getFrame() {
		return mFrame;
	}
	
	/**
	 * Null until savePreviousFrame has run for this widget or an ancestor container.
	 */
	public CGRect getPreviousFrame() {
		return mPreviousFrame;
	}
	
	public boolean frameResizedLarger() {
		return (mPreviousFrame.size.width >= mFrame.size.width || mPreviousFrame.size.height >= mFrame.size.height);
	}

	/**
	 * Snapshots the frame for this widget and, recursively, for every subwidget of a container.
	 */
	public void savePreviousFrame() {
		mPreviousFrame = new CGRect(mFrame);

		if (this instanceof RFWidgetContainer)
		{
			RFWidgetContainer rfContainer = (RFWidgetContainer) this;
			RFWidget rfChildList[] = rfContainer.getSubwidgets();
			if (rfChildList != null) 
			{
				for (RFWidget child: rfChildList) 
					child.savePreviousFrame();
			}
		}
        
    }

	
	public void setScaleAndPivot(CGPoint ptScale, CGPoint ptPivot) {
		mScale = ptScale;
		mPivot = ptPivot;
	}

	public CGPoint getScale() {
		return mScale;
	}

	public CGPoint getPivot() {
		return mPivot;
	}
	
	/**
	 * Compares the frame, in device units truncated to ints, with the view's last laid-out edges;
	 * a null view reports no change.
	 */
	public boolean hasLayoutChanged(View view) {
		boolean fChanged = false; 
		if(view!=null) {
			
			CGRect rect = mFrame.sizeToDevice();
			int right = (int)(rect.origin.x + rect.size.width);
			int bottom = (int)(rect.origin.y + rect.size.height);

			if(	(int)rect.origin.x != view.getLeft() ||
				(int)rect.origin.y != view.getTop()  ||
				right  != view.getRight() ||
				bottom != view.getBottom()) 
				fChanged = true;
		}
		return fChanged;
	}
	
	/**
	 * Positions the view only when it exists, is marked for layout and is visible; the layout flag
	 * is left set afterwards.
	 */
	public void applyLayout() {
        if ((getView() != null) && fNeedsLayout && mVisible) {
                    Log.d("RFWidget", "layout " + getId() + " x = " + mFrame.origin.x + " y = " + mFrame.origin.y + " width = " + mFrame.size.width + " height = " + mFrame.size.height);
                    CGRect	rect = mFrame.sizeToDevice();
                    int		right = (int)(rect.origin.x + rect.size.width);
                    int		bottom = (int)(rect.origin.y + rect.size.height);
                    getView().layout((int)rect.origin.x, (int)rect.origin.y, right, bottom);
        }
	}
	
	public boolean willScroll(int dx, int dy) {
		return false;
	}

	public boolean canScroll() {
		return false;
	}

	/**
	 * Walks up the Android view parents, skipping parents that are not Views, and logs the id of
	 * each widget holder found. Depth counts every view, so the indentation shows the real view
	 * depth, including views that belong to no widget.
	 */
	public void logViewHierarchy() {
		List<View> viewHierarchy = new ArrayList<View>();
		viewHierarchy.add(mView);

		// put the parents in the hierarchy chain
		// we build a list of views, its possible there are views between widgets
		// that we should ignore
		ViewParent parent = mView.getParent();
		while (parent != null && View.class.isAssignableFrom(parent.getClass())) {
			viewHierarchy.add((View) parent);
			parent = parent.getParent();
		}

		// run through the view hierarchy list and process
		int depth = 0;
		for (View view : viewHierarchy) {
			++depth;
			if (view instanceof RFWidgetHolder) {
				RFWidget widget = ((RFWidgetHolder) view).getWidget();
				Log.d(TAG, StringUtil.repeatChars(' ', depth) + widget.getId());
			}
		}
	}
	
	/**
	 * Nothing is drawn for a fully transparent widget, even in debugging mode.
	 */
	public boolean shouldDrawBorder() {
		return (getAlpha() != 0) && (getBorderWidth() != 0 || Config.getLayoutDebugging());
	}

	/**
	 * Only a root widget fires "first-appeared", once, and only after its properties have been
	 * applied.
	 */
	public void executeAppearedHandlers() {
		if (mPropertiesSet && getParent()==null && mfFirstDraw) {
			mfFirstDraw = false;
			executeMatchingActions("first-appeared");
		}
	}

	/**
	 * The border is drawn before the appeared handlers run, so actions fired by the first draw see
	 * a widget that has already painted once.
	 */
	public void draw(Canvas canvas) {
		if (shouldDrawBorder()) {
			RFView.drawBorder(getView(), canvas, getBorderWidth(), getBorderColor(), getBorderRadius());
		}
		
		if (Config.getLayoutDebugging()) {
			RFView.drawPaddding(getView(), canvas, getBorderColor());
		}
		
		executeAppearedHandlers();
	}
	
	/**
	 * A repeater with more than one widget subgroup in its nodes is taken to have a header or
	 * footer.
	 */
	public boolean isRepeaterWithHeaderFooter(NodeList nodeList) {
		int nSubgroups = RFObjectFactory.numWidgetSubgroups(nodeList);
		return (this instanceof RFRepeaterWidget) && (nSubgroups > 1);
	}
	
	/**
	 * Reloads the stored background after a recycle; nothing happens when no image name is set.
	 */
	public void restoreBitmap() {
		if (mBackgroundImageName!=null)
			grabBackgroundBitmap(this, mBackgroundImageName);
	}

	public void recycleBitmap() {
		recycleThisBitmap();
	}

	/**
	 * Synchronized on the widget. The drawable is detached from the view before its bitmap is
	 * recycled, so the view never draws a recycled bitmap. Only bitmap backgrounds are affected; a
	 * plain colour background is left alone.
	 */
	synchronized public void recycleThisBitmap() {
		if (mView != null) {
			Drawable drawable = mView.getBackground();
			if (drawable != null && drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				if (bitmapDrawable.getBitmap() != null) {
					RFImageWidget.removeBitmapFromCount(bitmapDrawable.getBitmap(), mBackgroundImageName);
					mView.setBackgroundDrawable(null);
					bitmapDrawable.getBitmap().recycle();
				}
			}
		}
	}
	
	/**
	 * A widget without its own listener takes its parent's, and children then get this widget's
	 * listener, so one listener flows down until a widget with its own replaces it. List-data
	 * widgets never inherit but still pass their own to their children. getSubwidgets must not
	 * return null for containers here.
	 */
	public void propogateTouchHandlers(OnTouchListener parentOnTouchListener) {
		// if the parent touch handler is unassigned, then use that one.
		// the exception is if the widget is a list widget, then we leave the handlers alone
		// (allow a list widget to be a scrolling target for an object within its area)
		if (parentOnTouchListener != null && !(this instanceof RFListDataWidget)) {
			OnTouchListener onTouchListener = getOnTouchListener();
			if (onTouchListener == null)
				setOnTouchListener(parentOnTouchListener);
		}

		// propogate to children
		if (this instanceof RFWidgetContainer) {
			RFWidgetContainer rfParent = (RFWidgetContainer) this;
			OnTouchListener onTouchListener = getOnTouchListener();
			for (RFWidget rfChild : rfParent.getSubwidgets()) {
				rfChild.propogateTouchHandlers(onTouchListener);
			}
		}
	}
	
	/**
	 * True when this widget or any ancestor has at least one action for the event.
	 */
	public boolean hasActionsInHierarchy(String onOperation) {
		List<RFAction> actionList = getActions(onOperation);
		boolean fHasActions = (actionList!=null && !actionList.isEmpty()) ? true : (getParent()==null) ? false : getParent().hasActionsInHierarchy(onOperation);
		return fHasActions;
	}
	
	/**
	 * This widget's actions run first, then the parent's when fRecursive is set; a repeater runs
	 * its own actions and stops the climb.
	 */
	public void fireActionsInHierarchy(String onOperation, boolean fRecursive) {
		List<RFAction> actionList = getActions(onOperation);
		if(actionList!=null && !actionList.isEmpty())
			executeActions(actionList);
		if(fRecursive && getParent()!=null && !(this instanceof RFRepeaterWidget))
			getParent().fireActionsInHierarchy(onOperation, fRecursive);
	}
	
	/**
	 * Returns the nearest non-empty action list up the parent chain, or null when no widget on the
	 * chain has one.
	 */
	public List<RFAction> getActionsInHierarchy(String onOperation) {
		List<RFAction> actionList = getActions(onOperation);
		if(actionList ==null || actionList.isEmpty()) 
			actionList = (getParent()==null) ? null : getParent().getActionsInHierarchy(onOperation);
		return actionList;
	}
	
	/**
	 * Same search as getActionsInHierarchy, but returns the widget that owns the actions.
	 */
	public RFWidget getWidgetInHierarchyWithActions(String onOperation) {
		RFWidget ret = null;
		List<RFAction> actionList = getActions(onOperation);
		if(actionList ==null || actionList.isEmpty()) 
			ret = (getParent()==null) ? null : getParent().getWidgetInHierarchyWithActions(onOperation);
		else
			ret = this;
		return ret;
	}
	
	public void resetScrollPosition() {
		if (mView != null) {
			mView.scrollTo(0, 0);
		}
	}
	
	public void resetZoomScale() {
		
	}
	
	/**
	 * The copy gets its own copy of the tag values and the same id. Its action list field refers
	 * to the same list object as this widget's.
	 */
	public RFWidget copy() throws RFShortcodeException {
		RFWidget widget = null;
		try {
			widget = RFObjectFactory.createWidget(mActivity, getName(), false);
		} catch (RFMapActivityException ex) {
			Log.d(TAG, "this will never, ever happen");
		}
		List<TagValue> tagValues = TagValue.copy(getTagValues());
		widget.setTagValues(tagValues);
		widget.setId(getId());
		widget.mActionList = mActionList;
		return widget;
	}

	/**
	 * Pre-order: each widget's properties are applied before its subwidgets'.
	 */
	public void setPropertiesRecursively() {
		List<TagValue> tagValues = getTagValues();
		setProperties(tagValues, getSandbox(false));
		
		if (this instanceof RFWidgetContainer) {
			RFWidgetContainer rfWidgetContainer = (RFWidgetContainer) this;
			for (RFWidget rfChildWidget : rfWidgetContainer.getSubwidgets()) {
				rfChildWidget.setPropertiesRecursively();
			}
		}
	}

    /**
     * Builds the view, registers the widget in its sandbox, applies properties and installs the
     * default touch listener, then realizes each subwidget and attaches its view. A child that
     * throws is logged and skipped while the rest continue.
     */
    public void realizeView(Context context)
    {       
    	createView(context);    
        RFSandbox sandbox = getSandbox(true);
        sandbox.addWidget(this);
        setProperties(getTagValues(), sandbox);
        setOnTouchListener();

        if (this instanceof RFWidgetContainer)
        {
            RFWidgetContainer rfWidgetContainer = (RFWidgetContainer)this;
            for (RFWidget rfChildWidget : rfWidgetContainer.getSubwidgets())
            {
            	try {
                	rfChildWidget.realizeView(context);
                    rfWidgetContainer.addSubview(rfChildWidget);
            	}
            	catch (Exception ex)
            	{
            		Log.d("RFWidget", "");
            	}
            }
        }
    }
    
    public void setOnTouchListener() {       
        this.setOnTouchListener(new WidgetOnTouchListener());
    }
   
    /**
     * Any shortcode update re-registers this widget for a top-level refresh with its full tag
     * list.
     */
    public int updateShortcode(String name, String valueExpression, RFSandbox sandbox) throws XPathExpressionException, RFShortcodeException, Exception {
		int numTagValuesResolved = super.updateShortcode(name, valueExpression, sandbox);
		getLoadView().setTopLevelRefreshWidget(this, getTagValues());
		return numTagValuesResolved;
	}

    
    public boolean supportsDirectAlpha() {
    	return false;
    }

    
    // this is a function that is called to retain a value in the shortcodes
    public void retainValue() {
    	
    }
    
    public boolean handlesEvents() {
    	return false;
    }
    
    /**
     * Computes this widget's position among same-kind siblings in the parent's mChildList: by
     * class when it has no id, by equal id otherwise. For example, siblings [Label, Button,
     * Label(this)] with no ids give 1. The widget must have a parent and returns -1 if it is not
     * in that list.
     */
    public int getChildIndexOfType() {
    	if (getId() == null) {
	    	// loop through the parent's children and grab the index of itself
	    	int index = 0;
	    	Iterator<RFWidget> childWidgetIt = getParent().getChildIterator();
	    	while(childWidgetIt.hasNext()) {
	    		RFWidget child = childWidgetIt.next();
	    		if (child == this)
	    			return index;
	    		if (child.getClass() == getClass())
	    			++index;
	    	}
    	}
    	else {
	    	// loop through the parent's children and grab the index of itself
	    	int index = 0;
	    	Iterator<RFWidget> childWidgetIt = getParent().getChildIterator();
	    	while(childWidgetIt.hasNext()) {
	    		RFWidget child = childWidgetIt.next();
		    	if(child == this)
		    		return index;
		    	if (child.getId() != null && child.getId().equals(getId()) )
		    		++index;
	    	}
    	}
    	return -1;
    }
    
    /**
     * Builds a dotted path from the root down, with an index after every segment except the
     * root's. For a root "page", child "list" at index 0 and an unnamed grandchild at index 1, the
     * result is "page.list[0].<class name>[1]". Each segment is put in front of the string built
     * so far.
     */
    public String getUniqueName() {
    	RFWidget w;
    	StringBuffer sbFullExpr = new StringBuffer();
    	boolean fFirst = true;
    	w = this;
    	while (w.getParent() != null) {
    		StringBuffer sbSubExpr = new StringBuffer();
    		
    		// get the widget name
    		if (w.getId() != null)
    			sbSubExpr.append(w.getId());
    		else
    			sbSubExpr.append(w.getClass().getName());
    		
    		// get the index
    		int index = w.getChildIndexOfType();
    		sbSubExpr.append('[');
    		sbSubExpr.append(Integer.toString(index));
    		sbSubExpr.append(']');
    		
    		// now add the subexpr to the beginning of the string, with a dot
    		if (!fFirst)
    			sbSubExpr.append('.');
    		fFirst = false;
    		sbFullExpr.insert(0, sbSubExpr);
    		
			// use the parent to work up the chain
    		w = w.getParent();
    	};
		StringBuffer sbSubExpr = new StringBuffer();
		
		// we are at the root, at the top parent, just put in the name
		// get the widget name
		if (w.getId() != null)
			sbSubExpr.append(w.getId());
		else
			sbSubExpr.append(w.getClass().getName());
		
		if (!fFirst)
			sbSubExpr.append('.');
		sbFullExpr.insert(0, sbSubExpr);
    	return sbFullExpr.toString();
    }

    /**
     * Children with an id are matched by id and the others by class name; the index counts only
     * matches, from 0. Returns null when fewer matches exist.
     */
    public RFWidget findIndexedChildOfType(String classNameOrId, int index) {
		int i = 0;
    	Iterator<RFWidget> childWidgetIt = getChildIterator();
    	while(childWidgetIt.hasNext()) {
    		RFWidget child = childWidgetIt.next();
    		if (child.getId() != null) {
        		if (!child.getId().equals(classNameOrId))
        			continue;
        		if (index != i)
        			++i;
        		else
        			return child;
    		}
    		else {
        		if (!child.getClass().getName().equals(classNameOrId))
					continue;
        		if (index != i)
        			++i;
        		else
        			return child;
    		}
    	}
		return null;
    }

    /**
     * Parses "name[index]", so "list[2]" looks up the third child matching "list". A segment
     * without brackets or with a non-integer index throws.
     */
    public RFWidget findIndexedChildOfType(String childReferenceExpr) {
    	// this will be the full expression of either <id/className>[<index>]
    	int ichBracketOpen = childReferenceExpr.indexOf('[');
    	int ichBracketClose = childReferenceExpr.indexOf(']', ichBracketOpen);
    	int index = Integer.parseInt(childReferenceExpr.substring(ichBracketOpen+1, ichBracketClose));
    	String classNameOrId = childReferenceExpr.substring(0, ichBracketOpen);
    	return findIndexedChildOfType(classNameOrId, index);
    }
    
    /**
     * Returns this widget when the id matches, otherwise a direct subwidget with that id, or null;
     * deeper descendants are not searched.
     */
    public RFWidget resolveId(String id) {
		RFWidget widget = this;
    	if (mID == null || !mID.equals(id)) {
	    	if (this instanceof RFWidgetContainer) {
				RFWidgetContainer container = (RFWidgetContainer)this;
				RFWidget children[] = container.getSubwidgets();
				for (int i = 0, count = children.length; i < count; ++i) {
					widget = children[i];
					if (widget.getId() != null && widget.getId().equals(id))
						return widget;
				}
	    	}
	    	widget = null;
    	}
    	return widget;
    }

    
    
    /**
     * A path with no dot is treated as an id. Otherwise each dot-separated segment, in the
     * bracketed form, is looked up as a child of the previous result, starting from this widget.
     */
    public RFWidget resolveUniqueName(String uniqueName) {
    	// this will be the full expression of either {<id/className>[<index>]}
    	int ichStart = 0;
    	int ichEnd = uniqueName.indexOf('.', ichStart);
    	RFWidget w;
    	if (ichEnd == -1) {
    		w = resolveId(uniqueName);
    	}
    	else {
    		w = this;
	    	while (ichEnd != -1) {
	    		String subExpr = uniqueName.substring(ichStart, ichEnd);
	    		w = w.findIndexedChildOfType(subExpr);
	    		ichStart = ichEnd+1;
            	ichEnd = uniqueName.indexOf('.', ichStart);
	    	}
	    	// deal with the last widget
    		String subExpr = uniqueName.substring(ichStart);
    		w = w.findIndexedChildOfType(subExpr);
    	}
    	return w;
    }
    
	/**
	 * Pre-order collection that includes this widget itself.
	 */
	public void gatherDescendants(List<RFObject> list) {
		list.add(this);
		
		if (this instanceof RFWidgetContainer) {
			RFWidgetContainer container = (RFWidgetContainer)this;
			RFWidget children[] = container.getSubwidgets();
			for (RFWidget w : children) {
				w.gatherDescendants(list);
			}
		}
	}
	
	/**
	 * Returns the first non-null result from the subwidgets, searched depth-first in order; a
	 * widget that is not a container returns null.
	 */
	public RFDataProvider findDataProviderById(String id) {
    	if (this instanceof RFWidgetContainer) {
    	 	RFWidgetContainer container = (RFWidgetContainer)this;
	    	RFWidget[] childWidgets = container.getSubwidgets();
	    	if (childWidgets != null) {
		    	for (RFWidget child : childWidgets) {
			    	RFDataProvider dataProvider = child.findDataProviderById(id);
			    	if (dataProvider != null)
			    		return dataProvider;
		    	}
	    	}
    	}
    	return null;
	}

	// implement in subclasses which deal with form data (edit text, select, etc)
	public boolean isFormValueValid() {
		return true;
	}
	
	// iterate thru this widget's descendants and children processing
	// their validation according to the above tag-values
	public boolean processFormValidation() {
		boolean fResult = false;
		
		if (mfIsRequired && !isFormValueValid()) {
			String errorMessage = mValidationErrorMessage;
			if (errorMessage == null) {
				errorMessage = "All required form fields must be filled out before continuing";
			}
			LoadView.showAlert(getActivity(), null, errorMessage);
		}
		else {
			if (mChildList!=null) {
				for(RFWidget w : mChildList) {
					if (!w.processFormValidation())
						return fResult;
				}
			}
			fResult = true;
		}
		return fResult;
	}	
	
	/**
	 * Runs the cleanup callback on each object visited by the recursive helper, removing shortcode
	 * references and action targets, and then recycles this widget's own background bitmap.
	 */
	public void destroy() {
		LoadView.applyMethodRecursivelyToWidgets(this, new RFObjectMethod() {
			public void run(RFObject rfObject) {
				rfObject.removeReferencesFromShortcodes(rfObject.getTagValues());
				RFSessionShortcode.removeTargetFromSetActions(rfObject);
				RFAppShortcode.removeTargetFromLocationUpdate(rfObject);
			}
		});

		recycleBitmap();
	}
	
	/**
	 * Set when "enable-swipe" is YES and cleared when it is NO.
	 */
	public boolean isListeningForSwipeGestures() {
		return (mGestureListener != null);
	}

	// implement RFGestureListenerInterface
	public void onSwipe(String direction) {
		// A direction such as "left" runs the actions registered for "swipe-left".
		String eventId = "swipe-" + direction;

		executeMatchingActions(eventId);
	}
}
