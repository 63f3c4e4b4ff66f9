package com.baidu.platformsdk.autologin;

import com.baidu.mobstat.StatService;
import com.baidu.platformsdk.autologin.model.AccountInfo;
import com.baidu.platformsdk.core.SessionManager;
import com.baidu.platformsdk.utils.StatisticsTracker;

/**
 * Completes auto-login from an AccountInfo already in hand, without a request. It records stats,
 * saves the session and finishes with code 0 and an empty message.
 */
public final class AutoLoginController$6 implements Runnable {
    final AutoLoginController val$controller;
    final LoginRequest val$loginInfo;

    public AutoLoginController$6(AutoLoginController controller, LoginRequest loginInfo) {
        this.val$controller = controller;
        this.val$loginInfo = loginInfo;
    }

    @Override
    public final void run() {
        // Shares the loginInProgress guard with the request path, so only the first of the two
        // runs.
        if ( !val$controller.loginInProgress ) {

            val$controller.loginInProgress = true;
            
            StatisticsTracker.getInstance(val$controller.host.context).onEvent("autologin_success");
            // On this path loginType 0 counts as the pub success.
            switch (val$loginInfo.account.loginType) {
            case 0:
                StatisticsTracker.getInstance(val$controller.host.context).onEvent("autologin_pub_success");
                break;
            default:
                break;
            }
            
            if(val$loginInfo.guest) {
                StatisticsTracker.getInstance(val$controller.host.context).onEvent("autologin_guest_success");
                StatService.setUserId(val$controller.host.context, val$loginInfo.account.userId);
            }
            
            SessionManager.getInstance().saveSession(val$controller.host.context, val$loginInfo);
            val$controller.finishWithResult(0, "");
        }
    }
}
