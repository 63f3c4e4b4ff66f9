/*
 * Runs the real-name authentication step once an account is known. start() uses the global config
 * and the logged-in account to decide whether to ask the server at all. startAuth() then calls
 * AccountApi.checkRealNameAuth and, from the returned RealNameAuthResult, either finishes at once
 * or shows a RealNameAuthView and waits for its success or cancel callback. Most outcomes go
 * through notifyResult, which can turn a login-mode failure into a pass. Set loginMode and
 * authScene before calling start(), since both are read when the request is built.
 */
package com.baidu.platformsdk.realnameauth;

import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.api.AccountApi;
import com.baidu.platformsdk.core.SessionManager;
import com.baidu.platformsdk.autologin.model.AccountInfo;
import com.baidu.platformsdk.autologin.realnameauth.model.RealNameAuthResult;
import com.baidu.platformsdk.config.GlobalConfig;
import com.baidu.platformsdk.page.PageHost;
import com.baidu.platformsdk.utils.LoadingUtil;
import com.baidu.platformsdk.utils.MessageUtil;
import com.baidu.platformsdk.widget.LoadingDialog;

public final class RealNameAuthFlow {

    PageHost sdkContext;
    ResultCallback resultCallback;
    /**
     * 是否从登录流程进入认证流程。
     */
    public boolean loginMode = true;
    /**
     * Sent unchanged to checkRealNameAuth as the scene of this check.
     */
    public int authScene = 0;
    /**
     * Auth page address from the server's latest answer, handed to the view.
     */
    String authUrl;
    LoadingDialog loadingDialog;


    public interface ResultCallback {
        void onResult(boolean ok, int code, String message);
    }

    public RealNameAuthFlow(PageHost sdkContext, ResultCallback resultCallback) {
        this.sdkContext = sdkContext;
        this.resultCallback = resultCallback;
        // One loading dialog per flow, shown for as long as the server call runs.
        loadingDialog = new LoadingDialog(sdkContext.activity);
    }

    private void startAuth(final AccountInfo info) {
        loadingDialog.loadStatusShow(null);
        // The server receives "0" in login mode and "1" otherwise; the same string is later passed
        // to the view.
        String loginMode_ = loginMode ? "0" : "1";
        AccountApi.checkRealNameAuth(sdkContext.activity, info.accessToken, loginMode_, authScene, new ICallback() {
            @Override
            public void onCallback(int code, String message, Object data) {
                final RealNameAuthResult result = (RealNameAuthResult) data;

                loadingDialog.loadStatusHide();

                // A code of 0 that arrives with no result object still takes the failure branch,
                // which passes on code 0 and the message.
                if (code == 0 && result != null) {
                    // Status "0" leads to the auth page; any other status counts as already
                    // settled, so its message is shown and the status is stored on the session
                    // account.
                    if ("0".equals(result.authStatus)) {
                        authUrl = result.authUrl;
                        final String loginMode_ = loginMode ? "0" : "1";
                        // Outside login mode, authRequired 0 lets the check pass without showing
                        // the page.
                        if (!loginMode && result.authRequired == 0) {
                            notifyResult(true,0,null);
                        } else {
                            RealNameAuthView.ViewCallback callback = new RealNameAuthView.ViewCallback() {
                                @Override
                                public void onCancel() {
                                    if (loginMode) {
                                        notifyResult(false, 1, null);
                                    } else {
                                        // Outside login mode, a cancel fails only when the server
                                        // set forceFlag to 1; this path calls resultCallback
                                        // directly, so notifyResult's toast and pass rule are
                                        // skipped.
                                        boolean forceAuth = result.forceFlag == 1;
                                        if (forceAuth) {
                                            Toast.makeText(sdkContext.activity, "实名认证失败，退出支付操作", Toast.LENGTH_LONG).show();
                                        }
                                        resultCallback.onResult(!forceAuth, 1, null);
                                    }
                                }

                                @Override
                                public void onSuccess(RealNameAuthResult result) {
                                    MessageUtil.showMessage(sdkContext.activity, result.messageTitle, result.getMessageContent());
                                    recordAuthState(result);
                                    // Outside login mode, a limitFlag of "1" reports failure code
                                    // 2 with the server's error text, even though authentication
                                    // itself succeeded.
                                    if (!loginMode && result.limitFlag.equals("1")) {
                                        notifyResult(false,2,result.errorMessage);
                                    } else {
                                        notifyResult(true, 0, null);
                                    }
                                }
                            };
                            // Must be set before the view is built, because the view reads this
                            // static in bindEvents and onBackPressed.
                            RealNameAuthView.hideClose = GlobalConfig.Holder.INSTANCE.realNameAuthForce;
                            RealNameAuthView view = new RealNameAuthView(sdkContext, authUrl, info.accessToken, loginMode_, callback);
                            sdkContext.showPage(view, null);
                        }
                    } else {
                        MessageUtil.showMessage(sdkContext.activity, result.messageTitle, result.getMessageContent());
                        recordAuthState(result);
                        if (loginMode) {
                            notifyResult(true, 0, null);
                        } else {
                            // Only limitFlag "0" passes; any other value fails with code 2 and the
                            // server's error text.
                            if (result.limitFlag.equals("0")) {
                                notifyResult(true, 0, null);
                            } else {
                                notifyResult(false,2,result.errorMessage);
                            }
                        }
                    }
                } else {
                    notifyResult(false,code,message);
                }
            }
        });
    }

    /** 更新当前登录用户的实名认证状态 */
    private static void recordAuthState(RealNameAuthResult result) {
        // Parse errors are printed and swallowed; authStatus may already be written when authTime
        // fails to parse, and an empty authTime leaves the stored time unchanged.
        try {
            AccountInfo info = SessionManager.getInstance().getLoginUser();
            if (info != null) {
                info.authStatus = Integer.parseInt(result.authStatus);
                if (!TextUtils.isEmpty(result.authTime)) {
                    info.authTime = Long.parseLong(result.authTime);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public final void start() {
        // The check is wanted when either the open switch or the force switch is on.
        boolean approve = GlobalConfig.Holder.INSTANCE.realNameAuthOpen || GlobalConfig.Holder.INSTANCE.realNameAuthForce;

        // In login mode with both switches off, the flow passes without a request; outside login
        // mode the server is always asked.
        if (!approve && loginMode) {
            LoadingUtil.trace();
            notifyResult(true, 0, null);
        } else {
            final AccountInfo info = SessionManager.getInstance().getLoginUser();
            LoadingUtil.trace();
            if (info != null) {
                startAuth(info);
            } else {
                // With no logged-in account the flow ends with code 1.
                notifyResult(false, 1, null);
            }
        }
    }

    public final void notifyResult(boolean ok, int code, String message) {
        boolean forceAuth = GlobalConfig.Holder.INSTANCE.realNameAuthForce;
        if (!ok && forceAuth && loginMode) {
            Toast.makeText(sdkContext.activity, "实名认证失败，退出登录", Toast.LENGTH_LONG).show();
        }
        // The reported flag is ok || (!force && loginMode): in login mode with force off, a
        // failure with code 1 reaches the caller as onResult(true, 1, null); outside login mode ok
        // is passed through as is.
        resultCallback.onResult(ok || (!forceAuth && loginMode), code, message);
    }
}
