/*
 * Starts the app on a full-size vertical layout of widgets that depend on the clock, web views,
 * date and time pickers, the media player and the mail composer. Each test checks what the widget
 * sets on its Android view or intent, and the session values its events write. Time moves by real
 * sleeps and Engine.await for the repeating timers, and by the main looper's idleFor for media
 * playback. Callbacks a device would deliver (page loads, picker changes, activity results) are
 * called directly on the widget's view, client or shadow, and Engine.idle runs before the session
 * is read.
 */
package com.dalrilio.viz.widgets;

import static com.dalrilio.viz.Engine.await;
import static com.dalrilio.viz.Engine.prop;
import static com.dalrilio.viz.Engine.session;
import static com.dalrilio.viz.Engine.set;
import static com.dalrilio.viz.Engine.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TimePicker;

import com.dalrilio.viz.Engine;
import com.dalrilio.viz.RFPropertiesImpl;
import com.sydanix.stlbaseball.EngineStLBaseball;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Widgets that rest on the clock, the web view, the pickers, the media player and the mail app. */
@RunWith(RobolectricTestRunner.class)
public class TimeWebAndMediaWidgetsTest {

	/**
	 * Wraps the widgets' markup in a vertical layout with id root and 100% width and height.
	 */
	private static EngineStLBaseball start(String widgets) throws Exception {
		return Engine.start(Engine.view("<VerticalLayout id=\"root\">" + prop("width", "100%") + prop("height", "100%")
				+ "<widgets>" + widgets + "</widgets></VerticalLayout>"));
	}

	@Test
	public void timerFiresRepeatedlyUntilStopped() throws Exception {
		// Each clock tick evaluates the session value times one plus one and stores it back under
		// clock-ticks. The await below checks for a non-empty value before parseInt, because the
		// key is empty until the first tick. The slow timer fires only every 60 s until the faster
		// button modifies its interval.
		EngineStLBaseball activity = start("<Timer id=\"clock\">" + prop("interval-in-seconds", "0.1") + prop("repeat", "YES")
				+ "<actions>" + set("timer-fired", "clock-ticks", "[eval:('\"[session:clock-ticks]\" * 1 + 1')]") + "</actions></Timer>"
				+ "<Button id=\"stop\">" + prop("height", "40") + "<actions><function on=\"touch\">" + prop("widget-id", "clock")
				+ prop("function-name", "stop") + "</function></actions></Button>"
				+ "<Timer id=\"slow\">" + prop("interval-in-seconds", "60") + prop("repeat", "YES")
				+ "<actions>" + set("timer-fired", "slow-ticks", "tick") + "</actions></Timer>"
				+ "<Button id=\"faster\">" + prop("height", "40") + "<actions><modify on=\"touch\">" + prop("widget-id", "slow")
				+ "<values>" + prop("interval-in-seconds", "0.1") + "</values></modify></actions></Button>");
		await(() -> session("clock-ticks").length() > 0 && Integer.parseInt(session("clock-ticks")) >= 2);
		assertTrue(session("clock-ticks"), Integer.parseInt(session("clock-ticks")) >= 2);

		// After stop, a 150 ms sleep lets any tick already due land. The count taken then must
		// stay the same over 400 ms, which is four of the clock's 0.1 s intervals.
		tap(activity, "stop");
		Thread.sleep(150);
		Engine.idle();
		String stopped = session("clock-ticks");
		Thread.sleep(400);
		Engine.idle();
		assertEquals(stopped, session("clock-ticks"));

		// a running timer takes a new interval at once
		tap(activity, "faster");
		await(() -> "tick".equals(session("slow-ticks")));
		assertEquals("tick", session("slow-ticks"));
	}

	@Test
	public void htmlLoadsAUrlOrItsContentAndFiresTheLoadEvents() throws Exception {
		String url = Engine.serve("/news.html", "<html><body>Cards win</body></html>") + "/news.html";
		// news loads a served URL. note renders its escaped html-content inside a generated page
		// whose style uses the color property. help's relative url is loaded from the Android
		// asset folder.
		EngineStLBaseball activity = start("<Html id=\"news\">" + prop("url", url) + prop("width", "100%") + prop("height", "200")
				+ "<actions>" + set("load-started", "news-load", "loading") + set("load-finished", "news-load", "shown [get:news('current-url')]")
				+ "</actions></Html>"
				+ "<Html id=\"note\">" + prop("html-content", "&lt;b&gt;Rain delay&lt;/b&gt;") + prop("color", "#C41E3A")
				+ prop("width", "100%") + prop("height", "100") + "</Html>"
				+ "<Html id=\"help\">" + prop("url", "help/index.html") + prop("width", "100%") + prop("height", "100") + "</Html>");
		WebView news = (WebView) Engine.widget(activity, "news").getView();
		assertEquals(url, shadowOf(news).getLastLoadedUrl());
		assertEquals("file:///android_asset/help/index.html", shadowOf((WebView) Engine.widget(activity, "help").getView()).getLastLoadedUrl());
		// The check covers the end of the generated style rule and the unescaped body passed to
		// loadDataWithBaseURL.
		String note = shadowOf((WebView) Engine.widget(activity, "note").getView()).getLastLoadDataWithBaseURL().data;
		assertTrue(note, note.contains("color: #C41E3A;} </style></head><body><b>Rain delay</b></body></html>"));

		// the web view reports the page load to its client
		WebViewClient client = shadowOf(news).getWebViewClient();
		// onPageStarted fires load-started, and onPageFinished fires load-finished, whose text
		// reads the widget's current-url, the served URL here.
		client.onPageStarted(news, url, null);
		Engine.idle();
		assertEquals("loading", session("news-load"));
		client.onPageFinished(news, url);
		Engine.idle();
		assertEquals("shown " + url, session("news-load"));
	}

