package com.baidu.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.baidu.gamesdk.BDGameSDKSetting;
import com.baidu.platform.util.PlatformState;

/** Holds what init stores: the game's setting and the application context. */
public class PlatformManager {
    private static PlatformManager instance;
    public Context appContext;
    public BDGameSDKSetting setting;
    public final ActivityLauncher activityLauncher = new ActivityLauncher();

    public static synchronized PlatformManager getInstance() {
        if (instance == null) {
            instance = new PlatformManager();
        }
        return instance;
    }

    public boolean isHorizontalScreen() {
        return PlatformState.landscape;
    }

    /** The Baidu server address: meta-data BDP_SERVER. */
    public static String serverUrl(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString("BDP_SERVER");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Starts the platform's activities, from an activity or (in a new task) from any context. */
    public static class ActivityLauncher {
        public void launch(Context context, Intent intent) {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
