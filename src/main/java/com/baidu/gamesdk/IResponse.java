/*
 * The single callback shape for SDK results: a code, a text and typed extra data.
 */
package com.baidu.gamesdk;

public interface IResponse<T> {
    void onResponse(int resultCode, String resultDesc, T extraData);
}
