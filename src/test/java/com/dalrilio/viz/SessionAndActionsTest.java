/*
 * Drives the engine's actions by tapping buttons under Robolectric and checks what each one
 * visibly changes. It covers a Text showing a session value, session values written to the key
 * store on pause, delayed and animated modify, refresh re-running an eval shortcode, function
 * raising events and starting a timer, log output, and widgets created from RFML and then deleted.
 * Each test builds a view document from the button and text helpers, starts an activity on it,
 * taps by widget id, and reads text or views back through Engine. Timed effects are waited out
 * with await or by idling the main looper.
 */
package com.dalrilio.viz;

import static com.dalrilio.viz.Engine.await;
import static com.dalrilio.viz.Engine.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dalrilio.viz.widgets.RFTextWidget;
import com.dalrilio.viz.widgets.RFWidget;
import com.nineoldandroids.animation.ValueAnimator;
import com.sydanix.stlbaseball.EngineStLBaseball;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Session values and the actions set, modify, refresh, function, log, create_widget and delete_widget, fired by touches. */
@RunWith(RobolectricTestRunner.class)
public class SessionAndActionsTest {

	/** A button whose touch runs the given actions. */
	static String button(String id, String actions) {
		// The actions string is inserted unescaped, so it must itself be well-formed RFML; height
		// 40 is the only other property given.
		return "<Button id=\"" + id + "\"><property name=\"height\">40</property><actions>" + actions + "</actions></Button>";
	}

	/**
	 * The text is inserted unescaped, so shortcodes such as [session:name] reach the engine as
	 * written, and a stray < or & would break the document.
	 */
	static String text(String id, String text) {
		return "<Text id=\"" + id + "\"><property name=\"text\">" + text + "</property></Text>";
	}

	@Test
	public void setStoresASessionValueAndItsReadersUpdate() throws Exception {
		EngineStLBaseball a = Engine.start(Engine.view(
				// the set keeps its place when it holds actions for another device
				button("b", "<set on=\"touch\"><values><property name=\"guest\">Ann</property></values>"
						+ "<actions device=\"ipad\"><alert on=\"touch\"/></actions></set>")
				+ text("t", "Hi [session:guest]")));
		// Before the tap the guest key is unset, so the shortcode evaluates to an empty string and
		// only "Hi " remains.
		assertEquals("Hi ", Engine.text(a, "t"));
		tap(a, "b");
		// The set on tap must change the Text's shown value without any explicit refresh action.
		assertEquals("Hi Ann", Engine.text(a, "t"));
	}

	@Test
	public void savedLocallyValuesGoToSQLiteOnPauseAndComeBackOnTheNextStart() throws Exception {
		// The activity is built by hand so the controller stays at hand for the pause and resume
		// calls below.
		ActivityController<EngineStLBaseball> first = Robolectric.buildActivity(EngineStLBaseball.class).setup();
		EngineStLBaseball a = first.get();
		// Replaces the started view with the test document through the activity's own LoadView;
		// idling then lets the widgets exist before the taps.
		a.mLoadView.parseRFMLFromString(a, Engine.view(
				button("keep", "<set on=\"touch\"><property name=\"save-locally\">YES</property>"
						+ "<values><property name=\"fav-team\">Cards</property></values></set>")
				+ button("forget", "<set on=\"touch\"><values><property name=\"fav-team\">Cubs</property><property name=\"fav-city\">Chicago</property></values></set>")),
				LoadView.getCurrentView());
		Engine.idle();
		tap(a, "keep");
		// save-locally does not write at once: the key, prefixed with "session.", is still absent
		// after the tap.
		assertNull(Config.getDatabase().getKeyValue("session.fav-team"));
		first.pause();
		assertEquals("Cards", Config.getDatabase().getKeyValue("session.fav-team"));
		// a value changed without save-locally is not written; the saved one is read back when a view is built
		tap(a, "forget");
		// The second pause writes nothing for the later fav-team change, because that set had no
		// save-locally.
		first.resume().pause();
		assertEquals("Cards", Config.getDatabase().getKeyValue("session.fav-team"));
		assertNull(Config.getDatabase().getKeyValue("session.fav-city"));
		// fav-team shows the saved value and not the one set last in memory, while fav-city, never
		// saved, still shows its in-memory value.
		EngineStLBaseball b = Engine.start(Engine.view(text("t", "[session:fav-team] of [session:fav-city]")));
		assertEquals("Cards of Chicago", Engine.text(b, "t"));
	}

	@Test
	public void modifyWithDelayWaitsAndWithDurationAnimates() throws Exception {
		EngineStLBaseball a = Engine.start(Engine.view(
				button("later", "<modify on=\"touch\"><property name=\"widget-id\">t</property><property name=\"delay\">1</property>"
						+ "<values><property name=\"text\">Later</property></values></modify>")
				+ button("grow", "<modify on=\"touch\"><property name=\"widget-id\">box</property><property name=\"duration\">0.5</property>"
						+ "<values><property name=\"width\">150</property></values></modify>")
				+ text("t", "Now")
				+ "<Widget id=\"box\"><property name=\"width\">50</property><property name=\"height\">20</property></Widget>"));
		// The delay of 1 second means the text is unchanged right after the tap and only changes
		// once that time has passed.
		tap(a, "later");
		assertEquals("Now", Engine.text(a, "t"));
		await(() -> "Later".equals(Engine.text(a, "t")));
		assertEquals("Later", Engine.text(a, "t"));

		// the animation scales the view from its old frame to the new one, then lays it out at the new size
		View box = Engine.widget(a, "box").getView();
		int width = box.getWidth();
		tap(a, "grow");
		// Right after the tap an animator is running while the view still has its old laid-out
		// width.
		assertTrue(ValueAnimator.getCurrentAnimationsCount() > 0);
		assertEquals(width, box.getWidth());
		// One second of looper time, twice the 0.5 s duration, lets the animation finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, ValueAnimator.getCurrentAnimationsCount());
		// Going from width 50 to 150 is a factor of 3, so the pixel width triples whatever the
		// density, and scale back at 1 shows the scaling was undone.
		assertEquals(3 * width, box.getWidth());
		assertEquals(1f, box.getScaleX(), 0f);
	}

