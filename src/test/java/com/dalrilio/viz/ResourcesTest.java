/*
 * Checks under Robolectric that the packaged resources resolve through the ids in R: a string
 * resolves to its expected text, a drawable can be loaded, and looking a drawable up by name
 * returns the same id as its R constant.
 */
package com.dalrilio.viz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packaged resources answer to the ids of the committed com.dalrilio.viz.R. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void stringsAndDrawablesResolveThroughTheCommittedIds() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("The application configuration could not be read.", app.getString(R.string.parse_failed));
		assertNotNull(app.getDrawable(R.drawable.not_found));
		assertEquals(R.drawable.btn_check_on,
				app.getResources().getIdentifier("btn_check_on", "drawable", app.getPackageName()));
	}
}
