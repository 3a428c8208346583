package com.dalrilio.viz.listeners;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.dalrilio.viz.Config;
import com.dalrilio.viz.interfaces.RFScrollingContainer;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.views.RFFrameView;
import com.dalrilio.viz.views.RFLayout;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * Tracks one touch gesture for a scrolling widget. The widget must be an RFScrollingContainer, and
 * an RFWidgetContainer for the child-extent helpers, or the casts throw.
 */
public class TouchInterceptor {

	
	private static final String TAG = "TouchInterceptor";
	private RFWidget mRFWidget;
	
	private float mLastMotionX;
	private float mLastMotionY;
	private float mStartMotionX;
	private float mStartMotionY;
	private float mDownY;
	private float mDownX;
	
	private boolean mHasDragged;
	private int mTouchSlop;
	private int mStartPageIndex; // indicates the page index of the container we're currently scrolling. We need to know this if the user tries to scroll MULTIPLE pages--we only want to handle ONE page's scroll per drag

	// Set when a drag goes more than SCROLL_PAST_THRESHOLD pixels past the start or end bound,
	// so that the container can be brought back in bounds when the drag ends.
	private boolean mfScrolledVerticalBeforeStart = false;
	private boolean mfScrolledVerticalPastEnd = false;
	private boolean mfScrolledHorizontalBeforeStart = false;
	private boolean mfScrolledHorizontalPastEnd = false;
	public static final int SCROLL_PAST_THRESHOLD = 40; // try 40 pixels out of bounds
	
	//
	// Set to deny scrolling in this container for the current gesture
	//
	protected boolean mfDenyScroll = false;
	
	public TouchInterceptor(RFWidget widget, Context context)
	{
		mRFWidget = widget;
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
	}
	
    /**
     * Returns 0 when no visible, autosized, non-floating child exists.
     */
    protected int maxChildBottom() {
        
    	
    	int maxBottom = 0;
        
        RFWidget[] subwidgetsList = ((RFWidgetContainer)mRFWidget).getSubwidgets();
		
		for (RFWidget widget : subwidgetsList) {
			// ignore float-positioned subwidgets, that could make the
			// container really long since that's not actual flow content.
			if(widget.isFloatPositioned()) {
				continue;
			}
			
			View v = widget.getView();
			
			// only visible views included in parent autosize count towards the bottom
			if (widget.isIncludeParentAutoSize() && v.getVisibility() == View.VISIBLE && v.getBottom() + widget.layoutInfo.getBottomMargin() > maxBottom) { 
            	maxBottom = v.getBottom() + widget.layoutInfo.getBottomMargin();
            }
			

		}
		
	   
        return maxBottom;
    }
    
protected int maxChildRight() {
        
    	ViewGroup vg = (ViewGroup)mRFWidget.getView();
    	
    
        int maxRight = 0;
        RFWidget[] subwidgetsList = ((RFWidgetContainer)mRFWidget).getSubwidgets();
		
		for (RFWidget widget : subwidgetsList) {
			// ignore float-positioned subwidgets, that could make the
			// container really long since that's not actual flow content.
			if(widget.isFloatPositioned()) {
				continue;
			}
			
			View v = widget.getView();

			// if the view is included in autosize and is visible, and the view is further right than the max right, save it
			if (widget.getBooleanProperty("include-in-parent-autosize", true) && v.getVisibility() == View.VISIBLE && v.getRight() + widget.layoutInfo.getRightMargin() > maxRight) { 
            	maxRight =  v.getRight() + widget.layoutInfo.getRightMargin();
            }
           
		}
		
        return maxRight;
    }
    
	public boolean hasDragged() {
		return mHasDragged;
	}

