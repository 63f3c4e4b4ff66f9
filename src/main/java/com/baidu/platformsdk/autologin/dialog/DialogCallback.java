package com.baidu.platformsdk.autologin.dialog;

/** Told when the user confirms a message dialog of {@link DialogHelper}. */
public interface DialogCallback {
    void onConfirm();
}
