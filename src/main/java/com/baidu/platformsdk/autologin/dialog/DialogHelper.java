/*
 * Builds, shows and returns a dialog with a message and one confirm button. Confirming dismisses
 * the dialog first, then calls the callback if one was given.
 */
package com.baidu.platformsdk.autologin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** A message dialog with one confirm button (e.g. the server's account message, code 95). */
public final class DialogHelper {
    private DialogHelper() {
    }

    public static AlertDialog show(Context context, String msg, final DialogCallback callback) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        if (callback != null) {
                            callback.onConfirm();
                        }
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }
}
