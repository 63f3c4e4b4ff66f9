/*
 * Serves as the base for channel adapters: it holds the game activity, the settings ConfigUtil
 * loads for the keys a subclass names, and the game's login, pay and quit callbacks. Most hooks
 * only log or store what they are given, for a subclass to override. onGotUserInfo and
 * onGotOrderInfo build form fields and hand them to post, which does the HTTP exchange on a new
 * thread and answers on the main thread. onCreate must run before either of them, since post reads
 * the server address from configInfo.
 */
package com.cs.master.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cs.master.callback.CSMasterCallBack;
import com.cs.master.callback.CSMasterQuitCallBack;
import com.cs.master.contacts.CSMasterGameAction;
import com.cs.master.entity.CSMasterErrorInfo;
import com.cs.master.entity.CSMasterSDKConfigInfo;
import com.cs.master.entity.pay.CSMasterCpPayInfo;
import com.cs.master.entity.pay.CSMasterGotPayInfo;
import com.cs.master.entity.user.CSMasterGotUserInfo;
import com.cs.master.entity.user.CSMasterPlatformSubUserInfo;
import com.cs.master.utils.ConfigUtil;
import com.cs.master.utils.LogUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The channel SDK's base: keeps the game's activity, the settings and the game's callbacks, and talks to the
 * channel SDK's server (the MASTER_SERVER meta-data). A channel adapter extends it.
 */
public abstract class CSMasterBaseSDK {
    /** Pays closer together than this are refused. */
    private static final long PAY_INTERVAL_MS = 3000;

    /**
     * Only stored here by initGameActivity; subclasses use it.
     */
    protected Activity mActivity;
    /**
     * Null until onCreate; each onCreate call replaces it.
     */
    public CSMasterSDKConfigInfo configInfo;
    /**
     * Stored by login, doPayBySDK and quit; this class never calls them, so answering them is left
     * to the subclass.
     */
    protected CSMasterCallBack<CSMasterGotUserInfo> loginCallBack;
    protected CSMasterCallBack<Bundle> payCallBack;
    protected CSMasterQuitCallBack quitCallBack;
    /** When the last pay was started (System.currentTimeMillis), 0 before the first. */
    protected long startTime;

    public void initGameActivity(Activity activity) {
        mActivity = activity;
    }

    public void onCreate(Context context) {
        configInfo = ConfigUtil.loadConfig(context, getConfigKeys());
    }

    public void login(Context context, CSMasterCallBack<CSMasterGotUserInfo> callBack) {
        LogUtil.i("login " + getChannelName());
        // Only keeps the callback; the channel login itself belongs to the subclass.
        loginCallBack = callBack;
    }

    public void doPayBySDK(Context context, CSMasterCpPayInfo masterCpPayInfo, CSMasterCallBack<Bundle> masterPayCallBack) {
        LogUtil.i("pay " + masterCpPayInfo.getProductName() + " " + masterCpPayInfo.getAmount());
        payCallBack = masterPayCallBack;
        // Records the start for timeOut.
        startTime = System.currentTimeMillis();
    }

    /** True once a few seconds have passed since the pay started at startTime. */
    public boolean timeOut(long startTime) {
        // Example: a pay started at 10000 ms checked at 12500 ms gives 2500, under 3000, so false;
        // at 13000 ms it gives true.
        return System.currentTimeMillis() - startTime >= PAY_INTERVAL_MS;
    }

