package com.baidu.platformsdk.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.baidu.platformsdk.resource.ResourceUtil;

/**
 * Tells a new user their account name and password. The card with both is drawn into {@link #bmp}
 * when the dialog is shown, so it can be saved as a picture.
 */
public class RegisterSuccessDialog extends Dialog {
    /** The account card as a picture; set by {@link #show()}. */
    public Bitmap bmp;
    private final Activity activity;
    private final View card;
    private final View note;
    private final View enterButton;

    public RegisterSuccessDialog(Activity activity, String name, String password) {
        super(activity);
        this.activity = activity;
        View view = LayoutInflater.from(activity).inflate(id("core_register_success_dialog", "layout"), null);
        card = view.findViewById(id("core_register_card", "id"));
        note = view.findViewById(id("core_register_note", "id"));
        enterButton = view.findViewById(id("core_register_enter", "id"));
        ((TextView) view.findViewById(id("core_register_name", "id")))
                .setText(activity.getString(id("core_register_name", "string"), name));
        ((TextView) view.findViewById(id("core_register_password", "id")))
                .setText(activity.getString(id("core_register_password", "string"), password));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        setCancelable(false);
    }

    /** The enter button: closes the dialog, then runs {@code listener}. */
    public void setButtonA(final View.OnClickListener listener) {
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onClick(v);
            }
        });
    }

    /** Shows or hides the note that the card was saved to the gallery. */
    public void setSavePhotoNote(boolean saved) {
        note.setVisibility(saved ? View.VISIBLE : View.GONE);
    }

    @Override
    public void show() {
        super.show();
        bmp = drawCard();
    }

    private Bitmap drawCard() {
        int width = card.getWidth();
        int height = card.getHeight();
        if (width <= 0 || height <= 0) {
            float density = activity.getResources().getDisplayMetrics().density;
            card.measure(View.MeasureSpec.makeMeasureSpec((int) (248 * density), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            width = card.getMeasuredWidth();
            height = Math.max(1, card.getMeasuredHeight());
            card.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        card.draw(new Canvas(bitmap));
        return bitmap;
    }

    private int id(String name, String type) {
        return ResourceUtil.getIdentifier(activity, name, type);
    }
}
