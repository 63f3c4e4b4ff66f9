package com.baidu.platformsdk.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/** Server messages shown to the user after a step (e.g. real-name auth). */
public final class MessageUtil {
    private MessageUtil() {
    }

    /** Shows "title: content" (or whichever is given); nothing when both are empty. */
    public static void showMessage(Activity activity, String title, String content) {
        if (activity == null || (TextUtils.isEmpty(title) && TextUtils.isEmpty(content))) {
            return;
        }
        String text = TextUtils.isEmpty(title) ? content
                : TextUtils.isEmpty(content) ? title : title + ": " + content;
        Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    /** The context a message about this activity's step is shown in (outlives the activity). */
    public static Context getMessageContext(Activity activity) {
        return activity.getApplicationContext();
    }
}
