package com.dalrilio.viz.widgets;

/**
 * Used for keeping track of the layout information needed by the
 * RFLayoutManager for performing the actual layout. This class holds the
 * values used during the layout pass (padding, margin, size).
 * 
 * The following attributes (and styles) need to represented by getters:
 * 
 * primary (settings) properties 1. margin, 2. padding, 3. height, 4. width,
 * 
 * other: 1. top, 2. left, 3. horizontal-align, 4. vertical-align
 * 
 * We should also store a "layout" rectangle that we create once we have
 * performed the layout pass
 */
public class RFLayoutInfo {

	public int leftMargin = 0;
	public int topMargin = 0;
	public int bottomMargin = 0;
	public int rightMargin = 0;
	
	public int leftPadding = 0;
	public int topPadding = 0;
	public int bottomPadding = 0;
	public int rightPadding = 0;

	public boolean fillRemainingHeight = false;
	public boolean fillRemainingWidth = false;
	
	public int width = 100;
	public int height = 100;
	
	public int topPosition = 0;
	public int leftPosition = 0;
	
	public RFWidget mRFWidget;
	
	public CGRect layoutRect;
	
	public boolean hasSeenLayout = false;
	
	/**
	 * @param widget the widget this layout information belongs to
	 */
	public RFLayoutInfo(RFWidget widget) {
		this.mRFWidget = widget;
		
		this.layoutRect = new CGRect(0d, 0d, 100d, 100d);
	}
	
	/**
	 * @return the leftMargin
	 */
	public int getLeftMargin() {
		return this.leftMargin;
	}
	
	/**
	 * @return the rightMargin
	 */
	public int getRightMargin() {
		return this.rightMargin;
	}
		
	/**
	 * @return the top margin
	 */
	public int getTopMargin() {
		return this.topMargin;
	}
	
	/**
	 * @return the bottomMargin
	 */
	public int getBottomMargin() {
		return bottomMargin;
	}

	/**
	 * @return the bottomPadding
	 */
	public int getBottomPadding() {
		return bottomPadding;
	}

	/**
	 * @return the leftPadding
	 */
	public int getLeftPadding() {
		return leftPadding;
	}

	/**
	 * @return the rightPadding
	 */
	public int getRightPadding() {
		return rightPadding;
	}

	/**
	 * @return the topPadding
	 */
	public int getTopPadding() {
		return topPadding;
	}


	/**
	 * Returns true if the width of the widget has been defined, false otherwise
	 * 
	 * @return
	 */
	public boolean widthIsDefined() {
		return this.mRFWidget.settings.mWidth != null;
	}

	/**
	 * Returns true if the height of the widget has been defined, false otherwise
	 * 
	 * @return
	 */
	public boolean heightIsDefined() {
		return this.mRFWidget.settings.mHeight != null;
	}

	/**
	 * Returns true if the left position of the widget has been defined, false otherwise
	 * 
	 * @return
	 */
	public boolean leftPositionIsDefined() {
		return this.mRFWidget.settings.mLeft != null;
	}
	
	/**
	 * Returns true if the top position of the widget has been defined, false otherwise
	 * 
	 * @return
	 */
	public boolean topPositionIsDefined() {
		return this.mRFWidget.settings.mTop != null;
	}


	/**
	 * @return the vertical alignment
	 */
	public String getVerticalAlignment() {
		return this.mRFWidget.getVerticalAlignment();
	}
	
	/**
	 * @return the horizontal alignment
	 */
	public String getHorizontalAlignment() {
		return this.mRFWidget.getHorizontalAlignment();
	}
	
	public boolean getFillRemainingHeight() {
		return this.fillRemainingHeight;
	}
	
	public boolean getFillRemainingWidth() {
		return this.fillRemainingWidth;
	}
	
	public boolean isAbsolute() {
		return this.mRFWidget.isAbsolutePositioned();
	}
	
	public boolean isFloat() {
		return this.mRFWidget.isFloatPositioned();
	}
	
	public boolean isRelative() {
		return this.mRFWidget.isRelativePositioned();
	}

	
	/**
	 * A widget is hidden if
	 * 
	 * 1. It has no view 2. Its style is hidden
	 * 
	 * @return true if hidden, false otherwise
	 */
	public boolean isHidden(){
		return !this.mRFWidget.hasView() || this.mRFWidget.isHidden();
	}
	
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
	
	public boolean canPushBoundsOfParent(){
		return this.mRFWidget.isIncludeParentAutoSize();
	}
}
