/*
 * One purchase as the billing service reports it: the signed JSON (productId, purchaseToken,
 * developerPayload) and its signature.
 */
package com.nornenix.ebook.app.pay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one purchase; itemType comes from the caller, and only sku and token are read out of the
 * JSON.
 */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String token;

    /**
     * Throws JSONException when the text is not a JSON object; a missing productId or
     * purchaseToken leaves sku or token as an empty string, because optString returns "" for an
     * absent key.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        // The raw text is kept as given, since a signature is checked against the exact signed
        // bytes and not against a re-serialized JSONObject.
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.sku = o.optString("productId");
        this.token = o.optString("purchaseToken");
    }

    public String getItemType() {
        return itemType;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
