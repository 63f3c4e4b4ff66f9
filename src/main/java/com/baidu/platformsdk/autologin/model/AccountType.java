package com.baidu.platformsdk.autologin.model;

/** The kind of an account: type 0 = guest, 1 = username, 2 = phone. */
public class AccountType {
    public int type;
    public String id;
    public String code;
}
