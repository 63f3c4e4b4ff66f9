package com.soldetix.init.bean;

/** The channel's login answer: status 0 with the channel's token as data, else a failure. */
public class LoginInfoBean {
    private int status;
    private String data = "";

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
