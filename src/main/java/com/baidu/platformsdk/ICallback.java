package com.baidu.platformsdk;

/** Answer of an asynchronous request, delivered on the main thread: result code (0 = ok), message and data. */
public interface ICallback<T> {
    void onCallback(int resultCode, String resultDesc, T data);
}
