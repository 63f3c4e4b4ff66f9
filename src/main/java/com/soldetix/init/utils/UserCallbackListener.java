/*
 * Single-method callback that receives a UserInfoBean from whoever invokes it.
 */
package com.soldetix.init.utils;

import com.soldetix.init.bean.UserInfoBean;

public interface UserCallbackListener {
    void callback(UserInfoBean userInfoBean);
}
