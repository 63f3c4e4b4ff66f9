/*
 * Checks when records from Report reach the test server and what stays in local files. Each test
 * builds fresh Report and ReportManager singletons. Sending happens on the looper of
 * ReportManager's handler, and runManager idles that looper so posted work has run before
 * server.reports is read. Files under the app's files directory show what is kept locally.
 */
package com.baidu.xsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.baidu.xsecurity.m.ReportManager;
import com.baidu.xsecurity.rp.Report;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.StandInServer;
import testsupport.Servers;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private StandInServer server;
    private Context context;
    private Report report;

    @Before
    public void setUp() throws Exception {
        // Both singletons are cleared so that no queued records or handler from an earlier test
        // carry over.
        Servers.clearStatic(Report.class, "instance");
        Servers.clearStatic(ReportManager.class, "instance");
        server = Servers.start();
        context = RuntimeEnvironment.getApplication();
        report = Report.getInstance(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void runManager() {
        // Runs everything queued on the manager's looper, so sends posted by the calls before it
        // have finished.
        shadowOf(ReportManager.getInstance(context).handler.getLooper()).idle();
    }

    @Test
    public void infoRecordIsSentByTheManager() {
        report.i("app", "game", "1.0", "root", "x");
        runManager();
        assertEquals(1, server.reports.size());
        assertTrue(server.reports.get(0).contains("\"name\":\"game\""));
    }

    @Test
    public void textIsQueuedUntilNowAndSentAtOnceWhenAsked() {
        report.s("later");
        // Text given without the flag must not reach the server yet. The test expects it in the
        // second report, after n() and another runManager.
        assertTrue(server.reports.isEmpty());
        report.s("at once", true);
        runManager();
        assertEquals(1, server.reports.size());
        report.n();
        runManager();
        assertEquals(2, server.reports.size());
        assertTrue(server.reports.get(1).contains("later"));
    }

    @Test
    public void sendReportGoesThroughTheHandler() {
        // While paused, both posts wait in order on the same looper; the assertions expect the sr
        // text to arrive first.
        shadowOf(ReportManager.getInstance(context).handler.getLooper()).pause(); // runs only in runManager()
        report.sr("queued text");
        report.s("at once", true);
        assertTrue(server.reports.isEmpty());
        runManager();
        assertTrue(server.reports.get(0).contains("queued text"));
        assertTrue(server.reports.get(1).contains("at once"));
    }

    @Test
    public void writtenTextStaysLocalUntilFullReport() {
        report.w("local");
        assertTrue(new File(context.getFilesDir(), "xsec_local").exists());
        report.n();
        runManager();
        // The written text is expected only in a report made after fr(), and that report removes
        // the local file.
        assertTrue(server.reports.isEmpty());
        report.fr();
        runManager();
        assertEquals(1, server.reports.size());
        assertFalse(new File(context.getFilesDir(), "xsec_local").exists());
    }

    @Test
    public void resetDropsWaitingRecords() {
        report.s("dropped");
        report.w("dropped too");
        report.r(true);
        report.fr();
        runManager();
        assertTrue(server.reports.isEmpty());
    }

    @Test
    public void failedSendIsSwallowedAndKeepsTheRecords() {
        server.stop();
        report.s("kept");
        report.s("lost", true);
        report.n();
        runManager();
        // The failed send raises nothing into the test, and the queue file is still there
        // afterwards.
        assertTrue(new File(context.getFilesDir(), "xsec_queue").exists());
    }
}
