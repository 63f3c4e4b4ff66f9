/*
 * Stand-in for the Baidu app's SSO service (com.baidu.searchbox, action com.baidu.sso.service.action.SSO),
 * which is not installed where the tests run. A test hands its binder to bindService for that intent.
 */
package com.baidu.sso;

import com.baidu.sso.service.aidl.ISsoCallback;
import com.baidu.sso.service.aidl.ISsoService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInSsoService extends ISsoService.Stub {
    /** The account signed in to the Baidu app, with its Baidu access token (userId null: nobody is signed in). */
    public volatile String userId;
    public volatile String username;
    public volatile String accessToken;
    /** False makes the app hang: it never answers. */
    public volatile boolean answers = true;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<ISsoCallback> callbacks = new CopyOnWriteArrayList<>();

    @Override
    public void registerCallback(ISsoCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void unregisterCallback(ISsoCallback callback) {
        callbacks.remove(callback);
    }

    /** Answers on another thread, as a binder call from the app would arrive. */
    @Override
    public void request(String version) {
        requests.add(version);
        if (!answers) {
            return;
        }
        final String answer = answer();
        new Thread(() -> {
            for (ISsoCallback callback : callbacks) {
                try {
                    callback.onResult(answer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private String answer() {
        JSONObject json = new JSONObject();
        try {
            if (userId == null) {
                json.put("error_code", 1);
                json.put("error_msg", "not signed in");
            } else {
                json.put("userId", userId);
                json.put("username", username);
                json.put("accessToken", accessToken);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
