/*
 * Hosts an RFWidget on a SurfaceView in the same way: the widget lives in the view tag, getWidget
 * casts it back, and onDraw hands the canvas to the widget. Attaching and detaching are only
 * logged.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceView;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFWidget;

public class RFSurfaceView extends SurfaceView implements RFWidgetHolder {
	
	protected final String TAG = "RFSurfaceView";
	
    /**
     * No widget is stored here, so getWidget returns null until a tag is set.
     */
    public RFSurfaceView(Context context) {
		super(context);
    }
	
	public RFSurfaceView(RFWidget widget, Context context) {
		super(context);
        setTag(widget);
    }

    public RFWidget getWidget() {
		RFWidget widget = (RFWidget)getTag();
		return widget;
    }

    @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RFWidget widget = getWidget();
	    widget.draw(canvas);
	}
    
    @Override
    protected void onAttachedToWindow() {        
        super.onAttachedToWindow();
        Log.d(TAG, "onAttachedToWindow called");
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow called");
        super.onDetachedFromWindow();
    }
    
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    	int width, height;
    	    	
    	// Takes the offered size whatever the measure mode, so the view fills the space its parent
    	// allows; under UNSPECIFIED this may be zero.
    	width = MeasureSpec.getSize(widthMeasureSpec);
    	height = MeasureSpec.getSize(heightMeasureSpec);
    	
    	setMeasuredDimension(width, height);
    }    

}
