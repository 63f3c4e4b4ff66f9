/*
 * Keeps report records as one JSON object per line in two files in the app's private storage, and
 * posts them as a JSON array to the server named by the BDP_SERVER meta-data. reportInfo queues a
 * record and asks ReportManager to send; writeText keeps text locally until a full report;
 * sendText posts at once or queues. File access goes through static synchronized methods, so
 * append, flush and ReportManager.reset share the class lock.
 */
package com.baidu.xsecurity.m;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Keeps report records in the app's private storage and posts them to the report server. */
public class ReportSender {
    private static final String TAG = "xsecurity";
    /** Records waiting for the manager's next send. */
    static final String QUEUE_FILE = "xsec_queue";
    /** Text records kept locally until a full report. */
    static final String LOCAL_FILE = "xsec_local";

    /**
     * The record is written to the queue before the send is asked for, so it survives a send that
     * fails.
     */
    public static void reportInfo(Context context, String type, String name, String version, String detail, String extra) throws JSONException, IOException {
        JSONObject record = new JSONObject();
        record.put("kind", "info").put("type", type).put("name", name).put("version", version).put("detail", detail).put("extra", extra);
        append(context, QUEUE_FILE, record);
        ReportManager.getInstance(context).handler.sendEmptyMessage(ReportManager.MSG_SEND_QUEUE);
    }

    /**
     * With now true the text is posted at once as a one-record array and never written to a file;
     * with false it only joins the queue and waits for the next queue send or full report.
     */
    public static void sendText(Context context, String text, boolean now) throws JSONException, IOException {
        if (now) {
            post(context, new JSONArray().put(textRecord(text)));
        } else {
            append(context, QUEUE_FILE, textRecord(text));
        }
    }

    /**
     * The local file is only posted by a full report.
     */
    public static void writeText(Context context, String text) throws JSONException, IOException {
        append(context, LOCAL_FILE, textRecord(text));
    }

    public static void handleError() {
        Log.w(TAG, "report failed");
    }

    static JSONObject textRecord(String text) throws JSONException {
        // time is milliseconds since the epoch, taken when the record is made.
        return new JSONObject().put("kind", "text").put("text", text).put("time", System.currentTimeMillis());
    }

    static synchronized void append(Context context, String name, JSONObject record) throws IOException {
        // Opened in append mode; the trailing newline keeps records on separate lines, which flush
        // relies on when it parses line by line.
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), name), true)) {
            out.write((record.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Posts the records of a file and empties it; a failed post keeps them. */
    static synchronized void flush(Context context, String name) throws IOException, JSONException {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists()) {
            return;
        }
        JSONArray records = new JSONArray();
        // A line that is not valid JSON throws here, before the post, so the file is kept as it
        // is.
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            // Blank lines are skipped.
            if (!line.isEmpty()) {
                records.put(new JSONObject(line));
            }
        }
        // A file with no records is not posted but is still deleted below.
        if (records.length() > 0) {
            post(context, records);
        }
        // Reached only after a successful post or an empty file, since post throws on failure.
        file.delete();
    }

    /**
     * Lists both paths whether or not the files exist; delete on a missing file just returns
     * false.
     */
    static List<File> files(Context context) {
        List<File> files = new ArrayList<>();
        files.add(new File(context.getFilesDir(), QUEUE_FILE));
        files.add(new File(context.getFilesDir(), LOCAL_FILE));
        return files;
    }

    private static void post(Context context, JSONArray records) throws IOException {
        String server = serverAddress(context);
        // Without BDP_SERVER nothing is sent and the records stay in their file.
        if (server == null) {
            throw new IOException("no report server set");
        }
        // The path is appended to the meta-data value as given, so that value must have no
        // trailing slash to avoid a double slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/xsecurity/report").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(records.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200, including other 2xx codes, counts as failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("report server answered " + connection.getResponseCode());
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String serverAddress(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A missing meta-data bundle or key gives null, which post treats as no server.
            return metaData == null ? null : metaData.getString("BDP_SERVER");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
