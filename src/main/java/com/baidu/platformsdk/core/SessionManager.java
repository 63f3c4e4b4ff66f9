package com.baidu.platformsdk.core;

import android.content.Context;

import com.baidu.platformsdk.autologin.LoginRequest;
import com.baidu.platformsdk.autologin.model.AccountInfo;
import com.baidu.platformsdk.config.GlobalConfig;

/** Holds the logged-in user of this process (uid, access token) for the pages and the BDGameSDK facade. */
public final class SessionManager {
    /** Told when the logged-in user changes (null after logout). */
    public interface Listener {
        void onSessionChanged(AccountInfo account);
    }

    private static SessionManager instance;

    private volatile AccountInfo loginUser;
    private Listener listener;

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /** Makes the account the logged-in user and remembers a named (not guest) account's name as the last username. */
    public void onLogin(Context context, AccountInfo account) {
        loginUser = account;
        if (account != null && !account.guest) {
            GlobalConfig.settings.lastUsername = account.username;
        }
        if (listener != null) {
            listener.onSessionChanged(account);
        }
    }

    /** Logs in with the account of an auto login that needed no request, and keeps it saved on the device. */
    public void saveSession(Context context, LoginRequest request) {
        onLogin(context, request.account);
        request.account.save(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public AccountInfo getLoginUser() {
        return loginUser;
    }

    public String getLoginUid() {
        AccountInfo user = loginUser;
        return user == null ? null : user.userId;
    }

    public String getAccessToken() {
        AccountInfo user = loginUser;
        return user == null ? null : user.accessToken;
    }

    public void logout() {
        loginUser = null;
        if (listener != null) {
            listener.onSessionChanged(null);
        }
    }
}
