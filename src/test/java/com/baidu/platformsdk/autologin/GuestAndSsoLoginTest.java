/*
 * Covers guest login and SSO login. Before each test a StandInSsoService is bound to
 * SsoLoginHelper's action and package, so the SDK's SSO bind reaches it. Each test sets the sso
 * fields to choose the account it returns, and sso.requests records what the SDK asked for. Tests
 * then drive BDGameSDK.login and check the codes in answers, the logged-in uid, and whether the
 * login pages were started instead.
 */
package com.baidu.platformsdk.autologin;

import static testsupport.Servers.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.platform.ui.BDContainerActivity;
import com.baidu.platformsdk.autologin.model.AccountInfo;
import com.baidu.platformsdk.core.BackgroundExecutor;
import com.baidu.platformsdk.core.SessionManager;
import com.baidu.sso.StandInSsoService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Collections;

import standin.StandInServer;

/** Guest login on the device, and SSO login through the Baidu app's service. */
public class GuestAndSsoLoginTest extends AutoTestBase {
    private final StandInSsoService sso = new StandInSsoService();

    @Before
    public void installBaiduApp() {
        // Maps the SSO intent to the sso object, so binding to SSO_ACTION in SSO_PACKAGE yields
        // this service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SsoLoginHelper.SSO_ACTION).setPackage(SsoLoginHelper.SSO_PACKAGE),
                new ComponentName(SsoLoginHelper.SSO_PACKAGE, "SsoService"), sso);
    }

    @Test
    public void guestIsCreatedOnceAndReused() {
        GuestLoginHelper.loginAsGuest(app);
        AccountInfo guest = SessionManager.getInstance().getLoginUser();
        assertTrue(guest.guest);
        // The guest made on the device is registered with the server in the background.
        waitFor(() -> !BackgroundExecutor.hasPending(app, BackgroundExecutor.pendingKey));
        // The server's record of the same userId must also be a guest.
        assertTrue(server.users.get(guest.userId).guest);

        // A second guest login must reuse the saved guest: the same userId in the session and in
        // the stored AccountInfo, and still one user on the server.
        GuestLoginHelper.loginAsGuest(app);
        assertEquals(guest.userId, SessionManager.getInstance().getLoginUser().userId);
        assertEquals(guest.userId, AccountInfo.load(app).userId);
        assertEquals(1, server.users.size());
    }

    @Test
    public void ssoLogsInWithTheBaiduAppsAccount() {
        sso.userId = "42";
        sso.username = "baidu_user";
        sso.accessToken = "baidu-token";
        BDGameSDK.login((code, desc, data) -> answers.add(code));
        waitFor(() -> !answers.isEmpty());
        // Exactly one code 0 and no started activity show that SSO alone completed the login.
        assertEquals(Collections.singletonList(0), answers);
        assertEquals("42", BDGameSDK.getLoginUid());
        // The SDK sends its ssoVersion once per login request.
        assertEquals(Collections.singletonList(SsoLoginHelper.ssoVersion), sso.requests);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void ssoGoesThroughForcedRealName() {
        server.realNameAuthForce = true;
        // The real-name flags are read at init, so the SDK is inited again after setting one.
        init();
        sso.userId = "42";
        sso.accessToken = "token-the-server-does-not-know";
        BDGameSDK.login((code, desc, data) -> answers.add(code));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The game gets no answer while the page is pending. Once the container is set up, the
        // login ends with code -21 and no uid.
        assertTrue(answers.isEmpty());
        Robolectric.buildActivity(BDContainerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        waitFor(() -> !answers.isEmpty());
        assertEquals(Collections.singletonList(-21), answers);
        assertNull(BDGameSDK.getLoginUid());
    }

    @Test
    public void ssoOfAVerifiedPlayerKeepsTheRealNameState() {
        server.realNameAuthOpen = true;
        init();
        StandInServer.User user = new StandInServer.User();
        user.userId = sso.userId = "42";
        server.tokens.put(sso.accessToken = "baidu-token", user);
        // A real-name record for user 42 with the flag open. The page opened after SSO lets the
        // login finish with code 0, and the session keeps authStatus 2.
        server.realNames.put("42", new String[]{"张三", "110101199003070011", "0"});
        BDGameSDK.login((code, desc, data) -> answers.add(code));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Robolectric.buildActivity(BDContainerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        waitFor(() -> !answers.isEmpty());
        assertEquals(Collections.singletonList(0), answers);
        assertEquals(2, SessionManager.getInstance().getLoginUser().authStatus);
    }

    @Test
    public void ssoFailureOpensTheLoginPages() {
        // With the sso fields left unset, the login falls back to starting BDContainerActivity,
        // and the game gets no callback yet.
        BDGameSDK.login((code, desc, data) -> answers.add(code));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(BDContainerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void ssoTimeoutOpensTheLoginPages() {
        // The service records the request but never answers. Nothing is started until the main
        // looper's clock moves on by SSO_TIMEOUT.
        sso.answers = false;
        BDGameSDK.login((code, desc, data) -> answers.add(code));
        idle();
        assertEquals(1, sso.requests.size());
        assertNull(shadowOf(app).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SsoLoginHelper.SSO_TIMEOUT));
        assertEquals(BDContainerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
