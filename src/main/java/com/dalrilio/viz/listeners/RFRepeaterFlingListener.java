/*
 * Turns a quick swipe on a repeater view into an animated fling along the widget's single scroll
 * axis, where orientation 1 is horizontal and 2 is vertical. A host passes touch events to
 * onTouchEvent, which keeps a copy of the down event. On the up event it measures the velocity
 * from down to up and hands it to onFling when it is fast enough. onFling starts a horizontal or
 * vertical runnable, which drives a Scroller and reposts itself to the view until the motion ends,
 * snapping to a page edge in page-scrolling mode. The listener and the runnables share mfInFling,
 * which blocks a second fling while one runs and is cleared when the runnable ends or a new down
 * event stops it.
 */
package com.dalrilio.viz.listeners;

import android.app.Activity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import com.dalrilio.viz.views.RFRepeaterView;
import com.dalrilio.viz.widgets.RFRepeaterWidget;

public class RFRepeaterFlingListener extends GestureDetector.SimpleOnGestureListener {

	/**
	 * Minimum speed, in pixels per second after SWIPE_FACTOR is applied, along the widget's axis
	 * for a gesture to become a fling; both onTouchEvent and onFling check it.
	 */
	protected static final int SWIPE_THRESHOLD_VELOCITY = 300;
	protected static final int MAX_THRESHOLD_VELOCITY = 2400;
	protected static final float SCROLL_FRACTION = 0.2f;
	protected RFRepeaterWidget mRepeaterWidget;
	protected Activity mActivity;
	/**
	 * Scales the raw speed measured in onTouchEvent, so a 200 px/s swipe counts as 300 px/s and
	 * still fails the strict greater-than test against the threshold.
	 */
	protected static final float SWIPE_FACTOR = 1.5f;
	/**
	 * Set by onFling to SCROLL_FORWARD when the finger moved toward smaller coordinates, otherwise
	 * to SCROLL_BACKWARD; the runnables read it to choose which page edge to snap toward.
	 */
	protected int mScrollDirection = -1;
	/**
	 * True from startUsingVelocity until the runnable ends or a down event stops it; while it is
	 * true, onFling refuses new flings.
	 */
	protected boolean mfInFling = false;
	/**
	 * Private copy of the last down event, obtained so it outlives the framework's own event; it
	 * is recycled before it is replaced on the next down.
	 */
	protected MotionEvent mDownEvent;
	private FlingRunnable mFlingRunnable;
	
	public RFRepeaterFlingListener(Activity IArgActivity, RFRepeaterWidget IArgWidget) {
		super();
		mActivity = IArgActivity;
		mRepeaterWidget = IArgWidget;
	}

    public boolean onDown(MotionEvent e) {
        // IMPORTANT: we must return true to know when an up event occurs.
        return true;
    }
    
    /**
     * Only sets a flag on the current runnable, which sees it on its next posted run; the
     * horizontal runnable may still apply one last step before it halts.
     */
    public void stopFling() {
    	Log.d("RFRepeaterFlingListener"," >> stopFling() entry in RFRepeaterFlingListener w/ " + mFlingRunnable);
    	
    	if (mFlingRunnable != null)
    		mFlingRunnable.stop(true);
    }
    
    public boolean inFling() {
    	return mfInFling;
    }
    
    /**
     * Returns true only when an up event leads to a started fling; every down event returns false
     * after halting any running fling.
     */
    public boolean onTouchEvent(MotionEvent ev, RFRepeaterView widget) {
        if ((ev.getAction() == MotionEvent.ACTION_DOWN)) {
            if (mDownEvent != null) {
                mDownEvent.recycle();
                mDownEvent = null;
            }
            mDownEvent = MotionEvent.obtain(ev);
			// The flag is cleared here rather than waiting for the runnable's next run, so a fling
			// can start again on the following up event.
			if (inFling()) {
				stopFling();
				mfInFling = false;
			}
        } else if ((ev.getAction() == MotionEvent.ACTION_UP)) {
            if (mDownEvent != null) {
                // Velocity of the gesture from the down event to this up event, in pixels per second
                long eventTime = ev.getEventTime() - mDownEvent.getEventTime();
                // Example: 120 px moved in 400 ms gives 1000*120/400 = 300 px/s, times 1.5 = 450,
                // which passes the threshold of 300.
                float velocityX = SWIPE_FACTOR * (1000 * (ev.getX() - mDownEvent.getX()) / eventTime);
                float velocityY = SWIPE_FACTOR * (1000 * (ev.getY() - mDownEvent.getY()) / eventTime);
                boolean considerHorz = false;
                boolean considerVert = false;

                RFRepeaterWidget repeaterWidget = (RFRepeaterWidget) widget.getWidget();
                int LIorientation = repeaterWidget.getOrientation();

                // orientation 1 is horizontal, 2 is vertical
                if ((Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) && (LIorientation == 1) ) { // since we moved enough (to fling) we may consider this
                    considerHorz = true;
                } else {
                    considerHorz = false;
                }
                if ((Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) && (LIorientation == 2) ) { // since we moved enough (to fling) we may consider this
                    considerVert = true;
                } else {
                    considerVert = false;
                }
            	
                if (considerHorz || considerVert) { // we will just use 1 screen scroller
                    return onFling(mDownEvent, ev, velocityX, velocityY);
                }
            }
        }
        return false;
    }
    