	@Test
	public void datePickerShowsItsDateAndFiresSelectedDateChanged() throws Exception {
		// selected-month is one-based while DatePicker months are zero-based: month 4 shows as 3,
		// and a picked month 9 reads back as 10.
		EngineStLBaseball activity = start("<Image id=\"logo\">" + prop("image", "logo.png") + "</Image>"
				+ "<DatePicker id=\"day\">" + prop("selected-day", "5") + prop("selected-month", "4")
				+ prop("selected-year", "2014") + prop("width", "300") + prop("height", "200") + "<actions>"
				+ set("selected-date-changed", "game-day", "[get:day('selected-day')]/[get:day('selected-month')]/[get:day('selected-year')]")
				+ "</actions></DatePicker>");
		DatePicker picker = (DatePicker) Engine.widget(activity, "day").getView();
		// the loaded image lays the view out again, as at start, with the picker in it
		ImageView logo = ((RFImageWidget) Engine.widget(activity, "logo")).getImageView();
		await(() -> logo.getDrawable() != null);
		// 200 is the height property, still in force after the relayout.
		assertEquals(200, picker.getHeight());
		assertEquals(2014, picker.getYear());
		assertEquals(3, picker.getMonth());
		assertEquals(5, picker.getDayOfMonth());

		// a user's pick reaches the picker as a date update
		picker.updateDate(2014, 9, 28);
		Engine.idle();
		assertEquals("28/10/2014", session("game-day"));
	}

	@Test
	public void timePickerShowsItsTimeAndFiresSelectedTimeChanged() throws Exception {
		// twentyfour-hour-mode true gives a 24-hour picker at 18:30. Setting the hour to 19 fires
		// selected-time-changed, which writes hour:minutes.
		EngineStLBaseball activity = start("<TimePicker id=\"time\">" + prop("selected-hour", "18") + prop("selected-minutes", "30")
				+ prop("twentyfour-hour-mode", "true") + "<actions>"
				+ set("selected-time-changed", "first-pitch", "[get:time('selected-hour')]:[get:time('selected-minutes')]")
				+ "</actions></TimePicker>");
		TimePicker picker = (TimePicker) Engine.widget(activity, "time").getView();
		assertEquals(18, picker.getHour());
		assertEquals(30, picker.getMinute());
		assertTrue(picker.is24HourView());

		picker.setHour(19);
		Engine.idle();
		assertEquals("19:30", session("first-pitch"));
	}

	@Test
	public void soundPlaysItsLocationOnLoadAndFiresPlaybackStoppedAtTheEnd() throws Exception {
		// Engine.serve returns the server base, so the path is appended to form the sound's URL.
		String url = Engine.serve("/organ.mp3", "ID3") + "/organ.mp3";
		// what the device's decoder would find in the file: 2 s of sound
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
		EngineStLBaseball activity = start("<Sound id=\"organ\">" + prop("sound-location", url)
				+ "<actions>" + set("playback-stopped", "organ-played", "done") + "</actions></Sound>");
		// The sound starts on load without a play call: right after start the player is STARTED,
		// and playback-stopped has not fired.
		ShadowMediaPlayer player = shadowOf(((RFSoundWidget) Engine.widget(activity, "organ")).getMediaPlayer());
		assertEquals(DataSource.toDataSource(url), player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals("", session("organ-played"));

		// Advancing the main looper 2100 ms, just past the 2000 ms length, lets the shadow
		// complete playback, which fires playback-stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
		assertEquals("done", session("organ-played"));

		// stopped, it plays again
		RFSoundWidget organ = (RFSoundWidget) Engine.widget(activity, "organ");
		// applyFunction calls the widget's functions directly with empty properties; after stop
		// then play and an idle, the player is STARTED again.
		organ.applyFunction("stop", new RFPropertiesImpl());
		organ.applyFunction("play", new RFPropertiesImpl());
		Engine.idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
	}

	@Test
	public void emailOpensTheMailComposerOnLoadWithItsAttachmentAndHearsItsResult() throws Exception {
		EngineStLBaseball activity = start("<Email id=\"mail\">" + prop("to", "fan@example.com") + prop("subject", "Final score")
				+ prop("message-text", "Cards 3, Cubs 2") + prop("file-attachment", "device://logo.png")
				+ prop("file-attachment-mime-type", "image/png")
				+ "<actions><set on=\"send-success\"><values>" + prop("mail-sent", "YES") + "</values></set></actions></Email>");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		// ACTION_SEND_MULTIPLE carries the attachment list in EXTRA_STREAM, and the intent type is
		// the attachment's mime type.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("image/png", mail.getType());
		assertArrayEquals(new String[] { "fan@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Final score", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Cards 3, Cubs 2", mail.getStringExtra(Intent.EXTRA_TEXT));
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, files.size());
		File logo = new File(files.get(0).getPath());
		assertEquals("logo.png", logo.getName());
		assertEquals(activity.getAssets().open("logo.png").readAllBytes().length, logo.length());

		// An OK result from the composer fires send-success; the session is read with no idle, so
		// the set action runs within receiveResult.
		shadowOf(activity).receiveResult(mail, Activity.RESULT_OK, null);
		assertEquals("YES", session("mail-sent"));
	}
}
