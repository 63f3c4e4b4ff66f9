package com.soldetix.init.utils;

/** Told when the account has been logged out (status 0) or the game is leaving. */
public interface LogoutCallbackListener {
    void callback(int status);
}
