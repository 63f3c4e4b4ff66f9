/*
 * Shows a web page full screen with a close button, a back button that walks page history, a
 * loading indicator and a network error panel with a retry button. show() packs the URL and a
 * portrait flag into an Intent; onCreate reads them, wires the views, settings and clients, then
 * loads the URL. The WebViewClient records each started page in pageUrl, arms an 8 second timer
 * that brings up the error panel if the page has not finished, and routes link clicks by scheme.
 * Page scripts reach the activity through WebJsBridge, whose view changes go through the handler's
 * message codes so they run on the main thread.
 */
package com.baidu.platform.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.platformsdk.BaseActivity;
import com.baidu.platformsdk.PlatformConfig;
import com.baidu.platformsdk.config.GlobalConfig;
import com.baidu.platformsdk.page.PageHost;
import com.baidu.platformsdk.resource.ResourceUtil;
import com.baidu.platformsdk.stat.StatEvent;
import com.baidu.platformsdk.stat.StatReporter;
import com.baidu.platformsdk.utils.DeviceUtil;
import com.baidu.platformsdk.utils.ScreenUtil;
import com.baidu.platformsdk.utils.StatisticsTracker;
import com.baidu.platformsdk.utils.UrlUtil;
import com.baidu.platformsdk.utils.WindowUtil;

import java.util.HashMap;
import java.util.Map;

