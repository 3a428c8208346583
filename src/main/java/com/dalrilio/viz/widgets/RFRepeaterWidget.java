/*
 * A list-data widget that repeats one item template for each row of a data provider inside an
 * RFRepeaterView, with optional header and footer layouts around the cells. createWidgetAreas
 * sorts the parsed children into header, footer and cell groups, and realizeView then builds the
 * view, applies tag properties and realizes the template, header and footer. loadData binds an
 * RFAdapter over the sandbox's data provider and resets recycled cells. Cells are recycled through
 * mReusableChildList with a per-pass used flag: clear the flags, claim children with
 * getReusableChild, then hide whatever stayed unclaimed. Sizing runs through
 * getPreferredSizeForLayoutSize and setFrame, then applyLayout, and the orientation value (1
 * horizontal, 2 vertical) selects scroll axis, page size, content extents and which bound flags
 * fire actions.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.adapters.RFAdapter;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFScrollingContainer;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.listeners.TouchInterceptor;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFRepeaterView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as both a widget container and a scrolling container, so outer scroll handling asks it
 * about paging, bounds and whether a drag will scroll.
 */
public class RFRepeaterWidget extends RFListDataWidget implements RFWidgetContainer,
                                                                  RFScrollingContainer {

    protected final static String TAG = "RFRepeaterWidget";
    /**
     * Default row size is 75 layout units as an absolute value, because mItemHeightPercent starts
     * false.
     */
    protected       int           mItemHeight    = 75;
    protected       boolean       mItemHeightPercent = false;
    protected       int           mActualItemHeight = 0;
    /**
     * Default column size is 100 with mItemWidthPercent true, so each cell fills the full width of
     * the layout rect unless item-width says otherwise.
     */
    protected       int           mItemWidth = 100;
    protected       boolean       mItemWidthPercent = true;
    protected       int           mActualItemWidth = 0;
    /**
     * Stored row position, reported as both the current page index and the first visible position,
     * and scrolled back to by resetScrollPosition.
     */
    protected       int           mTopRowIndex = 0;
    protected       boolean       mfEnablePaging = false;

    protected RFAdapter         mAdapter          = null;
    protected final String      DATA_ROW_TAG      = "data:row";
    protected final String      DATA_ROW_INDEX_TAG= "data:row-index()";

    protected RFRepeaterView    mRepeaterView     = null;
    protected RFLayoutWidget              mHeader           = null;
    protected RFLayoutWidget              mFooter           = null;

    /**
     * Gates executeOnLoad and autoExecute; set from the auto-load tag.
     */
    protected boolean           mfAutoLoad        = true;
    /**
     * Parsed from separator-color; zero until that tag is given.
     */
    protected int               mSeparatorColor   = 0x0;
    protected boolean           mHighlightRowOnTouch = false;
    protected boolean           mfEnableScrolling = true;
    /**
     * When true, getPreferredSizeForLayoutSize sizes the widget to its content and willScroll
     * returns false for widgets that are not float positioned.
     */
    protected boolean           mfAutoHeight      = false;
    // 1 = horizontal, 2 = vertical
    protected int               mOrientation      = 2;

    /**
     * Cell widgets available for recycling, matched by their child index.
     */
    protected List<RFWidget> mReusableChildList;

    /**
     * With fAssignTagValues false no view exists yet, and one is created later by realizeView.
     */
    public RFRepeaterWidget(Activity activity, boolean fAssignTagValues, String widgetName) {
        super(activity, widgetName);

        if (fAssignTagValues) {
            createView(activity);
        }

        mNotifyParentOfLayoutChanges = false;

        // The recycling pool starts empty, so getReusableChild returns null until cells are added.
        mReusableChildList = new ArrayList<RFWidget>();
    }

    @Override
    public void createView(Context context) {
        mView = new RFRepeaterView(this, context);
    }

    @Override
    public void realizeView(Context context) {
        // A new RFRepeaterView is always built here, replacing any view made in the constructor.
        createView(context);
        RFSandbox sandbox = getSandbox(false);
        sandbox.addWidget(this);

        // Properties are applied only after the view exists, because setPropertiesInternal casts
        // mView to RFRepeaterView and calls into it.
        setProperties(getTagValues(), sandbox);

        if (mItemTemplate != null) {
            // The template is realized as child 0; row cells get their own indices through the
            // recycling pool.
            mItemTemplate.setChildIndex(0);
            mItemTemplate.realizeView(mActivity);
        }

        setOnTouchListener();
        RFRepeaterView repeaterView = (RFRepeaterView)mView;

        // Header and footer views become children of the repeater view; getCellSubwidgets tells
        // them apart from cells by identity so they are not counted as rows.
        if (mHeader != null) {
            mHeader.realizeView(mActivity);
            repeaterView.addMyView(mHeader.getView());
        }
        if (mFooter != null) {
            mFooter.realizeView(mActivity);
            repeaterView.addMyView(mFooter.getView());
        }
    }

    public Iterator<RFWidget> reusableChildIterator() {
        return mReusableChildList.iterator();
    }

    /**
     * A second child with an index already in the pool is logged as an error but still added, so
     * the pool can hold duplicates.
     */
    public void addReusableChild(RFWidget rfWidget) {
        Iterator<RFWidget> iter = mReusableChildList.iterator();
        while (iter.hasNext()) {
            RFWidget cand = iter.next();
            if (cand.getChildIndex() == rfWidget.getChildIndex()) {
                Log.e(TAG, "this isn't supposed to happen, we're adding a child to a repeater list with an existing index");
            }
        }
        mReusableChildList.add(rfWidget);
    }

    /**
     * Returns the unused pooled child whose index equals index, marking it used; otherwise it
     * recycles from the far end of the unused range. With unused children 3, 4, 5 and 6, a request
     * for 7 gets child 3 and a request for 2 gets child 6. A request for an index between the
     * unused minimum and maximum with no free exact match returns null, as does an empty pool, and
     * the caller must then create a new cell.
     */
    public RFWidget getReusableChild(int index, int indexStart) {
        if (mReusableChildList.isEmpty()) {
            return null;
        } else {
            RFWidget minChild = null;
            RFWidget maxChild = null;
            Iterator<RFWidget> iter = mReusableChildList.iterator();
            while (iter.hasNext()) {
                RFWidget widget = iter.next();
                if (widget.getChildIndex() == index) {
                    if (widget.getUsed() == false) {
                        widget.setUsed(true);
                        return widget;
                    } else {
                        Log.e(TAG, "child " + index + " already used");
                    }
                }
                // Tracks the smallest and largest child index among unused children only, so
                // claimed cells are never chosen for recycling.
                if ((minChild == null || widget.getChildIndex() < minChild.getChildIndex()) &&
                        !widget.getUsed()) {
                    minChild = widget;
                }
                if ((maxChild == null || widget.getChildIndex() > maxChild.getChildIndex()) &&
                        !widget.getUsed()) {
                    maxChild = widget;
                }
            }

            if (minChild != null && maxChild != null) {
                if (index < minChild.getChildIndex() && !maxChild.getUsed()) {
                    maxChild.setUsed(true);
                    Log.d(TAG, "id = " + getId() + " index = " + index + " recycling view index " +
                            maxChild.getChildIndex());
                    return maxChild;
                } else if (index > maxChild.getChildIndex() && !minChild.getUsed()) {
                    minChild.setUsed(true);
                    Log.d(TAG, "id = " + getId() + " index = " + index + " recycling view index " +
                            minChild.getChildIndex());
                    return minChild;
                }
            }
            return null;
        }
    }

    /**
     * Starts a reuse pass; every pooled child becomes claimable again by getReusableChild.
     */
    public void clearUsed() {
        Iterator<RFWidget> iter = mReusableChildList.iterator();
        while (iter.hasNext()) {
            RFWidget widget = iter.next();
            widget.setUsed(false);
        }
    }

    /**
     * Run after the cells for a pass have been claimed; any pooled child still unclaimed is set
     * INVISIBLE, which keeps it in the view but stops it from being drawn.
     */
    public void hideUnused() {
        Iterator<RFWidget> iter = mReusableChildList.iterator();
        while (iter.hasNext()) {
            RFWidget child = iter.next();
            if (child.getUsed() == false) {
                child.getView().setVisibility(View.INVISIBLE);
            }
        }
    }

    public int getSeparatorColor() {
        return mSeparatorColor;
    }

    public boolean getHighlightRowOnTouch() {
        return mHighlightRowOnTouch;
    }

    public void setHeader(RFLayoutWidget rfLayoutWidget) {
        mHeader = rfLayoutWidget;
    }

    public RFWidget getHeader() {
        return mHeader;
    }

    public void setFooter(RFLayoutWidget rfLayoutWidget) {
        mFooter = rfLayoutWidget;
    }

    public RFWidget getFooter() {
        return mFooter;
    }

    public int getItemHeight() {
        return mItemHeight;
    }
    public boolean getItemHeightPercent() { return mItemHeightPercent; }
    public int getItemWidth() { return mItemWidth; }
    public boolean getItemWidthPercent() { return mItemWidthPercent; }

    /**
     * Returning true marks this container as building its children on demand from the template
     * rather than holding a fixed set.
     */
    @Override
    public boolean isVirtualContainer() {
        return true;
    }

    @Override
    public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, RFSandbox sandbox) throws RFShortcodeException {
        List<TagValue> newList = super.setPropertiesInternal(tagValueList, sandbox);

        RFRepeaterView repeaterView = (RFRepeaterView)mView;
        // Any fling in progress is stopped before properties such as top-row-index move the scroll
        // position.
        repeaterView.stopFling();

        for (Iterator<TagValue> tagIt = newList.iterator(); tagIt.hasNext(); ) {
            TagValue tagValue = tagIt.next();

            boolean consumed = true;
            if (tagValue.mTag.equals("row-index")) {
                try {
                    // A value that is not an integer is logged and mSelectedItem keeps its
                    // previous value.
                    mSelectedItem = Integer.parseInt(tagValue.mValue);
                } catch (Exception e) {
                    Log.e(TAG, "Exception on row-index: " + e);
                }

            } else if (tagValue.mTag.equals("top-row-index")) {
                try {
                    int row = Integer.parseInt(tagValue.mValue);
                    // Scrolls the view right away; mTopRowIndex is not written here.
                    repeaterView.scrollToRow(row);
                } catch (Exception e) {
                    Log.e(TAG, "Exception on top-row-index: " + e);
                 }

            } else if (tagValue.mTag.equals("fade-rows")) {
                boolean fade = Utility.getBoolean(tagValue.mValue);
                repeaterView.setVerticalFadingEdgeEnabled(fade);

            } else if (tagValue.mTag.equals("auto-load")) {
                mfAutoLoad = Utility.getBoolean(tagValue.mValue);

            } else if (tagValue.mTag.equals("auto-height")) {
                mfAutoHeight = Utility.getBoolean(tagValue.mValue);

            } else if (tagValue.mTag.equals("separator-color")) {
                mSeparatorColor = Utility.getColorHexValue(tagValue.mValue);

            } else if (tagValue.mTag.equals("highlight-row-on-touch")) {
                mHighlightRowOnTouch = Utility.getBoolean(tagValue.mValue);

            } else if (tagValue.mTag.equals("orientation")) {
                // Values other than horizontal and vertical leave the orientation as it was.
                if (tagValue.mValue.equals("horizontal")) {
                    mOrientation = 1;
                } else if (tagValue.mValue.equals("vertical")) {
                    mOrientation = 2;
                }
            } else if (tagValue.mTag.equals("item-height")) {
                // "50%" stores 50 with the percent flag set, while "40.7" is truncated to 40 as an
                // absolute size. A value that is neither a percentage nor a float makes
                // Float.parseFloat throw, and that exception is not caught here.
                if (StringUtil.isPercentage(tagValue.mValue)) {
                    mItemHeight = Utility.getPercentageValue(tagValue.mValue);
                    mItemHeightPercent = true;
                } else {
                    mItemHeight = (int)Float.parseFloat(tagValue.mValue);
                    mItemHeightPercent = false;
                }
            } else if (tagValue.mTag.equals("item-width")) {
                if (StringUtil.isPercentage(tagValue.mValue)) {
                    mItemWidth = Utility.getPercentageValue(tagValue.mValue);
                    mItemWidthPercent = true;
                } else {
                    mItemWidth = (int)Float.parseFloat(tagValue.mValue);
                    mItemWidthPercent = false;
                }
            } else if (tagValue.mTag.equals("enable-paging")) {
                mfEnablePaging = Utility.getBoolean(tagValue.mValue);
            } else if (tagValue.mTag.equals("enable-scrolling")) {
                mfEnableScrolling = Utility.getBoolean(tagValue.mValue);
            } else {
                consumed = false;
            }

            // Only tags matched above are removed; the else branch keeps unknown tags in the
            // returned list.
            if (consumed) {
                tagIt.remove();
            }
        }

        return newList;
    }

    @Override
    public void applyVisibility(View v, boolean visible) {
        // The passed view is ignored and this widget's own view is used, then the same visibility
        // is pushed to each subwidget as a visible yes/no tag.
        super.applyVisibility(getView(), visible);

        TagValue tagValue = new TagValue("visible", Utility.toYesNo(visible));
        try {
            applyPropertyToChildren(tagValue);
        } catch (RFShortcodeException rfsex) {
            // A failure in a child is logged and does not stop this widget's own visibility
            // change.
            Utility.LogException(TAG, rfsex);
        }
    }

    /**
     * Applies an alpha value to the view of this widget.
     *
     * @param alpha Alpha value to set the view to.
     * @return Result of applying the alpha, or 0 if there is no view.
     */
    @Override
    public int applyAlphaToView(float alpha) {
        return mView != null ? applyAlphaToView(mView, alpha) : 0;
    }

    /**
     * Builds a one-element tag list and applies it to each widget returned by getSubwidgets using
     * this widget's sandbox; an exception from any child ends the loop and propagates.
     */
    public void applyPropertyToChildren(TagValue tagValue) throws RFShortcodeException {
        List<TagValue> tagValueList = new ArrayList<TagValue>(1);
        tagValueList.add(tagValue);

        RFWidget[] subwidgets = getSubwidgets();

        for (RFWidget widget : subwidgets) {
            widget.setProperties(tagValueList, getSandbox(false));
        }
    }

    public RFAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public boolean isPageScrolling() {
        return mfEnablePaging;
    }

    public int getOrientation() {
        return mOrientation;
    }

    @Override
    public int getScrollOrientation() {
        return mOrientation;
    }

    /**
     * One page is one row when vertical or one column when horizontal, in the device units the
     * view stores.
     */
    @Override
    public int getPageSize() {
        RFRepeaterView repeaterView = (RFRepeaterView)mView;
        return mOrientation == 2 ?
                repeaterView.getRowHeight() : repeaterView.getColumnWidth();
    }

    @Override
    public int getCurrentPageIndex() {
        return mTopRowIndex;
    }

    /**
     * The first call binds an adapter to the provider named by getRowDataId; later calls keep the
     * adapter and tear down the recycled cells instead. Either way the adapter count is then reset
     * and the finished-loading-rows actions run, also when no provider was found.
     */
    public void loadData() {
        RFRepeaterView repeaterView = (RFRepeaterView)mView;

        if (mAdapter == null) {
            RFSandbox sandbox = getSandbox(false);
            RFDataProvider provider = sandbox.getDataProviderById(getRowDataId());

            if (provider == null) {
                Log.e(TAG, "repeater provider not found with id " + getRowDataId());
            } else {
                mAdapter = new RFAdapter(this, provider);
                repeaterView.setAdapter(mAdapter);

                // Outside a parse pass, existing cells have their child index set to -1 so they
                // are tied to no row.
                if (!LoadView.inParseView())
                {
                    RFWidget[] cells = getCellSubwidgets();
                    for (RFWidget child : cells) {
                        child.setChildIndex(-1);
                    }

                    Log.d(TAG, "refreshing repeater size = " + repeaterView.getMeasuredWidth() + ", " + repeaterView.getMeasuredHeight());
                }
            }
        } else {
            // Each pooled cell is destroyed, unindexed and removed with removeViewInLayout, which
            // does not request a new layout pass; the emptied pool makes the next pass build cells
            // again.
            Iterator<RFWidget> iter = mReusableChildList.iterator();
            while (iter.hasNext()) {
                RFWidget child = iter.next();
                child.destroy();
                child.setChildIndex(-1);
                ((RFRepeaterView)mView).removeViewInLayout(child.getView());
            }
            mReusableChildList.clear();
        }

        // make sure that whenever we're called we reset the load count to force a refresh
        if (mAdapter != null) {
            mAdapter.setCount(-1);
        }

        // Registers this widget and its tags with the load view as the top-level widget to
        // refresh.
        getLoadView().setTopLevelRefreshWidget(this, getTagValues());

        executeMatchingActions("finished-loading-rows");
    }

    @Override
    public boolean executeOnLoad() {
        // Runs on load only when auto-load is on and the widget's tags contain at least one of
        // LIST_DATA_AUTOEXEC_TAGS.
        return mfAutoLoad && TagValue.findAny(LIST_DATA_AUTOEXEC_TAGS, getTagValues()) != null;
    }

    @Override
    public boolean autoExecute(List<TagValue> tagValues) {
        // Same test as executeOnLoad, but against the tag list that is passed in.
        return mfAutoLoad && TagValue.findAny(LIST_DATA_AUTOEXEC_TAGS, tagValues) != null;
    }

    @Override
    public boolean execute(RFObject callerObject) throws Exception {
        // Reloads the rows and always reports success; loadData has already registered this widget
        // for refresh, and outside a parse pass the registration is made again.
        loadData();

        // pass the top level widget information so it can be passed to the load view for loading
        if (!LoadView.inParseView())
        {
            getLoadView().setTopLevelRefreshWidget(this, getTagValues());
        }
        return true;
    }

    @Override
    public boolean applyFunction(String functionName, RFPropertiesImpl properties)
            throws RFActionException, RFShortcodeException, Exception {
        // The superclass gets the first chance at the function; only names it does not handle
        // reach goto-row and load-rows here.
        if (super.applyFunction(functionName, properties)) {
            return true;
        } else {
            boolean foundMatch = true;

            Log.d(TAG, "applying function " + functionName + " to " + this.getId());

            if (functionName.equals("goto-row")) {
                try {
                    // A missing row-index scrolls to row 0, and a non-numeric one is logged
                    // without scrolling.
                    String tempRowIndex = properties.getStringProperty("row-index", "0");
                    int position = Integer.parseInt(tempRowIndex);

                    ((RFRepeaterView)mView).scrollToRow(position);
                } catch (Exception e) {
                    Log.e(TAG, "Exception on goto-row: " + e);
                }

            } else if (functionName.equals("load-rows")) {
                loadData();

                // After loading, the refresh registration is replaced with one that carries no tag
                // values.
                getLoadView().setTopLevelRefreshWidget(this, null);

            } else {
                // Returning false for unknown names tells the caller this widget did not handle
                // the function.
                foundMatch = false;
            }
            return foundMatch;
        }
    }

    @Override
    public boolean canScroll() {
        return mfEnableScrolling;
    }

    @Override
    public boolean canScrollVertically() {
        // Vertical scrolling needs both scrolling enabled and orientation 2; canScrollHorizontally
        // needs orientation 1.
        return mfEnableScrolling && mOrientation == 2;
    }

    @Override
    public boolean canScrollHorizontally() {
        return mfEnableScrolling && mOrientation == 1;
    }

    @Override
    public boolean willScroll(int deltaX, int deltaY) {
        // a float positioned widget always claims the scroll
        return isFloatPositioned() ? true :
                (!mfAutoHeight && mfEnableScrolling ?
                        ((RFRepeaterView)mView).willScroll(deltaX, deltaY) : false);
    }

    /**
     * The repeater itself is laid out only when fNeedsLayout is set, while header, footer and
     * cells are laid out only when fChildrenNeedLayout is set.
     */
    @Override
    public void applyLayout() {
        if (fNeedsLayout) {
            RFRepeaterView repeaterView = (RFRepeaterView)mView;

            // lay out the repeater view at its frame in device coordinates
            CGRect deviceFrame = mFrame.sizeToDevice();
            // View.layout takes edges rather than a size, so right and bottom are origin plus
            // size: origin (10, 20) with size (300, 400) gives layout(10, 20, 310, 420).
            int width = (int) (deviceFrame.origin.x + deviceFrame.size.width);
            int height = (int) (deviceFrame.origin.y + deviceFrame.size.height);
            repeaterView.layout((int) deviceFrame.origin.x, (int) deviceFrame.origin.y, width, height);

            // then lay out all children
            repeaterView.layoutChildren(repeaterView.getMeasuredWidth(), repeaterView.getMeasuredHeight(), -100000, -100000);
        }
        if (fChildrenNeedLayout) {
            if (mHeader != null) {
                // The header sits at the view's top-left padding corner with its measured size.
                int headerHeight = mHeader.getView().getMeasuredHeight();
                int headerWidth = mHeader.getView().getMeasuredWidth();
                mHeader.getView().layout(
                        getView().getPaddingLeft(),
                        getView().getPaddingTop(),
                        headerWidth + getView().getPaddingLeft(),
                        headerHeight + getView().getPaddingTop());
                mHeader.forceLayoutChildren();
            }
            if (mFooter != null) {
                // The footer is placed from the frame setFrame computed for it, after the last row
                // or column.
                layoutFooter();
                mFooter.forceLayoutChildren();
            }

            // Each cell widget currently in the view lays itself out.
            RFWidget[] cells = getCellSubwidgets();
            for (RFWidget item : cells) {
                item.applyLayout();
            }
        }
    }

    @Override
    public void savePreviousFrame() {
        super.savePreviousFrame();
    }

    @Override
    public void refreshProperties() {
        super.refreshProperties();
    }

    /**
     * Turns the footer's frame into device edges the same way applyLayout does, right = x + width
     * and bottom = y + height; mFooter must be non-null.
     */
    public void layoutFooter() {
        CGRect footerDeviceFrame = mFooter.getFrame().sizeToDevice();
        int width = (int)(footerDeviceFrame.origin.x + footerDeviceFrame.size.width);
        int height = (int)(footerDeviceFrame.origin.y + footerDeviceFrame.size.height);
        mFooter.getView().layout(
                (int)footerDeviceFrame.origin.x, (int)footerDeviceFrame.origin.y, width, height);
    }

    @Override
    public CGSize getPreferredSizeForLayoutSize(CGSize requestedSize) {
        // Padding from layoutInfo is converted to device pixels and set on the view before
        // measuring, so the measure specs below include it on both sides.
        CGSize ulPadding = new CGSize(layoutInfo.leftPadding, layoutInfo.topPadding);
        CGSize ulPaddingDevice = ulPadding.sizeToDevice();
        CGSize lrPadding = new CGSize(layoutInfo.rightPadding, layoutInfo.bottomPadding);
        CGSize lrPaddingDevice = lrPadding.sizeToDevice();
        mView.setPadding((int)ulPaddingDevice.width, (int)ulPaddingDevice.height,
                (int)lrPaddingDevice.width, (int)lrPaddingDevice.height);

        // Cell sizes are set from the requested size first, so percentage item sizes resolve
        // against it before the row height is read below.
        setNumRowsAndColumns(new CGRect(new CGPoint(0, 0), requestedSize));
        // Without auto-height, the measured height starts from the item-height value and the width
        // from the requested width.
        CGSize requestedScreenSize = new CGSize(requestedSize.width, getItemHeight()).sizeToDevice();

        // TODO:  what about auto-width?
        if (mfAutoHeight) {
            RFRepeaterView repeaterView = (RFRepeaterView)mView;
            if (getOrientation() == 2) {
                // For vertical auto-height the total is header, then all rows, then footer. With a
                // 50 px header, 75 px rows and 4 rows, the footer frame starts at
                // heightFromDevice(350) and the height is 350 plus the footer height.
                int contentsHeight = 0;
                if (mHeader != null) {
                    CGSize headerSize = RFLayoutWidget.getWidgetSize(mHeader, requestedSize);
                    mHeader.setFrame(new CGRect(0, 0, headerSize.width, headerSize.height));

                    contentsHeight += CGSize.heightToDevice(mHeader.getFrame().size.height);
                }
                contentsHeight += repeaterView.getRowHeight() * repeaterView.getNumRows();
                if (mFooter != null) {
                    CGSize footerSize = RFLayoutWidget.getWidgetSize(mFooter, requestedSize);
                    mFooter.setFrame(new CGRect(0, CGSize.heightFromDevice(contentsHeight),
                            footerSize.width, footerSize.height));

                    contentsHeight += CGSize.heightToDevice(mFooter.getFrame().size.height);
                }
                requestedScreenSize.height = contentsHeight;
            } else {
                // For horizontal auto-height only the width changes, to column width times the
                // number of columns.
                requestedScreenSize.width = repeaterView.getColumnWidth()*repeaterView.getNumColumns();
            }
        }
        // Each spec is the pixel size plus both paddings with the EXACTLY mode bits OR-ed in, so
        // the view is measured at exactly that size.
        int childWidthSpec  = (int)(requestedScreenSize.width + ulPaddingDevice.width + lrPaddingDevice.width );
        childWidthSpec  |= View.MeasureSpec.EXACTLY;
        int childHeightSpec = (int)(requestedScreenSize.height + ulPaddingDevice.height + lrPaddingDevice.height );
        childHeightSpec |= View.MeasureSpec.EXACTLY;

        mView.measure(childWidthSpec, childHeightSpec);
        Log.d(TAG, "getPreferredSizeForLayoutSize id " + getId() + "(" + mView.getMeasuredWidth() + ", " + mView.getMeasuredHeight() + ")");
        // The measured device size is converted back to layout units for the caller.
        CGSize deviceSize = new CGSize(mView.getMeasuredWidth(), mView.getMeasuredHeight());
        return deviceSize.sizeFromDevice();
    }

    /**
     * Stops any fling so a scroll in progress does not run against the new frame, then delegates
     * to the two-argument setFrame.
     */
    @Override
    public void setFrame(CGRect rect) {
        ((RFRepeaterView)mView).stopFling();

        setFrame(rect, false);
    }

    /**
     * Example: a 320-wide rect with item-width 100% gives 320, and an absolute item-height of 75
     * stays 75; both are converted to device pixels and stored on the view as row height and
     * column width.
     */
    public void setNumRowsAndColumns(CGRect rect) {
        RFRepeaterView repeaterView = (RFRepeaterView)mView;
        float cellWidth = getItemWidthPercent() ?
                (float) rect.size.width * getItemWidth() / 100 : getItemWidth();
        float cellHeight = getItemHeightPercent() ?
                (float) rect.size.height * getItemHeight() / 100 : getItemHeight();
        repeaterView.setRowHeight((int) CGSize.heightToDevice(cellHeight));
        repeaterView.setColumnWidth((int) CGSize.widthToDevice(cellWidth));
    }

    /**
     * Sizes and tags are always updated; header, footer and cell sizes are recomputed only when a
     * layout flag is set, while pooled cells are re-laid out on every call.
     */
    public void setFrame(CGRect rect, boolean fForce) {
        applyFrameSizing(rect);
        setActualSizeTags(rect);

        RFRepeaterView repeaterView;
        if (fNeedsLayout || fChildrenNeedLayout) {
            fResizedWidget = true;

            // The rect becomes the inner layout rect with a zero origin, so the header and footer
            // are placed relative to the repeater, not its parent.
            rect = RFLayoutWidget.getInternalLayoutRectForWidget(this, rect);

            rect.origin = new CGPoint(0, 0);

            if (mHeader != null) {
                CGSize headerSize = RFLayoutWidget.getWidgetSize(mHeader, rect.size);
                mHeader.setFrame(new CGRect(rect.origin, headerSize));
                mHeader.layoutWidgetContentsInRect(CGRect.CGRectIntegral(RFLayoutWidget.getInternalLayoutRectForWidget(mHeader, mHeader.getBounds())));
            }

            // Cell sizes are set after the header and before the footer, because the footer
            // position below depends on row height and column width.
            setNumRowsAndColumns(rect);

            if (mFooter != null) {
                repeaterView = (RFRepeaterView) mView;
                CGSize footerSize = RFLayoutWidget.getWidgetSize(mFooter, rect.size);
                mFooter.setFrame(new CGRect(rect.origin, footerSize));
                mFooter.layoutWidgetContentsInRect(CGRect.CGRectIntegral(RFLayoutWidget.getInternalLayoutRectForWidget(mFooter, mFooter.getBounds())));

                // With no adapter the count stays 0, so no rows or columns are counted and the
                // footer sits right after the header.
                int count = 0;
                if (mAdapter != null) {
                    count = mAdapter.getCount();
                }

                if (mOrientation == 1) {
                    int numRows = repeaterView.getNumRows(), numColumns = 0;

                    if (numRows > 0) {
                        // Ceiling division: 10 items over 3 rows gives (10 + 2) / 3 = 4 columns. A
                        // view reporting zero rows leaves 0 columns instead of dividing by zero.
                        numColumns = (count + numRows - 1) / numRows;
                    }

                    int headerWidth = 0;
                    if (mHeader != null) {
                        View headerView = mHeader.getView();
                        headerWidth += headerView.getMeasuredWidth();
                    }

                    // The footer's x is the width of all columns plus the header width plus left
                    // padding, in device pixels, converted back to layout units for the frame.
                    int xpos = repeaterView.getColumnWidth() * numColumns + headerWidth;
                    mFooter.getFrame().origin = new CGPoint(xpos + repeaterView.getPaddingLeft(),
                            getView().getPaddingTop()).sizeFromDevice();
                } else {
                    int numColumns = repeaterView.getNumColumns(), numRows = 0;

                    if (numColumns > 0) {
                        // 10 items over 2 columns gives (10 + 1) / 2 = 5 rows, and the footer's y
                        // is 5 row heights plus the header height plus top padding.
                        numRows = (count + numColumns - 1) / numColumns;
                    }

                    int headerHeight = 0;
                    if (mHeader != null) {
                        View headerView = mHeader.getView();
                        headerHeight += headerView.getMeasuredHeight();
                    }

                    int ypos = repeaterView.getRowHeight() * numRows + headerHeight;
                    mFooter.getFrame().origin = new CGPoint(repeaterView.getPaddingLeft(),
                            getView().getPaddingTop() + ypos).sizeFromDevice();
                }
            }
        }

        repeaterView = (RFRepeaterView)mView;

        // Each pooled cell is laid out inside a bounds of one cell, converted from the view's
        // device sizes back to layout units, with the rect rounded to whole values.
        Iterator<RFWidget> iterChild = mReusableChildList.iterator();
        while (iterChild.hasNext()) {
            RFWidget child = iterChild.next();

            CGRect bounds = new CGRect(0, 0, CGSize.widthFromDevice(repeaterView.getColumnWidth()),
                    CGSize.heightFromDevice(repeaterView.getRowHeight()));

            CGRect childRect = RFLayoutWidget.getInternalLayoutRectForWidget(child, bounds);
            childRect = CGRect.CGRectIntegral(childRect);

            child.layoutWidgetContentsInRect(childRect);
        }
    }

    /**
     * Vertical repeaters report their measured width. Horizontal ones add one column when the item
     * count is not a multiple of the row count, plus header and footer widths, and report 0
     * without an adapter; numRows is used as a divisor, so the view must report at least one row.
     */
    @Override
    public int getContentsWidth() {
        RFRepeaterView repeaterView = (RFRepeaterView)mView;
        int result;
        if (mOrientation == 2) {
            result = repeaterView.getMeasuredWidth();
        } else {
            if (repeaterView.getAdapter() == null) {
                result = 0;
            } else {
                int count = repeaterView.getAdapter().getCount();
                int numRows = repeaterView.getNumRows(), numColumns = repeaterView.getNumColumns();
                if (count % numRows != 0) {
                    ++numColumns;
                }

                int headerWidth = 0;
                if (mHeader != null) {
                    View headerView = mHeader.getView();
                    headerWidth += headerView.getMeasuredWidth();
                }

                int footerWidth = 0;
                if (mFooter != null) {
                    View footerView = mFooter.getView();
                    footerWidth += footerView.getMeasuredWidth();
                }

                result = repeaterView.getColumnWidth() * numColumns + headerWidth + footerWidth;
            }
        }

        return result;
    }

    /**
     * Mirrors getContentsWidth along the other axis; headerWidth and footerWidth here hold
     * measured heights, and numColumns is the divisor, so it must be nonzero.
     */
    @Override
    public int getContentsHeight() {
        RFRepeaterView repeaterView = (RFRepeaterView)mView;
        int result;
        if (mOrientation == 1) {
            result = repeaterView.getRowHeight()*repeaterView.getNumRows();
        } else {
            if (repeaterView.getAdapter() == null) {
                result = 0;
            } else {
                int count = repeaterView.getAdapter().getCount();
                int numRows = repeaterView.getNumRows(), numColumns = repeaterView.getNumColumns();
                if (count % numColumns != 0) {
                    ++numRows;
                }

                int headerWidth = 0;
                if (mHeader != null) {
                    View headerView = mHeader.getView();
                    headerWidth += headerView.getMeasuredHeight();
                }

                int footerWidth = 0;
                if (mFooter != null) {
                    View footerView = mFooter.getView();
                    footerWidth += footerView.getMeasuredHeight();
                }

                result = repeaterView.getRowHeight() * numRows + headerWidth + footerWidth;
            }
        }

        return result;
    }

    /**
     * Scrolls the view back to the stored top row, then lets each cell reset its own scroll
     * position.
     */
    @Override
    public void resetScrollPosition() {
        ((RFRepeaterView)mView).scrollToRow(getTopRowIndex());

        for (RFWidget widget : getCellSubwidgets()) {
            widget.resetScrollPosition();
        }
    }

    /**
     * Returns null when no view exists; otherwise the array is sized as child count minus one for
     * each of header and footer, which assumes their views are children whenever they are set.
     * Every other child must implement RFWidgetHolder or the cast throws ClassCastException.
     */
    public RFWidget[] getCellSubwidgets() {
        RFWidget[] subwidgets;
        if (mView == null) {
            subwidgets = null;
        } else {
            ViewGroup vg = (ViewGroup)mView;

            final int nChild = vg.getChildCount();
            int nTotalWidgets = nChild;

            View headerView = null;
            if (mHeader != null) {
                --nTotalWidgets;
                headerView = mHeader.getView();
            }
            View footerView = null;
            if (mFooter != null) {
                --nTotalWidgets;
                footerView = mFooter.getView();
            }

            subwidgets = new RFWidget[nTotalWidgets];

            int nCellChild = 0;
            for (int iChild = 0; iChild < nChild; ++iChild) {
                View child = vg.getChildAt(iChild);

                if (child != footerView &&
                    child != headerView) {
                    RFWidgetHolder holder = (RFWidgetHolder)child;
                    subwidgets[nCellChild++] = holder.getWidget();
                }
            }
        }

        return subwidgets;
    }

    /**
     * Stores the position only; it does not scroll the view.
     */
    public void setTopRowIndex(int position) {
        mTopRowIndex = position;
    }

    public int getTopRowIndex() {
        return mTopRowIndex;
    }

    @Override
    public int getFirstVisiblePosition() {
        return mTopRowIndex;
    }

    @Override
    public TouchInterceptor getTouchInterceptor() {
        return ((RFRepeaterView)mView).getTouchInterceptor();
    }

    /**
     * Runs the scroll bound actions for the repeater's scroll orientation.
     */
    @Override
    public void handleBounds(boolean fScrolledHorizontalBeforeStart, boolean fScrolledHorizontalPastEnd,
                         boolean fScrolledVerticalBeforeStart, boolean fScrolledVerticalPastEnd) {

        // Only the flags for the repeater's own axis are checked. Going past the end runs
        // scrolled-past-end and then scrolled-to-end, and each bound event marks the view with
        // setHasRan(true) after its actions run.
        if (getOrientation() == 2) {
            if (fScrolledVerticalBeforeStart) {
                executeMatchingActions("scrolled-before-start");
                ((RFRepeaterView) mView).setHasRan(true);
            }
            if (fScrolledVerticalPastEnd) {
                executeMatchingActions("scrolled-past-end");
                executeMatchingActions("scrolled-to-end");
                ((RFRepeaterView) mView).setHasRan(true);
            }
        } else {
            if (fScrolledHorizontalBeforeStart) {
                executeMatchingActions("scrolled-before-start");
                ((RFRepeaterView) mView).setHasRan(true);
            }
            if (fScrolledHorizontalPastEnd) {
                executeMatchingActions("scrolled-past-end");
                executeMatchingActions("scrolled-to-end");
                ((RFRepeaterView) mView).setHasRan(true);
            }
        }
    }

    /**
     * Must run before realizeView for the header, footer and template to be realized, and only
     * once, since mChildList is cleared to null at the end. Children with no area or area cell
     * become cells, while areas other than cell, header and footer are dropped.
     */
    public void createWidgetAreas() {
        List<RFWidget> headerWidgets = new ArrayList<RFWidget>();
        List<RFWidget> footerWidgets = new ArrayList<RFWidget>();
        List<RFWidget> cellWidgets = new ArrayList<RFWidget>();

        Iterator<RFWidget> iter = mChildList.iterator();
        while (iter.hasNext()) {
            RFWidget child = iter.next();
            if (child.getArea() == null || child.getArea().equals("cell")) {
                cellWidgets.add(child);
            } else if (child.getArea().equals("footer")) {
                footerWidgets.add(child);
            } else if (child.getArea().equals("header")) {
                headerWidgets.add(child);
            }
        }

        if (!headerWidgets.isEmpty()) {
            mHeader = createRepeaterHeader();
            mHeader.addChildren(headerWidgets, null);
            mHeader.setParentButNotChild(this);
        }
        if (!footerWidgets.isEmpty()) {
            mFooter = createRepeaterFooter();
            mFooter.addChildren(footerWidgets, null);
            mFooter.setParentButNotChild(this);
        }
        // Several cell widgets are wrapped in one full-size layout that becomes the template; a
        // single cell widget is used as the template directly.
        if (cellWidgets.size() > 0) {
            if (cellWidgets.size() > 1) {
                RFLayoutWidget cell = createCellLayout();
                cell.addChildren(cellWidgets, null);
                mItemTemplate = cell;
            } else {
                mItemTemplate = cellWidgets.get(0);
            }
            mItemTemplate.setParentButNotChild(this);
        }

        mChildList = null;
    }

    /**
     * A layout sized 100% by 100% so the grouped cell widgets fill one cell.
     */
    RFLayoutWidget createCellLayout() {
        RFLayoutWidget layout = new RFLayoutWidget(mActivity, false, "RFLayoutWidget");

        TagValue widthTagValue = new TagValue("width", "100%");
        TagValue heightTagValue = new TagValue("height", "100%");
        List<TagValue> layoutRootValueList = new ArrayList<TagValue>(2);
        layoutRootValueList.add(widthTagValue);
        layoutRootValueList.add(heightTagValue);

        layout.setTagValues(layoutRootValueList);
        return layout;
    }

    /**
     * Reads orientation from the raw tag values, defaulting to vertical. Vertical gives a
     * top-aligned header spanning full width; any other value gives a left-aligned header spanning
     * full height. The layout is absolute and its id is header.
     */
    public RFLayoutWidget createRepeaterHeader() {
        List<TagValue> headerTagValues = new ArrayList<TagValue>(5);

        String orientation = TagValue.findString("orientation", getTagValues(), "vertical");
        String alignment;
        if (orientation.equals("vertical")) {
            alignment = "top";
        } else {
            alignment = "left";
        }

        headerTagValues.add(new TagValue("vertical-alignment", alignment));
        headerTagValues.add(new TagValue("horizontal-alignment", "center"));
        headerTagValues.add(new TagValue("layout-type", "absolute"));

        headerTagValues.add(orientation.equals("vertical") ? new TagValue("width", "100%") : new TagValue("height", "100%"));

        RFLayoutWidget headerLayout = new RFLayoutWidget(getActivity(), false, "RFVerticalLayoutWidget");
        headerLayout.setId("header");
        headerLayout.setTagValues(headerTagValues);

        return headerLayout;
    }

    /**
     * Mirrors createRepeaterHeader, but aligns to the bottom when vertical and to the right
     * otherwise, and uses the id footer.
     */
    public RFLayoutWidget createRepeaterFooter() {
        List<TagValue> footerTagValues = new ArrayList<TagValue>(5);

        String orientation = TagValue.findString("orientation", getTagValues(), "vertical");
        String alignment;
        if (orientation.equals("vertical")) {
            alignment = "bottom";
        } else {
            alignment = "right";
        }

        footerTagValues.add(new TagValue("vertical-alignment", alignment));
        footerTagValues.add(new TagValue("horizontal-alignment", "center"));
        footerTagValues.add(new TagValue("layout-type", "absolute"));

        footerTagValues.add(orientation.equals("vertical") ? new TagValue("width", "100%") : new TagValue("height", "100%"));

        RFLayoutWidget footerLayout = new RFLayoutWidget(getActivity(), false, "RFVerticalLayoutWidget");
        footerLayout.setId("footer");
        footerLayout.setTagValues(footerTagValues);

        return footerLayout;
    }
}
