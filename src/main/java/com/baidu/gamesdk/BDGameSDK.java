package com.baidu.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import com.baidu.platformsdk.PayOrderInfo;
import com.baidu.platformsdk.autologin.model.AccountInfo;

/** The facade the game calls. (Skeleton: the bodies are filled in by the facade work.) */
public class BDGameSDK {
    /** The game-centre app's service; stays null here (no such app). */
    public static Object mIService;
    public static String oaid;

    private static BDGameSDKSetting setting;

    public static BDGameSDKSetting getSetting() {
        return setting;
    }

    public static void init(Activity activity, BDGameSDKSetting setting, IResponse<Void> response) {
        BDGameSDK.setting = setting;
    }

    public static void login(IResponse<Void> response) {
    }

    /** BDContainerActivity's answer to a login it was opened for (page result codes; -1002 = cancelled). */
    public static void notifyLoginResult(int resultCode, String resultDesc) {
    }

    public static String getLoginUid() {
        return null;
    }

    public static String getLoginAccessToken() {
        return null;
    }

    public static AccountInfo getLoginUser(Context context) {
        return null;
    }

    public static void queryLoginUserAuthenticateState(Context context, IResponse<Integer> response) {
    }

    public static void pay(Activity activity, PayOrderInfo payOrderInfo, String notifyUrl, IResponse<PayOrderInfo> response) {
    }

    public static void showFloatView(Activity activity) {
    }

    public static void showFloatView(Activity activity, int orientation, String url, WindowManager.LayoutParams params) {
    }

    public static void closeFloatView(Activity activity) {
    }

    public static void gameExit(Activity activity, OnGameExitListener listener) {
    }

    public static void logout() {
    }

    public static void setSuspendWindowChangeAccountListener(Activity activity, IResponse<Void> response) {
    }

    public static void setSessionInvalidListener(IResponse<Void> response) {
    }

    public static void setAntiAddictionListener(IResponse<Long> response) {
    }

    public static void forceCloseDialog(Activity activity) {
    }

    public static void reportUserData(String data) {
    }

    public static void queryGameUpdateInfo(Activity activity) {
    }

    public static void getAnnouncementInfo(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
