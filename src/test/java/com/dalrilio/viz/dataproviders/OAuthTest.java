/*
 * Checks the OAuth 1.0a and OAuth 2 sign-in of a data provider against a JDK HttpServer that each
 * test starts on a free loopback port and acts as the provider. Every handler answers with either
 * a success body or a rejection body, depending on whether the request carries the exact values
 * and signature it expects. Each test starts the app from an RFML document, finds the WebView in
 * the authorization dialog the engine opens, and feeds it the callback URL through its shadow
 * WebViewClient. It then polls until the success or failed action has written the session value
 * shown by Text "t". signedParameters rebuilds the OAuth 1 signature base string from the request
 * the same way a client must, so a wrong secret or parameter fails the comparison.
 */
package com.dalrilio.viz.dataproviders;

import static com.dalrilio.viz.Engine.prop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalrilio.viz.Engine;
import com.dalrilio.viz.widgets.RFTextWidget;
import com.sydanix.stlbaseball.EngineStLBaseball;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The OAUTH and OAUTH2 auth methods of a data provider, against a local provider that checks every request. */
@RunWith(RobolectricTestRunner.class)
public class OAuthTest {

	/**
	 * Created fresh in startProvider and stopped in stopProvider, so no state carries over from
	 * one test to the next.
	 */
	private HttpServer mServer;
	/**
	 * Holds the base URL with the chosen port; it goes into the document's URLs and into every
	 * signature base string, so client and server must agree on it character for character.
	 */
	private String mBase;

	@Before
	public void startProvider() throws Exception {
		// Port 0 lets the OS pick a free port; the real port is read back on the next line.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
		// OAuth 1.0a: each step must carry a valid HMAC-SHA1 signature in its Authorization header
		mServer.createContext("/request_token", exchange -> {
			// The request-token step has no token yet, so the empty token secret makes the signing
			// key just "cs&".
			Map<String, String> p = signedParameters(exchange, "");
			reply(exchange, p != null ? "oauth_token=rt&oauth_token_secret=rts" : "rejected");
		});
		mServer.createContext("/access_token", exchange -> {
			// Must be signed with "rts", the secret that /request_token hands out, and must carry
			// the verifier the test passes in the callback URL.
			Map<String, String> p = signedParameters(exchange, "rts");
			boolean ok = p != null && "rt".equals(p.get("oauth_token")) && "v3r".equals(p.get("oauth_verifier"));
			reply(exchange, ok ? "oauth_token=at&oauth_token_secret=ats" : "rejected");
		});
		mServer.createContext("/scores", exchange -> {
			// The team comes from submit_values, so it has to be part of the signed parameters
			// (query or body) for the check to pass.
			Map<String, String> p = signedParameters(exchange, "ats");
			boolean ok = p != null && "at".equals(p.get("oauth_token")) && "Cardinals".equals(p.get("team"));
			reply(exchange, ok ? "<r>accepted</r>" : "<r>rejected</r>");
		});
		// OAuth 2: the code is traded for a token, which the data request carries
		mServer.createContext("/token", exchange -> {
			// Only the query string is read here, even though the request must be a POST; a body
			// is never looked at.
			Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
			boolean ok = exchange.getRequestMethod().equals("POST") && "ck".equals(q.get("client_id"))
					&& "cs".equals(q.get("client_secret")) && "c0de".equals(q.get("code"))
					&& "authorization_code".equals(q.get("grant_type"))
					&& (mBase + "/callback").equals(q.get("redirect_uri"));
			reply(exchange, ok ? "access_token=t0k&expires=3600" : "error=invalid_grant");
		});
		mServer.createContext("/me", exchange -> {
			Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
			boolean ok = "t0k".equals(q.get("access_token")) && "Cubs".equals(q.get("team"));
			reply(exchange, ok ? "{\"me\":\"granted\"}" : "{\"me\":\"denied\"}");
		});
		// Contexts are all registered before start so no request can reach an unhandled path.
		mServer.start();
	}

	@After
	public void stopProvider() {
		// A delay of 0 stops at once without waiting for exchanges still open.
		mServer.stop(0);
	}

