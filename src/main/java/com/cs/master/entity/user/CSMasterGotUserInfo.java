package com.cs.master.entity.user;

/** The logged-in user as the channel SDK's server knows it, with the channel's uid and the user's age. */
public class CSMasterGotUserInfo {
    private String userId;
    private String userName;
    private String token;
    private String channelUid;
    private int age;

    public CSMasterGotUserInfo(String userId, String userName, String token) {
        this.userId = userId;
        this.userName = userName;
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getToken() {
        return token;
    }

    public String getChanenelUid() {
        return channelUid;
    }

    public void setChanenelUid(String channelUid) {
        this.channelUid = channelUid;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }
}
