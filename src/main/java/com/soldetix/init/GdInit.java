/*
 * Holds the game SDK's static state and links the game to a channel layer (GdChannel) and to a
 * backend reached through HttpHelper. initData has to run first. It loads cached identifiers from
 * the GD_LOGINFO preferences, fills the shared infoBean with device, network and display details,
 * builds the common post string and then initialises HttpHelper. Purchase and log requests are
 * signed with an MD5 of an id, a millisecond time and a fixed suffix. userInfoBean is filled by a
 * successful checklogin and supplies uid, name and registration time to later requests.
 */
package com.soldetix.init;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.soldetix.init.bean.HttpBean;
import com.soldetix.init.bean.InfoBean;
import com.soldetix.init.bean.LoginInfoBean;
import com.soldetix.init.bean.PurchaseBean;
import com.soldetix.init.bean.ReportingLogBean;
import com.soldetix.init.bean.UserInfoBean;
import com.soldetix.init.fragment.WebViewDailogFragment;
import com.soldetix.init.utils.FcmCallbackListener;
import com.soldetix.init.utils.HttpCallbackListener;
import com.soldetix.init.utils.HttpHelper;
import com.soldetix.init.utils.IntenetUtil;
import com.soldetix.init.utils.LoginCallbackListener;
import com.soldetix.init.utils.LogoutCallbackListener;
import com.soldetix.init.utils.UserCallbackListener;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GdInit {
    /**
     * GdSplashActivity clears this when the phone-state permission is refused; initImei then
     * stores an empty IMEI instead of querying the TelephonyManager.
     */
    public static boolean sdkPhonePermission = true;
    public static LogoutCallbackListener appLogoutListener;

    public static String mainActivity = "";//游戏main名称
    public static String mainRun = "release";
    public static String channelVer;
    /**
     * Extra runtime permissions that GdSplashActivity requests along with its own; the array is
     * empty by default.
     */
    public static String[] addPermissionList = new String[0];

    /**
     * Stays null until initData runs, so initImei, initMac, initAndroidId and
     * GdSplashActivity.initHttp all depend on that call having happened.
     */
    public static SharedPreferences sharedPreferences;
    public static InfoBean infoBean;
    private final static String versione = "1.0.3";
    /**
     * Assigned outside this class. checkFragmentsFromTag dereferences it, so it needs a value
     * before a purchase reply with code 2 arrives.
     */
    public static FragmentManager fragmentManager;

    /**
     * True while an order request is in flight. A second gamePurchase call during that time
     * returns without doing anything. The callback clears the flag whatever the outcome.
     */
    private static boolean payIng = false;

    /**
     * Returns null if the package lookup throws; ai.metaData can itself be null when the manifest
     * declares none.
     */
    public static Bundle getApplicationMataData(Context context) {
        try {
            PackageManager pm;
            pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            return bundle;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setAppLogoutListener(Activity activity, LogoutCallbackListener listener) {
        GdInit.appLogoutListener = listener;
        GdChannel.setAppLogoutListener(activity, listener);
    }

    /**
     * Creates a server order first and only then starts payment. Reply code 1 hands the bean, now
     * carrying the callback and order id, to GdChannel. Code 2 opens a web payment dialog.
     * Anything else shows a retry toast.
     */
    public static void gamePurchase(final Activity activity, final PurchaseBean purchaseBean) {
        if (payIng) {
            return;
        }
        String sendData = purchaseBean.toString();
        // The uid, name and registration time are whatever the last gameLogin left in
        // userInfoBean, or the bean's defaults if no login has happened.
        sendData = sendData + "&uid=" + userInfoBean.getUid() + "&uname=" + userInfoBean.getUname() + "&reg_time=" + userInfoBean.getRegTime();
        long time = (new Date()).getTime();
        // The sign is md5 of the game id, a dash, the millisecond time and the suffix. For
        // example, gameId 12 at time t hashes "12-t" followed by the suffix. The same time is sent
        // alongside it.
        String sign = md5(gameId + "-" + time + "SIGN_SALT_PLACEHOLDER");
        sendData += "&sign=" + sign + "&time=" + time;
        payIng = true;
        HttpHelper.getInstance().post("order", sendData, new HttpCallbackListener() {
            @Override
            public void callback(HttpBean httpBean) {
                payIng = false;
                // A non-zero HttpBean code means the request itself failed, so the JSON is not
                // parsed at all.
                if (httpBean.getCode() == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(httpBean.getReturnData());
                        int code = jsonObject.getInt("code");
                        JSONObject result = jsonObject.getJSONObject("result");
                        if (code == 1) {
                            purchaseBean.setCallback(result.getString("callback"));
                            purchaseBean.setOrderId(result.getString("order_id"));
                            GdChannel.gamePurchase(activity, purchaseBean);
                        } else if (code == 2) {
                            WebViewDailogFragment wFragment = new WebViewDailogFragment();
                            // The dialog is shown only when no fragment with this tag exists,
                            // which prevents a second payment dialog from stacking on an open one.
                            if (checkFragmentsFromTag("dysdk_webview_fragment")) {
                                Bundle bundle = new Bundle();
                                // The order id falls back to an empty string when the reply lacks
                                // it, unlike the code-1 branch, which throws and ends in the retry
                                // toast.
                                bundle.putString("webUrl", "https://h5pay.example/h5pay.php?amount=" + purchaseBean.getAmount() + "&name=" + purchaseBean.getGoodsName() + "&user=" + purchaseBean.getPlayerName() + "&order_id=" + result.optString("order_id", ""));
                                bundle.putInt("close_show", 1);
                                bundle.putInt("no_padding", 1);
                                bundle.putInt("webWidth", 300);
                                bundle.putInt("webHeight", 260);
                                wFragment.setArguments(bundle);
                                wFragment.show(fragmentManager, "dysdk_webview_fragment");

                            }
                        } else {
                            Toast.makeText(activity, "请重试", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(activity, "请重试", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(activity, "请重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sends the log and ignores the server's reply. GdChannel is notified right away, without
     * waiting for that reply. The sign uses the log type in place of the game id.
     */
    public static void gameLog(Activity activity, ReportingLogBean reportingLogBean) {
        String data = reportingLogBean.toString();
        long time = (new Date()).getTime();
        String sign = md5(reportingLogBean.getType() + "-" + time + "SIGN_SALT_PLACEHOLDER");
        data += "&uid=" + userInfoBean.getUid() + "&sign=" + sign + "&time=" + time;
        HttpHelper.getInstance().post("gamelog", data, new HttpCallbackListener() {
            @Override
            public void callback(HttpBean httpBean) {

            }
        });
        GdChannel.gameLog(activity, reportingLogBean);
    }

    /**
     * initPostData copies these values into the post string, so they need their values before
     * initData runs or must be followed by another initPostData call.
     */
    public static int gameId = 0;
    public static int topGameId = 0;
    public static int channelId = 0;
    public static String channelName;
    /**
     * A null value is sent as an empty string. GdSplashActivity delays the init request by one
     * second on Android 10 and above while this is still null.
     */
    public static String oaid = null;
    public static String oaidVer;

    /**
     * The order matters. initOri and initScale run before initAgent because the agent string reads
     * the orientation and metrics. The identifier steps run before initPostData, which embeds
     * their results. HttpHelper is initialised last.
     */
    public static void initData(Context context) {
        infoBean = new InfoBean();
        sharedPreferences = context.getSharedPreferences("GD_LOGINFO", Context.MODE_PRIVATE);
        String str = sharedPreferences.getString("my_cookie_data", "");
        if (!"".equals(str))
            infoBean.setCookieStr(str);
        // The IMEI is read only on API 23 through 28 (Android 6 to 9). On other versions it keeps
        // whatever InfoBean starts with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {//6.0至9.0
            initImei(context);
        }
        initMac(context);
        initAndroidId(context);
        initOri(context);
        initScale(context);
        initAgent(context);
        initPostData(context);
        HttpHelper.getInstance().init(context);
    }

    /**
     * A cached my_imei_data value wins. Without one, the id comes from getImei on Android 8 and
     * above or from getDeviceId below that, and it is trimmed and cached. A null id becomes an
     * empty string. A SecurityException leaves the IMEI unset.
     */
    private static void initImei(Context context) {
        String imeiStr = sharedPreferences.getString("my_imei_data", "");
        if (!"".equals(imeiStr)) {
            infoBean.setImeiId(imeiStr);
        } else if (sdkPhonePermission) {
            @SuppressLint("MissingPermission") TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
            try {
                String deviceId = "";
                if (telephonyManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        deviceId = telephonyManager.getImei();
                    } else {
                        deviceId = telephonyManager.getDeviceId();
                    }
                }
                if (deviceId != null) {
                    sharedPreferences.edit().putString("my_imei_data", deviceId.trim()).apply();
                    infoBean.setImeiId(deviceId.trim());
                } else {
                    infoBean.setImeiId("");
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        } else {
            infoBean.setImeiId("");
        }
    }

    /**
     * Returns true only for a landscape configuration in an app whose target SDK is below 24 (N).
     * If the package lookup fails, targetVersion stays 100000 and the result is false.
     */
    public static boolean checkFrameStyle(Context context) {
        int targetVersion = 100000;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            targetVersion = packageInfo.applicationInfo.targetSdkVersion;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && targetVersion < Build.VERSION_CODES.N) {
            return true;
        }
        return false;
    }

    /**
     * Runs only while the bean's MAC is empty and prefers the cached value. Otherwise it reads the
     * wlan0 hardware address, and falls back to WifiManager only when that interface does not
     * exist. A non-empty result is cached trimmed.
     */
    private static void initMac(Context context) {
        if (infoBean.getMacAddr().equals("")) {
            String macAddr = sharedPreferences.getString("my_mac_addr_data", "");
            if (macAddr != null && !macAddr.equals("")) {
                infoBean.setMacAddr(macAddr);
            } else {
                try {
                    NetworkInterface networkInterface = NetworkInterface.getByName("wlan0");
                    if (networkInterface != null) {
                        byte[] macBytes = networkInterface.getHardwareAddress();
                        StringBuilder res1 = new StringBuilder();
                        // Each byte becomes two uppercase hex digits plus a colon. For example,
                        // bytes 0x0A and 0x1B give "0A:1B:", and the step below then removes the
                        // final colon to leave "0A:1B". A null array throws here and is caught by
                        // the outer catch, which leaves the MAC unset.
                        for (byte b : macBytes) {
                            res1.append(String.format("%02X:", b));
                        }
                        if (res1.length() > 0) {
                            res1.deleteCharAt(res1.length() - 1);
                        }
                        macAddr = res1.toString();
                    } else {
                        WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(context.WIFI_SERVICE);
                        try {
                            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                            macAddr = wifiInfo.getMacAddress();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                    if (macAddr != null && !macAddr.equals("")) {
                        sharedPreferences.edit().putString("my_mac_addr_data", macAddr.trim()).apply();
                        infoBean.setMacAddr(macAddr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs only while the bean's Android id is empty. A cached my_android_id_data value wins;
     * otherwise the looked-up value is cached trimmed and stored in the bean.
     */
    private static void initAndroidId(Context context) {
        if ("".equals(infoBean.getAndroidId())) {
            String deviceId = sharedPreferences.getString("my_android_id_data", "");
            if (deviceId != null && !deviceId.equals("")) {
                infoBean.setAndroidId(deviceId);
            } else {
                try {
                    deviceId = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                    if (deviceId != null) {
                        sharedPreferences.edit().putString("my_android_id_data", deviceId.trim()).apply();
                        infoBean.setAndroidId(deviceId);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Built once, while the bean's agent is empty. The result looks like "sdkVersion/1.0.3
     * appName/… (android/9; manufacturer/…; model/…; network/WIFI; ori/1; resolution/1080*1920)".
     * It reads the ori and metrics set by initOri and initScale, so those must run first.
     */
    private static void initAgent(Context context) {
        if ("".equals(infoBean.getAgent())) {
            int net = IntenetUtil.getNetworkState(context);
            String str = "";
            switch (net) {
                case IntenetUtil.NETWORK_NONE:
                    str = "未连接";
                    break;
                case IntenetUtil.NETWORK_WIFI:
                    str = "WIFI";
                    break;
                case IntenetUtil.NETWORK_2G:
                    str = "2G";
                    break;
                case IntenetUtil.NETWORK_3G:
                    str = "3G";
                    break;
                case IntenetUtil.NETWORK_4G:
                    str = "4G";
                    break;
                case IntenetUtil.NETWORK_5G:
                    str = "5G";
                    break;
                case IntenetUtil.NETWORK_ETHERNET:
                    str = "有线";
                    break;
                default:
                    str = "未知";
                    break;
            }
            DisplayMetrics metrics = infoBean.getMetrics();
            String mData = "sdkVersion/" + versione + " appName/" + getAppName(context) + " appVersionCode/" + getVersionCode(context) + " appVersionName/" + getVersionName(context) + " (android/" + android.os.Build.VERSION.RELEASE + "; manufacturer/" + android.os.Build.MANUFACTURER + "; model/" + android.os.Build.MODEL + "; network/" + str + "; ori/" + infoBean.getOri() + "; resolution/" + metrics.widthPixels + "*" + metrics.heightPixels + ")";
            infoBean.setAgent(mData);
        }
    }

    /**
     * Null or empty input returns an empty string. Otherwise each digest byte becomes two
     * lowercase hex digits, zero-padded so that 0x0f gives "0f" and not "f", for 32 characters in
     * total. The string is hashed in the platform's default charset.
     */
    private static String md5(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] bs = md5.digest(str.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : bs) {
                int x = b & 0xff;
                str = Integer.toHexString(x);
                if (str.length() == 1) {
                    str = "0" + str;
                }
                sb.append(str);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns 0 if the package cannot be found.
     */
    private static int getVersionCode(Context ctx) {
        PackageManager manager = ctx.getPackageManager();
        int code = 0;
        try {
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            code = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }

    private static String getVersionName(Context ctx) {
        PackageManager manager = ctx.getPackageManager();
        String name = "";
        try {
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);

            name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Builds the shared query string by plain concatenation, without encoding. A null channelName
     * therefore appears as the text "null", while a null oaid becomes empty.
     */
    public static void initPostData(Context context) {
        String data = "device_id=" + infoBean.getImeiId();
        data += "&phone_type=" + getPhoneType(context);
        data += "&mac_addr=" + infoBean.getMacAddr();
        data += "&android_id=" + infoBean.getAndroidId();
        data += "&device_type=" + 1;
        data += "&sdk_type=" + 1;
        data += "&game_id=" + gameId;
        data += "&top_game_id=" + topGameId;
        data += "&channel_id=" + channelId;
        data += "&channel_name=" + channelName;
        data += "&oaid=" + (oaid == null ? "" : oaid);
        infoBean.setPostData(data);

    }

    /**
     * A stored value of 0 or more is reused without asking the SIM again. The operator codes map
     * to groups 0, 1 and 2. An unmatched operator keeps the negative value read from the bean, so
     * the lookup repeats on the next call.
     */
    private static int getPhoneType(Context context) {
        int phoneType = infoBean.getPhoneType();
        if (phoneType >= 0) return phoneType;
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager.getSimOperator();
        if ("46000".equals(operator) || "46002".equals(operator) || "46007".equals(operator)
                || "46008".equals(operator) || "45412".equals(operator)) {
            phoneType = 0;// 移动
        } else if ("46001".equals(operator) || "46006".equals(operator) || "46009".equals(operator)) {
            phoneType = 1;// 联通
        } else if ("46003".equals(operator) || "46005".equals(operator) || "46011".equals(operator) || "45502".equals(operator) || "45507".equals(operator)) {
            phoneType = 2;// 电信
        }
        infoBean.setPhoneType(phoneType);
        return phoneType;
    }

    /**
     * Landscape maps to 1, portrait to 2 and anything else to 0. The value is a snapshot from init
     * time and is not refreshed on rotation.
     */
    private static void initOri(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            infoBean.setOri(1);
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            infoBean.setOri(2);
        } else {
            infoBean.setOri(0);
        }
    }

    private static void initScale(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // dip2px, sp2px and the resolution in the agent string all read these stored metrics.
        infoBean.setMetrics(dm);
    }

    /**
     * 获取应用程序名称
     */
    private static String getAppName(Context context) {
        // Falls back to an empty string when the label cannot be resolved as a string resource,
        // because getString throws and the catch keeps the default.
        int labelRes;
        String resources = "";
        try {
            labelRes = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes;
            resources = context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resources;
    }

    /**
     * Returns true when no fragment with the tag is present, meaning the tag is free to use.
     */
    public static boolean checkFragmentsFromTag(String tag) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        return fragment == null;
    }

    /**
     * 缩放
     */
    public static int dip2px(float dpValue) {
        float scale = infoBean.getMetrics().density;
        // Adding 0.5 before truncation rounds positive results to the nearest pixel. For example,
        // 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 缩放
     */
    public static int sp2px(float spValue) {
        float scale = infoBean.getMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    /**
     * One shared instance that each login updates in place; every listener callback receives this
     * same object.
     */
    public static final UserInfoBean userInfoBean = new UserInfoBean();

    /**
     * 主调方法：账号登录
     *
     * @param listener 回调接口
     * @param activity 调起登录的Activity
     */
    public static void gameLogin(Activity activity, final UserCallbackListener listener) {
        // The status written before each listener call has three values. 0 means the channel and
        // the checklogin reply both succeeded. 1 means the channel login failed or the server code
        // was not 1. 2 means the request failed or the reply could not be parsed. The listener is
        // called once per channel callback.
        GdChannel.gameLogin(activity, new LoginCallbackListener() {
            @Override
            public void callback(LoginInfoBean loginInfoBean) {
                if (loginInfoBean.getStatus() == 0) {//登录成功
                    String data = "&data=" + loginInfoBean.getData();
                    HttpHelper.getInstance().post("checklogin", data, new HttpCallbackListener() {
                        @Override
                        public void callback(HttpBean httpBean) {
                            if (httpBean.getCode() == 0) {
                                try {
                                    JSONObject jsonObject = new JSONObject(httpBean.getReturnData());
                                    // On a code other than 1, only the status changes, so the
                                    // fields from an earlier successful login stay in the bean.
                                    if (jsonObject.getInt("code") == 1) {
                                        JSONObject result = jsonObject.getJSONObject("result");
                                        userInfoBean.setUid(result.optInt("uid", 0));
                                        userInfoBean.setFailTime(result.optInt("fail_time", 0));
                                        userInfoBean.setFcm(result.optInt("fcm", 0));
                                        userInfoBean.setUname(result.optString("uname", ""));
                                        userInfoBean.setGid(result.optInt("gid"));
                                        userInfoBean.setTime(result.optInt("time"));
                                        userInfoBean.setToken(result.optString("token", ""));
                                        userInfoBean.setRegTime(result.optInt("reg_time"));
                                        userInfoBean.setStatus(0);
                                    } else {
                                        userInfoBean.setStatus(1);
                                    }
                                    listener.callback(userInfoBean);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    userInfoBean.setStatus(2);
                                    listener.callback(userInfoBean);
                                }
                            } else {
                                userInfoBean.setStatus(2);
                                listener.callback(userInfoBean);
                            }
                        }
                    });

                } else {
                    userInfoBean.setStatus(1);
                    listener.callback(userInfoBean);
                }
            }
        });
    }


    /**
     * 主调方法：账号注销登录
     *
     * @param activity 调起注销Activity
     */
    public static void gameLogout(Activity activity, LogoutCallbackListener listener) {
        GdChannel.gameLogout(activity, listener);
    }

    /**
     * 主调方法：実名
     *
     * @param activity 调起实名的Activity
     */
    public static void gameShowFcm(Activity activity, FcmCallbackListener cal) {
        // Status 1 marks the user's fcm flag as 1 before the game's listener runs. Every status,
        // including 1, is forwarded unchanged.
        GdChannel.gameShowFcm(activity, new FcmCallbackListener() {
            @Override
            public void callback(int status) {
                if (status == 1) {
                    userInfoBean.setFcm(1);
                }
                cal.callback(status);
            }
        });
    }

    /**
     * 主调方法：充值
     *
     * @param activity 游戏activity
     */
    public static void onPurchase(final Activity activity, int type) {
        GdChannel.onPurchase(activity, type);
    }

    /**
     * 退出游戏
     *
     * @param activity 游戏activity
     */
    public static void showExitGameDialog(final Activity activity) {
        // Only delegates to GdChannel.appLogout; this method itself shows nothing.
        GdChannel.appLogout(activity);
    }
}
