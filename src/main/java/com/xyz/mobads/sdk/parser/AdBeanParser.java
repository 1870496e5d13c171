package com.xyz.mobads.sdk.parser;

import com.nornenix.ebook.app.ad.AdItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a JSON string into an AdItem.
 */
public class AdBeanParser {

    public static AdItem parseAdBean(String jsonStr) throws JSONException {
        JSONObject json = new JSONObject(jsonStr);
        return new AdItem(json);
    }

}
