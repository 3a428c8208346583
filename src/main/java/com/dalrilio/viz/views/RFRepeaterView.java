/*
 * Shows a repeater widget's items as a scrolling grid of fixed-size cells, laid out from an
 * adapter into rows and columns. Orientation 2 scrolls vertically and fills each row left to
 * right; orientation 1 scrolls horizontally and fills each column top to bottom. The view's scroll
 * drives everything: scrollTo or a fling fires onScrollChanged, which works out the new top row,
 * lays out only the cells in view through layoutChild and, for paging repeaters, runs the
 * page-change actions. Touches go first to the fling listener and then to the TouchInterceptor,
 * and a touched row is recorded for highlighting. The owning RFRepeaterWidget is kept as the view
 * tag and holds the shared state: top row index, header, footer and reusable children.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.dalrilio.viz.actions.RFLogAction;
import com.dalrilio.viz.adapters.RFAdapter;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.listeners.RFRepeaterFlingListener;
import com.dalrilio.viz.listeners.TouchInterceptor;
import com.dalrilio.viz.widgets.CGPoint;
import com.dalrilio.viz.widgets.CGRect;
import com.dalrilio.viz.widgets.CGSize;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFRepeaterWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.Iterator;

/**
 * Needs a widget that is an RFRepeaterWidget, because the constructor and most methods cast the
 * tag to that type.
 */
public class RFRepeaterView extends AdapterView<RFAdapter> implements RFWidgetHolder
{
	protected final String TAG = "RFRepeaterView";
	protected boolean mfNeedsToApplyScroll;
	protected boolean mfHasRan;
	protected Rect mLastLayoutRect = null;
	/**
	 * Row height starts at 75; column width starts at 0, and layoutChildren does nothing until
	 * both are non-zero.
	 */
	protected int mRowHeight = 75;
	protected int mColumnWidth;
	/**
	 * Index of the row (or, for orientation 1, the column) last pressed; -1 means no press yet.
	 */
	protected int mTouchedRow = -1;
	/**
	 * Set by scrollToRow so that the next onScrollChanged treats the move as a page change and
	 * forces a full relayout.
	 */
	protected boolean mfForcePageChanged = false;
	/**
	 * Sentinel passed as both dx and dy to mean "relayout every visible cell"; onScrollChanged
	 * writes the same value as a literal.
	 */
	public static final int FORCE_LAYOUT = -100000;
	protected RFAdapter mAdapter;
	protected RFRepeaterFlingListener mRepeaterGestureListener;
	protected TouchInterceptor mTouchInterceptor;
	
	public RFRepeaterView(RFWidget rfWidget, Context context)
	{
		super(context);
		// The widget is kept as the tag, and getWidget and the other methods read it back from
		// there.
		setTag(rfWidget);
		mfNeedsToApplyScroll = false;
		mfHasRan = false;
		mTouchInterceptor = new TouchInterceptor(rfWidget,context);
		LayoutParams lp = new LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		setLayoutParams(lp);
		// ViewGroups skip onDraw by default; without this the separators and widget drawing in
		// onDraw would never run.
		setWillNotDraw(false);
		mRepeaterGestureListener = new RFRepeaterFlingListener (rfWidget.getActivity(),(RFRepeaterWidget)rfWidget);
	}
	
	
	
	@Override
	public RFWidget getWidget() 
	{
		RFWidget rfw = (RFWidget)getTag();
		return rfw;
	}
	
	
	public int getRowHeight()
	{
		return mRowHeight;
	}
	
	public void setRowHeight(int h)
	{
		mRowHeight = h;
	}
	
	public int getColumnWidth()
	{
		return mColumnWidth;
	}
	
	/**
	 * When true, willScroll no longer reports edge hits to the widget; onTouchEvent sets it back
	 * to false on every event.
	 */
	public void setHasRan(boolean fRan)
	{
		mfHasRan = fRan;
	}
	
	public void setColumnWidth(int w)
	{
		mColumnWidth = w;
	}
	
