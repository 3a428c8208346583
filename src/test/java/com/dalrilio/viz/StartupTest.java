/*
 * Starts the app under Robolectric and checks both outcomes of loading its configuration document.
 * The packaged document must give the expected app code and a first view with visible widgets,
 * where the home widget's view sits first inside the content's first child. A malformed document
 * fetched over HTTP must end in a toast that begins with the parse_failed string.
 */
package com.dalrilio.viz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.dalrilio.viz.views.RFButton;
import com.dalrilio.viz.widgets.RFTextWidget;
import com.sydanix.stlbaseball.EngineStLBaseball;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Test
	public void theAppLoadsRFAppConfigAndShowsItsFirstView() {
		EngineStLBaseball activity = Robolectric.buildActivity(EngineStLBaseball.class).setup().get();
		Engine.idle();
		assertEquals("4648-1651E", LoadView.getAppCode());
		assertEquals("St. L Baseball", ((RFTextWidget) Engine.widget(activity, "title")).getText());
		ViewGroup content = activity.findViewById(android.R.id.content);
		View button = Engine.widget(activity, "details").getView();
		assertTrue(button instanceof RFButton);
		assertTrue(button.isShown());
		assertEquals(Engine.widget(activity, "home").getView(), ((ViewGroup) content.getChildAt(0)).getChildAt(0));
	}

	@Test
	public void aMalformedDocumentShowsTheParseFailedToast() throws Exception {
		// The Text element is never closed, so the document is not well-formed XML.
		String url = Engine.serve("/bad.xml", "<rfapp><view><widgets><Text id=\"t\"></widgets></view></rfapp>");
		// The served document's URL is passed in the rfml-file extra of the starting intent.
		Engine.start(new Intent().putExtra("rfml-file", url + "/bad.xml"));
		Engine.await(() -> ShadowToast.getLatestToast() != null);
		String toast = ShadowToast.getTextOfLatestToast();
		// Only the start of the toast is compared, so text appended after the resource string
		// still passes.
		assertTrue(toast, toast.startsWith(RuntimeEnvironment.getApplication().getString(R.string.parse_failed)));
	}
}
