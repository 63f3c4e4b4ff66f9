package com.baidu.platformsdk.autologin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.baidu.platformsdk.utils.ResourceUtils;
import com.baidu.platformsdk.widget.ConfirmDialog;

/**
 * The forbidden-account dialog's contact button: closes the dialog, opens the dialler with the
 * customer-service number and shows the phone login page behind it.
 */
public final class AutoLoginController$5 implements View.OnClickListener {
    final AutoLoginController val$controller;
    final ConfirmDialog val$dialog;
    final Context val$context;

    public AutoLoginController$5(AutoLoginController controller, ConfirmDialog dialog, Context context) {
        this.val$controller = controller;
        this.val$dialog = dialog;
        this.val$context = context;
    }

    @Override
    public final void onClick(View v) {
        val$dialog.dismiss();
        String phone = ResourceUtils.getString(val$context, "bdp_account_forbidden_contact_phone");
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            val$context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        val$controller.changeAccount();
    }
}
