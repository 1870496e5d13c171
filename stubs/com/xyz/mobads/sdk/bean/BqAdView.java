/*
 * Plain stand-in of the xyz ads SDK (com.xyz.mobads.sdk), whose core is not in the repo and which no
 * registry serves. It asks the ad host handed to AdManager.setAppSid for a zone's ads; a zone without
 * ads ends in the caller's failure path.
 */
package com.xyz.mobads.sdk.bean;

import org.json.JSONObject;

/**
 * One ad of the SDK, read from its JSON; getJson() gives that JSON back for objectToAdBean.
 */
public class BqAdView {
    private final JSONObject json;

    public BqAdView(JSONObject json) {
        this.json = json;
    }

    public String getAdid() {
        return json.optString("adid");
    }

    public String getAdtitle() {
        return json.optString("adtitle");
    }

    public String getSubtitle() {
        return json.optString("subtitle");
    }

    public String getAddesc() {
        return json.optString("addesc");
    }

    public String getScore() {
        return json.optString("score");
    }

    public String getAdurl() {
        return json.optString("adurl");
    }

    public String getAdimg() {
        return json.optString("adimg");
    }

    /** "1" opens the ad in the app (an .apk address is downloaded), anything else in the system browser. */
    public String getBrowser() {
        return json.optString("browser");
    }

    public String getJson() {
        return json.toString();
    }
}
