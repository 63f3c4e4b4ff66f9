/*
 * Robolectric tests of FullWebViewActivity, built from the intent that FullWebViewActivity.show
 * starts. They cover URL loading, forced portrait orientation, the JS bridge's token and back
 * button, the error page with retry, and the scheme whitelist for opening other apps. setUp clears
 * the session and the facade's setting, so each test starts logged out.
 */
package com.baidu.platform.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.platformsdk.PlatformConfig;
import com.baidu.platformsdk.autologin.model.AccountInfo;
import com.baidu.platformsdk.core.SessionManager;
import com.baidu.platformsdk.resource.ResourceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.Servers;

/** The full-screen web page as FullWebViewActivity.show opens it. */
@RunWith(RobolectricTestRunner.class)
public class FullWebViewActivityTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        Servers.clearStatic(SessionManager.class, "instance");
        Servers.clearStatic(BDGameSDK.class, "setting");
        PlatformConfig.setAllowedSchemes("weixin://#alipays://");
        app = RuntimeEnvironment.getApplication();
    }

    private FullWebViewActivity open(String url) {
        // show only starts the activity. The started intent is taken back from the application and
        // built into a live activity.
        FullWebViewActivity.show(app, url, true);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(FullWebViewActivity.class, intent).setup().get();
    }

    private static View view(FullWebViewActivity page, String id) {
        return page.findViewById(ResourceUtil.getIdentifier(page, id, "id"));
    }

    /** An app on the device that opens links starting with the scheme. */
    private void installAppFor(String scheme) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "open")), info);
    }

    @Test
    public void showsTheUrlPortraitWithTheJsBridgeAndCloses() {
        AccountInfo user = new AccountInfo();
        user.accessToken = "token-1";
        // The session holds token-1, which the bridge hands out only while a page of the opened
        // site is current.
        SessionManager.getInstance().onLogin(app, user);
        FullWebViewActivity page = open("https://page.example/home");
        assertEquals("https://page.example/home", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());

        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // Robolectric's WebView loads nothing, so page starts are reported by hand; the bridge's
        // token answer follows the last started URL.
        client.onPageStarted(page.webView, "https://page.example/home", null);
        // WebJsBridge is an inner class, so it is created on the page instance.
        FullWebViewActivity.WebJsBridge bridge = page.new WebJsBridge();
        assertEquals("token-1", bridge.getAccessToken());
        View back = view(page, "bd_iv_web_back");
        // The back button's visibility changes only after the main looper is idled.
        bridge.showBackButton(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, back.getVisibility());
        // a page of another site gets no token, and back returns from it
        client.shouldOverrideUrlLoading(page.webView, "http://other.example/news");
        client.onPageStarted(page.webView, "http://other.example/news", null);
        assertNull(bridge.getAccessToken());
        // With two history entries, the first back click calls goBack once and keeps the page
        // open; the next click finishes the activity.
        shadowOf(page.webView).pushEntryToHistory("https://page.example/home");
        shadowOf(page.webView).pushEntryToHistory("http://other.example/news");
        back.performClick();
        assertFalse(page.isFinishing());
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        back.performClick();
        assertTrue(page.isFinishing());

        FullWebViewActivity second = open("https://page.example/home");
        // The close button finishes the activity directly.
        view(second, "bd_web_iv_close").performClick();
        assertTrue(second.isFinishing());
    }

    @Test
    public void aLoadErrorShowsTheErrorPageAndRetryReloadsWhenOnline() throws Exception {
        FullWebViewActivity page = open("https://page.example/home");
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // Code -2 is WebViewClient.ERROR_HOST_LOOKUP; it hides the WebView and shows the error
        // layout.
        client.onReceivedError(page.webView, -2, "host lookup", "https://page.example/home");
        assertEquals(View.GONE, page.webView.getVisibility());
        assertEquals(View.VISIBLE, view(page, "bd_layout_net_error").getVisibility());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, retry keeps the error layout and shows the net-check string in
        // the page's own toast TextView instead of reloading.
        shadowOf(cm).setActiveNetworkInfo(null);
        view(page, "bd_btn_retry").performClick();
        assertEquals(View.VISIBLE, view(page, "bd_layout_net_error").getVisibility());
        java.lang.reflect.Field f = FullWebViewActivity.class.getDeclaredField("toastTextView");
        f.setAccessible(true);
        TextView toast = (TextView) f.get(page);
        assertEquals(page.getString(ResourceUtil.getIdentifier(page, "bdp_float_view_net_check", "string")), toast.getText().toString());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Loads about:blank first, so seeing the original URL afterwards proves that retry
        // reloaded it.
        page.webView.loadUrl("about:blank");
        view(page, "bd_btn_retry").performClick();
        assertFalse(page.netError);
        assertEquals(View.GONE, view(page, "bd_layout_net_error").getVisibility());
        assertEquals("https://page.example/home", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void onlyWhitelistedSchemesOpenAnotherApp() {
        FullWebViewActivity page = open("https://page.example/home");
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        installAppFor("weixin://");
        installAppFor("evil://");

        assertFalse(client.shouldOverrideUrlLoading(page.webView, "evil://open"));
        assertNull(shadowOf(page).getNextStartedActivity());
        // A whitelisted scheme with a handler is consumed (true) and started with the URL as the
        // intent data.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "weixin://open"));
        assertEquals("weixin://open", shadowOf(page).getNextStartedActivity().getDataString());

        // A scheme that no app handles is still consumed, and once the looper runs the
        // open-app-failed toast is shown.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "nosuchapp://open"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getString(ResourceUtil.getIdentifier(page, "bdp_toast_open_app_failed", "string")),
                ShadowToast.getTextOfLatestToast());

        // An https link is consumed and loaded by the activity itself, with the current page sent
        // as the Referer header.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "https://page.example/next"));
        assertEquals("https://page.example/next", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals("https://page.example/home", shadowOf(page.webView).getLastAdditionalHttpHeaders().get("Referer"));
    }
}
