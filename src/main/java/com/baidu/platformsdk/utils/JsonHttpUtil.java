package com.baidu.platformsdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** Reading JSON answers. */
public final class JsonHttpUtil {
    private JsonHttpUtil() {
    }

    /** The object in {@code text}, or null when it is empty or not a JSON object. */
    public static JSONObject parse(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The value of {@code key} as a string, or null when the object lacks it. */
    public static String getString(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        return json.optString(key);
    }
}
