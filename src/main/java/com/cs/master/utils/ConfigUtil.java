package com.cs.master.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.cs.master.entity.CSMasterSDKConfigInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** Reads assets/sdk.properties, and the channel SDK's server address from the MASTER_SERVER meta-data. */
public class ConfigUtil {
    public static final String CONFIG_FILE = "sdk.properties";
    /** The key of the channel SDK's server address (the MASTER_SERVER meta-data), put besides the keys asked. */
    public static final String MASTER_SERVER = "master_server";

    /**
     * Loads the keys asked and the server address; keys the file and manifest lack stay out of the map. A file that
     * cannot be read gives errorCode -1 and an empty map.
     */
    public static CSMasterSDKConfigInfo loadConfig(Context context, String[] keys) {
        CSMasterSDKConfigInfo configInfo = new CSMasterSDKConfigInfo();
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            LogUtil.e("cannot read " + CONFIG_FILE + ": " + e);
            configInfo.setErrorCode(-1);
            return configInfo;
        }
        for (String key : keys) {
            String value = properties.getProperty(key);
            if (value != null) {
                configInfo.getSdkConfigMap().put(key, value.trim());
            }
        }
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String server = metaData == null ? null : metaData.getString("MASTER_SERVER");
            if (server != null) {
                configInfo.getSdkConfigMap().put(MASTER_SERVER, server.trim());
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("no meta-data: " + e);
        }
        return configInfo;
    }
}
