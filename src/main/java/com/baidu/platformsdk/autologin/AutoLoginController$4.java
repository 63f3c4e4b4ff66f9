package com.baidu.platformsdk.autologin;

import android.view.View;

import com.baidu.platformsdk.widget.ConfirmDialog;

/**
 * The forbidden-account dialog's cancel button: closes the dialog and shows the phone login page, so
 * that another account can log in.
 */
public final class AutoLoginController$4 implements View.OnClickListener {
    final AutoLoginController val$controller;
    final ConfirmDialog val$dialog;

    public AutoLoginController$4(AutoLoginController controller, ConfirmDialog dialog) {
        this.val$controller = controller;
        this.val$dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        val$dialog.dismiss();
        val$controller.changeAccount();
    }
}