	/**
	 * For orientation 2, columns are how many whole column widths fit inside the padded width,
	 * e.g. (480 - 20) / 100 = 4. For orientation 1, rows fit in the padded height and columns are
	 * the item count split over them, rounded up: height 320, row 75 gives 4 rows, and 10 items
	 * give 10 / 4 = 2 plus 1 for the remainder, so 3 columns.
	 */
	public int getNumColumns() 
	{
		if(mAdapter == null)
		{
			return 0;
		}
		int cols = 1;
		RFRepeaterWidget rfw = (RFRepeaterWidget)getTag();
		
		int count = mAdapter.getCount();
		// An empty adapter still reports one column, so division by this result in layout code
		// never hits zero.
		if(count == 0)
		{
			return 1;
		}
		
		if (rfw.getOrientation() == 2)
		{
			int pl = getPaddingLeft();
			int pr = getPaddingRight();
			int dived = (getMeasuredWidth() - (pl+pr));
			if(getColumnWidth() != 0)
				cols = Math.max(dived/getColumnWidth(), 1);    
		}
		else
		{
			if(getRowHeight() != 0)
			{
				//see if evenly dividable
				try
				{ 
					int pt = getPaddingTop();
					int pb = getPaddingBottom();	
					int dived = (getMeasuredHeight() - (pt+pb));
					int rows = Math.max(dived / getRowHeight(), 1);
					cols = (count/rows);
					if(rows == 0 || count%rows != 0)
					{
						return cols + 1;
					}
				}
				catch(ArithmeticException e)
				{
					Log.e(TAG,e.toString());
					cols = 1;
				}
			}	
		}
		return cols;
	}
	
	/**
	 * Mirror of getNumColumns: orientation 1 counts whole rows in the padded height; otherwise
	 * rows are the items divided by the columns that fit, rounded up, e.g. 10 items over 4 columns
	 * gives 3 rows.
	 */
	public int getNumRows()
	{
		if(mAdapter == null)
		{
			return 0;
		}
		int rows = 1; 
		RFRepeaterWidget rfw = (RFRepeaterWidget)getTag();
		int count = mAdapter.getCount();
		if(count == 0)
		{
			return 1;
		}
		if (rfw.getOrientation() == 1)
		{
			if(getRowHeight() != 0)
			{
				int pt = getPaddingTop();
				int pb = getPaddingBottom();	
				int dived = (getMeasuredHeight() - (pt+pb));
				rows = Math.max(dived / getRowHeight(), 1);
			}
		}
		else
		{
			if(getColumnWidth() != 0)
			{
				//see if evenly dividable
				int pl = getPaddingLeft();
				int pr = getPaddingRight();
				int dived = (getMeasuredWidth() - (pl+pr));
				int cols = Math.max(dived / getColumnWidth(), 1);
				rows = (count/cols);
				if(cols == 0 || count%cols != 0)
				{
					rows++;
				}
			}
		}
		
		return rows;
	}
	
	public void stopFling()
	{
		mRepeaterGestureListener.stopFling();
	}
	
	/**
	 * Decides whether a drag of dx, dy can still move the content, and tells the widget when it
	 * has reached an edge. A drag that is mostly across the scroll axis (more than twice as large
	 * in that direction) is refused at once. With no adapter it returns false; for an orientation
	 * other than 1 or 2 it returns true.
	 */
	public boolean willScroll(int dx, int dy)
	{
		RFRepeaterWidget wrapper = (RFRepeaterWidget)getWidget();
		boolean fDoesScroll;
		boolean fScrolledLeft = false;
		boolean fScrolledRight = false;
		boolean fScrolledUp = false;
		boolean fScrolledDown = false; 
		fDoesScroll = true;
		
		RFAdapter adapter = getAdapter();
		if (adapter == null)
		{
			fDoesScroll = false;
		}
		else
		{
			if (wrapper.getOrientation() == 2)
			{
				if(Math.abs(dx) > Math.abs(dy)*2){
					return false;
				}
				
				int topVisible = RFRepeaterView.this.getScrollY();
				
				// Toward the start, scrolling is possible only while the view is scrolled past 0;
				// at 0 the top edge flag is set.
				if (dy < 0)
				{
					// swipping down
					fDoesScroll = topVisible > 0;
					if (!fDoesScroll)
					{
						fScrolledUp = true;
					}
				}
				else
				{
					
					int bottomVisible;
					// The content end is the footer's bottom if there is a footer, otherwise rows
					// times row height, e.g. 3 rows of 75 gives 225. Scrolling is possible while
					// that end lies below the visible bottom (height + scrollY).
					RFWidget footer = wrapper.getFooter();
					if (footer != null)
					{
						bottomVisible = footer.getView().getBottom();
					}
					else
					{
						int numRows = getNumRows();
						bottomVisible = getRowHeight() * numRows;
					}
					fDoesScroll = bottomVisible > RFRepeaterView.this.getMeasuredHeight() + topVisible;
					// swipping up
					if (!fDoesScroll)
					{
						fScrolledDown = true;
					}
				}
			}
			else if (wrapper.getOrientation() == 1)
			{
				
				int leftVisible = RFRepeaterView.this.getScrollX();
				if(Math.abs(dy) > Math.abs(dx)*2){
					return false;
				}
				if (dx < 0)
				{
					// swipping right
					fDoesScroll = leftVisible > 0;
					if (!fDoesScroll)
					{
						fScrolledLeft = true;
					}
				}
				else
				{
					int rightVisible;
					// Same test along x: the footer's right edge, or columns times column width,
					// compared with width plus scrollX.
					RFWidget footer = wrapper.getFooter();
					if (footer != null)
					{
						rightVisible = footer.getView().getRight();
					}
					else
					{
						rightVisible =  getColumnWidth()*this.getNumColumns();
					}
					fDoesScroll = rightVisible > RFRepeaterView.this.getMeasuredWidth() + leftVisible;
					// swipping left
					if (!fDoesScroll)
					{
						fScrolledRight = true;
					}
				}
			}
			// Edge reports are skipped once mfHasRan is set, until the next touch event clears it.
			if (!mfHasRan)
				wrapper.handleBounds(fScrolledLeft, fScrolledRight, fScrolledUp, fScrolledDown);
			
			// returns true if it scrolls
		}
		return fDoesScroll;
	}

