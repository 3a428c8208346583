/*
 * Starts the app from a one-view RFML document in each test and checks the Android views the basic
 * widgets build. The checks cover layout positions, scrolling, image loading and its placeholder,
 * touch and select actions, colours and form values. Helpers make fixed-size Texts and wait for
 * images, which load asynchronously. Touches are sent as real MotionEvents or through Engine.tap,
 * and the main looper is run by hand where the work is posted.
 */
package com.dalrilio.viz.widgets;

import static com.dalrilio.viz.Engine.await;
import static com.dalrilio.viz.Engine.prop;
import static com.dalrilio.viz.Engine.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalrilio.viz.Engine;
import com.dalrilio.viz.R;
import com.dalrilio.viz.views.RFButton;
import com.dalrilio.viz.views.RFView;
import com.sydanix.stlbaseball.EngineStLBaseball;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The basic widgets, built from RFML in the started app. */
@RunWith(RobolectricTestRunner.class)
public class BasicWidgetsTest {

	private static String text(String id, String value) {
		// A fixed 50 x 20 size makes the expected positions exact.
		return "<Text id=\"" + id + "\">" + prop("text", value) + prop("width", "50") + prop("height", "20") + "</Text>";
	}

	/** Runs the main looper until the widget's image view shows a drawable, at most ~5 s. */
	private static ImageView imageShown(EngineStLBaseball activity, String id) throws Exception {
		ImageView image = ((RFImageWidget) Engine.widget(activity, id)).getImageView();
		// The image is set after the widget is built, so the looper must run before getDrawable is
		// non-null.
		await(() -> image.getDrawable() != null);
		return image;
	}

	@Test
	public void verticalLayoutsStackChildrenAndHorizontalLayoutsPutThemSideBySide() throws Exception {
		EngineStLBaseball activity = Engine.start(Engine.view(
				"<VerticalLayout id=\"column\">" + prop("width", "100%") + prop("height", "100%") + "<widgets>"
						+ "<HorizontalLayout id=\"row\">" + prop("width", "100%") + prop("height", "40") + "<widgets>"
						+ text("a", "A") + text("b", "B") + "</widgets></HorizontalLayout>"
						+ text("c", "C") + "</widgets></VerticalLayout>"));
		View a = Engine.widget(activity, "a").getView();
		View b = Engine.widget(activity, "b").getView();
		View row = Engine.widget(activity, "row").getView();
		View c = Engine.widget(activity, "c").getView();
		assertEquals(a.getTop(), b.getTop());
		// b starts where a ends, and b's left being above 0 shows that a has a real width.
		assertEquals(a.getRight(), b.getLeft());
		assertTrue(b.getLeft() > 0);
		// c sits right below the 40 px row and is aligned with its left edge.
		assertEquals(row.getBottom(), c.getTop());
		assertEquals(row.getLeft(), c.getLeft());
	}

