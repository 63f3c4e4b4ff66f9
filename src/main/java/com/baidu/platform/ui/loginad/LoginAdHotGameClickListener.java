/*
 * Handles a tap on the hot game entry of the login ad dialog. It always dismisses the dialog
 * first; when PlatformState.hotGameUrl is set it records a click event and opens that URL, in the
 * SDK float view if the game service is present, otherwise in BDContainerActivity followed by a
 * hot game broadcast. A null URL does nothing after the dismissal.
 */
package com.baidu.platform.ui.loginad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.platform.PlatformManager;
import com.baidu.platform.floatview.FloatViewHelper;
import com.baidu.platform.ui.BDContainerActivity;
import com.baidu.platform.util.PlatformState;
import com.baidu.platformsdk.utils.StatisticsTracker;

public final class LoginAdHotGameClickListener
implements View.OnClickListener {
    final LoginAdDialog loginAdDialog;
    final Dialog dialog;
    final Activity activity;

    public LoginAdHotGameClickListener(LoginAdDialog loginAdDialog, Dialog dialog, Activity activity) {
        this.loginAdDialog = loginAdDialog;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Dismissal comes first, so the dialog closes even when there is no URL to open.
        this.dialog.dismiss();
        if (PlatformState.hotGameUrl != null) {
            StatisticsTracker.getInstance(this.activity).onEvent("bd_exit_hot");
            if (BDGameSDK.mIService != null) {
                Log.i("GameService", "start showFloatView:" + PlatformState.hotGameUrl);
                try {
                    int orientation;
                    if (!TextUtils.isEmpty(PlatformState.hotGameUrl)) {
                        // Orientation 1 for landscape and 2 otherwise, the same mapping as
                        // LoginAdJsBridge.jumpToH5; an empty URL opens nothing on this path.
                        orientation = PlatformState.landscape ? 1 : 2;
                        BDGameSDK.showFloatView(this.activity, orientation, PlatformState.hotGameUrl, FloatViewHelper.getInstance().getFloatParams());
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else {
                // Function code 10001 selects the page that shows bdp_operate_url, which is added
                // only when the URL is not empty.
                Intent intent = new Intent(this.activity, BDContainerActivity.class);
                intent.putExtra("function_code", 10001);
                if (!TextUtils.isEmpty(PlatformState.hotGameUrl)) {
                    intent.putExtra("bdp_operate_url", PlatformState.hotGameUrl);
                }
                PlatformManager.getInstance().activityLauncher.launch(this.activity, intent);
                // The hot game broadcast is sent only on this container path, not when the float
                // view is used.
                Intent intent2 = new Intent("com.baidu.platform.ACTION_JUMP_HOTGAME");
                this.activity.sendBroadcast(intent2);
            }
        }
    }
}
