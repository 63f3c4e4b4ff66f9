package com.baidu.platformsdk.autologin;

import com.baidu.platformsdk.autologin.model.AccountInfo;

/** What an auto login sends: the saved account, whether it is a guest, and its name and password. */
public class LoginRequest {
    public AccountInfo account;
    public boolean guest;
    public String username;
    public String password;

    public LoginRequest(AccountInfo account) {
        this.account = account;
        this.guest = account.guest;
        this.username = account.username;
        this.password = account.password;
    }
}