    /**
     * Also reachable directly from a GestureDetector; either way it rechecks the threshold,
     * returns false while a fling runs, and returns true only when it starts a runnable. The
     * velocity is negated for the Scroller because a finger moving right or down lowers the scroll
     * offset.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		Log.d("RFRepeaterFlingListener"," >> onFling = " + velocityY + ", and mfInFling = " + mfInFling);
		
        int orientation = mRepeaterWidget.getOrientation();
        
        boolean leftOfBounds = false;
        boolean rightOfBounds = false;
        boolean aboveBounds = false;
        boolean belowBounds = false;
        
        if ( mfInFling ) {
        	Log.d("RFRepeaterFlingListener"," >> About to return false (because mfInFling is true)");
        	return false;
        }

        RFRepeaterView widget = (RFRepeaterView)mRepeaterWidget.getView(); 
        
        // orientation 1 is horizontal, 2 is vertical
        switch (orientation) {
        case 1:
            if (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                
                // if scrolling left or right
            	int scrolledAmount = widget.getScrollX();
                
                mScrollDirection = (velocityX < 0) ? FlingRunnable.SCROLL_FORWARD : FlingRunnable.SCROLL_BACKWARD;
                
                if (mScrollDirection > 0) {
                    int contentsWidth = mRepeaterWidget.getContentsWidth();
                    int totalScrollableWidth = contentsWidth - widget.getColumnWidth();
                } else if (mScrollDirection < 0) {
                    // A backward fling at or before the left edge sets leftOfBounds, which skips
                    // the runnable and falls into case 2 so the edge is reported.
                    if (scrolledAmount <= 0)
                        leftOfBounds = true;
                }
                
                if (((!rightOfBounds)&(!leftOfBounds))) {
                    widget.getTouchInterceptor().setDragged(false);
                    mFlingRunnable = new FlingRunnableHorizontal();
                    mFlingRunnable.startUsingVelocity(scrolledAmount, (int) -velocityX);
                    return true;
                }
            }
            // fall through

        case 2:
        	// The orientation test stops a horizontal gesture that fell through from case 1 from
        	// starting a vertical fling; such a gesture reaches only the bounds report below.
        	if ((orientation == 2) && (Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) && velocityY != 0) {
                int scrolledAmount = mRepeaterWidget.getView().getScrollY();
                // First determine if scrolling down vs scrolling up.
                mScrollDirection = (velocityY < 0) ? FlingRunnable.SCROLL_FORWARD : FlingRunnable.SCROLL_BACKWARD;
                
                if (mScrollDirection > 0) {
                    int contentsHeight = mRepeaterWidget.getContentsHeight();
                    int totalScrollableHeight = contentsHeight - widget.getRowHeight();
                }
                
                if (aboveBounds == false && belowBounds == false) {
                    widget.getTouchInterceptor().setDragged(false);
                    mFlingRunnable = new FlingRunnableVertical();
                    mFlingRunnable.startUsingVelocity(scrolledAmount, (int) -velocityY);
                    
                    return true; // Return true to denote that this fling
                    // gesture was handled successfully.
                }
            }
            // Example: scrollX 0 with velocityX +500 gives a backward direction and sets
            // leftOfBounds, so handleBounds(true, false, false, false) is called and false is
            // returned.
            if (aboveBounds || belowBounds || leftOfBounds || rightOfBounds) {
                mRepeaterWidget.handleBounds(leftOfBounds, rightOfBounds, aboveBounds, belowBounds);
                widget.getTouchInterceptor().setDragged(false);
                
            }
            break;

        }
        return false;
    }

    /**
     * Only logs, then returns the superclass result, which is false.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		Log.d("RFRepeaterFlingListener"," >> onScroll = " + distanceX);
    	    	
		return super.onScroll(e1, e2, distanceX, distanceY);
    }

    
	/**
	 * Shared state for the two axis runnables: a Scroller that computes positions, the limits mMin
	 * and mMax, and a stop flag read by run. Each fling creates a new instance, so mStop starts
	 * false.
	 */
	private abstract class FlingRunnable implements Runnable {
		protected static final int SCROLL_FORWARD = 1;
		protected static final int SCROLL_BACKWARD = -1;
		
