/*
 * Sets up the game's main screen. onCreate first copies manifest meta-data into GdInit's static
 * fields, then builds a status line and a Login button, then initialises CSMasterSDK and
 * GdSplashActivity with this activity. Each lifecycle callback forwards to CSMasterSDK: onStart
 * and onResume call it after super, while onPause, onStop and onDestroy call it before super.
 * Permission results go to both CSMasterSDK and GdSplashActivity.
 */
package com.example.game;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lib.csmaster.sdk.CSMasterSDK;
import com.soldetix.init.GdInit;
import com.soldetix.init.GdSplashActivity;

/** The example game's main screen: it sets up both SDKs and offers a login button. */
public class ExampleGameActivity extends Activity {
    /**
     * The login callback rewrites this label with the outcome of each login attempt.
     */
    TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GdInit's fields are filled before the button exists and before the SDK calls below. A
        // missing int key reads as 0 and a missing string key as null.
        Bundle meta = GdInit.getApplicationMataData(this);
        GdInit.gameId = meta.getInt("GD_GAME_ID");
        GdInit.topGameId = meta.getInt("GD_TOP_GAME_ID");
        GdInit.channelId = meta.getInt("GD_CHANNEL_ID");
        GdInit.channelName = meta.getString("GD_CHANNEL_NAME");
        GdInit.mainActivity = getClass().getName();
        GdInit.fragmentManager = getFragmentManager();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        status.setText("Example game");
        Button login = new Button(this);
        login.setText("Login");
        // A status of 0 shows the user name and any other status shows the code. For example,
        // status 5 shows "Login failed: 5".
        login.setOnClickListener(v -> GdInit.gameLogin(this, user ->
                status.setText(user.getStatus() == 0 ? "Logged in: " + user.getUname() : "Login failed: " + user.getStatus())));
        layout.addView(status);
        layout.addView(login);
        setContentView(layout);

        // These calls come after setContentView, so the activity's content view already exists
        // when the SDKs receive it.
        CSMasterSDK.getInstance().initGameActivity(this);
        CSMasterSDK.getInstance().onCreate(this);
        GdSplashActivity.onCreate(this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        CSMasterSDK.getInstance().onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CSMasterSDK.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        CSMasterSDK.getInstance().onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        CSMasterSDK.getInstance().onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        CSMasterSDK.getInstance().onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CSMasterSDK.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        GdSplashActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
