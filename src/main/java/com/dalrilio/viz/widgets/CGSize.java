package com.dalrilio.viz.widgets;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFMLView;

/**
 * A width and height in virtual (RFML) coordinates, with conversion to and from device pixels.
 */
public class CGSize {
	public float width;
	public float height;

	public CGSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public CGSize(double width, double height) {
		this((float) width, (float) height);
	}

	public CGSize(CGSize size) {
		this(size.width, size.height);
	}

	/**
	 * Device pixels per virtual unit along one axis, from the current view's virtual display
	 * size and scale type. Preserve-aspect uses the smaller factor for both axes.
	 */
	static float scale(boolean horizontal) {
		RFMLView view = LoadView.getCurrentView();
		float scaleX = LoadView.getDisplayWidth() / view.mVirtualDisplayWidth;
		float scaleY = LoadView.getDisplayHeight() / view.mVirtualDisplayHeight;
		switch (view.mScaleType) {
		case RFMLView.SCALE_NONE:
			return 1.0f;
		case RFMLView.SCALE_STRETCH:
			return horizontal ? scaleX : scaleY;
		default:
			return Math.min(scaleX, scaleY);
		}
	}

	// values at or above FLT_MAX mean "unbounded" and pass through unchanged
	private static float toDevice(float value, boolean horizontal) {
		return value >= RFLayoutWidget.FLT_MAX ? value : value * scale(horizontal);
	}

	private static float fromDevice(float value, boolean horizontal) {
		return value >= RFLayoutWidget.FLT_MAX ? value : value / scale(horizontal);
	}

	public static float widthToDevice(float width) {
		return toDevice(width, true);
	}

	public static float heightToDevice(float height) {
		return toDevice(height, false);
	}

	public static float widthFromDevice(float width) {
		return fromDevice(width, true);
	}

	public static float heightFromDevice(float height) {
		return fromDevice(height, false);
	}

	public CGSize sizeToDevice() {
		return new CGSize(widthToDevice(width), heightToDevice(height));
	}

	public CGSize sizeFromDevice() {
		return new CGSize(widthFromDevice(width), heightFromDevice(height));
	}

	/** True if this size is wider or taller than other. */
	public boolean bigger(CGSize other) {
		return width > other.width || height > other.height;
	}

	/** Shrinks this size in place to fit inside max, keeping the ratio of width to height. */
	public void constrainProportionally(CGSize max) {
		if (width > max.width) {
			height = height * max.width / width;
			width = max.width;
		}
		if (height > max.height) {
			width = width * max.height / height;
			height = max.height;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CGSize))
			return false;
		CGSize other = (CGSize) o;
		return width == other.width && height == other.height;
	}

	@Override
	public int hashCode() {
		// + 0.0f turns -0.0f into 0.0f, which equals() treats as equal
		return 31 * Float.floatToIntBits(width + 0.0f) + Float.floatToIntBits(height + 0.0f);
	}

	@Override
	public String toString() {
		return "{" + width + ", " + height + "}";
	}
}
