package com.soldetix.init.utils;

/** Real-name (anti-addiction) answer: status 1 when the account is verified, else 0. */
public interface FcmCallbackListener {
    void callback(int status);
}
