/*
 * Tests the options menu built from a document's views, and the dialogs the engine shows: an alert
 * action and a data source's loading dialog. The menu tests serve TWO_VIEWS locally and start the
 * activity with the rfml-file extra. They then call onCreateOptionsMenu and onOptionsItemSelected
 * directly with a RoboMenu. The @Before resets the static LoadView.mfReplaceMenuAfterNav, since it
 * would otherwise keep whatever value an earlier test left.
 */
package com.dalrilio.viz;

import static com.dalrilio.viz.Engine.await;
import static com.dalrilio.viz.Engine.tap;
import static com.dalrilio.viz.Engine.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.sydanix.stlbaseball.EngineStLBaseball;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuAndDialogTest {

	/**
	 * Two views titled Home and Stats. The first holds text home and a button go that pushes
	 * one.xml.
	 */
	static final String TWO_VIEWS = "<rfapp>"
			+ "<view><property name=\"title\">Home</property><widgets><Text id=\"home\"/>"
			+ NavigationTest.navigateButton("go", "<property name=\"to\">one.xml</property>") + "</widgets></view>"
			+ "<view><property name=\"title\">Stats</property><widgets><Text id=\"stats\"/></widgets></view></rfapp>";

	@Before
	public void newProcess() {
		// as in a new process, the first document installs its menu
		LoadView.mfReplaceMenuAfterNav = true;
	}

	@Test
	public void theOptionsMenuListsTheViewsAndShowsTheChosenOne() throws Exception {
		String url = Engine.serve("/app.xml", TWO_VIEWS);
		EngineStLBaseball activity = Engine.start(new Intent().putExtra("rfml-file", url + "/app.xml"));
		waitFor(activity, "home");

		RoboMenu menu = new RoboMenu(activity);
		// Returns true and adds one item per view, with the titles in document order.
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(2, menu.size());
		assertEquals("Home", menu.getItem(0).getTitle().toString());
		assertEquals("Stats", menu.getItem(1).getTitle().toString());

		// Choosing Stats replaces the view in place: home is gone and the stack depth stays 1.
		assertTrue(activity.onOptionsItemSelected(menu.getItem(1)));
		waitFor(activity, "stats");
		assertNull(Engine.widget(activity, "home"));
		assertEquals(1, LoadView.viewStackDepth());
	}

	@Test
	public void theMenuBelongsToTheAppAndNeedsTwoViews() throws Exception {
		// the app's own RFAppConfig.xml has one view: no menu
		assertFalse(Robolectric.buildActivity(EngineStLBaseball.class).setup().get().onCreateOptionsMenu(new RoboMenu()));

		// Serves both files, so the relative one.xml that go names resolves to the same server.
		String url = Engine.serve("/app.xml", TWO_VIEWS, "/one.xml", Engine.view("<Text id=\"one\"/>"));
		EngineStLBaseball first = Engine.start(new Intent().putExtra("rfml-file", url + "/app.xml"));
		waitFor(first, "go");
		tap(first, "go");
		// Robolectric only records the started intent, so the test starts the pushed activity from
		// it.
		EngineStLBaseball second = Engine.start(shadowOf(first).getNextStartedActivity());
		waitFor(second, "one");

		// a view pushed within the app keeps the app's menu
		RoboMenu menu = new RoboMenu(second);
		// one.xml has a single view, yet the pushed activity still offers the app's two-view menu.
		assertTrue(second.onCreateOptionsMenu(menu));
		assertEquals("Stats", menu.getItem(1).getTitle().toString());
	}

	@Test
	public void anAlertShowsItsTitleAndMessage() throws Exception {
		// The 100 by 40 size puts Engine.tap's touch point at (5, 5) inside the button.
		EngineStLBaseball activity = Engine.start(Engine.view("<Button id=\"b\"><property name=\"width\">100</property>"
				+ "<property name=\"height\">40</property><actions><alert on=\"touch\"><property name=\"title\">Final</property>"
				+ "<property name=\"message\">Cards 5, Cubs 3</property></alert></actions></Button>"));

		tap(activity, "b");
		// The most recently built alert, which the touch action just showed.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Final", shadowOf(alert).getTitle().toString());
		assertEquals("Cards 5, Cubs 3", shadowOf(alert).getMessage().toString());
	}

	@Test
	public void aLoadingDataSourceShowsTheProgressDialogUntilItsDataArrive() throws Exception {
		String url = Engine.serve("/scores.xml", "<scores><game>Cards 5</game></scores>");
		// The XMLDataProvider fetches scores.xml from the local server when the view loads.
		EngineStLBaseball activity = Engine.start("<rfapp><view><datasources><XMLDataProvider id=\"scores\"><property name=\"data-location\">"
				+ url + "/scores.xml</property></XMLDataProvider></datasources><widgets><Text id=\"t\"/></widgets></view></rfapp>");

		// the data source shows the activity's dialog 1, a progress dialog
		await(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		// The dialog's message is the app's loading string.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.loading),
				shadowOf((ProgressDialog) dialog).getMessage().toString());
		// and removes it once the data arrive (Robolectric's Activity.removeDialog forgets it without dismissing it)
		await(() -> shadowOf(activity).getDialogById(1) == null);
		// Dialog 1 must be gone both from the activity and from the current view's own record.
		assertNull(shadowOf(activity).getDialogById(1));
		assertNull(LoadView.getCurrentView().findDialogID(1));
	}
}
