package com.cs.master.callback;

import com.cs.master.entity.CSMasterErrorInfo;

/** The answer to one of the game's requests (login, pay, account switch, logout). */
public interface CSMasterCallBack<T> {
    void onSuccess(T t);

    void onFailed(CSMasterErrorInfo errorInfo);
}
