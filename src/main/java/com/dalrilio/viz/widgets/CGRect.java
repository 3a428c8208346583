package com.dalrilio.viz.widgets;

/**
 * A rectangle (origin and size) in virtual (RFML) coordinates, with conversion to and from
 * device pixels.
 */
public class CGRect {
	public CGPoint origin;
	public CGSize size;

	public CGRect(float x, float y, float width, float height) {
		origin = new CGPoint(x, y);
		size = new CGSize(width, height);
	}

	public CGRect(double x, double y, double width, double height) {
		this((float) x, (float) y, (float) width, (float) height);
	}

	/** Copies both the point and the size. */
	public CGRect(CGPoint origin, CGSize size) {
		this(origin.x, origin.y, size.width, size.height);
	}

	public CGRect(CGRect rect) {
		this(rect.origin, rect.size);
	}

	/** The smallest rectangle with integral coordinates that contains rect. */
	public static CGRect CGRectIntegral(CGRect rect) {
		float x = (float) Math.floor(rect.origin.x);
		float y = (float) Math.floor(rect.origin.y);
		float maxX = (float) Math.ceil(getMaxX(rect));
		float maxY = (float) Math.ceil(getMaxY(rect));
		return new CGRect(x, y, maxX - x, maxY - y);
	}

	public static float getMaxX(CGRect rect) {
		return rect.origin.x + rect.size.width;
	}

	public static float getMaxY(CGRect rect) {
		return rect.origin.y + rect.size.height;
	}

	public CGRect sizeToDevice() {
		return new CGRect(origin.sizeToDevice(), size.sizeToDevice());
	}

	public CGRect sizeFromDevice() {
		return new CGRect(origin.sizeFromDevice(), size.sizeFromDevice());
	}

	/** A new rectangle moved by (dx, dy). */
	public CGRect shift(float dx, float dy) {
		return new CGRect(origin.x + dx, origin.y + dy, size.width, size.height);
	}

	/** A new rectangle with the given margins taken off each side. */
	public CGRect inset(float left, float top, float right, float bottom) {
		return new CGRect(origin.x + left, origin.y + top, size.width - left - right, size.height - top - bottom);
	}

	/** Moves this rectangle by (dx, dy) in place. */
	public void offset(float dx, float dy) {
		origin.x += dx;
		origin.y += dy;
	}

	/** Grows this rectangle in place to the union of itself and other. */
	public void expand(CGRect other) {
		float maxX = Math.max(getMaxX(this), getMaxX(other));
		float maxY = Math.max(getMaxY(this), getMaxY(other));
		origin.x = Math.min(origin.x, other.origin.x);
		origin.y = Math.min(origin.y, other.origin.y);
		size.width = maxX - origin.x;
		size.height = maxY - origin.y;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CGRect))
			return false;
		CGRect other = (CGRect) o;
		return origin.equals(other.origin) && size.equals(other.size);
	}

	@Override
	public int hashCode() {
		return 31 * origin.hashCode() + size.hashCode();
	}

	@Override
	public String toString() {
		return "{" + origin + ", " + size + "}";
	}
}
