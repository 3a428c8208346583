/*
 * Starts the app on RFML views built around one device or outside-library widget, then drives that
 * widget with taps, Robolectric shadows of the media player, package manager and started
 * activities, and a small content provider. It checks what the widget shows or which activity it
 * starts. Most tests read their outcome from a session value that the widget's own set action
 * writes when an event fires, so a wrong or missing event shows up as a wrong or empty value.
 * Results of started activities are handed back with receiveResult, then Engine.idle runs the main
 * looper so the widget's handlers finish before the session is read. The nested provider serves
 * the gallery test one image file, through a static field the test fills before registering it.
 */
package com.dalrilio.viz.widgets;

import static com.dalrilio.viz.Engine.prop;
import static com.dalrilio.viz.Engine.session;
import static com.dalrilio.viz.Engine.set;
import static com.dalrilio.viz.Engine.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;

import com.aviary.android.feather.FeatherActivity;
import com.dalrilio.viz.Engine;
import com.dalrilio.viz.views.RFAdView;
import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.sydanix.stlbaseball.EngineStLBaseball;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The widgets on devices and outside SDKs (stood in), built from RFML in the started app. */
@RunWith(RobolectricTestRunner.class)
public class DeviceWidgetsTest {

	/** A button that calls the function of the widget on a tap. */
	private static String button(String id, String target, String function) {
		// Builds the markup for a 100x40 button labelled with its own id, whose touch action calls
		// function on the widget whose id is target; the function element carries no values
		// element.
		return "<Button id=\"" + id + "\">" + prop("text", id) + prop("width", "100") + prop("height", "40")
				+ "<actions><function on=\"touch\">" + prop("widget-id", target) + prop("function-name", function)
				+ "</function></actions></Button>";
	}

	@Test
	public void anAdWidgetAsksAdMobForAnAdAndFiresAdFailedLoadWhenNoneComes() throws Exception {
		// The ad-failed-load action writes none under the session key ad. The assertions show that
		// the view is an RFAdView on screen and that this event has already fired by the time
		// start returns, with no idle needed.
		EngineStLBaseball activity = Engine.start(Engine.view("<Ad id=\"ad\">" + prop("ad-unit-id", "a14ad-unit")
				+ prop("ad-size", "iab-banner") + prop("width", "100%") + prop("height", "50")
				+ "<actions>" + set("ad-failed-load", "ad", "none") + "</actions></Ad>"));
		View view = Engine.widget(activity, "ad").getView();
		assertTrue(view instanceof RFAdView);
		assertTrue(view.isShown());
		assertEquals("none", session("ad"));
	}

	@Test
	public void anActivityIndicatorSpinsWhileVisible() throws Exception {
		// The done button's modify action sets the spinner's visible property to NO, and the test
		// expects that to hide the view.
		EngineStLBaseball activity = Engine.start(Engine.view("<ActivityIndicator id=\"spinner\">" + prop("width", "40")
				+ prop("height", "40") + "</ActivityIndicator>"
				+ "<Button id=\"done\">" + prop("text", "done") + prop("width", "100") + prop("height", "40")
				+ "<actions><modify on=\"touch\">" + prop("widget-id", "spinner") + "<values>" + prop("visible", "NO")
				+ "</values></modify></actions></Button>"));
		ProgressBar spinner = (ProgressBar) Engine.widget(activity, "spinner").getView();
		// Indeterminate is the mode in which a progress bar spins without a progress value.
		assertTrue(spinner.isIndeterminate());
		assertTrue(spinner.isShown());
		tap(Engine.widget(activity, "done").getView());
		assertFalse(spinner.isShown());
	}

	@Test
	public void anApptentiveWidgetHasNoViewAndTakesTheCommonFunctions() throws Exception {
		// The button calls the common raise-event function with event-name asked. The feedback
		// widget's own set action on that event then writes asked to the session, which shows that
		// a widget without a view still runs its actions.
		EngineStLBaseball activity = Engine.start(Engine.view("<Apptentive id=\"feedback\"><actions>"
				+ set("asked", "feedback", "asked") + "</actions></Apptentive>"
				+ "<Button id=\"ask\">" + prop("text", "ask") + prop("width", "100") + prop("height", "40")
				+ "<actions><function on=\"touch\">" + prop("widget-id", "feedback") + prop("function-name", "raise-event")
				+ "<values>" + prop("event-name", "asked") + "</values></function></actions></Button>"));
		// The widget builds no Android view at all.
		assertNull(Engine.widget(activity, "feedback").getView());
		tap(Engine.widget(activity, "ask").getView());
		assertEquals("asked", session("feedback"));
	}

