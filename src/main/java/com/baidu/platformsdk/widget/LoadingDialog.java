/*
 * A modal box that cannot be cancelled, showing a spinner and a text. It remembers its activity so
 * it will not show over one that is finishing.
 */
package com.baidu.platformsdk.widget;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.baidu.platformsdk.resource.ResourceUtil;

/** A small modal "loading" box with a spinner and a text. */
public class LoadingDialog extends Dialog {
    private final Activity activity;
    private final TextView textView;

    public LoadingDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        View view = LayoutInflater.from(activity).inflate(
                ResourceUtil.getIdentifier(activity, "core_loading_dialog", "layout"), null);
        // Kept so loadStatusShow can change the text after the box is built.
        textView = view.findViewById(ResourceUtil.getIdentifier(activity, "core_loading_text", "id"));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        // Back key does nothing; loadStatusHide is the way to close it.
        setCancelable(false);
    }

    /** Shows the box with {@code text} (the default text when empty). */
    public void loadStatusShow(String text) {
        // Empty or null text keeps whatever the label already shows, at first the layout's
        // default.
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
        }
        // Not shown while the activity is finishing, so no window is added to a closing activity;
        // a second call while visible only updates the text.
        if (!activity.isFinishing() && !isShowing()) {
            show();
        }
    }

    public void loadStatusHide() {
        // Calling this on a hidden box does nothing.
        if (isShowing()) {
            dismiss();
        }
    }
}
