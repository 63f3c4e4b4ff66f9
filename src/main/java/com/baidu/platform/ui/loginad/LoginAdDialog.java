/*
 * Keeps one lazily created LoginAdDialog holding the activity and dialog of the login ad, plus
 * LoginAdJsBridge, which the ad page calls. The bridge can close the dialog, report gray mode and
 * screen direction, and open links in the SDK float view, in BDContainerActivity or in an external
 * app. Each link path records a click event and then closes the dialog.
 */
package com.baidu.platform.ui.loginad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.platform.PlatformManager;
import com.baidu.platform.floatview.FloatViewHelper;
import com.baidu.platform.ui.BDContainerActivity;
import com.baidu.platform.util.PlatformState;
import com.baidu.platformsdk.config.GlobalConfig;
import com.baidu.platformsdk.utils.StatisticsTracker;

public class LoginAdDialog extends BaseDialogManager {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built object.
     */
    private static volatile LoginAdDialog instance = null;
    public Activity activity;
    public Dialog dialog;
    boolean loginAdShown = false;
    private Handler handler;

    private LoginAdDialog() {
        // Bound to the looper of whichever thread first calls getInstance.
        this.handler = new Handler();
    }

    public static LoginAdDialog getInstance() {
        if (instance == null) {
            synchronized (LoginAdDialog.class) {
                if (instance == null) {
                    instance = new LoginAdDialog();
                }
            }
        }
        return instance;
    }

    /**
     * Finishes the stored activity if there is one, then always broadcasts the close action
     * through the application context.
     */
    public final void closeAdActivity() {
        if (this.activity != null) {
            this.activity.finish();
        }
        Intent intent = new Intent();
        intent.setAction("com.baidu.platform.close");
        PlatformManager.getInstance().appContext.sendBroadcast(intent);
    }

    public final class LoginAdJsBridge {
        private Context context;

        public LoginAdJsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public final void closeLoginAdDialog() {
            // Dismisses only a showing dialog and clears the field, so later calls do nothing.
            if (LoginAdDialog.this.dialog != null && LoginAdDialog.this.dialog.isShowing()) {
                LoginAdDialog.this.dialog.dismiss();
                LoginAdDialog.this.dialog = null;
            }
        }

        @JavascriptInterface
        public final synchronized void downloadGame(final String string, final String string2, final String string3, final String string4, final String string5, final String string6, final String string7) {
        }

        @JavascriptInterface
        public final boolean isGrayMode() {
            return GlobalConfig.Holder.INSTANCE.grayMode;
        }

        @JavascriptInterface
        public final boolean isHorizontalScreen() {
            return PlatformManager.getInstance().isHorizontalScreen();
        }

        @JavascriptInterface
        public final void jumpToH5(final String url) {
            StatisticsTracker.getInstance(this.context).onEvent("cp_login_ad_click");
            // With the game service present, the URL opens in the float view with orientation 1
            // for landscape and 2 otherwise; an empty URL opens nothing on this path, and any
            // failure is only logged.
            if (BDGameSDK.mIService != null) {
                Log.i("GameService", "start showFloatView:" + url);
                try {
                    int orientation;
                    if (!TextUtils.isEmpty(url)) {
                        orientation = PlatformState.landscape ? 1 : 2;
                        BDGameSDK.showFloatView((Activity)this.context, orientation, url, FloatViewHelper.getInstance().getFloatParams());
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else {
                // Without the service, BDContainerActivity starts with function code 10001,
                // carrying the URL only when it is not empty.
                Intent intent = new Intent(this.context, BDContainerActivity.class);
                intent.putExtra("function_code", 10001);
                if (!TextUtils.isEmpty(url)) {
                    intent.putExtra("bdp_operate_url", url);
                }
                PlatformManager.getInstance().activityLauncher.launch(this.context, intent);
            }
            // The dialog closes on both paths, whether or not anything opened.
            this.closeLoginAdDialog();
        }

        @JavascriptInterface
        public final void openBrowser(String url) {
            StatisticsTracker.getInstance(this.context).onEvent("cp_login_ad_click");
            // The URL goes out as a VIEW intent for whichever app handles it, and the dialog then
            // closes.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            this.context.startActivity(intent);
            this.closeLoginAdDialog();
        }
    }

}