	/**
	 * A single-finger touch goes to the fling listener first; the TouchInterceptor only sees it
	 * when the listener did not take it and no fling is running. Multi-touch and a disabled view
	 * are not handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		
		boolean fHandled = false;
		mfHasRan = false;
	
		if (!this.isEnabled() || me.getPointerCount()>1) 
		{
			
	        return false;
	    }
	   
		if(mRepeaterGestureListener.onTouchEvent(me,RFRepeaterView.this))
		{
			fHandled = true;
		}
		else if (!mRepeaterGestureListener.inFling())
		{
			fHandled = mTouchInterceptor.onTouchEvent(me);
		}
		
		return fHandled;
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent me)
	{
		boolean fHandled = false;
		
		if (!this.isEnabled() || me.getPointerCount()>1) 
		{
			
	        return fHandled;
	    }
		
		// Highlight tracking runs here, so a press is seen even when a child goes on to consume
		// it.
		handleHighlightTouch(me);
		// Only the down event goes to the fling listener, so it knows where the gesture started;
		// whether to steal the gesture is left to the TouchInterceptor.
		if(me.getAction() == MotionEvent.ACTION_DOWN)
		{
			mRepeaterGestureListener.onTouchEvent(me,RFRepeaterView.this);
		}
		fHandled = mTouchInterceptor.onInterceptTouchEvent(me);
		
		return fHandled;
	}
	
	public TouchInterceptor getTouchInterceptor(){
		return mTouchInterceptor;
	}
	
	/**
	 * On a press, works out which row (or, for orientation 1, which column) lies under the finger
	 * in content coordinates, less the header size, and redraws. Example: scrollY 150, touch y 40,
	 * header 40, row 75 gives (150 + 40 - 40) / 75 = 2. On release it only redraws.
	 */
	protected void handleHighlightTouch(MotionEvent me)
	{
		RFRepeaterWidget wrapper = (RFRepeaterWidget)getWidget();
		
		if (wrapper.getHighlightRowOnTouch())
		{
			if(me.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (wrapper.getOrientation() == 2)
				{
					
					if(getRowHeight() != 0)
					{
						int headerOffset = 0;
						if (wrapper.getHeader() != null)
						{
							headerOffset = wrapper.getHeader().getView().getMeasuredHeight();
						}
						mTouchedRow = (this.getScrollY()+(int)me.getY() - headerOffset)/this.getRowHeight();
						this.invalidate();
					}
				}
				else
				{
					
					if(getColumnWidth() != 0)
					{
						int headerOffset = 0;
						if (wrapper.getHeader() != null)
						{
							headerOffset = wrapper.getHeader().getView().getMeasuredWidth();
						}
						mTouchedRow = (this.getScrollX()+(int)me.getX() - headerOffset)/this.getColumnWidth();
						this.invalidate();	
					}	
				}
			}
			else if (me.getAction() == MotionEvent.ACTION_UP)
			{
				this.invalidate();
			}
		}
	}
	
