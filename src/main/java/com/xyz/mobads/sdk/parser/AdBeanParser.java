package com.xyz.mobads.sdk.parser;

import com.nornenix.ebook.app.ad.AdItem;
import com.nornenix.ebook.app.net.client.HttpHelper;

import org.json.JSONObject;

/**
 * Turns a JSON string into an AdItem via HttpHelper.getJsonCached with its flag set to true.
 */
public class AdBeanParser {

    public static AdItem parseAdBean(String jsonStr) {
        JSONObject json = HttpHelper.getJsonCached(jsonStr, true);
        return new AdItem(json);
    }

}
