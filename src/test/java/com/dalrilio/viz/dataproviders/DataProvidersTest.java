package com.dalrilio.viz.dataproviders;

import static com.dalrilio.viz.Engine.prop;
import static com.dalrilio.viz.Engine.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalrilio.viz.Engine;
import com.dalrilio.viz.cache.TextCache;
import com.dalrilio.viz.network.NetworkOperation;
import com.sydanix.stlbaseball.EngineStLBaseball;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataProvidersTest {

	private static final String TEAMS_XML = "<teams><team><name>Cardinals</name></team><team><name>Cubs</name></team></teams>";
	private static final String TEAMS_JSON = "{\"teams\":[{\"name\":\"Cardinals\"},{\"name\":\"Cubs\"}]}";

	/** A document with the given data sources and one Text per id=text pair. */
	private static String doc(String datasources, String... idsAndTexts) {
		StringBuilder widgets = new StringBuilder();
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			widgets.append("<Text id=\"").append(idsAndTexts[i]).append("\"><property name=\"text\">")
					.append(idsAndTexts[i + 1]).append("</property></Text>");
		}
		return "<rfapp><view><datasources>" + datasources + "</datasources><widgets>" + widgets
				+ "</widgets></view></rfapp>";
	}

	private static String provider(String type, String id, String properties) {
		// For example, provider("XMLDataProvider", "inline", p) gives <XMLDataProvider
		// id="inline">p</XMLDataProvider>.
		return "<" + type + " id=\"" + id + "\">" + properties + "</" + type + ">";
	}

	private static String cdata(String text) {
		// Lets inline XML or JSON sit inside a property as text rather than as markup of the
		// document.
		return "<![CDATA[" + text + "]]>";
	}

	/** Waits (at most ~5 s) for the Text to show the expected text; returns what it shows. */
	private static String await(EngineStLBaseball activity, String id, String expected) throws Exception {
		// Up to 60 tries of 80 ms each, about 4.8 s in total. It returns whatever is shown at the
		// end, so a failed assertEquals reports the actual text.
		for (int i = 0; i < 60 && !expected.equals(text(activity, id)); i++) {
			Thread.sleep(80);
			Engine.idle();
		}
		return text(activity, id);
	}

	private static void writeFile(String path, String text) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
		// Creates any missing directories, such as docs/feeds, before the file is opened.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void xmlProviderReadsInlineDataAFileAndHttp() throws Exception {
		writeFile("docs/feeds/teams.xml", TEAMS_XML);
		String url = Engine.serve("/teams.xml", TEAMS_XML);
		// The XPath indexes are 1-based: team[1] is Cardinals and team[2] is Cubs.
		EngineStLBaseball activity = Engine.start(doc(
				provider("XMLDataProvider", "inline", prop("data", cdata(TEAMS_XML)))
						+ provider("XMLDataProvider", "file", prop("data-location", "docs://feeds/teams.xml"))
						+ provider("XMLDataProvider", "web", prop("data-location", url + "/teams.xml")),
				"a", "[data:inline('/teams/team[1]/name')]",
				"b", "[data:file('/teams/team[2]/name')]",
				"c", "[data:web('/teams/team[2]/name')]"));
		assertEquals("Cardinals", await(activity, "a", "Cardinals"));
		assertEquals("Cubs", await(activity, "b", "Cubs"));
		assertEquals("Cubs", await(activity, "c", "Cubs"));
	}

	@Test
	public void htmlProviderScrapesAPage() throws Exception {
		// The markup has an unclosed p and a bare br, so the provider has to cope with HTML that
		// is not well-formed XML.
		String url = Engine.serve("/page.html",
				"<html><head><title>Box score</title></head><body><p>Final<br>Cardinals 5</body></html>");
		EngineStLBaseball activity = Engine.start(doc(
				provider("HTMLDataProvider", "page", prop("data-location", url + "/page.html")),
				"t", "[data:page('//title')]",
				"p", "[data:page('count(//p)')]"));
		assertEquals("Box score", await(activity, "t", "Box score"));
		// the page's own paragraphs, with nothing added after its end
		assertEquals("1", await(activity, "p", "1"));
	}

	@Test
	public void regexProviderGivesTheFirstGroupAndTheMatchCount() throws Exception {
		// The "none" provider has auto-load NO and no data, so it never holds anything.
		EngineStLBaseball activity = Engine.start(doc(
				provider("RegexDataProvider", "rx", prop("data", "Cardinals 5, Cubs 3, Reds 1"))
						+ provider("RegexDataProvider", "none", prop("auto-load", "NO")),
				"t", "[data:rx('Cubs ([0-9]+)')]"));
		// The first group of "Cubs ([0-9]+)" in the data is "3".
		assertEquals("3", await(activity, "t", "3"));
		// the row count (what a repeater bound to it gets) is the number of matches
		assertEquals(3, activity.mLoadView.findDataProvider("rx").getCount("[A-Z][a-z]+ [0-9]"));
		// with no data yet there is nothing to count
		assertEquals(0, activity.mLoadView.findDataProvider("none").getCount("[A-Z][a-z]+ [0-9]"));
	}

	@Test
	public void referenceProviderReadsItsSourceAndFiresItsOwnActions() throws Exception {
		// The alias provider takes its data from the provider whose id is given in reference-id,
		// and its own success action records alias-state in the session.
		EngineStLBaseball activity = Engine.start(doc(
				provider("XMLDataProvider", "teams", prop("data", cdata(TEAMS_XML)))
						+ provider("ReferenceDataProvider", "alias", prop("reference-id", "teams")
								+ "<actions><set on=\"success\"><values>" + prop("alias-state", "loaded")
								+ "</values></set></actions>"),
				"t", "[data:alias('/teams/team[2]/name')]",
				"s", "[session:alias-state]"));
		assertEquals("Cubs", await(activity, "t", "Cubs"));
		assertEquals("loaded", await(activity, "s", "loaded"));
	}

	@Test
	public void fileProviderDownloadsToItsSaveLocationWithProgress() throws Exception {
		// 3000 characters cycling from a to z, long enough for the download to report progress
		// more than once.
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < 3000; i++) {
			body.append((char) ('a' + i % 26));
		}
		String url = Engine.serve("/video.bin", body.toString());
		EngineStLBaseball activity = Engine.start(doc(
				provider("FileDataProvider", "dl", prop("data-location", url + "/video.bin")
						+ prop("save-to-location", "docs://downloads/video.bin")
						+ "<actions><set on=\"progress\"><values>" + prop("dl-progress", "[get:dl('progress')]")
						+ "</values></set></actions>"),
				"p", "[session:dl-progress]"));
		// The progress action copies the provider's progress into the session each time it fires,
		// so "1.0" marks a finished download.
		assertEquals("1.0", await(activity, "p", "1.0"));
		File saved = new File(activity.getFilesDir(), "docs/downloads/video.bin");
		assertEquals(body.toString(), new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void requestsCarrySubmitValuesHeadersAttachedFilesAndAddedQueryParameters() throws Exception {
		writeFile("card.txt", "Pujols 1B");
		String card = new File(RuntimeEnvironment.getApplication().getFilesDir(), "card.txt").getPath();
		// Collects the raw query string of every request, so the last one can be checked after the
		// direct NetworkOperation call.
		List<String> queries = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Always replies 200 with <r>accepted</r> or <r>rejected</r>, so a wrong request shows up
		// as bound text rather than as a failed load.
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The body is URL-decoded so that form fields can be matched as plain "name=value"
			// text.
			String form = URLDecoder.decode(body, "UTF-8");
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			// "boundary=" is 9 characters long, so +9 starts the boundary value; "--" is prefixed
			// because each multipart delimiter line starts with it.
			String boundary = "--" + (type == null ? "" : type.substring(type.indexOf("boundary=") + 9));
			queries.add(exchange.getRequestURI().getRawQuery());
			// /upload must receive this exact multipart body. Any other path needs a POST whose
			// form holds both submit values and the X-Api-Key header.
			boolean ok = exchange.getRequestURI().getPath().equals("/upload")
					// one part a value and one a file, each opened by the boundary, and the closing boundary
					? body.equals(boundary + "\r\nContent-Disposition: form-data; name=\"team\"\r\n\r\nCardinals\r\n"
							+ boundary + "\r\nContent-Disposition: form-data; name=\"card\"; filename=\"card.txt\"\r\n"
							+ "Content-Type: application/octet-stream\r\n\r\nPujols 1B\r\n" + boundary + "--\r\n")
					: exchange.getRequestMethod().equals("POST") && form.contains("team=Cardinals")
							&& form.contains("year=2011") && "secret".equals(exchange.getRequestHeaders().getFirst("X-Api-Key"));
			byte[] reply = ("<r>" + (ok ? "accepted" : "rejected") + "</r>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			// "post" sends its submit values and request header to /scores. "upload" sends a
			// multipart body with one value and the file attached from card.txt.
			EngineStLBaseball activity = Engine.start(doc(
					provider("XMLDataProvider", "post", prop("data-location", url + "/scores") + prop("method", "post")
							+ "<request_headers>" + prop("X-Api-Key", "secret") + "</request_headers>"
							+ "<submit_values>" + prop("team", "Cardinals") + prop("year", "2011")
							+ "</submit_values>")
							+ provider("XMLDataProvider", "upload", prop("data-location", url + "/upload") + prop("method", "post")
									+ "<submit_values>" + prop("team", "Cardinals") + "</submit_values>"
									+ "<file_attachments>" + prop("card", "file://" + card) + "</file_attachments>"),
					"t", "[data:post('/r')]", "u", "[data:upload('/r')]"));
			assertEquals("accepted", await(activity, "t", "accepted"));
			assertEquals("accepted", await(activity, "u", "accepted"));

			// a query parameter added to an operation is sent, encoded
			NetworkOperation op = new NetworkOperation(url + "/scores?year=2011", null);
			op.addQueryParameter("team", "St. Louis");
			// run() is called directly on the test thread, and its request is complete when
			// queries is read below.
			op.doReadString = true;
			op.run();
			// The space in "St. Louis" is sent as %20, not "+".
			assertEquals("year=2011&team=St.%20Louis", queries.get(queries.size() - 1));
		} finally {
			// Stops the server even when an assertion fails, so a later test does not find it
			// still running.
			server.stop(0);
		}
	}

	@Test
	public void allowCacheKeepsAndReusesTheDownloadedText() throws Exception {
		// /lines.xml is not served, so provider "lines" can get its data only from the cache.
		String url = Engine.serve("/fresh.xml", "<r>fresh</r>", "/kept.xml", "<r>network</r>");
		TextCache cache = new TextCache(RuntimeEnvironment.getApplication());
		// The cached text for kept.xml differs from what the server returns, so the widget shows
		// which source was read.
		cache.addText(url + "/kept.xml", "<r>cached</r>");
		cache.addText(url + "/lines.xml", "<r\nid=\"1\">cached</r>");
		EngineStLBaseball activity = Engine.start(doc(
				provider("XMLDataProvider", "fresh", prop("data-location", url + "/fresh.xml")
						+ prop("allow-cache", "YES"))
						+ provider("XMLDataProvider", "kept", prop("data-location", url + "/kept.xml")
								+ prop("allow-cache", "YES"))
						+ provider("XMLDataProvider", "lines", prop("data-location", url + "/lines.xml")
								+ prop("allow-cache", "YES")),
				"a", "[data:fresh('/r')]",
				"b", "[data:kept('/r')]",
				"c", "[data:lines('/r[@id=1]')]"));
		assertEquals("fresh", await(activity, "a", "fresh"));
		// With allow-cache YES, a successful download is stored in the cache under its URL.
		assertEquals("<r>fresh</r>", cache.getXmlText(url + "/fresh.xml"));
		// The cached copy is used instead of the server's "<r>network</r>".
		assertEquals("cached", await(activity, "b", "cached"));
		// The cached text has a line break inside the tag, and the id attribute still matches the
		// XPath.
		assertEquals("cached", await(activity, "c", "cached"));
	}

	private static String recordTriggers(String id) {
		// For each load trigger, sets the session value "<id>-<trigger>" to "yes"; a trigger that
		// never fires leaves its slot empty in the bound text.
		StringBuilder actions = new StringBuilder("<actions>");
		for (String trigger : new String[] { "load-started", "success", "failed", "load-finished" }) {
			actions.append("<set on=\"").append(trigger).append("\"><values>")
					.append(prop(id + "-" + trigger, "yes")).append("</values></set>");
		}
		return actions.append("</actions>").toString();
	}

	@Test
	public void loadTriggersFireOnSuccessAndOnFailure() throws Exception {
		String url = Engine.serve("/ok.xml", "<r>ok</r>");
		// "bad" asks the server for a path it does not serve, and "none" names a location with no
		// scheme.
		EngineStLBaseball activity = Engine.start(doc(
				provider("XMLDataProvider", "good", prop("data-location", url + "/ok.xml") + recordTriggers("good"))
						+ provider("XMLDataProvider", "bad", prop("data-location", url + "/missing.xml")
								+ prop("allow-cache", "YES") + recordTriggers("bad"))
						+ provider("XMLDataProvider", "none", prop("data-location", "missing.xml") + recordTriggers("none")),
				"g", "[session:good-load-started]/[session:good-success]/[session:good-failed]/[session:good-load-finished]",
				"b", "[session:bad-load-started]/[session:bad-success]/[session:bad-failed]/[session:bad-load-finished]",
				"n", "[session:none-load-started]/[session:none-success]/[session:none-failed]/[session:none-load-finished]"));
		// Reads as load-started, success, failed, load-finished; the empty third slot means failed
		// never fired.
		assertEquals("yes/yes//yes", await(activity, "g", "yes/yes//yes"));
		assertEquals("yes//yes/yes", await(activity, "b", "yes//yes/yes"));
		// the server's error page is not cached as the data
		assertNull(new TextCache(RuntimeEnvironment.getApplication()).getXmlText(url + "/missing.xml"));
		// an asset that is not there fails too
		assertEquals("yes//yes/yes", await(activity, "n", "yes//yes/yes"));
	}

	@Test
	public void loadDatasourceActionLoadsAProviderThatDoesNotAutoLoad() throws Exception {
		// With auto-load NO the provider stays empty until the button's load_datasource action
		// names it.
		EngineStLBaseball activity = Engine.start("<rfapp><view><datasources>"
				+ provider("XMLDataProvider", "later", prop("data", cdata("<r>loaded</r>")) + prop("auto-load", "NO"))
				+ "</datasources><widgets><Text id=\"t\">" + prop("text", "[data:later('/r')]")
				+ "</Text><Button id=\"go\">" + prop("text", "Load")
				+ "<actions><load_datasource on=\"touch-up\">" + prop("datasource-id", "later")
				+ "</load_datasource></actions></Button></widgets></view></rfapp>");
		Engine.idle();
		// Nothing is loaded before the button is pressed, so the binding shows an empty string.
		assertEquals("", text(activity, "t"));
		Engine.widget(activity, "go").executeMatchingActions("touch-up");
		assertEquals("loaded", await(activity, "t", "loaded"));
	}

	@Test
	public void providerRulesForRowsCountsAndFailedLoads() throws Exception {
		// A top-level JSON array whose first item has a two-element nested array and whose second
		// has an empty one.
		String json = "[{\"name\":\"Cardinals\",\"wins\":90,\"players\":[\"Pujols\",\"Molina\"]},"
				+ "{\"name\":\"Cubs\",\"wins\":71,\"players\":[]}]";
		EngineStLBaseball activity = Engine.start(doc(
				provider("JSONDataProvider", "rows", prop("data", cdata(json)))
						+ provider("JSONDataProvider", "object", prop("data", cdata(TEAMS_JSON)))
						+ provider("JSONDataProvider", "broken", prop("data", cdata("{not json"))
								+ "<actions><set on=\"failed\"><values>" + prop("broken-state", "failed")
								+ "</values></set></actions>"),
				"n", "[data:rows('/root/item[2]/name')]",
				"o", "[data:object('/root/teams/item[2]/name')]",
				"s", "[session:broken-state]"));
		assertEquals("Cubs", await(activity, "n", "Cubs"));
		// a top-level object: its keys under root
		assertEquals("Cubs", await(activity, "o", "Cubs"));
		assertEquals("failed", await(activity, "s", "failed"));
		RFDataProvider rows = activity.mLoadView.findDataProvider("rows");
		// a top-level array: one item per element, object keys as child elements, nested arrays as items
		assertEquals(2, rows.getCount("/root/item"));
		assertEquals(2, rows.getLengthValue("/root/item[1]/players/item"));
		// XPath steps count from 1, but the row index given here counts from 0, so row 1 is the
		// second item, Cubs.
		assertEquals("Cubs", rows.getStringValue("/root/item", "name", 1));
		// The "." field selects the item itself, so row 1 of Cardinals' players is Molina.
		assertEquals("Molina", rows.getStringValue("/root/item[1]/players/item", ".", 1));
		assertArrayEquals(new String[] { "90", "71" }, rows.getStringList("/root/item", "wins"));
		// XPath functions run on the converted tree: 90 + 71 = 161.
		assertEquals("161", rows.getStringValue("sum(/root/item/wins)"));
		// A row past the end (only rows 0 and 1 exist) gives an empty string rather than an error.
		assertEquals("", rows.getStringValue("/root/item", "name", 5));

		RFDataProvider broken = activity.mLoadView.findDataProvider("broken");
		// A failed parse leaves no XML data: string lookups give "" and getCount gives -1, while
		// an unloaded regex provider gives 0.
		assertEquals(0, broken.getXMLData());
		assertEquals("", broken.getStringValue("/root/item"));
		assertEquals(-1, broken.getCount("/root/item"));
	}
}
