/*
 * Starts the app on views that each hold one service widget: a store item, a push-message inbox
 * widget or a social login widget. Instead of tapping, the tests fire action triggers directly
 * with executeMatchingActions, then idle the main looper. Results are read from session values
 * that set actions copy from the widget's properties, from the widget's settings, or from the
 * state of the SDK the widget drives. In the second store test a purchase becomes findable only
 * after the test adds it through IabHelper.addOwnedPurchase.
 */
package com.dalrilio.viz.widgets;

import static com.dalrilio.viz.Engine.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalrilio.viz.Engine;
import com.dalrilio.viz.shortcode.RFSessionShortcode;
import com.dalrilio.viz.util.IabHelper;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SessionState;
import com.sydanix.stlbaseball.EngineStLBaseball;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceWidgetsTest {

	/**
	 * Runs the widget's actions whose trigger matches, then idles so that callbacks posted to the
	 * main thread have run before the test reads results.
	 */
	private static void fire(RFWidget widget, String trigger) {
		widget.executeMatchingActions(trigger);
		Engine.idle();
	}

	/**
	 * Wraps a StoreItem with id store, the given product id and a fixed store-secret in a
	 * full-size vertical layout; triggers is the markup of the item's actions.
	 */
	private static String storeItem(String productId, String triggers) {
		return Engine.view("<VerticalLayout id=\"root\"><property name=\"width\">100%</property>"
				+ "<property name=\"height\">100%</property><widgets>"
				+ "<StoreItem id=\"store\"><property name=\"id\">store</property>"
				+ "<property name=\"product-id\">" + productId + "</property>"
				+ "<property name=\"store-secret\">MIIBIjANBgkq</property><actions>" + triggers
				+ "</actions></StoreItem></widgets></VerticalLayout>");
	}

	/**
	 * Builds an action that, on trigger, calls the named function on the widget with id store.
	 */
	private static String call(String trigger, String function) {
		return "<function on=\"" + trigger + "\"><property name=\"widget-id\">store</property>"
				+ "<property name=\"function-name\">" + function + "</property></function>";
	}

	// On the event, the session value of the event's name becomes the item's is-purchased
	private static String record(String event) {
		// Until the event fires, its key reads as empty, which lets the tests tell an event that
		// never fired from one that fired with NO.
		return "<set on=\"" + event + "\"><values><property name=\"" + event
				+ "\">[get:store('is-purchased')]</property></values></set>";
	}

	@Test
	public void aPurchaseFailsUnpaid() throws Exception {
		// Buying when nothing is paid fires purchase-failure, which records is-purchased as NO,
		// and never fires purchase-success.
		EngineStLBaseball activity = Engine.start(storeItem("com.sydanix.stlbaseball.season",
				call("buy", "purchase") + record("purchase-success") + record("purchase-failure")));
		fire(Engine.widget(activity, "store"), "buy");
		assertEquals("NO", session("purchase-failure"));
		assertEquals("", session("purchase-success"));
		// the failed flow gave back the activity-result slot: a later result buys nothing
		assertNull(activity.mLoadView.mRFObjectRequestingIntentResult);
		// A later OK result handed to the activity must not reach the store item.
		activity.onActivityResult(10001, Activity.RESULT_OK, new Intent());
		Engine.idle();
		assertEquals("", session("purchase-success"));
	}

	@Test
	public void restoreVerifyAndProductInfoFindOnlyATestsOwnPurchase() throws Exception {
		String sku = "com.sydanix.stlbaseball.owned";
		EngineStLBaseball activity = Engine.start(storeItem(sku, call("restore", "restore-purchases")
				+ call("verify", "verify-purchase") + call("info", "get-product-info")
				+ record("restore-purchases-success") + record("verify-purchase-success")
				+ record("get-product-info-success") + record("get-product-info-failure")));
		RFWidget store = Engine.widget(activity, "store");
		// Before any purchase is added, restore leaves restore-purchases-success unset but does
		// fire get-product-info-failure, with is-purchased NO.
		fire(store, "restore");
		assertEquals("", session("restore-purchases-success"));
		assertEquals("NO", session("get-product-info-failure"));

		// the stand-in has no product catalogue: the info query finds the test's purchase but no details
		IabHelper.addOwnedPurchase(sku);
		// Once the purchase is owned, info still fails but now records YES, and verify succeeds
		// with YES.
		fire(store, "info");
		assertEquals("YES", session("get-product-info-failure"));
		assertEquals("", session("get-product-info-success"));
		fire(store, "verify");
		assertEquals("YES", session("verify-purchase-success"));
	}

	/**
	 * Like call, but for the widget with id ua. When id is given it is passed as the id value;
	 * when it is null, no values element is added.
	 */
	private static String uaCall(String trigger, String function, String id) {
		return "<function on=\"" + trigger + "\"><property name=\"widget-id\">ua</property>"
				+ "<property name=\"function-name\">" + function + "</property>"
				+ (id == null ? "" : "<values><property name=\"id\">" + id + "</property></values>") + "</function>";
	}

	@Test
	public void richPushInboxMessagesReachTheWidget() throws Exception {
		// Two set actions expose the inbox counts: updated-messages writes unread/read, and
		// unread-messages writes the unread count alone.
		EngineStLBaseball activity = Engine.start(Engine.view("<VerticalLayout id=\"root\"><widgets>"
				+ "<UrbanAirshipRichPush id=\"ua\"><property name=\"id\">ua</property><actions>"
				+ uaCall("login", "login", null) + uaCall("list", "get-messages", null)
				+ uaCall("read", "mark-message-read", "m1") + uaCall("unread", "mark-message-unread", "m1")
				+ uaCall("open", "get-message-by-id", "m2") + uaCall("delete", "delete-message-by-id", "m1")
				+ "<set on=\"updated-messages\"><values><property name=\"ua-updated\">"
				+ "[get:ua('unread-message-count')]/[get:ua('read-message-count')]</property></values></set>"
				+ "<set on=\"unread-messages\"><values><property name=\"ua-unread\">"
				+ "[get:ua('unread-message-count')]</property></values></set>"
				+ "</actions></UrbanAirshipRichPush></widgets></VerticalLayout>"));
		RFWidget ua = Engine.widget(activity, "ua");
		fire(ua, "login");
		// After login the messages are added straight to the SDK inbox: m1 unread and m2 read give
		// 1/1 and 1 once the updates are handled.
		RichPushInbox inbox = RichPushManager.shared().getRichPushUser().getInbox();
		inbox.addMessage(new JSONObject("{\"message_id\":\"m1\",\"message_url\":\"https://m/1\",\"unread\":true}"));
		inbox.addMessage(new JSONObject("{\"message_id\":\"m2\",\"message_url\":\"https://m/2\",\"unread\":false}"));
		Engine.idle();
		assertEquals("1/1", session("ua-updated"));
		assertEquals("1", session("ua-unread"));

		fire(ua, "list");
		// get-messages stores the ids as JSON in the message-ids setting, here in the order they
		// were added.
		assertEquals("{\"messages\":[\"m1\",\"m2\"]}", ua.findSetting("message-ids").mValue);
		fire(ua, "open");
		// get-message-by-id puts that message's URL in current-url.
		assertEquals("https://m/2", ua.findSetting("current-url").mValue);
		// unread-messages fires only while some message is unread
		RFSessionShortcode.putSessionValue("ua-unread", "");
		// With the key cleared, marking m1 read leaves 0 unread of 2, and unread-messages does not
		// fire.
		fire(ua, "read");
		assertEquals("0/2", session("ua-updated"));
		assertEquals("", session("ua-unread"));
		// Marking m1 unread again gives 1/1 and fires unread-messages; deleting m1 leaves only the
		// read m2, so 0/1.
		fire(ua, "unread");
		assertEquals("1/1", session("ua-updated"));
		assertEquals("1", session("ua-unread"));
		fire(ua, "delete");
		assertEquals("0/1", session("ua-updated"));
	}

	@Test
	public void facebookLoginOpensASessionRequest() throws Exception {
		EngineStLBaseball activity = Engine.start(Engine.view("<VerticalLayout id=\"root\"><widgets>"
				+ "<Facebook id=\"fb\"><property name=\"id\">fb</property><actions>"
				+ "<function on=\"go\"><property name=\"widget-id\">fb</property>"
				+ "<property name=\"function-name\">login</property></function>"
				+ "</actions></Facebook></widgets></VerticalLayout>"));
		// Login starts the SDK's login activity and leaves the active session OPENING.
		fire(Engine.widget(activity, "fb"), "go");
		// no network: the SDK's login activity is asked for, with the manifest's app id
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(SessionState.OPENING, Session.getActiveSession().getState());
		// its cancelled result comes back through LoadView and UiLifecycleHelper to the session
		shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
		Engine.idle();
		// A cancelled login ends the session in CLOSED_LOGIN_FAILED.
		assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());
	}
}