	public void setDragged(boolean dragged) {
		mHasDragged = dragged;
	}
	
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		Config.RecordMotionEvent(mRFWidget, ev);
		RFScrollingContainer container = (RFScrollingContainer) mRFWidget;
		final int action = ev.getAction();
		// Once a drag is recognised, every later move is taken without re-checking children.
		if ((action == MotionEvent.ACTION_MOVE) && (mHasDragged)) {
			// If we've determined that we've moved far enough to consider
			// this a drag,
			// we can return immediately and prevent the dragged view
			// from recognizing the drag
			Log.d(TAG, "onInterceptTouchEvent id = "  + mRFWidget.getId() + " action = " + action + " intercept = true");
			return true;
		}
		if (!container.canScroll()) {
			// Don't do anything if the view can't scroll
			Log.d(TAG, "onInterceptTouchEvent id = "  + mRFWidget.getId() + " action = " + action + " intercept (can't scroll) = false");
			return false;
		}
		final float x = ev.getX();
		final float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			if (mfDenyScroll) {
				// Don't scroll in this object (deny scrolling logic)
				Log.d(TAG, "scroll denied for " + mRFWidget.getId());
				break;
			}
			mHasDragged = false;
			// Look to see if the user has dragged the appropriate amount of
			// pixels
			// The slop is a pixel-dependent threshold that needs to be reached
			// in order to
			// start dragging the view
			final int xDiff = (int) Math.abs(x - mLastMotionX);
			if (xDiff > mTouchSlop) {
				mHasDragged = true;
			}

			final int yDiff = (int) Math.abs(y - mLastMotionY);
			if (yDiff > mTouchSlop) {
				mHasDragged = true;
			}
			
			if(mHasDragged) {
				// Check to see if any of the widgets below this one will scroll
				// with us. If so, reset mHasDragged for this widget.
				float deltaX = (float) mStartMotionX - x;
				float deltaY = (float) mStartMotionY - y;
				
				// This widget is asked first. If it would not move, no child search is done and
				// nothing is intercepted.
				if(!mRFWidget.willScroll((int)deltaX, (int)deltaY)) {
					// if the widget won't scroll with the change in position of the touch event, then don't scroll
					mHasDragged = false;
				} else {
				
				RFWidget childWidget = willChildScroll(mRFWidget, (int)mStartMotionX, (int)mStartMotionY, (int)deltaX, (int)deltaY);
				
				if(childWidget != null) {
					Log.d(TAG, "onInterceptTouchEvent " + mRFWidget.getId() + " scrolling child = " + childWidget.getId());
				} else {
					Log.d(TAG, "onInterceptTouchEvent " + mRFWidget.getId() + " no scrolling child");
				}
				
				// A descendant under the touch point that would scroll takes the gesture, and this
				// container then does not intercept.
				mHasDragged = (childWidget == null);
				
					if (mHasDragged) {
						//
						// Scroll if we have actually moved at all
						//
						mHasDragged = doActualScrollingStuff(deltaX, deltaY, false);

						// scrolling init-refresh
						if(mHasDragged) {
							// Paired with the decrement using the same key on the drag's UP in
							// onTouchEvent.
							mRFWidget.getLoadView().initRefresh("scroll");
							mRFWidget.getLoadView().incrementActionRefreshCount(mRFWidget.getId(),"scroll" + mRFWidget.hashCode());
						}
					}
				}
			}
			
			
			return mHasDragged;

		case MotionEvent.ACTION_DOWN:
			Log.d(TAG, "onTouchIntercept (down) on " + mRFWidget.getId());
			mfDenyScroll = false;
			
			mLastMotionX = x;
			mLastMotionY = y;
			mStartMotionX = x;
			mStartMotionY = y;
			
			// These scroll offsets at the start of the gesture are what applyPageScrolling
			// measures the total drag against.
			mDownX = mRFWidget.getScrollX();
			mDownY = mRFWidget.getScrollY();
			
			mfScrolledVerticalBeforeStart = false;
			mfScrolledVerticalPastEnd = false;
			mfScrolledHorizontalBeforeStart = false;
			mfScrolledHorizontalPastEnd = false;

			if(container.isPageScrolling()) {
				// only scroll between pages from the page that we started on.
				// keep state on the page we started scrolling on.
				mStartPageIndex = container.getCurrentPageIndex();
			}
			break;