	/**
	 * Draws a line of the separator colour at each row boundary in view, in content coordinates. A
	 * colour value of 0 means no separators. For orientation 2 it starts below the first visible
	 * row and stops at the view's bottom or before the last row; with scrollY 0, rows of 75, no
	 * header and 3 rows, lines fall at y 75 and 150.
	 */
	public void drawSeparators(RFRepeaterWidget rfw, Canvas canvas)
	{
	 	int separatorColor = rfw.getSeparatorColor();
		if (separatorColor != 0)
		{
			Paint paint = new Paint();
			paint.setColor(separatorColor);
			if (rfw.getOrientation() == 2)
			{	
				if(getRowHeight() != 0)
				{
					int itemRow = this.getScrollY()/this.getRowHeight() + 1;
					int numRows = this.getNumRows();
					int ypos = 0;
					if (rfw.getHeader() != null)
					{
						ypos = rfw.getHeader().getView().getMeasuredHeight();
					}
					ypos = ypos + this.getRowHeight()*itemRow;
					while (ypos - this.getScrollY() < this.getMeasuredHeight() && itemRow < numRows)
					{
						canvas.drawLine(getPaddingLeft(), ypos, getMeasuredWidth()-getPaddingRight(), ypos, paint);
						ypos += this.getRowHeight();
						itemRow++;
					}	
				}
			}
			else
			{
				if(getColumnWidth() != 0)
				{
					// Unlike the row case there is no + 1 here, so the first line is at the left
					// edge of the first visible column.
					int itemCol = this.getScrollX()/this.getColumnWidth();
					int numCols = this.getNumColumns();
					int xpos = 0;
					if (rfw.getHeader() != null)
					{
						xpos = rfw.getHeader().getView().getMeasuredWidth();
					}
					xpos = xpos + this.getColumnWidth()*itemCol;
					
						while (xpos - this.getScrollX() < this.getMeasuredWidth() && itemCol < numCols)
					{
						canvas.drawLine(xpos, getPaddingTop(), xpos, getMeasuredHeight()+getPaddingBottom(), paint);
						xpos += this.getColumnWidth();
						itemCol++;
					}	
				}	
			}
		
		}
	}
	
	/**
	 * Paints the children in the touched row (orientation 2: child index divided by columns) or
	 * touched column (otherwise: child index divided by rows) blue, and gives every other reusable
	 * child its own background colour back.
	 */
	public void setHighlightColor()
	{
		RFRepeaterWidget rfw = (RFRepeaterWidget)getWidget();
		Iterator<RFWidget> it;
		int highlight = Color.BLUE;
		
		if (rfw.getOrientation() == 2)
		{
			int numColumns = getNumColumns();
			it = rfw.reusableChildIterator();
			while (it.hasNext())
			{
				RFWidget rfWidgetChild = it.next();
				int	iItem = rfWidgetChild.getChildIndex();
				if (iItem/numColumns == mTouchedRow)
				{
					rfWidgetChild.applyBackgroundColor(highlight);
				    
				}
				else 
				{
					rfWidgetChild.applyBackgroundColor(rfWidgetChild.getBackgroundColor());
				}
			}
		}
		else
		{
			int rowCount = getNumRows();
			it = rfw.reusableChildIterator();
			while (it.hasNext())
			{
				RFWidget rfWidgetChild = it.next();
				int	iItem = rfWidgetChild.getChildIndex();
				if (iItem/rowCount == mTouchedRow)
				{
					rfWidgetChild.applyBackgroundColor(highlight);
				    
				}
				else 
				{
					rfWidgetChild.applyBackgroundColor(rfWidgetChild.getBackgroundColor());
				}
			}
		}

	}
	
