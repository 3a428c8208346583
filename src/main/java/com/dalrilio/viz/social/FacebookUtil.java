/*
 * Bridges the app's activity lifecycle to the Facebook SDK, and does so only when the manifest
 * meta-data holds an application id, which is read once and cached in static fields. Each
 * lifecycle method forwards to a shared UiLifecycleHelper that onCreate builds, so onCreate must
 * run first. Session changes go through onSessionStateChanged: an open session triggers an
 * asynchronous profile request whose result is kept for getFbUser, and every change is passed on
 * to the registered widget, if any. Logins open the active session with the public profile read
 * permission.
 */
package com.dalrilio.viz.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.dalrilio.viz.widgets.RFFacebookWidget;

import java.util.Arrays;
import java.util.List;

/**
 * This class handles all Facebook functions that are used within the app
 */
public class FacebookUtil
{
  private static final String TAG = FacebookUtil.class.getSimpleName();
  private static final String META_PROPERTY_APP_ID_ = "com.facebook.sdk.ApplicationId";
  
  /**
   * Built only in onCreate and only when an app id exists; the other lifecycle methods check
   * hasAppId first, so they never reach it while it is still null.
   */
  private static UiLifecycleHelper uiHelper;
  /**
   * Gets every session state change forwarded by onSessionStateChanged until onDestroy clears it.
   */
  public static RFFacebookWidget fbWidget;
  
  /**
   * Null means the manifest has not been read yet; after the first hasAppId call it holds the
   * cached answer.
   */
  private static Boolean HAS_APP_ID = null;
  private static String APP_ID;
  private static GraphUser fbUser;
  
  private static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile");
  
  public static void onCreate(Activity activity, Bundle savedInstanceState, Session.StatusCallback statusCallback)
  {
    if (hasAppId(activity))
    {
      uiHelper = new UiLifecycleHelper(activity, statusCallback);
      uiHelper.onCreate(savedInstanceState);
    }
  }
  
  public static void onResume(Activity activity)
  {
    if (hasAppId(activity))
    {
      final Session session = Session.getActiveSession();
      // Replays the current open or closed state on resume, so the profile and the widget catch up
      // with changes made while the activity was away.
      if (session != null &&
          (session.isOpened() || session.isClosed()) )
      {
        onSessionStateChanged(session, session.getState(), null);
      }
      activateAppEventsLogger(activity);
      uiHelper.onResume();
    }
  }

  public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
  {
    if (hasAppId(activity))
    {
      // Results of Facebook dialogs arriving here are handed to dialogCallback.
      uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
    }
  }

  public static void onPause(Activity activity)
  {
    if (hasAppId(activity))
    {
      uiHelper.onPause();
    }
  }

  public static void onDestroy(Activity activity)
  {
    if (hasAppId(activity))
    {
      // Dropped before the helper is destroyed so later state changes are not sent to a widget of
      // a finished activity.
      fbWidget = null;
      uiHelper.onDestroy();
    }

  }

  public static void onSaveInstanceState(Activity activity, Bundle outState)
  {
    if (hasAppId(activity))
    {
      uiHelper.onSaveInstanceState(outState);
    }
  }
  
  /**
   * Both handlers are empty, so dialog results passed in from onActivityResult are received and
   * then ignored.
   */
  private static FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback()
  {
    @Override
    public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data)
    {
    }

    @Override
    public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data)
    {
    }
  };
  
  public static void startLogin(Activity activity, Session.StatusCallback sessionStatusCallback)
  {
    if (hasAppId(activity))
    {
      Session session = Session.getActiveSession();
      // A session that is neither opened nor closed is one that exists but was never opened, so it
      // is opened in place for reading with the public profile permission.
      if (!session.isOpened() && !session.isClosed())
      {
          Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(READ_PERMISSIONS).setCallback(sessionStatusCallback);
          session.openForRead(openRequest);
      }
      else
      {
          // Otherwise a new active session is opened, with the login UI allowed.
          Session.openActiveSession(activity, true, sessionStatusCallback);
      }
    }
  }
  
  @Deprecated
  public static void startLoginDefault(Activity activity)
  {
    if (hasAppId(activity))
    {
      startLogin(activity, testStatusCallback);
    }
  }
  
  private static void activateAppEventsLogger(Context context)
  {
    if (hasAppId(context))
    {
      AppEventsLogger.activateApp(context, APP_ID);
    }
  }
  
  public static void onSessionStateChanged(Session session, SessionState state, Exception exception)
  {
    // The profile request is asynchronous, so getFbUser keeps returning its old value, or null,
    // until the reply arrives.
    if (session.isOpened())
    {
      // first get user's public fb-data and store it
      makeMeRequestDefault(session);
    }
    else if (session.isClosed())
    {
      // on logout
    }
    
    if (fbWidget != null)
    {
      fbWidget.onSessionStateChanged(session, state, exception);
    }
  }
  
  public static void makeMeRequest(Session session, Request.GraphUserCallback graphUserCallback)
  {
    Request request = Request.newMeRequest(session, graphUserCallback);
    request.executeAsync();
  }
  
  /**
   * Stores whatever user the reply carries, which may be null, in the shared field read by
   * getFbUser.
   */
  public static void makeMeRequestDefault(Session session)
  {
    makeMeRequest(session, new Request.GraphUserCallback()
    {
      @Override
      public void onCompleted(GraphUser user, Response response)
      {
        fbUser = user;
      }
    } );
  }
  
  /**
   * Used by startLoginDefault so that login state changes follow the same path as resumes.
   */
  private static Session.StatusCallback testStatusCallback = new Session.StatusCallback()
  {
    @Override
    public void call(Session session, SessionState state, Exception exception)
    {
      onSessionStateChanged(session, state, exception);
    }
  };
  
  public static boolean hasAppId(Context context)
  {
    if (HAS_APP_ID == null)
    {
      try
      {
        final ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        // If the meta-data bundle is missing, the call throws, the catch below logs it, and the
        // flag ends up false.
        if (ai.metaData.containsKey(META_PROPERTY_APP_ID_))
        {
          APP_ID = (String)ai.metaData.get(META_PROPERTY_APP_ID_);
        }
      }
      catch (Exception e)
      {
        Log.e(TAG, "ERROR: getting FB Api Key from manifest meta-data", e);
      }
      // The answer is cached here and never recomputed, so a later setAppId changes the id used by
      // the events logger but not this flag.
      HAS_APP_ID = APP_ID != null;
    }
    return HAS_APP_ID;
  }
  
  /**
   * @return the fbUser
   */
  public static GraphUser getFbUser()
  {
    return fbUser;
  }
  
  /**
   * @return the app id
   */
  public static String getAppId()
  {
    return APP_ID;
  }
  
  /**
   * @param appId the app id to set
   */
  public static void setAppId(String appId)
  {
    // Does not reset HAS_APP_ID, so it cannot switch the Facebook features on or off once hasAppId
    // has run.
    APP_ID = appId;
  }
}
