package com.soldetix.init.bean;

/** A game-server answer: code 0 when the server answered (HTTP 200), returnData its body. */
public class HttpBean {
    private int code;
    private String returnData = "";

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getReturnData() {
        return returnData;
    }

    public void setReturnData(String returnData) {
        this.returnData = returnData;
    }
}
