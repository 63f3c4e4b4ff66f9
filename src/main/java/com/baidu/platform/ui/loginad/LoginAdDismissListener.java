/*
 * Clears the stored announcement entries when the login ad dialog is dismissed and then tells an
 * optional callback. PreferenceStore is reached through the given context.
 */
package com.baidu.platform.ui.loginad;

import android.content.Context;
import android.content.DialogInterface;

import com.baidu.platform.callback.Callbacks;
import com.baidu.platform.util.PreferenceStore;

public final class LoginAdDismissListener
implements DialogInterface.OnDismissListener {
    final LoginAdDialog loginAdDialog;
    final Context context;
    final Callbacks.DismissCallback callback;

    public LoginAdDismissListener(LoginAdDialog loginAdDialog, Context context, Callbacks.DismissCallback callback) {
        this.loginAdDialog = loginAdDialog;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // The six keys are removed on every dismissal, whether or not they were set.
        PreferenceStore.getInstance(this.context).remove("bdp_actionanno_time");
        PreferenceStore.getInstance(this.context).remove("bdp_actionanno_title");
        PreferenceStore.getInstance(this.context).remove("bdp_actionanno_content");
        PreferenceStore.getInstance(this.context).remove("bdp_actionanno_link");
        PreferenceStore.getInstance(this.context).remove("bdp_actionanno_actionnoticeurl");
        PreferenceStore.getInstance(this.context).remove("bdp_actionanno_actiontype");
        // The callback is optional and runs only after the entries are gone.
        if (this.callback != null) {
            this.callback.onDismissed();
        }
    }
}
