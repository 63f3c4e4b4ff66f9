package com.baidu.platformsdk.autologin;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.platformsdk.utils.DebugLog;
import com.baidu.sso.service.aidl.ISsoCallback;
import com.baidu.sso.service.aidl.ISsoService;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SsoLoginHelper {
    public static String ssoVersion = "0";
    private Context context;
    private Handler handler;
    private SsoListener listener;
    private SsoTimeoutTask timeoutTask;
    private SsoServiceConnection connection;
    private boolean finished;
    boolean active;
    private String appTag;

    final void markFinishedOnUi() {
        if (!finished) {
            finished = true;
        }
    }

    final void markFinished() {
        if (!finished) {
            finished = true;
        }
    }

    final void cleanup() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }

        if (connection != null) {
            try {
                connection.release();
                context.unbindService(connection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            connection = null;
        }
    }

    final class SsoTimeoutTask implements Runnable {
        SsoLoginHelper owner;

        @Override
        public final void run() {
            SsoLoginHelper.class.getSimpleName();
            new StringBuilder("SSO: ").append(owner.appTag).append(", Result: service time out.");
            DebugLog.debug();

            owner.timeoutTask = null;
            if (owner.listener != null) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    owner.markFinishedOnUi();
                } else {
                    owner.handler.post(new SsoLoginFailed(owner));
                }
            }

            if (Looper.myLooper() == Looper.getMainLooper()) {
                owner.cleanup();
            } else {
                owner.handler.post(new SsoCleanupTask(owner));
            }
        }
    }

    final class SsoServiceConnection implements ServiceConnection {
        SsoLoginHelper owner;
        private ISsoService service;
        private ISsoCallback.Stub resultCallback;

        public final void release() {
            if (this.service != null) {
                try {
                    service.unregisterCallback(resultCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            SsoLoginHelper.class.getSimpleName();
            new StringBuilder("SSO: ").append(owner.appTag).append(", service connected.");
            DebugLog.debug();

            this.service = ISsoService.Stub.asInterface(iBinder);

            try {
                if (this.resultCallback == null) {
                    this.resultCallback = owner.new SsoResultCallback();
                }
                service.registerCallback(resultCallback);
                service.request(ssoVersion);
            } catch (Exception e) {
                e.printStackTrace();

                SsoLoginHelper.class.getSimpleName();
                new StringBuilder("SSO: ").append(owner.appTag).append(", service connect exception: ").append(e.getMessage());
                DebugLog.error();

                if (owner.listener != null) {
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        owner.markFinishedOnUi();
                    } else {
                        owner.handler.post(new SsoLoginFailed(owner));
                    }
                }

                if (Looper.myLooper() == Looper.getMainLooper()) {
                    owner.cleanup();
                } else {
                    owner.handler.post(new SsoCleanupTask(owner));
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            SsoLoginHelper.class.getSimpleName();
            new StringBuilder("SSO: ").append(owner.appTag).append(", service disconnected.");
            DebugLog.debug();
            this.service = null;
        }
    }

    final class SsoResultCallback extends ISsoCallback.Stub {
        private SsoResultCallback() {
        }

        @Override
        public final void onResult(String strResult) {
            SsoLoginHelper.class.getSimpleName();
            new StringBuilder("SSO: ").append(appTag).append(", Result:").append(strResult);
            DebugLog.debug();

            if (strResult != null) {
                strResult = strResult.trim();
            }

            if (!TextUtils.isEmpty(strResult)) {
                try {
                    Object object = new JSONTokener(strResult).nextValue();
                    if (object instanceof JSONObject) {
                        JSONObject json = (JSONObject)object;
                        if (!json.has("error_code")) {
                            if(listener != null) {
                                if(Looper.myLooper() == Looper.getMainLooper()) {
                                    markFinished();
                                } else {
                                    handler.post(new SsoLoginSuccess(SsoLoginHelper.this, json));
                                }
                            }

                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                cleanup();
                            } else {
                                handler.post(new SsoCleanupTask(SsoLoginHelper.this));
                            }
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    SsoLoginHelper.class.getSimpleName();
                    new StringBuilder("SSO: ").append(appTag).append(", service connect exception: ").append(e.getMessage());
                    DebugLog.error();
                }
            }

            if(listener != null) {
                if(Looper.myLooper() == Looper.getMainLooper()) {
                    markFinishedOnUi();
                } else {
                    handler.post(new SsoLoginFailed(SsoLoginHelper.this));
                }
            }

            if (Looper.myLooper() == Looper.getMainLooper()) {
                cleanup();
            } else {
                handler.post(new SsoCleanupTask(SsoLoginHelper.this));
            }
        }
    }

    // Reports a failed login on the handler's thread
    private final class SsoLoginFailed implements Runnable {
        private final SsoLoginHelper owner;

        SsoLoginFailed(SsoLoginHelper owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.markFinishedOnUi();
        }
    }

    // Reports a successful login on the handler's thread
    private final class SsoLoginSuccess implements Runnable {
        private final SsoLoginHelper owner;
        private final JSONObject result;

        SsoLoginSuccess(SsoLoginHelper owner, JSONObject result) {
            this.owner = owner;
            this.result = result;
        }

        @Override
        public void run() {
            owner.markFinished();
        }
    }

    private final class SsoCleanupTask implements Runnable {
        private final SsoLoginHelper owner;

        SsoCleanupTask(SsoLoginHelper owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.cleanup();
        }
    }
}
