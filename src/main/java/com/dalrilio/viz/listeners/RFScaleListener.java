/*
 * Turns pinch gestures on an Android view into a zoom factor kept between a minimum and a maximum.
 * The owning view passes each MotionEvent to onTouchEvent, which hands it to the
 * ScaleGestureDetector. The inner listener multiplies the running factor by each step's ratio,
 * clamps it, and invalidates the view. The view can then redraw using getScaleFactor and
 * getPivotPoint.
 */
package com.dalrilio.viz.listeners;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.dalrilio.viz.widgets.CGPoint;

public class RFScaleListener {

	/**
	 * Running zoom that carries over between gestures; setZoomScale overwrites it directly, with
	 * no clamping.
	 */
	private float mScaleFactor = 1.f;
	protected ScaleGestureDetector mScaleGestureDetector;
	protected View mView;
	protected float mMinZoom, mMaxZoom;	
	protected boolean mHasZoomedDuringTouchEventSequence;
	
	public RFScaleListener(Context IArgContext, View IArgView) {
		mMinZoom = 0.5f;
		mMaxZoom = 2.0f;
		mHasZoomedDuringTouchEventSequence = false;
		mView = IArgView;
		mScaleGestureDetector = new ScaleGestureDetector(IArgContext, new ScaleListener());
	}	

	public double getMinZoom() {return mMinZoom;}

	public double getMaxZoom() {return mMaxZoom;}

	public void setZoomScale(float IArgZoomScale) {mScaleFactor = IArgZoomScale;}

	public void setMinZoom(float IArgMinZoom) {mMinZoom = IArgMinZoom;}
	
	public void setMaxZoom(float IArgMaxZoom) {mMaxZoom = IArgMaxZoom;}
	
	public boolean isZooming() {return mScaleGestureDetector.isInProgress();}

	public boolean hasZoomedDuringTouchSequence() {return mHasZoomedDuringTouchEventSequence;}
	
	public float getScaleFactor() {return mScaleFactor;}
	
	/**
	 * Focus is taken from the detector's latest event.
	 */
	public CGPoint getPivotPoint()  {return(new CGPoint(mScaleGestureDetector.getFocusX(), mScaleGestureDetector.getFocusY()));}
	
    public boolean onTouchEvent(MotionEvent ev) {
    	
    	// The flag resets when a touch sequence starts. It is tested before the detector sees the
    	// event, so it turns true only on the event after scaling began.
    	if (ev.getAction() == MotionEvent.ACTION_DOWN)
    		mHasZoomedDuringTouchEventSequence = false;

    	if (isZooming())
    		mHasZoomedDuringTouchEventSequence = true;
    	
		mScaleGestureDetector.onTouchEvent(ev);
		
		return(true);
    }    
	
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
        	
            // Example: a factor of 1.5 times a step of 2.0 gives 3.0, which is clamped to the
            // default maximum of 2.0.
            mScaleFactor *= detector.getScaleFactor();
        	
            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(mMinZoom, Math.min(mScaleFactor, mMaxZoom));
            
            mView.invalidate();

            return true;
        }
        
		@Override
	    public boolean onScaleBegin (ScaleGestureDetector detector) {
			return(true);
		}
		
	    public void onScaleEnd (ScaleGestureDetector detector) {
		}
    }	
}
