package com.seldania.sdk;

import android.net.Uri;

import com.seldania.sdk.params.ParamsFile;
import com.seldania.sdk.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Random;

public class UrlBuilder {
    private static final String LAUNCH_TYPE = "launch";
    public static final String BANNER_TYPE = "banner";
    public static final String CUSTOM_APPWALL_TYPE = "custom_appwall";

    //
    // used to build the actual query string
    //
    public static final String CACHE_BUSTER_PARAM_NAME = "cb";
    public static final String COOKIE_STATE_PARAM_NAME = "cs";

    public static final String USER_DEVICE_PARAM_NAME = "c.userdevice";
    public static final String USER_OS_PARAM_NAME = "c.useros";
    public static final String USER_PLATFORM_PARAM_NAME = "c.userplatform";

    public static final String APP_ID_PARAM_NAME = "c.app_id";
    public static final String SDK_VERSION_PARAM_NAME = "c.sdk_version";
    public static final String APP_WALL_TYPE_PARAM_NAME = "c.app_wall_type";
    public static final String HOST_PLATFORM_PARAM_NAME = "c.host_platform";
    public static final String XID_PARAM_NAME = "xid"; // device ID
    public static final String SCREEN_SIZE_PARAM_NAME = "c.screen_size";
    public static final String TIMINGS_PARAM_NAME = "c.timing";

    public static final String CONVERSION_ID_PARAM_NAME = "cvid";
    public static final String AD_UNIT_PARAM_NAME = "auid";

    private static final String PARAMS_FILE_URL_FORMAT_RELEASE = "https://params.seldania.com/%s.params.xml";
    private static final String PARAMS_FILE_URL_FORMAT_DEBUG = "https://stage-params.seldania.com/%s.params.xml";
    private static final String LAUNCH_BEACON_URL_FORMAT = "%s/w/1.0/arx?%s";
    private static final String CONVERSION_URL_FORMAT = "%s/w/1.0/rai?cvid=%s&cb=%s&xid=%s";

    private final EnvironmentInfo envInfo;
    private final String paramsFileUrlFormat;

    public UrlBuilder(EnvironmentInfo envInfo) {
        this.envInfo = envInfo;
        this.paramsFileUrlFormat = (this.envInfo.debug.fetchParamsFromStaging) ? PARAMS_FILE_URL_FORMAT_DEBUG : PARAMS_FILE_URL_FORMAT_RELEASE;
    }

    // URL to load params file
    public String getParamsUrl() {
        return String.format(paramsFileUrlFormat, envInfo.seldaNiaAppId);
    }

    // URL to hit on first launch
    public String getLaunchBeaconUrl(ParamsFile params) {
        StringBuilder queryBuilder = new StringBuilder();
        Map<String, String> paramMap = getOpenXParamMap(LAUNCH_TYPE);
        paramMap.put(UrlBuilder.AD_UNIT_PARAM_NAME, params.launchBeaconAuid);
        appendParams(queryBuilder, paramMap);
        if (params.customRequestArgs != null) {
            queryBuilder.append(params.customRequestArgs);
        }
        return String.format(LAUNCH_BEACON_URL_FORMAT, params.baseServerUrl, queryBuilder.toString());
    }

    // conversion ID is supplied by the service
    public String getConversionUrl(ParamsFile params, String conversionId) {
        return String.format(CONVERSION_URL_FORMAT, params.baseServerUrl, conversionId, generateCacheBuster(), encodeParamPart(envInfo.deviceId));
    }

    // URL to load app wall
    public String getAppWallUrl(ParamsFile params, boolean showNavigationHeader) {
        String platformTemplate = params.appWallUrl;
        String urlString = platformTemplate.replace("{platform}", encodeParamPart(getAndroidPlatformPathPart()));

        // When showNavigationHeader is false, add the URL query param "header=0" to hide the nav bar at the top of the screen.
        if (!showNavigationHeader) {
            Uri uri = Uri.parse(urlString);
            uri = uri.buildUpon()
                    .appendQueryParameter("header", "0")
                    .build();
            urlString = uri.toString();
        }

        return urlString;
    }

    // URL to load banner
    public String getBannerUrl(ParamsFile params) {
        // Base the banner URL off of getAppWallUrl, since it has correct handling of the platform name in the URL
        String appWallUrl = getAppWallUrl(params, true);
        Uri uri = Uri.parse(appWallUrl);
        uri = uri.buildUpon()
                .appendPath(BANNER_TYPE)
                .build();
        return uri.toString();
    }

    public Map<String, String> getOpenXParamMap(String appWallType, Long ... launchTiming) {
        //generate default values
        Map<String, String> paramMap = Util.mapWithKeysValues(
                COOKIE_STATE_PARAM_NAME, generateCacheBuster(),
                CACHE_BUSTER_PARAM_NAME, generateCacheBuster(),
                USER_DEVICE_PARAM_NAME, envInfo.deviceName,
                USER_OS_PARAM_NAME, envInfo.osVersion,
                USER_PLATFORM_PARAM_NAME, "Android",
                APP_ID_PARAM_NAME, envInfo.seldaNiaAppId,
                SDK_VERSION_PARAM_NAME, "1.0.4",
                APP_WALL_TYPE_PARAM_NAME, appWallType,
                XID_PARAM_NAME, envInfo.deviceId,
                SCREEN_SIZE_PARAM_NAME, envInfo.getScreenSize().toString().toLowerCase(),
                "cc", "1",
                "mi", "1", // mobile device ID enabled, always 1
                "mn", "1", // if 0, device ID will NOT be tested for match with hashed MAC address. should be 1
                "mc", "0");// hashed MAC address

        // add host_platform in if it is supplied
        if (EnvironmentInfo.hostingPlatform != null)
            paramMap.put(HOST_PLATFORM_PARAM_NAME, EnvironmentInfo.hostingPlatform);

        // add timing param in if it is not launch beacon
        if (!LAUNCH_TYPE.equals(appWallType))  {
            paramMap.put(TIMINGS_PARAM_NAME, Util.join(",", launchTiming));
        }
        return paramMap;
    }

    protected String getAndroidPlatformPathPart() {
        // e.g. "android-320x480"
        return "android-" + envInfo.deviceWidthInDp + "x" + envInfo.deviceHeightInDp;
    }

    protected static String generateCacheBuster() {
        return "" + (new Random()).nextInt(10000000);
    }

    // Iterate over parameters and appends name and value to buffer, encoding as appropriate
    protected static void appendParams(StringBuilder buffer, Map<String, String> params) {
        for (Map.Entry<String, String> param : params.entrySet()) {
            buffer.append(encodeParamPart(param.getKey()))
                    .append('=')
                    .append(encodeParamPart(param.getValue()))
                    .append('&');
        }
    }

    protected static String encodeParamPart(String paramPart) {
        try {
            return URLEncoder.encode(paramPart, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return "";
    }
}
