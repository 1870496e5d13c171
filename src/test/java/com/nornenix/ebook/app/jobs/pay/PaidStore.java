package com.nornenix.ebook.app.jobs.pay;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Test-only store in which this user pays: it signs each bought item with its own key, owns it
 * until it is consumed, and is handed to the app through the billing bind, as the store is.
 */
public class PaidStore extends IInAppBillingService.Stub {
    public final KeyPair keys;
    /** Owned items by token: {purchase json, signature}. */
    public final Map<String, String[]> owned = new LinkedHashMap<>();
    public String[] lastBuy;

    public PaidStore() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    /** The store's signed record of a bought item, as the buy screen and the owned list give it. */
    public String[] sign(String sku, String payload) throws Exception {
        String json = new JSONObject().put("orderId", "GPA." + owned.size()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", payload).put("purchaseToken", "token-" + sku + owned.size()).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        return new String[]{json, Base64.getEncoder().encodeToString(signer.sign())};
    }

    public void own(String[] purchase) throws Exception {
        owned.put(new JSONObject(purchase[0]).getString("purchaseToken"), purchase);
    }

    /** What the buy screen hands back once the user has paid. */
    public Intent buyScreenResult() {
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", lastBuy[0]).putExtra("INAPP_DATA_SIGNATURE", lastBuy[1]);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        Bundle answer = new Bundle();
        try {
            lastBuy = sign(sku, payload);
            own(lastBuy);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent(), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] p : owned.values()) {
            data.add(p[0]);
            signatures.add(p[1]);
        }
        Bundle answer = new Bundle();
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
