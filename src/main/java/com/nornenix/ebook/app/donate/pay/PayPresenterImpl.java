/*
 * Runs in-app billing for donations and VIP upgrades on top of BillingHelper and the payment
 * server. On start it refreshes VIP status, which also yields the billing public key, then sets up
 * billing, matches owned purchases against saved PayOrder rows, verifies them and consumes the
 * accepted ones. A purchase first looks for an owned copy of the current product, offering to
 * verify it, and otherwise launches the flow, verifies the result, rechecks VIP status and
 * consumes it. setCommodity and purchase must supply product and order id first. Network work runs
 * on the AsyncTask thread pool, UI updates in onPostExecute.
 */
package com.nornenix.ebook.app.donate.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.cache.AppHelper;
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.bean.PayCommodity;
import com.nornenix.ebook.app.bean.PayOrder;
import com.nornenix.ebook.app.pay.BillingHelper;
import com.nornenix.ebook.app.pay.BillingResult;
import com.nornenix.ebook.app.pay.IabException;
import com.nornenix.ebook.app.pay.Inventory;
import com.nornenix.ebook.app.pay.Purchase;
import com.nornenix.ebook.app.pay.SignatureVerifier;
import com.nornenix.ebook.app.pay.SkuDetails;
import com.nornenix.ebook.app.ui.activity.PayActivity;
import com.nornenix.ebook.app.utils.SpUtils;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.TipsDialog;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class PayPresenterImpl implements PayContract.PayPresenter {
    private PayContract.PayServer server;
    private PayContract.PayView view;
    private PayCommodity commodity;
    /**
     * Created lazily with the server's public key by setupBilling, querySkuDetails or purchase,
     * and reset to null by destroy; queryPurchases and consumePurchase expect it to exist already.
     */
    private BillingHelper billingHelper;

    /**
     * Server order id handed to purchase; read only by buildPayload.
     */
    private String orderId;

    /**
     * Presenter without a view; the server client is created with a null view as well.
     */
    public PayPresenterImpl() {
        this.server = new PayServerImpl(null);
    }

    public PayPresenterImpl(PayContract.PayView view) {
        this.view = view;
        // Registers itself on the view so the view can call back into this presenter, and the
        // server gets the same view for its own loading and error output.
        this.view.setPresenter(this);
        this.server = new PayServerImpl(view);
    }

    @Override
    public BillingHelper getBilling() {
        return billingHelper;
    }

    @Override
    public void setCommodity(PayCommodity commodity) {
        this.commodity = commodity;
    }

    @Override
    public void startBilling(final Activity activity) {
        // checkVip runs first on a background thread because it fetches and caches the public key
        // that setupBilling passes to the BillingHelper constructor; setup starts only in
        // onPostExecute, back on the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                server.checkVip();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                setupBilling(activity);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void setupBilling(final Activity activity) {
        if (billingHelper == null) {
            billingHelper = new BillingHelper(activity, getPublicKey());
        }
        billingHelper.startSetup(new BillingHelper.SetupListener() {

            @Override
            public void onSetupResult(BillingResult result) {
                // billingHelper is rechecked because destroy may have cleared it before setup
                // finished.
                if (result != null && result.isSuccess() && billingHelper != null) {

                    try {
                        billingHelper.queryInventoryAsync(new BillingHelper.InventoryListener() {
                            @Override
                            public void onInventoryLoaded(BillingResult result, Inventory inv) {
                                // Each saved PayOrder holds a product id, written by
                                // launchPurchaseFlow, so looking it up in the inventory finds a
                                // purchase of that product still listed there.
                                final List<PayOrder> allPayOrder = DataSupport.findAll(PayOrder.class);
                                // The donation prompt appears only when the inventory is missing
                                // or no orders are saved; if orders exist but none match an owned
                                // purchase, nothing is shown.
                                if (inv != null && allPayOrder != null && allPayOrder.size() > 0) {
                                    final List<Purchase> purchases = new ArrayList<>();
                                    for (PayOrder payOrder : allPayOrder) {
                                        Purchase purchase = inv.getPurchase(payOrder.getPayOrderId());
                                        if (purchase != null) {
                                            purchases.add(purchase);
                                        }
                                    }
                                    if (purchases.size() > 0) {
                                        // Each matched purchase is verified with the server off
                                        // the main thread and kept only on success; checkVip then
                                        // refreshes VIP status once after the whole batch.
                                        // Example: two saved orders, one found in the inventory
                                        // and accepted, gives one purchase to consume.
                                        new AsyncTask<Void, Void, List<Purchase>>() {
                                            @Override
                                            protected List<Purchase> doInBackground(Void... voids) {
                                                List<Purchase> goodPurchases = new ArrayList<>();
                                                for (Purchase purchase : purchases) {
                                                    String json = purchase.getOriginalJson();
                                                    String sign = purchase.getSignature();
                                                    PayContract.VerifyResponse response = server.verifyOrder(json, sign);
                                                    if (response.getStatus() == PayContract.VerifyStatus.success) {
                                                        goodPurchases.add(purchase);
                                                    }
                                                }
                                                server.checkVip();
                                                return goodPurchases;
                                            }

                                            @Override
                                            protected void onPostExecute(List<Purchase> purchases) {
                                                super.onPostExecute(purchases);
                                                if (purchases != null && purchases.size() > 0) {
                                                    for (Purchase purchase : purchases) {
                                                        consumePurchase(purchase);
                                                    }
                                                }
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                    }
                                } else {
                                    showDonateDialog(activity);
                                }
                            }
                        });
                    } catch (IabException e) {
                    }
                }
            }
        });
    }

    @Override
    public void refreshVipStatus() {
        // The server is asked only while no public key is known, since checkVip caches one
        // whenever the server returns it.
        if (TextUtils.isEmpty(getPublicKey())) {
            server.checkVip();
        }
    }

    @Override
    public void querySkuDetails(final ArrayList skus) {
        if (billingHelper == null) {
            billingHelper = new BillingHelper(view.getActivity(), getPublicKey());
        }
        billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupResult(BillingResult result) {
                if (result != null && result.isSuccess() && billingHelper != null) {
                    try {
                        new AsyncTask<Void, Void, List<SkuDetails>>() {
                            @Override
                            protected List<SkuDetails> doInBackground(Void... voids) {
                                return billingHelper.getSkuDetails(skus);
                            }

                            @Override
                            protected void onPostExecute(List<SkuDetails> detailsList) {
                                super.onPostExecute(detailsList);
                                if (detailsList != null && detailsList.size() > 0) {
                                    if (view != null) {
                                        view.showSkuList(detailsList);
                                    }
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Consumes the purchase and removes its locally saved order.
     *
     * @param purchase
     */
    private void consumePurchase(Purchase purchase) {
        try {
            billingHelper.consumeAsync(purchase, consumeListener);
        } catch (IabException e) {
        }
        try {
            DataSupport.deleteAll(PayOrder.class,
                    "payOrderId = ?",
                    purchase.getSku());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void createOrder() {
        server.createOrder(commodity);
    }

    /**
     * 1，这里选择google的物品，发起google能够查询到的物品
     * 2，通过orderId，告诉服务器，有这么一个物品进行支付，生成一个支付记录，本地保存，用来判断是否支付成功
     * 3，监控service和本地服务的联通，以及支付成功的信息上报，适当的时候更新VIP标识显示
     *
     * @param orderId
     */
    @Override
    public void purchase(String orderId) {
        // Kept for buildPayload, which runs when the purchase flow launches.
        this.orderId = orderId;
        if (billingHelper == null) {
            billingHelper = new BillingHelper(view.getActivity(), getPublicKey());
        }

        // Loading is hidden on setup failure, after verification, or when the purchase result
        // reports a failure.
        if (view != null) {
            view.showLoading(getStringRes(R.string.google_pay_create_order));
        }

        // if we are setup, we now will want to query available items for purchase. The result
        // will be returned asynchronously to an inner class defined below
        if (billingHelper.isSetup()) {
            try {
                billingHelper.queryInventoryAsync(inventoryListener);
            } catch (IabException e) {
                launchPurchaseFlow();
            }
        } else {
            // Setup is not yet complete. Account for this by creating the billingHelper helper then setting it
            // up asynchronously (which will require us to wait until we are notified before using it).
            billingHelper.startSetup(new BillingHelper.SetupListener() {

                @Override
                public void onSetupResult(BillingResult result) {

                    // Setup failure ends the attempt: nothing is queried or bought and loading is
                    // dismissed.
                    if (result == null || !result.isSuccess() || billingHelper == null) {
                        view.showToast(R.string.google_pay_service_unavailable);
                        view.hideLoading();
                        return;
                    }

                    view.onPurchaseStart();
                    try {
                        billingHelper.queryInventoryAsync(inventoryListener);
                    } catch (IabException e) {
                        view.showToast(R.string.google_pay_user_order_error);
                    }
                }
            });
        }
    }

    /**
     * Shared by purchase and queryPurchases. If the current product already appears in the
     * inventory, a dialog that back and outside taps cannot dismiss offers to verify that purchase
     * instead of buying again; a null inventory counts as nothing owned and the purchase flow
     * launches.
     */
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onInventoryLoaded(final BillingResult result, final Inventory inv) {
            Purchase userOldOrder = inv != null ? inv.getPurchase(getProductId()) : null;
            if (userOldOrder != null) {
                TipsDialog dialog = new TipsDialog(view.getActivity());
                dialog.setMessage(getStringRes(R.string.google_pay_wait_verify_order));
                final Purchase finalUserOldOrder = userOldOrder;
                dialog.setOkButton(getStringRes(R.string.google_pay_go_verify_order), new TipsDialog.OkListener() {
                    @Override
                    public void onOk() {
                        verifyPurchase(finalUserOldOrder);
                    }
                });
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {
                launchPurchaseFlow();
            }
        }
    };

    /**
     * Verifies an already owned purchase. success: VIP status is rechecked in the background, then
     * the success message with the VIP title is shown, and the purchase is consumed. failed: the
     * server rejected it, so it is consumed and dropped and the server's message shown. error:
     * only a network toast, keeping the purchase for a later retry. Loading is hidden in every
     * case.
     */
    private void verifyPurchase(final Purchase purchase) {
        if (view != null) {
            view.showLoading(getStringRes(R.string.google_pay_verify_order));
        }
        final String json = purchase.getOriginalJson();
        final String sign = purchase.getSignature();
        new AsyncTask<Void, Void, PayContract.VerifyResponse>() {
            @Override
            protected PayContract.VerifyResponse doInBackground(Void... voids) {
                return server.verifyOrder(json, sign);
            }

            @Override
            protected void onPostExecute(PayContract.VerifyResponse response) {
                super.onPostExecute(response);
                if (response.getStatus() == PayContract.VerifyStatus.success) {

                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            server.checkVip();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            if (view != null) {
                                String message = ResourceUtils.getString(view.getActivity(),
                                        R.string.google_pay_verify_order_success, UserManager.getInstance().getVipTitle());
                                view.showUpgradeSuccess(message);
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // Consumption starts at once, in parallel with the VIP recheck above.
                    consumePurchase(purchase);
                } else if (response.getStatus() == PayContract.VerifyStatus.failed) {
                    consumePurchase(purchase);
                    view.showError(response.getMessage());
                } else {
                    view.showToast(R.string.google_pay_network_error);
                }
                view.hideLoading();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * After launching, any saved PayOrder for this product is replaced by a fresh one, so at most
     * one row exists per product and setupBilling can find and verify the purchase on a later
     * start if verification here never completes. The row is written even when the launch throws
     * IabException.
     */
    private void launchPurchaseFlow() {
        try {
            billingHelper.launchPurchaseFlow(view.getActivity(), getProductId(), 10001,
                    purchaseListener, buildPayload());
        } catch (IabException e) {
            view.showToast(R.string.google_pay_service_unavailable);
        }
        DataSupport.deleteAll(PayOrder.class, "payOrderId = ?", getProductId());
        new PayOrder(getProductId()).save();
    }

    private String getProductId() {
        // Empty string when no commodity is set, so inventory lookups and saved orders then use an
        // empty product id.
        return commodity != null ? commodity.getProid() : "";
    }

    private String buildPayload() {
        // Example: orderId "A7" and a commodity with 30 days give "oid=A7&dashang=30".
        String payload = "oid=" + orderId;
        payload += "&dashang=";
        payload += commodity != null ? commodity.getDays() : null;
        return payload;
    }

    /**
     * Handles the purchase flow's result. A missing result, purchase or helper counts as a failed
     * purchase: response -1005 shows the cancel message, anything else the failure toast. A
     * completed purchase is verified with the server while loading is shown.
     */
    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseResult(BillingResult result, final Purchase info) {
            if (result == null || billingHelper == null || info == null) {
                // 进行处理中，异常发生的时候，会进行取消支付逻辑
                view.hideLoading();
                if (result.getResponse() == -1005) {
                    ToastUtils2.show(view.getActivity(), R.string.google_pay_cancel);
                } else {
                    view.showToast(R.string.google_pay_failed);
                }
            } else {
                final String json = info.getOriginalJson();
                final String sign = info.getSignature();
                new AsyncTask<Void, Void, PayContract.VerifyResponse>() {


                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        view.showLoading(getStringRes(R.string.google_pay_verify_order));
                    }

                    @Override
                    protected PayContract.VerifyResponse doInBackground(Void... voids) {
                        return server.verifyOrder(json, sign);
                    }

                    @Override
                    protected void onPostExecute(PayContract.VerifyResponse response) {
                        super.onPostExecute(response);
                        view.hideLoading();
                        // On success VIP status is rechecked before the upgrade message is built,
                        // so the message carries the new VIP title; the purchase is consumed
                        // meanwhile. A failed or error result leaves the purchase and its saved
                        // PayOrder in place, so the inventory checks in purchase and setupBilling
                        // can verify it again later.
                        if (response.getStatus() == PayContract.VerifyStatus.success) {

                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    server.checkVip();
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    if (view != null) {
                                        String message = ResourceUtils.getString(view.getActivity(),
                                                R.string.google_pay_user_upgrade_vip, UserManager.getInstance().getVipTitle());
                                        view.showUpgradeSuccess(message);
                                    }
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            consumePurchase(info);
                        } else if (response.getStatus() == PayContract.VerifyStatus.failed) {
                            view.showError(response.getMessage());
                        } else {
                            view.showToast(R.string.google_pay_network_error);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener() {
        @Override
        public void onConsumeResult(Purchase purchase, BillingResult result) {
            if (billingHelper == null || !result.isSuccess()) {
            }
        }
    };

    @Override
    public void submitVerification(final String signedData, final String signature) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (!TextUtils.isEmpty(signedData) && !TextUtils.isEmpty(getPublicKey()) && !TextUtils.isEmpty(signature)) {
                    if (SignatureVerifier.verify(SignatureVerifier.parsePublicKey(getPublicKey()), signedData, signature)) {
                        server.checkVip();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (view != null) {
                    view.hideLoading();
                }
                if (view != null) {
                    String message = ResourceUtils.getString(view.getActivity(),
                            R.string.google_pay_user_upgrade_vip, UserManager.getInstance().getVipTitle());
                    view.showUpgradeSuccess(message);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private String getPublicKey() {
        // Delegates to the server client, which prefers the cached key and strips its PEM markers.
        return server.getPublicKey();
    }

    @Override
    public void queryPurchases() {
        // Reuses inventoryListener, so this either offers to verify an owned copy of the current
        // product or starts a new purchase.
        try {
            billingHelper.queryInventoryAsync(inventoryListener);
        } catch (IabException e) {
            view.showError("Error querying inventory. Another async operation in progress.");
        }
    }

    @Override
    public void refreshView() {
        if (view != null) {
            view.finishView();
        }
    }

    @Override
    public void destroy() {
        Log.d("=google=pay=", "Destroying helper.");
        // Disposing and clearing the helper makes pending callbacks that check billingHelper skip
        // their work, and lets the next entry point build a fresh helper.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    private void showDonateDialog(final Activity activity) {
        // Shown only when AppHelper allows it and an activity exists; posted with runOnUiThread so
        // the dialog is built on the main thread whichever thread the inventory callback uses.
        if (AppHelper.shouldShowPurchaseDialog() && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final TipsDialog dialog = new TipsDialog(activity);
                    dialog.setMessage(ResourceUtils.getString(activity, R.string.app_vip_donate_message));
                    dialog.setOkButton(ResourceUtils.getString(activity, R.string.app_vip_donate_confirm), new TipsDialog.OkListener() {
                        @Override
                        public void onOk() {
                            Intent intent = new Intent(activity, PayActivity.class);
                            activity.startActivity(intent);
                            saveDialogShown();
                        }
                    });
                    dialog.setCancelButton(ResourceUtils.getString(activity, R.string.app_vip_donate_cancel), new TipsDialog.CancelListener() {
                        @Override
                        public void onCancel() {
                            saveDialogShown();
                        }
                    });
                    // Not cancelable, so the user must pick a button, and either choice is
                    // recorded by saveDialogShown.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            });
        }
    }

    private void saveDialogShown() {
        // Records that the prompt was answered, and when, as milliseconds since the epoch stored
        // as a string.
        SpUtils.getInstance().putBoolean("SP_IS_SHOW_PURCHASE_DIALOG_KEY", true);
        SpUtils.getInstance().putString("SP_SHOW_PURCHASE_DIALOG_DATE_KEY", String.valueOf(System.currentTimeMillis()));
    }

    private String getStringRes(int resId) {
        // Requires a view with a live activity.
        return view.getActivity().getString(resId);
    }
}
