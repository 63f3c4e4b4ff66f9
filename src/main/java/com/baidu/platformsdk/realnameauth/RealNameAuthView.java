/*
 * Shows the real-name authentication web page inside the SDK's page host and reports its outcome
 * to a ViewCallback. createView inflates a layout chosen by orientation and sets up the WebView
 * with JavaScript, a JsBridge object and loading and error handling. It also adds a layout
 * listener that sizes the content and shifts it when the visible window height changes. bindEvents
 * then wires the close button and loads the address. onSuccess arrives from page script through
 * JsBridge with ResultCode "0"; onCancel comes from the close button, or from the back key unless
 * the static hideClose is set.
 */
package com.baidu.platformsdk.realnameauth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.platformsdk.autologin.realnameauth.model.RealNameAuthResult;
import com.baidu.platformsdk.config.GlobalConfig;
import com.baidu.platformsdk.page.BasePage;
import com.baidu.platformsdk.page.PageHost;
import com.baidu.platformsdk.resource.ResourceUtil;
import com.baidu.platformsdk.utils.DimensionUtil;
import com.baidu.platformsdk.utils.MessageUtil;
import com.baidu.platformsdk.utils.StatisticsTracker;
import com.baidu.platformsdk.utils.ToastUtil;

import org.json.JSONObject;

/**
 * 实名认证
 */
public final class RealNameAuthView extends BasePage implements View.OnClickListener {


    /**
     * Implemented by the flow; onSuccess is driven by the page script, onCancel by the close
     * button or the back key.
     */
    public interface ViewCallback {
        void onSuccess(RealNameAuthResult result);
        void onCancel();
    }

    /**
     * Shared by every instance; when true the close button is hidden and the back key is swallowed
     * without cancelling.
     */
    public static boolean hideClose = false;

    private ImageView closeButton;
    private WebView webView;
    private LinearLayout titleLayout;
    private LinearLayout errorLayout;
    private TextView loadingText;

    private String accessToken;
    private String loginMode;
    private ViewCallback callback;
    private String url;
    /**
     * Last sampled visible window height in pixels; 0 means no sample has been taken yet.
     */
    private int lastWindowHeight;

