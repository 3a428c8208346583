package com.dalrilio.viz.listeners;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.dalrilio.viz.interfaces.RFGestureListenerInterface;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.widgets.RFWidget;

public class RFGestureListener extends GestureDetector.SimpleOnGestureListener {	

	public final static int SWIPE_NONE	= 0;
	public final static int SWIPE_UP	= 1;
	public final static int SWIPE_DOWN	= 2;
	public final static int SWIPE_LEFT	= 3;
	public final static int SWIPE_RIGHT	= 4;

	public final static int SWIPE_MIN_DISTANCE = 100;
	public final static int SWIPE_MIN_VELOCITY = 100;
	
	private Activity context;
	private RFGestureListenerInterface listener;
	private GestureDetector detector;
	private boolean running = true;
	
	public RFGestureListener(Activity context, RFGestureListenerInterface sgl) {
		this.context = context;
		detector = new GestureDetector(this.context, this, null, true);
		listener = sgl;
	}
	
	public boolean onTouchEvent(MotionEvent event){
		if(!running) return false;
		
		return detector.onTouchEvent(event);
	}
	
	public void setEnabled(boolean status){
		running = status;
	}

	
    /**
     * Given a swipe direction, returns the name of the swipe as a string, or <code>null</code> if the direction is not an actual swipe (i.e. {@link #SWIPE_NONE}).
     * @param direction
     * @return The string representing the given direction, or <code>null</code> if the swipe is not actually a swipe.
     */
    public static String getSwipeDirectionAsString( int direction ) {
        String directionAsString = null;
		switch (direction) {
			case SWIPE_UP:
					directionAsString = "up";
					break;
			case SWIPE_DOWN:
					directionAsString = "down";
					break;
			case SWIPE_LEFT:
					directionAsString = "left";
					break;
			case SWIPE_RIGHT:
					directionAsString = "right";
					break;
			default:
					break;
        }
    	
        return directionAsString;
    }
    
    /**
     * Calls the <code>onSwipe(String)</code> method on the given RFGestureListenerInterface with the name of the
     * given direction, if the direction is an actual swipe and the listener is not <code>null</code>.
     * @param direction
     * @param gestureListener
     */
    public static void reportSwipeToListener(int direction, RFGestureListenerInterface gestureListener) {
        String directionAsString = getSwipeDirectionAsString(direction);
        if( directionAsString != null && gestureListener != null ) {
            gestureListener.onSwipe(directionAsString);
        }
    }
	
	public static int detectSwipe(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
		int swipeTypeDetected = SWIPE_NONE;
		
		if (e1 != null && e2 != null) {
			float xDistance = Math.abs(e1.getX() - e2.getX());
			float yDistance = Math.abs(e1.getY() - e2.getY());
			float absVelocityX = Math.abs(velocityX);
			float absVelocityY = Math.abs(velocityY);
			if (absVelocityX > SWIPE_MIN_VELOCITY && xDistance > SWIPE_MIN_DISTANCE) {
				if (e1.getX() > e2.getX()) //right to left swipe
				    swipeTypeDetected = SWIPE_LEFT;
				else
				    swipeTypeDetected = SWIPE_RIGHT;
			}
			else if (absVelocityY > SWIPE_MIN_VELOCITY && yDistance > SWIPE_MIN_DISTANCE) {
				if(e1.getY() > e2.getY()) //bottom to up swipe
				    swipeTypeDetected = SWIPE_UP;
				else
				    swipeTypeDetected = SWIPE_DOWN;
			}
		}
		
		return swipeTypeDetected;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		int direction = detectSwipe(e1, e2, velocityX, velocityY);
		boolean handled = false;
		if( direction != SWIPE_NONE ) {
		    handled = true;
		}
		if( handled ) {
		    reportSwipeToListener(direction,listener);
		}
		return handled;
	}

	
	/**
	 * Determines whether or not the given <code>x,y</code> coordinate falls within the bounds of a 
	 * given <code>View</code> 
	 * @param x
	 * @param y
	 * @param v
	 * @return true, if the given <code>x,y</code> coordinates are within the bounds of the <code>View</code> provided.
	 */
	private static boolean inRegion(float x, float y, View v) {
		boolean result = false;

		if( v != null ) {
			int[] coordBuffer = new int[2];
			v.getLocationOnScreen(coordBuffer);
	
			if( coordBuffer[0] + v.getWidth() > x && coordBuffer[1] + v.getHeight() > y ) {
				if( coordBuffer[0] < x && coordBuffer[1] < y ) {
					result = true;
				}
			}
		}
		
		return result;
	}

	/**
	 * Recursively searches the widget hierarchy for the first widget under the given <code>x,y</code> coordinates that is 
	 * listening for swipe gestures.
	 * 
	 * @param widgetContainer
	 * @param x
	 * @param y
	 * @return first subwidget intersecting the given <code>x,y</code> coordinates that is listening for swipes via the 
	 * 			<code>isListeningForSwipeGestures()</code> property or <code>null</code> if no such widget exists.
	 */
	public static RFWidget findSubwidgetListeningForSwipes(RFWidgetContainer widgetContainer, float x, float y) {
		RFWidget widgetListeningForSwipes = null;
		for( RFWidget widget : widgetContainer.getSubwidgets() ) {
			View widgetsView = widget.getView();
			if( inRegion(x, y, widgetsView) ) {
				if( widget.isListeningForSwipeGestures() ) {
					widgetListeningForSwipes = widget;
				} else if( widget instanceof RFWidgetContainer ) {
					widgetListeningForSwipes = findSubwidgetListeningForSwipes((RFWidgetContainer)widget,x,y);
				}
			}
			if( widgetListeningForSwipes != null ) {
				break; //stop as soon as a widget listening for swipes has been found
			}
		}
		return widgetListeningForSwipes;
	}


}