	@Test
	public void refreshEvaluatesItsTargetsShortcodesAgain() throws Exception {
		EngineStLBaseball a = Engine.start(Engine.view(
				button("b", "<refresh on=\"touch\"><property name=\"widget-id\">t</property></refresh>")
				+ text("t", "[eval:('this.n = (this.n || 0) + 1')]")));
		// The eval adds 1 to a counter kept on this each time it runs, so the starting count is
		// read, not assumed, and the refresh must add exactly one run.
		int before = Integer.parseInt(Engine.text(a, "t"));
		tap(a, "b");
		assertEquals(before + 1, Integer.parseInt(Engine.text(a, "t")));
	}

	@Test
	public void functionRaisesACustomEventAndCallsAWidgetsFunctionByName() throws Exception {
		EngineStLBaseball a = Engine.start(Engine.view(
				button("raise", "<function on=\"touch\"><property name=\"widget-id\">t</property><property name=\"function-name\">raise-event</property>"
						+ "<values><property name=\"event-name\">shout</property></values></function>")
				+ button("start", "<function on=\"touch\"><property name=\"widget-id\">tm</property><property name=\"function-name\">start</property></function>")
				+ "<Text id=\"t\"><property name=\"text\">quiet</property><actions>"
				+ "<modify on=\"shout\"><property name=\"widget-id\">t</property><values><property name=\"text\">LOUD</property></values></modify></actions></Text>"
				+ "<Timer id=\"tm\"><property name=\"enabled\">NO</property><property name=\"interval-in-seconds\">0.1</property><actions>"
				+ "<set on=\"timer-fired\"><values><property name=\"timer-fired\">yes</property></values></set></actions></Timer>"
				+ text("f", "fired: [session:timer-fired]")));
		// raise-event fires t's custom event shout, and t's own modify for that event changes its
		// text before tap returns.
		tap(a, "raise");
		assertEquals("LOUD", Engine.text(a, "t"));
		// The timer is built disabled, so after 300 ms, three of its 0.1 s intervals, nothing has
		// set timer-fired yet.
		Thread.sleep(300);
		Engine.idle();
		assertEquals("fired: ", Engine.text(a, "f"));
		// The start function enables the timer, and its first firing sets the session value read
		// by f.
		tap(a, "start");
		await(() -> "fired: yes".equals(Engine.text(a, "f")));
		assertEquals("fired: yes", Engine.text(a, "f"));
	}

	@Test
	public void logWritesItsEventToTheConsole() throws Exception {
		EngineStLBaseball a = Engine.start(Engine.view(
				button("b", "<log on=\"touch\"><property name=\"event-name\">button-hit</property></log>"
						+ "<log on=\"touch\"><property name=\"event-name\">silent-hit</property><property name=\"write-to-console\">NO</property></log>")));
		tap(a, "b");
		// The message is the event name alone, under the RFAction tag.
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.tag.equals("RFAction") && l.msg.equals("button-hit")));
		// write-to-console NO keeps the second event out of the log entirely.
		assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.equals("silent-hit")));
	}

	@Test
	public void createWidgetAddsWidgetsFromRFMLAndDeleteWidgetRemovesOne() throws Exception {
		EngineStLBaseball a = Engine.start(Engine.view(
				button("add", "<create_widget on=\"touch\"><property name=\"parent-widget-id\">box</property>"
						+ "<property name=\"widget-config\"><![CDATA[<Text id=\"made\"><property name=\"text\">new</property></Text>]]></property></create_widget>")
				+ button("del", "<delete_widget on=\"touch\"><property name=\"widget-id\">made</property></delete_widget>")
				+ "<VerticalLayout id=\"box\"><property name=\"height\">100</property></VerticalLayout>"));
		ViewGroup box = (ViewGroup) Engine.widget(a, "box").getView();
		// The layout starts empty, so the created widget's view must become child 0.
		assertEquals(0, box.getChildCount());
		tap(a, "add");
		// The CDATA in widget-config is parsed as RFML, and the new widget can then be looked up
		// by its id.
		RFWidget made = Engine.widget(a, "made");
		assertEquals("new", ((RFTextWidget) made).getText());
		assertEquals(made.getView(), box.getChildAt(0));
		// The new widget is linked under box in the widget tree too, not only in the view
		// hierarchy.
		assertEquals(Engine.widget(a, "box"), made.getParent());
		tap(a, "del");
		// delete_widget removes the widget both from the id lookup and from the ViewGroup.
		assertNull(Engine.widget(a, "made"));
		assertEquals(0, box.getChildCount());
	}
}