	@Test
	public void aPdfFailsToOpenWithoutRadaeesLicence() throws Exception {
		// A minimal one-page PDF is written to a temp file so that the widget opens a real local
		// file through a file URL.
		File pdf = File.createTempFile("guide", ".pdf");
		try (FileOutputStream out = new FileOutputStream(pdf)) {
			out.write(("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
					+ "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").getBytes("US-ASCII"));
		}
		// With the licence properties given here the widget fails to open the document. The failed
		// action's text reads number-of-pages from the widget, which is 0 for a document that
		// never opened, and the success action's value must not appear.
		Engine.start(Engine.view("<PDF id=\"pdf\">" + prop("pdf-location", "file://" + pdf.getPath())
				+ prop("company-name", "Sydanix") + prop("email-address", "dev@sydanix.example") + prop("serial-number", "ABCD-1234")
				+ prop("width", "100%") + prop("height", "300") + "<actions>" + set("success", "pdf", "opened")
				+ set("failed", "pdf", "failed, pages: [get:pdf('number-of-pages')]") + "</actions></PDF>"));
		assertEquals("failed, pages: 0", session("pdf"));
	}

	@Test
	public void aMoviePlaysItsSourceAndReportsPlaybackAndPause() throws Exception {
		// Engine.serve hosts an empty body at the path and returns the server base, and the path
		// is appended to it. The MediaInfo gives the shadow player a 60000 ms duration and no
		// preparation delay for this data source.
		String url = Engine.serve("/clip.mp4", "") + "/clip.mp4";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		EngineStLBaseball activity = Engine.start(Engine.view("<Movie id=\"movie\">" + prop("movie-location", url)
				+ prop("auto-play", "YES") + prop("width", "320") + prop("height", "180") + "<actions>"
				+ set("playback-started", "movie", "playing") + set("playback-paused", "movie", "paused") + "</actions></Movie>"
				+ button("pause", "movie", "toggle-pause")));
		// Engine.idle lets the auto-play start run, and after it playback-started has written
		// playing.
		MediaPlayer player = ((RFMovieWidget) Engine.widget(activity, "movie")).getMediaPlayer();
		Engine.idle();
		assertTrue(player.isPlaying());
		assertEquals("playing", session("movie"));
		// On a playing movie, toggle-pause pauses the player and fires playback-paused.
		tap(Engine.widget(activity, "pause").getView());
		assertFalse(player.isPlaying());
		assertEquals("paused", session("movie"));
	}

