/*
 * Talks to the payment and VIP server over HTTP: creating donation orders, fetching VIP status
 * together with the billing public key, and verifying purchase data with its signature. The key
 * from checkVip is kept in a field and in DataCache under "pem", and getPublicKey prefers the
 * cached copy and strips the PEM header, footer and newlines. createOrder runs on its own
 * AsyncTask and reports to the view; checkVip and verifyOrder block, so callers run them on
 * background threads. Order building and string lookups need a view with an activity.
 */
package com.nornenix.ebook.app.donate.pay;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.cache.DataCache;
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.bean.DonateOrder;
import com.nornenix.ebook.app.bean.PayCommodity;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayServerImpl implements PayContract.PayServer {
    private PayContract.PayView view;
    /**
     * Last fetched key; getPublicKey overwrites it with the cached value whenever DataCache holds
     * one.
     */
    private String publicKey;

    public PayServerImpl(final PayContract.PayView view) {
        this.view = view;
    }

    @Override
    public void createOrder(final PayCommodity commodity) {
        // Loading appears before the request. On status 1 the response becomes a DonateOrder; any
        // other status sends the server's info text to showError and yields null, as does no
        // response at all. showOrder receives the result either way, including null.
        new AsyncTask<Void, Void, DonateOrder>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (view != null) {
                    view.showLoading(getStringRes(R.string.google_pay_create_order));
                }
            }

            @Override
            protected DonateOrder doInBackground(Void... voids) {

                // The public key is fetched first when none is known yet, so later billing setup
                // can use it.
                if (TextUtils.isEmpty(getPublicKey())) {
                    checkVip();
                }

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                Map<String, String> params = new HashMap<>();
                params.put("action", "createbill");
                params.put("jsondata", buildOrderJson(commodity));
                JSONObject object = HttpHelper.getJsonWithHeaders(ServerUrls.getUserPayUrl(), params, headers, false);
                if (object != null) {
                    int status = object.optInt("status");
                    if (status == 1) {
                        return GsonDataHelper.formDonateOrder(object);
                    } else {
                        view.showError(object.optString("info"));
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(DonateOrder donateOrder) {
                super.onPostExecute(donateOrder);
                if (view != null) {
                    view.showOrder(donateOrder);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void checkVip() {
        Map<String, String> params = new HashMap<>();
        params.put("action", "checkisvip");
        params.put("pkname", AppContext.getInstance().getPackageName());
        JSONObject jsonObject = HttpHelper.getJsonWithParams(ServerUrls.getBookReportUrl(), params);
        if (jsonObject != null && jsonObject.optInt("status") == 1) {
            JSONObject data = jsonObject.optJSONObject("data");
            if (data != null) {
                int result = data.optInt("result");
                if (result != -1) {
                    publicKey = data.optString("pem");
                    int vipLevel = data.optInt("VipLevel", 0);
                    String vipLevelTitle = data.optString("NoAdTitle");
                    boolean isForeverVip = data.optBoolean("IsNoAd", false);
                    UserManager.getInstance().setVipInfo(vipLevel, vipLevelTitle, isForeverVip);
                    if (isForeverVip) {
                        AdConfigManager.getInstance().setAdSwitch(false);
                    }
                    // Only a non-empty key is cached, storing what getPublicKey returns under the
                    // same "pem" key it reads.
                    if (!TextUtils.isEmpty(publicKey)) {
                        DataCache.getInstance().put("pem", getPublicKey());
                    }
                }
            }
        }
    }

    @Override
    public String getPublicKey() {
        if (DataCache.getInstance().contains("pem")) {
            publicKey = (String) DataCache.getInstance().get("pem");
        }
        if (!TextUtils.isEmpty(publicKey)){
            publicKey = publicKey.replace("-----BEGIN PUBLIC KEY-----", "");
            publicKey = publicKey.replace("-----END PUBLIC KEY-----", "");
            publicKey = publicKey.replace("\n", "");
        }
        return publicKey;
    }

    @Override
    public PayContract.VerifyResponse verifyOrder(String jsonData, String sign) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "verifydata");
        params.put("jsondata", jsonData);
        params.put("sign", sign);
        PayContract.VerifyResponse response = new PayContract.VerifyResponse();
        JSONObject object = HttpHelper.getJsonWithParams(ServerUrls.getUserPayRecordUrl(), params);
        if (object != null) {
            int status = object.optInt("status");
            if (status == 1) {
                response.setStatus(PayContract.VerifyStatus.success);
            } else {
                response.setStatus(PayContract.VerifyStatus.failed);
                response.setMessage(object.optString("info"));
            }
        } else {
            response.setStatus(PayContract.VerifyStatus.error);
        }
        return response;
    }

    private String buildOrderJson(PayCommodity commodity) {
        // Requires a view with an activity and a non-null commodity; a JSONException is printed
        // and whatever fields were already added are sent.
        JSONObject object = new JSONObject();
        try {
            object.put("pmid", "8001");
            object.put("pkgname", view.getActivity().getPackageName());
            object.put("proname", commodity.getWords());
            object.put("money", commodity.getMoney());
            object.put("money_type", commodity.getPriceshow());
            object.put("agent", "google");
            object.put("ostype", "android");
            object.put("device", AppUtils.getDeviceId2(view.getActivity()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    private String getStringRes(int resId) {
        // Requires a non-null view with an activity.
        return view.getActivity().getString(resId);
    }
}
