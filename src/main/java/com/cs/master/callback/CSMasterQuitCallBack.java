package com.cs.master.callback;

/** Told when the user has chosen to leave the game. */
public interface CSMasterQuitCallBack {
    void quit();
}
