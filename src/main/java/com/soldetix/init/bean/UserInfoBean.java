/*
 * Holds the game account after checklogin. The numeric fields are plain ints that start at 0, and
 * the strings start as "", so an unset name or token reads as "" unless a setter was given null.
 */
package com.soldetix.init.bean;

/** The game account after checklogin: status 0 logged in, 1 refused, 2 network or answer error. */
public class UserInfoBean {
    private int status;
    /**
     * An int, so it cannot hold a uid above 2147483647.
     */
    private int uid;
    private String uname = "";
    private String token = "";
    /**
     * Stored as given; nothing here ties it to FcmCallbackListener's 0 or 1.
     */
    private int fcm;
    private int gid;
    /**
     * time, regTime and failTime are stored as given; nothing here converts their units or checks
     * their order.
     */
    private int time;
    private int regTime;
    private int failTime;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getFcm() {
        return fcm;
    }

    public void setFcm(int fcm) {
        this.fcm = fcm;
    }

    public int getGid() {
        return gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getRegTime() {
        return regTime;
    }

    public void setRegTime(int regTime) {
        this.regTime = regTime;
    }

    public int getFailTime() {
        return failTime;
    }

    public void setFailTime(int failTime) {
        this.failTime = failTime;
    }
}
