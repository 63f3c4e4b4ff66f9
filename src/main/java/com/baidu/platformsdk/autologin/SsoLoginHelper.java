/*
 * Asks an external app's SSO service over AIDL for login data and reports exactly one outcome to
 * an SsoListener. start posts a 5-second timeout on a main-looper handler and then binds the
 * service. When connected, the service gets a result callback and a request carrying ssoVersion,
 * and the reply is parsed as JSON. Bind failure, service errors, a bad reply and the timeout all
 * end in markFinishedOnUi, and a good reply ends in markFinished; the finished flag lets only the
 * first through. Each path then runs cleanup, which removes the timeout and unbinds, and work that
 * arrives off the main thread is posted to the handler first.
 */
package com.baidu.platformsdk.autologin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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
    /**
     * Static, so every instance sends the same value in its request.
     */
    public static String ssoVersion = "0";
    private Context context;
    private Handler handler;
    private SsoListener listener;
    private SsoTimeoutTask timeoutTask;
    private SsoServiceConnection connection;
    /**
     * Set by the first outcome; later outcomes are dropped.
     */
    private boolean finished;
    boolean active;
    private String appTag;

    /** The Baidu app and the action of its SSO service. */
    public static final String SSO_PACKAGE = "com.baidu.searchbox";
    public static final String SSO_ACTION = "com.baidu.sso.service.action.SSO";
    /** How long the service may take before the login goes on without it. */
    public static final long SSO_TIMEOUT = 5000L;

    /**
     * The listener may be null, in which case outcomes are not delivered at all.
     */
    public SsoLoginHelper(Context context, String appTag, SsoListener listener) {
        this.context = context;
        this.appTag = appTag;
        this.listener = listener;
    }

    /**
     * Binds the Baidu app's SSO service and posts the timeout. The listener hears once, on the main
     * thread: success, or failure when the app is missing, fails or does not answer in time.
     */
    public final void start() {
        // A main-looper handler, so posted outcome and cleanup tasks run on the main thread
        // whatever thread start is called from.
        handler = new Handler(Looper.getMainLooper());
        timeoutTask = new SsoTimeoutTask();
        timeoutTask.owner = this;
        // The timeout is posted before binding, so a service that never connects still ends the
        // attempt.
        handler.postDelayed(timeoutTask, SSO_TIMEOUT);
        connection = new SsoServiceConnection();
        connection.owner = this;
        Intent intent = new Intent(SSO_ACTION);
        intent.setPackage(SSO_PACKAGE);
        boolean bound;
        try {
            // A thrown exception is treated the same as bindService returning false.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            bound = false;
        }
        // A failed bind reports failure at once instead of waiting for the timeout.
        if (!bound) {
            markFinishedOnUi();
            cleanup();
        }
    }

    /**
     * Reports failure once, on whatever thread calls it; callers on other threads post it to the
     * handler instead.
     */
    final void markFinishedOnUi() {
        if (!finished) {
            finished = true;
            if (listener != null) {
                listener.onFailed();
            }
        }
    }

    final void markFinished(JSONObject result) {
        if (!finished) {
            finished = true;
            if (listener != null) {
                listener.onSuccess(result);
            }
        }
    }

    /**
     * Each part is nulled after it is released, so calling cleanup a second time does nothing.
     */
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
            DebugLog.debug();

            // Cleared first so that cleanup does not try to remove a task that is already running.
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

    /**
     * Holds the service while it is connected and owns the result callback that is registered with
     * it.
     */
    final class SsoServiceConnection implements ServiceConnection {
        SsoLoginHelper owner;
        private ISsoService service;
        private ISsoCallback.Stub resultCallback;

        /**
         * Unregisters only while a service is held; errors from the remote call are printed and
         * ignored.
         */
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
            DebugLog.debug();

            this.service = ISsoService.Stub.asInterface(iBinder);

            try {
                // The callback is created once and reused if the service connects again.
                if (this.resultCallback == null) {
                    this.resultCallback = owner.new SsoResultCallback();
                }
                service.registerCallback(resultCallback);
                service.request(ssoVersion);
            } catch (Exception e) {
                e.printStackTrace();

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
            DebugLog.debug();
            // With the service cleared, release skips unregistering.
            this.service = null;
        }
    }

    /**
     * A reply counts as success only if it is a JSON object without error_code. Null, blank text,
     * an array, {"error_code":1} or a parse error all lead to failure.
     */
    final class SsoResultCallback extends ISsoCallback.Stub {
        private SsoResultCallback() {
        }

        @Override
        public final void onResult(String strResult) {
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
                                    markFinished(json);
                                } else {
                                    handler.post(new SsoLoginSuccess(SsoLoginHelper.this, json));
                                }
                            }

                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                cleanup();
                            } else {
                                handler.post(new SsoCleanupTask(SsoLoginHelper.this));
                            }
                            // Returning here keeps a successful reply from falling through to the
                            // failure path.
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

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
            owner.markFinished(result);
        }
    }

    /**
     * Runs cleanup on the handler's thread for callers that are not on the main thread.
     */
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
