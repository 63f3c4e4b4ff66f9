package com.baidu.platformsdk.resource;

import android.content.Context;

/** Looks resources up by name, so the SDK code needs no generated R class. */
public final class ResourceUtil {
    private ResourceUtil() {
    }

    /** The id of the resource {@code name} of {@code type} ("id", "layout", "string", ...), or 0. */
    public static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
