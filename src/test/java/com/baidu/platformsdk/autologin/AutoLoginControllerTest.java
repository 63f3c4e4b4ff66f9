/*
 * Robolectric tests of AutoLoginController, the page the container shows for a saved account. It
 * shows the account, its type and animated dots, then sends the login after a delay. The tests
 * advance main-looper time with idleFor instead of sleeping. They cover a guest that logs in, a
 * live session that finishes at once, leaving or switching account during the delay, server
 * messages and forbidden-account dialogs, and other failures that fall back to a login page with a
 * toast. Comparing the server's token count before and after shows whether a login request was
 * sent.
 */
package com.baidu.platformsdk.autologin;

import static testsupport.Servers.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.platform.ui.BDContainerActivity;
import com.baidu.platformsdk.api.AccountApi;
import com.baidu.platformsdk.core.SessionManager;
import com.baidu.platformsdk.resource.ResourceUtil;
import com.baidu.platformsdk.utils.StatisticsTracker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import testsupport.Servers;

/** The saved account logs in again when the game calls login. */
public class AutoLoginControllerTest extends AutoTestBase {

    /** A named account registered earlier, then an app restart. */
    private void registered() throws Exception {
        List<Object> got = new ArrayList<>();
        AccountApi.register(app, "0", "{\"username\":\"player1\",\"password\":\"5f4dcc3b\"}",
                (code, desc, data) -> got.add(code));
        waitFor(() -> !got.isEmpty());
        // Clearing SessionManager's singleton drops the in-memory session while the account saved
        // by register stays, so the next login goes through this page.
        Servers.clearStatic(SessionManager.class, "instance");
    }

    /** Lets the 1.5 s delay pass (the login is sent) and waits until its answer is handled. */
    private static void awaitResult(java.util.function.BooleanSupplier handled) {
        passTime(1500);
        waitFor(handled);
    }

    private static void passTime(long ms) {
        // idleFor advances the main looper's clock and runs every task that falls due, so delays
        // pass at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void savedGuestLogsInAfterAtLeastOneSecond() throws Exception {
        String guestName = guest().username;
        // Without this, the live session from guest() would end the login with no request, as the
        // next test shows.
        Servers.clearStatic(SessionManager.class, "instance");
        BDContainerActivity activity = login();
        AutoLoginController page = (AutoLoginController) top(activity);
        // The labels are already filled in when the page opens, before any answer arrives.
        assertEquals(guestName, page.accountText.getText().toString());
        assertEquals("游客账号", page.loginTypeText.getText().toString());
        assertEquals("正在登录", page.loggingInText.getText().toString());

        awaitResult(() -> !answers.isEmpty());
        assertEquals(Collections.singletonList(0), answers);
        assertTrue(activity.isFinishing());
        // The success is also logged as the autologin_guest_success statistics event.
        assertTrue(StatisticsTracker.getInstance(app).events.contains("autologin_guest_success"));
    }

    @Test
    public void liveSessionFinishesWithoutARequest() {
        guest();
        int tokens = server.tokens.size();
        BDContainerActivity activity = login();
        assertEquals(Collections.singletonList(0), answers);
        assertTrue(activity.isFinishing());
        // An unchanged token count proves that no login request reached the server.
        assertEquals(tokens, server.tokens.size());
    }

