package com.dalrilio.viz.listeners;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.dalrilio.viz.widgets.CGPoint;

public class RFPinchAndPanListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

	private ScaleGestureDetector mScaleGestureDetector = null;
	private GestureDetector mDoubleTapGestureDetector = null;
	private View mView = null;
	private Matrix mScaledMatrix = null;
	
	private boolean mfZoomEnabled = true;
	
	private static final float DEFAULT_MIN_ZOOM = 0.5f;
	private static final float DEFAULT_MAX_ZOOM = 2.0f;
	private static final float DEFAULT_ZOOM_SCALE = 1.0f;

	private float mMinZoom = DEFAULT_MIN_ZOOM;
	private float mMaxZoom = DEFAULT_MAX_ZOOM;
	private float mScaleFactor = DEFAULT_ZOOM_SCALE;	// indicates current zoom factor
	private CGPoint mPivotPoint = CGPoint.CGPointZero();
	private CGPoint mTranslatePoint = null;
	private CGPoint mScaledTranslatePoint = null;
	private CGPoint mStartPoint = CGPoint.CGPointZero();
	private CGPoint mPreviousTranslatePoint = CGPoint.CGPointZero();
	
	private boolean mfIsZooming = false;
	private boolean mfHasZoomedDuringTouchSequence = false;
	private boolean mfHasDraggedDuringTouchSequence = false;
	
	public RFPinchAndPanListener(Context context, View view) {
      mView = view;
      mScaleGestureDetector = new ScaleGestureDetector(context, this);
      mDoubleTapGestureDetector = new GestureDetector(context, new GestureListener(), null, true);
	  }

	public void setZoomEnabled(boolean enabled) {
		mfZoomEnabled = enabled;
	}
	
	/**
	 * Reset the zoom scale of the view
	 * @param zoomScale
	 */
	public void resetZoomScale(float zoomScale) {
		resetZoomScaleAndPivotPoint(zoomScale, CGPoint.CGPointZero());
	}

	/**
	 * Reset the zoom scale of the view and the point at which to center the view when scaling: 
	 * @param zoomScale
	 * @param pivotPoint
	 */
	public void resetZoomScaleAndPivotPoint(float zoomScale, CGPoint pivotPoint) {
        mScaleFactor = zoomScale;
        mPivotPoint = new CGPoint(pivotPoint);
        mScaledMatrix = new Matrix();
        mScaledMatrix.setScale(mScaleFactor, mScaleFactor, mPivotPoint.x, mPivotPoint.y);
		mTranslatePoint = null;
		mScaledTranslatePoint = null;
		mStartPoint = CGPoint.CGPointZero();
		mPreviousTranslatePoint = CGPoint.CGPointZero();
	}
	
	/**
	 * Sets the minimum level the view can be zoomed out
	 * @param minZoom
	 */
	public void setMinZoom(float minZoom) {
		mMinZoom = minZoom;
	}

	/**
	 * Sets the maximum level the view can be zoomed in
	 * @param maxZoom
	 */
	public void setMaxZoom(float maxZoom) {
		mMaxZoom = maxZoom;
	}

	/**
	 * Return the current zoom scale
	 * @return	float	the current zoom scale
	 */
	public float getCurrentZoomScale() {
		return mScaleFactor;
	}

	/**
	 * Return the point about which the view is scaled
	 * @return	CGPoint	the mPivotPoint
	 */
	public CGPoint getPivotPoint() {
		return mPivotPoint;
	}

	/**
	 * @return	boolean true if the gesture detector is currently zooming
	 */
	public boolean isZooming() {
		return mfIsZooming || mScaleGestureDetector.isInProgress();
	}

	  @Override
	  public boolean onScale(ScaleGestureDetector detector) {
	    float previousScaleFactor = mScaleFactor;
	    float newScaleFactor = previousScaleFactor * detector.getScaleFactor();
	    newScaleFactor = Math.max(mMinZoom, Math.min(newScaleFactor, mMaxZoom));
        CGPoint pivotPoint;
        
        if ((previousScaleFactor == DEFAULT_ZOOM_SCALE) && (mScaleFactor == DEFAULT_ZOOM_SCALE)) {
        	// Set the pivot point to be the center of the view
        	pivotPoint = new CGPoint(mView.getMeasuredWidth()/2, mView.getMeasuredHeight()/2);
        } else {
        	// Set the pivot point to be the center of the pinch
    		pivotPoint = new CGPoint(mScaleGestureDetector.getFocusX(), mScaleGestureDetector.getFocusY());
        }
        resetZoomScaleAndPivotPoint(newScaleFactor, pivotPoint);
	    
	    mView.invalidate();
	    return true;
	  }

	  @Override
	  public boolean onScaleBegin(ScaleGestureDetector detector) {
		  mfIsZooming = true;
		  return true;
	  }
	  
	  @Override
	  public void onScaleEnd(ScaleGestureDetector detector) {
		  mfIsZooming = false;
	  }

	  public boolean onTouchEvent(MotionEvent ev) {
		  boolean fRc = false;
		  if (mfZoomEnabled) {
			  int action = ev.getAction();
			  
			  if (action == MotionEvent.ACTION_DOWN) {
				  mfHasZoomedDuringTouchSequence = false;
			  }

			  // Let the scale gesture detector process the event
			  mScaleGestureDetector.onTouchEvent(ev);

			  // If we're not zooming, see if we're double tapping
			  if (!isZooming()) {
				  mDoubleTapGestureDetector.onTouchEvent(ev);
			  } else {
				  mfHasZoomedDuringTouchSequence = true;
			  }
			  
			  // If we're zoomed in, and have only one finger on the screen, handle the dragging of the image
			  if ((mScaleFactor > DEFAULT_ZOOM_SCALE) && !isZooming() && (ev.getPointerCount() == 1) && !mfHasZoomedDuringTouchSequence) {
				  switch (action) {
				  case MotionEvent.ACTION_DOWN:
					  mStartPoint.x = ev.getX() - mPreviousTranslatePoint.x;
					  mStartPoint.y = ev.getY() - mPreviousTranslatePoint.y;
					  break;
				  case MotionEvent.ACTION_UP:
					  mfHasDraggedDuringTouchSequence = false;
					  if (mTranslatePoint != null) {
						  mPreviousTranslatePoint = new CGPoint(mTranslatePoint);
					  }
					  break;
				  case MotionEvent.ACTION_MOVE:
					  // Has the finger moved?
					  if ( Math.sqrt( Math.pow(ev.getX() - (mStartPoint.x + mPreviousTranslatePoint.x), 2) + Math.pow(ev.getY() - (mStartPoint.y + mPreviousTranslatePoint.y), 2) ) > 0 ) {
						  if (!isZooming()) {
							  mfHasDraggedDuringTouchSequence = true;
							  if (mTranslatePoint == null) {
								  mTranslatePoint = CGPoint.CGPointZero();
							  }
							  mTranslatePoint.x = ev.getX() - mStartPoint.x;
							  mTranslatePoint.y = ev.getY() - mStartPoint.y;
							  calculateScaledTranslationPoint();
							  mView.invalidate();
						  }
					  }
					  break;
				  }
				  fRc = true;
			  } else {
				  // We're not dragging, but we still need to eat all the screen events if we're zooming
				  fRc = isZooming();
			  }
		  }

		  return fRc;
	  }

	  public class GestureListener extends GestureDetector.SimpleOnGestureListener {
		  @Override
		  public boolean onDoubleTap(MotionEvent ev) {
			  boolean fRc = false;
			  if (mfZoomEnabled && !mfHasDraggedDuringTouchSequence) {
				  if (mScaleFactor != DEFAULT_ZOOM_SCALE) {
					  resetZoomScaleAndPivotPoint(DEFAULT_ZOOM_SCALE, new CGPoint(mView.getMeasuredWidth()/2, mView.getMeasuredHeight()/2));
				  } else {
					  resetZoomScaleAndPivotPoint(mMaxZoom, new CGPoint(ev.getX(), ev.getY()));
				  }
				  mView.invalidate();
				  fRc = true;
			  }
			  return fRc;
		  }
	  }
	  
	  public CGPoint getScaledTranslationPoint() {
		  CGPoint	scaledPoint = null;
		  if (mScaledTranslatePoint != null) {
			  scaledPoint = new CGPoint(mScaledTranslatePoint);
			  mScaledTranslatePoint = null;	// Clear this so we don't get the same value twice in a row.
		  }
		  
		  return scaledPoint;
	  }
	  
	  public void calculateScaledTranslationPoint() {
		  // Only allow the translation point to be calculated if we're zoomed.
		  if (mScaleFactor > DEFAULT_ZOOM_SCALE && (mScaledMatrix != null) && (mTranslatePoint != null) && !mTranslatePoint.equals(CGPoint.CGPointZero())) {
			  // Calculate the scaled translation point
			  float[] pts = new float[] { 0, 0 };
			  mScaledMatrix.mapPoints(pts);
			  
			  RectF flowableBounds = new RectF(pts[0], pts[1], ((mView.getMeasuredWidth() * (mScaleFactor - 1)) + pts[0]), ((mView.getMeasuredHeight() * (mScaleFactor - 1)) + pts[1]));
			  mScaledTranslatePoint = new CGPoint(mTranslatePoint);

			  // Constrain the scaled translation point to be within the flowable bounds
			  if (-mScaledTranslatePoint.x < flowableBounds.left) {
				  mScaledTranslatePoint.x = -(flowableBounds.left);
			  } else if (-mScaledTranslatePoint.x > flowableBounds.right) {
				  mScaledTranslatePoint.x = -(flowableBounds.right);
			  }

			  if (-mScaledTranslatePoint.y < flowableBounds.top) {
				  mScaledTranslatePoint.y = -(flowableBounds.top);
			  } else if (-mScaledTranslatePoint.y > flowableBounds.bottom) {
				  mScaledTranslatePoint.y = -(flowableBounds.bottom);
			  }

			  // Now that the point is constrained, divide the translate point by the zoom factor
			  mScaledTranslatePoint.x /= mScaleFactor;
			  mScaledTranslatePoint.y /= mScaleFactor;
		  }
	  }
	  
}