		case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
			//
			// deny scrolling logic
			//
			if(mfDenyScroll) {
				Log.d(TAG, "scroll denied (onTouchEvent: ACTION_UP) for " + mRFWidget.getId());
				return false; // don't do any scrolling stuff
			}
			
			//
			// stop scrolling
			//
			if(mHasDragged) {
				mRFWidget.getLoadView().decrementActionRefreshCount(mRFWidget.getId(), "scrollmoveintercepttouchevent" + mRFWidget.hashCode());
			}
			
			//
			// Drag state is cleared on UP
			//
			Log.d(TAG, "onTouchIntercept (up) on " + mRFWidget.getId());
			mHasDragged = false;
			break;
		}
		return false;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		Config.RecordMotionEvent(mRFWidget, ev);
		final View v = mRFWidget.getView();
		final RFScrollingContainer container = (RFScrollingContainer) mRFWidget;

		final int action = ev.getAction();
		Log.d(TAG, "onTouchEvent id = " + mRFWidget.getId() + " action = " + action);
		
		// A DOWN with edge flags set is declined, so this view gets no further events for that
		// gesture.
		if((action == MotionEvent.ACTION_DOWN) && ev.getEdgeFlags() != 0) {
			// don't mess with scrolling when the user is doing things off the edge of the screen
			Log.d(TAG, "onTouchEvent id = " + mRFWidget.getId() + " action = " + action + " return = false");
			return false;
		}
		
		// invisible containers don't scroll
		int visible = v.getVisibility();
		
		if (visible != View.VISIBLE) {
			Log.d(TAG, "onTouchEvent id = " + mRFWidget.getId() + " action = " + action + " return = false");
			return false;
		}
		
		if (!container.canScroll()) {
			// Don't do anything if the view can't scroll
			Log.d(TAG, "onTouchEvent id = " + mRFWidget.getId() + " action = " + action + " return = false");
			return false;
		}
		
		final float x = ev.getX();
		final float y = ev.getY();

		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			mfDenyScroll = false;
			
			mLastMotionX = x;
			mStartMotionX = x;
			mLastMotionY = y;
			mStartMotionY = y;
			// Drag state restarts here too, because the intercept path may not have seen this
			// DOWN.
			mHasDragged = false;
			// we need this return true here to make sure we receive further
			// events (even if we're not scrolling!)
			return true;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			//
			// deny scrolling logic
			//
			if(mfDenyScroll) {
				return false; // don't do any scrolling stuff
			}
			
			if(mHasDragged) {
				//
				// end of the drag: settle on a page and bring the container back in bounds
				//
				if(container.isPageScrolling()) {
					applyPageScrolling(container, v);
				}
				// Runs after page snapping, so bounds are corrected from the snapped position.
				container.handleBounds(mfScrolledHorizontalBeforeStart, mfScrolledHorizontalPastEnd, mfScrolledVerticalBeforeStart, mfScrolledVerticalPastEnd);
				mRFWidget.getLoadView().decrementActionRefreshCount(mRFWidget.getId(), "scroll" + mRFWidget.hashCode());
				Log.d(TAG, "onTouchEvent id = " + mRFWidget.getId() + " action = " + action + " return = true");
				mHasDragged = false;
				return true;
			}
			Log.d(TAG, "the object has not scrolled, really");
			break;

		case MotionEvent.ACTION_MOVE:
			//
			// deny scrolling logic
			//
			if(mfDenyScroll) {
				return false; // don't do any scrolling stuff
			}
			
			//
			// For events that are actually moving, we need to scroll
			//
			int deltaX = (int) (mLastMotionX - x);
			int deltaY = (int) (mLastMotionY - y);
			Log.d(TAG, "actualScroll = " + mRFWidget.getId() + " lastX: " + mLastMotionX + " lastY: " + mLastMotionY + " x:" + x + " y:" + y + " deltaX:" + deltaX + " deltaY:" + deltaY);
			mLastMotionX = x;
			mLastMotionY = y;
			
			boolean fWasDragging = mHasDragged;
			// The |= keeps the gesture marked as a drag even when later moves are fully clamped.
			// fWasDragging makes the start-of-scroll refresh run once per gesture.
			mHasDragged |= doActualScrollingStuff(deltaX,deltaY,true);

			if(mHasDragged && !fWasDragging) {
				// send events for "start of scrolling"
				//
	    		mRFWidget.getLoadView().initRefresh("scroll");
	    		mRFWidget.getLoadView().incrementActionRefreshCount(mRFWidget.getId(), "scroll" + mRFWidget.hashCode());
			}
			
			return mHasDragged;
		}
		Log.d(TAG, "onTouchEvent id = " + mRFWidget.getId() + " action = " + action + " return = false");
		return false;
	}
	
	public void applyPageScrolling(RFScrollingContainer container, View v)
	{
		float totalDeltaX = 0;
		float totalDeltaY = 0;
		// when scrolling between pages, check the total distance scrolled. If we're under 50
		// percent of the way, go back to the starting page.
		if(container.getScrollOrientation() == 1) {
			totalDeltaX = v.getScrollX() - mDownX;
			// The cast binds before %, so the float distance is truncated first. getPageSize()
			// must be nonzero or the % throws. With page size 400, a drag of 250 gives remainder
			// 250 > 200 and moves one page on, while 150 snaps back. A drag of 650 also leaves
			// 250, so the target is always the start page or one neighbour.
			int remainder = (int) totalDeltaX % container.getPageSize();
			int deltaPages = 0;
			if(Math.abs(remainder) > container.getPageSize() / 2) {
				
				if(totalDeltaX > 0) {
					// we can only go to the next page to the right
					// if we are less than the full scrollable width
					if(v.getScrollX() < container.getContentsWidth()) {
						deltaPages = 1;
					}
				} else {
					if(v.getScrollX() > 0) {
						deltaPages = -1;
					}
				}
				
			}
			// scrollTo is absolute, so the result does not depend on where the drag stopped inside
			// the page.
			v.scrollTo((mStartPageIndex + deltaPages) * container.getPageSize(),0);
		}
		else if(container.getScrollOrientation() == 2) {
			totalDeltaY = v.getScrollY() - mDownY;
			int remainder = (int) totalDeltaY % container.getPageSize();
			int deltaPages = 0;
			if(Math.abs(remainder) > container.getPageSize() / 2) {
				
				if(totalDeltaY > 0) {
					// we can only go to the next page down
					// if we are less than the full scrollable height
					
					if(v.getScrollY() < container.getContentsHeight()) 	
					{
						deltaPages = 1;
					}
					
				} else {
					if(v.getScrollY() > 0) {
						deltaPages = -1;
					}
				}
				
			}
			v.scrollTo(0, ((mStartPageIndex + deltaPages) * container.getPageSize()));
		}
	}
	
	/**
	 * Clamps the deltas to the scrollable range and records overscroll past SCROLL_PAST_THRESHOLD.
	 * It returns true if any delta survives or an overscroll flag for the orientation is set.
	 */
	public boolean doActualScrollingStuff(float deltaX, float deltaY, boolean fApplyScroll)
	{
		RFScrollingContainer container = (RFScrollingContainer) mRFWidget;
		View v = mRFWidget.getView();
		View vParent = v;
		
		int scrollingHeight = container.getContentsHeight();
		int scrollingWidth = container.getContentsWidth();
		
		// For a frame view the inner scrolling layout is scrolled and the frame is the viewport.
		// For a layout the view itself scrolls and its parent is the viewport. In both cases the
		// child extents, not the container's contents size, bound the scroll.
		if(v instanceof RFFrameView) {
			vParent = v;// get the scroll content and adjust by the scroll amount below
			v = ((RFLayoutWidget)mRFWidget).getScrollingLayout();
			scrollingHeight = ((RFLayoutWidget)mRFWidget).getChildExtents().height();
			scrollingWidth = ((RFLayoutWidget)mRFWidget).getChildExtents().width();
		}
		else if(v instanceof RFLayout)
		{
			vParent = (View)v.getParent();
					
			scrollingHeight = ((RFLayoutWidget)mRFWidget).getChildExtents().height();
			scrollingWidth = ((RFLayoutWidget)mRFWidget).getChildExtents().width();
		}
		
		//
		// remove scrolling along axes the container can't scroll
		//
		if(container.canScrollHorizontally() == false) {
			deltaX = 0;
		}
		
		if(container.canScrollVertically() == false) {
			deltaY = 0;
		}

		//
		// Perform bounds checking if we're scrolling
		//
		if (deltaY < 0)
		{
			// moving down
			if (v.getScrollY() > 0)
			{
				// we're not at the top
				if (-deltaY > v.getScrollY())
				{
					// With scrollY 30 and deltaY -100 the overshoot is 70, which is over the
					// threshold, so the flag is set. The delta is then cut to -30, landing exactly
					// at the top.
					if(-deltaY - v.getScrollY() > SCROLL_PAST_THRESHOLD)
					{
						// the difference is more than we want to scroll past off of the edge, so remember that we started out of bounds.
						mfScrolledVerticalBeforeStart = true;
					}
					// scrolled past scroll area!
					deltaY = -v.getScrollY();
				}
			} else
			{
				// we're at top of scroll area
				if(-deltaY > SCROLL_PAST_THRESHOLD)
				{
					mfScrolledVerticalBeforeStart = true;
				}
				deltaY = 0;
			}
		} else if (deltaY > 0)
		{
			// moving up
			int paddingBottom = v.getPaddingBottom();
			int paddingTop = v.getPaddingTop();
			int screenHeight = vParent.getMeasuredHeight();
			int viewBottom = screenHeight - paddingBottom;
			// scrollingHeight is just the area of the view to scroll
			// scroll area is: [ paddingTop ] + scrollingHeight + [ paddingBottom ]
			// the view renders the [paddingTop], then the area of the view, then the [paddingBottom]
			int availableToScroll = (scrollingHeight + paddingTop) - v.getScrollY()
					- viewBottom;
			
			if (availableToScroll >= 0)
			{
				// we're not past bottom
				if (deltaY > availableToScroll)
				{
					if(deltaY - availableToScroll > SCROLL_PAST_THRESHOLD)
					{
						mfScrolledVerticalPastEnd = true;
					}
					// would scroll past bottom
					deltaY = Math.min(availableToScroll, deltaY);
				}
			} else
			{
				// we're already past bottom
				if(deltaY > SCROLL_PAST_THRESHOLD)
				{
					mfScrolledVerticalPastEnd = true;
				}
				deltaY = 0;
			}
		}

		

		if (deltaX < 0)
		{
			// moving right
			if (v.getScrollX() > 0)
			{
				// we're not at the left edge
				if (-deltaX > v.getScrollX())
				{
					if(-deltaX - v.getScrollX() > SCROLL_PAST_THRESHOLD)
					{
						// the difference is more than we want to scroll past off of the edge, so remember that we started out of bounds.
						mfScrolledHorizontalBeforeStart = true;
					}
					// would scroll past left edge
					deltaX = -v.getScrollX();
				}
			} else
			{
				// we're at left edge of scroll area
				if(-deltaX > SCROLL_PAST_THRESHOLD)
				{
					mfScrolledHorizontalBeforeStart = true;
				}
				deltaX = 0;
			}
		} else if (deltaX > 0)
		{
			// moving left
			int paddingLeft = v.getPaddingLeft();
			int paddingRight = v.getPaddingRight();
			int screenWidth = vParent.getMeasuredWidth();
			int viewRight = screenWidth - paddingRight;
			// scrollingWidth is just the area of the view to scroll
			// scroll area is: [ paddingLeft ] + scrollingWidth + [ paddingRight ]
			// the view renders the [paddingLeft], then the area of the view, then the [paddingRight]
			int availableToScroll = (scrollingWidth + paddingLeft) - v.getScrollX()
					- viewRight;
			if (availableToScroll >= 0)
			{
				// we're not past right edge
				if (deltaX > availableToScroll)
				{
					if(deltaX - availableToScroll > SCROLL_PAST_THRESHOLD)
					{
						mfScrolledHorizontalPastEnd = true;
					}
					// would scroll past right edge
					deltaX = Math.min(availableToScroll, deltaX);
				}
			} else
			{
				// we're already past right edge
				if(deltaX > SCROLL_PAST_THRESHOLD)
				{
					mfScrolledHorizontalPastEnd = true;
				}
				deltaX = 0;
			}
		}

		// If there is anything left, scroll to it
		boolean fDoingSomething = false;

		if (deltaX != 0 || deltaY != 0)
		{
			// only scroll along the container's orientation
			if(container.getScrollOrientation() == 1) {
				deltaY = 0;
			} else if (container.getScrollOrientation() == 2) {
				deltaX = 0;
			}
			// Without fApplyScroll the caller gets only the yes/no answer.
			if(fApplyScroll) {
				v.scrollBy((int) deltaX, (int) deltaY);
				
			}
			fDoingSomething = true;
		} else
		{
			// events are true (do something) if we've scrolled past the start or end bounds
			if(container.getScrollOrientation() == 2 || container.getScrollOrientation() == 3) {
				fDoingSomething = mfScrolledVerticalPastEnd || mfScrolledVerticalBeforeStart;
			} else if(container.getScrollOrientation() == 1) {
				fDoingSomething = mfScrolledHorizontalPastEnd || mfScrolledHorizontalBeforeStart;
			} else {
				fDoingSomething = mfScrolledVerticalPastEnd || mfScrolledVerticalBeforeStart || mfScrolledHorizontalPastEnd || mfScrolledHorizontalBeforeStart;
			}
			
		}
		
		return fDoingSomething;
	}
	
	/**
	 * Depth-first search in subwidget order for the first descendant under the point that would
	 * scroll. x and y are in the parent's local space. Adding the parent's scroll gives content
	 * coordinates, and subtracting the child's left and top gives the child's space. A
	 * non-container parent yields null.
	 */
	public RFWidget willChildScroll(RFWidget parent, int x, int y, int deltaX, int deltaY) {
		
		if(parent instanceof RFWidgetContainer) {
			Rect outRect = new Rect();
			int parentDownX = x + parent.getScrollX();
			int parentDownY = y + parent.getScrollY();
			
			RFWidget[] subwidgets = ((RFWidgetContainer)parent).getSubwidgets();
			for(RFWidget child : subwidgets) {
				
				// only visible, enabled, non-transparent children can take the scroll
				if( child.getView() != null && 
						!child.isHidden() && 
						child.isEnabled() && 
						child.getAlpha() != 0.0)
				{
					child.getView().getHitRect(outRect);
					
					// the touch point is offset by the container's scroll position so it can be tested against the child's hit rect
					boolean insideParent = outRect.contains(parentDownX, parentDownY);
					if(insideParent) {
						
						//
						// FIND DESCENDANTS that might scroll when we scroll this container
						//
						if(child.willScroll(deltaX, deltaY))
						{
							return child; // found at least one widget that would scroll if we scrolled now
						} else
						{
							Log.d(TAG, "not scrolling child " + child.getId());
						}
						 
						int childTouchDownX = parentDownX- child.getView().getLeft();
						int childTouchDownY = parentDownY - child.getView().getTop();
						
						RFWidget testWidget = willChildScroll(child, childTouchDownX, childTouchDownY, deltaX, deltaY);
						if(testWidget != null) {
							return testWidget;
						}
					}
					
				}
			}	
			
		}
		return null;

		
	}
	
	
}
