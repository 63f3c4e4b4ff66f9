package com.baidu.platform.ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.platformsdk.BaseActivity;
import com.baidu.platformsdk.VisitorBindActivity;
import com.baidu.platformsdk.autologin.AutoLoginController;
import com.baidu.platformsdk.autologin.PhoneLoginView;
import com.baidu.platformsdk.autologin.UsernameLoginPage;
import com.baidu.platformsdk.autologin.model.AccountInfo;
import com.baidu.platformsdk.config.GlobalConfig;
import com.baidu.platformsdk.core.SessionManager;
import com.baidu.platformsdk.page.BasePage;
import com.baidu.platformsdk.page.PageHost;
import com.baidu.platformsdk.pay.channel.base.BaseChannel;
import com.baidu.platformsdk.realnameauth.RealNameAuthFlow;
import com.baidu.platformsdk.utils.LoadingUtil;
import com.baidu.platformsdk.utils.ResourceUtils;

/**
 * The one activity that holds a {@link PageHost}: opened for login (the default) it shows the
 * login pages and answers the game through {@link BDGameSDK#notifyLoginResult}; with
 * function_code 10001 it shows bdp_operate_url in a web view; with BaseChannel.FUNCTION_CODE_PAY it
 * runs the pay channel BDGameSDK.pay prepared.
 */
public class BDContainerActivity extends BaseActivity {
    public static final String EXTRA_FUNCTION_CODE = "function_code";
    public static final String EXTRA_OPERATE_URL = "bdp_operate_url";
    public static final int FUNCTION_OPERATE_URL = 10001;
    /** Real-name auth for an account logged in without the pages (SSO), then the login's answer. */
    public static final int FUNCTION_REAL_NAME = 10003;
    /** The page result of a login the user cancelled. */
    public static final int RESULT_CANCEL = -1002;

    private static final int OPEN = 0;
    private static final int AUTHENTICATING = 1;
    private static final int ANSWERED = 2;

    PageHost host;
    WebView webView;
    boolean loginMode;
    int loginState = OPEN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int functionCode = getIntent().getIntExtra(EXTRA_FUNCTION_CODE, 0);
        if (functionCode == FUNCTION_OPERATE_URL) {
            webView = new WebView(this);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            setContentView(webView);
            String url = getIntent().getStringExtra(EXTRA_OPERATE_URL);
            if (url != null) {
                webView.loadUrl(url);
            }
            return;
        }
        host = new PageHost(this);
        setContentView(host.getView());
        if (functionCode == BaseChannel.FUNCTION_CODE_PAY) {
            RealNameAuthFlow payAuth = new RealNameAuthFlow(host, new RealNameAuthFlow.ResultCallback() {
                @Override
                public void onResult(boolean ok, int code, String message) {
                    BaseChannel.startPending(host, ok, message);
                }
            });
            payAuth.loginMode = false;
            payAuth.start();
            return;
        }
        if (functionCode == FUNCTION_REAL_NAME) {
            loginMode = true;
            onPageResult(0, "success");
            return;
        }
        toLogin();
    }

    @Override
    public PageHost getViewControllerManager() {
        return host;
    }

    /** Shows the first login page: saved account, else stored login_type "account", else phone login. */
    @Override
    public void toLogin() {
        loginMode = true;
        loginState = OPEN;
        BasePage page;
        if (AccountInfo.load(this) != null) {
            page = new AutoLoginController(host);
        } else if ("account".equals(getSharedPreferences("login_isfirst_PrivacyAgree", MODE_PRIVATE).getString("login_type", ""))) {
            page = new UsernameLoginPage(host);
        } else {
            page = new PhoneLoginView(host, "1");
        }
        host.destroy();
        host.showPage(page, null);
    }

    /**
     * A login page's result: 0 goes through real-name auth first (a guest, while guests are forbidden,
     * through the phone bind first); others answer the game directly.
     */
    @Override
    public void onPageResult(int code, final String desc) {
        if (!loginMode) {
            finish();
            return;
        }
        if (loginState != OPEN) {
            return;
        }
        if (code != 0) {
            answerLogin(code, desc);
            return;
        }
        AccountInfo user = SessionManager.getInstance().getLoginUser();
        if (user != null && user.guest && GlobalConfig.Holder.INSTANCE.guestForbid) {
            startActivityForResult(new Intent(this, VisitorBindActivity.class).putExtra(VisitorBindActivity.EXTRA_GUEST_FORBID, true), 0);
            return;
        }
        loginState = AUTHENTICATING;
        RealNameAuthFlow flow = new RealNameAuthFlow(host, new RealNameAuthFlow.ResultCallback() {
            @Override
            public void onResult(boolean ok, int authCode, String message) {
                answerLogin(ok ? 0 : authCode, ok ? desc : message);
            }
        });
        flow.start();
    }

    /** The bind page is done: the login goes on, as the bound account. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        onPageResult(0, ResourceUtils.getString(this, "bdp_passport_login"));
    }

    /** Closed without a result: a login is answered as cancelled. */
    @Override
    public void onClose() {
        if (loginMode && loginState == OPEN) {
            answerLogin(RESULT_CANCEL, ResourceUtils.getString(this, "bdp_passport_login_cancel"));
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        LoadingUtil.hide();
        if (host != null) {
            host.destroy();
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    private void answerLogin(int code, String desc) {
        if (loginState == ANSWERED) {
            return;
        }
        loginState = ANSWERED;
        BDGameSDK.notifyLoginResult(code, desc);
        finish();
    }
}