    public RealNameAuthView(PageHost pageHost, String url, String accessToken, String loginMode, ViewCallback callback) {
        super(pageHost);
        this.accessToken = accessToken;
        this.loginMode = loginMode;
        this.url = url;
        this.callback = callback;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View createView(final Activity activity)
    {
        int layoutId = 0;

        // The layout is picked from the activity's orientation at the moment the view is created.
        int orientation = host.activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutId = ResourceUtil.getIdentifier(activity, "bdp_view_controller_account_authenticate_h5_landscap", "layout");
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutId = ResourceUtil.getIdentifier(activity, "bdp_view_controller_account_authenticate_h5", "layout");
        }

        final View contentView = LayoutInflater.from(activity).inflate(layoutId, null);

        // The root is inflated without a parent, so it may carry no layout params; in that case
        // new ones are built from the screen size.
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        int width = DimensionUtil.getScreenSize(getContext());
        int height = DimensionUtil.getScreenSize(getContext());
        if (layoutParams == null) {
            layoutParams = new WindowManager.LayoutParams(width, height);
        } else {
            layoutParams.width = width;
            layoutParams.height = height;
        }
        contentView.setLayoutParams(layoutParams);

        closeButton = (ImageView)contentView.findViewById(ResourceUtil.getIdentifier(activity, "imgClose", "id"));
        webView = (WebView)contentView.findViewById(ResourceUtil.getIdentifier(activity, "webView", "id"));
        webView.setVerticalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        errorLayout = (LinearLayout) contentView.findViewById(ResourceUtil.getIdentifier(activity, "bdp_layout_net_error", "id"));
        titleLayout = (LinearLayout) contentView.findViewById(ResourceUtil.getIdentifier(activity, "auth_h5_title", "id"));
        loadingText = (TextView) contentView.findViewById(ResourceUtil.getIdentifier(activity, "bdp_web_view_loading", "id"));

        final WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for page script to reach the bridge registered below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // 添加js交互接口类，并起别名 BaiduMobileGameJsBridge
        JsBridge mJsBridge = new JsBridge();
        // Only the three @JavascriptInterface methods of JsBridge can be called from page script.
        webView.addJavascriptInterface(mJsBridge, "BaiduMobileGameJsBridge");

        WebChromeClient webChromeClient = new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The loading text is hidden once progress passes 85, without waiting for the page
                // to finish.
                if(newProgress > 85 && loadingText != null && loadingText.getVisibility() != View.GONE){
                    loadingText.setVisibility(View.GONE);
                }
            }
        };
        webView.setWebChromeClient(webChromeClient);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // Addresses that do not start with "http" return early, so the loading text is not
                // shown for them.
                if ((!url.startsWith("http") && (!url.startsWith("https")))) {
                    return;
                }

                super.onPageStarted(view, url, favicon);

                loadingText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The error layout replaces the WebView, and each error installs a new retry
                // listener that reloads the failing address.
                errorLayout.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                Button retryBtn = (Button) errorLayout.findViewById(ResourceUtil.getIdentifier(activity, "bdp_btn_retry", "id"));
                retryBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        errorLayout.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        webView.loadUrl(failingUrl);
                    }
                });
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view,
                                                  HttpAuthHandler handler, String host, String realm) {

                handler.useHttpAuthUsernamePassword();
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @SuppressLint("NewApi")
            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true for any address that does not start with http or https stops the
                // WebView from loading it, and nothing here opens it elsewhere; http and https
                // addresses load inside this WebView.
                return !url.startsWith("http") && !url.startsWith("https");
            }
        });

        contentView.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Runs on every layout pass, so the resizing below is guarded by a check
                        // for an actual change.
                        final int titleHeight = titleLayout.getMeasuredHeight();

                        // Content height is the screen size minus 48 px, minus 267 dp in portrait,
                        // minus the title height. For example, 1920 px at density 3 in portrait
                        // gives 1920 − 48 − 801 = 1071, and with a 144 px title each of the three
                        // views gets 927.
                        int contentHeight = DimensionUtil.getScreenSize(activity) - 48;

                        if(activity.getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
                            contentHeight -= DimensionUtil.dip2px(activity,267);
                        }

                        // Setting the heights lays the view out again, so only a change sets them.
                        if (webView.getLayoutParams().height != contentHeight - titleHeight) {
                            // The error layout, WebView and loading text all get the same height,
                            // so whichever one is visible fills the same area.
                            ViewGroup.LayoutParams layoutParams = errorLayout.getLayoutParams();
                            layoutParams.height = contentHeight - titleHeight;
                            errorLayout.setLayoutParams(layoutParams);

                            layoutParams = webView.getLayoutParams();
                            layoutParams.height = contentHeight - titleHeight;
                            webView.setLayoutParams(layoutParams);

                            layoutParams = loadingText.getLayoutParams();
                            layoutParams.height = contentHeight - titleHeight;
                            loadingText.setLayoutParams(layoutParams);
                        }

                        Rect r = new Rect();
                        //获取当前界面可视部分
                        contentView.getWindowVisibleDisplayFrame(r);
                        //获取可视区域的高度
                        int screenHeight = r.height();
                        // 可视高度变化超过200时，上移或还原内容区域
                        if (lastWindowHeight == 0) {
                            // The first pass only records the baseline height.
                            lastWindowHeight = screenHeight;
                        } else {
                            // Changes of 200 px or less leave the stored sample as it was, so
                            // small steps add up until the gap exceeds 200. For example, going
                            // from 1800 to 1100 pulls ll_content up by 48 dp and stores 1100;
                            // going back to 1800 then resets the margin to 0.
                            if (lastWindowHeight != screenHeight) {
                                if (lastWindowHeight - screenHeight > 200) {
                                    LinearLayout contentLayout = (LinearLayout)contentView.findViewById(ResourceUtil.getIdentifier(host.activity,"ll_content", "id"));
                                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
                                    params.topMargin = -DimensionUtil.dip2px(getContext(), 48);
                                    contentLayout.setLayoutParams(params);
                                    lastWindowHeight = screenHeight;
                                } else if (screenHeight - lastWindowHeight > 200) {
                                    LinearLayout contentLayout = (LinearLayout)contentView.findViewById(ResourceUtil.getIdentifier(host.activity,"ll_content", "id"));
                                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
                                    params.topMargin = 0;
                                    contentLayout.setLayoutParams(params);
                                    lastWindowHeight = screenHeight;
                                }
                            }
                        }
                    }
                });

        return contentView;
    }

    /**
     * An inner class, so its methods can reach the enclosing page's host, callback and context.
     */
    public class JsBridge {

        @JavascriptInterface
        public void showToast(final String msg) {
            // Null or empty messages are ignored.
            if(!TextUtils.isEmpty(msg)) {
                ToastUtil.show(getContext(), msg);
            }
        }

        @JavascriptInterface
        public void onRealNameAuthResult(final String result) {
            // The JSON must hold "ResultCode". A missing key or bad JSON is printed and swallowed,
            // and any code other than "0" is ignored; in all of these cases the page stays open
            // and no callback runs.
            try {
                JSONObject jsonObj = new JSONObject(result);
                String resultCode = jsonObj.getString("ResultCode");
                if(resultCode.equals("0")){
                    StatisticsTracker.getInstance(host.activity).onEvent("authenticate_sucess");
                    final RealNameAuthResult realNameAuthResult = RealNameAuthResult.parse(result);
                    realNameAuthResult.messageContext = MessageUtil.getMessageContext(host.activity);
                    // The page calls in on the WebView's bridge thread; the flow goes on on the UI thread.
                    host.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(realNameAuthResult);
                        }
                    });
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public boolean isGrayMode() {
            // Lets the page read the global gray-mode switch.
            return GlobalConfig.Holder.INSTANCE.grayMode;
        }
    }

    @Override
    public void bindEvents(Activity activity, View contentView) {
        // Counts one show event each time the page's events are bound.
        StatisticsTracker.getInstance(host.activity).onEvent("authenticate_view_show");

        closeButton.setOnClickListener(this);

        // INVISIBLE hides the button but keeps its space in the layout.
        if(hideClose) {
            closeButton.setVisibility(View.INVISIBLE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }

        // The address loads only here, after createView has set up the settings, clients and
        // bridge.
        webView.loadUrl(url);
    }

    @Override
    public boolean onBackPressed() {

        // With hideClose set, returning true consumes the back key and nothing else happens;
        // otherwise the flow is cancelled and false is returned.
        boolean handled = false;

        if(hideClose) {
            handled = true;
        }
        else {
            callback.onCancel();
            StatisticsTracker.getInstance(host.activity).onEvent("authenticate_close_click");
        }

        return handled;
    }

    @Override
    public void onClick(View v) {

        // Only the close button is registered with this listener.
        if(v == closeButton) {
            callback.onCancel();
            StatisticsTracker.getInstance(host.activity).onEvent("authenticate_close_click");
        }
    }
}
