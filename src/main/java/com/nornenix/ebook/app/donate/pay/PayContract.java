/*
 * Declares the contract between the donation payment screen, its presenter and the payment server
 * client. The view shows loading, errors, orders and product lists; the presenter drives billing
 * setup, order creation, purchasing and verification; the server creates orders, refreshes VIP
 * status, supplies the billing public key and verifies purchases. VerifyResponse carries one
 * server verification outcome as a status plus an optional message.
 */
package com.nornenix.ebook.app.donate.pay;

import android.app.Activity;

import com.nornenix.ebook.app.bean.DonateOrder;
import com.nornenix.ebook.app.bean.PayCommodity;
import com.nornenix.ebook.app.pay.BillingHelper;
import com.nornenix.ebook.app.pay.SkuDetails;
import com.nornenix.ebook.app.donate.BaseView;

import java.util.ArrayList;
import java.util.List;

public interface PayContract {
    interface PayServer {

        void createOrder(PayCommodity commodity);

        void checkVip();

        String getPublicKey();

        /**
         * PayServerImpl performs this as a blocking HTTP request, so callers run it on a
         * background thread.
         */
        VerifyResponse verifyOrder(String purchaseData, String dataSignature);
    }

    /**
     * success means the server accepted the purchase, failed means it answered with a rejection
     * and a message, and error means no usable response arrived.
     */
    enum VerifyStatus {
        error,
        success,
        failed
    }

    class VerifyResponse {

        private VerifyStatus status;
        private String message;

        public VerifyStatus getStatus() {
            return status;
        }

        public void setStatus(VerifyStatus status) {
            this.status = status;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    interface PayView extends BaseView<PayPresenter> {
        void finishView();

        void showLoading(String message);

        void hideLoading();

        void showError(String error);

        void showUpgradeSuccess(String message);

        void onPurchaseStart();

        void showOrder(DonateOrder order);

        void showToast(int resId);

        Activity getActivity();

        void showSkuList(List<SkuDetails> skuDetailsList);
    }

    interface PayPresenter {


        void refreshView();

        BillingHelper getBilling();

        void startBilling(Activity activity);

        /**
         * 1，查询价格
         * 2，创建订单
         * 3，切换到google Play，进行支付
         * 4，获取订单，处理支付结果，上报支付结果，向服务器更新VIP状态
         * 5，支付成功，显示成功；支付失败，显示失败
         */
        void querySkuDetails(ArrayList skuList);

        void createOrder();

        void purchase(String payOrderId);

        void setCommodity(PayCommodity paycommodity);

        void destroy();

        void refreshVipStatus();

        void queryPurchases();

        void submitVerification(String signedData, String signature);
    }
}
