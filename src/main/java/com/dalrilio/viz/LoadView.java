/*
 * Hosts the RFML engine inside an Android activity. Each activity holds one LoadView and forwards
 * its lifecycle callbacks to it; onCreate pushes the LoadView on a process-wide view stack, and
 * destroy, back or a map relaunch removes it. The current view is the one at the top of that
 * stack. Loading picks the document source, parses on the calling thread and hands the finished
 * parser to the UI thread, while static flags and the parse wait object tell other threads when
 * the page is ready. Actions report their start and end through a per-instance counter, and
 * widgets that ask for a refresh are queued and laid out together once the counter is back to zero
 * and no parse is running. Display size, orientation and app identity are static, so every
 * activity of the process shares them.
 */
package com.dalrilio.viz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dalrilio.viz.actions.RFLogAction;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.handlers.DownloadAppHandler;
import com.dalrilio.viz.handlers.RFMLActivityHandler;
import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.interfaces.RFIntentResultRequestInterface;
import com.dalrilio.viz.interfaces.RFObjectMethod;
import com.dalrilio.viz.listeners.OnDialogDismissListener;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.parser.RFMLParser;
import com.dalrilio.viz.shortcode.RFSessionShortcode;
import com.dalrilio.viz.shortcode.SessionTargets;
import com.dalrilio.viz.social.FacebookUtil;
import com.dalrilio.viz.track.TrackerUtil;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.CGRect;
import com.dalrilio.viz.widgets.RFEmailWidget;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFTextInputWidget;
import com.dalrilio.viz.widgets.RFUserWidget;
import com.dalrilio.viz.widgets.RFWidget;
import com.facebook.Session;
import com.facebook.SessionState;

import java.io.InputStream;
import java.io.StringReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.InputSource;

/**
 * LoadView drives the engine for one hosting activity: it loads the RFML document of the activity's
 * view (asset, URL or app code), builds the widget tree, and handles the activity's lifecycle, the
 * view stack, menus, dialogs, the action-refresh cycle and the walks over the object tree.
 * The view stack, display facts and app identity are shared by all activities of the process.
 */
public class LoadView
{
	public static final String TAG_TIME = "RFTime";
	protected static final String TAG = "LoadView";
	protected static final int ACTIVITY_INDICATOR_DIALOG = 1;
	/**
	 * Matches an opening RFMapWidget or Map tag followed by whitespace, a slash or '>', so a
	 * longer tag name such as MapMarker does not match. shouldRestartMapActivity runs it over the
	 * raw document text.
	 */
	protected static final Pattern MAP_WIDGET = Pattern.compile("<(RFMapWidget|Map)[\\s/>]");

	/**
	 * Set by the google-analytics-id property. onStart and onStop start and stop the tracker only
	 * while this is non-null.
	 */
	public static String mGAAPIKey = null;
	public static String mFlurryAPIKey = null;
	/**
	 * Menu shared by every activity. createMenu and onOptionsItemSelected do nothing while it is
	 * null.
	 */
	public static RFMLMenu sMenu = null;
	public static boolean mfReplaceMenuAfterNav = true;

	// process-wide state
	protected static Application sApplication;
	/**
	 * Activities in creation order, newest last. Every access in this class locks on the list
	 * itself, because loads, pops and map relaunches run off the UI thread.
	 */
	protected static final List<LoadView> sViewStack = new ArrayList<LoadView>();
	/**
	 * Copy-on-write, so parseDocument can remove entries while looping over the list, and callers
	 * of getAppDataProviders can iterate it without a lock.
	 */
	protected static final List<RFDataProvider> sAppDataProviders = new CopyOnWriteArrayList<RFDataProvider>();
	protected static Class<?> sActivityClass;
	protected static Class<?> sMapActivityClass;
	protected static String sAppCode;
	protected static String sAppKey;
	protected static String sConversionId;
	protected static boolean sfAllowCaching = true;
	protected static boolean sfChangingViews = false;
	/**
	 * Volatile because the parsing thread sets it while refresh code and waiters on
	 * sParseWaitObject read it from other threads.
	 */
	protected static volatile boolean sfInParseView = false;
	protected static volatile boolean sfPageLoaded = false;
	/**
	 * Threads that need the page wait on this. parseDocument notifies it, with sfPageLoaded set to
	 * true, when a parse fails.
	 */
	protected static final Object sParseWaitObject = new Object();
	/**
	 * Notified each time the action-refresh count of any LoadView reaches 0.
	 */
	protected static final Object sActionWaitObject = new Object();
	protected static String sXMLDumpFile = null;
	protected static boolean sfDumpAllXml = false;
	protected static boolean sfEvalXMLShortcodes = false;
	/**
	 * Starts as the full display size from readDisplay and is replaced by the content area's size
	 * once that area is laid out. preserveAspect divides by the width, so it is used only when
	 * both values are positive.
	 */
	protected static volatile int sDisplayWidth;
	protected static volatile int sDisplayHeight;
	protected static volatile boolean sfLandscape;
	protected static boolean sfTablet;
	/**
	 * Unbounded pool for runHandler: each message runs on an idle worker or on a new one.
	 */
	protected static final ExecutorService sHandlerExecutor = Executors.newCachedThreadPool();

	// per-activity state
	public boolean mfNeedsToCheckForSwipes = false;
	/**
	 * Gets the next onActivityResult. Only one request can be pending, because requestIntentResult
	 * overwrites this field.
	 */
	public RFIntentResultRequestInterface mRFObjectRequestingIntentResult;
	protected Activity mActivity;
	protected RFMLView mRFMLView;
	protected RFWidget mMainWidget;
	protected RFSandbox mSandbox;
	/**
	 * Number of actions under way in this activity. Queued refreshes wait until it is 0. Guarded
	 * by this instance's lock.
	 */
	protected int mActionRefreshCount = 0;
	/**
	 * Widgets waiting for a layout pass, without duplicates. Guarded by this instance's lock.
	 */
	protected final List<RFWidget> mRefreshWidgets = new ArrayList<RFWidget>();
	protected final Map<String, SessionTargets> mSessionTargets = new HashMap<String, SessionTargets>();
	/**
	 * Armed by onCreate and by configuration changes, and cleared by the first non-empty layout of
	 * the content area, so the content size is read once per such event.
	 */
	protected boolean mfMeasureContent = false;
	/**
	 * True from onResume until onPause. It lets a document that finishes building later fire its
	 * 'appeared' actions itself.
	 */
	protected boolean mfResumed = false;