	/**
	 * Separators are drawn before the widget's own drawing. A scroll put off by scrollToRow while
	 * the view had no size is applied after this draw.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		RFRepeaterWidget rfw = (RFRepeaterWidget)getWidget();
		super.onDraw(canvas);
		drawSeparators(rfw, canvas);
		rfw.draw(canvas);
		if(mfNeedsToApplyScroll)
		{
			applyRowScrolling(((RFRepeaterWidget)getWidget()).getTopRowIndex());
			mfNeedsToApplyScroll = false;
		}
	}
	
	@Override
	public RFAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public View getSelectedView() {
		return null;
	}
	
	@Override
	public void setAdapter(RFAdapter adapter) {
		mAdapter = adapter;
	}
	
	
	@Override
	public void setSelection(int position) {

	}
	
	/**
	 * The widget's top row index is always updated. The scroll is applied now only when the row
	 * changes and the view has been measured; otherwise it waits for onDraw and the next scroll
	 * change is forced to count as a page change.
	 */
	public void scrollToRow(int row) {
		RFRepeaterWidget w = (RFRepeaterWidget)getWidget();
		int currTop = w.getTopRowIndex();
		w.setTopRowIndex(row);
		if (row != currTop && (getMeasuredWidth() != 0 || getMeasuredHeight() != 0))
		{
			
			applyRowScrolling(row);
		}
		else
		{
			mfNeedsToApplyScroll = true;
			mfForcePageChanged = true;
		}
	}
	
	/**
	 * Scrolls so the given row or column starts at the view's origin, e.g. row 3 with rows of 75
	 * scrolls to y 225. The header is not added in. The resulting scroll change reaches
	 * onScrollChanged, which does the layout.
	 */
	public void applyRowScrolling(int row) 
	{
		RFRepeaterWidget wp = (RFRepeaterWidget) getWidget();
		if (wp.getOrientation() == 2) 
		{
			
			int rowHeight = this.getRowHeight();
			this.scrollTo(0, row*rowHeight);
			
		}
		else
		{
			int columnWidth = this.getColumnWidth();
			this.scrollTo(row*columnWidth, 0);
		}
	}
	
	public void addMyView(View v)
	{
		// Appends the view at the end without asking for a new layout pass.
		addViewInLayout(v,-1,null,true);
		
		
	}
	
	
	/**
	 * A layout pass over the cells in view. The widget's clearUsed comes first and hideUnused
	 * last, around the layout; the early return keeps zero sizes out of the divisions in the
	 * orientation-specific methods.
	 */
	public void layoutChildren(int layoutWidth, int layoutHeight, int dx, int dy)
	{
		if (mAdapter == null || getColumnWidth() == 0 || getRowHeight() == 0) 
		{
			return;
        }
		RFRepeaterWidget wrapper = (RFRepeaterWidget)getWidget();
		wrapper.clearUsed();
		
		if (wrapper.getOrientation() == 2)
		{
			layoutChildrenVertical(layoutWidth, layoutHeight, dx, dy);
		}
		else
		{
			layoutChildrenHorizontal(layoutWidth, layoutHeight, dx, dy);
		}
		wrapper.hideUnused();
		
	}
	
	/**
	 * Lays out the cell for adapter item iItem at xpos, ypos. A reusable child is fetched and made
	 * visible, and its index is noted before the adapter rebinds it. The cell is relaid out when
	 * forced, when there was no reusable child, when the adapter changed the child's index, or
	 * when its frame differs from the cell. A cell that the scroll has just brought into view, if
	 * it was not reused, is only added to the widget and the view tree.
	 */
	protected void layoutChild(RFRepeaterWidget wrapper, int iItem, int startIndex, boolean fForceLayout, int dx, int dy, int xpos, int ypos)
	{
		
		// resuse the view, if possible
		int lastTemplateIndex = -1;
		View templateChild = null;
		RFWidget rfWidgetTemplateChild;
		rfWidgetTemplateChild = wrapper.getReusableChild(iItem,startIndex);
		if (rfWidgetTemplateChild != null) {
			templateChild = rfWidgetTemplateChild.getView();
			lastTemplateIndex = rfWidgetTemplateChild.getChildIndex();
			rfWidgetTemplateChild.getView().setVisibility(View.VISIBLE);
		}
		
		View layoutChild = mAdapter.getView(iItem, templateChild, this);
		RFWidget rfWidgetLayoutChild = ((RFWidgetHolder)layoutChild).getWidget();
		
		//this is able to be an early check to see if changes are neeed
		CGRect frame = repeaterFrame(rfWidgetLayoutChild, xpos, ypos, getColumnWidth(), getRowHeight());
		
		boolean fNeedLayout = false;
		if (!(rfWidgetTemplateChild != null && rfWidgetTemplateChild.getChildIndex() == lastTemplateIndex &&
				rfWidgetLayoutChild.getFrame().equals(frame)))
		{			
			// really need to relayout
			fNeedLayout = true;
		}
		if (fForceLayout || fNeedLayout || newlyExposed(dx, dy, xpos, ypos, getColumnWidth(), getRowHeight()))
		{
			
			if (rfWidgetTemplateChild == null) {
				// the child was not reused, need to add the view
				rfWidgetLayoutChild.setUsed(true);
				wrapper.addReusableChild(rfWidgetLayoutChild);
				this.addViewInLayout(layoutChild,-1,null,true);
			}
			
			
			if (fNeedLayout || fForceLayout)
			{
				
				rfWidgetLayoutChild.setLayoutFlag(true);
				// the child needs to relayout
				CGRect rect = repeaterLayoutRect(rfWidgetLayoutChild, xpos, ypos, getColumnWidth(), getRowHeight());
				
				rfWidgetLayoutChild.setFrame(rect);
				
				rfWidgetLayoutChild.setChildLayoutFlag();
				
				// Contents are laid out in the child's own coordinates, at the origin, with the
				// widget's insets applied and rounded to whole values.
				rect = new CGRect(new CGPoint(0.0F, 0.0F), rect.size);
				// applies the inset to the rect
				rect = CGRect.CGRectIntegral(RFLayoutWidget.getInternalLayoutRectForWidget(rfWidgetLayoutChild, rect));
				rfWidgetLayoutChild.layoutWidgetContentsInRect(rect);
				rfWidgetLayoutChild.resetScrollPosition();
				rfWidgetLayoutChild.resetZoomScale();
				rfWidgetLayoutChild.applyLayout();
			}
		}
	}
	