	@Test
	public void scrollToStartBringsAScrolledLayoutBackToItsStart() throws Exception {
		EngineStLBaseball activity = Engine.start(Engine.view("<VerticalLayout id=\"root\"><widgets>"
				+ "<HorizontalLayout id=\"strip\">" + prop("width", "100") + prop("height", "20")
				+ prop("enable-horizontal-scroll", "YES") + "<widgets>" + text("a", "A") + text("b", "B") + text("c", "C")
				+ text("d", "D") + "</widgets></HorizontalLayout>"
				+ "<Button id=\"rewind\">" + prop("width", "100") + prop("height", "44") + "<actions><function on=\"touch\">"
				+ prop("widget-id", "strip") + prop("function-name", "scroll-to-start") + "</function></actions></Button>"
				+ "</widgets></VerticalLayout>"));
		RFLayoutWidget strip = (RFLayoutWidget) Engine.widget(activity, "strip");
		// Four 50 px Texts make a 200 px strip in a 100 px frame, so scrolling to 80 keeps it
		// within its 100 px range.
		strip.getScrollingLayout().scrollTo(80, 0);
		View rewind = Engine.widget(activity, "rewind").getView();
		long now = SystemClock.uptimeMillis();
		// The down and up at (5, 5), 50 ms apart, make a tap that fires the Button's touch action.
		rewind.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		rewind.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		// the fling reposts itself until the clock has moved on: run it a frame at a time
		for (int frame = 0; frame < 200 && !shadowOf(Looper.getMainLooper()).isIdle(); frame++) {
			// Under Robolectric, SystemClock.sleep moves the shadow clock forward, so each posted
			// frame sees time pass; the loop gives up after 200 frames.
			SystemClock.sleep(16);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// the fling ends within the 5 px that RFLayout counts as the start
		assertTrue(strip.getScrollingLayout().getScrollX() < 5);
	}

	@Test
	public void textShowsItsText() throws Exception {
		EngineStLBaseball activity = Engine.start(Engine.view(text("t", "Busch Stadium")));
		assertEquals("Busch Stadium", Engine.text(activity, "t"));
		// isShown is true only when the view and all its parents are attached and visible.
		assertTrue(Engine.widget(activity, "t").getView().isShown());
	}

	@Test
	public void imageShowsAShippedAssetAndAMissingImageShowsTheNotFoundPlaceholder() throws Exception {
		EngineStLBaseball activity = Engine.start(Engine.view("<VerticalLayout id=\"root\"><widgets>"
				+ "<Image id=\"logo\">" + prop("image", "logo.png") + prop("width", "100") + prop("height", "100") + "</Image>"
				+ "<Image id=\"gone\">" + prop("image", "gone.png") + prop("show-missing-image-placeholder", "YES")
				+ prop("width", "100") + prop("height", "100") + "<actions><modify on=\"image-not-found\">"
				+ prop("widget-id", "status") + "<values>" + prop("text", "missing") + "</values></modify></actions></Image>"
				+ text("status", "loading") + "</widgets></VerticalLayout>"));
		// the asset has no placeholder: a drawable means it loaded
		assertNotNull(imageShown(activity, "logo").getDrawable());
		ImageView gone = imageShown(activity, "gone");
		// The shadow bitmap records the resource it was decoded from, which shows the drawable is
		// the not_found placeholder.
		assertEquals(R.drawable.not_found, shadowOf(((BitmapDrawable) gone.getDrawable()).getBitmap()).getCreatedFromResId());
		// The image-not-found action has already run by the time the placeholder is shown.
		assertEquals("missing", Engine.text(activity, "status"));
	}

	@Test
	public void buttonRunsItsTouchActionsWhenTapped() throws Exception {
		EngineStLBaseball activity = Engine.start(Engine.view("<VerticalLayout id=\"root\"><widgets>"
				+ "<Button id=\"go\">" + prop("text", "Go") + prop("width", "100") + prop("height", "44")
				+ "<actions><modify on=\"touch\">" + prop("widget-id", "status") + "<values>" + prop("text", "tapped")
				+ "</values></modify></actions></Button>" + text("status", "idle") + "</widgets></VerticalLayout>"));
		View button = Engine.widget(activity, "go").getView();
		assertTrue(button instanceof RFButton);
		assertEquals("idle", Engine.text(activity, "status"));
		tap(button);
		assertEquals("tapped", Engine.text(activity, "status"));
	}

	@Test
	public void viewAndWidgetArePlainBoxes() throws Exception {
		EngineStLBaseball activity = Engine.start(Engine.view("<VerticalLayout id=\"root\"><widgets>"
				+ "<view id=\"v\">" + prop("width", "50") + prop("height", "30") + prop("background-color", "#FF0000") + "</view>"
				+ "<Widget id=\"w\">" + prop("width", "50") + prop("height", "30") + "</Widget>"
				+ "</widgets></VerticalLayout>"));
		RFWidget v = Engine.widget(activity, "v");
		RFWidget w = Engine.widget(activity, "w");
		assertTrue(v instanceof RFViewWidget);
		// assertSame on the class checks that Widget builds the base RFWidget itself, not a
		// subclass.
		assertSame(RFWidget.class, w.getClass());
		assertSame(RFView.class, v.getView().getClass());
		assertSame(RFView.class, w.getView().getClass());
		// w is placed directly below v in the column.
		assertEquals(v.getView().getBottom(), w.getView().getTop());
		assertTrue(v.getView().getHeight() > 0);
	}

	@Test
	public void horizontalRuleIsAOnePixelLineInItsColour() throws Exception {
		EngineStLBaseball activity = Engine.start(Engine.view("<VerticalLayout id=\"root\"><widgets>"
				+ "<HorizontalRule id=\"hr\">" + prop("width", "100%") + prop("color", "#FF0000") + "</HorizontalRule>"
				+ "<HorizontalRule id=\"short\">" + prop("width", "100%") + prop("color", "#f00") + "</HorizontalRule>"
				+ "</widgets></VerticalLayout>"));
		RFWidget rule = Engine.widget(activity, "hr");
		// No height is given, yet the frame is one unit tall.
		assertEquals(1f, rule.getFrame().size.height, 0f);
		// Full alpha is added, so "#FF0000" becomes 0xFFFF0000.
		assertEquals(0xFFFF0000, ((ColorDrawable) rule.getView().getBackground()).getColor());
		// three hex digits stand for six
		assertEquals(0xFFFF0000, ((ColorDrawable) Engine.widget(activity, "short").getView().getBackground()).getColor());
	}

	@Test
	public void checkboxTogglesWhenTappedAndFiresDidSelect() throws Exception {
		EngineStLBaseball activity = Engine.start(Engine.view("<VerticalLayout id=\"root\"><widgets>"
				+ "<Checkbox id=\"box\">" + prop("text", "Alerts") + prop("width", "200") + prop("height", "44")
				+ "<actions><modify on=\"did-select\">" + prop("widget-id", "status") + "<values>" + prop("text", "[form:box]")
				+ "</values></modify></actions></Checkbox>" + text("status", "off") + "</widgets></VerticalLayout>"));
		CheckBox box = (CheckBox) Engine.widget(activity, "box").getView();
		assertFalse(box.isChecked());
		tap(box);
		assertTrue(box.isChecked());
		// A checked box's form value is "YES", read by the did-select action.
		assertEquals("YES", Engine.text(activity, "status"));
	}

	@Test
	public void textInputTextIsItsFormValue() throws Exception {
		EngineStLBaseball activity = Engine.start(Engine.view("<VerticalLayout id=\"root\"><widgets>"
				+ "<TextInput id=\"name\">" + prop("width", "200") + prop("height", "40")
				+ "<actions><refresh on=\"text-changed\">" + prop("widget-id", "echo") + "</refresh></actions></TextInput>"
				+ text("echo", "[form:name]") + "</widgets></VerticalLayout>"));
		// Before any typing, the input's form value is the empty string.
		assertEquals("", Engine.text(activity, "echo"));
		((EditText) Engine.widget(activity, "name").getView()).setText("Ozzie");
		// Lets the text-changed action refresh "echo" before it is read.
		Engine.idle();
		assertEquals("Ozzie", Engine.text(activity, "echo"));
	}
}
