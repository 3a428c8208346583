package com.dalrilio.viz.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.TagValue;
import com.sydanix.stlbaseball.EngineStLBaseball;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The geometry that layout and animation rest on, with the display facts of a started app. */
@RunWith(RobolectricTestRunner.class)
public class GeometryTest {

	@Test
	public void valuesCompareByValueAndCopiesAreDeep() {
		assertNotEquals(new CGRect(1, 2, 3, 4), new CGRect(1, 2, 3, 5));

		CGRect rect = new CGRect(1, 2, 3, 4);
		CGRect copy = new CGRect(rect);
		// Changing the copy's origin and size leaves the source unchanged, so the copy holds its
		// own point and size.
		copy.origin.x = 9;
		copy.size.width = 9;
		assertEquals(new CGRect(1, 2, 3, 4), rect);

		// Each call returns a new point, so changing one leaves later zero points at 0,0.
		CGPoint zero = CGPoint.CGPointZero();
		zero.x = 5;
		assertEquals(new CGPoint(0, 0), CGPoint.CGPointZero());
	}

	@Test
	public void deviceConversionsFollowTheViewsScalingAndRoundTrip() {
		EngineStLBaseball activity = Robolectric.buildActivity(EngineStLBaseball.class).setup().get();
		int width = LoadView.getDisplayWidth();
		int height = LoadView.getDisplayHeight();
		CGRect rect = new CGRect(10, 20, 30, 40);

		// preserve-aspect (the default): the virtual height follows the display's shape, one scale for both axes
		LoadView.applyProperty(activity, new TagValue("screen-width", Float.toString(width / 2f)));
		// With half the display width as the virtual width, preserve-aspect makes the virtual
		// height half the display height. One scale of 2 then maps (10,20,30,40) to (20,40,60,80).
		assertEquals(height / 2f, LoadView.getCurrentView().mVirtualDisplayHeight, 0f);
		assertEquals(new CGRect(20, 40, 60, 80), rect.sizeToDevice());
		assertEquals(rect, rect.sizeToDevice().sizeFromDevice());

		// stretch: each axis has its own scale
		LoadView.applyProperty(activity, new TagValue("display-scaling", "stretch"));
		// Under stretch, x scales by width/(width/2) = 2 and y by height/(2*height) = 0.5. That
		// maps (10,20,30,40) to (20,10,60,20).
		LoadView.applyProperty(activity, new TagValue("screen-height", Float.toString(height * 2f)));
		assertEquals(new CGRect(20, 10, 60, 20), rect.sizeToDevice());
		assertEquals(rect, rect.sizeToDevice().sizeFromDevice());
		// FLT_MAX passes through unscaled in both directions, so an unbounded size stays
		// unbounded.
		assertEquals(RFLayoutWidget.FLT_MAX, CGSize.heightToDevice(RFLayoutWidget.FLT_MAX), 0f);
		assertEquals(RFLayoutWidget.FLT_MAX, CGSize.widthFromDevice(RFLayoutWidget.FLT_MAX), 0f);

		// none: virtual units are device pixels
		LoadView.applyProperty(activity, new TagValue("display-scaling", "none"));
		// The scale is 1 on both axes.
		assertEquals(rect, rect.sizeToDevice());
	}
}
