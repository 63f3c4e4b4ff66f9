/*
 * Builds two title-less dialogs over a game activity, the announcement web page and the exit
 * dialog, from layouts and view ids looked up by name. showLoginAd, showExitDialog and closeAll
 * all cast this to LoginAdDialog, so every instance must be that subclass. The announcement's
 * dialog, its activity and its shown flag are kept on the subclass, and the exit dialog is kept in
 * exitDialog. closeAll reads both to dismiss whichever is showing.
 */
package com.baidu.platform.ui.loginad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.gamesdk.OnGameExitListener;
import com.baidu.platform.callback.Callbacks;
import com.baidu.platform.util.PlatformState;
import com.baidu.platformsdk.resource.ResourceUtil;

/** The platform's dialogs over the game: the announcement (login ad) and the exit dialog. */
public abstract class BaseDialogManager {
    /** The exit dialog while it shows. */
    public Dialog exitDialog;

    /**
     * Android only accepts a window feature before content is set, so the no-title request has to
     * come before setContentView.
     */
    static Dialog createDialog(Activity activity, String layout) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ResourceUtil.getIdentifier(activity, layout, "layout"));
        return dialog;
    }

    /**
     * Resolves the id by name in the dialog's own context; the caller casts the result to the view
     * type it expects.
     */
    static View find(Dialog dialog, String id) {
        return dialog.findViewById(ResourceUtil.getIdentifier(dialog.getContext(), id, "id"));
    }

    /** Shows the announcement page at url in a web view with the login-ad JS bridge; dismissing clears the stored announcement. */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void showLoginAd(Activity activity, String url, Callbacks.DismissCallback callback) {
        LoginAdDialog loginAd = (LoginAdDialog) this;
        final Dialog dialog = createDialog(activity, "bdp_dialog_login_ad");
        WebView webView = (WebView) find(dialog, "bdp_login_ad_web");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // Pages loaded in this web view can call the bridge's methods from JavaScript as
        // window.BaiduLoginAdJsBridge.
        webView.addJavascriptInterface(loginAd.new LoginAdJsBridge(activity), "BaiduLoginAdJsBridge");
        find(dialog, "bdp_login_ad_close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new LoginAdDismissListener(loginAd, activity, callback));
        // Recorded before the dialog shows, so closeAll can dismiss it later.
        loginAd.activity = activity;
        loginAd.dialog = dialog;
        loginAd.loginAdShown = true;
        webView.loadUrl(url);
        dialog.show();
    }

    /** Shows the exit dialog: exit calls the game's listener, hot game opens the hot-game page, cancel closes. */
    public void showExitDialog(final Activity activity, final OnGameExitListener listener) {
        final Dialog dialog = createDialog(activity, "bdp_dialog_exit");
        View hotGame = find(dialog, "bdp_exit_hot_game");
        // With no hot-game URL the button is hidden, but it still keeps its click listener.
        hotGame.setVisibility(PlatformState.hotGameUrl != null ? View.VISIBLE : View.GONE);
        hotGame.setOnClickListener(new LoginAdHotGameClickListener((LoginAdDialog) this, dialog, activity));
        find(dialog, "bdp_exit_confirm").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // With a null listener, exit only closes the dialog.
                if (listener != null) {
                    listener.onGameExit();
                }
            }
        });
        find(dialog, "bdp_exit_cancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Kept so closeAll can dismiss it; a second call replaces the reference.
        exitDialog = dialog;
        dialog.show();
    }

    /** Closes whichever of the dialogs shows. */
    public void closeAll() {
        LoginAdDialog loginAd = (LoginAdDialog) this;
        if (loginAd.dialog != null && loginAd.dialog.isShowing()) {
            loginAd.dialog.dismiss();
        }
        // Cleared even if the dialog had already been dismissed, so a second closeAll does
        // nothing.
        loginAd.dialog = null;
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
        exitDialog = null;
    }
}
