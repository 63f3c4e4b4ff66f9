/*
 * Connects the Baidu game SDK to the CSMaster base SDK as one channel implementation. onCreate
 * registers listeners for floating-window account switches, session expiry and anti-addiction, and
 * the pause and resume hooks are forwarded to Baidu. Login and account switch follow the same
 * path: a successful Baidu call yields the uid and access token, these go to onGotUserInfo for
 * verification on the UI thread, and the verified user info gets the channel uid before reaching
 * the stored callback. Payment first creates an order through onGotOrderInfo and then opens Baidu
 * payment with that order id. The fields mUid, age and switchCallBack are shared across these
 * callbacks, and mUid is set only by a successful Baidu login or account switch before payment
 * reads it.
 */
package com.lib.csmaster.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.IResponse;
import com.baidu.gamesdk.OnGameExitListener;
import com.baidu.platformsdk.PayOrderInfo;
import com.cs.master.api.CSMasterBaseSDK;
import com.cs.master.callback.CSMasterCallBack;
import com.cs.master.callback.CSMasterQuitCallBack;
import com.cs.master.contacts.CSMasterGameAction;
import com.cs.master.entity.CSMasterErrorInfo;
import com.cs.master.entity.pay.CSMasterCpPayInfo;
import com.cs.master.entity.pay.CSMasterGotPayInfo;
import com.cs.master.entity.user.CSMasterGotUserInfo;
import com.cs.master.entity.user.CSMasterPlatformSubUserInfo;
import com.cs.master.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CSMasterSDK extends CSMasterBaseSDK {
    /**
     * Created lazily by getInstance and shared by every caller of that method.
     */
    private static CSMasterSDK masterSDk;
    /**
     * Returned by getChannelName, and so passed as the channel to both onGotUserInfo and
     * onGotOrderInfo.
     */
    private final String CHANNEL_NAME = "weiyou";
    /**
     * Age attached to the login user info. It starts at 0 and keeps the value from an earlier
     * login when the authentication query fails or returns a state not handled below.
     */
    private int age;
    /**
     * Baidu uid of the current account. Login and account switch overwrite it, it is copied onto
     * the verified user info, and payment sends it as the cp uid.
     */
    private String mUid;
    /**
     * Stays null until setFloatViewSwitchAccountListener is called. It receives account-switch
     * results and the invalid-user error from session expiry, and most paths check it for null
     * first.
     */
    private CSMasterCallBack<CSMasterGotUserInfo> switchCallBack;

    public CSMasterSDK() {

    }

    /**
     * 获取SDK单例对象
     *
     * @return SDK单例对象
     */
    public static CSMasterSDK getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from creating two instances.
        if (null == masterSDk) {
            synchronized (CSMasterSDK.class) {
                if (null == masterSDk) {
                    masterSDk = new CSMasterSDK();
                }
            }
        }
        return masterSDk;
    }

    @Override
    public void initGameActivity(Activity activity) {
        super.initGameActivity(activity);
        BDGameSDK.getAnnouncementInfo(activity);
    }


    @Override
    public void onCreate(Context context) {
        super.onCreate(context);
        // These two listeners are registered once here, but they report through switchCallBack,
        // which may only be set later by setFloatViewSwitchAccountListener.
        setSuspendWindowChangeAccountListener();
        setSessionInvalidListener();
        // The listener ignores the result code and extra data, so every anti-addiction event
        // closes the dialog on the current activity.
        BDGameSDK.setAntiAddictionListener(new IResponse<Long>() {
            @Override
            public void onResponse(int resultCode, String resultDesc, Long extraData) {
                // 防沉迷回调触发时强制关闭对话框
                BDGameSDK.forceCloseDialog(mActivity);
            }
        });

    }

    @Override
    public void login(Context context, CSMasterCallBack<CSMasterGotUserInfo> callBack) {
        // Results from this method go to the loginCallBack field rather than straight to the
        // callBack parameter.
        super.login(context, callBack);
        // 查询游戏更新信息
        BDGameSDK.queryGameUpdateInfo(mActivity);
        // 调用百度游戏SDK登录接口
        BDGameSDK.login(new IResponse<Void>() {
            public void onResponse(int resultCode, String resultDesc, final Void extraData) {
                // 解析返回码
                Log.d("login", "this resultCode is " + resultCode + "  resultDesc:" + resultDesc);
                // Only result code 0 continues the login. Any other code, LOGIN_CANCEL included,
                // closes the float view and reports -100103.
                switch (resultCode) {
                    case 0:
                        // This query only changes the age field. A non-zero code leaves age at its
                        // previous value.
                        BDGameSDK.queryLoginUserAuthenticateState(mActivity, new IResponse<Integer>() {
                            @Override
                            public void onResponse(int code, String desc, Integer state) {
                                // 按实名认证状态设定年龄
                                if (code == 0) {
                                    // A state outside 0, 2, 3, 4 and 5 falls through and keeps the
                                    // previous age. For example, state 4 sets age to 15 and state
                                    // 3 sets it to 7.
                                    switch (state) {
                                        case 0:
                                            age = 0;
                                            break;
                                        case 2:
                                            age = 22;
                                            break;
                                        case 3:
                                            age = 7;
                                            break;
                                        case 4:
                                            age = 15;
                                            break;
                                        case 5:
                                            age = 17;
                                            break;
                                    }
                                }
                            }
                        });
                        // Login verification takes the app id from the baidu_appid config entry,
                        // which getConfigKeys lists.
                        final Map<String, String> map = new HashMap<String, String>();
                        mUid = BDGameSDK.getLoginUid();
                        map.put("AppID", configInfo.getSdkConfigMap().get("baidu_appid"));
                        map.put("AccessToken", BDGameSDK.getLoginAccessToken());
                        // onGotUserInfo and its callbacks run on the UI thread, where the float
                        // view is shown or closed.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onGotUserInfo(mActivity, getChannelName(), map, new CSMasterCallBack<CSMasterGotUserInfo>() {
                                    @Override
                                    public void onSuccess(CSMasterGotUserInfo csMasterGotUserInfo) {
                                        try {
                                            BDGameSDK.showFloatView(mActivity);
                                            // The Baidu uid is copied onto the user info before
                                            // loginCallBack sees it.
                                            csMasterGotUserInfo.setChanenelUid(mUid);
                                            // Guest accounts always report age 0, whatever the
                                            // authentication query set.
                                            if (BDGameSDK.getLoginUser(mActivity).isGuest()){
                                                age = 0;
                                            }
                                            csMasterGotUserInfo.setAge(age);
                                            loginCallBack.onSuccess(csMasterGotUserInfo);
                                        } catch (Exception e) {
                                            BDGameSDK.closeFloatView(mActivity);
                                            loginCallBack.onFailed(new CSMasterErrorInfo(-100103, "登录失败"));
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailed(CSMasterErrorInfo masterErrorInfo) {
                                        // A failed verification is passed on unchanged after the
                                        // float view is closed.
                                        BDGameSDK.closeFloatView(mActivity);
                                        loginCallBack.onFailed(masterErrorInfo);
                                    }
                                });
                            }
                        });
                        break;
                    case BDGameSDK.LOGIN_CANCEL:
                    default:
                        BDGameSDK.closeFloatView(mActivity);
                        // 登录失败
                        loginCallBack.onFailed(new CSMasterErrorInfo(-100103, "登录失败"));
                        break;
                }
            }
        });
    }


    @Override
    public void doPayBySDK(Context context, CSMasterCpPayInfo masterCpPayInfo, CSMasterCallBack<Bundle> masterPayCallBack) {
        // timeOut(startTime) limits how often a payment can start. When it returns false, the
        // request is dropped and only logged: neither the base class nor masterPayCallBack is
        // called.
        if (timeOut(startTime)) {
            super.doPayBySDK(context, masterCpPayInfo, masterPayCallBack);
            // channelPay reports through the payCallBack field, not through masterPayCallBack.
            channelPay(masterCpPayInfo);
        } else {
            Log.e("libMaster", "支付操作频繁");
        }
    }


    private void channelPay(final CSMasterCpPayInfo masterCpPayInfo) {
        // The map goes to order creation empty, because this channel adds no fields of its own.
        final Map<String, Object> paymap = new HashMap<String, Object>();
        onGotOrderInfo(mActivity, getChannelName(), masterCpPayInfo, paymap, new CSMasterCallBack<CSMasterGotPayInfo>() {
            @Override
            public void onSuccess(CSMasterGotPayInfo csMasterGotPayInfo) {

                PayOrderInfo payOrderInfo = new PayOrderInfo();
                // The order id returned by onGotOrderInfo becomes the cooperator order serial,
                // which ties the Baidu payment to that order.
                payOrderInfo.setCooperatorOrderSerial(csMasterGotPayInfo.getOrderId());
                payOrderInfo.setProductName(masterCpPayInfo.getProductName());
                // The amount is in yuan and may have a decimal part. For example, "6" becomes 600
                // cents and "6.5" 650.
                payOrderInfo.setTotalPriceCent(Math.round(Double.valueOf(masterCpPayInfo.getAmount()) * 100));
                payOrderInfo.setRatio(masterCpPayInfo.getRatio());
                payOrderInfo.setExtInfo(csMasterGotPayInfo.getExtra());
                // mUid is still null here if no Baidu login or account switch has succeeded yet.
                payOrderInfo.setCpUid(mUid);
                BDGameSDK.pay(mActivity, payOrderInfo, null, new IResponse<PayOrderInfo>() {
                    public void onResponse(int resultCode, String resultDesc, PayOrderInfo extraData) {
                        // 0 is a success. -30 and -31 are forwarded as -100204, and other result
                        // codes as they are.
                        switch (resultCode) {
                            case 0:
                                payCallBack.onSuccess(new Bundle());
                                break;
                            case -31:
                                payCallBack.onFailed(new CSMasterErrorInfo(-100204, "生成订单失败"));
                                break;
                            case -30:
                                payCallBack.onFailed(new CSMasterErrorInfo(-100204, "生成订单失败"));
                                break;
                            default:
                                payCallBack.onFailed(new CSMasterErrorInfo(resultCode, resultDesc));
                                break;
                        }

                    }

                });
            }

            @Override
            public void onFailed(CSMasterErrorInfo csMasterErrorInfo) {
                // If order creation fails, the error is forwarded unchanged and the Baidu payment
                // is never opened.
                payCallBack.onFailed(csMasterErrorInfo);
            }
        });

    }

    private void setSuspendWindowChangeAccountListener() {
        // 监听悬浮窗的“切换账号”操作
        BDGameSDK.setSuspendWindowChangeAccountListener(mActivity, new IResponse<Void>() {
            public void onResponse(int resultCode, String resultDesc, Void extraData) {
                // Only LOGIN_FAIL and 0 are handled. Any other result code is ignored, and
                // switchCallBack is not called.
                switch (resultCode) {
                    case BDGameSDK.LOGIN_FAIL:
                        BDGameSDK.closeFloatView(mActivity);
                        if (null != switchCallBack) {
                            switchCallBack.onFailed(new CSMasterErrorInfo(-1000103, "用户失效"));
                        }
                        break;
                    case 0:
                        // 切换帐号成功
                        final Map<String, String> map = new HashMap<String, String>();
                        // mUid is replaced before verification, so payments use the new account's
                        // uid even if verification later fails.
                        mUid = BDGameSDK.getLoginUid();
                        // The switch sends the keys uid and token, unlike login, which sends AppID
                        // and AccessToken.
                        map.put("uid", mUid);
                        map.put("token", BDGameSDK.getLoginAccessToken());
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onGotUserInfo(mActivity, getChannelName(), map, new CSMasterCallBack<CSMasterGotUserInfo>() {
                                    @Override
                                    public void onSuccess(CSMasterGotUserInfo csMasterGotUserInfo) {
                                        try {
                                            BDGameSDK.showFloatView(mActivity);
                                            csMasterGotUserInfo.setChanenelUid(mUid);
                                            switchCallBack.onSuccess(csMasterGotUserInfo);
                                        } catch (Exception e) {
                                            BDGameSDK.closeFloatView(mActivity);
                                            if (null != switchCallBack) {
                                                switchCallBack.onFailed(new CSMasterErrorInfo(-1000103, "用户失效"));
                                            }
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailed(CSMasterErrorInfo csMasterErrorInfo) {
                                        // Whatever error verification returns, the caller only
                                        // sees -1000103.
                                        BDGameSDK.closeFloatView(mActivity);
                                        if (null != switchCallBack) {
                                            switchCallBack.onFailed(new CSMasterErrorInfo(-1000103, "用户失效"));
                                        }
                                    }
                                });
                            }
                        });
                        break;
                }
            }
        });
    }

    private void setSessionInvalidListener() {
        // 会话失效时关闭悬浮窗并通知用户失效
        BDGameSDK.setSessionInvalidListener(new IResponse<Void>() {
            public void onResponse(int resultCode, String resultDesc, Void extraData) {
                // Only result code 0 closes the float view and reports an invalid user. Other
                // codes are ignored.
                if (resultCode == 0) {
                    BDGameSDK.closeFloatView(mActivity);
                    if (null != switchCallBack) {
                        switchCallBack.onFailed(new CSMasterErrorInfo(-1000103, "用户失效"));
                    }
                }
            }
        });
    }


    @Override
    public void submitUserInfo(Context context, CSMasterGameAction gameAction, CSMasterPlatformSubUserInfo userInfo) {
        super.submitUserInfo(context, gameAction, userInfo);
        // Only ENTER_SERVER is reported to Baidu. Other actions stop after the base class call.
        if(gameAction == CSMasterGameAction.ENTER_SERVER){
            JSONObject data = new JSONObject();
            try {
                // The role name fills both nick and role, and the zone id is sent as server.
                data.put("nick", userInfo.getRoleName());
                data.put("role", userInfo.getRoleName());
                data.put("region", userInfo.getZoneName());
                data.put("server", userInfo.getZoneId());
                data.put("level", userInfo.getGameLevel());
                data.put("power", userInfo.getPower());
                BDGameSDK.reportUserData(data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setFloatViewSwitchAccountListener(Context context, CSMasterCallBack<CSMasterGotUserInfo> floatViewSwitchAccountCallBack) {
        super.setFloatViewSwitchAccountListener(context, floatViewSwitchAccountCallBack);
        // Stored after the base call, so the switch and session listeners registered in onCreate
        // can reach it from then on.
        switchCallBack = floatViewSwitchAccountCallBack;
    }

    /**
     * 退出游戏
     *
     * @param context      Context对象
     * @param quitCallBack 退出的回调对象
     */
    @Override
    public void quit(Context context, final CSMasterQuitCallBack quitCallBack) {

        LogUtil.i("==========quit==========");
        // The callback is stored in the field and also captured by the exit listener. The listener
        // calls quit once Baidu's exit flow finishes.
        this.quitCallBack = quitCallBack;
        BDGameSDK.gameExit(mActivity, new OnGameExitListener() {

            @Override
            public void onGameExit() {
                quitCallBack.quit();
            }

        });
    }


    @Override
    public void logout(Context context, CSMasterCallBack<String> logoutCallBack) {
        // The Baidu session is ended before the base logout runs.
        BDGameSDK.logout();
        super.logout(context, logoutCallBack);
    }

    @Override
    public void onStart(Context context) {
        super.onStart(context);
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
        // 通知百度游戏 SDK 暂停
        BDGameSDK.onPause(mActivity);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // 通知百度游戏 SDK 恢复
        BDGameSDK.onResume(mActivity);
    }

    @Override
    public void onNewIntent(Context context, Intent intent) {
        super.onNewIntent(context, intent);
    }

    @Override
    public void onStop(Context context) {
        super.onStop(context);
    }

    @Override
    public void onRestart(Context context) {
        super.onRestart(context);
    }

    @Override
    public void onConfigurationChanged(Context context, Configuration configuration) {
        super.onConfigurationChanged(context, configuration);
    }

    @Override
    public void onSaveInstanceState(Context context, Bundle instance) {
        super.onSaveInstanceState(context, instance);
    }

    @Override
    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(context, requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    @Override
    public void destroySDK(Context context) {
        super.destroySDK(context);
    }


    @Override
    public String getChannelName() {
        return CHANNEL_NAME;
    }

    @Override
    public String getPlatformVersion() {
        return "1.0.2.2";
    }

    @Override
    public String[] getConfigKeys() {
        // These are the same keys the splash activity loads. baidu_appid is read again at login
        // for verification.
        String[] configKeys = new String[]{"baidu_appid", "baidu_appkey"};
        return configKeys;
    }

    @Override
    public boolean hadPlatformQuitUI() {
        // Returns true because quit hands the whole exit flow to BDGameSDK.gameExit.
        return true;
    }

}
