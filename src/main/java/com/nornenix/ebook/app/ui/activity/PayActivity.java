/*
 * Runs the donation purchase screen. loadPayData fetches the product list and optional extra
 * payment channels on a worker thread, shows products in a two-column grid, preselects one, and
 * asks the presenter for VIP status and store prices. The pay button checks login and calls
 * createOrder. showOrder then starts purchase with the order id, onPurchaseStart registers a
 * broadcast receiver, and onActivityResult forwards request 10001 to BillingHelper or submits the
 * purchase data for verification. payPresenter is assigned only through setPresenter and is used
 * throughout. Two loading indicators exist: the inline layout for the initial fetch and a
 * ProgressDialog for the purchase flow.
 */
package com.nornenix.ebook.app.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.PayCommodityAdapter;
import com.nornenix.ebook.app.adapter.PayOtherAdapter;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.DonateOrder;
import com.nornenix.ebook.app.bean.PayCommodity;
import com.nornenix.ebook.app.bean.PayOther;
import com.nornenix.ebook.app.cache.AppHelper2;
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.donate.pay.PayContract;
import com.nornenix.ebook.app.donate.pay.PayPresenterImpl;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.pay.BillingHelper;
import com.nornenix.ebook.app.pay.IabBroadcastReceiver;
import com.nornenix.ebook.app.pay.SkuDetails;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.book.ThreadTaskExecutor;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.FullyLinearLayoutManager;
import com.nornenix.ebook.app.widget.TipsDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayActivity extends BaseActivity implements PayContract.PayView, IabBroadcastReceiver.IabBroadcastListener {

    private LinearLayout loadingLayout;
    private RecyclerView rewardTypeRecyclerView, otherTypeRecyclerView;
    private PayCommodityAdapter commodityAdapter;
    private PayOtherAdapter otherAdapter;
    /**
     * Kept as a field so setLastRowSpan can install a span lookup once the product count is known.
     */
    private GridLayoutManager gridLayoutManager;
    private PayContract.PayPresenter payPresenter;
    /**
     * Created in onPurchaseStart and unregistered in finishView; null until a purchase has
     * started.
     */
    private IabBroadcastReceiver purchaseReceiver;
    /**
     * Created on the first showLoading(String) call and reused for every later message.
     */
    private ProgressDialog progressDialog;
    /**
     * A user who is not logged in is sent to LoginActivity instead; an order is created only after
     * at least one product has loaded into the adapter.
     */
    private SafeClickListener payClickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.pay_bt:
                    if (!UserManager.getInstance().isLoggedIn()) {
                        Intent intent = new Intent(PayActivity.this, LoginActivity.class);
                        AppLauncher.getInstance().startActivity(PayActivity.this, intent);
                        return;
                    }
                    if (commodityAdapter.getDataSize() != 0) {
                        payPresenter.createOrder();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_layout);
        initViews();
        loadPayData();
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.activity_reward_actionbar, R.string.activity_reward_title_txt);
        loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
        rewardTypeRecyclerView = (RecyclerView) findViewById(R.id.reward_type_recyclerview);
        // Two columns; an odd product count makes the last item span both, see setLastRowSpan.
        gridLayoutManager = new GridLayoutManager(this, 2);
        rewardTypeRecyclerView.setLayoutManager(gridLayoutManager);
        rewardTypeRecyclerView.setHasFixedSize(true);
        commodityAdapter = new PayCommodityAdapter(this);
        commodityAdapter.attachItemClick(new LoadMoreAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View itemView, int pos) {
                onCommodityClicked(pos);
            }
        });

        // Type 1 turns the feedback address into an email link; type 2 turns the tips text into a
        // link to the pay tips page.
        appendClickableText((TextView) findViewById(R.id.pay_other_des_one_txt),
                AppHelper2.getInstance().getFeedbackEmail(), 1);
        appendClickableText((TextView) findViewById(R.id.pay_other_des_two_txt),
                ResourceUtils.getString(this, R.string.activity_pay_other_title_4), 2);
        otherTypeRecyclerView = (RecyclerView) findViewById(R.id.pay_other_type_recyclerview);
        otherTypeRecyclerView.setLayoutManager(new FullyLinearLayoutManager(this));
        otherTypeRecyclerView.setHasFixedSize(true);
        otherAdapter = new PayOtherAdapter(this);
        // Tapping a channel copies its account to the clipboard and confirms with a toast; any
        // failure while reading the item is only printed.
        otherAdapter.attachItemClick(new LoadMoreAdapter.ItemClickListener() {
            public void onItemClick(View itemView, int pos) {
                try {
                    ClipboardManager copyClip = (ClipboardManager) PayActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                    PayOther otherPay = (PayOther) otherAdapter.getItem(pos);
                    copyClip.setText(otherPay.getPaycaccount());
                    ToastUtils2.showToast(PayActivity.this, R.string.reward_copy_success_txt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.pay_bt).setOnClickListener(payClickListener);
    }

    /**
     * Appends text as one clickable span covering its full length, drawn blue and underlined. Type
     * 1 calls sendEmail with text as its last argument; any other type passes text and the pay
     * tips URL to WebViewActivity.start.
     */
    private void appendClickableText(TextView tv, final String text, final int type) {
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(mContext, R.color.color_3498DB));
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                if (type == 1) {
                    AppHelper2.getInstance().sendEmail(PayActivity.this, "", "", text);
                } else {
                    WebViewActivity.start(PayActivity.this, text, ServerUrls.getPayTipsUrl());
                }
            }
        }, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Highlight color 0 is fully transparent, so a tapped link shows no background flash.
        tv.setHighlightColor(0);
        tv.append(spannableString);
        // The ClickableSpan receives taps only through LinkMovementMethod; without it the link
        // text does not respond.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void loadPayData() {
        // The constructor result is not kept; payPresenter is filled only by setPresenter.
        new PayPresenterImpl(this);
        showLoading();
        ThreadTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a worker thread; every view change below is posted with runOnUiThread.
                JSONObject json = HttpHelper.getJsonCached(ServerUrls.getDonateUrl(), true);
                if (json != null && json.optInt("status") == 1) {
                    JSONObject jsonBean = json.optJSONObject("data");
                    if (jsonBean != null) {
                        JSONArray jsonArray = jsonBean.optJSONArray("prolist");
                        if (jsonArray != null) {
                            final List<PayCommodity> commodities = GsonDataHelper.formClassListToPayCommodity(getPackageName(), jsonArray);
                            if (commodities != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The span lookup is set before the adapter is attached,
                                        // so the first layout already uses it.
                                        setLastRowSpan(commodities.size());
                                        commodityAdapter.addAll(commodities);
                                        rewardTypeRecyclerView.setAdapter(commodityAdapter);
                                        // Selects position 1, the second product, by default; if
                                        // that position does not exist, the null check or the
                                        // catch in onCommodityClicked leaves nothing selected.
                                        onCommodityClicked(1);
                                    }
                                });
                                // Ids are collected in list order; showSkuList writes prices back
                                // by index, so it assumes the details arrive in this same order.
                                try {
                                    List<String> ids = new ArrayList<>();
                                    for (PayCommodity commodity : commodities) {
                                        ids.add(commodity.getProid());
                                    }
                                    // Both presenter calls run here on the worker thread, right
                                    // after the grid update has been posted.
                                    if (payPresenter != null) {
                                        payPresenter.refreshVipStatus();
                                        payPresenter.querySkuDetails(new ArrayList<>(ids));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // other payment channels are shown only when the server enables them
                        if (jsonBean.optInt("autods") != 0) {
                            // The other-channels layout is made visible only in the runnable
                            // below, so a missing or empty paychannels list keeps it hidden.
                            JSONArray payOthers = jsonBean.optJSONArray("paychannels");
                            if (payOthers != null) {
                                final List<PayOther> others = GsonDataHelper.formClassListPayOther(payOthers);
                                if (others != null && others.size() > 0) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            findViewById(R.id.pay_type_other_layout).setVisibility(View.VISIBLE);
                                            otherAdapter.addAll(others);
                                            otherTypeRecyclerView.setAdapter(otherAdapter);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                // Runs on every path, so the inline loading layout is always hidden. hideLoading2
                // is separate from hideLoading, which dismisses the purchase progress dialog
                // instead.
                hideLoading2();
            }
        });
    }

    private void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideLoading2() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Marks the product at position as selected and hands it to the presenter as the one to order;
     * a null item changes nothing, and errors are printed.
     */
    private void onCommodityClicked(int position) {
        try {
            if (commodityAdapter != null) {
                PayCommodity commodity = (PayCommodity) commodityAdapter.getItem(position);
                if (commodity != null) {
                    commodityAdapter.setSelectedPosition(position);
                    payPresenter.setCommodity(commodity);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: size 5 gives positions 0 to 4, so position 4 spans 2 columns and fills the last row
     * alone while the rest span 1. Even sizes keep the default lookup.
     */
    private void setLastRowSpan(final int size) {
        if (size % 2 != 0) {
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return position == size - 1 ? 2 : 1;
                }
            });
        }
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    @Override
    protected void onEventCallback(ValueHolder holder) {

    }

    @Override
    public void queryPurchases() {
        payPresenter.queryPurchases();
    }

    @Override
    public Activity getActivity() {
        return PayActivity.this;
    }

    @Override
    public void showUpgradeSuccess(String message) {
        // Copied into a final local so the posted runnable can capture it.
        final String con = message;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showConfirmDialog(con);
            }
        });
    }

    /**
     * A created order goes straight to the billing purchase by its id; a null order shows an error
     * and dismisses the progress dialog.
     */
    @Override
    public void showOrder(DonateOrder dOrder) {
        if (null != dOrder) {
            payPresenter.purchase(dOrder.getOrderId());
        } else {
            showToast(R.string.google_pay_create_order_error);
            hideLoading();
        }
    }

    /**
     * Writes each SKU price onto the product at the same index and refreshes the grid once at the
     * end; a null entry leaves that product's price unchanged.
     */
    @Override
    public void showSkuList(List<SkuDetails> skuLists) {
        if (null != skuLists) {
            for (int i = 0; i < skuLists.size(); i++) {
                SkuDetails details = skuLists.get(i);
                if (null != details) {
                    if (commodityAdapter != null) {
                        ((PayCommodity) commodityAdapter.getItem(i)).setPrice(details.getPrice());
                    }
                }
            }
            if (null != commodityAdapter) {
                commodityAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPurchaseStart() {
        // Passes this activity as the listener, so purchase updates broadcast while billing runs
        // reach it.
        purchaseReceiver = new IabBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        registerReceiver(purchaseReceiver, filter);
    }

    @Override
    public void finishView() {
        // Unregisters only if onPurchaseStart ran, then releases the presenter.
        if (purchaseReceiver != null) {
            unregisterReceiver(purchaseReceiver);
        }
        payPresenter.destroy();
    }

    @Override
    public synchronized void showLoading(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(PayActivity.this);
                        progressDialog.setCanceledOnTouchOutside(false);
                    }
                    progressDialog.setMessage(msg);
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public synchronized void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void showToast(int msg) {
        // Resolves the string resource and shows it in the same dialog as showError.
        showError(ResourceUtils.getString(this, msg));
    }

    /**
     * Each call builds a new TipsDialog on the UI thread, which the user can dismiss with back but
     * not by touching outside it.
     */
    @Override
    public void showError(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TipsDialog dialog = new TipsDialog(PayActivity.this);
                    dialog.setMessage(msg);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(true);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Offers a repeat purchase: OK creates a new order for the selected product, and the cancel
     * button has no listener.
     */
    private void showConfirmDialog(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TipsDialog dialog = new TipsDialog(PayActivity.this);
                    dialog.setMessage(msg);
                    dialog.setOkButton(getString(R.string.app_vip_again_confirm), new TipsDialog.OkListener() {
                        @Override
                        public void onOk() {
                            payPresenter.createOrder();
                        }
                    });
                    dialog.setCancelButton(getString(R.string.main_confirm), null);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(true);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void setPresenter(PayContract.PayPresenter presenter) {
        // The only place payPresenter is assigned.
        this.payPresenter = presenter;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 购买结果回调
        if (requestCode == 10001) {
            BillingHelper helper = payPresenter.getBilling();
            if (null != helper) {
                // When the helper does not handle the result, the raw purchase data and signature
                // from the returned intent are sent to the presenter for verification.
                if (!helper.handleActivityResult(requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                    payPresenter.submitVerification(purchaseData, dataSignature);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, so the presenter refreshes its view while the activity is
        // being torn down.
        payPresenter.refreshView();
    }
}
