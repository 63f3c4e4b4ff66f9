package com.baidu.platformsdk.pay.channel;

import org.json.JSONObject;

/** One pay channel the pay centre offers, such as AliKuai (Alipay quick pay) or AliFast (Alipay fast pay). */
public class ChannelInfo {
    public String id;
    public String name;
    public String icon;
    public String description;

    public static ChannelInfo parse(JSONObject json) {
        ChannelInfo info = new ChannelInfo();
        info.id = json.optString("id");
        info.name = json.optString("name");
        info.icon = json.optString("icon");
        info.description = json.optString("description");
        return info;
    }
}
