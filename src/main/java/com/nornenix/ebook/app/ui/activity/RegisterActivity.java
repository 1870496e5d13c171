/*
 * Collects an account name, email and password, checks them locally, then registers through two
 * chained form POSTs. checkUsername asks the server whether the name is taken. Only when the
 * reply's data.result is 0 does it call createUser, which submits the new account. The loading
 * dialog that register shows stays up across both requests and is hidden on every failure path. On
 * success the activity finishes with RESULT_OK and the username as an extra.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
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
import com.nornenix.ebook.app.net.utils.LoadingDialog;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ValueHolder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    /**
     * Input fields, read only when the register button is clicked.
     */
    private EditText accountEt, emailEt, passwordEt, passwordAffirmEt;
    /**
     * Created on first use by showLoading and reused for later attempts.
     */
    private LoadingDialog loadingDialog;

    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View view) {
            switch (view.getId()) {
                case R.id.register_register_bt:
                    // Every input is trimmed, so surrounding spaces count neither toward the
                    // length rules nor in the password comparison.
                    String account = accountEt.getText().toString().trim();
                    String email = emailEt.getText().toString().trim();
                    String password = passwordEt.getText().toString().trim();
                    String affirmPassword = passwordAffirmEt.getText().toString().trim();
                    // Checks run in this order and stop at the first failure with a toast:
                    // required fields, email format, matching passwords, length. Email is not part
                    // of this first check, so an empty email is rejected by isEmail.
                    if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password) || TextUtils.isEmpty(affirmPassword)) {
                        ToastUtils2.show(RegisterActivity.this,
                                ResourceUtils.getString(RegisterActivity.this, R.string.register_account_pwd_isnull_txt));
                        return;
                    }
                    if (!ResourceUtils.isEmail((CharSequence) email)) {
                        ToastUtils2.show(RegisterActivity.this,
                                ResourceUtils.getString(RegisterActivity.this, R.string.please_input_correct_email_number));
                        return;
                    }

                    // Example: account "abc", a valid email and "secret1" typed twice pass this
                    // check, then fail the length rule because the account has only 3 characters.
                    if (!password.equals(affirmPassword)) {
                        ToastUtils2.show(RegisterActivity.this,
                                ResourceUtils.getString(RegisterActivity.this, R.string.register_pwd_inconformity_txt));
                        return;
                    }
                    // Both the account and the password need at least 6 characters. The
                    // confirmation field needs no separate check because it equals the password by
                    // this point.
                    if (account.length() < 6 || password.length() < 6) {
                        ToastUtils2.show(RegisterActivity.this,
                                ResourceUtils.getString(RegisterActivity.this, R.string.register_account_count_insufficient_txt));
                        return;
                    }
                    register(account, password, email);

                    break;
                default:

                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
        initExtra();
    }

    private void initExtra() {

    }

    private void initView() {
        initTopBarOnlyTitle(R.id.register_actionbar, R.string.register_title_txt);
        accountEt = (EditText) findViewById(R.id.register_account_et);
        passwordEt = (EditText) findViewById(R.id.register_password_et);
        passwordAffirmEt = (EditText) findViewById(R.id.register_password_affirm_et);
        emailEt = (EditText) findViewById(R.id.register_email_et);
        findViewById(R.id.register_register_bt).setOnClickListener(clickListener);
    }

    @Override
    protected void onEventCallback(ValueHolder holder) {

    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    /**
     * Shows the dialog before the first request. Each failure branch hides it again; success ends
     * the activity instead.
     */
    private void register(String username, String password, String email) {
        showLoading();
        checkUsername(username, password, email);
    }

    private void checkUsername(final String username, final String password, final String email) {
        // Request fields are action=checkusername and the trimmed username.
        final Map<String, String> params = new HashMap<>();
        params.put("action", "checkusername");
        params.put("username", username);
        HttpHelper.createFormRequest(this, HttpHelper.RequestMethod.post)
                .setUrl(ServerUrls.getBookActionUrl())
                .setParams(params)
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            // Reads data.result: 0 means the name is free, 1 means it is taken,
                            // and any other value is a generic failure. If the data object is
                            // missing, optJSONObject returns null, and the exception that follows
                            // is caught and treated as a failure.
                            int retult = result.optJSONObject("data")
                                    .optInt("result");
                            if (retult == 0) {
                                // The dialog stays visible because createUser carries on the same
                                // flow.
                                createUser(username, password, email);
                            } else if (retult == 1) {
                                // 用户名存在
                                ToastUtils2.show(RegisterActivity.this,
                                        ResourceUtils.getString(RegisterActivity.this, R.string.register_username_exist_txt));
                                hideLoading();
                            } else {
                                ToastUtils2.show(RegisterActivity.this,
                                        ResourceUtils.getString(RegisterActivity.this, R.string.register_faild_txt));
                                hideLoading();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtils2.show(RegisterActivity.this,
                                    ResourceUtils.getString(RegisterActivity.this, R.string.register_faild_txt));
                            hideLoading();
                        }

                    }

                    @Override
                    public void onFailure(String msg) {
                        ToastUtils2.show(RegisterActivity.this,
                                ResourceUtils.getString(RegisterActivity.this, R.string.register_faild_txt));
                        hideLoading();
                    }
                });
    }

    private void createUser(final String username, String password, String email) {
        // password and repassword are filled from the same value, which the click handler has
        // already matched against the confirmation field.
        final Map<String, String> params = new HashMap<>();
        params.put("action", "newuser");
        params.put("username", username);
        params.put("password", password);
        params.put("repassword", password);
        params.put("email", email);
        HttpHelper.createFormRequest(this, HttpHelper.RequestMethod.post)
                .setUrl(ServerUrls.getRegisterUrl())
                .setParams(params)
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // Any success callback counts as a completed registration; the response
                        // body is not read.
                        ToastUtils2.show(RegisterActivity.this,
                                ResourceUtils.getString(RegisterActivity.this, R.string.register_success_txt));
                        Intent intent = new Intent();
                        intent.putExtra("username", username);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onFailure(String msg) {
                        // Shows the callback's own message, unlike checkUsername, which shows a
                        // fixed string.
                        ToastUtils2.show(RegisterActivity.this, msg);
                        hideLoading();
                    }
                });
    }

    private void showLoading() {
        try {
            if (loadingDialog == null) {
                // Created once, then show() is called on every attempt. A failure to show is
                // logged, and the request still runs.
                loadingDialog = LoadingDialog.create(this, false);
            }
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void hideLoading() {
        // Posted to the UI thread so the dismiss runs on the main thread even if a network
        // callback arrives on another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