	@Test
	public void aMovieThatCannotBeLoadedFiresError() throws Exception {
		String url = Engine.serve("/gone.mp4", "") + "/gone.mp4";
		// addException makes the shadow player throw this IOException when given the URL, and the
		// widget reports that as its error event. The set action writes to a separate key,
		// movie-error.
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("no such movie"));
		Engine.start(Engine.view("<Movie id=\"movie\">" + prop("movie-location", url) + prop("auto-play", "YES")
				+ prop("width", "320") + prop("height", "180") + "<actions>" + set("error", "movie-error", "error")
				+ "</actions></Movie>"));
		assertEquals("error", session("movie-error"));
	}

	@Test
	public void aYouTubeLinkOpensTheYouTubePlayer() throws Exception {
		// A YouTube watch URL does not go to the media player: play starts the standalone player
		// activity, with the value of the v query parameter as video_id.
		EngineStLBaseball activity = Engine.start(Engine.view("<Movie id=\"movie\">"
				+ prop("movie-location", "https://www.youtube.com/watch?v=dQw4w9WgXcQ") + prop("width", "320") + prop("height", "180")
				+ "</Movie>" + button("play", "movie", "play")));
		tap(Engine.widget(activity, "play").getView());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.google.android.youtube.api.StandalonePlayerActivity.START", intent.getAction());
		assertEquals("dQw4w9WgXcQ", intent.getStringExtra("video_id"));
	}

	@Test
	public void aCodeScannerReportsTheScannedCodeAndACancel() throws Exception {
		// The detection text joins code-type and code-data with a space, and a cancelled scan
		// writes cancelled under the same key, scan.
		EngineStLBaseball activity = Engine.start(Engine.view("<CodeScanner id=\"scanner\"><actions>"
				+ set("scanner-detection", "scan", "[get:scanner('code-type')] [get:scanner('code-data')]")
				+ set("scanner-cancelled", "scan", "cancelled") + "</actions></CodeScanner>"
				+ button("scan", "scanner", "start-scanner")));
		View scan = Engine.widget(activity, "scan").getView();

		// Without the camera feature, the tap shows a toast and starts no activity.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		tap(scan);
		assertEquals("Rear Facing Camera Unavailable", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// With a camera the scanner activity starts. Its OK result carries SCAN_RESULT and
		// SCAN_RESULT_TYPE, and type 13 comes back through code-type as EAN-13.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		tap(scan);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ZBarScannerActivity.class.getName(), intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "0036000291452").putExtra("SCAN_RESULT_TYPE", 13));
		Engine.idle();
		assertEquals("EAN-13 0036000291452", session("scan"));

		// A second scan answered with RESULT_CANCELED and no data fires scanner-cancelled.
		tap(scan);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		Engine.idle();
		assertEquals("cancelled", session("scan"));
	}

	@Test
	public void aMediaPickerTakesAPhotoWithTheCameraOrIsCancelled() throws Exception {
		// With media-source set to camera, show-media-picker captures a photo. media-ready writes
		// media-path followed by the returned width and height, joined by x.
		EngineStLBaseball activity = Engine.start(Engine.view("<MediaPicker id=\"picker\">" + prop("media-source", "camera")
				+ "<actions>" + set("media-ready", "photo",
						"[get:picker('media-path')] [get:picker('returned-photo-width')]x[get:picker('returned-photo-height')]")
				+ set("media-picker-canceled", "photo", "cancelled")
				+ "</actions></MediaPicker>" + button("shoot", "picker", "show-media-picker")));
		View shoot = Engine.widget(activity, "shoot").getView();
		// A cancelled capture fires media-picker-canceled.
		tap(shoot);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		Engine.idle();
		assertEquals("cancelled", session("photo"));

		tap(shoot);
		// The capture intent names the file to write in EXTRA_OUTPUT. The test writes a 40x30 PNG
		// there itself and then sends an OK result with no data, so the widget reads the photo
		// from that path, and media-path equals the output URI.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
		Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
		Engine.idle();
		assertEquals(output + " 40x30", session("photo"));
	}

	@Test
	public void aMediaPickerPicksAPhotoFromTheGallery() throws Exception {
		// The provider's static image must be set before Robolectric registers the provider under
		// the media authority, because query and openFile read that field.
		Gallery.image = File.createTempFile("team", ".png");
		try (FileOutputStream out = new FileOutputStream(Gallery.image)) {
			Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Robolectric.setupContentProvider(Gallery.class, "media");
		EngineStLBaseball activity = Engine.start(Engine.view("<MediaPicker id=\"picker\"><actions>"
				+ set("media-ready", "picked",
						"[get:picker('media-path')] [get:picker('returned-photo-width')]x[get:picker('returned-photo-height')]")
				+ "</actions></MediaPicker>" + button("pick", "picker", "show-media-picker")));
		tap(Engine.widget(activity, "pick").getView());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Without media-source, show-media-picker asks for any image type with ACTION_PICK.
		assertEquals(Intent.ACTION_PICK, intent.getAction());
		assertEquals("image/*", intent.getType());
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Engine.idle();
		assertEquals("file://" + Gallery.image.getPath() + " 24x16", session("picked"));
	}

	@Test
	public void theImageEditorReportsSuccessAndFailure() throws Exception {
		// show-image-editor takes image-to-edit as a value and starts the editor activity with it
		// as the intent data. An OK result fires image-editing-success, and a cancelled one fires
		// image-editing-failed.
		EngineStLBaseball activity = Engine.start(Engine.view("<MediaPicker id=\"picker\"><actions>"
				+ set("image-editing-success", "edit", "edited") + set("image-editing-failed", "edit", "failed")
				+ "</actions></MediaPicker>"
				+ "<Button id=\"edit\">" + prop("text", "edit") + prop("width", "100") + prop("height", "40")
				+ "<actions><function on=\"touch\">" + prop("widget-id", "picker") + prop("function-name", "show-image-editor")
				+ "<values>" + prop("image-to-edit", "file:///sdcard/team.jpg") + "</values></function></actions></Button>"));
		View edit = Engine.widget(activity, "edit").getView();
		tap(edit);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(FeatherActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Uri.parse("file:///sdcard/team.jpg"), intent.getData());
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
		Engine.idle();
		assertEquals("edited", session("edit"));

		tap(edit);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		Engine.idle();
		assertEquals("failed", session("edit"));
	}

	/** The media store's images as the gallery returns them: content URIs of files (column _data). */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by the test before the provider is registered; query and openFile both read it, so
		 * it must be non-null by the first query.
		 */
		static File image;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Returns one row whatever the URI, projection, selection or order, holding the
			// image's path in the _data column, so every content URI resolves to this one file.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { image.getPath() });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens the same file read-only, whatever the URI and mode.
			return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI reports PNG.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not supported: insert returns null, and delete and update report zero
			// rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
