/*
 * Checks the real-name step after login, driven by flags on the test server. When the step is on,
 * login opens an auth WebView, and a result posted through its JS bridge finishes the login.
 * Closing that view lets the login pass when auth is optional, and logs the user out with -21 when
 * it is forced. authPage is the shared setup, and submit makes the page's own form post so that
 * the bridge receives a real server answer.
 */
package com.baidu.platformsdk.autologin;

import static testsupport.Servers.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.platform.ui.BDContainerActivity;
import com.baidu.platformsdk.core.SessionManager;
import com.baidu.platformsdk.realnameauth.RealNameAuthView;
import com.baidu.platformsdk.resource.ResourceUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** Real-name auth after login, by the server's config flags. */
public class RealNameAuthTest extends AutoTestBase {
    /**
     * ID number used as the adult case; it is only passed through submit to the server.
     */
    private static final String ADULT = "110101199003070011";
    private BDContainerActivity activity;

    /** Login with real-name auth on opens the auth page. */
    private WebView authPage(boolean force) {
        server.realNameAuthOpen = true;
        server.realNameAuthForce = force;
        init();
        // guest() runs only when nobody is signed in. In cancelPassesUnlessForced the second
        // authPage call still finds the first run's user and goes straight to login().
        if (SessionManager.getInstance().getLoginUser() == null) {
            guest();
        }
        activity = login();
        // The webView lookup runs only once the auth view is on top, so it finds the view inside
        // that page.
        waitFor(() -> top(activity) instanceof RealNameAuthView);
        return activity.findViewById(ResourceUtil.getIdentifier(app, "webView", "id"));
    }

    /** What the H5 page posts; its answer goes to the JS bridge. */
    private String submit(String idNo, String loginMode) throws Exception {
        String form = "accessToken=" + SessionManager.getInstance().getAccessToken() + "&loginMode=" + loginMode
                + "&name=%E5%BC%A0%E4%B8%89&idNo=" + idNo;
        HttpURLConnection conn = (HttpURLConnection) new URL(server.url() + "/realname/submit").openConnection();
        // With output enabled, HttpURLConnection sends a POST with the form as its body. Reading
        // the input stream performs the request and returns the raw reply.
        conn.setDoOutput(true);
        conn.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void notRequiredWhenSwitchedOff() {
        guest();
        login();
        assertEquals(Collections.singletonList(0), answers);
    }

    @Test
    public void verifiedOnTheH5Page() throws Exception {
        WebView web = authPage(false);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.url() + "/realname/h5?accessToken="));
        // links load in the page, and a plain http page shows the loading text as it starts
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, "https://page.example/terms"));
        View loading = activity.findViewById(ResourceUtil.getIdentifier(app, "bdp_web_view_loading", "id"));
        loading.setVisibility(View.GONE);
        client.onPageStarted(web, server.url() + "/realname/h5", null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        RealNameAuthView.JsBridge bridge = (RealNameAuthView.JsBridge) shadowOf(web).getJavascriptInterface("BaiduMobileGameJsBridge");
        // The bridge gets exactly what the server answered, so the toast, authStatus 2 and the 0
        // answer below all follow from that reply.
        bridge.onRealNameAuthResult(submit(ADULT, "0"));
        assertEquals("实名认证: 您已实名认证", ShadowToast.getTextOfLatestToast());
        assertEquals(2, SessionManager.getInstance().getLoginUser().authStatus);
        assertEquals(Collections.singletonList(0), answers);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelPassesUnlessForced() {
        authPage(false);
        activity.findViewById(ResourceUtil.getIdentifier(app, "imgClose", "id")).performClick();
        assertEquals(Collections.singletonList(0), answers);

        // answers keeps every callback result, so it is emptied to make the -21 check see only the
        // forced run.
        answers.clear();
        authPage(true);
        View close = activity.findViewById(ResourceUtil.getIdentifier(app, "imgClose", "id"));
        assertEquals(View.INVISIBLE, close.getVisibility());
        // performClick still runs the listener of an invisible view, so the forced cancel path is
        // driven even though a user could not tap it.
        close.performClick();
        assertEquals("实名认证失败，退出登录", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList(-21), answers);
        assertNull(BDGameSDK.getLoginUid());
    }
}
