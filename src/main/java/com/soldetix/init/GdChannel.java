package com.soldetix.init;

import android.app.Activity;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.IResponse;
import com.baidu.gamesdk.OnGameExitListener;
import com.baidu.platform.ui.FullWebViewActivity;
import com.baidu.platform.util.PlatformState;
import com.baidu.platformsdk.PayOrderInfo;
import com.soldetix.init.bean.LoginInfoBean;
import com.soldetix.init.bean.PurchaseBean;
import com.soldetix.init.bean.ReportingLogBean;
import com.soldetix.init.utils.FcmCallbackListener;
import com.soldetix.init.utils.LoginCallbackListener;
import com.soldetix.init.utils.LogoutCallbackListener;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/** This build's channel: the Baidu game platform (BDGameSDK). */
public class GdChannel {
    private static LogoutCallbackListener appLogoutListener;

    public static void setAppLogoutListener(Activity activity, LogoutCallbackListener listener) {
        appLogoutListener = listener;
    }

    /** Baidu login; status 0 carries the Baidu access token for the game server's checklogin. */
    public static void gameLogin(Activity activity, final LoginCallbackListener listener) {
        BDGameSDK.login(new IResponse<Void>() {
            @Override
            public void onResponse(int resultCode, String resultDesc, Void extraData) {
                LoginInfoBean loginInfoBean = new LoginInfoBean();
                if (resultCode == 0) {
                    loginInfoBean.setStatus(0);
                    loginInfoBean.setData(BDGameSDK.getLoginAccessToken());
                } else {
                    loginInfoBean.setStatus(1);
                    loginInfoBean.setData(resultDesc);
                }
                listener.callback(loginInfoBean);
            }
        });
    }

    /** Baidu pay for the order the game server has taken; the server learns the result at the order's callback. */
    public static void gamePurchase(Activity activity, PurchaseBean purchaseBean) {
        PayOrderInfo payOrderInfo = new PayOrderInfo();
        payOrderInfo.setCooperatorOrderSerial(purchaseBean.getOrderId());
        payOrderInfo.setProductName(purchaseBean.getGoodsName());
        payOrderInfo.setTotalPriceCent(new BigDecimal(purchaseBean.getAmount()).movePointRight(2).longValue());
        payOrderInfo.setExtInfo(purchaseBean.getExtra());
        payOrderInfo.setCpUid(BDGameSDK.getLoginUid());
        BDGameSDK.pay(activity, payOrderInfo, purchaseBean.getCallback(), new IResponse<PayOrderInfo>() {
            @Override
            public void onResponse(int resultCode, String resultDesc, PayOrderInfo extraData) {
                // Baidu's pay pages show the result; the game server is told at the callback address.
            }
        });
    }

    public static void gameLog(Activity activity, ReportingLogBean reportingLogBean) {
        JSONObject data = new JSONObject();
        try {
            data.put("nick", reportingLogBean.getRoleName());
            data.put("role", reportingLogBean.getRoleName());
            data.put("region", reportingLogBean.getServerName());
            data.put("server", reportingLogBean.getServerId());
            data.put("level", reportingLogBean.getRoleLevel());
            BDGameSDK.reportUserData(data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void gameLogout(Activity activity, LogoutCallbackListener listener) {
        BDGameSDK.logout();
        listener.callback(0);
    }

    /** Real-name state of the Baidu account: 1 when it is verified (any state but 0), else 0. */
    public static void gameShowFcm(Activity activity, final FcmCallbackListener listener) {
        BDGameSDK.queryLoginUserAuthenticateState(activity, new IResponse<Integer>() {
            @Override
            public void onResponse(int resultCode, String resultDesc, Integer state) {
                listener.callback(resultCode == 0 && state != null && state != 0 ? 1 : 0);
            }
        });
    }

    /** The recharge entry opens Baidu's user centre, as the float view's 用户中心 does. */
    public static void onPurchase(Activity activity, int type) {
        FullWebViewActivity.show(activity, PlatformState.userCenterUrl, !PlatformState.landscape);
    }

    /** Baidu's exit dialog; leaving the game tells the app-logout listener. */
    public static void appLogout(Activity activity) {
        BDGameSDK.gameExit(activity, new OnGameExitListener() {
            @Override
            public void onGameExit() {
                if (appLogoutListener != null) {
                    appLogoutListener.callback(0);
                }
            }
        });
    }
}
