package com.baidu.platformsdk.autologin;

import static testsupport.Servers.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.platform.ui.BDContainerActivity;
import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.api.AccountApi;
import com.baidu.platformsdk.core.SessionManager;
import com.baidu.platformsdk.resource.ResourceUtil;
import com.baidu.platformsdk.utils.StatisticsTracker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import testsupport.Servers;

/** B5: the saved account logs in again when the game calls login. */
public class AutoLoginControllerTest extends AutoTestBase {

    /** A named account registered earlier, then an app restart. */
    private void registered() throws Exception {
        List<Object> got = new ArrayList<>();
        AccountApi.register(app, "0", "{\"username\":\"player1\",\"password\":\"5f4dcc3b\"}",
                (ICallback<Object>) (code, desc, data) -> got.add(code));
        waitFor(() -> !got.isEmpty());
        Servers.clearStatic(SessionManager.class, "instance");
    }

    /** Waits until the answer is held back (till one second after the start). */
    private static void awaitHeldResult() {
        waitFor(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    }

    private static void passTime(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void savedGuestLogsInAfterAtLeastOneSecond() throws Exception {
        String guestName = guest().username;
        Servers.clearStatic(SessionManager.class, "instance");
        BDContainerActivity activity = login();
        AutoLoginController page = (AutoLoginController) top(activity);
        assertEquals(guestName, page.accountText.getText().toString());
        assertEquals("游客账号", page.loginTypeText.getText().toString());
        assertEquals("正在登录", page.loggingInText.getText().toString());

        awaitHeldResult();
        passTime(900);
        assertTrue(answers.isEmpty());
        passTime(200);
        assertEquals(Collections.singletonList(0), answers);
        assertTrue(activity.isFinishing());
        assertTrue(StatisticsTracker.getInstance(app).events.contains("autologin_guest_success"));
    }

    @Test
    public void liveSessionFinishesWithoutARequest() {
        guest();
        int tokens = server.tokens.size();
        BDContainerActivity activity = login();
        assertEquals(Collections.singletonList(0), answers);
        assertTrue(activity.isFinishing());
        assertEquals(tokens, server.tokens.size());
    }

    @Test
    public void changeAccountStopsItForThePhoneLogin() throws Exception {
        registered();
        BDContainerActivity activity = login();
        ((AutoLoginController) top(activity)).changeAccountButton.performClick();
        assertTrue(top(activity) instanceof PhoneLoginView);
        Thread.sleep(300);
        passTime(2000);
        assertTrue(answers.toString(), answers.isEmpty());
    }

    @Test
    public void code95AndForbiddenAccountDialogs() throws Exception {
        registered();
        server.accountMessages.put("player1", "账号存在风险，请用手机号登录");
        BDContainerActivity activity = login();
        awaitHeldResult();
        passTime(1000);
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("账号存在风险，请用手机号登录", shadowOf(message).getMessage().toString());
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(top(activity) instanceof PhoneLoginView);

        server.accountMessages.clear();
        server.forbidden.add("player1");
        for (String button : new String[] {"core_confirm_button_a", "core_confirm_button_b"}) {
            activity = login();
            awaitHeldResult();
            passTime(1000);
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView content = dialog.findViewById(ResourceUtil.getIdentifier(app, "core_confirm_content", "id"));
            assertTrue(content.getText().toString().contains("player1"));
            dialog.findViewById(ResourceUtil.getIdentifier(app, button, "id")).performClick();
            assertFalse(dialog.isShowing());
            assertTrue(top(activity) instanceof PhoneLoginView);
        }
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void otherCodesFallBackWithAToast() throws Exception {
        registered();
        server.users.values().iterator().next().password = "changed-elsewhere";
        BDContainerActivity activity = login();
        awaitHeldResult();
        passTime(1000);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(top(activity) instanceof PhoneLoginView);
        assertTrue(answers.isEmpty());

        // A guest goes on offline.
        guest();
        Servers.clearStatic(SessionManager.class, "instance");
        server.stop();
        activity = login();
        awaitHeldResult();
        passTime(1000);
        assertEquals("网络连接失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        passTime(600);
        assertEquals(Collections.singletonList(0), answers);
    }
}
