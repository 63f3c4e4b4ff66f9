/*
 * Keeps one process-wide reporter and forwards its short-named calls to ReportSender and
 * ReportManager, holding only the application context taken from the first caller. Some calls go
 * straight to ReportSender on the caller's thread. Others post a message to the ReportManager
 * handler, whose what code picks one text, the queued items or a full report. Every entry point
 * catches any Throwable and passes it to ReportSender.handleError, so a reporting failure never
 * reaches the caller.
 */
package com.baidu.xsecurity.rp;

import android.content.Context;
import android.os.Message;

import com.baidu.xsecurity.SecurityUtil;
import com.baidu.xsecurity.m.ReportSender;
import com.baidu.xsecurity.m.ReportManager;

public class Report {
    private static Report instance;

    private Context appContext;

    private Report(Context context) {
        // The application context is stored instead of the caller's context, so the singleton does
        // not keep an Activity alive.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Synchronized so that racing threads create only one instance. Once the instance exists, the
     * context passed to later calls is ignored.
     */
    public static synchronized Report getInstance(Context context) {
        if (instance == null) {
            instance = new Report(context);
        }
        return instance;
    }

    public void i(String type, String name, String version, String detail, String extra) {
        try {
            ReportSender.reportInfo(this.appContext, type, name, version, detail, extra);
        } catch (Throwable throwable) {
            ReportSender.handleError();
        }
    }

    public void s(String text) {
        s(text, false);
    }

    /**
     * With now false, ReportSender.sendText runs on the calling thread with its flag set to false.
     * With now true, the text is handed off as a message payload.
     */
    public void s(String text, boolean now) {
        try {
            SecurityUtil.log();
            if (now) {
                // Sent on the manager's thread (what 11), as sr does: a device refuses network access on the UI thread.
                ReportManager.getInstance(this.appContext).handler.obtainMessage(ReportManager.MSG_SEND_TEXT, text).sendToTarget();
            } else {
                ReportSender.sendText(this.appContext, text, false);
            }
        } catch (Throwable throwable) {
            ReportSender.handleError();
        }
    }

    /**
     * Always queues the text on the ReportManager handler, whatever the caller's thread.
     */
    public void sr(String text) {
        try {
            SecurityUtil.log();
            ReportManager reportManager = ReportManager.getInstance(this.appContext);
            Message message = new Message();
            message.what = ReportManager.MSG_SEND_TEXT;
            message.obj = text;
            reportManager.handler.sendMessage(message);
        } catch (Throwable throwable) {
            ReportSender.handleError();
        }
    }

    /**
     * Clears ReportManager state through reset(); the boolean argument is not read in this body.
     */
    public void r(boolean paramBoolean) {
        try {
            ReportManager reportManager = ReportManager.getInstance(this.appContext);
            reportManager.reset();
        } catch (Throwable throwable) {
            ReportSender.handleError();
        }
    }

    public void w(String text) {
        try {
            ReportSender.writeText(this.appContext, text);
        } catch (Throwable throwable) {
            ReportSender.handleError();
        }
    }

    /**
     * Posts MSG_SEND_QUEUE with no payload, so the manager works from what it already holds.
     */
    public void n() {
        try {
            ReportManager reportManager = ReportManager.getInstance(this.appContext);
            Message message = new Message();
            message.what = ReportManager.MSG_SEND_QUEUE;
            reportManager.handler.sendMessage(message);
        } catch (Throwable throwable) {
            ReportSender.handleError();
        }
    }

    /**
     * Posts MSG_FULL_REPORT with no payload; the work runs later on the handler's thread, not
     * during this call.
     */
    public void fr() {
        try {
            ReportManager reportManager = ReportManager.getInstance(this.appContext);
            Message message = new Message();
            message.what = ReportManager.MSG_FULL_REPORT;
            reportManager.handler.sendMessage(message);
        } catch (Throwable throwable) {
            ReportSender.handleError();
        }
    }
}
