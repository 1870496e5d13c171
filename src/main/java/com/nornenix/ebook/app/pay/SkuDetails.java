/*
 * Store listing of one product, parsed from the JSON the billing service returns.
 */
package com.nornenix.ebook.app.pay;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String sku;
    private final String price;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.sku = o.optString("productId");
        this.price = o.optString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
