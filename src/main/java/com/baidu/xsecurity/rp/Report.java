package com.baidu.xsecurity.rp;

import android.content.Context;
import android.os.Message;

import com.baidu.xsecurity.SecurityUtil;
import com.baidu.xsecurity.m.ReportSender;
import com.baidu.xsecurity.m.ReportManager;

public class Report {
    private static Report instance;

    private Context appContext;

    private Report(Context paramContext) {
        this.appContext = paramContext.getApplicationContext();
    }

    public static synchronized Report getInstance(Context paramContext) {
        if (instance == null) {
            instance = new Report(paramContext);
        }
        return instance;
    }

    public void i(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5) {
        try {
            ReportSender.reportInfo(this.appContext, paramString1, paramString2, paramString3, paramString4, paramString5);
        } catch (Throwable throwable) {
            ReportSender.handleError();
        }
    }

    public void s(String paramString) {
        s(paramString, false);
    }

    public void s(String paramString, boolean paramBoolean) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(paramString);
            SecurityUtil.log();
            if (paramBoolean) {
                // Sent on the manager's thread (what 11), as sr does: a device refuses network access on the UI thread.
                ReportManager.getInstance(this.appContext).handler.obtainMessage(11, paramString).sendToTarget();
            } else {
                ReportSender.sendText(this.appContext, paramString, false);
            }
        } catch (Throwable throwable) {
            ReportSender.handleError();
        }
    }

    public void sr(String paramString) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(paramString);
            SecurityUtil.log();
            ReportManager reportManager = ReportManager.getInstance(this.appContext);
            Message message = new Message();
            message.what = 11;
            message.obj = paramString;
            reportManager.handler.sendMessage(message);
        } catch (Throwable throwable) {
            ReportSender.handleError();
        }
    }

    public void r(boolean paramBoolean) {
        try {
            ReportManager reportManager = ReportManager.getInstance(this.appContext);
            reportManager.reset();
        } catch (Throwable throwable) {
            ReportSender.handleError();
        }
    }

    public void w(String paramString) {
        try {
            ReportSender.writeText(this.appContext, paramString);
        } catch (Throwable throwable) {
            ReportSender.handleError();
        }
    }

    public void n() {
        try {
            ReportManager reportManager = ReportManager.getInstance(this.appContext);
            Message message = new Message();
            message.what = 6;
            reportManager.handler.sendMessage(message);
        } catch (Throwable throwable) {
            ReportSender.handleError();
        }
    }

    public void fr() {
        try {
            ReportManager reportManager = ReportManager.getInstance(this.appContext);
            Message message = new Message();
            message.what = 9;
            reportManager.handler.sendMessage(message);
        } catch (Throwable throwable) {
            ReportSender.handleError();
        }
    }
}
