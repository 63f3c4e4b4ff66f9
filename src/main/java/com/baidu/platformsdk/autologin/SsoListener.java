package com.baidu.platformsdk.autologin;

import org.json.JSONObject;

/** Hears once how an SSO login through the Baidu app ended; a timeout counts as a failure. */
public interface SsoListener {
    /** The Baidu app's login answer (no "error_code" in it). */
    void onSuccess(JSONObject result);

    void onFailed();
}
