/*
 * Static entry points for init, login, payment, the float view, the exit dialog, update and
 * announcement checks, and lifecycle. init validates the setting, stores it in PlatformManager,
 * and fetches the server config on a background thread, posting the result to the main thread.
 * Several other calls depend on that state: login fails without the application context, and the
 * update and announcement checks return early without a setting. One pending loginResponse is
 * answered once by notifyLoginResult. Network work runs on new threads and returns to the UI
 * through mainHandler or runOnUiThread.
 */
package com.baidu.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;

import com.baidu.bdunion.BDUnionSDK;
import com.baidu.platform.PlatformManager;
import com.baidu.platform.floatview.FloatViewHelper;
import com.baidu.platform.ui.BDContainerActivity;
import com.baidu.platform.ui.FullWebViewActivity;
import com.baidu.platform.ui.loginad.LoginAdDialog;
import com.baidu.platform.util.PlatformState;
import com.baidu.platform.util.PreferenceStore;
import com.baidu.platformsdk.PayOrderInfo;
import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.pay.channel.ChannelConfig;
import com.baidu.platformsdk.pay.channel.alipay.AliPayChannel;
import com.baidu.platformsdk.pay.channel.base.BaseChannel;
import com.baidu.platformsdk.pay.result.PayStatus;
import com.baidu.platformsdk.request.PayRequester;
import com.baidu.platformsdk.utils.ResourceUtils;
import com.baidu.platformsdk.PlatformConfig;
import com.baidu.platformsdk.autologin.SsoListener;
import com.baidu.platformsdk.autologin.SsoLoginHelper;
import com.baidu.platformsdk.autologin.dialog.DialogCallback;
import com.baidu.platformsdk.autologin.dialog.DialogHelper;
import com.baidu.platformsdk.autologin.model.AccountInfo;
import com.baidu.platformsdk.autologin.support.HttpClient;
import com.baidu.platformsdk.config.GlobalConfig;
import com.baidu.platformsdk.core.SessionManager;
import com.baidu.platformsdk.utils.JsonHttpUtil;

import org.json.JSONObject;

/** The facade the game calls. */
public class BDGameSDK {
    /** The game-centre app's service; stays null here (no such app). */
    public static Object mIService;
    public static String oaid;

    /** Result codes to the game. */
    public static final int INIT_FAIL_PARAMS = -10;
    public static final int INIT_FAIL_NETWORK = -11;
    public static final int LOGIN_CANCEL = -20;
    /** A failed login, or no user logged in. */
    public static final int LOGIN_FAIL = -21;

