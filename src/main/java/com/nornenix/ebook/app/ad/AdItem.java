package com.nornenix.ebook.app.ad;

import org.json.JSONObject;

/**
 * One entry of an ad slot or of the home banner: a type ("swl" own SDK, "gle" Google, "gleins"
 * Google interstitial; banners use "ad", "book", "booklist"), an id (zone or unit id, or the
 * banner's target) and a third value (adidmiddle, or the banner's image url).
 */
public class AdItem {
    private String type;//广告类型
    private String id;//广告位id
    private String extra;

    public AdItem(String type, String id, String extra) {
        this.type = type;
        this.id = id;
        this.extra = extra;
    }

    public AdItem(JSONObject json) {
        this(json.optString("adpt"), json.optString("adid"), json.optString("adidmiddle"));
    }

    public String getType() {
        return type;
    }

    public String getSource() {
        return type;
    }

    public String getAdType() {
        return type;
    }

    public String getAdId() {
        return id;
    }

    public String getZoneid() {
        return id;
    }

    public String getUnitId() {
        return id;
    }

    public String getTarget() {
        return id;
    }

    public String getAdSource() {
        return id;
    }

    public String getImageUrl() {
        return extra;
    }
}
