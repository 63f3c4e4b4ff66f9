package com.cs.master.api;

import android.app.Activity;
import android.os.Bundle;

import com.cs.master.utils.LogUtil;

/** The splash screen's base: onSplashBefore runs first in onCreate, onSplashFinish when the SDK is ready. */
public abstract class CSMasterActivity extends Activity {

    /** Runs before the SDK is set up; a game may show its own splash here. */
    protected void onSplashBefore(Activity activity, Bundle savedInstanceState) {
        LogUtil.i("onSplashBefore " + activity.getClass().getSimpleName());
    }

    /** The SDK is ready: the game goes on to its own activity. */
    protected abstract void onSplashFinish();
}