    /**
     * Asks the channel SDK's server for the user behind the channel's login data (loginParams); answers on the UI
     * thread, failures as -100103.
     */
    public void onGotUserInfo(Activity activity, String channelName, Map<String, String> loginParams,
                              final CSMasterCallBack<CSMasterGotUserInfo> callBack) {
        // -100103 and this message are used when the exchange fails and the server sent no msg of
        // its own.
        post("/master/user", channelName, loginParams, -100103, "登录失败", new CSMasterCallBack<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                // Missing fields become empty strings through optString rather than failing.
                callBack.onSuccess(new CSMasterGotUserInfo(data.optString("user_id"), data.optString("user_name"),
                        data.optString("token")));
            }

            @Override
            public void onFailed(CSMasterErrorInfo errorInfo) {
                callBack.onFailed(errorInfo);
            }
        });
    }

    /**
     * Asks the channel SDK's server to create the order for the game's purchase (with payMap's extra fields);
     * answers the order id and extra on the UI thread, failures as -100204.
     */
    public void onGotOrderInfo(Activity activity, String channelName, CSMasterCpPayInfo cpPayInfo,
                               Map<String, Object> payMap, final CSMasterCallBack<CSMasterGotPayInfo> callBack) {
        // Copies payMap so the caller's map is not changed; payMap must not be null. The purchase
        // fields are put after the copy, so a payMap key such as amount is overwritten by the
        // purchase's value.
        Map<String, Object> params = new HashMap<String, Object>(payMap);
        params.put("cp_order_id", cpPayInfo.getCpOrderId());
        params.put("product_name", cpPayInfo.getProductName());
        params.put("amount", cpPayInfo.getAmount());
        params.put("ratio", cpPayInfo.getRatio());
        // post turns each value to text with String.valueOf, so a null extra is sent as the text
        // null.
        params.put("extra", cpPayInfo.getExtra());
        post("/master/order", channelName, params, -100204, "生成订单失败", new CSMasterCallBack<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                // order_id and extra come from the data object; missing ones become empty strings.
                callBack.onSuccess(new CSMasterGotPayInfo(data.optString("order_id"), data.optString("extra")));
            }

            @Override
            public void onFailed(CSMasterErrorInfo errorInfo) {
                callBack.onFailed(errorInfo);
            }
        });
    }

    /** Posts the form to the channel SDK's server off the UI thread; answers its "data" (code 0) on the UI thread. */
    private void post(final String path, final String channelName, final Map<String, ?> params, final int errorCode,
                      final String errorMsg, final CSMasterCallBack<JSONObject> callBack) {
        // Read on the calling thread, so configInfo must already be set; a missing key makes the
        // URL start with null, which fails to parse and ends in onFailed.
        final String server = configInfo.getSdkConfigMap().get(ConfigUtil.MASTER_SERVER);
        // Created from the main looper so the callback runs on the UI thread whatever thread
        // called.
        final Handler ui = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject data = null;
                // Starts as the default message; only a non-zero server answer replaces it.
                String msg = errorMsg;
                try {
                    // Example: channel baidu and params {amount=6} give channel=baidu&amount=6;
                    // the order after channel follows the map's iteration order.
                    StringBuilder form = new StringBuilder("channel=" + URLEncoder.encode(channelName, "UTF-8"));
                    for (Map.Entry<String, ?> entry : params.entrySet()) {
                        form.append('&').append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                    }
                    // No method is set; setDoOutput below makes HttpURLConnection send a POST.
                    HttpURLConnection conn = (HttpURLConnection) new URL(server + path).openConnection();
                    // Ten seconds each for connecting and reading; running over throws and ends in
                    // onFailed.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // getInputStream throws for an HTTP error status, so such answers take the
                    // failure path.
                    try (InputStream in = conn.getInputStream()) {
                        byte[] buf = new byte[4096];
                        // read returns -1 at the end; with a non-empty buffer it never returns 0,
                        // so the loop ends only there.
                        for (int n; (n = in.read(buf)) > 0; ) {
                            body.write(buf, 0, n);
                        }
                    }
                    JSONObject answer = new JSONObject(body.toString("UTF-8"));
                    // A missing code reads as -1 and fails. Code 0 with no data object leaves data
                    // null, so it still fails with the default message.
                    if (answer.optInt("code", -1) == 0) {
                        data = answer.optJSONObject("data");
                    } else {
                        // The server's msg is used when present, else the default.
                        msg = answer.optString("msg", errorMsg);
                    }
                } catch (Exception e) {
                    // Exceptions are only logged; data stays null, so the caller gets onFailed
                    // with the default message.
                    LogUtil.e(path + " failed: " + e);
                }
                // Final copies so the runnable posted to the UI thread can read them.
                final JSONObject result = data;
                final String failure = msg;
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        // Exactly one of onSuccess or onFailed runs, once, on the UI thread.
                        if (result != null) {
                            callBack.onSuccess(result);
                        } else {
                            callBack.onFailed(new CSMasterErrorInfo(errorCode, failure));
                        }
                    }
                });
            }
        }).start();
    }

    public void submitUserInfo(Context context, CSMasterGameAction gameAction, CSMasterPlatformSubUserInfo userInfo) {
        LogUtil.i("submitUserInfo " + gameAction + " " + userInfo.getRoleName());
    }

    public void setFloatViewSwitchAccountListener(Context context, CSMasterCallBack<CSMasterGotUserInfo> floatViewSwitchAccountCallBack) {
        LogUtil.i("setFloatViewSwitchAccountListener");
    }

    public void quit(Context context, CSMasterQuitCallBack quitCallBack) {
        LogUtil.i("quit");
        this.quitCallBack = quitCallBack;
    }

    /** Answers the game's logout callback once the channel has logged out. */
    public void logout(Context context, CSMasterCallBack<String> logoutCallBack) {
        LogUtil.i("logout");
        // A null callback is allowed; otherwise it is answered at once with the channel name.
        if (logoutCallBack != null) {
            logoutCallBack.onSuccess(getChannelName());
        }
    }

    /**
     * These lifecycle hooks only log; a subclass overrides the ones its channel needs.
     */
    public void onStart(Context context) {
        LogUtil.i("onStart");
    }

    public void onPause(Context context) {
        LogUtil.i("onPause");
    }

    public void onResume(Context context) {
        LogUtil.i("onResume");
    }

    public void onNewIntent(Context context, Intent intent) {
        LogUtil.i("onNewIntent");
    }

    public void onStop(Context context) {
        LogUtil.i("onStop");
    }

    public void onRestart(Context context) {
        LogUtil.i("onRestart");
    }

    public void onConfigurationChanged(Context context, Configuration configuration) {
        LogUtil.i("onConfigurationChanged");
    }

    public void onSaveInstanceState(Context context, Bundle outState) {
        LogUtil.i("onSaveInstanceState");
    }

    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        LogUtil.i("onActivityResult " + requestCode + " " + resultCode);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        LogUtil.i("onWindowFocusChanged " + hasFocus);
    }

    public void onDestroy(Context context) {
        LogUtil.i("onDestroy");
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        LogUtil.i("onRequestPermissionsResult " + requestCode);
    }

    public void destroySDK(Context context) {
        LogUtil.i("destroySDK");
    }

    /**
     * Used in the login log line and passed back by logout.
     */
    public abstract String getChannelName();

    public abstract String getPlatformVersion();

    /** The sdk.properties keys this channel needs. */
    public abstract String[] getConfigKeys();

    /** True when the channel shows its own exit dialog. */
    public abstract boolean hadPlatformQuitUI();
}
