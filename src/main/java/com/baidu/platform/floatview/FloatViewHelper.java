/*
 * Manages one float button added to an activity's content view. show, close and setPaused keep the
 * floatButton field and the paused flag in step. Clicking the button opens a menu: user centre,
 * switch account, and for a guest session the bind page. Switching account removes the button,
 * logs out and starts a new login, then reports the outcome to the listener BDGameSDK stored here.
 * BDGameSDK's onPause and onResume drive setPaused.
 */
package com.baidu.platform.floatview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.IResponse;
import com.baidu.platform.ui.FullWebViewActivity;
import com.baidu.platform.util.PlatformState;
import com.baidu.platformsdk.VisitorBindActivity;
import com.baidu.platformsdk.autologin.model.AccountInfo;
import com.baidu.platformsdk.core.SessionManager;
import com.baidu.platformsdk.resource.ResourceUtil;

import java.util.Arrays;

/**
 * The float view: a small button over the game's activity whose menu offers the user centre, switch
 * account and, to a guest, the phone bind page.
 */
public class FloatViewHelper {
    /**
     * One helper per process, created lazily under the class lock.
     */
    private static FloatViewHelper instance;
    /** The button while it is on an activity. */
    public Button floatButton;
    /**
     * Remembered so that a button created later by show starts hidden while the game is paused.
     */
    private boolean paused;
    private IResponse<Void> switchAccountListener;

    public static synchronized FloatViewHelper getInstance() {
        if (instance == null) {
            instance = new FloatViewHelper();
        }
        return instance;
    }

    /** Where the float view sits: top left, over the game's window. */
    public WindowManager.LayoutParams getFloatParams() {
        // The window is WRAP_CONTENT sized and of application type. It is not focusable, so key
        // input stays with the game's window.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }

    public void setSwitchAccountListener(IResponse<Void> listener) {
        this.switchAccountListener = listener;
    }

    public void show(final Activity activity) {
        // Calling again on the same activity only makes the existing button visible instead of
        // adding a second one. A different activity first has the old button removed.
        if (floatButton != null && floatButton.getContext() == activity) {
            floatButton.setVisibility(View.VISIBLE);
            return;
        }
        close();
        Button button = new Button(activity);
        // The identifier is passed to setText as a string resource id.
        button.setText(ResourceUtil.getIdentifier(activity, "bdp_float_view_text", "string"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu(activity);
            }
        });
        // The button is placed in the activity's content frame at the top left.
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        floatButton = button;
        if (paused) {
            button.setVisibility(View.GONE);
        }
    }

    public void close() {
        // Detaches the button only while it is attached. The field is cleared either way, so the
        // next show builds a new button.
        if (floatButton != null && floatButton.getParent() != null) {
            ((ViewGroup) floatButton.getParent()).removeView(floatButton);
        }
        floatButton = null;
    }

    /** Hides the button while the game is paused, and shows it again on resume. */
    public void setPaused(boolean paused) {
        // The flag is stored even when there is no button, so the next button created follows it.
        this.paused = paused;
        if (floatButton != null) {
            floatButton.setVisibility(paused ? View.GONE : View.VISIBLE);
        }
    }

    void showMenu(final Activity activity) {
        // All three labels are built, but copyOf keeps only the first two unless the session user
        // is a guest. A non-guest or a null user therefore sees two items.
        String[] items = {
                activity.getString(ResourceUtil.getIdentifier(activity, "bdp_float_view_user_center", "string")),
                activity.getString(ResourceUtil.getIdentifier(activity, "bdp_float_view_switch_account", "string")),
                activity.getString(ResourceUtil.getIdentifier(activity, "auto_bind_title", "string"))};
        AccountInfo user = SessionManager.getInstance().getLoginUser();
        new AlertDialog.Builder(activity).setItems(Arrays.copyOf(items, user != null && user.guest ? 3 : 2), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 opens the user-centre URL from init's config, passing true when not
                // landscape. Item 1 switches account. Item 2 opens the bind page.
                if (which == 0) {
                    FullWebViewActivity.show(activity, PlatformState.userCenterUrl, !PlatformState.landscape);
                } else if (which == 1) {
                    switchAccount();
                } else {
                    activity.startActivity(new Intent(activity, VisitorBindActivity.class));
                }
            }
        }).show();
    }

    /** Logs out, opens the login pages and answers the switch-account listener: 0 with the new account, -21 logged out. */
    void switchAccount() {
        // The order is: remove the button, end the session, then start a login, which replaces any
        // pending login callback. Any nonzero result reaches the listener as -21, so a cancel's
        // -20 becomes -21.
        close();
        BDGameSDK.logout();
        BDGameSDK.login(new IResponse<Void>() {
            @Override
            public void onResponse(int resultCode, String resultDesc, Void extraData) {
                if (switchAccountListener != null) {
                    switchAccountListener.onResponse(resultCode == 0 ? 0 : BDGameSDK.LOGIN_FAIL, resultDesc, null);
                }
            }
        });
    }
}