    @Test
    public void changeAccountInTheDelayOpensTheStoredTypesPageAndSendsNothing() throws Exception {
        registered();
        int tokens = server.tokens.size();
        for (String type : new String[] {"phone", "account"}) {
            // The stored login type decides which page change-account opens: phone gives
            // PhoneLoginView, and account gives UsernameLoginPage.
            app.getSharedPreferences("login_isfirst_PrivacyAgree", Context.MODE_PRIVATE).edit().putString("login_type", type).commit();
            BDContainerActivity activity = login();
            TextView dots = activity.findViewById(ResourceUtil.getIdentifier(app, "txt_now_logining_point", "id"));
            // Waiting for two dots makes sure the page is inside its delay when change-account is
            // clicked.
            waitFor(() -> "..".equals(dots.getText().toString()));
            ((AutoLoginController) top(activity)).changeAccountButton.performClick();
            assertEquals(type.equals("phone") ? PhoneLoginView.class : UsernameLoginPage.class, top(activity).getClass());
            // Lets 2000 ms pass so the delay would have run out. With no answer, no session and no
            // new token, the scheduled login never went out.
            passTime(2000);
        }
        assertTrue(answers.toString(), answers.isEmpty());
        assertEquals(null, SessionManager.getInstance().getLoginUser());
        assertEquals(tokens, server.tokens.size());
    }

    @Test
    public void leavingInTheDelaySendsNothing() throws Exception {
        registered();
        int tokens = server.tokens.size();
        // Goes through the facade so the cancel answer reaches this test's callback.
        BDGameSDK.login((code, desc, data) -> answers.add(code));
        idle();
        ActivityController<BDContainerActivity> activity = Robolectric.buildActivity(BDContainerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        AutoLoginController page = (AutoLoginController) top(activity.get());
        activity.get().onBackPressed();
        activity.pause().stop().destroy(); // as Android does after finish()
        passTime(2000);
        // pendingTask is still null after the delay, so the scheduled login never ran; the game
        // hears only LOGIN_CANCEL.
        assertNull("no login request sent", page.pendingTask);
        assertEquals(Collections.singletonList(BDGameSDK.LOGIN_CANCEL), answers);
        assertEquals(null, SessionManager.getInstance().getLoginUser());
        assertEquals(tokens, server.tokens.size());
    }

    @Test
    public void code95AndForbiddenAccountDialogs() throws Exception {
        registered();
        // A per-account message from the server is shown in an alert, and its positive button
        // opens the phone login page.
        server.accountMessages.put("player1", "账号存在风险，请用手机号登录");
        BDContainerActivity activity = login();
        awaitResult(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("账号存在风险，请用手机号登录", shadowOf(message).getMessage().toString());
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(top(activity) instanceof PhoneLoginView);

        server.accountMessages.clear();
        server.forbidden.add("player1");
        // For a forbidden account, each of the two confirm buttons closes the dialog and opens the
        // phone login page. One of them also starts an ACTION_DIAL intent, which is checked after
        // the loop.
        for (String button : new String[] {"core_confirm_button_a", "core_confirm_button_b"}) {
            // Keeps the previous latest dialog, so the wait can tell when this round's dialog
            // appears.
            Dialog before = ShadowDialog.getLatestDialog();
            activity = login();
            awaitResult(() -> ShadowDialog.getLatestDialog() != before);
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView content = dialog.findViewById(ResourceUtil.getIdentifier(app, "core_confirm_content", "id"));
            assertTrue(content.getText().toString().contains("player1"));
            dialog.findViewById(ResourceUtil.getIdentifier(app, button, "id")).performClick();
            assertFalse(dialog.isShowing());
            assertTrue(top(activity) instanceof PhoneLoginView);
        }
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        // None of these fallbacks answers the game.
        assertTrue(answers.isEmpty());
    }

    @Test
    public void otherCodesFallBackWithAToast() throws Exception {
        registered();
        // Changing the password on the server makes the saved login fail with the
        // wrong-credentials toast and fall back to phone login.
        server.users.values().iterator().next().password = "changed-elsewhere";
        BDContainerActivity activity = login();
        awaitResult(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(top(activity) instanceof PhoneLoginView);
        assertTrue(answers.isEmpty());

        // A guest goes on offline.
        guest();
        Servers.clearStatic(SessionManager.class, "instance");
        // With the server stopped, the guest sees the network-failure toast yet is still logged
        // in: the game gets 0 once 600 ms more have passed.
        server.stop();
        login();
        awaitResult(() -> "网络连接失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        passTime(600);
        assertEquals(Collections.singletonList(0), answers);
    }
}
