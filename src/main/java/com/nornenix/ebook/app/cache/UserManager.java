package com.nornenix.ebook.app.cache;

import android.content.Context;
import android.text.TextUtils;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.User;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.ui.book.ThreadTaskExecutor;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SpUtils;
import com.nornenix.ebook.app.utils.ValueHolder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user and the VIP (no-ads) state. The user who logged in last is kept in the User
 * table, so it can be logged in again when the network comes back; the login itself lasts while
 * the app runs. Login and logout end with the event "login_action" whose values are
 * {Boolean logged in, String message}. The VIP state belongs to the device and is kept in SpUtils.
 */
public class UserManager {
    public static final String LOGIN_ACTION = "login_action";
    private static final String SP_VIP_LEVEL_KEY = "SP_VIP_LEVEL_KEY";
    private static final String SP_VIP_TITLE_KEY = "SP_VIP_TITLE_KEY";
    private static final String SP_VIP_FOREVER_KEY = "SP_VIP_FOREVER_KEY";

    private static UserManager instance;
    private User user;
    private volatile boolean loggedIn;
    private String signature;
    private boolean newMessage;

    public static UserManager getInstance() {
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager();
                }
            }
        }
        return instance;
    }

    private UserManager() {
    }

    /**
     * Sends the account to the server (POST Login.aspx, action=login, username, password) on a
     * worker thread. On status 1 the answer's data (UserName, Avatar, Email, Signature,
     * HasNewMessage) becomes the user; otherwise the server's info, or a failure text, is the
     * event's message.
     */
    public void login(final String account, final String password) {
        ThreadTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "login");
                params.put("username", account);
                params.put("password", password);
                JSONObject json = HttpHelper.getJsonWithParams(ServerUrls.getLoginUrl(), params);
                String message = json != null ? json.optString("info") : "";
                boolean success = json != null && json.optInt("status") == 1;
                if (success) {
                    JSONObject data = json.optJSONObject("data");
                    if (data == null) {
                        data = new JSONObject();
                    }
                    User u = new User();
                    u.setName(data.optString("UserName", account));
                    u.setPwd(password);
                    u.setAvatar(data.optString("Avatar"));
                    u.setEmail(data.optString("Email"));
                    DataSupport.deleteAll(User.class);
                    u.save();
                    synchronized (UserManager.this) {
                        user = u;
                        signature = data.optString("Signature");
                        newMessage = data.optBoolean("HasNewMessage", false);
                        loggedIn = true;
                    }
                } else if (TextUtils.isEmpty(message)) {
                    message = ResourceUtils.getString(null, R.string.user_login_failed_txt);
                }
                postEvent(LOGIN_ACTION, success, message);
            }
        });
    }

    public void login(User u) {
        login(u.getName(), u.getPwd());
    }

    /**
     * Forgets the user here at once and tells the server (POST Logout.aspx) in the background.
     */
    public void logout(Context context) {
        final User old;
        synchronized (this) {
            old = getUser();
            user = null;
            loggedIn = false;
            signature = null;
            newMessage = false;
        }
        DataSupport.deleteAll(User.class);
        if (old != null) {
            ThreadTaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<>();
                    params.put("action", "logout");
                    params.put("username", old.getName());
                    HttpHelper.getJsonWithParams(ServerUrls.getLogoutUrl(), params);
                }
            });
        }
        postEvent(LOGIN_ACTION, false, "");
        postEvent("refresh_shelf_book", false, "");
    }

    private void postEvent(String name, boolean loggedIn, String message) {
        ValueHolder<Boolean> holder = new ValueHolder<>();
        holder.setName(name);
        holder.setValue(loggedIn);
        holder.setValues(loggedIn, message);
        EventBus.getDefault().post(holder);
    }

    public boolean isLogin() {
        return loggedIn;
    }

    public boolean isLoggedIn() {
        return isLogin();
    }

    /**
     * The stored user (logged in or not), or null when there is none.
     */
    public synchronized User getUser() {
        if (user == null) {
            user = DataSupport.findLast(User.class);
        }
        return user;
    }

    public User getCurrentUser() {
        return getUser();
    }

    /**
     * The logged-in user's name; "" when nobody is logged in, which marks shelf books as local.
     */
    public String getLoginName() {
        User u = getUser();
        return loggedIn && u != null && u.getName() != null ? u.getName() : "";
    }

    public String getUserName() {
        return getLoginName();
    }

    public String getEmail() {
        User u = getUser();
        return u != null && u.getEmail() != null ? u.getEmail() : "";
    }

    public boolean needCompleteEmail() {
        return TextUtils.isEmpty(getEmail());
    }

    public String getSignature() {
        return signature != null ? signature : "";
    }

    public boolean hasNewMessage() {
        return newMessage;
    }

    public void setVipInfo(int level, String title, boolean forever) {
        SpUtils.getInstance().putString(SP_VIP_LEVEL_KEY, String.valueOf(level));
        SpUtils.getInstance().putString(SP_VIP_TITLE_KEY, title);
        SpUtils.getInstance().putBoolean(SP_VIP_FOREVER_KEY, forever);
    }

    public boolean isVip() {
        if (SpUtils.getInstance().getBoolean(SP_VIP_FOREVER_KEY, false)) {
            return true;
        }
        try {
            return Integer.parseInt(SpUtils.getInstance().getString(SP_VIP_LEVEL_KEY, "0")) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The VIP title the server gave (its NoAdTitle); getNoAdTime and getDonateAmount show the
     * same text.
     */
    public String getVipTitle() {
        return SpUtils.getInstance().getString(SP_VIP_TITLE_KEY, "");
    }

    public String getNoAdTime() {
        return getVipTitle();
    }

    public String getDonateAmount() {
        return getVipTitle();
    }
}
