/*
 * Holds one account as the account server's user JSON describes it. parse reads that JSON, and
 * toJson writes most fields back. save keeps toJson's text under one key in private shared
 * preferences, and load parses it back. load gives null when nothing is saved or the text is not
 * JSON.
 */
package com.baidu.platformsdk.autologin.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** A logged-in (or saved) account as the account server describes it. */
public class AccountInfo {
    public String userId;
    public String username;
    public String shortId;
    /** The credential sent at login (the hashed password); empty for guests and phone logins. */
    public String password;
    public String accessToken;
    public boolean guest;
    /** True when this login created the account. */
    public boolean isRegister;
    /** How it logged in: 0 username, 1 phone code, 2 guest. */
    public int loginType;
    public int authStatus;
    public long authTime;
    public AccountType accountType;

    private static final String PREFS = "bdp_account";
    private static final String KEY = "saved_account";

    public boolean isGuest() {
        return guest;
    }

    /** Reads the server's user object. */
    public static AccountInfo parse(JSONObject json) {
        AccountInfo info = new AccountInfo();
        // Missing keys do not throw; each opt call gives its default, such as false or 0.
        info.userId = json.optString("userId");
        info.username = json.optString("username");
        info.shortId = json.optString("shortId");
        info.password = json.optString("password");
        info.accessToken = json.optString("accessToken");
        info.guest = json.optBoolean("guest");
        info.isRegister = json.optBoolean("isRegister");
        info.loginType = json.optInt("loginType");
        info.authStatus = json.optInt("authStatus");
        info.authTime = json.optLong("authTime");
        // accountType is always set, so with no "accountType" object its fields keep their
        // defaults (type 0).
        info.accountType = new AccountType();
        JSONObject type = json.optJSONObject("accountType");
        if (type != null) {
            info.accountType.type = type.optInt("type");
            info.accountType.id = type.optString("id");
            info.accountType.code = type.optString("code");
        }
        return info;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
            json.put("username", username);
            json.put("shortId", shortId);
            json.put("password", password);
            json.put("accessToken", accessToken);
            json.put("guest", guest);
            // isRegister is not written, so an account that is saved and then loaded has it false.
            json.put("loginType", loginType);
            json.put("authStatus", authStatus);
            json.put("authTime", authTime);
            // A null accountType, as on an AccountInfo not built by parse, just leaves the key
            // out.
            if (accountType != null) {
                JSONObject type = new JSONObject();
                type.put("type", accountType.type);
                type.put("id", accountType.id);
                type.put("code", accountType.code);
                json.put("accountType", type);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /** The account saved on this device by the last login, or null. */
    public static AccountInfo load(Context context) {
        String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
        if (TextUtils.isEmpty(saved)) {
            return null;
        }
        try {
            // Saved text that is not valid JSON counts as nothing saved instead of throwing.
            return parse(new JSONObject(saved));
        } catch (JSONException e) {
            return null;
        }
    }

    public void save(Context context) {
        // commit writes at once on this thread, and the single key means this replaces any earlier
        // saved account.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, toJson().toString()).commit();
    }
}
