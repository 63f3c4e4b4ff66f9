package com.baidu.platformsdk.widget.swipecaptchaview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.baidu.platformsdk.autologin.support.HttpClient;
import com.baidu.platformsdk.resource.ResourceUtil;

import java.util.Random;

/**
 * The slide captcha the server asks for (risk level 2): the picture from {@link #imgUrl} with a
 * gap, and a slider that moves the piece. Letting go within {@link #TOLERANCE} of the gap reports
 * success, elsewhere failure; either way through {@link #callback}, and the dialog closes.
 */
public class CaptchaDialog extends Dialog {
    /** How far (slider steps of 100) the piece may end from the gap and still fit. */
    public static final int TOLERANCE = 5;

    public interface CallBack {
        void onSuccess();

        void onFailed();
    }

    public String imgUrl;
    public CallBack callback;
    /** Where the gap is, in slider steps (0-100). */
    public final int target;
    private final Activity activity;
    private final View frame;
    private final View gap;
    private final View piece;
    private final ImageView image;
    private final SeekBar slider;

    public CaptchaDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        this.target = 30 + new Random().nextInt(61);
        View view = LayoutInflater.from(activity).inflate(id("core_captcha_dialog", "layout"), null);
        frame = view.findViewById(id("core_captcha_frame", "id"));
        gap = view.findViewById(id("core_captcha_gap", "id"));
        piece = view.findViewById(id("core_captcha_piece", "id"));
        image = view.findViewById(id("core_captcha_image", "id"));
        slider = view.findViewById(id("core_captcha_slider", "id"));
        frame.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                gap.setTranslationX(offset(target, gap));
                piece.setTranslationX(offset(slider.getProgress(), piece));
            }
        });
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                piece.setTranslationX(offset(progress, piece));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                release(seekBar.getProgress());
            }
        });
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        setCancelable(false);
    }

    /** Shows the dialog and loads the picture in the background. */
    @Override
    public void show() {
        super.show();
        final String url = imgUrl;
        if (url == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data = HttpClient.getBytes(url);
                final Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            image.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }).start();
    }

    /** The user let go of the slider at {@code position}: close and report whether the piece fits. */
    public void release(int position) {
        dismiss();
        if (callback == null) {
            return;
        }
        if (Math.abs(position - target) <= TOLERANCE) {
            callback.onSuccess();
        } else {
            callback.onFailed();
        }
    }

    private float offset(int progress, View block) {
        return (frame.getWidth() - block.getWidth()) * progress / 100f;
    }

    private int id(String name, String type) {
        return ResourceUtil.getIdentifier(activity, name, type);
    }
}
