package com.dalrilio.viz.widgets;

/**
 * A point in virtual (RFML) coordinates, with conversion to device pixels.
 */
public class CGPoint {
	public float x;
	public float y;

	public CGPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public CGPoint(CGPoint point) {
		this(point.x, point.y);
	}

	/** A new (0,0) point on each call; callers change the result. */
	public static CGPoint CGPointZero() {
		return new CGPoint(0f, 0f);
	}

	public static float xToDevice(float x) {
		return CGSize.widthToDevice(x);
	}

	public static float yToDevice(float y) {
		return CGSize.heightToDevice(y);
	}

	public CGPoint sizeToDevice() {
		return new CGPoint(xToDevice(x), yToDevice(y));
	}

	public CGPoint sizeFromDevice() {
		return new CGPoint(CGSize.widthFromDevice(x), CGSize.heightFromDevice(y));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CGPoint))
			return false;
		CGPoint other = (CGPoint) o;
		return x == other.x && y == other.y;
	}

	@Override
	public int hashCode() {
		// + 0.0f turns -0.0f into 0.0f, which equals() treats as equal
		return 31 * Float.floatToIntBits(x + 0.0f) + Float.floatToIntBits(y + 0.0f);
	}

	@Override
	public String toString() {
		return "{" + x + ", " + y + "}";
	}
}
