package com.baidu.platformsdk.utils;

import android.content.Context;

import com.baidu.platformsdk.resource.ResourceUtil;

/** Strings by resource name. */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    /** The string resource called {@code name}; the name itself when there is none. */
    public static String getString(Context context, String name) {
        int id = ResourceUtil.getIdentifier(context, name, "string");
        return id == 0 ? name : context.getString(id);
    }
}
