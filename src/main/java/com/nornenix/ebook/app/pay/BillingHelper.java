/*
 * Talks to the Play Store's In-app Billing v3 service for the donation screen: binds to it, reads
 * the owned purchases into an Inventory, reads store prices, starts the buy flow and reads its
 * result, and consumes purchases. A purchase whose signature does not verify with the app's public
 * key is dropped, so nothing unverified reaches the caller. Listeners are called on the main thread.
 */
package com.nornenix.ebook.app.pay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper has one owner: setup must succeed before any query, purchase or consume call, and
 * dispose undoes the binding.
 */
public class BillingHelper {
    /**
     * Codes 0 and 3 come from the billing service, while the negative codes name failures detected
     * on this side, such as a thrown remote call or a failed signature check.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int ERROR_REMOTE = -1001;
    public static final int ERROR_BAD_RESPONSE = -1002;
    public static final int ERROR_VERIFICATION_FAILED = -1003;
    public static final int ERROR_SEND_INTENT_FAILED = -1004;
    public static final int ERROR_USER_CANCELLED = -1005;
    public static final int ERROR_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int ERROR_NOT_READY = -1008;

    /**
     * Every service call asks for API version 3 and in-app items.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Setup and purchase listeners can also be called directly on the caller's thread: startSetup
     * answers at once when already set up or when binding fails, launchPurchaseFlow answers at
     * once when the store refuses, and handleActivityResult always answers on the caller's thread.
     */
    public interface SetupListener {
        void onSetupResult(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(BillingResult result, Inventory inv);
    }

    public interface PurchaseListener {
        void onPurchaseResult(BillingResult result, Purchase info);
    }

    public interface ConsumeListener {
        void onConsumeResult(Purchase purchase, BillingResult result);
    }

    private final Context context;
    private final String publicKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Listeners waiting for the bind in progress; emptied each time finishSetup answers them.
     */
    private final List<SetupListener> setupListeners = new ArrayList<>();
    private IInAppBillingService service;
    /**
     * Non-null from the start of a bind until dispose or a failed bind; while set, it stops
     * startSetup from binding twice.
     */
    private ServiceConnection connection;
    /**
     * Volatile because worker threads and the main thread both read and write these flags.
     */
    private volatile boolean setup;
    private volatile boolean asyncInProgress;
    /**
     * Together these describe the one buy flow awaiting its answer; purchaseListener is null when
     * none is waiting.
     */
    private int purchaseRequestCode;
    private PurchaseListener purchaseListener;

