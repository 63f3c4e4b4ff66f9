package com.baidu.platformsdk.autologin;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.api.AccountApi;

/**
 * Sends the login request at most once. Setting loginInProgress blocks repeat runs and also ends
 * the dots animation.
 */
public final class AutoLoginController$2 implements Runnable {
    final AutoLoginController val$controller;
    final LoginRequest val$request;
    final AutoLoginController.DelayedCallback val$callback;

    public AutoLoginController$2(AutoLoginController controller, LoginRequest request, AutoLoginController.DelayedCallback callback) {
        this.val$controller = controller;
        this.val$request = request;
        this.val$callback = callback;
    }

    @Override
    public final void run() {
        if ( !val$controller.loginInProgress ) {

            val$controller.loginInProgress = true;
            // Guest accounts log in without a password.
            if(val$request.guest) {
                // Kept in pendingTask so onDestroy can cancel it. Results go through the
                // one-second DelayedCallback.
                val$controller.pendingTask = AccountApi.login(val$controller.getContext(), val$request.account, new ICallback<Object>() {
                    @Override
                    public void onCallback(int code, String msg, Object entity) {
                        
                        val$callback.postResult(code, msg, entity);
                    }
                });
            } else {
                val$controller.pendingTask = AccountApi.login(val$controller.getContext(), val$request.password, val$request.account, new ICallback<Object>() {
                    @Override
                    public void onCallback(int code, String msg, Object entity) {
                        val$callback.postResult(code, msg, entity);
                    }
                });
            }
        }
    }
}
