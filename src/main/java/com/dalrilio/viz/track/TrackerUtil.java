package com.dalrilio.viz.track;

import android.app.Activity;
import android.util.Log;

import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Collections;
import java.util.Map;

public class TrackerUtil
{
  private static final String TAG = TrackerUtil.class.getSimpleName();
  /** Put your own GA tracker ID here for testing */
  static final String RF_TEST_GA_TRACKING_ID = "UA-00000000-0";
  private static Tracker tracker;
  /** This is for tracking conversions, mainly just for google Ad */
  private static String trackingConversionId;
  /** This is for tracking conversions, label for the tracked conversion */
  private static String trackingLabel;
  /** This is for tracking conversions, value for the tracked conversion */
  private static String trackingValue = "0";
  
  
  /**
   * Initialize Google Analytics (tracker)
   */
  public static void initTracker(Activity activity, String googleAnalyticsId)
  {
    EasyTracker.getInstance(activity).activityStart(activity);
    tracker = GoogleAnalytics.getInstance(activity).getTracker(googleAnalyticsId);
    trackScreenNameHit("Home Screen");
    Log.d(TAG, "INIT GOOGLE ANALYTICS TRACKER");
  }
  
  /**
   * Stop Google Analytics tracker
   */
  public static void stopTracker(Activity activity)
  {
    EasyTracker.getInstance(activity).activityStop(activity);
  }
  
  /**
   * Track screen name hits
   */
  public static void trackScreenNameHit(final String screenName)
  {
    tracker.send(MapBuilder
        .createAppView()
        .set("&cd", screenName)
        .build()
    );
    Log.d(TAG, "Track Screen Name: " + screenName);
  }
  
  public static void trackEvent(String eventName, Map<String, String> eventParams)
  {
    if (null == eventParams) eventParams = Collections.emptyMap();
    String eventCategory, eventLabel;
    Long eventValue = null;
    if (eventParams.containsKey("category"))
    {
      eventCategory = eventParams.get("category");
    }
    else
    {
      eventCategory = "[System]";
    }
    if (eventParams.containsKey("label"))
    {
      eventLabel = eventParams.get("label");
    }
    else
    {
      eventLabel = "";
    }
    try
    {
      if (eventParams.containsKey("value"))
      {
        eventValue = Long.valueOf(eventParams.get("value"));
      }
    }
    catch (Exception e)
    {
      Log.e(TAG, "ERROR parsing event value to number", e);
    }
    tracker.send(MapBuilder
        .createEvent(eventCategory,             // Event category (required)
                     eventName,                 // Event action (required)
                     eventLabel,                // Event label
                     eventValue)                // Event value
        .build()
    );
    Log.d(TAG, "Track Event: cat="+eventCategory+" name="+eventName+" lbl="+eventLabel+" val="+eventValue);
  }
  
  /**
   * Track conversion
   */
  public static void trackConversion(Activity activity)
  {
    if (trackingConversionId != null)
    {
      AdWordsConversionReporter.reportWithConversionId(activity.getApplicationContext(), trackingConversionId, trackingLabel, trackingValue, false);
    }
  }
  
  public static void conversionOnResume(Activity activity, String trackingId)
  {
    AdWordsConversionReporter.registerReferrer(activity.getApplicationContext(), activity.getIntent().getData());
    AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(activity.getApplicationContext(), trackingId);
  }
  
  /**
   * @param mValue the tracking conversion id to set
   */
  public static void setTrackingConversionId(String mValue)
  {
    TrackerUtil.trackingConversionId = mValue;
  }
  
  /**
   * @param mValue the tracking label to set
   */
  public static void setTrackingLabel(String mValue)
  {
    TrackerUtil.trackingLabel = mValue;
  }
  
  /**
   * @param mValue the tracking value to set
   */
  public static void setTrackingValue(String mValue)
  {
    TrackerUtil.trackingValue = mValue;
  }
}
