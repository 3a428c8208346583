/*
 * Starts the engine under Robolectric with small RFML apps and checks three engine-wide features.
 * The first is app properties that set display scaling, layout debugging and touch debugging. The
 * second is the XML dump file of the live widget tree. The third is the remote debugger, which
 * connects out to a given host:port and answers text commands. The debugger test plays the
 * debugger's side: it opens a local server socket, waits for the app to connect, then writes one
 * command per line and reads the replies line by line.
 */
package com.dalrilio.viz;

import static com.dalrilio.viz.Engine.await;
import static com.dalrilio.viz.Engine.session;
import static com.dalrilio.viz.Engine.tap;
import static com.dalrilio.viz.Engine.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;

import com.dalrilio.viz.widgets.RFWidget;
import com.sydanix.stlbaseball.EngineStLBaseball;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The app's engine settings (app properties), the XML dump of the live tree and the remote debugger. */
@RunWith(RobolectricTestRunner.class)
public class DebuggerTest {

	@After
	public void resetEngineSettings() {
		// these settings are process-wide; later tests start without them
		LoadView.sXMLDumpFile = null;
		LoadView.sfEvalXMLShortcodes = false;
		Config.setLayoutDebugging(false);
		Config.setTouchDebugging(false);
	}

	@Test
	public void appPropertiesReachTheEngineSettingsAndTheRestBecomeSessionValues() throws Exception {
		EngineStLBaseball a = Engine.start("<rfapp>"
				+ "<property name=\"display-scaling\">stretch</property>"
				+ "<property name=\"screen-width\">160</property><property name=\"screen-height\">240</property>"
				+ "<property name=\"layout-debugging\">YES</property><property name=\"touch-debugging\">YES</property>"
				+ "<property name=\"app-greeting\">Howdy</property>"
				+ "<view><widgets><Widget id=\"quarter\"><property name=\"width\">80</property><property name=\"height\">120</property></Widget>"
				+ "</widgets></view></rfapp>");
		// the virtual display is 160 x 240, stretched over the content area
		View content = a.findViewById(android.R.id.content);
		RFWidget quarter = Engine.widget(a, "quarter");
		// Stretch scales each axis on its own, so 80 of 160 virtual units is half the content
		// width and 120 of 240 is half its height; the 1-pixel tolerance allows for rounding.
		assertEquals(content.getWidth() / 2f, quarter.getView().getWidth(), 1f);
		assertEquals(content.getHeight() / 2f, quarter.getView().getHeight(), 1f);
		// layout debugging draws red borders; touch debugging shows the touched widget
		assertEquals(Color.RED, quarter.getBorderColor());
		tap(quarter.getView());
		assertEquals(quarter.toString(), ShadowToast.getTextOfLatestToast());
		// only a property the engine does not know becomes a session value
		assertEquals("Howdy", session("app-greeting"));
		// touch-debugging is taken as an engine setting, so the session lookup gives an empty
		// string rather than YES.
		assertEquals("", session("touch-debugging"));
	}

	@Test
	public void theXmlDumpFileGetsTheLiveTreeAsRFML() throws Exception {
		// The temp file's path becomes the xml-dump-file property below, so the engine writes its
		// dump there.
		File dump = File.createTempFile("dump", ".xml");
		Engine.start("<rfapp><property name=\"xml-dump-file\">" + dump + "</property>"
				+ "<property name=\"eval-xml-shortcodes\">YES</property><property name=\"dump-who\">Ann</property>"
				+ "<view><widgets><Text id=\"t\"><property name=\"text\">Hi [session:dump-who]</property></Text></widgets></view></rfapp>");
		String xml = new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8);
		// The dump puts the widget's opening tag on its own line, and with eval-xml-shortcodes set
		// the session shortcode in the text shows up already replaced by Ann.
		assertTrue(xml, xml.contains("<Text id=\"t\">\n"));
		assertTrue(xml, xml.contains("<property name=\"text\">Hi Ann</property>"));
	}

	@Test
	public void theDebuggerConnectsToItsAddressAndAnswersCommands() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 1 is enough because only the
		// app connects; the 5-second timeout makes accept fail instead of hanging if the app never
		// connects.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(5000);
			EngineStLBaseball a = Engine.start("<rfapp><property name=\"debugger-address\">127.0.0.1:" + server.getLocalPort() + "</property>"
					+ "<view><widgets><Button id=\"b\"><property name=\"height\">40</property><actions>"
					+ "<set on=\"touch\"><values><property name=\"dbg-hit\">yes</property></values></set>"
					+ "<log on=\"touch\"><property name=\"event-name\">debugger-touch</property></log></actions></Button>"
					+ "<Text id=\"t\"><property name=\"text\">hit [session:dbg-hit]</property></Text></widgets></view></rfapp>");
			try (Socket debugger = server.accept()) {
				debugger.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(debugger.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(debugger.getOutputStream(), true);

				// the first event is sent at once, whatever its time
				out.println("SendKeyEvent:t,0,100000,0");
				assertEquals("key event sent", in.readLine());

				// a touch sent by the debugger reaches the button
				out.println("SendMotionEvent:b,0,1000,5,5,0,0,100,40");
				assertEquals("motion event sent", in.readLine());
				// This message differs from the one before only in its second field (1 instead of
				// 0) and a time 10 later.
				out.println("SendMotionEvent:b,1,1010,5,5,0,0,100,40");
				assertEquals("motion event sent", in.readLine());
				// The touch runs the button's set action, so the text's session shortcode
				// evaluates to yes; the test waits until the text shows it.
				await(() -> "hit yes".equals(text(a, "t")));
				assertEquals("hit yes", text(a, "t"));
				// The pause and the idle run let pending work finish before counting, so the check
				// shows the log action ran exactly once, not merely at least once.
				Thread.sleep(200);
				Engine.idle();
				assertEquals(1, ShadowLog.getLogs().stream().filter(l -> l.msg.equals("debugger-touch")).count());

				// the live tree, with its shortcodes evaluated
				out.println("DumpXml:t");
				assertEquals("<Text id=\"t\">", in.readLine());
				String line;
				StringBuilder xml = new StringBuilder();
				// Collects the dump body up to the first line that starts with a closing tag,
				// which for this lone Text widget is its own closing tag.
				while (!(line = in.readLine()).startsWith("</"))
					xml.append(line).append('\n');
				assertTrue(xml.toString(), xml.toString().contains("<property name=\"text\">hit yes</property>"));
				out.println("DumpXml:nobody");
				assertEquals("failed to find widget or data provider named nobody", in.readLine());

				// a breakpoint can be removed once; silent commands get no answer
				out.println("Break:b,set[0]");
				out.println("ListBreak");
				out.println("GetWidgetRect:b");
				out.println("Remove:b,set[0]");
				out.println("Continue");
				out.println("Remove:b,set[0]");
				// None of the silent commands writes a line, so the first reply read is the error
				// from the second Remove, since the first Remove already took the breakpoint away.
				assertEquals("failed to find breakpoint at reference b:set[0]", in.readLine());
				// Asking again for an unknown widget shows that no stray replies were left queued
				// ahead of this one.
				out.println("DumpXml:nobody");
				assertEquals("failed to find widget or data provider named nobody", in.readLine());

				// quit closes the connection
				out.println("quit");
				// readLine returns null at end of stream, which shows the app closed its side of
				// the socket.
				assertNull(in.readLine());
			}
		}
	}
}
