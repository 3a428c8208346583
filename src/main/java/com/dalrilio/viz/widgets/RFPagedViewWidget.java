/*
 * Lays out one page per data row in a paged RFGalleryView. execute builds an RFAdapter on its
 * first run from the sandbox data provider named by the row data id, refreshes that adapter on
 * later runs, and then reselects the current item. Each page is a copy of an item template made by
 * createView(context, position, template) and sized to this widget's full frame. The
 * scrolling-container methods return fixed answers: page size is the view width, and content width
 * is that width times the page count.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.widget.Gallery;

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
import com.dalrilio.viz.listeners.TouchInterceptor;
import com.dalrilio.viz.views.RFGalleryView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

public class RFPagedViewWidget extends RFListDataWidget implements
		RFWidgetContainer, RFScrollingContainer {

	protected static final String TAG = "RFRepeaterWidget";

	protected RFAdapter mAdapter;

	/**
	 * Reported by getCurrentPageIndex; starts at page 0.
	 */
	protected int mTopRowIndex = 0;

	public RFPagedViewWidget(Activity activity, boolean fAssignTagValues,
			String widgetName) {
		super(activity, widgetName);
		// The gallery view is made by this constructor only when tag values are to be assigned.
		if (fAssignTagValues) {
			createView(activity);
		}
	}

	@Override
	public void createView(Context context) {
		mView = new RFGalleryView(this, context);
	}

	public List<TagValue> setPropertiesInternal(
			List<TagValue> tagValueList, RFSandbox sandbox)
			throws RFShortcodeException {
		// The parent handles its tags first; this loop only sees what it returned.
		List<TagValue> rem = super.setPropertiesInternal(tagValueList, sandbox);
		RFGalleryView gallery = (RFGalleryView) mView;

		Iterator<TagValue> tagValueIt = rem.iterator();
		while (tagValueIt.hasNext()) {
			TagValue tagValue = tagValueIt.next();
			boolean wasHandled = true;

			// page-data-id and page-data-path feed the row data fields that execute uses to find
			// the provider; show-page-indicator is accepted and removed without effect.
			if (tagValue.mTag.equals("page-data-id")) {
				mRowDataId = tagValue.mValue;
			} else if (tagValue.mTag.equals("page-data-path")) {
				mRowDataPath = tagValue.mValue;
			} else if (tagValue.mTag.equals("show-page-indicator")) {
			} else if (tagValue.mTag.equals("current-page-index")) {
				try {
					int currentRow = Integer.parseInt(tagValue.mValue);
					// A bad number is logged and the selection stays as it was.
					gallery.setSelection(currentRow);
				} catch (Exception e) {
					Log.e(TAG, "Exception on current-page-index: " + e);
				}
			} else {
				wasHandled = false;
			}

			if (wasHandled) {
				tagValueIt.remove();
			}
		}

		return rem;
	}

	/**
	 * @return the count of rows in the data set
	 */
	public int getCount() {
		return mAdapter != null ? mAdapter.getCount() : 0;
	}

	@Override
	public boolean isVirtualContainer() {
		return true;
	}

	@Override
	public boolean willScroll(int deltaX, int deltaY) {
		return true;
	}

	@Override
	public boolean canScroll() {
		return true;
	}

	@Override
	public boolean canScrollVertically() {
		return true;
	}

	@Override
	public boolean canScrollHorizontally() {
		return true;
	}

	/**
	 * Notify widget that the data backing it has changed. Causes the view to be
	 * refreshed.
	 */
	public void notifyDataSetChanged() {
		this.execute(this);
	}

	public boolean execute(RFObject callerObject) {
		RFGalleryView gallery = (RFGalleryView) mView;

		// The first run builds the adapter and attaches it; later runs, for example from
		// notifyDataSetChanged, only tell the existing adapter to refresh.
		if (mAdapter == null) {
			RFSandbox sandbox = getSandbox(false);

			RFDataProvider dataProvider = sandbox
					.getDataProviderById(getRowDataId());
			// With no provider the gallery gets no adapter, and the next execute tries again.
			if (dataProvider == null) {
				Log.e(TAG, "repeater provider not found with id "
						+ getRowDataId());
			} else {
				mAdapter = new RFAdapter(this, dataProvider);
				gallery.setAdapter(mAdapter);
			}
		} else {
			mAdapter.notifyDataSetChanged();
		}

		// Runs on every path, including the no-provider one.
		gallery.setSelection(getSelectedItem(), true);
		return true;
	}

	public RFWidget createView(Context context, int position,
			RFWidget rfItemTemplate) throws XPathExpressionException,
			RFShortcodeException, Exception {
		// Each page gets its own copy of the template, parented here with position as its child
		// index before its view is realized.
		RFWidget cloned = rfItemTemplate.copy();
		cloned.setParent(this);
		cloned.setChildIndex(position);

		cloned.realizeView(context);

		List<TagValue> attributes = new ArrayList<TagValue>();

		// Every page takes this widget's full frame size.
		CGSize screenLayoutSize = new CGSize(mFrame.size.width,
				mFrame.size.height);

		// The layout params use device pixels, while the frame below uses virtual units from
		// sizeFromDevice, so both describe the same size in the two systems.
		Gallery.LayoutParams params = new Gallery.LayoutParams((int) screenLayoutSize.width,
				(int) screenLayoutSize.height);

		CGSize virtualLayoutSize = screenLayoutSize.sizeFromDevice();
		CGRect boundsRect = new CGRect(0.0, 0.0, virtualLayoutSize.width,
				virtualLayoutSize.height);

		cloned.setFrame(boundsRect);
		cloned.setChildLayoutFlag();
		cloned.setLayoutParams(params);
		// Contents are laid out in the copy's own bounds, with the origin at 0,0.
		cloned.layoutWidgetContentsInRect(cloned.getBounds());

		return cloned;
	}

	public boolean applyFunction(String action, RFPropertiesImpl props)
			throws RFActionException, RFShortcodeException, Exception {
		boolean bChecked = false;

		if (super.applyFunction(action, props)) {
			bChecked = true;
		} else if (action.equals("goto-page-index")) {

			try {
				// page-index defaults to 0, so a missing index goes to the first page; a bad one
				// is logged, and the action still counts as handled.
				int newIndex = Integer.parseInt(props.getStringProperty(
						"page-index", "0"));

				RFGalleryView gallery = (RFGalleryView) mView;
				gallery.setSelection(newIndex, true);
			} catch (Exception e) {
				Log.e(TAG, "Exception on goto-page-index: " + e);
			}

			bChecked = true;
		} else
			bChecked = false;

		return bChecked;
	}

	@Override
	public int getContentsWidth() {
		int pages = getCount();
		// For example, a 320-pixel-wide view with 5 rows gives 1600; with no adapter the count is
		// 0, and so is the width.
		return mView.getMeasuredWidth() * pages;
	}

	@Override
	public int getContentsHeight() {
		return mView.getMeasuredHeight();
	}

	public GestureDetector getGestureDetector() {
		return null;
	}

	@Override
	public TouchInterceptor getTouchInterceptor() {
		RFGalleryView gallery = (RFGalleryView) getView();
		return gallery.getTouchInterceptor();
	}

	/**
	 * @return Always returns true
	 */
	@Override
	public boolean isPageScrolling() {
		return true;
	}

	@Override
	public int getPageSize() {
		// One page is one view width, matching getContentsWidth.
		return mView.getMeasuredWidth();
	}

	/**
	 * This always returns a value of 1.
	 */
	public int getOrientation() {
		return 1;
	}

	/**
	 * Returns the orientation of the scroll on this widget
	 * 
	 * @return always 1
	 */
	@Override
	public int getScrollOrientation() {
		return 1;
	}

	@Override
	public int getCurrentPageIndex() {
		return mTopRowIndex;
	}

	@Override
	public void handleBounds(boolean fScrolledHorizontalBeforeStart,
			boolean fScrolledHorizontalPastEnd,
			boolean fScrolledVerticalBeforeStart,
			boolean fScrolledVerticalPastEnd) {
	}

}