	    protected int mScrollAmount;
	    protected Scroller mScroller;
	    protected int mMin, mMax;
	    protected boolean mfPagedView;
		protected boolean mStop;

		
        public FlingRunnable() {
			mScroller = new Scroller(mActivity, new AccelerateDecelerateInterpolator());
			mfPagedView = ((RFRepeaterWidget)mRepeaterWidget).isPageScrolling();
		}

        
        public abstract void startUsingVelocity(int initialPosition, int initialVelocity);
                
        public void stop(boolean stopFlag) {
        	Log.d("RFRepeaterFlingListener.FlingRunnable"," >> stop() entry. with boolean value to set of " + stopFlag);
        	mStop = stopFlag;
        }
        
        
	}
    
	
	/* *
	 * We use a Scroller which will set its Interpolator to be one that starts slowly, goes pretty
	 * fast, then slows down to a stop. This will allow us to "fling" content vertically.
	 */
	private class FlingRunnableVertical extends FlingRunnable {

        @Override
        public void startUsingVelocity(int initialPosition, int initialVelocity) {
			Log.d("RFRepeaterFlingListener.FlingRunnableVertical"," >> startUsingVelocity = " + initialPosition + ", and initialVelocity = " + initialVelocity + ", and mfInFling = " + mfInFling);

        	mfInFling = true;
        	
	    	RFRepeaterView widget = (RFRepeaterView)mRepeaterWidget.getView();

            int rowHeight = widget.getRowHeight();
	    	int posY = widget.getScrollY();
            int currPageNumber = posY / rowHeight;
            
            int maxHeight = widget.getNumRows() * rowHeight - widget.getMeasuredHeight();
            mMax = maxHeight;
            mMin = 0;
	    	
            if (mfPagedView) {
	            mMax = (currPageNumber + 1) * rowHeight;
	            
	            if (mMax > maxHeight) {
	            	mMax = maxHeight;
	            }
	            
	            mMin = currPageNumber * rowHeight;
	            if (mMin < 0)
	            	mMin = 0;
	            
                 mScrollAmount = mMax - mMin;
            }
            else
                mScrollAmount = mMax - mMin;
            
            mScroller.forceFinished(true);

            if (mfPagedView) 
				mScroller.fling(0, initialPosition, 0, initialVelocity, 0, 0, mMin, mMax);// use this to stop scroll when outside scrollview range
            else
            	mScroller.fling(0, initialPosition, 0, initialVelocity, 0, 0, 0, mMax);

            // Runs the first step on the view's UI thread; each step reposts itself while motion
            // remains.
            widget.post(this);
        }

        public void run() {
			Log.d("RFRepeaterFlingListener.FlingRunnableVertical"," >> in run() and mfInFling = " + mfInFling);
        	Log.d("RFRepeaterFlingListener.FlingRunnableVertical"," >> in run() and mStop     = " + mStop);
        	
	    	// A stop request ends this fling without scrolling or reposting, and it clears the
	    	// flag.
	    	if (mStop) {
	    		mStop = false;
	    	}
	    	else {
		    	RFRepeaterView widget = (RFRepeaterView)mRepeaterWidget.getView();
		        boolean more = mScroller.computeScrollOffset();
		        int newScrollY = mScroller.getCurrY();
		        int diff = mRepeaterWidget.getView().getScrollY() - newScrollY;
		
		        if (more) {
		        	Log.d("RFRepeaterFlingListener.FlingRunnableVertical"," >> if(more) and mfInFling  = " + mfInFling );
		        	widget.scrollTo(widget.getScrollX(), newScrollY);
		        	widget.post(this);
		        	mStop = false;
		        }
		        else {
		        	// Snaps to the nearer page edge. Example: mMin 800, mMax 1200, forward, ending
		        	// at 1050: 1200-1050 = 150 is less than half the page, 200, so it snaps to
		        	// 1200; ending at 950 snaps back to 800.
		        	if (mfPagedView) {
			        	if (mScrollDirection > 0) {
			        		if (newScrollY < mMax) {
		        				if (mMax - newScrollY < (mMax - mMin)/2) {
					        		widget.scrollTo(0, mMax);
		        				}
		        				else
					        		widget.scrollTo(0, mMin);
			        		}
			        	}
			        	else {
			        		// Backward flings measure from mMin, so with the same limits, ending
			        		// at 950 snaps to 800 and ending at 1100 snaps to 1200.
			        		if (newScrollY > mMin) {
		        				if (newScrollY - mMin < (mMax - mMin)/2) {
		        					// might need some additional adjustment here but for now it appears fine
					        		widget.scrollTo(0, mMin);
		        				}
		        				else
					        		widget.scrollTo(0, mMax);
			        		}
			        	}
		        	}

		            mfInFling = false;
					Log.d("RFRepeaterFlingListener.FlingRunnableVertical"," >> !if(more) and mfInFling = " + mfInFling );
		        }

		        // un-drag the repeater widget so that other events can be processed
		        widget.getTouchInterceptor().setDragged(false);     
		    }
        }
    }
	
	
	/* *
	 * We use a Scroller which will set its Interpolator to be one that starts slowly, goes pretty
	 * fast, then slows down to a stop. This will allow us to "fling" content horizontally.
	 */
	private class FlingRunnableHorizontal extends FlingRunnable {
		