	/**
	 * Lays out orientation 1 one column at a time. The columns already scrolled past are (scrollX
	 * - header - left padding) / column width; with scrollX 250, no header, padding 10 and width
	 * 100 that is 2, so layout starts at item 2 × rows and x = 210. The leftover 40 px widens the
	 * run so a column cut off at the right edge is still laid out.
	 */
	public void layoutChildrenHorizontal(int layoutWidth, int layoutHeight, int dx, int dy)
	{
		
		RFRepeaterWidget wrapper = (RFRepeaterWidget)getWidget();
		boolean fForceLayout = (dx == FORCE_LAYOUT && dy == FORCE_LAYOUT);

		int count = mAdapter.getCount();
		int headerOffset = 0;
		int leftOverPixels = 0;
		int xposInit = 0;
		if (wrapper.getHeader() != null)
		{
			headerOffset += wrapper.getHeader().getView().getMeasuredWidth();
		}
		
		int pl = getPaddingLeft();
		headerOffset += pl;
	
		// determine the columns that we have scrolled past
		int numCols = (this.getScrollX()-headerOffset)/this.getColumnWidth();
		int rows = getNumRows(); 

		int	iItem = numCols*rows;
		int	startIndex = iItem;
		
		xposInit = headerOffset + this.getColumnWidth()*numCols;
		leftOverPixels = this.getScrollX() - xposInit;
		int xpos = xposInit;
		int ypos;
		
		int pr = getPaddingRight();
		int end = layoutWidth - pr + leftOverPixels;
		while (iItem < count && xpos - xposInit < end)
		{
			ypos = getPaddingTop();
			// Fills the column from the top until the next row would cross the bottom padding;
			// each column gets at least one item.
			do
			{
				layoutChild(wrapper, iItem, startIndex, fForceLayout, dx, dy, xpos, ypos);
				
				iItem += 1;
				ypos += this.getRowHeight();
				
			} while (iItem < count && this.getMeasuredHeight() - getPaddingBottom() >= ypos + this.getRowHeight()); 
			
			xpos += this.getColumnWidth();
			
		}
	}
	
