/*
 * Holds parsed parameter values and the raw XML text, and serializes as a whole;
 * setFileExpiryInterval turns a relative interval into an absolute expiry time.
 */
package com.seldania.sdk.params;

import java.io.Serializable;
import java.util.List;

public class ParamsFile implements Serializable {
    private static final long serialVersionUID = -3303224300247033233L;
    public long fileExpiryInterval = 0;
    public long validUntil;// expressed in millis, as per System.currentTimeMillis()
    public String baseServerUrl;
    public String appWallUrl;
    public String launchBeaconAuid;
    public List<String> conversionIds;
    public String customRequestArgs;
    public String xmlString;

    public void setFileExpiryInterval(long interval) {
        fileExpiryInterval = interval;
        // The interval is in seconds: 3600 sets validUntil to one hour after the current time in
        // millis.
        validUntil = System.currentTimeMillis() + (fileExpiryInterval * 1000);
    }
}
