/*
 * Lets the current user attach an email address to the account. The button handler checks the
 * typed address and posts a bindemail action with the user's name, stored password and email to
 * the modify-user URL, then shows any server message. When the response status is 1, it sets the
 * email on the in-memory user and on the matching User row in the LitePal database. It then
 * returns RESULT_OK to the caller and closes.
 */
package com.nornenix.ebook.app.ui.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.User;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.net.client.JsonCallback;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ValueHolder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 完善信息界面
 *
 */
public class CompleteInfoActivity extends BaseActivity {

    private EditText emailEditText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comple_info);
        initViews();
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.activity_complete_info_actionbar, R.string.user_comple_email_txt);
        emailEditText = (EditText) findViewById(R.id.comple_info_email_et);
        findViewById(R.id.login_login_bt).setOnClickListener(clickListener);
    }

    @Override
    protected void onEventCallback(ValueHolder arg) {
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }

    /**
     * The text is trimmed before ResourceUtils.isEmail checks it, so surrounding spaces never
     * count. With no current user or a rejected address, only the invalid-email toast appears.
     */
    private void submitEmail() {
        User user = UserManager.getInstance().getCurrentUser();
        final String email = emailEditText.getText().toString().trim();
        if (user != null && ResourceUtils.isEmail(email)) {
            // The name is captured now because the callback needs it for the database update after
            // the request returns.
            final String username = user.getName();
            Map<String, String> params = new HashMap<String, String>();
            params.put("action", "bindemail");
            params.put("username", username);
            params.put("password", user.getPwd());
            params.put("email", email);
            HttpHelper.createFormRequest(this, HttpHelper.RequestMethod.post)
                    .setUrl(ServerUrls.getModifyUserUrl()).setParams(params)
                    .setShowDialog(true).execute(new JsonCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    JSONObject dataJson = json.optJSONObject("data");
                    if (dataJson != null) {
                        // The message is shown for any status, so a server refusal still reaches
                        // the user; only status 1 saves and closes.
                        String message = dataJson.optString("Message");
                        if (!TextUtils.isEmpty(message)) {
                            ToastUtils2.showText(CompleteInfoActivity.this, message);
                        }
                        int status = dataJson.optInt("Status");
                        if (status == 1) {
                            // The cached user is updated first, then every User row whose name
                            // matches, so memory and the database hold the same email.
                            UserManager.getInstance().getCurrentUser().setEmail(email);
                            ContentValues cv = new ContentValues();
                            cv.put("email", email);
                            DataSupport.updateAll(User.class, cv, "name = ?", username);
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }
                }

                @Override
                public void onFailure(String msg) {
                    // A failed request shows a generic toast and leaves the screen open for
                    // another try.
                    ToastUtils2.show(CompleteInfoActivity.this, R.string.element_detail_failed_txt);
                }
            });
        } else {
            ToastUtils2.show(this, R.string.please_input_correct_email_number);
        }
    }

    /**
     * Only the submit button is registered with this listener, so the switch has a single case.
     */
    private SafeClickListener clickListener = new SafeClickListener() {

        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.login_login_bt:
                    submitEmail();
                    break;
            }
        }
    };
}
