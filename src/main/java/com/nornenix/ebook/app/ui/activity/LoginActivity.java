/*
 * Signs the user in with an account and password, and opens the register or forgot-password
 * screens. The login button validates the two fields, shows a loading dialog and calls
 * UserManager.login. The outcome arrives later through onEventCallback as a login_action event,
 * which hides the dialog and then either closes the screen or shows the returned message. Both
 * child screens are started with request code 200, and onActivityResult copies a returned username
 * into the account field.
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
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.net.utils.LoadingDialog;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ValueHolder;

/**
 * 登录Activity
 */
public class LoginActivity extends BaseActivity {


    private EditText accountEt;
    private EditText passwordEt;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
        initData();
    }

    private void initData() {

    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.login_actionbar, R.string.login_title_txt);
        accountEt = findViewById(R.id.login_account_et);
        passwordEt = findViewById(R.id.login_password_et);
        findViewById(R.id.forget_password_bt).setOnClickListener(clickListener);
        findViewById(R.id.login_register_bt).setOnClickListener(clickListener);
        findViewById(R.id.login_login_bt).setOnClickListener(clickListener);
    }

    /**
     * Reacts only to the login_action event. Success is decided by UserManager.isLogin rather than
     * by the event itself; otherwise the second element of the event's values is shown as the
     * failure text. Any exception, such as a missing element, is logged and the screen stays open.
     */
    @Override
    protected void onEventCallback(ValueHolder holder) {
        if ("login_action".equals(holder.getName())) {
            hideLoading();
            try {
                if(UserManager.getInstance().isLogin()){
                    ToastUtils2.showToast(this, R.string.login_login_success_txt);
                    finish();

                }else{
                    ToastUtils2.showToast(this, (String) holder.getValues()[1]);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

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
                case R.id.login_register_bt:
                    Intent registerIntent = new Intent(LoginActivity.this, RegisterActivity.class);
                    // Register and forgot-password share request code 200, so onActivityResult
                    // handles a username returned by either screen the same way.
                    startActivityForResult(registerIntent, 200);
                    break;
                case R.id.login_login_bt:
                    String account = accountEt.getText().toString().trim();
                    String password = passwordEt.getText().toString().trim();
                    // Both fields are trimmed, so input made only of spaces counts as empty and no
                    // login call is made.
                    if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                        ToastUtils2.showToast(LoginActivity.this, R.string.login_account_or_pwd_null_txt);
                    } else {
                        login(account, password);
                    }
                    break;
                case R.id.forget_password_bt:
                    Intent forgetIntent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
                    startActivityForResult(forgetIntent, 200);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * 登录
     */
    private void login(String account, String password) {
        // The dialog is shown before the call, and only the login_action event handler hides it.
        showLoading();
        UserManager.getInstance().login(account, password);

    }

    /**
     * 显示进度框
     */
    private void showLoading() {
        try {
            if (loadingDialog == null) {
                // Created once and reused across login attempts.
                loadingDialog = LoadingDialog.create(this, true);
            }
            loadingDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 隐藏进度框
     */
    private void hideLoading() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 接收注册、找回密码页面返回的用户名
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with code 200 is handled, and an empty or missing username
        // leaves both fields untouched. On a match, the cursor moves to the end of the account
        // text and the old password is cleared.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            String account = data.getStringExtra("username");
            if (!TextUtils.isEmpty(account)) {
                accountEt.setText(account);
                accountEt.setSelection(account.length());
                passwordEt.setText("");
            }
        }
    }
}