	/**
	 * Lays out orientation 2 one row at a time, starting at the first row not fully scrolled past:
	 * (scrollY - header - top padding) / row height, times the column count. Rows continue for one
	 * row height past the padded height, so a row cut off at the bottom is still laid out.
	 */
	public void layoutChildrenVertical(int layoutWidth, int layoutHeight, int dx, int dy)
	{
		RFRepeaterWidget wrapper = (RFRepeaterWidget)getWidget();
		boolean fForceLayout = (dx == FORCE_LAYOUT && dy == FORCE_LAYOUT);
	
		int count = mAdapter.getCount();
		int headerOffset = 0;
		if (wrapper.getHeader() != null)
		{
			headerOffset = wrapper.getHeader().getView().getMeasuredHeight();
		}
		headerOffset += getPaddingTop();
		// determine the rows that we have scrolled past
		int numRows = (this.getScrollY()-headerOffset)/this.getRowHeight();
		int columns = getNumColumns(); 

		int	iItem = numRows*columns;
		int	startIndex = iItem;
		
		int yposInit = headerOffset + this.getRowHeight()*numRows;
		int ypos = yposInit;
		int xpos;
		
		int pb =  getPaddingBottom();
		int end = layoutHeight -  pb;
		while (iItem < count && ypos - yposInit < this.getRowHeight() + end)
		{
			xpos = getPaddingLeft();
			
			// Fills the row from the left until the next column would cross the right padding;
			// each row gets at least one item.
			do
			{
				layoutChild(wrapper, iItem, startIndex, fForceLayout, dx, dy, xpos, ypos);
				
				iItem += 1;
				xpos += this.getColumnWidth();
			} while (iItem < count && this.getMeasuredWidth() - getPaddingRight() >= xpos + this.getColumnWidth()); 
			
			ypos += this.getRowHeight();
			
		}
	}
	
	/**
	 * True when this scroll step moved a cell's edge across a view edge. With dx < 0 the cell's
	 * right side, on screen, must be at 0 or more and at 0 or less after adding dx; with dx > 0
	 * its left side must lie inside the width and past it after adding dx. dy works the same way
	 * on the top and bottom.
	 */
	private boolean newlyExposed(int dx, int dy, int xpos, int ypos, int width, int height)
	{
		boolean fIsVisible = false;
		int leftChild = xpos - getScrollX();
		int rightChild = leftChild + width;
		int topChild = ypos - getScrollY();
		int bottomChild = topChild + height;
		
		if (dx < 0) 
		{
			// we scrolled to the right
			if (rightChild + dx <= 0 && rightChild >= 0)
			{
				return true;
			}
		}
		else if (dx > 0) 
		{
			// we scrolled to the left
			if (leftChild + dx >= getMeasuredWidth() && leftChild <= getMeasuredWidth())
			{
				return true;
			}
		}
		if (dy < 0)
		{
			// we scrolled down
			if (bottomChild + dy <= 0 && bottomChild >= 0)
			{
				return true;
			}
		}
		else if (dy > 0)
		{
			// we scrolled up
			if (topChild + dy >= getMeasuredHeight() && topChild <= getMeasuredHeight())
			{
				return true;
			}
		}
		return fIsVisible;
	}
	
	/**
	 * The cell rect converted with sizeFromDevice, then sized and placed inside the cell by
	 * RFLayoutWidget's rules for this widget.
	 */
	public static CGRect repeaterLayoutRect(RFWidget widget, int xpos, int ypos, int width, int height)
	{
		CGRect rect = new CGRect(xpos, ypos, width, height);
		rect = rect.sizeFromDevice();
		CGSize size = RFLayoutWidget.getWidgetSize(widget, rect.size);
		
		CGPoint pos = RFLayoutWidget.getWidgetPosition(widget, size, new CGRect(rect));
		return new CGRect(pos, size);
	}
	
	/**
	 * The raw cell converted with sizeFromDevice; layoutChild compares it with a reused child's
	 * frame to skip relayout.
	 */
	public static CGRect repeaterFrame(RFWidget widget, int xpos, int ypos, int width, int height)
	{
		CGRect rect = new CGRect(xpos, ypos, width, height);
		rect = rect.sizeFromDevice();

		return rect;
	}
	
	/**
	 * Turns a scroll offset into the index of the first row or column in view, after the header
	 * and padding. A move with dx or dy at or below 0 rounds up and any other move rounds down;
	 * the FORCE_LAYOUT value rounds down too. Example: left 250, offset 10, width 100 gives 240 /
	 * 100: 3 when dx is -5, 2 when dx is +5.
	 */
	public int getNumItemsScrolled(int left, int dx, int top, int dy)
	{
		RFRepeaterWidget rfw = (RFRepeaterWidget)getWidget();
		int newTopRowIndex;
		if(rfw.getOrientation() == 1)
		{
			int widthOfColumn = getColumnWidth();
			int headerOffset = getPaddingLeft();
			if (rfw.getHeader() != null)
			{
				headerOffset += rfw.getHeader().getView().getMeasuredWidth();
			}
			// now find where the top visible row is
			if (dx <= 0 && dx != FORCE_LAYOUT)
			{
				// moving left

				newTopRowIndex = (left - headerOffset) % widthOfColumn == 0 ? (left - headerOffset) / widthOfColumn : (left - headerOffset) / widthOfColumn + 1;
			}
			else
			{
				// moving right
				
				newTopRowIndex = (left-headerOffset) / widthOfColumn;
			}
		}
		else
		{
			int heightOfRow = getRowHeight();
			int headerOffset = getPaddingTop();
			if (rfw.getHeader() != null)
			{
				headerOffset += rfw.getHeader().getView().getMeasuredHeight();
			}
			
			// now find where the top visible row is
			if (dy <= 0 && dy != FORCE_LAYOUT)
			{
				// moving up
				newTopRowIndex = (top - headerOffset) % heightOfRow == 0 ? (top - headerOffset) / heightOfRow : (top - headerOffset) / heightOfRow + 1;
			}
			else
			{

				// moving down
				
				newTopRowIndex = (top-headerOffset) / heightOfRow;
			}
		}
		return newTopRowIndex;
	}
	
