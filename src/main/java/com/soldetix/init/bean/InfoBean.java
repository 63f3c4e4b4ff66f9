/*
 * Holds the device data and the game server's session cookie in one object that HttpHelper reads
 * through GdInit.infoBean. Each post sends postData, cookieStr and agent from it, and a Set-Cookie
 * answer writes cookieStr back. String fields start as "" rather than null, so they can be joined
 * into a post without null checks.
 */
package com.soldetix.init.bean;

import android.util.DisplayMetrics;

/** The device data sent with every game-server post, and the server's cookie. */
public class InfoBean {
    /**
     * Holds only the part of Set-Cookie before the first ';'. While it is "", HttpHelper sends no
     * Cookie header.
     */
    private String cookieStr = "";
    private String imeiId = "";
    private String macAddr = "";
    private String androidId = "";
    private String agent = "";
    private int ori;
    /**
     * Starts at -1, unlike ori which starts at 0.
     */
    private int phoneType = -1;
    /**
     * Null until set; no default is created.
     */
    private DisplayMetrics metrics;
    /**
     * Starts every post body. A bean's toString pairs, each led by '&', are appended directly
     * after it.
     */
    private String postData = "";

    public String getCookieStr() {
        return cookieStr;
    }

    public void setCookieStr(String cookieStr) {
        this.cookieStr = cookieStr;
    }

    public String getImeiId() {
        return imeiId;
    }

    public void setImeiId(String imeiId) {
        this.imeiId = imeiId;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public int getOri() {
        return ori;
    }

    public void setOri(int ori) {
        this.ori = ori;
    }

    public int getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(int phoneType) {
        this.phoneType = phoneType;
    }

    public DisplayMetrics getMetrics() {
        return metrics;
    }

    public void setMetrics(DisplayMetrics metrics) {
        this.metrics = metrics;
    }

    public String getPostData() {
        return postData;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }
}
