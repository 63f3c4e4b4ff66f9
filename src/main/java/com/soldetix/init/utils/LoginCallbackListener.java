/*
 * Single-method callback that receives a LoginInfoBean from whoever invokes it.
 */
package com.soldetix.init.utils;

import com.soldetix.init.bean.LoginInfoBean;

public interface LoginCallbackListener {
    void callback(LoginInfoBean loginInfoBean);
}
