/*
 * Wraps a WebView for an RFWidget stored in the view tag, and draws that widget over the page
 * after WebView's own drawing. It reports content size from the scroll extents. It decides from
 * the current scroll offset, extent and range whether a given drag would move the page. Scroll
 * changes are only logged.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.webkit.WebView;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * The RFHTMLView is a simple HTML/web viewer.
 */
public class RFHtmlView extends WebView implements RFWidgetHolder {

    protected final String TAG = "RFHtmlView";
	
	public RFHtmlView(RFWidget widget, Context context) {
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
	
    /**
     * Extent is the visible portion along that axis, not the full scroll range.
     */
    public int getContentsWidth() {
        return computeHorizontalScrollExtent();
    }
    public int getContentsHeight() {
        return computeVerticalScrollExtent();
    }

	/**
	 * Determine if a scroll by (dx, dy) is going to change the view.
	 * 
	 * If one axis clearly dominates, only that axis is checked; otherwise
	 * both axes must be able to scroll.
	 */
	public boolean willScroll(int dx, int dy) {
		
	    int offx = computeHorizontalScrollOffset();
	    int offy = computeVerticalScrollOffset();
	    int extx = computeHorizontalScrollExtent();
	    int exty = computeVerticalScrollExtent();
	    int rngx = computeHorizontalScrollRange();
	    int rngy = computeVerticalScrollRange();
	    
	    // An axis is blocked only when pushing past an edge: at offset 0 moving negative, or with
	    // offset+extent reaching the range moving positive. A delta of 0 never blocks.
	    boolean fXWontScroll =
	    		((offx == 0 && dx < 0) || ((offx + extx) >= rngx && dx > 0));
	    boolean fYWontScroll =
	    		((offy == 0 && dy < 0) || ((offy + exty) >= rngy && dy > 0));
	    
	    // An axis dominates when its delta is more than twice the other's. dx=30, dy=10 checks X
	    // alone; dx=10, dy=10 needs both axes free.
	    boolean fXMoreCertain = (Math.abs(dx) > (Math.abs(dy) * 2));
	    boolean fYMoreCertain = (Math.abs(dy) > (Math.abs(dx) * 2));
	    
	    return 
	    	(fXMoreCertain) ? !fXWontScroll :
	    		((fYMoreCertain) ? !fYWontScroll :
	    			(!fXWontScroll && !fYWontScroll));
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	 
		// The override only logs the new and old positions and the scroll metrics; it does nothing
		// else.
		android.util.Log.d(TAG, "onScrollChanged (" + l + ", " + t + ", " + oldl + ", " + oldt + ")"); 
		android.util.Log.d(TAG, "scroll extent = " + computeHorizontalScrollExtent() + ", " + computeVerticalScrollExtent()); 
		android.util.Log.d(TAG, "scroll offset = " + computeHorizontalScrollOffset() + ", " + computeVerticalScrollOffset()); 
		android.util.Log.d(TAG, "scroll range = " + computeHorizontalScrollRange() + ", " + computeVerticalScrollRange()); 
	}
}