        @Override
        public void startUsingVelocity(int initialPosition, int initialVelocity) {
			Log.d("RFRepeaterFlingListener.FlingRunnableHorizontal"," >> startUsingVelocity = " + initialPosition + ", and initialVelocity = " + initialVelocity + ", and mfInFling = " + mfInFling);

        	mfInFling = true;
        	
	    	RFRepeaterView widget = (RFRepeaterView)mRepeaterWidget.getView();

            int columnWidth = widget.getColumnWidth();
	    	int posX = widget.getScrollX();
            int currPageNumber = posX / columnWidth;
            
            int maxWidth = widget.getNumColumns() * columnWidth - widget.getMeasuredWidth();
            mMax = maxWidth;
            mMin = 0;
	    	
            if (mfPagedView) {
	            mMax = (currPageNumber + 1) * columnWidth;
	            
	            if (mMax > maxWidth)
	            	mMax = maxWidth;
	            
	            mMin = currPageNumber * columnWidth;
	            if (mMin < 0)
	            	mMin = 0;
	            
                mScrollAmount = mMax - mMin;
            }
            else
                mScrollAmount = mMax - mMin;
            
            if (mfPagedView) 
            	mScroller.fling(initialPosition, 0, initialVelocity, 0, mMin, mMax, 0, 0); // use this to stop scroll when outside scrollview range
            else
            	mScroller.fling(initialPosition, 0, initialVelocity, 0, mMin, mMax, 0, 0);

            widget.post(this);
        }

        /**
         * Moves by diff with scrollBy. When the Scroller ends with a last nonzero diff, it applies
         * that diff, clears mfInFling and still reposts, so the page snap runs on the next step,
         * when diff is 0.
         */
        public void run() {
			Log.d("RFRepeaterFlingListener.FlingRunnableHorizontal"," >> in run() and mfInFling = " + mfInFling);
        	Log.d("RFRepeaterFlingListener.FlingRunnableHorizontal"," >> in run() and mStop     = " + mStop);
        	
	    	RFRepeaterView widget = (RFRepeaterView)mRepeaterWidget.getView();
	        boolean more = mScroller.computeScrollOffset();
	        int newScrollX = mScroller.getCurrX();
	        int diff = newScrollX - widget.getScrollX();

	        // A pending stop still applies any nonzero diff once, then skips the repost and clears
	        // mStop.
	        if (Math.abs(diff) > 0 || (more && !mStop)) {
		        if (!mStop&&more)
		        	widget.scrollBy(diff, 0);
		        else {
		        	mfInFling = false;
		        	widget.scrollBy(diff, 0);
		        }
		        if (!mStop)
		        	widget.post(this);
		        else
		            mfInFling = false;
	        	mStop = false;
	        }
	        else {
	        	// Uses the vertical half-page rule. Example: mMin 300, mMax 600, forward, ending
	        	// at 480 gives 120 < 150, so it snaps to 600.
	        	if (mfPagedView) {
		        	if (mScrollDirection > 0) {
		        		if (newScrollX < mMax) {
		        			if (mMax - newScrollX < (mMax - mMin)/2) {
				        		widget.scrollTo(mMax, 0);
		        			}
		        				else
				        		widget.scrollTo(mMin, 0);
		        		}
		        	}
		        	else {
		        		if (newScrollX > mMin) {
		        			if (newScrollX - mMin < (mMax - mMin)/2) {
		        					// might need some additional adjustment here but for now it appears fine
				        		widget.scrollTo(mMin, 0);
		        			}
		        				else
				        		widget.scrollTo(mMax, 0);
		        		}
		        	}
	        	}
	            mfInFling = false;
	        }

	        // un-drag the repeater widget so that other events can be processed
	        widget.getTouchInterceptor().setDragged(false);     
        }
	}
}
