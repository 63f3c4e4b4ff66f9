package com.baidu.platformsdk.utils;

import android.net.Uri;

import com.baidu.gamesdk.BDGameSDK;

/** Builds the URLs the platform's web pages open. */
public final class UrlUtil {
    private UrlUtil() {
    }

    /** Adds the game's app id to a web page's URL, so the page knows which game opened it. */
    public static String buildUrl(String url) {
        if (BDGameSDK.getSetting() == null || !url.startsWith("http")) {
            return url;
        }
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("appid", String.valueOf(BDGameSDK.getSetting().getAppID()))
                .build().toString();
    }
}
