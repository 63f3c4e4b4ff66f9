/*
 * Builds a titleless dialog from a layout and its two buttons. The back key cannot close it.
 * Callers chain setContent and setButtonA/B, each returning the dialog, then show it. A button's
 * click runs only the caller's listener, so dismissing the dialog is up to that listener.
 */
package com.baidu.platformsdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.platformsdk.resource.ResourceUtil;

/** A question with up to two buttons (A left, B right); each button runs its listener. */
public class ConfirmDialog extends Dialog {
    /** How a button is drawn: the suggested choice stands out, the other is greyed. */
    public enum ButtonType { suggestion, notSuggestion }

    /**
     * Kept to look up the button colours by name in setButton.
     */
    private final Context context;
    private final TextView contentView;
    private final Button buttonA;
    private final Button buttonB;

    public ConfirmDialog(Context context) {
        super(context);
        this.context = context;
        // Inflated without a parent; setContentView attaches it below.
        View view = LayoutInflater.from(context).inflate(
                ResourceUtil.getIdentifier(context, "core_confirm_dialog", "layout"), null);
        contentView = view.findViewById(ResourceUtil.getIdentifier(context, "core_confirm_content", "id"));
        buttonA = view.findViewById(ResourceUtil.getIdentifier(context, "core_confirm_button_a", "id"));
        buttonB = view.findViewById(ResourceUtil.getIdentifier(context, "core_confirm_button_b", "id"));
        // Must come before setContentView, since Android rejects feature requests once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        // Only the buttons' listeners can end the dialog.
        setCancelable(false);
    }

    public ConfirmDialog setContent(String content) {
        contentView.setText(content);
        return this;
    }

    public ConfirmDialog setButtonA(String text, View.OnClickListener listener) {
        // With no type given, button A is drawn as the suggested choice.
        return setButtonA(text, listener, ButtonType.suggestion);
    }

    public ConfirmDialog setButtonA(String text, View.OnClickListener listener, ButtonType type) {
        setButton(buttonA, text, listener, type);
        return this;
    }

    public ConfirmDialog setButtonB(String text, View.OnClickListener listener) {
        // Button B is always drawn as the suggested choice.
        setButton(buttonB, text, listener, ButtonType.suggestion);
        return this;
    }

    private void setButton(Button button, String text, View.OnClickListener listener, ButtonType type) {
        button.setText(text);
        button.setOnClickListener(listener);
        // The type only picks which named colour resource the text gets.
        String color = type == ButtonType.suggestion ? "core_suggestion" : "core_not_suggestion";
        button.setTextColor(context.getResources().getColor(ResourceUtil.getIdentifier(context, color, "color")));
        // Makes the button visible whatever the layout set, so a button that is never set keeps
        // the layout's visibility.
        button.setVisibility(View.VISIBLE);
    }
}
