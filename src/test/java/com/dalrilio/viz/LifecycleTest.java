/*
 * Steps EngineStLBaseball through Robolectric's ActivityController and checks what the RFML
 * document sees at each step. The steps covered are resume, stop, restart, destroy, recreate and a
 * configuration change. Each test builds the activity and loads a document, either inline through
 * parseRFMLFromString or from a local server named by the rfml-file extra. It then moves the
 * controller and polls with Engine.await for background work. Two tests point the remote log at a
 * local server; the logServer field carries its closer to the @After method.
 */
package com.dalrilio.viz;

import static com.dalrilio.viz.Engine.await;
import static com.dalrilio.viz.Engine.tap;
import static com.dalrilio.viz.Engine.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.dalrilio.viz.widgets.RFImageWidget;
import com.sydanix.stlbaseball.EngineStLBaseball;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The activity's lifecycle as LoadView carries it to the document. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

	/** What the remote event log (sent when the last view goes) posts to the local server. */
	private final List<Map.Entry<String, String>> log = new CopyOnWriteArrayList<>();
	/**
	 * Stays null in the landscape test, which never redirects the log; that is why the teardown
	 * checks it.
	 */
	private AutoCloseable logServer;

	@After
	public void stopLogServer() throws Exception {
		// Closing puts WebService.HTTPS and DALRILIO_LOG_AUTHORITY back and stops the server.
		// Without it, these static settings would keep pointing later tests at a stopped port.
		if (logServer != null)
			logServer.close();
	}

	/**
	 * Null when the ImageView has no drawable; the test reads null as the image having been freed.
	 * The cast assumes any drawable set is a BitmapDrawable.
	 */
	private static Bitmap bitmap(RFImageWidget image) {
		BitmapDrawable drawable = (BitmapDrawable) image.getImageView().getDrawable();
		return drawable == null ? null : drawable.getBitmap();
	}

	/**
	 * Counts captured log entries whose message equals the text exactly. The test expects one
	 * view-appeared entry each time the view appears.
	 */
	private static long count(String logMessage) {
		return ShadowLog.getLogs().stream().filter(l -> l.msg.equals(logMessage)).count();
	}

	@Test
	public void resumeFiresAppearedStopFreesImagesRestartBringsThemBackAndDestroyEndsTheApp() throws Exception {
		// Started before the activity, so the app.ended post sent on destroy reaches the local
		// server.
		logServer = Engine.logServer(log);
		ActivityController<EngineStLBaseball> controller = Robolectric.buildActivity(EngineStLBaseball.class).setup();
		EngineStLBaseball a = controller.get();
		// The document logs view-appeared on each appearance and holds an Image widget pic showing
		// logo.png at 100 by 100.
		a.mLoadView.parseRFMLFromString(a, "<rfapp><view><actions><log on=\"appeared\"><property name=\"event-name\">view-appeared</property></log></actions>"
				+ "<widgets><Image id=\"pic\"><property name=\"image\">logo.png</property><property name=\"width\">100</property>"
				+ "<property name=\"height\">100</property></Image></widgets></view></rfapp>", LoadView.getCurrentView());
		Engine.idle();
		RFImageWidget logo = (RFImageWidget) Engine.widget(a, "pic");
		// The image loads in the background, so it is polled for up to about 5 s.
		await(() -> bitmap(logo) != null);
		assertNotNull(bitmap(logo));
		// built while the activity is resumed, the view appears once
		assertEquals(1, count("view-appeared"));

		// A pause and resume makes the view appear again, taking the count from 1 to 2.
		controller.pause().resume();
		Engine.idle();
		assertEquals(2, count("view-appeared"));

		controller.pause().stop();
		// Checked with no wait: stopping frees the bitmap before stop() returns.
		assertNull(bitmap(logo));
		// After a restart the image reloads in the background, and the view appears a third time.
		controller.restart().start().resume();
		await(() -> bitmap(logo) != null);
		assertNotNull(bitmap(logo));
		assertEquals(3, count("view-appeared"));

		// Destroying the last activity empties LoadView's view stack. The app.ended post arrives
		// on the server's own thread, which is why the list is a CopyOnWriteArrayList and the test
		// awaits it.
		controller.pause().stop().destroy();
		assertTrue(LoadView.isEmpty());
		await(() -> !log.isEmpty());
		assertTrue(log.toString(), log.get(0).getValue().contains("<event>app.ended</event>"));
	}

	@Test
	public void formValuesSurviveARecreation() throws Exception {
		logServer = Engine.logServer(log);
		// The text reads the form value team. The button replaces the view with the same doc.xml
		// and passes team=Cards, so the text goes from "team " to "team Cards".
		String doc = "<rfapp><view><widgets><Text id=\"t\"><property name=\"text\">team [form:team]</property></Text>"
				+ "<Button id=\"b\"><property name=\"height\">40</property><actions><navigate on=\"touch\">"
				+ "<property name=\"navigation-stack-type\">replace</property><property name=\"to\">doc.xml</property>"
				+ "<values><property name=\"team\">Cards</property></values></navigate></actions></Button></widgets></view></rfapp>";
		String url = Engine.serve("/doc.xml", doc) + "/doc.xml";
		ActivityController<EngineStLBaseball> controller =
				Robolectric.buildActivity(EngineStLBaseball.class, new Intent().putExtra("rfml-file", url)).setup();
		// Before the tap the form value is empty, which leaves a trailing space in "team ".
		await(() -> "team ".equals(text(controller.get(), "t")));
		tap(controller.get(), "b");
		await(() -> "team Cards".equals(text(controller.get(), "t")));
		assertEquals("team Cards", text(controller.get(), "t"));

		// recreate builds a new activity instance, which controller.get() then returns; the form
		// value must still be there.
		controller.recreate();
		await(() -> "team Cards".equals(text(controller.get(), "t")));
		assertEquals("team Cards", text(controller.get(), "t"));
	}

	@Test
	public void turningToLandscapeAppliesTheLandscapeProperties() throws Exception {
		ActivityController<EngineStLBaseball> controller = Robolectric.buildActivity(EngineStLBaseball.class).setup();
		EngineStLBaseball a = controller.get();
		// The second text property applies only in landscape; in portrait the text is "tall".
		a.mLoadView.parseRFMLFromString(a, Engine.view("<Text id=\"t\"><property name=\"text\">tall</property>"
				+ "<property name=\"text\" orientation=\"landscape\">wide</property></Text>"), LoadView.getCurrentView());
		Engine.idle();
		assertFalse(LoadView.getLandscape());
		assertEquals("tall", text(a, "t"));

		// "+land" adds the landscape qualifier, and configurationChange hands the new
		// configuration to the activity. The equality check below shows the same activity handles
		// it without being recreated.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		Engine.idle();
		assertEquals(a, controller.get());
		assertTrue(LoadView.getLandscape());
		assertEquals("wide", text(a, "t"));
	}
}
