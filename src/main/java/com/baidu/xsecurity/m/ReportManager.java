/*
 * Runs report sending on one background looper per process, created on the first getInstance call.
 * Callers post message codes to the public handler, and ReportHandler turns each into ReportSender
 * flushes or a direct post, so file and network work stays off the caller's thread and runs one
 * message at a time. reset removes pending messages and deletes both record files under the same
 * lock ReportSender uses.
 */
package com.baidu.xsecurity.m;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.File;

/** Runs the reporter's pending work on its own looper. */
public class ReportManager {
    /** Send the queued records now. */
    public static final int MSG_SEND_QUEUE = 6;
    /** Full report: the queued records and the locally written ones. */
    public static final int MSG_FULL_REPORT = 9;
    /** Send the text in {@code obj} now. */
    public static final int MSG_SEND_TEXT = 11;

    /**
     * Created once by getInstance; later calls reuse it whatever context they pass.
     */
    private static ReportManager instance;

    private final Context context;
    public final Handler handler;

    private ReportManager(Context context) {
        // Keeps the application context so the singleton does not hold an activity.
        this.context = context.getApplicationContext();
        // The thread is started and never quit, so its looper serves every later message.
        HandlerThread thread = new HandlerThread("xsecurity-report");
        thread.start();
        this.handler = new ReportHandler(thread.getLooper());
    }

    public static synchronized ReportManager getInstance(Context context) {
        if (instance == null) {
            instance = new ReportManager(context);
        }
        return instance;
    }

    /** Drops every record that is waiting, queued or local. */
    public void reset() {
        // A null token removes every pending message and posted callback, so sends already queued
        // will not run.
        handler.removeCallbacksAndMessages(null);
        // Uses the class lock that append and flush hold, so a file is not deleted while it is
        // being written or read.
        synchronized (ReportSender.class) {
            for (File file : ReportSender.files(context)) {
                file.delete();
            }
        }
    }

    private class ReportHandler extends Handler {
        ReportHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Any failure, including a failed post, is only logged by handleError; the message is
            // not retried.
            try {
                switch (msg.what) {
                    case MSG_SEND_QUEUE:
                        ReportSender.flush(context, ReportSender.QUEUE_FILE);
                        break;
                    case MSG_FULL_REPORT:
                        // Queued records go first; if that post throws, the local records are left
                        // for a later full report.
                        ReportSender.flush(context, ReportSender.QUEUE_FILE);
                        ReportSender.flush(context, ReportSender.LOCAL_FILE);
                        break;
                    case MSG_SEND_TEXT:
                        ReportSender.sendText(context, (String) msg.obj, true);
                        break;
                    default:
                        break;
                }
            } catch (Throwable throwable) {
                ReportSender.handleError();
            }
        }
    }
}