	public LoadView()
	{
	}

	// ---Activity lifecycle---

	public void onCreate(Activity activity, Class<?> activityClass, Class<?> mapActivityClass, Bundle savedInstanceState, String appXmlFile, String appXmlRoot)
	{
		mActivity = activity;
		sActivityClass = activityClass;
		sMapActivityClass = mapActivityClass;

		// a new application object means a new process: start over with the global services
		if (sApplication != activity.getApplication())
		{
			sApplication = activity.getApplication();
			synchronized (sViewStack) {
				sViewStack.clear();
			}
			sAppDataProviders.clear();
			Config.init(activity);
		}

		FacebookUtil.onCreate(activity, savedInstanceState, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception)
			{
				FacebookUtil.onSessionStateChanged(session, state, exception);
			}
		});

		// Takes the full-display metrics first. The layout listener below narrows them to the
		// content area once it has a size.
		readDisplay(activity);

		// Extras set by a launching intent, such as the one from startMapActivity, override the
		// app's default file and root. The view index defaults to 0.
		Intent intent = activity.getIntent();
		String file = intent.getStringExtra("rfml-file");
		String root = intent.getStringExtra("rfml-root");
		RFMLView view = new RFMLView(file != null ? file : appXmlFile, root != null ? root : appXmlRoot,
				intent.getStringExtra("auth-username"), intent.getStringExtra("auth-password"),
				intent.getIntExtra("rfml-view-index", 0));
		view.setFormValues(intent.getStringArrayListExtra("formValueIDs"), intent.getStringArrayListExtra("formValueValues"));
		// A recreated activity restores its saved view state on top of what the intent gave.
		if (savedInstanceState != null)
			view.restoreInstanceState(savedInstanceState);
		mRFMLView = view;
		// Pushed before loading so that getCurrentView, which applyProperty and the dialog helpers
		// use during the parse, returns this view.
		synchronized (sViewStack) {
			sViewStack.add(this);
		}

		// A fresh sandbox and no main widget until the parser builds one. setMainWidget(null) also
		// empties any queued refresh widgets.
		setSandbox(new RFSandbox());
		setMainWidget(null);

		// the content area is known once the window is laid out; rescale to it then
		mfMeasureContent = true;
		activity.findViewById(android.R.id.content).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(final View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				int width = right - left;
				int height = bottom - top;
				// Zero-sized passes are ignored and leave the flag set. For example, a first pass
				// of 0x0 keeps mfMeasureContent true, and a later 1080x1700 pass is the one that
				// stores the size.
				if (mfMeasureContent && width > 0 && height > 0)
				{
					mfMeasureContent = false;
					// Only a size that differs from the stored one rescales. displayChanged is
					// posted, so it runs after the current layout pass instead of inside it.
					if (width != sDisplayWidth || height != sDisplayHeight)
					{
						sDisplayWidth = width;
						sDisplayHeight = height;
						v.post(new Runnable() {
							public void run() { displayChanged(false); }
						});
					}
				}
			}
		});

		// A load failure is logged and shown as a toast instead of being thrown, so the activity
		// still comes up.
		loadOrShowFailure(activity, view);
	}

	public void onPause(Activity activity)
	{
		mfResumed = false;
		// Session values and save-value text inputs go to the database here, before the paused
		// activity can be killed.
		RFSessionShortcode.saveToDatabase();
		saveTextEntries();
		FacebookUtil.onPause(activity);
		if (Config.getLocationService() != null)
			Config.getLocationService().pause();
	}

	public void onResume(Activity activity)
	{
		FacebookUtil.onResume(activity);
		if (Config.getLocationService() != null)
			Config.getLocationService().resume();
		if (sConversionId != null)
			TrackerUtil.conversionOnResume(activity, sConversionId);
		// Set before the 'appeared' actions, so a document that is already built fires them here.
		// A document still loading fires them from parseDocument instead.
		mfResumed = true;
		if (getMainWidget() != null)
			getMainWidget().executeMatchingActions("appeared");
	}

	public void onStart(Activity activity)
	{
		if (mGAAPIKey != null)
			TrackerUtil.initTracker(activity, mGAAPIKey);
	}

	public void onStop(Activity activity)
	{
		// Bitmaps are released while the activity is hidden, and onRestart restores them.
		if (getMainWidget() != null)
			getMainWidget().recycleBitmap();
		if (mGAAPIKey != null)
			TrackerUtil.stopTracker(activity);
	}

	public void onRestart(Activity activity)
	{
		if (getMainWidget() != null)
			getMainWidget().restoreBitmap();
	}

	public void onDestroy(Activity activity)
	{
		if (getMainWidget() != null)
			getMainWidget().destroy();
		FacebookUtil.onDestroy(activity);
		// Removed from the stack before the check, so isEmpty is true only when the last activity
		// goes, and only then is the app end logged.
		removeFromViewStack();
		if (isEmpty())
			RFLogAction.logRemote(activity, "app.ended");
	}

	public void onBackPressed(Activity activity)
	{
		// Leaves the stack at once. The activity itself finishes later on the UI thread.
		popToPreviousRFMLView(activity);
	}

	public void onUserLeaveHint(Activity activity)
	{
		RFLogAction.logRemote(activity, "app.background");
	}

	public void onSaveInstanceState(Activity activity, Bundle outState)
	{
		mRFMLView.saveInstanceState(outState);
		FacebookUtil.onSaveInstanceState(activity, outState);
	}

	public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState)
	{
		mRFMLView.restoreInstanceState(savedInstanceState);
	}

	public void onActivityResult(Activity activity, final int requestCode, final int resultCode, final Intent data)
	{
		// cleared first: the requester may ask for the next result from its callback
		RFIntentResultRequestInterface requester = mRFObjectRequestingIntentResult;
		mRFObjectRequestingIntentResult = null;
		if (requester != null)
		{
			// Only RESULT_OK counts as success. RESULT_CANCELED and any other code go to
			// intentRequestCancelled.
			if (resultCode == Activity.RESULT_OK)
				requester.intentRequestSucceeded(data, requestCode, resultCode);
			else
				requester.intentRequestCancelled(data, requestCode, resultCode);
		}
		else if (getMainWidget() != null)
		{
			// the email composer is started without a requester: its widgets take the result
			applyMethodRecursivelyToWidgets(getMainWidget(), new RFObjectMethod() {
				public void run(RFObject rfObject)
				{
					if (rfObject instanceof RFEmailWidget)
						((RFEmailWidget) rfObject).handleActivityResult(requestCode, resultCode, data);
				}
			});
		}
		// Facebook sees every result, whether or not a requester or an email widget handled it.
		FacebookUtil.onActivityResult(activity, requestCode, resultCode, data);
	}

	public void onConfigurationChanged(Activity activity, Configuration newConfig)
	{
		readDisplay(activity);
		// Orientation is set again from newConfig, over the value readDisplay just read from the
		// resources.
		sfLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Rearms the content-size listener, which may post a second displayChanged once the new
		// layout has its size. The call below rescales right away and evaluates properties again.
		mfMeasureContent = true;
		displayChanged(true);
	}

	// ---Menu and dialogs---

	public static boolean createMenu(Menu menu)
	{
		try {
			// Returns false when no menu is set, when the menu adds nothing, or when its XPath
			// fails.
			return sMenu != null && sMenu.createMenu(menu);
		}
		catch (XPathExpressionException e) {
			Utility.LogException(TAG, e);
			return false;
		}
	}

	/**
	 * The item id is the index of a view in the menu's document; that view replaces the current one.
	 */
	public static boolean onOptionsItemSelected(Activity activity, MenuItem item)
	{
		if (sMenu == null || sMenu.getViewPath() == null)
			return false;
		// The activity must implement RFActivityInterface for this cast to work.
		LoadView loadView = ((RFActivityInterface) activity).getLoadView();
		RFMLView view = loadView.mRFMLView;
		view.setPathAndRoot(sMenu.getViewPath(), sMenu.getRootPath());
		view.mViewIndex = item.getItemId();
		// Resets the action count and drops the old widget tree, then loads the menu's document
		// into this same activity instead of starting a new one.
		loadView.initRefresh("menu");
		loadView.oldScreenStuff(activity);
		loadView.loadOrShowFailure(activity, view);
		return true;
	}

	public static Dialog onCreateDialog(Activity activity, int id)
	{
		// Only the loading indicator is built here. Every other id gives null.
		if (id != ACTIVITY_INDICATOR_DIALOG)
			return null;
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(R.string.loading));
		dialog.setIndeterminate(true);
		dialog.setOnDismissListener(new OnDialogDismissListener());
		// The current view keeps the dialog under its id, so it can be dismissed later.
		getCurrentView().setDialogID(id, dialog);
		return dialog;
	}

	public static void showDialog(final Activity activity, final int id)
	{
		// Posted to the UI thread, so worker threads may call it. The current view's id
		// bookkeeping decides whether the dialog is shown.
		activity.runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			public void run()
			{
				if (getCurrentView().addDialogId(id))
					activity.showDialog(id);
			}
		});
	}

	public static void removeDialog(final Activity activity, final int id)
	{
		// Posted like showDialog. The dialog is removed only when the current view still records
		// the id.
		activity.runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			public void run()
			{
				if (getCurrentView().removeDialogId(id))
					activity.removeDialog(id);
			}
		});
	}

	public static void showAlert(final Activity activity, final String title, final String message)
	{
		activity.runOnUiThread(new Runnable() {
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				// With a null title the alert has only the message and an OK button, which just
				// closes it.
				if (title != null)
					builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok, null);
				builder.create().show();
			}
		});
	}

	public void requestIntentResult(Intent intent, RFIntentResultRequestInterface requester, int requestCode)
	{
		// Set before starting the activity so onActivityResult finds it. It replaces any requester
		// that is still waiting.
		mRFObjectRequestingIntentResult = requester;
		mActivity.startActivityForResult(intent, requestCode);
	}

	public static void onLowMemory(final Activity activity)
	{
		Log.w(TAG, "low memory");
		System.gc();
		// The toast is posted to the UI thread, so this may be called from any thread.
		activity.runOnUiThread(new Runnable() {
			public void run()
			{
				Toast.makeText(activity, R.string.low_memory_warning, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Runs the message against the actual handler on a worker thread: the handlers do blocking work
	 * (downloads, decoding) and post their UI work themselves.
	 */
	public static void runHandler(final Handler actualHandler, Message msg)
	{
		// Message.obtain(msg) makes a copy, because the caller may recycle its message before the
		// worker runs.
		final Message copy = Message.obtain(msg);
		sHandlerExecutor.execute(new Runnable() {
			public void run()
			{
				// the handlers may create toasts, which need a looper on the calling thread
				if (Looper.myLooper() == null)
					Looper.prepare();
				try {
					actualHandler.handleMessage(copy);
				}
				catch (Exception e) {
					// A failing handler is only logged. Nothing is reported back to the sender of
					// the message.
					Utility.LogException(TAG, e);
				}
			}
		});
	}

	// ---Application identity and switches---

	public static boolean isEmpty()
	{
		return viewStackDepth() == 0;
	}

	public static void setAllowCaching(boolean fAllow)
	{
		sfAllowCaching = fAllow;
	}

	public static void setAppCode(String appCode)
	{
		sAppCode = appCode;
	}

	public static String getAppCode()
	{
		return sAppCode;
	}

	public static void setAppKey(String appKey)
	{
		sAppKey = appKey;
	}

	public static String getAppKey()
	{
		return sAppKey;
	}

	/**
	 * Keeps the cookies of the app's server sessions between requests (HttpURLConnection uses the
	 * default CookieHandler), or drops them.
	 */
	public static void persistCookies(boolean fPersist)
	{
		// When asked to persist again, an existing CookieManager is kept along with its cookies.
		// The null store argument makes CookieManager use its default in-memory store.
		if (!fPersist)
			CookieHandler.setDefault(null);
		else if (!(CookieHandler.getDefault() instanceof CookieManager))
			CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	public static String getUsername()
	{
		RFMLView view = getCurrentView();
		// Credentials come from the top view, and are null when the stack is empty.
		return view != null ? view.mUsername : null;
	}

	public static String getPassword()
	{
		RFMLView view = getCurrentView();
		return view != null ? view.mPassword : null;
	}

	public static void setIsChangingViews(boolean fChanging)
	{
		sfChangingViews = fChanging;
	}

	// ---View stack and navigation---

	public static int viewStackDepth()
	{
		synchronized (sViewStack) {
			return sViewStack.size();
		}
	}

	public static RFMLView getCurrentView()
	{
		synchronized (sViewStack) {
			// The top entry is the most recently created activity still on the stack.
			return sViewStack.isEmpty() ? null : sViewStack.get(sViewStack.size() - 1).mRFMLView;
		}
	}

	public static String getCurrentViewPath()
	{
		// This and the next two getters need a non-empty stack, because they dereference the
		// current view.
		return getCurrentView().getRootPath();
	}

	public static String getCurrentViewName()
	{
		return getCurrentView().getAssetName();
	}

	public static String getCurrentViewFullPath()
	{
		return getCurrentView().getViewPath();
	}

	public static boolean isRootView()
	{
		// True with zero or one activity on the stack.
		return viewStackDepth() <= 1;
	}

	public static Class<?> getActivityClass()
	{
		return sActivityClass;
	}

	public static Class<?> getMapActivityClass()
	{
		// Falls back to the normal activity class when no map activity is registered.
		return sMapActivityClass != null ? sMapActivityClass : sActivityClass;
	}

	public static String getFormValueFromCurrentView(String id)
	{
		return getCurrentView().getFormValue(id);
	}

	protected void removeFromViewStack()
	{
		synchronized (sViewStack) {
			sViewStack.remove(this);
		}
	}

	public void popToPreviousRFMLView(final Activity activity)
	{
		removeFromViewStack();
		activity.runOnUiThread(new Runnable() {
			public void run() { activity.finish(); }
		});
	}

	public void popToRoot(Activity activity)
	{
		synchronized (sViewStack) {
			// Pops every activity above the first one. The lock is held only while removing; each
			// finish runs later on that activity's UI thread.
			while (sViewStack.size() > 1)
			{
				final Activity stacked = sViewStack.remove(sViewStack.size() - 1).mActivity;
				stacked.runOnUiThread(new Runnable() {
					public void run() { stacked.finish(); }
				});
			}
		}
	}

	/**
	 * Relaunches the current document in the map activity, which can hold map widgets.
	 */
	public static void startMapActivity(final Activity activity)
	{
		// Does nothing when there is no map activity or when this already is the map activity.
		if (sMapActivityClass == null || activity.getClass().equals(sMapActivityClass))
		{
			Log.e(TAG, "no map activity available to show a map");
			return;
		}
		LoadView loadView = ((RFActivityInterface) activity).getLoadView();
		RFMLView view = loadView.mRFMLView;
		final Intent intent = new Intent(activity, sMapActivityClass);
		// These extras match what onCreate reads, so the map activity loads the same document,
		// view index, credentials and form values.
		intent.putExtra("rfml-file", view.mRFMLPath);
		intent.putExtra("rfml-root", view.mRFMLRoot);
		intent.putExtra("rfml-view-index", view.mViewIndex);
		intent.putExtra("auth-username", view.mUsername);
		intent.putExtra("auth-password", view.mPassword);
		// Keys and values are read from the same map in iteration order, so entry i of one list
		// pairs with entry i of the other.
		intent.putStringArrayListExtra("formValueIDs", new ArrayList<String>(view.sFormValues.keySet()));
		intent.putStringArrayListExtra("formValueValues", new ArrayList<String>(view.sFormValues.values()));
		// Taken off the stack before the new activity pushes its own LoadView, so the map activity
		// replaces this one instead of stacking on it.
		loadView.removeFromViewStack();
		activity.runOnUiThread(new Runnable() {
			public void run()
			{
				activity.startActivity(intent);
				activity.finish();
			}
		});
	}

	public static boolean shouldRestartMapActivity(Activity activity, String rfml)
	{
		// True only when a map activity exists, this activity is not it, and the document text
		// contains a map tag.
		return sMapActivityClass != null && !activity.getClass().equals(sMapActivityClass) && MAP_WIDGET.matcher(rfml).find();
	}

	/**
	 * Reloads this activity with the given view (the caller has set its address and form values).
	 */
	public void replaceViewStack(Activity activity, RFMLView view) throws Exception
	{
		// setAddress may change the root. The old widgets are then dropped and the document loads
		// into this activity. Unlike the menu path, load errors reach the caller.
		setAddress(view, view.mRFMLPath);
		mRFMLView = view;
		oldScreenStuff(activity);
		loadRFML(activity, view);
	}

	public void replaceAddress(String rfmlFile, int viewIndex)
	{
		// Changes only the address and view index. Nothing loads until a later loadRFML.
		setAddress(mRFMLView, rfmlFile);
		mRFMLView.mViewIndex = viewIndex;
	}

	// a new address keeps the current root, unless it is a URL outside of it
	protected static void setAddress(RFMLView view, String rfmlPath)
	{
		String root = view.getRootPath();
		// A relative path always keeps the current root. An absolute URL keeps it only when it
		// starts with that root; otherwise, or when the root is empty, the root is derived from
		// the URL by Utility.getRootPath.
		if (Uri.parse(rfmlPath).isAbsolute() && (root == null || root.length() == 0 || !rfmlPath.startsWith(root)))
			root = Utility.getRootPath(rfmlPath);
		// A null root is stored as the empty string.
		view.setPathAndRoot(rfmlPath, root != null ? root : "");
	}

	public boolean checkInputValidation()
	{
		// With no widget tree there is nothing to validate, so the input passes.
		return getMainWidget() == null || getMainWidget().processFormValidation();
	}

	// ---Loading and parsing---

	protected void loadOrShowFailure(final Activity activity, RFMLView view)
	{
		try {
			loadRFML(activity, view);
		}
		catch (Exception e) {
			Log.e(TAG, "failed to load " + view.mRFMLPath);
			Utility.LogException(TAG, e);
			activity.runOnUiThread(new Runnable() {
				public void run()
				{
					Toast.makeText(activity, R.string.parse_failed, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Loads the view's document: by app code from the config server, by URL (cache first), or
	 * from the assets. Assets and cached documents are built before this returns on the UI thread.
	 */
	public void loadRFML(Activity activity, RFMLView view) throws Exception
	{
		// An app code is fetched as config XML using the view's credentials, and
		// DownloadAppHandler handles the reply through a BackgroundHandler. This path returns
		// before anything is built.
		if (Utility.isAppCode(view.mRFMLPath))
		{
			WebService.getConfigXML(view.mRFMLPath, view.mUsername, view.mPassword,
					new BackgroundHandler(new DownloadAppHandler(activity, this, view)));
		}
		else if (view.mIsURL)
		{
			// With caching off the cache is never read, and every URL load goes to the network.
			String cached = sfAllowCaching ? Config.getTextCache().getXmlText(view.mRFMLPath) : null;
			if (cached != null)
				parseRFMLFromString(activity, cached, view);
			else
				WebService.makeRequest(view.mRFMLPath, new BackgroundHandler(new RFMLActivityHandler(activity, this, view)));
		}
		else
		{
			// The asset comes from the view's asset name. The stream is closed even when the build
			// throws.
			InputStream in = activity.getAssets().open(view.getAssetName());
			try {
				buildRFML(activity, in, view);
			}
			finally {
				in.close();
			}
		}
	}

	public void buildRFML(Activity activity, InputStream in, RFMLView view) throws Exception
	{
		parseDocument(activity, new InputSource(in), view);
	}

	public void parseRFMLFromString(Activity activity, String rfml, RFMLView view) throws Exception
	{
		parseDocument(activity, new InputSource(new StringReader(rfml)), view);
	}

	/**
	 * Parses the whole document in the calling thread, then builds the view on the UI thread.
	 */
	protected void parseDocument(final Activity activity, InputSource source, RFMLView view) throws Exception
	{
		// Marks a parse in progress. While it is set, decrementActionRefreshCount and
		// setTopLevelRefreshWidget keep refreshes queued.
		setInParseView(true);
		setPageLoaded(false);
		final RFMLParser parser = new RFMLParser(activity, this);
		boolean fOK = false;
		try {
			// For a byte stream this overrides the encoding the document declares. A string source
			// is already decoded.
			source.setEncoding("utf-8");
			fOK = parser.saxParse(RFMLParser.createImplicitLayout(activity), source, view.getAssetName(), view.mViewIndex);
		}
		finally {
			// On failure or exception, the parse flag is cleared and waiters are woken with the
			// page marked loaded, so no thread waits forever. On success both flags stay as they
			// are for the UI-thread build.
			if (!fOK)
			{
				setInParseView(false);
				synchronized (sParseWaitObject) {
					setPageLoaded(true);
					sParseWaitObject.notifyAll();
				}
			}
		}
		if (fOK)
		{
			// app data providers parsed again replace the earlier ones with the same id
			for (RFDataProvider dp : parser.getAppDataProviders())
			{
				for (RFDataProvider old : sAppDataProviders)
				{
					// Providers without an id never replace another provider.
					if (dp.getId() != null && dp.getId().equals(old.getId()))
						sAppDataProviders.remove(old);
				}
			}
			// Widgets are built on the UI thread after parsing, and invalidateOptionsMenu rebuilds
			// the menu for the new document.
			activity.runOnUiThread(new Runnable() {
				public void run()
				{
					parser.run();
					activity.invalidateOptionsMenu();
					// a document that arrives after onResume (by URL or app code) appears once it is built
					if (mfResumed && getMainWidget() != null)
						getMainWidget().executeMatchingActions("appeared");
				}
			});
		}
	}

	/**
	 * Drops the current document before another one is built in this activity.
	 */
	public void oldScreenStuff(Activity activity)
	{
		// The old tree is detached first, so later calls see no main widget. It is then destroyed
		// on the UI thread, which owns its views.
		final RFWidget oldWidget = getMainWidget();
		setSandbox(new RFSandbox());
		setMainWidget(null);
		if (oldWidget != null)
		{
			activity.runOnUiThread(new Runnable() {
				public void run() { oldWidget.destroy(); }
			});
		}
	}

	public static boolean inParseView()
	{
		return sfInParseView;
	}

	public static void setInParseView(boolean fInParseView)
	{
		sfInParseView = fInParseView;
	}

	public static void setPageLoaded(boolean fLoaded)
	{
		sfPageLoaded = fLoaded;
	}

	public static boolean isPageLoaded()
	{
		return sfPageLoaded;
	}

	public static Object getParseWaitObject()
	{
		return sParseWaitObject;
	}

	public static String getDownloadUrl(RFObject rfObject, String name)
	{
		// A null or empty name gives null without asking the object.
		if (name == null || name.length() == 0)
			return null;
		return rfObject.getDownloadPath(name);
	}

	public String getDownloadUrl(String name)
	{
		// Resolved against the main widget, which must exist when the name is non-empty.
		return getDownloadUrl(getMainWidget(), name);
	}

	// ---Main widget, sandbox, data providers---

	public RFWidget getMainWidget()
	{
		return mMainWidget;
	}

	public void setMainWidget(RFWidget mainWidget)
	{
		mMainWidget = mainWidget;
		// A new tree starts with no swipe check and no queued refreshes. The queue is cleared
		// under the same lock the refresh methods use.
		mfNeedsToCheckForSwipes = false;
		synchronized (this) {
			mRefreshWidgets.clear();
		}
	}

	public RFSandbox getSandbox()
	{
		return mSandbox;
	}

	public void setSandbox(RFSandbox sandbox)
	{
		mSandbox = sandbox;
	}

	public RFDataProvider findDataProvider(String id)
	{
		// The sandbox is searched first. The widget tree is searched only when the sandbox has no
		// provider with that id.
		RFDataProvider dataProvider = getSandbox().getDataProviderById(id);
		if (dataProvider == null && getMainWidget() != null)
			dataProvider = getMainWidget().findDataProviderById(id);
		return dataProvider;
	}

	public static List<RFDataProvider> getAppDataProviders()
	{
		return sAppDataProviders;
	}

	// ---Properties---

	/**
	 * Applies an engine setting given as an app or view property. Returns false for names that are
	 * not engine settings.
	 */
	public static boolean applyProperty(Activity activity, TagValue tv)
	{
		String name = tv.mTag;
		String value = tv.mValue;
		RFMLView view = getCurrentView();
		if (name == null || value == null)
			return false;

		// Every size or scale change is followed by setPreserveAspectScaling. Under
		// preserve-aspect scaling, a height set here is then replaced by the width times the
		// display's aspect ratio.
		if (name.equals("screen-width")) {
			view.setDimensions(Utility.parseFloat(value), view.mVirtualDisplayHeight, view.mScaleType);
			setPreserveAspectScaling();
		} else if (name.equals("screen-height")) {
			view.setDimensions(view.mVirtualDisplayWidth, Utility.parseFloat(value), view.mScaleType);
			setPreserveAspectScaling();
		} else if (name.equals("display-scaling")) {
			// Any value other than none or stretch, in any case, selects preserve-aspect.
			int scaleType = value.equalsIgnoreCase("none") ? RFMLView.SCALE_NONE
					: value.equalsIgnoreCase("stretch") ? RFMLView.SCALE_STRETCH : RFMLView.SCALE_PRESERVE_ASPECT;
			view.setDimensions(view.mVirtualDisplayWidth, view.mVirtualDisplayHeight, scaleType);
			setPreserveAspectScaling();
		} else if (name.equals("allow-landscape-orientation") || name.equals("allow-portrait-orientation")) {
			if (name.equals("allow-landscape-orientation"))
				Config.setAllowLandscape(Utility.getBoolean(value));
			else
				Config.setAllowPortrait(Utility.getBoolean(value));
			// Disallowing landscape forces portrait even when portrait is also disallowed.
			// Disallowing only portrait locks landscape, and allowing both leaves the orientation
			// free.
			activity.setRequestedOrientation(!Config.getAllowLandscape() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					: !Config.getAllowPortrait() ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else if (name.equals("layout-debugging")) {
			Config.setLayoutDebugging(Utility.getBoolean(value));
		} else if (name.equals("touch-debugging")) {
			Config.setTouchDebugging(Utility.getBoolean(value));
		} else if (name.equals("debugger-address")) {
			// Only a changed debugger address or record file is applied, so repeating the same
			// property in each view does nothing.
			if (!value.equals(Config.getDebuggerAddress()))
				Config.setDebuggerAddress(activity, value);
		} else if (name.equals("record-file")) {
			if (!value.equals(Config.getRecordFile()))
				Config.setRecordFile(value);
		} else if (name.equals("location-service")) {
			// Only a true value acts. A false value leaves a running location service as it is.
			if (Utility.getBoolean(value))
				Config.enableLocationService(activity);
		} else if (name.equals("google-analytics-id")) {
			// The tracker restarts only when the id changes.
			if (!value.equals(mGAAPIKey))
			{
				mGAAPIKey = value;
				TrackerUtil.initTracker(activity, value);
			}
		} else if (name.equals("flurry-api-key")) {
			mFlurryAPIKey = value;
		} else if (name.equals("conversion-id")) {
			sConversionId = value;
			TrackerUtil.setTrackingConversionId(value);
		} else if (name.equals("conversion-label")) {
			TrackerUtil.setTrackingLabel(value);
		} else if (name.equals("conversion-value")) {
			TrackerUtil.setTrackingValue(value);
		} else if (name.equals("xml-dump-file")) {
			// An empty value turns dumping off.
			sXMLDumpFile = value.length() > 0 ? value : null;
		} else if (name.equals("dump-all-xml")) {
			sfDumpAllXml = Utility.getBoolean(value);
		} else if (name.equals("eval-xml-shortcodes")) {
			sfEvalXMLShortcodes = Utility.getBoolean(value);
		} else {
			return false;
		}
		return true;
	}

	public static String getProperty(String name)
	{
		return getCurrentView().getProperty(name);
	}

	/**
	 * Preserve-aspect views keep their virtual width and take the device's aspect ratio, so that
	 * one scale factor (display width / virtual width) serves both axes and fills the screen.
	 */
	public static void setPreserveAspectScaling()
	{
		RFMLView view = getCurrentView();
		if (view != null)
			preserveAspect(view);
	}

	protected static void preserveAspect(RFMLView view)
	{
		// Example: a virtual width of 320 on a 1080x1920 content area gives a virtual height of
		// 320*1920/1080, about 568.9. The other scale types, or an unknown display size, leave the
		// height unchanged.
		if (view.mScaleType == RFMLView.SCALE_PRESERVE_ASPECT && sDisplayWidth > 0 && sDisplayHeight > 0)
			view.mVirtualDisplayHeight = view.mVirtualDisplayWidth * sDisplayHeight / sDisplayWidth;
	}

	public static String getXMLDumpFile()
	{
		return sXMLDumpFile;
	}

	public static boolean dumpAllXml()
	{
		return sfDumpAllXml;
	}

	public static boolean evalXMLShortcodes()
	{
		return sfEvalXMLShortcodes;
	}

	// ---Walking the object tree---

	/**
	 * Applies the method to every object in the scope of rfObject: the widgets of its user widget,
	 * or of the whole view, and the data providers of those scopes.
	 */
	public static void applyMethodToObjects(RFObject rfObject, RFObjectMethod method)
	{
		// Falls back to rfObject itself when it has no user-widget parent or root.
		RFObject scope = rfObject.findParentUserWidgetOrRoot(false);
		if (scope == null)
			scope = rfObject;

		// A widget scope contributes what gatherDescendants collects. A scope that is not a widget
		// is the only object visited.
		List<RFObject> objects = new ArrayList<RFObject>();
		if (scope instanceof RFWidget)
			((RFWidget) scope).gatherDescendants(objects);
		else
			objects.add(scope);

		LoadView loadView = rfObject.getLoadView();
		// The main sandbox's providers join only when the scope is the whole view.
		if (scope == loadView.getMainWidget())
			addDataProviders(loadView.getSandbox(), objects);
		// count is fixed before the loop, so providers appended inside it are not scanned again.
		for (int i = 0, count = objects.size(); i < count; i++)
		{
			if (objects.get(i) instanceof RFUserWidget)
				addDataProviders(((RFUserWidget) objects.get(i)).getSandbox(), objects);
		}

		// Everything is gathered before any method runs, so a method that changes the tree does
		// not disturb the walk.
		for (RFObject object : objects)
			method.run(object);
	}

	// the data providers defined in the sandbox (not the imported ones)
	protected static void addDataProviders(RFSandbox sandbox, List<RFObject> objects)
	{
		if (sandbox == null)
			return;
		Iterator<RFSandbox.DataProviderImported> iter = sandbox.getDataProviderIterator();
		while (iter.hasNext())
		{
			RFSandbox.DataProviderImported dpi = iter.next();
			if (!dpi.mfImported)
				objects.add(dpi.mRFDataProvider);
		}
	}

	public static void applyMethodRecursivelyToWidgets(RFWidget rfWidget, RFObjectMethod method)
	{
		List<RFObject> widgets = new ArrayList<RFObject>();
		rfWidget.gatherDescendants(widgets);
		for (RFObject widget : widgets)
			method.run(widget);
	}

	public static void applyMethodToDataProviders(RFObject rfObject, RFObjectMethod method)
	{
		// A user widget uses its own sandbox. Any other object resolves its sandbox with
		// getSandbox(false).
		RFSandbox sandbox = rfObject instanceof RFUserWidget ? ((RFUserWidget) rfObject).getSandbox() : rfObject.getSandbox(false);
		List<RFObject> dataProviders = new ArrayList<RFObject>();
		addDataProviders(sandbox, dataProviders);
		for (RFObject dataProvider : dataProviders)
			method.run(dataProvider);
	}

	public static void executeDeferredActions(RFWidget rfWidget)
	{
		applyMethodToObjects(rfWidget, new RFObjectMethod() {
			public void run(RFObject rfObject) { rfObject.executeDeferredActions(); }
		});
	}

	public void executeAllActions(RFWidget rfWidget, final String event)
	{
		// Unlike executeDeferredActions, this reaches only the widgets under rfWidget and no data
		// providers.
		applyMethodRecursivelyToWidgets(rfWidget, new RFObjectMethod() {
			public void run(RFObject rfObject) { rfObject.executeMatchingActions(event); }
		});
	}

	// ---Action-refresh cycle and layout---

	public void initRefresh(String reason)
	{
		synchronized (this) {
			// Resets the count without waking waiters or flushing queued widgets. Those happen on
			// the next decrement or refresh request.
			mActionRefreshCount = 0;
		}
	}

	public void incrementActionRefreshCount(String objectId, String tag)
	{
		synchronized (this) {
			// Each increment needs exactly one matching decrement before queued refreshes can run.
			mActionRefreshCount++;
		}
	}

	/**
	 * When the count returns to 0, the widgets announced since the last refresh are laid out and
	 * redrawn, and the waiters for the end of the actions are woken.
	 */
	public void decrementActionRefreshCount(String objectId, String tag)
	{
		List<RFWidget> widgets = null;
		boolean fDone;
		synchronized (this) {
			// The count never goes below 0, so an extra decrement still counts as done.
			if (mActionRefreshCount > 0)
				mActionRefreshCount--;
			fDone = mActionRefreshCount == 0;
			// The queue is taken under the lock but laid out outside it, on the UI thread. During
			// a parse the widgets stay queued.
			if (fDone && !inParseView())
				widgets = takeRefreshWidgets();
		}
		if (widgets != null)
			refresh(widgets);
		// Waiters are woken at 0 even during a parse. Example: going from 2 to 1 does nothing, and
		// going from 1 to 0 flushes the queue and notifies.
		if (fDone)
		{
			synchronized (sActionWaitObject) {
				sActionWaitObject.notifyAll();
			}
		}
	}

	public int getActionRefreshCount()
	{
		synchronized (this) {
			return mActionRefreshCount;
		}
	}

	public static Object getActionWaitObject()
	{
		return sActionWaitObject;
	}

	public void setTopLevelRefreshWidget(RFWidget rfWidget, List<TagValue> changedTagValues)
	{
		List<RFWidget> widgets = null;
		synchronized (this) {
			// The widget is flagged for resize at once. A widget that is already queued is not
			// added again.
			rfWidget.setLayoutFlagResize(true, changedTagValues);
			if (!mRefreshWidgets.contains(rfWidget))
				mRefreshWidgets.add(rfWidget);
			// With no action running and no parse, the refresh happens now. Otherwise the
			// decrement that brings the count to 0 does it.
			if (mActionRefreshCount == 0 && !inParseView())
				widgets = takeRefreshWidgets();
		}
		if (widgets != null)
			refresh(widgets);
	}

	protected List<RFWidget> takeRefreshWidgets()
	{
		// Callers hold this instance's lock. An empty queue gives null, so no empty refresh is
		// posted.
		if (mRefreshWidgets.isEmpty())
			return null;
		List<RFWidget> widgets = new ArrayList<RFWidget>(mRefreshWidgets);
		mRefreshWidgets.clear();
		return widgets;
	}

	protected void refresh(final List<RFWidget> widgets)
	{
		mActivity.runOnUiThread(new Runnable() {
			public void run()
			{
				RFWidget mainWidget = getMainWidget();
				// Skipped when the tree has been replaced or has no view yet. The taken widgets
				// are then not refreshed.
				if (mainWidget == null || mainWidget.getView() == null)
					return;
				// One layout from the root covers every queued widget. Each widget is then
				// redrawn, and the root last.
				layoutImmediate(mainWidget);
				for (RFWidget widget : widgets)
				{
					if (widget.getView() != null)
						widget.getView().invalidate();
				}
				mainWidget.getView().invalidate();
			}
		});
	}

	public static void layoutImmediate(RFWidget rootWidget)
	{
		// Flags the children for layout and takes the root's inner layout rect, rounded by
		// CGRectIntegral. It lays the contents out in that rect, then applies the result to the
		// views.
		rootWidget.setChildLayoutFlag();
		CGRect rect = CGRect.CGRectIntegral(RFLayoutWidget.getInternalLayoutRectForWidget(rootWidget, new CGRect(rootWidget.getFrame())));
		rootWidget.layoutWidgetContentsInRect(rect);
		rootWidget.applyLayout();
	}

	// ---Text entries (save-value) kept in the database---

	public static void restoreTextEntries(RFWidget rootWidget)
	{
		for (RFTextInputWidget textInput : getSavedTextInputs(rootWidget))
		{
			// The key is 'text-entry.' plus the widget id, as in saveTextEntries. A missing key
			// leaves the widget's text unchanged.
			String value = Config.getDatabase().getKeyValue("text-entry." + textInput.getId());
			if (value != null)
				textInput.setText(value);
		}
	}

	protected void saveTextEntries()
	{
		if (getMainWidget() == null)
			return;
		List<String> keys = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		for (RFTextInputWidget textInput : getSavedTextInputs(getMainWidget()))
		{
			keys.add("text-entry." + textInput.getId());
			values.add(textInput.getText());
		}
		// All values are written in one call, and nothing is written when no input qualifies.
		if (!keys.isEmpty())
			Config.getDatabase().saveKeyValueList(keys, values);
	}

	protected static List<RFTextInputWidget> getSavedTextInputs(RFWidget rootWidget)
	{
		List<RFObject> widgets = new ArrayList<RFObject>();
		rootWidget.gatherDescendants(widgets);
		List<RFTextInputWidget> textInputs = new ArrayList<RFTextInputWidget>();
		for (RFObject widget : widgets)
		{
			// Only save-value inputs that have an id qualify, because the id forms the database
			// key.
			if (widget instanceof RFTextInputWidget && ((RFTextInputWidget) widget).getSaveValue() && widget.getId() != null)
				textInputs.add((RFTextInputWidget) widget);
		}
		return textInputs;
	}

	// ---Session-value targets---

	public synchronized List<RFObject> getTargetList(String sessionName)
	{
		SessionTargets targets = mSessionTargets.get(sessionName);
		// Returns the stored list itself, or null when nothing was ever added for that name. These
		// methods lock this instance, the same lock the refresh queue uses.
		return targets == null ? null : targets.mTargetList;
	}

	public synchronized void addTarget(String sessionName, RFObject target)
	{
		SessionTargets targets = mSessionTargets.get(sessionName);
		// The entry is created on the first add and stays in the map even after removeTarget
		// empties it.
		if (targets == null)
		{
			targets = new SessionTargets();
			mSessionTargets.put(sessionName, targets);
		}
		targets.addTarget(target);
	}

	public synchronized void removeTarget(String sessionName, RFObject target)
	{
		SessionTargets targets = mSessionTargets.get(sessionName);
		if (targets != null)
			targets.removeTarget(target);
	}

	// ---Screen and device---

	protected static void readDisplay(Activity activity)
	{
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		Configuration config = activity.getResources().getConfiguration();
		sDisplayWidth = metrics.widthPixels;
		sDisplayHeight = metrics.heightPixels;
		sfLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Size classes are compared as numbers, so both large and xlarge screens count as tablets.
		sfTablet = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Fits this activity's view to a changed display: new virtual height for preserve-aspect
	 * scaling, properties evaluated again (orientation conditions, percentages), and a new layout.
	 */
	protected void displayChanged(boolean fRefreshProperties)
	{
		RFWidget mainWidget = getMainWidget();
		// Nothing can be fitted before the tree has a view.
		if (mainWidget == null || mainWidget.getView() == null)
			return;
		float oldHeight = mRFMLView.mVirtualDisplayHeight;
		preserveAspect(mRFMLView);
		// Properties are evaluated again after a configuration change or when the virtual height
		// moved. A content-size change with the same virtual height only lays out again.
		if (fRefreshProperties || oldHeight != mRFMLView.mVirtualDisplayHeight)
			mainWidget.refreshProperties();
		// The root frame covers the whole virtual screen.
		mainWidget.setFrame(new CGRect(0, 0, mRFMLView.mVirtualDisplayWidth, mRFMLView.mVirtualDisplayHeight));
		mainWidget.setLayoutFlag(true);
		layoutImmediate(mainWidget);
		// After the engine's own layout, requestLayout lets Android measure and place the root
		// view again.
		mainWidget.getView().requestLayout();
		mainWidget.getView().invalidate();
	}

	public static boolean getLandscape()
	{
		return sfLandscape;
	}

	public static boolean isTablet()
	{
		return sfTablet;
	}

	public static int getDisplayWidth()
	{
		return sDisplayWidth;
	}

	public static int getDisplayHeight()
	{
		return sDisplayHeight;
	}

	public static String getDeviceScreenCategory(Activity activity)
	{
		switch (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			return "small";
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			return "normal";
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			return "large";
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			return "xlarge";
		// Any other size value, including the undefined one, gives "undefined".
		default:
			return "undefined";
		}
	}
}
