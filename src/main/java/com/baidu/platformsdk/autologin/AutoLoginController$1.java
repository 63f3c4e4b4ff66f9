package com.baidu.platformsdk.autologin;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.bdunion.BDUnionSDK;
import com.baidu.mobstat.StatService;
import com.baidu.platformsdk.autologin.dialog.DialogCallback;
import com.baidu.platformsdk.autologin.dialog.DialogHelper;
import com.baidu.platformsdk.autologin.model.AccountInfo;
import com.baidu.platformsdk.resource.ResourceUtil;
import com.baidu.platformsdk.utils.ResourceUtils;
import com.baidu.platformsdk.utils.StatisticsTracker;
import com.baidu.platformsdk.utils.ToastUtil;
import com.baidu.platformsdk.widget.ConfirmDialog;

/**
 * Handles the login result no earlier than one second after this callback was created. Code 0 is
 * success, 95 and 80030 open dialogs, and any other code falls back.
 */
public final class AutoLoginController$1 extends AutoLoginController.DelayedCallback {
    final AutoLoginController val$controller;
    final LoginRequest val$request;

    public AutoLoginController$1(AutoLoginController controller, LoginRequest request) {
        controller.super();
        this.val$controller = controller;
        this.val$request = request;
    }

    @Override
    protected final void onResult(int code, String msg, Object data) {
        if (code == 0) {
            StatisticsTracker.getInstance(val$controller.host.context).onEvent("autologin_success");
            // On this path only loginType 1 also counts as a pub success.
            switch (val$request.account.loginType) {
            case 1:
                StatisticsTracker.getInstance(val$controller.host.context).onEvent("autologin_pub_success");
                break;
            default:
                break;
            }
            // Guest logins also set the analytics user id to the account's userId.
            if(val$request.guest) {
                StatisticsTracker.getInstance(val$controller.host.context).onEvent("autologin_guest_success");
                StatService.setUserId(val$controller.host.context, val$request.account.userId);
            }
            
            boolean isSuccess = code == 0;
            String event = val$request.guest ? "autologin_guest_success" : "autologin_success";
            // The reported user id comes from the response only when it is an AccountInfo;
            // otherwise an empty string is sent.
            if( data instanceof  AccountInfo ) {
                BDUnionSDK.getReporter().onLogin(event,isSuccess,((AccountInfo) data).userId);
            }else{
                BDUnionSDK.getReporter().onLogin(event,isSuccess,"");
            }
            val$controller.finishWithResult(code, msg);
        } else if (code == 95) {
            // Code 95 shows msg in a dialog, and confirming opens the cached-user phone login.
            DialogHelper.show(val$controller.host.context, msg, new DialogCallback() {

                @Override
                public void onConfirm() {
                    val$controller.autoLoginWithCachedUser();
                }
            });
        } else if (code == 80030) {
            // Code 80030: the forbidden-account text has the username formatted into it. The two
            // buttons get their handlers from $4 and $5.
            String userName = val$request.username;
            Context context = val$controller.host.context;
            ConfirmDialog dialog = new ConfirmDialog(context);
            dialog.setContent(context.getString(ResourceUtil.getIdentifier(context, "bdp_account_forbidden", "string"),userName));
            dialog.setButtonA(ResourceUtils.getString(context, "bdp_account_forbidden_cancle"), new AutoLoginController$4(val$controller,dialog));
            dialog.setButtonB(ResourceUtils.getString(context, "bdp_account_forbidden_connect"), new AutoLoginController$5(val$controller,dialog,context));
            dialog.show();
        } else {
            // Falls back first, then toasts the server message, or a generic failure text when msg
            // is empty.
            val$controller.fallBackToLogin();
            if (TextUtils.isEmpty(msg)) {
                int resId = ResourceUtil.getIdentifier(val$controller.getContext(), "bdp_account_autologin_fail", "string");
                ToastUtil.show(val$controller.getContext(), resId);
            } else {
                ToastUtil.show(val$controller.getContext(), msg);
            }
        }
    }
}
