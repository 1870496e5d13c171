/*
 * Plain stand-in of the Play Store's In-app Billing v3 service (the IInAppBillingService AIDL
 * interface, which no registry serves). No Play Store runs on this host, so unless the binder the
 * billing bind hands back holds its own implementation of this interface, asInterface answers with
 * a store that has nothing listed and in which this user has bought nothing: every account is
 * unpaid, a buy request is refused as unavailable and there is nothing to consume. It grants
 * nothing.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            IInterface local = binder != null ? binder.queryLocalInterface(DESCRIPTOR) : null;
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : new Unpaid();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    class Unpaid extends Stub {
        private static final int OK = 0;
        private static final int BILLING_UNAVAILABLE = 3;
        private static final int ITEM_NOT_OWNED = 8;

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return OK;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", OK);
            answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return ITEM_NOT_OWNED;
        }
    }
}
