/*
 * Starts the SDK from the game's launch activity by requesting missing runtime permissions and
 * then running the one-time init. On Android 6 and above it collects the permissions not yet
 * granted and requests them 500 ms later with request code 235. These cover phone state only
 * through Android 9, plus storage, fine location and any from GdInit.addPermissionList. With
 * nothing missing, or below Android 6, it calls initHttp at once. The game has to forward
 * onRequestPermissionsResult, which records a phone-state refusal before initHttp runs
 * GdInit.initData and schedules the init request.
 */
package com.soldetix.init;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.soldetix.init.bean.HttpBean;
import com.soldetix.init.oaid.ImeiOaidProviderHelper;
import com.soldetix.init.utils.HttpCallbackListener;
import com.soldetix.init.utils.HttpHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class GdSplashActivity {

    /**
     * Static, so entries outlive a single onCreate call; each entry is removed when its result
     * arrives in onRequestPermissionsResult.
     */
    private final static List<String> permissionList = new ArrayList();


    public static void onCreate(final Activity activity, final Context context) {
        // 当系统为6.0以上时，需要申请权限

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {//9.0及以下
                if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(Manifest.permission.READ_PHONE_STATE);
                }
            } else {
                // Android 10 and above skip the phone permission and call
                // ImeiOaidProviderHelper.getOaid instead.
                ImeiOaidProviderHelper.getOaid(context);
            }
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            //循环申请自定义权限
            if (GdInit.addPermissionList.length > 0) {
                for (String p : GdInit.addPermissionList) {
                    // The contains check keeps an extra permission that is already listed from
                    // being requested twice.
                    if (!permissionList.contains(p) && activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                        permissionList.add(p);
                    }
                }
            }

            if (permissionList.size() > 0) { // 如果列表非空，申请权限
                final String[] per = permissionList.toArray(new String[0]);
                // new Handler() binds to the calling thread's Looper, so onCreate has to be called
                // on a thread that has one, such as the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.requestPermissions(per, 235);
                    }
                }, 500);
            } else {
                initHttp(context);
            }
        } else {
            initHttp(context);
        }
    }

    /**
     * Handles only request code 235. A denied phone-state result, or one for which a rationale
     * should be shown, clears sdkPhonePermission. initHttp runs whether or not anything was
     * granted.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 235) {
            for (int i = 0; i < permissions.length; ++i) {
                if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        GdInit.sdkPhonePermission = false;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (activity.shouldShowRequestPermissionRationale(permissions[i])) {
                            GdInit.sdkPhonePermission = false;
                        }
                    }
                }
                permissionList.remove(permissions[i]);
            }
            initHttp(activity);
        }
    }

    /**
     * initHttpOut limits initHttp to one run per process. isInitHttpOut2 is set when the init
     * reply arrives, whether it succeeded or failed.
     */
    private static boolean initHttpOut = false;
    public static boolean isInitHttpOut2 = false;

    private static void initHttp(final Context context) {
        if (initHttpOut) {
            return;
        }
        initHttpOut = true;
        GdInit.initData(context);
        // isFrist stays true until a reply with code 1 arrives. At that point the flag is stored
        // as false and the returned did is saved as my_imei_data, which initImei treats as the
        // cached IMEI on later launches.
        final boolean isFrist = GdInit.sharedPreferences.getBoolean("isFrist", true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                String data = "";
                if (isFrist)
                    data += "&first=" + 1;
                HttpHelper.getInstance().post("init", data, new HttpCallbackListener() {
                    @Override
                    public void callback(HttpBean httpBean) {
                        isInitHttpOut2 = true;
                        if (httpBean.getCode() == 0) {
                            try {
                                JSONObject jsonObject = new JSONObject(httpBean.getReturnData());
                                // Replies with a code other than 1, and replies on later runs,
                                // leave the stored preferences untouched.
                                if (jsonObject.optInt("code", 0) == 1 && isFrist) {
                                    JSONObject result = jsonObject.getJSONObject("result");
                                    String re = result.optString("did", "");
                                    GdInit.sharedPreferences.edit().putBoolean("isFrist", false).putString("my_imei_data", re).apply();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        };
        int dd = 0;
        // On Android 10 and above, with GdInit.oaid still null, the request waits 1000 ms;
        // otherwise it is scheduled with no delay.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && GdInit.oaid == null) {//9.0以上
            dd = 1000;
        }
        Timer timer = new Timer();
        // The Timer runs the task on its own background thread, so the init post is issued off the
        // caller's thread.
        timer.schedule(task, dd);
    }
}
