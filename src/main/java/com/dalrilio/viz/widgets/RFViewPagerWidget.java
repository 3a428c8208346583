/*
 * Shows a paged view whose pages are each built on demand from one item template widget.
 * createWidgetAreas takes the first child, or a full-size layout, as that template and clears the
 * child list. loadData then attaches a PagerAdapter once, and the adapter builds, lays out and
 * removes page views as the pager asks for them. loadData also registers the widget for top-level
 * refresh and fires finished-loading-rows.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.views.RFViewPagerView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class RFViewPagerWidget extends RFListDataWidget
{
	protected static final String TAG = RFViewPagerWidget.class.getSimpleName();;

	public RFViewPagerWidget(Activity activity, final String widgetName)
	{
		super(activity,widgetName);
	}


	public void createView(final Context context) {

		RFViewPagerView viewPager = new RFViewPagerView(this, context,
			android.R.style.Theme_Holo_Light);
		mView = viewPager;

		// ViewPager keeps this many pages on each side of the current one; pages farther away are
		// destroyed and rebuilt from the template when revisited.
		viewPager.setOffscreenPageLimit(3);

		viewPager.setBackgroundColor(Color.WHITE);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int pos, float offset, int offsetPx)
			{
			}
			@Override
			public void onPageSelected(int pos)
			{
				Log.d(TAG, "ViewPager.OnPageChange pos=" + pos +
					"; currItem=" + ((ViewPager)mView).getCurrentItem());
			}

			@Override
			public void onPageScrollStateChanged(int scrollState)
			{
			}
		});
	}

	private PagerAdapter adapter;
	/**
	 * The adapter is created only on the first call. Later calls just re-register for refresh and
	 * fire finished-loading-rows, so they do not replace the adapter.
	 */
	public void loadData()
	{
		if( adapter==null)
		{
			adapter = new PagerAdapter()
			{
				public boolean isViewFromObject(View view, Object object)
				{
					return (view == object);
				}
				public int getCount()
				{
					return 20;
				}
				// Each page is a fresh widget built from mItemTemplate for its position; if that
				// throws or returns null, an empty View is added so the pager still gets an item.
				public Object instantiateItem(ViewGroup container, int position)
				{
					RFWidget w = null;
					try
					{
						w = createView(mActivity, position, mItemTemplate);
					}
					catch (Exception e)
					{
						Log.e(TAG, "ERROR creating view in pager adapter. ", e);
					}
					if (w == null)
					{
						View empty = new View(container.getContext());
						((ViewPager)container).addView(empty, 0);
						return empty;
					}
					View v = w.getView();
					// The widget is stored as the view's tag so it stays reachable from the page
					// view.
					v.setTag(w);
					((ViewPager)container).addView(v, 0);

					// Layout runs after the view is added to the container, first for the page
					// widget and then for each direct child.
					w.setLayoutFlag(true);
					w.setChildLayoutFlag();
					w.applyLayout();
					RFWidget[] children = ((RFLayoutWidget)w).getSubwidgets();
					for(RFWidget child:children)
					{
						child.applyLayout();
					}
					Log.d(TAG, "PagerAdapter.instantiateItem " + position);
					return v;
				}

				// Removes the view that instantiateItem returned; isViewFromObject treats that
				// view itself as the page key.
				public void destroyItem(ViewGroup container, int position, Object object)
				{
					container.removeView((View)object);
					Log.d(TAG, "PagerAdapter.removeItem " + position);
				}

			};


			((ViewPager)mView).setAdapter(adapter);
		}
		getLoadView().setTopLevelRefreshWidget(this, getTagValues());
		executeMatchingActions("finished-loading-rows");
	}



	public boolean execute(final RFObject callerObject) throws Exception {
		loadData();
		if (!LoadView.inParseView()) getLoadView().setTopLevelRefreshWidget(this, getTagValues());
		return true;
	}

	public boolean applyFunction(String function, RFPropertiesImpl args) throws RFActionException, RFShortcodeException,
		Exception
	{
		boolean fSuccess = super.applyFunction(function, args);
		return fSuccess;
	}


	public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, RFSandbox scope) throws RFShortcodeException
	{
		List<TagValue> unassignedTagValues = super.setPropertiesInternal(tagValueList,scope);

		ViewPager viewPager = (ViewPager)mView;
		unassignedTagValues.iterator();
		return unassignedTagValues;
	}


	@Override
	public List<TagValue> getPropertiesInternal(List<TagValue> unprocessedTagValues) {
		return super.getPropertiesInternal(unprocessedTagValues);
	}

	/**
	 * Must run before pages are created, because instantiateItem builds every page from
	 * mItemTemplate.
	 */
	public void createWidgetAreas()
	{
		if (mChildList != null && mChildList.size()>0) mItemTemplate = mChildList.get(0);
		else mItemTemplate = createCellLayout();
		mItemTemplate.setParentButNotChild(this);
		mChildList = null;
	}

	RFLayoutWidget createCellLayout()
	{
		// The default template fills the whole page, at 100% width and 100% height.
		RFLayoutWidget rv = new RFLayoutWidget(mActivity, false, "RFLayoutWidget");
		List<TagValue> layoutRootValueList = new ArrayList<TagValue>(2);
		layoutRootValueList.add(new TagValue("width", "100%"));
		layoutRootValueList.add(new TagValue("height", "100%"));
		rv.setTagValues(layoutRootValueList);
		return rv;
	}
}
