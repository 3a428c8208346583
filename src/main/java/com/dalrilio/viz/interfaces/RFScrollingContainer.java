/*
 * Describes a container that may scroll page by page: it reports the current page index and page
 * size, the content size and scroll orientation, whether a given offset would scroll and in which
 * directions scrolling is possible, and it exposes a TouchInterceptor.
 */
package com.dalrilio.viz.interfaces;

import com.dalrilio.viz.listeners.TouchInterceptor;

public interface RFScrollingContainer 
{
	public int getCurrentPageIndex();
	public int getPageSize();
	public boolean isPageScrolling();
	public int getContentsWidth();
	public int getContentsHeight(); 
	public int getScrollOrientation();
	public boolean willScroll(int x, int y);
	public void handleBounds(boolean x, boolean y, boolean horiz, boolean vertical);
	public boolean canScroll();
	public boolean canScrollHorizontally();
	public boolean canScrollVertically();
	public TouchInterceptor getTouchInterceptor();
}
