/*
 * Holds debug switches and optional endpoint overrides, and can record timed events measured from
 * a marked start time. Event recording works only when timing was enabled at construction, because
 * only then are the event list, the listener list and the Handler created. Each recorded event is
 * appended to a shared list, and registered listeners are notified later through the Handler, on
 * the thread that constructed this object. An END event looks back through that list for the
 * latest entry with the same name to compute a duration. Overrides given to setDebugUrls are read
 * each time the inner URL builder is asked for a URL, so later changes affect builders that
 * already exist.
 */
package com.seldania.sdk.util;

import android.os.Handler;
import android.util.Log;

import com.seldania.sdk.EnvironmentInfo;
import com.seldania.sdk.UrlBuilder;
import com.seldania.sdk.params.ParamsFile;

import java.util.ArrayList;
import java.util.List;

/**
 * The <tt>Debug</tt> class keeps track of debug settings specified when initializing the on-device
 * object, and optionally records timing events.
 */
public class Debug {

    /**
     * Keeps the params and WebView caches on, turns every other switch off, and logs at WARN.
     */
    public static final Debug DEBUGGING_OFF = new Debug(
            true, false, false, false, false, true, Log.WARN);

    public boolean paramsCacheEnabled = true;
    public boolean actLikeFirstRun = false;
    public boolean fetchParamsFromStaging = false;
    public boolean eventTimingEnabled = false;
    public boolean enableHttpLogging = false;
    public boolean enableWebViewCache = true;
    /**
     * Android Log priority, such as Log.WARN in DEBUGGING_OFF.
     */
    public int logLevel;

    /**
     * A null override means the matching DebugUrlBuilder getter falls back to the UrlBuilder
     * default.
     */
    private String customParamsUrl = null;
    private String customAppWallUrl = null;
    private String customBannerUrl = null;
    private String customLaunchBeaconUrl = null;
    private String customConversionUrl = null;

    /**
     * Epoch milliseconds. It stays zero until markInitializationTime runs, so events recorded
     * before that get absolute epoch times instead of offsets.
     */
    private long initializationTime;
    private List<EventTimingInfo> sequentialEvents;
    private List<TimingEventListener> timingEventListeners;
    private Handler mainThreadHandler;

    public Debug(boolean paramsCacheEnabled, boolean actLikeFirstRun, boolean fetchParamsFromStaging,
            boolean eventTimingEnabled, boolean enableHttpLogging, boolean enableWebViewCache,
            int logLevel) {
        this.paramsCacheEnabled = paramsCacheEnabled;
        this.actLikeFirstRun = actLikeFirstRun;
        this.fetchParamsFromStaging = fetchParamsFromStaging;
        this.eventTimingEnabled = eventTimingEnabled;
        this.enableHttpLogging = enableHttpLogging;
        this.enableWebViewCache = enableWebViewCache;
        this.logLevel = logLevel;
        // When timing is off these stay null, so the listener, reset and getTimingEvents methods
        // must not be called on such an instance.
        if (eventTimingEnabled) {
            sequentialEvents = new ArrayList<EventTimingInfo>();
            timingEventListeners = new ArrayList<TimingEventListener>();
            // new Handler() binds to the looper of the current thread, so this constructor needs a
            // thread with a Looper when timing is enabled.
            mainThreadHandler = new Handler();
        }
    }

    /**
     * Returns this so it can be chained onto the constructor. Passing null for an argument keeps
     * that endpoint's default.
     */
    public Debug setDebugUrls(String paramsUrl, String appWallUrl, String bannerUrl,
            String launchBeaconUrl, String conversionUrl) {
        customParamsUrl = paramsUrl;
        customAppWallUrl = appWallUrl;
        customBannerUrl = bannerUrl;
        customLaunchBeaconUrl = launchBeaconUrl;
        customConversionUrl = conversionUrl;
        return this;
    }

    /**
     * True as soon as any one of the five overrides is non-null.
     */
    public boolean hasDebugUrls() {
        return customParamsUrl != null || customAppWallUrl != null || customBannerUrl != null
                || customLaunchBeaconUrl != null || customConversionUrl != null;
    }

    /**
     * Each call makes a new builder. The overrides are read when its getters run, not copied here.
     */
    public UrlBuilder getDebugUrlBuilder(EnvironmentInfo envInfo) {
        return new DebugUrlBuilder(envInfo);
    }

    public interface TimingEventListener {
        void onEventAdded(EventTimingInfo info);
    }

    public void addTimingEventListener(TimingEventListener listener) {
        timingEventListeners.add(listener);
    }

    public void removeTimingEventListener(TimingEventListener listener) {
        timingEventListeners.remove(listener);
    }

    /**
     * Clears only the recorded events. Listeners and the initialization mark are kept.
     */
    public void resetTimingEvents() {
        sequentialEvents.clear();
    }

    public List<EventTimingInfo> getTimingEvents() {
        // Hands out the live internal list, so callers see later additions and can modify it.
        return sequentialEvents;
    }

    public void markInitializationTime() {
        initializationTime = System.currentTimeMillis();
    }

