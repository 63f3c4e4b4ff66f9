package com.baidu.platformsdk.autologin.realnameauth.model;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.utils.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The real-name server's answer, from its check (authStatus "0" = not verified yet, with the H5 page's
 * authUrl) or from the H5 page's result. limitFlag "1" means the user may not pay (a minor over the
 * limit), with errorMessage saying why.
 */
public class RealNameAuthResult {
    public String authStatus;
    public String authUrl;
    public int authRequired;
    public int forceFlag;
    public String limitFlag;
    public String authTime;
    public String messageTitle;
    public String messageContent;
    public String errorMessage;
    /** Where the default message text is read from, when the answer carries none. */
    public Context messageContext;

    public static RealNameAuthResult parse(String json) throws JSONException {
        return parse(new JSONObject(json));
    }

    public static RealNameAuthResult parse(JSONObject json) {
        RealNameAuthResult result = new RealNameAuthResult();
        result.authStatus = json.optString("authStatus", "0");
        result.authUrl = json.optString("authUrl");
        result.authRequired = json.optInt("authRequired");
        result.forceFlag = json.optInt("forceFlag");
        result.limitFlag = json.optString("limitFlag", "0");
        result.authTime = json.optString("authTime");
        result.messageTitle = json.optString("messageTitle");
        result.messageContent = json.optString("messageContent");
        result.errorMessage = json.optString("errorMessage");
        return result;
    }

    /** The message to show: the server's text, or the default verified text. */
    public String getMessageContent() {
        if (TextUtils.isEmpty(messageContent) && messageContext != null) {
            return ResourceUtils.getString(messageContext, "bdp_realname_auth_success");
        }
        return messageContent;
    }
}