	/**
	 * Always answers 200 with an exact Content-Length; a rejection is signalled only by the body
	 * text.
	 */
	private static void reply(HttpExchange exchange, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/**
	 * Decodes form-encoded pairs into a key-sorted map; null or empty text gives an empty map, a
	 * later duplicate key wins, and a pair without "=" maps to "", so "a=1&b" gives {a=1, b=""}.
	 */
	private static Map<String, String> query(String text) {
		Map<String, String> params = new TreeMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	private static String encode(String s) {
		// URLEncoder does form encoding; the replacements turn it into the percent-encoding OAuth
		// 1 signs with, so "a b*~" becomes "a%20b%2A~".
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	/** The request's parameters if its oauth_signature (consumer secret "cs") is right, else null. */
	private Map<String, String> signedParameters(HttpExchange exchange, String tokenSecret) throws java.io.IOException {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("OAuth ")) {
			return null;
		}
		// Query and body parameters are merged, and a body value replaces a query value of the
		// same name; the body stream can be read only once.
		Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
		params.putAll(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String signature = null;
		// Picks every key="value" pair out of the header; the leading "OAuth " has no "=" and is
		// not matched.
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
		while (m.find()) {
			String value = URLDecoder.decode(m.group(2), StandardCharsets.UTF_8);
			// The signature itself is left out of the base string; every other header value is
			// signed like a request parameter.
			if (m.group(1).equals("oauth_signature")) {
				signature = value;
			} else {
				params.put(m.group(1), value);
			}
		}
		List<String> pairs = new ArrayList<>();
		for (Map.Entry<String, String> p : params.entrySet()) {
			pairs.add(encode(p.getKey()) + "=" + encode(p.getValue()));
		}
		// Sorting the encoded pairs, not the decoded keys, gives the order the signature base
		// string needs; a value sorts after its key when keys are equal.
		Collections.sort(pairs);
		String base = exchange.getRequestMethod() + "&" + encode(mBase + exchange.getRequestURI().getPath()) + "&"
				+ encode(String.join("&", pairs));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			// The key is the consumer secret "cs", then "&", then the encoded token secret; a
			// client with any other consumer secret signs with a different key.
			mac.init(new SecretKeySpec(("cs&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
			// A missing signature stays null, so the comparison fails and the request is rejected.
			return expected.equals(signature) ? params : null;
		} catch (Exception ex) {
			// The handler may only throw IOException, so checked crypto exceptions are wrapped in
			// it.
			throw new java.io.IOException(ex);
		}
	}

	/**
	 * Builds a view with one provider "oauth" (consumer key "ck", callback on the local server)
	 * whose success action stores the access token in session "token" and whose failed action
	 * stores "failed"; Text "t" shows that session value. /callback has no handler: the tests hand
	 * its URL straight to the WebView client.
	 */
	private String document(String type, String authMethod, String properties) {
		return "<rfapp><view><datasources><" + type + " id=\"oauth\">"
				+ "<property name=\"auth-method\">" + authMethod + "</property>"
				+ "<property name=\"oauth-consumer-key\">ck</property>"
				+ "<property name=\"oauth-callback-url\">" + mBase + "/callback</property>" + properties
				+ "<actions><set on=\"success\"><values><property name=\"token\">[get:oauth('access-token')]</property>"
				+ "</values></set><set on=\"failed\"><values><property name=\"token\">failed</property></values></set>"
				+ "</actions></" + type + "></datasources><widgets><Text id=\"t\"><property name=\"text\">"
				+ "[session:token]</property></Text></widgets></view></rfapp>";
	}

	private static String text(EngineStLBaseball activity) {
		return ((RFTextWidget) Engine.widget(activity, "t")).getText();
	}

	/**
	 * Polls up to 60 times, 80 ms apart (about 4.8 s), running Engine.idle between sleeps; it
	 * returns the last text even on timeout, so the caller's assertEquals shows the actual value.
	 */
	private static String await(EngineStLBaseball activity, String expected) throws Exception {
		for (int i = 0; i < 60 && !expected.equals(text(activity)); i++) {
			Thread.sleep(80);
			Engine.idle();
		}
		return text(activity);
	}

	/** The WebView of the authorization dialog the provider opens. */
	private static WebView authorizationPage() throws Exception {
		// The engine opens the dialog only after the request-token step, so this waits the same
		// way for it to appear.
		for (int i = 0; i < 60 && ShadowDialog.getLatestDialog() == null; i++) {
			Thread.sleep(80);
			Engine.idle();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		return findWebView(dialog.getWindow().getDecorView());
	}

	/**
	 * Depth-first over the view tree, returning the first WebView in child order, or null.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void oauth1SignsEveryStepAndTheDataRequest() throws Exception {
		EngineStLBaseball activity = Engine.start(document("XMLDataProvider", "OAUTH",
				prop("data-location", mBase + "/scores") + prop("oauth-consumer-secret", "cs")
						+ prop("oauth-request-token-url", mBase + "/request_token")
						+ prop("oauth-access-token-url", mBase + "/access_token")
						+ prop("oauth-authorize-url", mBase + "/authorize")
						+ "<submit_values>" + prop("team", "Cardinals") + "</submit_values>"));
		WebView page = authorizationPage();
		// The page holds token "rt" only if the request-token call was signed with the right
		// secret.
		assertEquals(mBase + "/authorize?oauth_token=rt", shadowOf(page).getLastLoadedUrl());

		// the user authorizes: the provider's page redirects to the callback with the verifier
		shadowOf(page).getWebViewClient().onPageStarted(page, mBase + "/callback?oauth_token=rt&oauth_verifier=v3r", null);
		assertEquals("at", await(activity, "at"));
		// "accepted" is returned only when the data request was signed with "ats", carried "at",
		// and sent the submitted team.
		assertEquals("<r>accepted</r>",
				activity.mLoadView.findDataProvider("oauth").getStringProperty("raw-data-response", null));
	}

	@Test
	public void oauth1WithAWrongSecretFails() throws Exception {
		// The secret "not-cs" signs with a different key than the server's, so /request_token
		// answers "rejected" and the test expects the failed action to run.
		EngineStLBaseball activity = Engine.start(document("XMLDataProvider", "OAUTH",
				prop("data-location", mBase + "/scores") + prop("oauth-consumer-secret", "not-cs")
						+ prop("oauth-request-token-url", mBase + "/request_token")
						+ prop("oauth-access-token-url", mBase + "/access_token")
						+ prop("oauth-authorize-url", mBase + "/authorize")));
		assertEquals("failed", await(activity, "failed"));
	}

	@Test
	public void oauth2TradesTheCodeForATokenThatTheDataRequestCarries() throws Exception {
		EngineStLBaseball activity = Engine.start(document("JSONDataProvider", "OAUTH2",
				prop("data-location", mBase + "/me") + prop("oauth-consumer-secret", "cs")
						+ prop("oauth-access-token-url", mBase + "/token")
						+ prop("oauth-authorize-url", mBase + "/authorize?scope=scores")
						+ "<submit_values>" + prop("team", "Cubs") + "</submit_values>"));
		WebView page = authorizationPage();
		// The authorize URL keeps its own "scope" query and has client_id, the encoded
		// redirect_uri and response_type=code appended.
		assertEquals(mBase + "/authorize?scope=scores&client_id=ck&redirect_uri="
				+ URLEncoder.encode(mBase + "/callback", StandardCharsets.UTF_8) + "&response_type=code",
				shadowOf(page).getLastLoadedUrl());

		// The OAuth 2 callback is delivered through shouldOverrideUrlLoading, whereas the OAuth 1
		// test uses onPageStarted.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, mBase + "/callback?code=c0de");
		// /token issues "t0k" only for a POST whose query has the client id, the secret, the code,
		// the grant type and a redirect_uri equal to mBase + "/callback".
		assertEquals("t0k", await(activity, "t0k"));
		assertEquals("{\"me\":\"granted\"}",
				activity.mLoadView.findDataProvider("oauth").getStringProperty("raw-data-response", null));
	}
}
