package com.baidu.platformsdk.pay.channel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The pay channels the pay centre offers for an order, and the note it shows on the pay page. */
public class ChannelConfig {
    public List<ChannelInfo> channels = new ArrayList<ChannelInfo>();
    public String payInfo;

    public static ChannelConfig parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        ChannelConfig config = new ChannelConfig();
        JSONArray array = json.optJSONArray("channels");
        for (int i = 0; array != null && i < array.length(); i++) {
            config.channels.add(ChannelInfo.parse(array.optJSONObject(i)));
        }
        config.payInfo = json.optString("payInfo");
        return config;
    }
}
