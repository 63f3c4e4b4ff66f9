package com.cs.master.entity;

/** A failure handed to the game: a code and a message. */
public class CSMasterErrorInfo {
    private int code;
    private String msg;

    public CSMasterErrorInfo(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return code + " " + msg;
    }
}