    public BillingHelper(Context context, String base64PublicKey) {
        // Keeps the application context, so binding and unbinding do not depend on the caller's
        // Activity staying alive.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    /**
     * Binds to the billing service once; calls made while it binds are answered together.
     */
    public void startSetup(SetupListener listener) {
        if (setup) {
            listener.onSetupResult(new BillingResult(RESULT_OK, "Setup successful."));
            return;
        }
        setupListeners.add(listener);
        // With a connection already made, no second bind starts; the listener waits for the next
        // finishSetup.
        if (connection != null) {
            return;
        }
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Runs on the main thread; setup counts as done only when in-app billing at API 3
                // is supported.
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = ERROR_REMOTE;
                }
                setup = response == RESULT_OK;
                finishSetup(new BillingResult(response, setup ? "Setup successful." : "Billing v3 is not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // connection is kept, so startSetup will not bind again; the system can reconnect
                // the same binding later, which runs onServiceConnected again.
                service = null;
                setup = false;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Binding a service needs an explicit package on Android 5.0 and later, so the intent
        // names the store's package.
        intent.setPackage("com.android.vending");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            // Cleared so a later startSetup tries to bind again; every waiting listener gets
            // RESULT_BILLING_UNAVAILABLE.
            connection = null;
            finishSetup(new BillingResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    private void finishSetup(BillingResult result) {
        // Copies and clears first, so a listener that calls startSetup while being answered
        // neither disturbs this loop nor gets answered twice.
        List<SetupListener> listeners = new ArrayList<>(setupListeners);
        setupListeners.clear();
        for (SetupListener l : listeners) {
            l.onSetupResult(result);
        }
    }

    public boolean isSetup() {
        return setup;
    }

    /**
     * Reads the owned purchases on a worker thread; those that do not verify are left out.
     */
    public void queryInventoryAsync(final InventoryListener listener) throws IabException {
        checkReady();
        // Set before the worker starts, so a second async query in between is refused by
        // checkReady; it is cleared on the worker before the listener is posted.
        asyncInProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inv = new Inventory();
                BillingResult result;
                try {
                    int response = queryPurchases(inv);
                    result = new BillingResult(response, response == RESULT_OK ? "Inventory refreshed." : "Error refreshing inventory.");
                } catch (Exception e) {
                    result = new BillingResult(ERROR_REMOTE, "Remote exception while refreshing inventory.");
                }
                asyncInProgress = false;
                final BillingResult finalResult = result;
                // A failed query hands the listener null, never a partly filled inventory.
                final Inventory finalInv = result.isSuccess() ? inv : null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInventoryLoaded(finalResult, finalInv);
                    }
                });
            }
        }).start();
    }

    private int queryPurchases(Inventory inv) throws Exception {
        String continuationToken = null;
        // Results come in pages: each continuation token from the store asks for the next page,
        // and a null or empty token ends the loop.
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = getResponseCode(owned);
            // A failing page stops at once with its code; purchases from earlier pages are then
            // discarded by the caller.
            if (response != RESULT_OK) {
                return response;
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Data and signature lists are paired by index; a page missing either list adds
            // nothing, and entries that fail verification are skipped.
            for (int i = 0; data != null && signatures != null && i < data.size(); i++) {
                if (isSigned(data.get(i), signatures.get(i))) {
                    inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return RESULT_OK;
    }

    /**
     * Blocking: the store listings of the given product ids, in the order the store returns them.
     */
    public List<SkuDetails> getSkuDetails(ArrayList skus) {
        // The list is never null; it stays empty when not set up, when no ids are given or when
        // the store reports an error.
        List<SkuDetails> list = new ArrayList<>();
        if (!setup || skus == null || skus.isEmpty()) {
            return list;
        }
        try {
            Bundle query = new Bundle();
            ArrayList<String> ids = new ArrayList<>();
            // Raw entries are turned into strings with String.valueOf, so a null entry becomes
            // "null".
            for (Object sku : skus) {
                ids.add(String.valueOf(sku));
            }
            query.putStringArrayList("ITEM_ID_LIST", ids);
            Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
            ArrayList<String> jsons = details.getStringArrayList("DETAILS_LIST");
            if (getResponseCode(details) == RESULT_OK && jsons != null) {
                // Entries are parsed in store order; if one fails to parse, the catch below
                // returns those parsed before it.
                for (String json : jsons) {
                    list.add(new SkuDetails(json));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Starts the store's buy screen; its answer comes back through handleActivityResult. When the
     * store refuses at once, the listener gets that refusal and no purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseListener listener, String payload) throws IabException {
        checkReady();
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = getResponseCode(buy);
            if (response != RESULT_OK) {
                // Answered synchronously, before any activity starts, and no result is left
                // pending.
                listener.onPurchaseResult(new BillingResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // Stored before starting the activity so handleActivityResult can match the answer,
            // which arrives only after the store screen closes.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // A failed start leaves nothing waiting, so a later result with this code is ignored.
            purchaseListener = null;
            throw new IabException(ERROR_SEND_INTENT_FAILED, "Failed to send intent.", e);
        }
    }

    /**
     * Returns false when no buy flow with this request code is waiting for its answer.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        PurchaseListener listener = purchaseListener;
        // Cleared before calling back, so each flow is answered once and the listener may start a
        // new flow from its callback.
        purchaseListener = null;
        if (data == null) {
            listener.onPurchaseResult(new BillingResult(ERROR_BAD_RESPONSE, "Null data in purchase result."), null);
            return true;
        }
        // No extras means no RESPONSE_CODE, which getResponseCode reads as success.
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // The activity result code is checked first, then the store's code; for example, RESULT_OK
        // with store code 5 reports 5 as a failure.
        if (resultCode == Activity.RESULT_OK && response == RESULT_OK) {
            if (!isSigned(purchaseData, signature)) {
                listener.onPurchaseResult(new BillingResult(ERROR_VERIFICATION_FAILED, "Signature verification failed."), null);
                return true;
            }
            try {
                // Building the Purchase can throw on malformed data, which is reported as
                // ERROR_BAD_RESPONSE instead.
                listener.onPurchaseResult(new BillingResult(RESULT_OK, "Success."), new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
            } catch (Exception e) {
                listener.onPurchaseResult(new BillingResult(ERROR_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onPurchaseResult(new BillingResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseResult(new BillingResult(ERROR_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onPurchaseResult(new BillingResult(ERROR_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final ConsumeListener listener) throws IabException {
        // checkReady refuses this while an inventory query is running.
        checkReady();
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                try {
                    // Consumption is keyed by the purchase token; the call blocks, so it runs on
                    // its own thread.
                    int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    result = new BillingResult(response, response == RESULT_OK ? "Consumed " + purchase.getSku() : "Error consuming " + purchase.getSku());
                } catch (Exception e) {
                    result = new BillingResult(ERROR_REMOTE, "Remote exception while consuming.");
                }
                final BillingResult finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null listener is allowed; the result is then dropped.
                        if (listener != null) {
                            listener.onConsumeResult(purchase, finalResult);
                        }
                    }
                });
            }
        }).start();
    }

    public void dispose() {
        // Resets all state so a later startSetup binds afresh; an unbind that fails, for example
        // because the service was never bound, is only logged.
        setup = false;
        purchaseListener = null;
        setupListeners.clear();
        if (connection != null) {
            try {
                context.unbindService(connection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            connection = null;
        }
        service = null;
    }

    private void checkReady() throws IabException {
        // Both cases use ERROR_NOT_READY: not set up or disconnected, and an inventory query still
        // running.
        if (!setup || service == null) {
            throw new IabException(ERROR_NOT_READY, "Billing helper is not set up.");
        }
        if (asyncInProgress) {
            throw new IabException(ERROR_NOT_READY, "Another async operation in progress.");
        }
    }

    private boolean isSigned(String signedData, String signature) {
        // The key is parsed anew on every check.
        return SignatureVerifier.verify(SignatureVerifier.parsePublicKey(publicKey), signedData, signature);
    }

    /**
     * The store leaves the code out when all went well.
     */
    private static int getResponseCode(Bundle bundle) {
        Object code = bundle != null ? bundle.get("RESPONSE_CODE") : null;
        if (code == null) {
            return RESULT_OK;
        }
        // Any numeric type works, so a Long 5 gives 5; a value of another type gives
        // ERROR_BAD_RESPONSE, and a null bundle counts as success.
        return code instanceof Number ? ((Number) code).intValue() : ERROR_BAD_RESPONSE;
    }
}
