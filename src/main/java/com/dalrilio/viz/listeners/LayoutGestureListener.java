/*
 * Runs momentum scrolling for one scrollable layout widget. onTouchEvent keeps a copy of each down
 * event and feeds a VelocityTracker, then on the up event calls onFling with velocities in pixels
 * per second. onFling picks a horizontal or vertical FlingRunnable, may report a swipe, and starts
 * a Scroller fling. The runnable then posts itself to the layout each frame, applying scrollBy
 * deltas until the remaining distance reaches zero. The runnables and touch handling share
 * mfInFling, mScrollDirection and mFlingRunnable, and a down event during a fling stops it.
 */
package com.dalrilio.viz.listeners;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import com.dalrilio.viz.views.RFLayout;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * This is the version of the gesture listener that is used just for layouts that
 * can scroll.  
 *
 */
public class LayoutGestureListener extends GestureDetector.SimpleOnGestureListener
{
	private static final String TAG = "LayoutGestureListener";
	/** Amount of the viewport we allow/travel each tick of the animation */
    protected static final float SCROLL_FRACTION = 0.1f;

    protected Activity mActivity;
    /**
     * Set to 1 when the finger velocity is negative (content offset grows) and to -1 otherwise;
     * the runnables use it to choose the sign of the remaining distance.
     */
    protected int mScrollDirection = -1;
    /**
     * True from startUsingVelocity until the runnable finishes or is stopped; while set, onFling
     * ignores new flings and a down event stops the fling.
     */
    protected boolean mfInFling = false;
    /**
     * A copy of the latest ACTION_DOWN, made with MotionEvent.obtain and recycled on the next
     * down; it is passed as the first event to onFling.
     */
    protected MotionEvent mDownEvent;
    /**
     * Chosen on each down when the load view asks for swipe checks; it receives any swipe found in
     * checkForSwipes.
     */
    protected RFWidget mWidgetListeningForSwipes = null;
    // Velocity that must be overcome to initiate a swipe
    protected static final int SWIPE_THRESHOLD_VELOCITY = 1400;
    protected static final float SWIPE_FACTOR = 1.0f;
    protected static final int MAX_THRESHOLD_VELOCITY = 2400;
    
    protected int mMaxVelocity = MAX_THRESHOLD_VELOCITY;
    protected int mMinVelocity=0;
    
    /**
     * Obtained lazily on the first touch event and recycled once velocities are read on ACTION_UP.
     */
    protected VelocityTracker mVelocityTracker;
    
	/**
	 * Replaced on every onFling and flingClosed call, so stopFling only affects the most recent
	 * runnable.
	 */
	private FlingRunnable mFlingRunnable;
	
	
	
	private class FlingRunnableVertical extends FlingRunnable {
		public FlingRunnableVertical()
		{
			super();
		}

		public void startUsingVelocity(int initialY, int initialVelocity)
		{
			
			// A zero velocity leaves mfInFling false and posts nothing.
			if(initialVelocity == 0)return; //if they're not flinging, there is nothing to animate
			mfInFling = true;
			Log.d(TAG, "fling " + mLayout.getId() + " using velocity " + initialVelocity);
			final RFLayout layout = mLayout.getScrollingLayout();
			
			// Compute bounds
			final Rect childExtents = mLayout.getChildExtents();
			
			// Largest scrollY that still shows content; for example, a child bottom of 2000 in an
			// 800 px parent gives 1200, and the Scroller keeps Y within 0..1200.
			mMax = childExtents.bottom - ((View)layout.getParent()).getMeasuredHeight();
			mMin = 0;
			mScrollAmount = mMax - mMin;
			
			mScroller.fling(0, initialY, 0, initialVelocity, 0, 0, mMin, mMax);
			
			mLastY = initialY;
			// Runs the first tick on the layout's UI thread; each later tick reposts itself.
			layout.post(this);
		}

