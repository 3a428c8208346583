/*
 * Checks that shortcodes in widget properties resolve in the running app. Each test builds a
 * document with one inline XML source "f" and a vertical layout of Texts. It starts the app, waits
 * for one Text to settle, and then compares the text of every Text. The first test covers each
 * kind of shortcode and "if" conditions, which run as JavaScript; the second covers chains of
 * formatters.
 */
package com.dalrilio.viz.shortcode;

import static com.dalrilio.viz.Engine.prop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalrilio.viz.Engine;
import com.dalrilio.viz.widgets.RFTextWidget;
import com.sydanix.stlbaseball.EngineStLBaseball;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShortcodesTest {

	private static String text(String id, String properties) {
		// The Text gets no width or height; only the given property elements are set.
		return "<Text id=\"" + id + "\">" + properties + "</Text>";
	}

	/** A document whose view has one inline XML source "f" (with the given actions) and the given widgets. */
	private static String doc(String appProperties, String xml, String providerActions, String widgets) {
		// App properties sit directly under rfapp; in the first test "fan" from there is read both
		// as [session:fan] and [app:fan]. The XML is wrapped in CDATA so it reaches the source as
		// text, not as document elements.
		return "<rfapp id=\"9999-TEST\">" + appProperties + "<view><datasources><XMLDataProvider id=\"f\">"
				+ prop("hide-activity-indicator", "YES") + prop("data", "<![CDATA[" + xml + "]]>")
				+ "<actions>" + providerActions + "</actions></XMLDataProvider></datasources>"
				+ "<widgets><VerticalLayout id=\"root\"><widgets>" + widgets + "</widgets></VerticalLayout></widgets></view></rfapp>";
	}

	/** Waits (at most ~5 s) for the Text to show the expected text. */
	private static void await(EngineStLBaseball activity, String id, String expected) throws Exception {
		Engine.await(() -> expected.equals(Engine.text(activity, id)));
	}

	@Test
	public void eachShortcodeFillsATextAndIfConditionsRunAsJavascript() throws Exception {
		EngineStLBaseball activity = Engine.start(doc(prop("fan", "Ozzie") + prop("app-name", "Cards Fan"),
				"<r><team><name>Cardinals</name></team><team><name>Cubs</name></team><team><name>Reds</name></team></r>",
				// data-row-count is not tracked: the view refreshes it when the rows arrive
				"<refresh on=\"success\">" + prop("widget-id", "count") + "</refresh>",
				"<TextInput id=\"name\">" + prop("text", "Smith") + prop("width", "200") + prop("height", "40") + "</TextInput>"
						+ "<Widget id=\"box\">" + prop("team-color", "red") + "</Widget>"
						+ text("data", prop("text", "[data:f('/r/team[2]/name')]"))
						+ text("count", prop("text", "[data-row-count:f('/r/team')] teams"))
						+ text("eval", prop("text", "[eval:('6 * 7')]"))
						+ text("form", prop("text", "[form:name]"))
						+ text("session", prop("text", "[session:fan]"))
						+ text("app", prop("text", "[app:app-code] [app:app-name] [app:device-type] [app:device-format] [app:screen-width] [app:fan]"))
						+ text("get", prop("text", "[get:box('team-color')] [get:view('is-root')]"))
						+ text("null", prop("text", "[null]"))
						+ text("cond", "<property name=\"text\" if=\"'[session:fan]' == 'Ozzie'\">fan</property>"
								+ "<property name=\"text\" if=\"[eval:('1 + 1')] &gt; 2\">never</property>")
						// a condition that fails to run, on a session value not set yet, is not met
						+ text("unset", prop("text", "kept") + "<property name=\"text\" if=\"[session:nobody] == 1\">never</property>")));
		// Waits on "count", which is filled only by the refresh that runs when the rows arrive.
		await(activity, "count", "3 teams");

		// XPath positions start at 1, so team[2] is Cubs.
		assertEquals("Cubs", Engine.text(activity, "data"));
		assertEquals("3 teams", Engine.text(activity, "count"));
		assertEquals("42", Engine.text(activity, "eval"));
		assertEquals("Smith", Engine.text(activity, "form"));
		assertEquals("Ozzie", Engine.text(activity, "session"));
		// app-code comes from the rfapp id, and the screen width is shown as a float.
		assertEquals("9999-TEST Cards Fan android handheld 320.0 Ozzie", Engine.text(activity, "app"));
		// get:box reads a property of another widget, and get:view('is-root') gives YES for this
		// start view.
		assertEquals("red YES", Engine.text(activity, "get"));
		// [null] asks for the widget's default, and a Text has no default text
		assertNull(((RFTextWidget) Engine.widget(activity, "null")).getText());
		// The first condition holds, giving "fan"; the second evaluates 2 > 2, so "never" is not
		// used.
		assertEquals("fan", Engine.text(activity, "cond"));
		assertEquals("kept", Engine.text(activity, "unset"));
	}

	@Test
	public void formattersChangeTheValueLeftToRight() throws Exception {
		// Each pair is an expression and the text it should show. Chains apply left to right, so
		// to_lower then urlencode turns "Busch Stadium" into "busch+stadium".
		String[][] cases = {
				{ "[data:f('/r/name')->to_upper]", "BUSCH STADIUM" },
				{ "[data:f('/r/name')->to_lower]", "busch stadium" },
				{ "[data:f('/r/name')->to_lower->urlencode]", "busch+stadium" },
				{ "[data:f('/r/js')->javascript_escape]", "&lt;&quot;it&apos;s&quot;" },
				{ "[data:f('/r/escaped')->javascript_unescape]", "<\"it's\"" },
				{ "[data:f('/r/html')->clean_html]", "Cards & Cubs" },
				{ "[data:f('/r/images')->extract_image]", "big.jpg" },
				{ "[data:f('/r/iso')->shortdate]", "04/05/14" },
				{ "[data:f('/r/iso')->mediumdate]", "Sat Apr 5" },
				{ "[data:f('/r/iso')->longdate]", "Saturday April 5, 2014" },
				{ "[data:f('/r/iso')->year]", "2014" },
				{ "[data:f('/r/iso')->milliseconds]", "0000" },
				{ "[data:f('/r/iso')->mediumdatetime]", "Sat Apr 05, 01:07 PM" },
				{ "[data:f('/r/iso')->shorttime]", "01:07 PM" },
				{ "[data:f('/r/rfc822')->year]", "2014" },
				// an unknown formatter leaves the value as it is
				{ "[data:f('/r/name')->shout]", "Busch Stadium" },
		};
		// One Text per case, with id "f" plus the case index, so a failing id points back to its
		// row.
		StringBuilder widgets = new StringBuilder();
		for (int i = 0; i < cases.length; i++) {
			widgets.append(text("f" + i, prop("text", cases[i][0])));
		}
		EngineStLBaseball activity = Engine.start(doc("",
				"<r><name>Busch Stadium</name><js>&lt;\"it's\"</js>"
						+ "<escaped>&amp;lt;&amp;quot;it&amp;apos;s&amp;quot;</escaped>"
						+ "<html>&lt;b&gt;Cards&lt;/b&gt; &amp;amp; Cubs</html>"
						+ "<images>&lt;p&gt;&lt;img src=\"icon.png\" width=\"10\" height=\"10\"/&gt;&lt;img src=\"small.jpg\" width=\"60\" height=\"60\"/&gt;"
						+ "&lt;img src=\"big.jpg\" width=\"200\" height=\"100\"/&gt;&lt;/p&gt;</images>"
						+ "<iso>2014-04-05T13:07:09</iso><rfc822>Sat, 05 Apr 2014 13:07:09 GMT</rfc822></r>",
				"", widgets.toString()));
		// Only the first Text is awaited; every case reads the same inline source.
		await(activity, "f0", cases[0][1]);

		for (int i = 0; i < cases.length; i++) {
			// The expression is the assertion message, so a failure names the case.
			assertEquals(cases[i][0], cases[i][1], Engine.text(activity, "f" + i));
		}
	}
}
