/*
 * Tests the navigate action: push, pop, pop-to-root, replace, the back key, app and external
 * targets, required-field checks and serving from cache. A push asks for a new EngineStLBaseball
 * whose intent carries rfml-file. Robolectric only records that intent, so each test starts it
 * itself through Engine.start. The tests expect LoadView to keep one view stack across the
 * activities built in a test, so viewStackDepth counts views over all of them. navigateButton and
 * startServed build the buttons and served activities that most tests share.
 */
package com.dalrilio.viz;

import static com.dalrilio.viz.Engine.tap;
import static com.dalrilio.viz.Engine.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import com.dalrilio.viz.widgets.RFTextWidget;
import com.sydanix.stlbaseball.EngineStLBaseball;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Test
	public void pushStartsTheNextActivityWithTheFormValues() throws Exception {
		// first.xml prefills TextInput name with Ozzie and pushes second.xml with team=Cards;
		// second.xml shows both form values.
		String url = Engine.serve("/first.xml", Engine.view(
				"<TextInput id=\"name\"><property name=\"text\">Ozzie</property></TextInput>"
				+ navigateButton("go", "<property name=\"to\">second.xml</property>"
						+ "<values><property name=\"team\">Cards</property></values>")),
				"/second.xml", Engine.view("<Text id=\"greeting\"><property name=\"text\">[form:name] [form:team]</property></Text>"));
		EngineStLBaseball first = Engine.start(new Intent().putExtra("rfml-file", url + "/first.xml"));
		waitFor(first, "go");

		tap(first, "go");
		// The intent is recorded, not launched.
		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals(EngineStLBaseball.class.getName(), next.getComponent().getClassName());
		// The relative to value is resolved against the base URL of the document that holds the
		// button.
		assertEquals(url + "/second.xml", next.getStringExtra("rfml-file"));

		EngineStLBaseball second = Engine.start(next);
		assertEquals("Ozzie Cards", ((RFTextWidget) waitFor(second, "greeting")).getText());
		// Two views on the stack: first.xml's and second.xml's.
		assertEquals(2, LoadView.viewStackDepth());
	}

	@Test
	public void aServedDocumentShowsWithNoToastAppearsOnceAndComesFromTheCacheOnceTheServerIsGone() throws Exception {
		// On each appearance the set action appends x to the old value, giving "x" after the first
		// showing and "xx" after the second.
		String base = Engine.serve("/scoreboard.xml", "<rfapp><view><actions>"
				+ Engine.set("appeared", "scoreboard-appeared", "[session:scoreboard-appeared]x") + "</actions>"
				+ "<widgets><Text id=\"score\"><property name=\"text\">Cards 5</property></Text></widgets></view></rfapp>");
		EngineStLBaseball first = Engine.start(new Intent().putExtra("rfml-file", base + "/scoreboard.xml"));
		waitFor(first, "score");
		// Loading a served document shows no toast.
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals("x", Engine.session("scoreboard-appeared"));

		// With the server stopped, the second activity shows the document at once, with no wait,
		// so it comes from the cache.
		Engine.stopServing(base);
		EngineStLBaseball second = Engine.start(new Intent().putExtra("rfml-file", base + "/scoreboard.xml"));
		assertEquals("Cards 5", Engine.text(second, "score"));
		assertEquals("xx", Engine.session("scoreboard-appeared"));
	}

	@Test
	public void popFinishesTheActivityAndLeavesItsView() throws Exception {
		// Built with no extra, the root loads RFAppConfig.xml; the test expects it to hold a
		// widget details that navigates to details.xml.
		EngineStLBaseball root = Robolectric.buildActivity(EngineStLBaseball.class).setup().get();
		EngineStLBaseball second = startServed(navigateButton("back", "<property name=\"navigation-stack-type\">pop</property>"));

		tap(second, "back");
		// Pop finishes only the top activity; the stack is back to the root's single view.
		assertTrue(second.isFinishing());
		assertFalse(root.isFinishing());
		assertEquals(1, LoadView.viewStackDepth());
		assertEquals("RFAppConfig.xml", LoadView.getCurrentView().mRFMLPath);
		// the view shown again navigates as before
		tap(root, "details");
		// The extra is the bare path details.xml, just as the root document names it.
		assertEquals("details.xml", shadowOf(root).getNextStartedActivity().getStringExtra("rfml-file"));
	}

	@Test
	public void popToRootFinishesEveryActivityAboveTheFirst() throws Exception {
		EngineStLBaseball root = Robolectric.buildActivity(EngineStLBaseball.class).setup().get();
		EngineStLBaseball second = startServed("<Text id=\"t\"/>");
		// Three activities give a stack depth of 3.
		EngineStLBaseball third = startServed(navigateButton("home", "<property name=\"navigation-stack-type\">pop-to-root</property>"));
		assertEquals(3, LoadView.viewStackDepth());

		// A single tap finishes both activities above the root.
		tap(third, "home");
		assertTrue(third.isFinishing());
		assertTrue(second.isFinishing());
		assertFalse(root.isFinishing());
		assertEquals(1, LoadView.viewStackDepth());
	}

	@Test
	public void theBackKeyPopsTheViewAndFinishesTheActivity() throws Exception {
		// The root is built only so that its view sits under the pushed one.
		Robolectric.buildActivity(EngineStLBaseball.class).setup();
		EngineStLBaseball second = startServed("<Text id=\"t\"/>");
		assertEquals(2, LoadView.viewStackDepth());

		// The back key pops like a pop action: the activity finishes and the depth drops from 2 to
		// 1.
		second.onBackPressed();
		Engine.idle();
		assertTrue(second.isFinishing());
		assertEquals(1, LoadView.viewStackDepth());
	}

	@Test
	public void replaceReloadsTheActivityWithTheOtherDocument() throws Exception {
		// swap replaces the view with other.xml and passes team=Cards, which other.xml shows.
		String url = Engine.serve("/first.xml", Engine.view(navigateButton("swap",
				"<property name=\"navigation-stack-type\">replace</property><property name=\"to\">other.xml</property>"
						+ "<values><property name=\"team\">Cards</property></values>")),
				"/other.xml", Engine.view("<Text id=\"other\"><property name=\"text\">[form:team]</property></Text>"));
		EngineStLBaseball activity = Engine.start(new Intent().putExtra("rfml-file", url + "/first.xml"));
		waitFor(activity, "swap");

		tap(activity, "swap");
		assertEquals("Cards", ((RFTextWidget) waitFor(activity, "other")).getText());
		assertNull(Engine.widget(activity, "swap"));
		// Replace starts no activity; the same activity now holds the full URL of other.xml as its
		// path, at depth 1.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(url + "/other.xml", LoadView.getCurrentView().mRFMLPath);
		assertEquals(1, LoadView.viewStackDepth());
	}

	@Test
	public void anEmptyRequiredFieldStopsTheNavigationWithItsMessage() throws Exception {
		// A required TextInput left empty, with its own error message.
		EngineStLBaseball activity = Engine.start(Engine.view(
				"<TextInput id=\"name\"><property name=\"required\">YES</property>"
				+ "<property name=\"validation-error-message\">Name, please</property></TextInput>"
				+ navigateButton("go", "<property name=\"to\">details.xml</property>")));

		tap(activity, "go");
		// Validation fails, so no intent is recorded and an alert shows the message.
		assertNull(shadowOf(activity).getNextStartedActivity());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Name, please", shadowOf(alert).getMessage().toString());
	}

	@Test
	public void urlAndExternalAddressesStartTheirIntents() throws Exception {
		// One button for each target kind; nowhere is external with no to at all.
		EngineStLBaseball activity = Engine.start(Engine.view(
				navigateButton("nowhere", "<property name=\"navigation-type\">external</property>")
				+ navigateButton("settings", "<property name=\"navigation-type\">external</property><property name=\"to\">prefs:</property>")
				+ navigateButton("web", "<property name=\"navigation-type\">url</property><property name=\"to\">http://127.0.0.1/page.html</property>")
				+ navigateButton("call", "<property name=\"navigation-type\">external</property><property name=\"to\">tel:3145550100</property>")
				+ navigateButton("mail", "<property name=\"navigation-type\">external</property><property name=\"to\">mailto:fan@127.0.0.1</property>")
				+ navigateButton("site", "<property name=\"navigation-type\">external</property><property name=\"to\">https://127.0.0.1/</property>")));

		// no address starts nothing, and the next navigation still runs
		tap(activity, "nowhere");
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A to of prefs: opens the system settings.
		tap(activity, "settings");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_SETTINGS, intent.getAction());

		tap(activity, "web");
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://127.0.0.1/page.html", intent.getDataString());

		tap(activity, "call");
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("tel:3145550100", intent.getDataString());

		tap(activity, "mail");
		intent = shadowOf(activity).getNextStartedActivity();
		// A mailto address goes through a chooser wrapping ACTION_SEND, with the address in
		// EXTRA_EMAIL.
		assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
		Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "fan@127.0.0.1" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));

		tap(activity, "site");
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://127.0.0.1/", intent.getDataString());
	}

	@Test
	public void appPushStartsAnActivityForTheOtherApp() throws Exception {
		// App navigation with credentials in auth-username and auth-password.
		String url = Engine.serve("/first.xml", Engine.view(navigateButton("app",
				"<property name=\"navigation-type\">app</property><property name=\"to\">other.xml</property>"
						+ "<property name=\"auth-username\">fan</property><property name=\"auth-password\">redbird</property>")));
		EngineStLBaseball activity = Engine.start(new Intent().putExtra("rfml-file", url + "/first.xml"));
		waitFor(activity, "app");

		tap(activity, "app");
		// An app push starts an EngineStLBaseball whose extras carry the resolved URL and both
		// credentials.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(EngineStLBaseball.class.getName(), next.getComponent().getClassName());
		assertEquals(url + "/other.xml", next.getStringExtra("rfml-file"));
		assertEquals("fan", next.getStringExtra("auth-username"));
		assertEquals("redbird", next.getStringExtra("auth-password"));
	}

	@Test
	public void appReplaceLoadsTheOtherAppInPlaceWithItsMenu() throws Exception {
		// other.xml is an app with two views, Scores and Standings.
		String url = Engine.serve("/first.xml", Engine.view(navigateButton("app",
				"<property name=\"navigation-type\">app</property><property name=\"navigation-stack-type\">replace</property>"
						+ "<property name=\"to\">other.xml</property>")),
				"/other.xml", "<rfapp><view><property name=\"title\">Scores</property><widgets><Text id=\"scores\"/></widgets></view>"
						+ "<view><property name=\"title\">Standings</property></view></rfapp>");
		EngineStLBaseball activity = Engine.start(new Intent().putExtra("rfml-file", url + "/first.xml"));
		waitFor(activity, "app");

		tap(activity, "app");
		waitFor(activity, "scores");
		// App replace loads in place, with no new activity. LoadView.sMenu now takes its path and
		// titles from other.xml.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(url + "/other.xml", LoadView.sMenu.getViewPath());
		assertEquals("Standings", LoadView.sMenu.menuText.get(1));
	}

	/**
	 * Builds a 100 by 40 Button whose text is its id, so a tap at (5, 5) lands inside it. The
	 * button runs navigate on touch with the given properties.
	 */
	static String navigateButton(String id, String navigateProperties) {
		return "<Button id=\"" + id + "\"><property name=\"text\">" + id + "</property><property name=\"width\">100</property>"
				+ "<property name=\"height\">40</property><actions><navigate on=\"touch\">" + navigateProperties
				+ "</navigate></actions></Button>";
	}

	/** Starts the next activity on a served document that holds the widgets. */
	static EngineStLBaseball startServed(String widgets) throws Exception {
		// Each call opens a new server on its own free port, so several served documents in one
		// test don't clash.
		String url = Engine.serve("/view.xml", Engine.view(widgets));
		EngineStLBaseball activity = Engine.start(new Intent().putExtra("rfml-file", url + "/view.xml"));
		// Waits for the first id attribute in widgets. For "<Text id=\"t\"/>", skipping 4
		// characters past id=" gives the start of t, and the next quote ends it, giving "t".
		waitFor(activity, widgets.substring(widgets.indexOf("id=\"") + 4, widgets.indexOf('"', widgets.indexOf("id=\"") + 4)));
		return activity;
	}
}