	/**
	 * True when the offset lies outside 0 to contents size minus view size, e.g. contents 1000 and
	 * width 480 allow left 0 to 520, so 530 counts as past the end.
	 */
	protected boolean scrolledPastBounds(int left, int top)
	{
		boolean fFoundReason = true;
		RFRepeaterWidget w = (RFRepeaterWidget)getWidget();
		
		if (w.getOrientation() == 1)
		{
			int rightEnd = w.getContentsWidth() - this.getMeasuredWidth(); 
			
			if (left < 0)
			{
				// past left edge
				// nothing to do
			}
			else if (left > rightEnd)
			{
				// past right edge
				// nothing to do
			}
			else
			{
				fFoundReason = false;
			}
		}
		else
		{
			int bottomEnd = w.getContentsHeight() - this.getMeasuredHeight();
			
			if (top < 0)
			{
				// past top edge
				// nothing to do
			}
			else if (top > bottomEnd)
			{
				// past bottom edge
				// nothing to do
			}
			else
			{
				fFoundReason = false;
			}
		}
		return fFoundReason;
	}
	
	/**
	 * Turns each scroll change into a layout pass. Positions beyond the content bounds are
	 * ignored. The top row index is stored only after layout, so layoutChildren can still see the
	 * old value.
	 */
	@Override
	protected void onScrollChanged(int left, int top, int oldLeft, int oldTop)
	{
		RFRepeaterWidget rfw = (RFRepeaterWidget)getWidget();
		
		if (scrolledPastBounds(left, top))
		{
			return;
		}
		
		int dx = left - oldLeft;
		int dy = top - oldTop;
		boolean fPageChanged = mfForcePageChanged;
		// A pending forced page change sets both deltas to the FORCE_LAYOUT value: every visible
		// cell is relaid out and the top row is rounded down.
		if (mfForcePageChanged)
		{
			dx = -100000;
			dy = -100000;
		}
		mfForcePageChanged = false;
		
		
		int newTopRowIndex = getNumItemsScrolled(left,dx,top,dy);
		

		if (rfw.isPageScrolling() && newTopRowIndex != rfw.getTopRowIndex())
		{
			
			fPageChanged = true;
		}
		// For a paging repeater, the action refresh count is raised here and lowered after
		// "page-changed", so the two must stay paired. The widget's layout flags are cleared
		// before the "page-will-change" actions run.
		if(fPageChanged && rfw.isPageScrolling()){
			rfw.getLoadView().incrementActionRefreshCount(rfw.getId(), "wrapper page_change"+rfw.hashCode());
			rfw.setLayoutFlag(false);
			rfw.clearChildLayoutFlag();
			rfw.executeMatchingActions("page-will-change");
		}
		layoutChildren(this.getMeasuredWidth(), this.getMeasuredHeight(), dx, dy);
		rfw.setTopRowIndex(newTopRowIndex);
		
		
		
		if(fPageChanged && rfw.isPageScrolling()){
			rfw.setSelectedItem(newTopRowIndex);
			rfw.executeMatchingActions("page-changed");
			RFLogAction.logRemote(rfw.getActivity(), "app.repeater.pageview");
			rfw.getLoadView().decrementActionRefreshCount(rfw.getId(), "wrapper page_change"+rfw.hashCode());	
		}
	}

	/**
	 * Takes the size offered by each spec, whatever its mode; children are not measured here but
	 * sized in layoutChild.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}
	
}
