/*
 * Shows the signed-in user's account screen and sends each tap to the matching screen or action.
 * onCreate finds the views, then fills them from UserManager, GenderManager and the launching
 * intent. Taps go through one shared listener. Two rows are started for a result, and
 * onActivityResult uses the request code to refresh only the part they can change: the email after
 * binding, the no-ad time after the pay screen. Events delivered to onEventCallback toggle the
 * unread-message marker or close the screen.
 */
package com.nornenix.ebook.app.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.CircleImageView;
import com.nornenix.ebook.app.widget.TipsDialog;

/**
 * Class：账号信息管理Activity
 */
public class MyAccountActivity extends BaseActivity {

    private CircleImageView headImage;
    private TextView nameText;
    private TextView signatureText;
    private TextView noAdTitleText;
    private TextView emailText;
    /**
     * Tells the user whether email binding is done; emailText beside it shows the masked address
     * only once binding is complete.
     */
    private TextView completeEmailText;

    /**
     * Unread-message marker, set first from the intent extra and later from refresh events.
     */
    private ImageView newsTagImage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account_layout);
        initViews();
        initData();
    }

    /**
     * Uses the intent extra isShowMessageTag to set the marker, with false when the extra is
     * absent. The avatar has two choices: the male drawable when GenderManager reports male, the
     * girl drawable otherwise.
     */
    private void initData() {
        updateEmail();
        setNewsTagVisible(getIntent().getBooleanExtra("isShowMessageTag", false));
        if (GenderManager.getInstance().isMale()) {
            headImage.setImageResource(R.drawable.nav_man);
        } else {
            headImage.setImageResource(R.drawable.nav_girl);
        }
        nameText.setText(ResourceUtils.getString(this, R.string.app_user_txt));
        signatureText.setText(UserManager.getInstance().getSignature());
        updateNoAdText();
    }

    /**
     * Reads the no-ad time from UserManager on every call, so it is reused to refresh the text
     * after the pay screen returns.
     */
    private void updateNoAdText(){
        // 无广告时间
        this.noAdTitleText.setText(ResourceUtils.getString(this, R.string.app_no_ad_txt, UserManager.getInstance().getNoAdTime()));
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.my_account_actionbar, R.string.my_account_title_txt);
        headImage = (CircleImageView) findViewById(R.id.my_account_head_image);
        nameText = (TextView) findViewById(R.id.my_account_name_txt);
        noAdTitleText = (TextView) findViewById(R.id.my_account_noadtitle_txt);
        signatureText = (TextView) findViewById(R.id.my_account_signature_txt);
        emailText = (TextView) findViewById(R.id.my_account_email_txt);
        completeEmailText = (TextView) findViewById(R.id.my_account_comple_email_txt);
        newsTagImage = (ImageView) findViewById(R.id.function_navigation_news_tag_image);
        findViewById(R.id.my_account_info_layout).setOnClickListener(clickListener);
        findViewById(R.id.my_account_dashang_layout).setOnClickListener(clickListener);
        findViewById(R.id.my_account_band_email_layout).setOnClickListener(clickListener);
        findViewById(R.id.my_account_reset_pwd_layout).setOnClickListener(clickListener);
        findViewById(R.id.my_account_my_message_layout).setOnClickListener(clickListener);
        findViewById(R.id.my_account_my_footprint_layout).setOnClickListener(clickListener);
        findViewById(R.id.my_account_my_booklist_layout).setOnClickListener(clickListener);
        findViewById(R.id.my_account_logout_bt).setOnClickListener(clickListener);
    }

    /**
     * Assigned when the activity is constructed, which is before onCreate runs initViews, so the
     * listener is already non-null when it is registered on the views.
     */
    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.my_account_dashang_layout:
                    Intent dashangInent = new Intent(MyAccountActivity.this, PayActivity.class);
                    // Request code 101 is matched in onActivityResult, which refreshes the no-ad
                    // text whatever the result code is.
                    AppLauncher.getInstance().startActivityForResult(MyAccountActivity.this, dashangInent, 101);
                    break;
                case R.id.my_account_band_email_layout:
                    // The binding screen opens only while the email still needs completing; once
                    // it is bound, the tap is ignored.
                    if(!UserManager.getInstance().needCompleteEmail()){
                        return;
                    }
                    Intent infoInent = new Intent(MyAccountActivity.this, CompleteInfoActivity.class);
                    // Request code 100 is matched in onActivityResult, which refreshes the email
                    // rows only on RESULT_OK.
                    AppLauncher.getInstance().startActivityForResult(MyAccountActivity.this, infoInent, 100);
                    break;
                case R.id.my_account_reset_pwd_layout:
                    // Resetting the password needs a bound email, so without one the user gets a
                    // toast and no screen opens.
                    if(UserManager.getInstance().needCompleteEmail()){
                        ToastUtils2.show(MyAccountActivity.this, R.string.user_please_comple_email_txt);
                        return;
                    }
                    Intent changePwdInent = new Intent(MyAccountActivity.this, ForgetPasswordActivity.class);
                    AppLauncher.getInstance().startActivity(MyAccountActivity.this, changePwdInent);
                    break;
                case R.id.my_account_my_message_layout: {
                    Intent accountIntent = new Intent(MyAccountActivity.this, MyNewsActivity.class);
                    AppLauncher.getInstance().startActivity(MyAccountActivity.this, accountIntent);
                }
                break;
                case R.id.my_account_my_footprint_layout: {
                    Intent footerIntent = new Intent(MyAccountActivity.this, MyFootprintActivity.class);
                    AppLauncher.getInstance().startActivity(MyAccountActivity.this, footerIntent);
                }
                break;
                case R.id.my_account_my_booklist_layout: {
                    Intent booklistIntent = new Intent(MyAccountActivity.this, MyBookListActivity.class);
                    AppLauncher.getInstance().startActivity(MyAccountActivity.this, booklistIntent);
                }
                break;
                case R.id.my_account_logout_bt: {
                    // Logout runs only from the dialog's OK callback; dismissing the dialog leaves
                    // the user signed in.
                    showTipDialog(MyAccountActivity.this, ResourceUtils.getString(MyAccountActivity.this, R.string.main_is_logout_txt), new TipsDialog.OkListener() {
                        @Override
                        public void onOk() {
                            UserManager.getInstance().logout(MyAccountActivity.this);
                        }
                    });
                }
                break;
            }
        }
    };

    @Override
    protected void onEventCallback(ValueHolder holderValue) {
        String action = holderValue.getAction();
        if (AppKeys.refreshNewsNotificationKey.equals(action)) {
            // The value is cast to Boolean and unboxed, so a null value is skipped rather than
            // allowed to throw.
            if (holderValue.getValue() != null) {
                setNewsTagVisible((Boolean) holderValue.getValue());
            }
        } else if ("refresh_shelf_book".equals(action)) {
            // A shelf refresh event closes this screen.
            finish();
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 100 && resultCode == Activity.RESULT_OK){
            // 邮箱认证gengxing
            updateEmail();
        }else if(requestCode == 101){
            updateNoAdText();
        }
    }

    private void updateEmail(){
        if(UserManager.getInstance().needCompleteEmail()){
            completeEmailText.setText(ResourceUtils.getString(this, R.string.user_comple_email_no_txt));
        }else{
            completeEmailText.setText(ResourceUtils.getString(this, R.string.user_comple_email_finish_txt));
            String email = UserManager.getInstance().getEmail();
            // Masks the local part by keeping its first half and replacing the rest with stars.
            // For a local part of five characters such as abcde, length is 5 / 2 = 2, so "ab" is
            // kept and endS is 2 + 5 % 2 = 3 stars, giving ab***@ followed by the domain. The star
            // count always equals the number of characters hidden.
            try {
                String names[] = email.split("@");
                String startEmail = names[0];
                String endEmail = names[1];
                StringBuilder builder = new StringBuilder();
                // A one-character local part is not masked, and email keeps its full value.
                if (startEmail.length() > 1) {
                    int length = startEmail.length() / 2;
                    builder.append(startEmail.substring(0, length));
                    int endS = length + startEmail.length() % 2;
                    for (int i = 0; i < endS; i++) {
                        builder.append("*");
                    }
                    builder.append("@").append(endEmail);
                    email = builder.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            emailText.setText(email);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden marker takes no layout space.
     */
    private void setNewsTagVisible(boolean visible) {
        if (visible) {
            newsTagImage.setVisibility(View.VISIBLE);
        } else {
            newsTagImage.setVisibility(View.GONE);
        }
    }

}
