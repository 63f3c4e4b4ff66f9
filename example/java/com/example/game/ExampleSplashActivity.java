package com.example.game;

import android.content.Intent;

import com.lib.csmaster.sdk.CSMasterSplashActivity;

/** The example game's splash: the channel SDK initialises Baidu, then the game starts. */
public class ExampleSplashActivity extends CSMasterSplashActivity {
    @Override
    protected void onSplashFinish() {
        startActivity(new Intent(this, ExampleGameActivity.class));
        finish();
    }
}