    /**
     * Does nothing when timing is disabled. Otherwise it records a zero-duration event stamped
     * with the milliseconds since the mark.
     */
    public void recordOneTimeEvent(String eventName) {
        if(eventTimingEnabled) {
            EventTimingInfo info = new EventTimingInfo(EventTimingInfo.Type.ONE_TIME, eventName, null, getMsSinceMark());
            recordEvent(info);
        }
    }

    public void recordStartEvent(String eventName) {
        if (eventTimingEnabled) {
            recordEvent(new EventTimingInfo(EventTimingInfo.Type.START, eventName, null, getMsSinceMark()));
        }
    }

    public void recordEndEvent(String eventName) {
        if (eventTimingEnabled) {
            // Matching is by name only. A second END with the same name therefore measures from
            // the previous END, not from the START.
            EventTimingInfo startInfo = findStartEvent(eventName);
            if (startInfo == null) {
                BtLog.log(Log.WARN, String.format("No start event found, name=\"%s\"", eventName));
            }
            long eventTime = getMsSinceMark();
            // Example: a START at 120 ms and this END at 450 ms give a duration of 330. With no
            // earlier event of that name the warning is logged and the duration is -1.
            recordEvent(new EventTimingInfo(EventTimingInfo.Type.END, eventName, null, eventTime,
                    (startInfo == null ? -1 : eventTime - startInfo.eventTime)));
        }
    }

    private void recordEvent(final EventTimingInfo info) {
        sequentialEvents.add(info);
        // The emptiness check runs on the recording thread, but delivery happens later on the
        // Handler's thread.
        if (!timingEventListeners.isEmpty()) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Walks the listener list as it is when the Runnable runs, so a listener added
                    // between post and run also gets this event.
                    for (TimingEventListener listener : timingEventListeners) {
                        listener.onEventAdded(info);
                    }
                }
            });
        }
    }

    /**
     * Offset from the mark in wall-clock milliseconds. It can jump if the system clock is changed.
     */
    private long getMsSinceMark() {
        return System.currentTimeMillis() - initializationTime;
    }

    // Searches backwards for the most recent event with the given name.
    private EventTimingInfo findStartEvent(String eventName) {
        // Scans from the newest entry so that repeated names resolve to their latest occurrence.
        EventTimingInfo eventInfo;
        for (int index = sequentialEvents.size() - 1; index >= 0; index--) {
            eventInfo = sequentialEvents.get(index);
            if (eventInfo.name.equals(eventName)) {
                return eventInfo;
            }
        }
        return null;
    }

    /**
     * One recorded event. eventTime is milliseconds since the mark, and duration is 0 except on
     * END events. The recorders in this class always leave extra null.
     */
    public static class EventTimingInfo {
        public enum Type { ONE_TIME, START, END }

        public Type type;
        public String name;
        public String extra;
        public long eventTime;
        public long duration;

        public EventTimingInfo(Type type, String name, String extra, long eventTime) {
            this(type, name, extra, eventTime, 0);
        }

        public EventTimingInfo(Type type, String name, String extra, long eventTime, long duration) {
            this.type = type;
            this.name = name;
            this.extra = extra;
            this.eventTime = eventTime;
            this.duration = duration;
        }
    }

    public static class EventNames {
        public static final String EVENT_INITIALIZE = "Initialization";
        public static final String EVENT_FETCH_PARAMS_FILE = "Fetch params file";
        public static final String EVENT_SHOW_LOADING_PAGE = "Showing loading page";
        public static final String EVENT_ICONS_LOADED = "Icons loaded";
        /**
         * Pattern for String.format, where %s takes the ad format name.
         */
        public static final String EVENT_LOAD_ADS_FORMAT = "Loading ads - %s";
        public static final String EVENT_SEND_CONVERSIONS = "Send conversions";
        public static final String EVENT_LAUNCH_BEACON = "Send launch beacon";
        public static final String EVENT_LOAD_ERROR = "Error loading";
        public static final String EVENT_INITIALIZE_ERROR = "Error initializing";
    }

    /**
     * Non-static inner class, so each getter reads the enclosing Debug's current override fields.
     */
    private class DebugUrlBuilder extends UrlBuilder {
        public DebugUrlBuilder(EnvironmentInfo envInfo) {
            super(envInfo);
        }

        @Override
        public String getParamsUrl() {
            // A set override is returned as is, and the arguments that the base builder would use
            // are ignored.
            return (customParamsUrl != null ? customParamsUrl : super.getParamsUrl());
        }

        @Override
        public String getAppWallUrl(ParamsFile paramsFile, boolean showHeader) {
            return (customAppWallUrl != null ? customAppWallUrl :
                    super.getAppWallUrl(paramsFile, showHeader));
        }

        @Override
        public String getBannerUrl(ParamsFile paramsFile) {
            return (customBannerUrl != null ? customBannerUrl : super.getBannerUrl(paramsFile));
        }

        @Override
        public String getConversionUrl(ParamsFile paramsFile, String conversionId) {
            return (customConversionUrl != null ? customConversionUrl :
                    super.getConversionUrl(paramsFile, conversionId));
        }

        @Override
        public String getLaunchBeaconUrl(ParamsFile paramsFile) {
            return (customLaunchBeaconUrl != null ? customLaunchBeaconUrl :
                    super.getLaunchBeaconUrl(paramsFile));
        }
    }
}
