package com.cs.master.entity;

import java.util.HashMap;
import java.util.Map;

/** The settings read from assets/sdk.properties; errorCode is non-zero when the file could not be read. */
public class CSMasterSDKConfigInfo {
    private int errorCode;
    private final Map<String, String> sdkConfigMap = new HashMap<String, String>();

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public Map<String, String> getSdkConfigMap() {
        return sdkConfigMap;
    }
}
