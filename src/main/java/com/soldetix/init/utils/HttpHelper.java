/*
 * Sends form posts to the game server on one background daemon thread and hands each result to the
 * main thread through mainHandler. Because both the single-thread executor and the handler keep
 * order, callbacks arrive in the order the posts were made. init must run before post: server
 * starts as "", which builds a relative URL that fails with code -1. A new cookie from the server
 * is saved in GdInit.infoBean and in GdInit.sharedPreferences.
 */
package com.soldetix.init.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.soldetix.init.GdInit;
import com.soldetix.init.bean.HttpBean;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Posts to the game server (the GD_SERVER setting) off the main thread and answers on it. */
public class HttpHelper {
    private static HttpHelper instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "gd-http");
            // Daemon, so a queued post does not keep the process alive.
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String server = "";

    /**
     * Synchronized, so two threads calling at once get the same instance.
     */
    public static synchronized HttpHelper getInstance() {
        if (instance == null) {
            instance = new HttpHelper();
        }
        return instance;
    }

    /** Reads the game server's address from the GD_SERVER meta-data. */
    public void init(Context context) {
        Bundle metaData = GdInit.getApplicationMataData(context);
        // Without GD_SERVER the address stays as it was, "" on the first init.
        if (metaData != null && metaData.getString("GD_SERVER") != null) {
            server = metaData.getString("GD_SERVER");
        }
    }

    /** Posts the device data and then data (pairs each led by '&') to server/gd/path; the answer comes on the main thread. */
    public void post(final String path, final String data, final HttpCallbackListener callback) {
        // For example, postData "imei=1" and data "&amount=6" give the body "imei=1&amount=6".
        final String body = GdInit.infoBean.getPostData() + data;
        // Read when post is called, not when the request runs. A post queued behind one that gets
        // a new cookie still sends the old cookie.
        final String cookie = GdInit.infoBean.getCookieStr();
        final String agent = GdInit.infoBean.getAgent();
        // The server address must not end in '/', or the URL gets "//gd/".
        final String url = server + "/gd/" + path;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final HttpBean httpBean = new HttpBean();
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // 10-second limits on connecting and on each read; a timeout ends in code -1.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("User-Agent", agent);
                    if (!"".equals(cookie)) {
                        conn.setRequestProperty("Cookie", cookie);
                    }
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    // Only 200 counts as answered. Any other status becomes the code, and
                    // returnData stays "".
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        String setCookie = conn.getHeaderField("Set-Cookie");
                        if (setCookie != null) {
                            // Keeps only the name=value part before the first ';' and drops
                            // attributes such as Path.
                            String value = setCookie.split(";")[0];
                            GdInit.infoBean.setCookieStr(value);
                            // apply() writes the value under my_cookie_data in the background,
                            // without blocking this thread.
                            GdInit.sharedPreferences.edit().putString("my_cookie_data", value).apply();
                        }
                        ByteArrayOutputStream answer = new ByteArrayOutputStream();
                        try (InputStream in = conn.getInputStream()) {
                            byte[] buffer = new byte[4096];
                            int n;
                            while ((n = in.read(buffer)) > 0) {
                                answer.write(buffer, 0, n);
                            }
                        }
                        httpBean.setCode(0);
                        // Decoded as UTF-8 whatever charset the server names.
                        httpBean.setReturnData(answer.toString("UTF-8"));
                    } else {
                        httpBean.setCode(conn.getResponseCode());
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    // -1 covers any thrown Exception, such as a bad URL, no network or a timeout.
                    httpBean.setCode(-1);
                }
                // Reached after success, an HTTP error or a caught exception, so the callback runs
                // on the main Looper in each of these cases.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.callback(httpBean);
                    }
                });
            }
        });
    }

    /**
     * Null becomes "", and form encoding turns spaces into '+', so "a b" gives "a+b". UTF-8 is a
     * standard charset, so the catch is not expected to run.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