		public void run()
		{
			// Set by stopFling; the flag is cleared here so it cannot stop a fling that starts
			// later.
			if (mForceStop)
			{
				mScroller.forceFinished(true);
				stop(false);
				mfInFling = false;
				return;
			}

			final RFLayoutWidget layoutWidget = mLayout;
			final RFLayout layout = layoutWidget.getScrollingLayout();
			final Scroller scroller = mScroller;
			boolean more = scroller.computeScrollOffset();
			final int finalY = scroller.getFinalY();
			final int newY = scroller.getCurrY();
			int remainder = finalY - newY;
			
			
			
			// Since initialVelocity is the negated finger velocity, direction 1 moves Y toward
			// finalY; for example, with final 1200 and current 900 the remainder is 300, so the
			// fling continues.
			if(mScrollDirection > 0)
			{
				remainder = finalY - newY;
			}
			else
			{
				remainder = newY - finalY;
			}
			
			if(remainder > 0)more = true;
			else more = false;
			
			if (more) 
			{
				// Scrolls by the change since the last tick, so the layout's offset follows the
				// Scroller's position, which began at the layout's own scrollY.
				final int delta = newY - mLastY;	
				layout.scrollBy(0,delta);
				mLastY = newY;

				layout.post(this);
			} 
			else 
			{
				// Snap to fling target
				final int delta = finalY - mLastY;		
				layout.scrollBy(0, delta);

				mfInFling = false;
			}
			// Cleared on every tick, so the touch interceptor does not keep treating the layout as
			// being dragged.
			layout.getTouchInterceptor().setDragged(false);
		}
	}

	private class FlingRunnableHorizontal extends FlingRunnable 
	{
		public FlingRunnableHorizontal()
		{
			super();
		}
		public void startUsingVelocity(int initialX, int initialVelocity)
		{
			if(initialVelocity == 0)return; //if they're not flinging, there is nothing to animate
		
	
			mfInFling = true;
			final RFLayout layout = mLayout.getScrollingLayout();
			
			// Compute bounds
			final Rect childExtents = mLayout.getChildExtents();
			// the rightmost extent of the children minus the width of the scrolling view
			// is the rightmost bound of the layout that we should be able to go to
			// (we can go to left bound of 0).
			mMax = childExtents.right - ((View)layout.getParent()).getMeasuredWidth();
			mMin = 0;			
			
			mScrollAmount = mMax - mMin;
			Log.d(TAG, "horizontal fling x = " + initialX + " velocity = " + initialVelocity + " left = " + mMin + " right = " + mMax + " scroll amount = " + mScrollAmount);
			
			// Only X moves; Y is pinned between 0 and 0.
			mScroller.fling(initialX, 0, initialVelocity, 0,  mMin, mMax, 0,0);
			mLastX = initialX;
			
			Log.d(TAG, "scroller start = " + mScroller.getStartX() + " final = " + mScroller.getFinalX());
			layout.post(this);
		}

		public void run()
		{
			if (mForceStop)
			{
				mScroller.forceFinished(true);
				mForceStop = false;
				mfInFling = false;
				return;
			}

			final RFLayoutWidget layoutWidget = mLayout;
			final RFLayout layout = layoutWidget.getScrollingLayout();
			final Scroller scroller = mScroller;
			boolean more = scroller.computeScrollOffset();
			final int finalX = scroller.getFinalX();
			int newX = scroller.getCurrX();
			// Offsets below 0 are clamped, so the layout is never asked to scroll left of its
			// start.
			if(newX < 0)newX = 0;
			int remainder = finalX - newX;
			
			
			
			if(mScrollDirection > 0)
			{
				remainder = finalX - newX;
			}
			else
			{
				remainder = newX - finalX;
			}
			
			if(remainder > 0)more = true;
			else more = false;
			
			if (more) 
			{
				final int delta = newX - mLastX;
				
				if(delta != 0)
				{
				layout.scrollBy(delta,0);
				mLastX = newX;
				}
				
				// When moving toward larger X and the position is still under 5 px, the layout is
				// placed exactly at 0 and the tracking reset to match.
				if(mScrollDirection > 0 && newX < 5)
				{
					layout.scrollTo(0,0);
					mLastX = 0;
				}

				layout.post(this);
			} 
			else 
			{
				mfInFling = false;
				// Ends the fling and clears the layout's own in-progress flag.
				mLayout.getScrollingLayout().alreadyInProgress = false;
			}
			layout.getTouchInterceptor().setDragged(false);
		}
	}
/**
 * Holds the state shared by both directions. Its Scroller is built from mActivity when the
 * runnable is constructed, so it needs the outer constructor to have run first.
 */
private abstract class FlingRunnable implements Runnable {
	    protected boolean mForceStop;	
		protected int mLastX, mLastY;
	    protected int mMax;
	    protected int mMin;
	    
	    protected int mScrollAmount;
	    
	    
	    /**
	     * Horizontal subclasses receive an X offset in the first argument.
	     */
	    public abstract void startUsingVelocity(int initialY, int initialVelocity);
	    