@SuppressLint(value = {"NewApi"})
public class FullWebViewActivity extends BaseActivity
implements View.OnClickListener {
    View loadingView;
    private ImageView backButton;
    Context activityContext;
    private ImageView closeButton;
    private String url = null;
    WebView webView;
    String failingUrl = null;
    // The page the web view shows now, set as each page starts
    volatile String pageUrl = null;
    View netErrorLayout = null;
    boolean netError = false;
    private Button retryButton;
    private LayoutInflater layoutInflater;
    private View toastView;
    private TextView toastTextView;
    // 1: show the back button, 0: hide it, 2: show the network error page
    Handler handler = new Handler(){

        @Override
        public final void handleMessage(Message message) {
            if (message.what == 1 && FullWebViewActivity.this.backButton != null) {
                FullWebViewActivity.this.backButton.setVisibility(View.VISIBLE);
            } else if (message.what == 0 && FullWebViewActivity.this.backButton != null) {
                FullWebViewActivity.this.backButton.setVisibility(View.INVISIBLE);
            } else if (message.what == 2) {
                // Code 2 hides the web view and drops its cache, and shows the error panel only if
                // it is not already visible.
                if (FullWebViewActivity.this.webView != null) {
                    FullWebViewActivity.this.webView.clearCache(true);
                    FullWebViewActivity.this.webView.setVisibility(View.GONE);
                }
                if (FullWebViewActivity.this.netErrorLayout != null && FullWebViewActivity.this.netErrorLayout.getVisibility() != View.VISIBLE) {
                    FullWebViewActivity.this.netErrorLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    // Opens without asking for portrait, so the activity keeps whatever orientation the window
    // gets.
    public static void show(Context context, String url) {
        FullWebViewActivity.show(context, url, false);
    }

    // A null url adds no extra, so onCreate leaves url null. FLAG_ACTIVITY_NEW_TASK lets callers
    // pass a context that is not an activity.
    public static void show(Context context, String url, boolean portrait) {
        Intent intent = new Intent(context, FullWebViewActivity.class);
        if (url != null) {
            intent.putExtra("URL", UrlUtil.buildUrl(url));
        }
        intent.putExtra("PORTRAIT", portrait);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public PageHost getViewControllerManager() {
        return null;
    }

    @Override
    public void onClick(View view) {
        if (view == this.closeButton) {
            this.finish();
        } else if (view == this.backButton && !this.webView.canGoBack()) {
            this.finish();
        } else if (view == this.backButton) {
            this.webView.goBack();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        ScreenUtil.update(this.getBaseContext());
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String string = this.getIntent().getStringExtra("URL");
        if (!TextUtils.isEmpty(string)) {
            this.url = string;
        }
        // Portrait is requested only when asked for, and is skipped on API 26 for translucent or
        // floating windows, where that platform release rejects an orientation request.
        if (this.getIntent().getBooleanExtra("PORTRAIT", false) && (Build.VERSION.SDK_INT != 26 || !DeviceUtil.isTranslucentOrFloating(this))) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Sets system UI flags on the decor view, one set for API 21 and up and another for 16 to
        // 20; older releases get none.
        if (Build.VERSION.SDK_INT >= 16) {
            if (Build.VERSION.SDK_INT >= 21) {
                this.getWindow().getDecorView().setSystemUiVisibility(5894);
            } else {
                this.getWindow().getDecorView().setSystemUiVisibility(4);
            }
        }
        // Resources are looked up by name at run time through ResourceUtil rather than through
        // generated ids.
        this.getWindow().setBackgroundDrawableResource(ResourceUtil.getIdentifier(this.getBaseContext(), "bdp_transparent", "color"));
        this.setContentView(ResourceUtil.getIdentifier(this.getBaseContext(), "bd_fullweb", "layout"));
        WindowUtil.setup(this);
        this.layoutInflater = LayoutInflater.from(this);
        this.activityContext = this;
        this.closeButton = (ImageView)this.findViewById(ResourceUtil.getIdentifier(this, "bd_web_iv_close", "id"));
        this.backButton = (ImageView)this.findViewById(ResourceUtil.getIdentifier(this, "bd_iv_web_back", "id"));
        this.loadingView = this.findViewById(ResourceUtil.getIdentifier(this.activityContext, "float_web_view_loading", "id"));
        this.toastView = this.layoutInflater.inflate(ResourceUtil.getIdentifier(this, "bd_floatview_custom_toast", "layout"), null);
        this.toastTextView = (TextView)this.toastView.findViewById(ResourceUtil.getIdentifier(this, "textView", "id"));
        // The toast view is laid over the content, centered; the retry button shows it when the
        // device is still offline.
        this.addContentView(this.toastView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        this.netErrorLayout = (LinearLayout)this.findViewById(ResourceUtil.getIdentifier(this, "bd_layout_net_error", "id"));
        this.retryButton = (Button)this.findViewById(ResourceUtil.getIdentifier(this, "bd_btn_retry", "id"));
        this.retryButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // With a network, the retry clears the error state and reloads the URL the
                // activity was opened with, not failingUrl or pageUrl.
                if (DeviceUtil.isNetworkAvailable(FullWebViewActivity.this.getApplicationContext())) {
                    FullWebViewActivity.this.netError = false;
                    if (FullWebViewActivity.this.netErrorLayout != null) {
                        FullWebViewActivity.this.netErrorLayout.setVisibility(View.GONE);
                    }
                    if (FullWebViewActivity.this.webView != null) {
                        FullWebViewActivity.this.webView.clearCache(true);
                    }
                    FullWebViewActivity.this.webView.loadUrl(FullWebViewActivity.this.url);
                    return;
                }
                // Offline, the message stays on screen for 2000 ms and is then hidden by the
                // delayed runnable.
                String string = FullWebViewActivity.this.getString(ResourceUtil.getIdentifier(FullWebViewActivity.this.getApplicationContext(), "bdp_float_view_net_check", "string"));
                if (FullWebViewActivity.this.toastTextView != null) {
                    FullWebViewActivity.this.toastTextView.setText(string);
                }
                FullWebViewActivity.this.toastView.setVisibility(View.VISIBLE);
                Handler handler = new Handler();
                Runnable runnable = new Runnable(){

                    @Override
                    public void run() {
                        if (FullWebViewActivity.this.toastTextView != null) {
                            FullWebViewActivity.this.toastView.setVisibility(View.GONE);
                        }
                    }
                };
                handler.postDelayed(runnable, 2000L);
            }
        });
        this.webView = (WebView)this.findViewById(ResourceUtil.getIdentifier(this, "float_web_view", "id"));
        WebSettings webSettings = this.webView.getSettings();
        // JavaScript must be on for the bridge added below to be callable from page scripts.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setTextZoom(100);
        WebJsBridge webJsBridge = new WebJsBridge();
        // Exposes WebJsBridge to page scripts under this name.
        this.webView.addJavascriptInterface(webJsBridge, "BaiduMobileGameJsBridge");
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView webView, int progress) {
                super.onProgressChanged(webView, progress);
                // Progress 100 hides the loading view and anything below 45 shows it; values from
                // 45 to 99 leave it as is, e.g. 30 shows, 60 keeps, 100 hides.
                if (progress == 100) {
                    FullWebViewActivity.this.loadingView.setVisibility(View.GONE);
                    return;
                }
                if (progress < 45) {
                    FullWebViewActivity.this.loadingView.setVisibility(View.VISIBLE);
                }
            }
        });
        this.webView.setWebViewClient(new WebViewClient(){
            // One flag for this client, shared by onPageStarted, onPageFinished and the timer, so
            // each page start resets it.
            boolean pageFinished = false;

            @Override
            public final void onPageFinished(WebView webView, String string) {
                super.onPageFinished(webView, string);
                this.pageFinished = true;
                webView.getTitle();
            }

            @Override
            public final void onPageStarted(WebView webView, String string, Bitmap bitmap) {
                CookieManager.getInstance().getCookie(string);
                // Set before anything else so getAccessToken, which runs on the script thread and
                // reads this volatile field, checks the page now loading.
                FullWebViewActivity.this.pageUrl = string;
                super.onPageStarted(webView, string, bitmap);
                StatReporter.report(FullWebViewActivity.this.activityContext, StatEvent.create(76));
                this.pageFinished = false;
                // The timer reads the flag when it fires after 8000 ms, so it sees whichever page
                // last started or finished; unfinished means code 2 and the error panel.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){

                    @Override
                    public void run() {
                        if (!pageFinished) {
                            FullWebViewActivity.this.handler.sendEmptyMessage(2);
                        }
                    }
                }, 8000L);
            }

            @Override
            public final void onReceivedError(WebView webView, int n, String string, String string2) {
                // Only failures of http or https URLs switch to the error panel; a failure on
                // another scheme leaves the page as it is.
                FullWebViewActivity.this.failingUrl = string2;
                if (FullWebViewActivity.this.failingUrl.startsWith("http") || FullWebViewActivity.this.failingUrl.startsWith("https")) {
                    FullWebViewActivity.this.netError = true;
                    if (FullWebViewActivity.this.webView != null) {
                        FullWebViewActivity.this.webView.clearCache(true);
                    }
                    webView.setVisibility(View.GONE);
                    if (FullWebViewActivity.this.netErrorLayout != null && FullWebViewActivity.this.netErrorLayout.getVisibility() != View.VISIBLE) {
                        FullWebViewActivity.this.netErrorLayout.setVisibility(View.VISIBLE);
                    }
                    super.onReceivedError(webView, n, string, string2);
                }
            }

            @Override
            public final void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String string, String string2) {
                // Asks the handler to reuse credentials the web view has already stored for this
                // host.
                httpAuthHandler.useHttpAuthUsernamePassword();
                super.onReceivedHttpAuthRequest(webView, httpAuthHandler, string, string2);
            }

            @Override
            @SuppressLint(value={"NewApi"})
            public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Any certificate error cancels the load.
                if (sslErrorHandler != null) {
                    sslErrorHandler.cancel();
                }
            }

            @Override
            public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Non-http URLs are handed to other apps as ACTION_VIEW intents; http and https
                // URLs are loaded here with extra headers below.
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // When no app can take the intent, a toast is posted to the view's thread
                        // and true stops the web view from loading the URL itself.
                        if (intent.resolveActivity(FullWebViewActivity.this.getPackageManager()) == null) {
                            webView.post(new Runnable(){

                                @Override
                                public void run() {
                                    Toast.makeText(FullWebViewActivity.this.activityContext, FullWebViewActivity.this.getString(ResourceUtil.getIdentifier(FullWebViewActivity.this.activityContext, "bdp_toast_open_app_failed", "string")), Toast.LENGTH_SHORT).show();
                                }
                            });
                            return true;
                        }
                        PlatformConfig.getInstance();
                        Context context = FullWebViewActivity.this.activityContext;
                        // Only URLs starting with an entry of this '#'-separated list may open another app
                        String allowedSchemes = PlatformConfig.getAllowedSchemes();
                        if (TextUtils.isEmpty(allowedSchemes)) return false;
                        String[] schemes = allowedSchemes.split("#");
                        if (schemes == null || schemes.length <= 0) return false;
                        int i = 0;
                        while (i < schemes.length) {
                            if (!TextUtils.isEmpty(schemes[i]) && url.startsWith(schemes[i])) {
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                FullWebViewActivity.this.activityContext.startActivity(intent);
                                return true;
                            }
                            ++i;
                        }
                        return false;
                    }
                    catch (Exception exception) {
                        // Any failure, such as a malformed URL, falls back to letting the web view
                        // handle it.
                        return false;
                    }
                }
                // The page being left goes out as Referer and gray mode adds a Gray header; true
                // is returned because the load is done here.
                Map<String, String> hashMap = new HashMap<>();
                hashMap.put("Referer", webView.getUrl());
                if (GlobalConfig.Holder.INSTANCE.grayMode) {
                    hashMap.put("Gray", "1");
                }
                webView.loadUrl(url, hashMap);
                return true;
            }

        });
        this.closeButton.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        // Loads the URL read from the intent, which stays null when none was passed.
        this.webView.loadUrl(this.url);
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Zero resources turn off the open animation.
        this.overridePendingTransition(0, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.isFinishing()) {
            // The web view is destroyed only when the activity is finishing, so a plain pause
            // keeps the page.
            this.webView.destroy();
        }
    }

    // Methods here run on the web view's script thread, not the main thread, so view changes are
    // sent to the handler instead of made directly.
    public final class WebJsBridge {

        @JavascriptInterface
        public final String getAccessToken() {
            // Only pages of the site this web view was opened on get the user's token
            if (pageUrl == null || !TextUtils.equals(Uri.parse(pageUrl).getHost(), Uri.parse(url).getHost())) {
                return null;
            }
            return BDGameSDK.getLoginAccessToken();
        }

        @JavascriptInterface
        public final String getSDKVersion() {
            return "1.0.2.2";
        }

        @JavascriptInterface
        public final boolean isGrayMode() {
            return GlobalConfig.Holder.INSTANCE.grayMode;
        }

        @JavascriptInterface
        public final void onNetError(final String url) {
            FullWebViewActivity.this.failingUrl = url;
            // Same http check as onReceivedError; code 2 shows the error panel on the main thread.
            if (FullWebViewActivity.this.failingUrl.startsWith("http") || FullWebViewActivity.this.failingUrl.startsWith("https")) {
                FullWebViewActivity.this.netError = true;
                FullWebViewActivity.this.handler.sendEmptyMessage(2);
            }
        }

        @JavascriptInterface
        public final void onTag(String tag) {
            StatisticsTracker.getInstance(FullWebViewActivity.this).onTag(tag);
        }

        @JavascriptInterface
        public final void showBackButton(boolean show) {
            // Sends 1 to show the back button and 0 to hide it.
            FullWebViewActivity.this.handler.sendEmptyMessage(show ? 1 : 0);
        }
    }

}
