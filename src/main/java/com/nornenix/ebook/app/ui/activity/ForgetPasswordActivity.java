/*
 * Collects an account name, email and a new password typed twice, checks them locally, and posts
 * them as a form request to the modify-user URL. Only a click on the login_login_bt button starts
 * submitNewPassword, through the SafeClickListener set in initViews. The reply is read from its
 * data object: any Message is shown as a toast, and a Status of 1 closes the screen. A request
 * failure shows a fixed error toast instead.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.net.client.JsonCallback;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ValueHolder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 忘记密码
 */
public class ForgetPasswordActivity extends BaseActivity {

    private EditText accountEt;
    private EditText emailEt;
    private EditText passwordEt;
    private EditText passwordAffirmEt;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        initViews();
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.activity_complete_info_actionbar, R.string.user_update_password);
        accountEt = findViewById(R.id.login_account_et);
        emailEt = findViewById(R.id.login_email_et);
        passwordEt = findViewById(R.id.register_password_et);
        passwordAffirmEt = findViewById(R.id.register_password_affirm_et);
        // The shared clickListener dispatches by view id, so any further button needs both a
        // listener here and a case in onSafeClick.
        findViewById(R.id.login_login_bt).setOnClickListener(clickListener);

    }

    @Override
    protected void onEventCallback(ValueHolder valueHolder) {

    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    /**
     * 点击事件
     */
    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {

            switch (v.getId()) {
                case R.id.login_login_bt:
                    submitNewPassword();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 提交修改后的密码
     */
    private void submitNewPassword() {

        // All four values are trimmed, so a password made only of spaces counts as empty, and
        // leading or trailing spaces never reach the server.
        String account = accountEt.getText().toString().trim();
        String email = emailEt.getText().toString().trim();
        String password = passwordEt.getText().toString().trim();
        String passwordAffirm = passwordAffirmEt.getText().toString().trim();

        // Checks run in a fixed order and only the first failing one shows a toast: missing
        // account or email, then a missing password field, then a mismatch. For example, a blank
        // account together with differing passwords yields only the account-or-email message.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(email)) {
            ToastUtils2.showToast(this, R.string.login_account_or_email_null_txt);
        } else if (TextUtils.isEmpty(password) || TextUtils.isEmpty(passwordAffirm)) {
            ToastUtils2.showToast(this, R.string.please_input_new_password);
        } else if (!password.equals(passwordAffirm)) {
            ToastUtils2.showToast(this, R.string.register_pwd_inconformity_txt);
        } else {

            // The action value selects the operation on the shared modify-user endpoint; the
            // confirmation field is not sent, only the password that matched it.
            Map<String, String> params = new HashMap<>();
            params.put("action", "forwardpwd");
            params.put("username", account);
            params.put("email", email);
            params.put("password", password);


            HttpHelper.createFormRequest(this, HttpHelper.RequestMethod.post)
                    .setUrl(ServerUrls.getModifyUserUrl())
                    .setParams(params)
                    .setShowDialog(true)
                    .execute(new JsonCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            // A reply without a data object is ignored with no toast, and the
                            // screen stays open.
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null) {
                                String message = data.optString("Message");
                                if (!TextUtils.isEmpty(message)) {
                                    ToastUtils2.showToast(ForgetPasswordActivity.this, message);
                                }
                                // optInt yields 0 when Status is missing or not a number, so only
                                // an explicit 1 finishes the activity; any other status leaves the
                                // form filled for another try.
                                if (data.optInt("Status") == 1) {
                                    finish();
                                }
                            }
                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            ToastUtils2.showToast(ForgetPasswordActivity.this, R.string.element_detail_failed_txt);
                        }
                    });

        }


    }
}