	    /**
	     * Tracks the decay of a fling scroll
	     */
	    protected Scroller mScroller = new Scroller(mActivity, new AccelerateDecelerateInterpolator());

	    /**
	     * @return The scroller used by this runnable. 
	     */
	    public Scroller getScroller()
	    {
	        return mScroller;
	    }

	    /**
	     * Requests (or clears a request) that the fling/scroll stop on its next tick. 
	     */
	    public void stop(boolean forceStop)
	    {
	        // Only sets a flag; the fling stops on the runnable's next tick.
	        mForceStop = forceStop;
	    }
	}
	
	protected RFLayoutWidget mLayout;
	
	/**
	 * Replaces the default velocity limits with the device's scaled fling limits.
	 */
	public LayoutGestureListener(Activity activity, RFLayoutWidget layout)
	{
		mActivity = activity;
		mLayout = layout;
		final ViewConfiguration configuration = ViewConfiguration.get(activity);
        mMaxVelocity = configuration.getScaledMaximumFlingVelocity();
        mMinVelocity = configuration.getScaledMinimumFlingVelocity();
        
 	}
	
	@Override
	public boolean onDown(MotionEvent e) 
	{
		Log.d(TAG,"onDown");
		// Always reports the down as handled.
		return true;
	}
	
	/**
	 * This is used internally to stop auto-scrolling beyond 0 on the base view.
	 */
	public void stopFling()
	{
		// The stop takes effect on the runnable's next posted tick, not at once.
		Log.d(TAG, " >> stopFling() entry in LayoutGestureListener w/ " + mFlingRunnable);
		if(mFlingRunnable != null)
		{
		mFlingRunnable.stop(true);
		}
	}
	
	public boolean inFling()
	{
		return mfInFling;
	}
	
	/**
	 * Returns true when a down stops a fling or when the up starts one.
	 */
	public boolean onTouchEvent(MotionEvent ev, RFLayout layout) 
	{
	      if (mVelocityTracker == null) {
	           mVelocityTracker = VelocityTracker.obtain();
	      }
	      mVelocityTracker.addMovement(ev);
	      
	      if(ev.getAction() == MotionEvent.ACTION_DOWN)
	      {
	    	  if(mDownEvent != null) {
	    		  mDownEvent.recycle();
	    		  mDownEvent = null;
	    	  } 
	    	  mDownEvent = MotionEvent.obtain(ev);
	    	  
	    	  // a touch during a fling stops the fling
	    	  if(inFling()){
	    		  
	    		  stopFling();

	    		  mDownEvent.recycle();
	    		  mDownEvent = null;
	    		  return true;
	    		  }
	    	  
	    	  
	    	  
	    	  //because not all layouts need to search for the widget underneath a touch, use this flag
	    	  //which tells whether this search is necessary
	    	  
	    	  if(mLayout.getLoadView().mfNeedsToCheckForSwipes)	{    		  
	    		  
	    		  if(mLayout.isListeningForSwipeGestures())//if this layout is listening itself, there is no need to search for an underlying widget
	    		  {
	    			  mWidgetListeningForSwipes = mLayout;
	    		  }
	    		  else
	    		  {
	    			  // Uses raw screen coordinates to find the subwidget under the touch.
	    			  mWidgetListeningForSwipes = RFGestureListener.findSubwidgetListeningForSwipes(mLayout, ev.getRawX(), ev.getRawY());
	    		  }
	    	  }
	      }
	      else if(ev.getAction() == MotionEvent.ACTION_UP)
	      {
	    	  // An up event without a stored down, for example after a touch that stopped a fling,
	    	  // starts nothing.
	    	  if(mDownEvent != null){
	    		  
	    	  VelocityTracker velocityTracker = mVelocityTracker;
		      // 1000 gives velocities in pixels per second, the unit SWIPE_THRESHOLD_VELOCITY is
		      // in.
		      velocityTracker.computeCurrentVelocity(1000);
		      final float xVel = velocityTracker.getXVelocity();
		      final float yVel = velocityTracker.getYVelocity();
		      if (mVelocityTracker != null) {
		          mVelocityTracker.recycle();
		          mVelocityTracker = null;
		      }
		      
	    	  return onFling(mDownEvent, ev, xVel, yVel); 
	    	  }
	      }
	      
	      return false;
	      
	}
	/**
	 * detects if there is a swipe, and if there is, reports it to the widget listening for swipes
	 * @param ev1
	 * @param ev2
	 * @param velocityX
	 * @param velocityY
	 */
	private void  checkForSwipes(MotionEvent ev1, MotionEvent ev2, float velocityX, float velocityY)
	{		  

		if (mWidgetListeningForSwipes != null)
		{
			// A result of 0 means no swipe, so nothing is reported.
			int swipeDirection = RFGestureListener.detectSwipe(ev1, ev2, velocityX, velocityY);
			if(swipeDirection != 0)
			{

				RFGestureListener.reportSwipeToListener(swipeDirection, mWidgetListeningForSwipes);
			}

		} 

	}
	
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		Log.d(TAG, " >> onFling and velocityX = " + velocityX + ", and mfInFling = " + mfInFling );
		Log.d(TAG, " >> onFling and velocityY = " + velocityY );
		//if x velocity is higher than y velocity, the fling is horizontal, and vice versa. 
		
