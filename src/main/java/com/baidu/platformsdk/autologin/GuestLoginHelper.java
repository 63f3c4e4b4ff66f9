/*
 * Signs the device in as a guest. It reuses the account returned by AccountInfo.load, or builds a
 * new guest account from a random UUID. It then opens the session, saves the account and queues
 * pending background work. Finally it records statistics events and reports the login. The session
 * is opened before the account is saved.
 */
package com.baidu.platformsdk.autologin;

import android.content.Context;

import com.baidu.bdunion.BDUnionSDK;
import com.baidu.platform.util.PreferenceStore;
import com.baidu.platformsdk.autologin.model.AccountInfo;
import com.baidu.platformsdk.autologin.model.AccountType;
import com.baidu.platformsdk.core.BackgroundExecutor;
import com.baidu.platformsdk.core.SessionManager;
import com.baidu.platformsdk.utils.StatisticsTracker;

import java.util.UUID;

public final class GuestLoginHelper {

    public static void loginAsGuest(final Context context) {
        AccountInfo account = AccountInfo.load(context);
        if (account == null) {
            account = new AccountInfo();
            // A UUID without dashes is 32 hex characters. It serves as both id and username, and
            // shortId keeps its first 8 characters.
            String uuid = UUID.randomUUID().toString().replaceAll("-", "");
            account.userId = uuid;
            account.username = uuid;
            account.shortId = uuid.substring(0,8);
            account.password = "";
            account.guest = true;
            AccountType accountType = new AccountType();
            accountType.type = 0;
            accountType.id = "0";
            accountType.code = "0";
            account.accountType = accountType;
            // This flag is set only when a new guest is created, not when a stored account is
            // reused.
            PreferenceStore.getInstance(context).putBoolean("nativeGuest", true);
        }
        SessionManager.getInstance().onLogin(context, account);
        account.save(context);
        SessionManager.getInstance().setListener(null);
        try {
            // Pending work is checked on the executor thread. If submitting the task throws, the
            // exception is printed and the login still completes.
            BackgroundExecutor.getExecutor().submit(new Runnable() {
                @Override
                public final void run() {
                    if (BackgroundExecutor.hasPending(context, BackgroundExecutor.pendingKey)) {
                        BackgroundExecutor.process(context, BackgroundExecutor.pendingKey);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        StatisticsTracker.getInstance(context).onEvent("guest_set");
        StatisticsTracker.getInstance(context).onEvent("login_success");
        if (account != null) {
            BDUnionSDK.getReporter().onLogin("guest_set", true, account.userId);
        } else {
            BDUnionSDK.getReporter().onLogin("guest_set", true, "");
        }
    }


}