    /**
     * Set only after init's parameter check passes. queryGameUpdateInfo and getAnnouncementInfo
     * return early while it is null.
     */
    private static BDGameSDKSetting setting;
    /**
     * Holds the single pending login callback. Each login replaces it and notifyLoginResult clears
     * it before answering, so a second login started before the first finishes drops the first
     * callback.
     */
    private static IResponse<Void> loginResponse;
    /**
     * Set by the game and called from onResume's heartbeat result. While null, nobody is told.
     */
    private static IResponse<Void> sessionInvalidListener;
    /**
     * Set by the game and called when the heartbeat reports forceOut. While null, nobody is told.
     */
    private static IResponse<Long> antiAddictionListener;
    /**
     * Background-thread results are posted here so the game's callbacks run on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static BDGameSDKSetting getSetting() {
        return setting;
    }

    /** Checks the app id and key, stores the setting, reads the server config; answers 0 or an error code. */
    public static void init(Activity activity, final BDGameSDKSetting setting, final IResponse<Void> response) {
        // A null setting, an app id of 0 or less, or an empty or null key fails at once with -10
        // and stores nothing. The response must not be null.
        if (setting == null || setting.getAppID() <= 0 || TextUtils.isEmpty(setting.getAppKey())) {
            response.onResponse(INIT_FAIL_PARAMS, "appID or appKey is invalid", null);
            return;
        }
        BDGameSDK.setting = setting;
        PlatformManager manager = PlatformManager.getInstance();
        // The application context is kept, not the activity. login tests this field to decide
        // whether init has run.
        manager.appContext = activity.getApplicationContext();
        manager.setting = setting;
        PlatformState.landscape = setting.getOrientation() == BDGameSDKSetting.Orientation.LANDSCAPE;
        // The server address comes from meta-data. For example, app id 42 requests the BDP_SERVER
        // value followed by /config/init?appid=42.
        final String url = PlatformManager.serverUrl(manager.appContext) + "/config/init?appid=" + setting.getAppID();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request and JSON parse run off the main thread. A null result is reported on
                // the main thread as a network error.
                final JSONObject config = JsonHttpUtil.parse(HttpClient.get(url));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only error_code 0 succeeds; a missing code reads as -1. The flags are
                        // copied into GlobalConfig and PlatformState before the game hears 0, so a
                        // later login sees them. In WEAK_LINE mode any other answer still reports
                        // 0 and leaves the previous flag values. Otherwise the game gets -11, with
                        // "network error" or the server's error_msg.
                        if (config != null && config.optInt("error_code", -1) == 0) {
                            GlobalConfig.Holder.INSTANCE.realNameAuthOpen = config.optBoolean("realNameAuthOpen");
                            GlobalConfig.Holder.INSTANCE.realNameAuthForce = config.optBoolean("realNameAuthForce");
                            GlobalConfig.Holder.INSTANCE.grayMode = config.optBoolean("grayMode");
                            GlobalConfig.Holder.INSTANCE.guestForbid = config.optBoolean("guestForbid");
                            PlatformState.hotGameUrl = config.optString("hotGameUrl", null);
                            PlatformState.userCenterUrl = config.optString("userCenterUrl", null);
                            PlatformConfig.setAllowedSchemes(config.optString("allowedSchemes", null));
                            response.onResponse(0, "success", null);
                        } else if (setting.getMode() == BDGameSDKSetting.SDKMode.WEAK_LINE) {
                            response.onResponse(0, "success (weak line, no server config)", null);
                        } else {
                            response.onResponse(INIT_FAIL_NETWORK, config == null ? "network error"
                                    : config.optString("error_msg", "init failed"), null);
                        }
                    }
                });
            }
        }).start();
    }

    /** Tries the Baidu app's SSO first when no account is saved, else (or when it fails) opens the login pages. */
    public static void login(IResponse<Void> response) {
        // Before init has set appContext, login answers -21 at once and stores no callback.
        final Context context = PlatformManager.getInstance().appContext;
        if (context == null) {
            response.onResponse(LOGIN_FAIL, "not initialised", null);
            return;
        }
        // Stored before any page or SSO attempt so that notifyLoginResult can answer this call.
        loginResponse = response;
        // A saved account skips SSO and opens the login pages directly.
        if (AccountInfo.load(context) != null) {
            openLoginPages(context);
            return;
        }
        // With no saved account, SSO is tried. On success the account becomes the session and is
        // saved. If either real-name flag is on, the real-name page opens and the game hears
        // nothing yet; otherwise it gets 0 at once. On failure the login pages open.
        new SsoLoginHelper(context, context.getPackageName(), new SsoListener() {
            @Override
            public void onSuccess(JSONObject result) {
                AccountInfo account = AccountInfo.parse(result);
                SessionManager.getInstance().onLogin(context, account);
                account.save(context);
                if (GlobalConfig.Holder.INSTANCE.realNameAuthOpen || GlobalConfig.Holder.INSTANCE.realNameAuthForce) {
                    PlatformManager.getInstance().activityLauncher.launch(context, new Intent(context, BDContainerActivity.class)
                            .putExtra(BDContainerActivity.EXTRA_FUNCTION_CODE, BDContainerActivity.FUNCTION_REAL_NAME));
                } else {
                    notifyLoginResult(0, "success");
                }
            }

            @Override
            public void onFailed() {
                openLoginPages(context);
            }
        }).start();
    }

    /**
     * The context here is the application context, so ActivityLauncher adds
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private static void openLoginPages(Context context) {
        PlatformManager.getInstance().activityLauncher.launch(context, new Intent(context, BDContainerActivity.class));
    }

    /** BDContainerActivity's answer to a login it was opened for (page result codes; -1002 = cancelled); only 0 keeps a session. */
    public static void notifyLoginResult(int resultCode, String resultDesc) {
        // The callback is read and cleared first, so a result with no login pending only affects
        // the session. Any nonzero code ends the session. The mapping is: 0 stays 0, RESULT_CANCEL
        // becomes -20, and anything else becomes -21 (a page code of 5 reaches the game as -21).
        IResponse<Void> response = loginResponse;
        loginResponse = null;
        if (resultCode != 0) {
            SessionManager.getInstance().logout();
        }
        if (response == null) {
            return;
        }
        if (resultCode == 0) {
            response.onResponse(0, resultDesc, null);
        } else if (resultCode == BDContainerActivity.RESULT_CANCEL) {
            response.onResponse(LOGIN_CANCEL, resultDesc, null);
        } else {
            response.onResponse(LOGIN_FAIL, resultDesc, null);
        }
    }

    public static String getLoginUid() {
        return SessionManager.getInstance().getLoginUid();
    }

    public static String getLoginAccessToken() {
        return SessionManager.getInstance().getAccessToken();
    }

    public static AccountInfo getLoginUser(Context context) {
        return SessionManager.getInstance().getLoginUser();
    }

    /** The logged-in user's real-name state (0 unknown, 2 adult, 3/4/5 minor age groups). */
    public static void queryLoginUserAuthenticateState(Context context, IResponse<Integer> response) {
        // With no session user the answer is -21 with null data. Otherwise it is 0 with the user's
        // authStatus.
        AccountInfo user = SessionManager.getInstance().getLoginUser();
        if (user == null) {
            response.onResponse(LOGIN_FAIL, "not logged in", null);
        } else {
            response.onResponse(0, "success", user.authStatus);
        }
    }

    public static void pay(final Activity activity, final PayOrderInfo payOrderInfo, String notifyUrl, final IResponse<PayOrderInfo> response) {
        // Order checks run before the login check. Both fail with -31, a localized message and the
        // order itself. The amount must be positive, so 0 fails.
        if (payOrderInfo == null || TextUtils.isEmpty(payOrderInfo.orderNo) || TextUtils.isEmpty(payOrderInfo.productName)
                || payOrderInfo.amount <= 0) {
            response.onResponse(-31, ResourceUtils.getString(activity, "bdp_paycenter_order_invalid"), payOrderInfo);
            return;
        }
        if (SessionManager.getInstance().getLoginUser() == null) {
            response.onResponse(-31, ResourceUtils.getString(activity, "bdp_paycenter_not_login"), payOrderInfo);
            return;
        }
        // A nonzero code or a missing channel config answers -31 with the server's description.
        // Otherwise the AliPay channel is prepared before the pay page is opened.
        PayRequester.requestChannels(activity, payOrderInfo, notifyUrl, new ICallback<ChannelConfig>() {
            @Override
            public void onCallback(int resultCode, String resultDesc, ChannelConfig config) {
                if (resultCode != 0 || config == null) {
                    response.onResponse(-31, resultDesc, payOrderInfo);
                    return;
                }
                BaseChannel.prepare(new AliPayChannel(), config, payOrderInfo, new BaseChannel.Listener() {
                    @Override
                    public void onPayFinished(PayStatus status, String msg, String orderId) {
                        // success maps to 0, cancel to -30, submit to -32, and anything else to
                        // -31. The order is returned with every code.
                        int code = status == PayStatus.success ? 0 : status == PayStatus.cancel ? -30
                                : status == PayStatus.submit ? -32 : -31;
                        response.onResponse(code, msg, payOrderInfo);
                    }
                });
                Intent intent = new Intent(activity, BDContainerActivity.class);
                intent.putExtra(BDContainerActivity.EXTRA_FUNCTION_CODE, BaseChannel.FUNCTION_CODE_PAY);
                PlatformManager.getInstance().activityLauncher.launch(activity, intent);
            }
        });
    }

    public static void showFloatView(Activity activity) {
        FloatViewHelper.getInstance().show(activity);
    }

    /** The game-centre's float view: the float view, with the page at url opened over the game. */
    public static void showFloatView(Activity activity, int orientation, String url, WindowManager.LayoutParams params) {
        FloatViewHelper.getInstance().show(activity);
        FullWebViewActivity.show(activity, url, orientation == 2);
    }

    public static void closeFloatView(Activity activity) {
        FloatViewHelper.getInstance().close();
    }

    /** Shows the exit dialog; its exit button calls the listener's onGameExit. */
    public static void gameExit(Activity activity, OnGameExitListener listener) {
        LoginAdDialog.getInstance().showExitDialog(activity, listener);
    }

    /**
     * The float button is removed before the session ends.
     */
    public static void logout() {
        FloatViewHelper.getInstance().close();
        SessionManager.getInstance().logout();
    }

    /** Switch account from the float view: 0 with the new account, -21 when the user is left logged out. */
    public static void setSuspendWindowChangeAccountListener(Activity activity, IResponse<Void> response) {
        // FloatViewHelper keeps this listener and calls it from its switch-account menu item.
        FloatViewHelper.getInstance().setSwitchAccountListener(response);
    }

    /** Told 0 when the server no longer accepts the session (checked on resume). */
    public static void setSessionInvalidListener(IResponse<Void> response) {
        // Replaces any earlier listener. Passing null stops notifications.
        sessionInvalidListener = response;
    }

    /** Told when anti-addiction forces the player out (checked on resume), with the play time in seconds. */
    public static void setAntiAddictionListener(IResponse<Long> response) {
        antiAddictionListener = response;
    }

    /** Closes the platform's dialogs over the game. */
    public static void forceCloseDialog(Activity activity) {
        LoginAdDialog.getInstance().closeAll();
    }

    /** The role data the game reports (JSON), passed to the union reporter. */
    public static void reportUserData(String data) {
        // The string is handed on as given, without parsing.
        BDUnionSDK.getReporter().onUserData(data);
    }

    /** Asks the server whether a newer game version exists; if so offers to open its download page. */
    public static void queryGameUpdateInfo(final Activity activity) {
        // Does nothing before a successful init. If the package is not found, the version code
        // falls back to 0, giving ...&versionCode=0.
        if (setting == null) {
            return;
        }
        int versionCode;
        try {
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
        }
        final String url = PlatformManager.serverUrl(activity) + "/config/update?appid=" + setting.getAppID()
                + "&versionCode=" + versionCode;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread. No answer, a nonzero or missing error_code, or
                // hasUpdate false ends silently. Otherwise a dialog shows on the UI thread, and
                // confirming opens the url field with ACTION_VIEW.
                final JSONObject answer = JsonHttpUtil.parse(HttpClient.get(url));
                if (answer == null || answer.optInt("error_code", -1) != 0 || !answer.optBoolean("hasUpdate")) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.show(activity, answer.optString("message"), new DialogCallback() {
                            @Override
                            public void onConfirm() {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(answer.optString("url"))));
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /** Fetches the announcement, stores it (bdp_actionanno_*) and shows it in LoginAdDialog. */
    public static void getAnnouncementInfo(final Activity activity) {
        // Does nothing before a successful init.
        if (setting == null) {
            return;
        }
        final String url = PlatformManager.serverUrl(activity) + "/config/announcement?appid=" + setting.getAppID();
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = JsonHttpUtil.parse(HttpClient.get(url));
                // An answer without a data object ends silently. Each of the six keys is stored
                // before the dialog shows, with a missing key stored as an empty string; for
                // example, title goes to bdp_actionanno_title.
                final JSONObject anno = answer == null ? null : answer.optJSONObject("data");
                if (anno == null) {
                    return;
                }
                PreferenceStore store = PreferenceStore.getInstance(activity);
                for (String key : new String[]{"time", "title", "content", "link", "actionnoticeurl", "actiontype"}) {
                    store.putString("bdp_actionanno_" + key, anno.optString(key));
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity finished while the request ran, the dialog is skipped
                        // but the stored values remain.
                        if (!activity.isFinishing()) {
                            LoginAdDialog.getInstance().showLoginAd(activity, anno.optString("actionnoticeurl"), null);
                        }
                    }
                });
            }
        }).start();
    }

    public static void onPause(Activity activity) {
        // Only hides the float button; the session is untouched.
        FloatViewHelper.getInstance().setPaused(true);
    }

    /** Shows the float view again and asks the server about the session: invalid or forced out by anti-addiction. */
    public static void onResume(Activity activity) {
        FloatViewHelper.getInstance().setPaused(false);
        // Without an access token no heartbeat is sent, and only the float button is restored.
        final String token = getLoginAccessToken();
        if (token == null) {
            return;
        }
        // The token is URL-encoded into the query.
        final String url = PlatformManager.serverUrl(activity) + "/config/heartbeat?access_token=" + Uri.encode(token);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject answer = JsonHttpUtil.parse(HttpClient.get(url));
                // With no answer the session is left as is. On the main thread, a nonzero or
                // missing error_code logs out before the session-invalid listener hears 0 with
                // error_msg. Otherwise a true forceOut gives the anti-addiction listener playTime,
                // or 0 if absent. Listeners are read when the answer arrives, so one set after the
                // request started still gets it.
                if (answer == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (answer.optInt("error_code", -1) != 0) {
                            logout();
                            if (sessionInvalidListener != null) {
                                sessionInvalidListener.onResponse(0, answer.optString("error_msg"), null);
                            }
                        } else if (answer.optBoolean("forceOut") && antiAddictionListener != null) {
                            antiAddictionListener.onResponse(0, answer.optString("message"), answer.optLong("playTime"));
                        }
                    }
                });
            }
        }).start();
    }
}