		final RFLayout layoutView = mLayout.getScrollingLayout();
		if(mfInFling)
		{
			Log.d(TAG, " >> About to return false (because mfInFling is true)");
			return false;
		}
		
		// Auto open and auto close fling at any speed. For velocityX 0, the close branch makes it
		// +7000, giving direction -1 and a fling toward 0; the open branch makes it -7000, giving
		// a fling toward the maximum.
		if(mLayout.mEnableHorizontalAutoOpenClose)
		{
		if(mLayout.getScrollingLayout().mHorizontal_scroll_should_auto_close)
		{
			mFlingRunnable = new FlingRunnableHorizontal();
			if(Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY)
			{
				float velMod = velocityX;
				velMod = (velMod < 0 ? -1 : 1) * (SWIPE_THRESHOLD_VELOCITY * 5);
				velocityX = velMod;
			}
			mScrollDirection = velocityX < 0 ? 1 : -1;
			int rightEdge = layoutView.getScrollX();
			mFlingRunnable.startUsingVelocity(rightEdge, (int) -velocityX);
			
			return true;
			
		}
		else if(mLayout.getScrollingLayout().mHorizontal_scroll_should_auto_open)
		{
			mFlingRunnable = new FlingRunnableHorizontal();
			if(Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY)
			{
				float velMod = velocityX;
				velMod = (velMod > 0 ? 1 : -1) * (SWIPE_THRESHOLD_VELOCITY * 5);
				velocityX = velMod;
			}
			mScrollDirection = velocityX < 0 ? 1 : -1;
			int rightEdge = layoutView.getScrollX();
			mFlingRunnable.startUsingVelocity(rightEdge, (int) -velocityX);
			
			return true;
		}
		}

		
		// A horizontal-dominant gesture at or below the threshold returns false rather than
		// falling back to vertical.
		if(Math.abs(velocityX) > Math.abs(velocityY))
		{
			mFlingRunnable = new FlingRunnableHorizontal();
			if(Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
			{
				checkForSwipes(e1, e2, velocityX, velocityY);
				
				mScrollDirection = velocityX < 0 ? 1 : -1;
				int rightEdge = layoutView.getScrollX();
				layoutView.getTouchInterceptor().setDragged(false);
				// The finger velocity is negated because the scroll offset moves opposite to the
				// finger.
				mFlingRunnable.startUsingVelocity(rightEdge, (int) -velocityX);
				
				return true;
			}
		}
		
		
		else  //vertical layout (scroll)
		{
			mFlingRunnable = new FlingRunnableVertical();
			if(Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
			{
				checkForSwipes(e1, e2, velocityX, velocityY);
				mScrollDirection = velocityY < 0 ? 1 : -1;
				
				int bottom = layoutView.getScrollY();
				layoutView.getTouchInterceptor().setDragged(false);
				mFlingRunnable.startUsingVelocity(bottom, (int) -velocityY);
				
				return true;
			}
			
		}
		
		
		return false;
	}
	
	/**
	 * Starts a horizontal fling toward scrollX 0 at a fixed speed: 2399 gives direction -1, and
	 * the initial velocity -2345 drives X down toward mMin.
	 */
	public void flingClosed()
	{
		final RFLayout layoutView = mLayout.getScrollingLayout();
		mFlingRunnable = new FlingRunnableHorizontal();
		float velocityX = 2399f;
		
		mScrollDirection = velocityX < 0 ? 1 : -1;
		int rightEdge = layoutView.getScrollX();
		
		mFlingRunnable.startUsingVelocity(rightEdge, -2345);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Defers to the default behavior.
		return super.onScroll(e1, e2, distanceX, distanceY);
	}
	
	

	
}
