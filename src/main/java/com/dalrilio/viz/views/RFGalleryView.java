/*
 * Hosts an RFWidget inside an Android Gallery: the widget is kept in the view tag, so getWidget,
 * willScroll and onDraw all depend on the constructor having set it. Touch interception is handed
 * entirely to a TouchInterceptor built for the same widget. Horizontal flings are damped before
 * the Gallery handles them. After the Gallery draws itself, the widget draws over it on the same
 * canvas.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.dalrilio.viz.adapters.RFAdapter;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.listeners.TouchInterceptor;
import com.dalrilio.viz.widgets.RFPagedViewWidget;
import com.dalrilio.viz.widgets.RFWidget;

// Subclass Gallery so we can intercept certain view messages
public class RFGalleryView extends Gallery implements RFWidgetHolder {

        
        protected final String TAG = "RFGalleryView";
        /**
         * Built once in the constructor, bound to the widget; getTouchInterceptor hands the same
         * instance out.
         */
        protected TouchInterceptor mTouchInterceptor;

        /** Number of rows in the grid */
        protected int mNumRows = 0;

        /** Height of a row in the grid */
        protected int mRowHeight = 0;
        
    public RFGalleryView(RFWidget widget, Context context) {
		super(context);
                // The tag is the only link back to the widget, so it must be set before anything
                // calls getWidget.
                setTag(widget);
            mTouchInterceptor = new TouchInterceptor(widget, getContext());
            
	}

    public RFWidget getWidget() {
		RFWidget widget = (RFWidget)getTag();
		return widget;
    }
	
        public int getNumRows() {
            return mNumRows;
        }
        public void setNumRows(int nNumRows) {
            mNumRows = nNumRows;
        }
        public int getRowHeight() {
            return mRowHeight;
        }
        public void setRowHeight(int nRowHeight) {
            mRowHeight = nRowHeight;
        }
        
        public boolean canScroll() {
            return true;
        }
        
        /**
         * The factor is sqrt(1000/|v|), so the result is sqrt(1000*|v|) with v's sign kept: 4000
         * becomes 2000, 1000 is unchanged and 250 grows to 500. Fast flings slow down and slow
         * ones speed up.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Scale the horizontal velocity by sqrt(1000 / |velocityX|)
            velocityX = velocityX * (float)(Math.sqrt(1000.0) / Math.sqrt(Math.abs(velocityX)));
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    
        public boolean onTouchEventNotCalled(MotionEvent ev) {
            return mTouchInterceptor.onTouchEvent(ev);
        }
        
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Whether a child keeps the gesture is decided wholly by the interceptor; the
            // Gallery's own interception logic is not consulted.
            return mTouchInterceptor.onInterceptTouchEvent(ev);
        }

        public TouchInterceptor getTouchInterceptor() {
            return mTouchInterceptor;
        }
        
        /**
         * dy is ignored, and the answer is false unless there is a child and the paged widget's
         * orientation is 1. With dx < 0 it scrolls only if the first child's top is below 0;
         * otherwise it estimates content height as first-child height times item count, e.g. 100 *
         * 5 = 500 against a bottom of 400 gives true. The widget must be an RFPagedViewWidget and
         * the adapter an RFAdapter, or the casts throw.
         */
        public boolean willScroll(int dx, int dy) {
            boolean fWillScroll = false;
            RFPagedViewWidget pagedViewWidget = (RFPagedViewWidget)getWidget();
            RFAdapter adapter = (RFAdapter)getAdapter();

            int childCount = getChildCount();
            int countOfItems = adapter.getCount();

            // Needs at least one child and an orientation of 1
            if (childCount > 0 && pagedViewWidget.getOrientation() == 1) {
                if (dx < 0) {
                    View child = getChildAt(0);
                    fWillScroll = (child.getTop() > 0);
                }
                else {
                    View child = getChildAt(0);
                    int contentsHeight = child.getMeasuredHeight() * countOfItems;
                    fWillScroll = (contentsHeight > getBottom());
                }
            }
            return fWillScroll;
        }

        @Override
        protected void onDraw(Canvas canvas) {
                // The Gallery draws first so the widget's drawing lands on top.
                super.onDraw(canvas);
                RFWidget widget = getWidget();
        widget.draw(canvas);
        
        }
}
