/*
 * Runs a phone-number and SMS-code login page with a guest shortcut, a privacy-consent checkbox, a
 * help dialog and a link to the username login page. createView inflates the layout and fills the
 * view fields, so it has to run before bindEvents, which wires the listeners onto those fields. A
 * successful code request sets smsStatus to "0", and the login button requires that before it
 * posts the phone and code as JSON through AccountApi.loginByVerifyCode. Phone login results go to
 * loginCallback, which may open a CaptchaDialog whose captchaCallback resends the stored phone and
 * code with the captcha outcome. Successful and cancelled logins leave the page through
 * finishWithResult.
 */
package com.baidu.platformsdk.autologin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.bdunion.BDUnionSDK;
import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.BDGameSDKSetting;
import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.api.AccountApi;
import com.baidu.platformsdk.autologin.model.AccountInfo;
import com.baidu.platformsdk.autologin.dialog.DialogCallback;
import com.baidu.platformsdk.autologin.dialog.DialogHelper;
import com.baidu.platformsdk.autologin.support.HttpClient;
import com.baidu.platformsdk.page.BasePage;
import com.baidu.platformsdk.page.PageHost;
import com.baidu.platformsdk.resource.ResourceUtil;
import com.baidu.platformsdk.utils.VerifyCodeTimer;
import com.baidu.platformsdk.utils.JsonHttpUtil;
import com.baidu.platformsdk.utils.LoadingUtil;
import com.baidu.platformsdk.utils.PhoneValidator;
import com.baidu.platformsdk.utils.StatisticsTracker;
import com.baidu.platformsdk.utils.ToastUtil;
import com.baidu.platformsdk.widget.swipecaptchaview.CaptchaDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号登录页面
 */
public final class PhoneLoginView extends BasePage {

    private EditText phoneInput;

    private EditText codeInput;

    private ImageView clearPhoneButton;

    private LinearLayout getCodeLayout;

    private TextView getCodeText;

    private Button loginButton;

    private View guestLoginView;

    private ImageView helpButton;

    private View closeView;

    private View titleView;

    private CheckBox privacyCheck;

    private TextView privacyText;

    /**
     * Set to this in createView, and the anonymous listeners and the callbacks below reach the
     * page through it, so it is null until createView has run.
     */
    private PhoneLoginView loginView;

    // 账号是否允许游客登录, 从入口方法传入
    boolean guestAllowed;

    /**
     * When false, onBackPressed swallows the back key and the close view is hidden. Visibility is
     * decided when bindEvents runs, but the close click checks this flag again at click time.
     */
    public boolean cancelable = true;

    /**
     * Empty until a verification code request succeeds, when it becomes "0" (the result code as
     * text). The login click refuses to go on while it differs from "0".
     */
    String smsStatus = "";

    /**
     * A guestFlag of exactly "0" turns guest login off, and any other value turns it on. A null guestFlag
     * throws NullPointerException here.
     */
    public PhoneLoginView(PageHost host, String guestFlag) {
        super(host);
        if (guestFlag.equals("0")) {
            guestAllowed = false;
        } else {
            guestAllowed = true;
        }
    }

    @Override
    public View createView(final Activity activity) {
        // Callbacks built later dereference loginView, so it has to be set before any of them can
        // run.
        loginView = this;

        LayoutInflater inflater = LayoutInflater.from(activity);
        // The layout and every view are looked up by resource name through ResourceUtil rather
        // than through generated id constants.
        View v = inflater.inflate(
                ResourceUtil.getIdentifier(
                        activity, "bdp_view_select_account_login_new", "layout"), null);

        phoneInput = (EditText) v.findViewById(ResourceUtil.getIdentifier(activity, "login_by_phone_num", "id"));

        codeInput = (EditText) v.findViewById(ResourceUtil.getIdentifier(activity, "login_verification_num", "id"));

        clearPhoneButton = (ImageView) v.findViewById(ResourceUtil.getIdentifier(activity, "close", "id"));

        getCodeLayout = (LinearLayout) v.findViewById(ResourceUtil.getIdentifier(activity, "login__verification_num_get", "id"));

        getCodeText = (TextView) v.findViewById(ResourceUtil.getIdentifier(activity, "verification_num", "id"));

        loginButton = (Button) v.findViewById(ResourceUtil.getIdentifier(activity, "btn_login_by_phone_num", "id"));

        guestLoginView = v.findViewById(ResourceUtil.getIdentifier(activity, "login_guest", "id"));

        closeView = v.findViewById(ResourceUtil.getIdentifier(activity, "dialog_close", "id"));

        titleView = v.findViewById(ResourceUtil.getIdentifier(activity, "title", "id"));

        privacyCheck = v.findViewById(ResourceUtil.getIdentifier(activity, "rb_privacy_agree", "id"));

        privacyText = v.findViewById(ResourceUtil.getIdentifier(activity, "tv_privacy_agree", "id"));

        helpButton = (ImageView) v.findViewById(ResourceUtil.getIdentifier(activity, "login_help", "id"));

        // The clear button starts hidden, and the phone text watcher and focus listener decide
        // when it appears.
        clearPhoneButton.setVisibility(View.INVISIBLE);
        // Reports the start_login event each time the page view is created.
        StatisticsTracker.getInstance(this.host.activity).onEvent("start_login");
        return v;
    }

    /**
     * Relies on the view fields set by createView. contentView is the root that bindKeyboardHide
     * walks.
     */
    @Override
    public void bindEvents(final Activity activity, View contentView) {

        // 输入手机号对事件监听
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while the phone field has focus and holds text.
                if (phoneInput.isFocused() && s.length() > 0) {
                    clearPhoneButton.setVisibility(View.VISIBLE);
                } else {
                    clearPhoneButton.setVisibility(View.INVISIBLE);
                }
                // Length is measured on the untrimmed text s and validation on the trimmed number.
                // At exactly 11 characters a valid number turns the get-code button on, while an
                // invalid one only shows a toast and leaves the button as it was.
                String number = phoneInput.getText().toString().trim();
                if (s.length() == 11) {
                    if (PhoneValidator.isValid(number)) {
                        getCodeText.setTextColor(Color.rgb(51, 136, 255));

                        getCodeLayout.setEnabled(true);

                    } else {
                        Toast.makeText(activity, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Any length other than 11, for example after deleting one digit, greys the
                    // get-code text, resets its label and disables the button.
                    getCodeText.setTextColor(Color.rgb(191, 191, 191));
                    getCodeText.setText("获取验证码");
                    getCodeLayout.setEnabled(false);
                }
            }
        });

        // Mirrors the text watcher so the clear button hides when focus leaves the phone field and
        // comes back when focus returns to a non-empty field.
        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && phoneInput.getText().length() > 0) {
                    clearPhoneButton.setVisibility(View.VISIBLE);
                } else {
                    clearPhoneButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        // 隐藏键盘
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            // Any editor action only hides the keyboard. Returning true consumes it, so the
            // default action does not run.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                host.hideKeyboard();
                return true;
            }
        });

        clearPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the phone watcher, which hides the clear button and
                // disables the get-code button.
                phoneInput.setText("");
            }
        });

        // 点击获取验证码
        getCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = phoneInput.getText().toString().trim();
                // The number is checked again at click time. An invalid or short number makes the
                // click do nothing.
                if (number.length() == 11 && PhoneValidator.isValid(number)) {

                    // The countdown starts before the request is sent, so it runs even when
                    // sending later fails.
                    new VerifyCodeTimer(getCodeText, getCodeLayout).start();

                    AccountApi.sendVerifyCode(activity, number, "2", new ICallback<Void>() {
                        @Override
                        public void onCallback(int resultCode, String resultDesc, Void status) {
                            // Hides any LoadingUtil indicator before the result is handled.
                            com.baidu.platformsdk.utils.LoadingUtil.hide();
                            if (resultCode != 0) {
                                Toast.makeText(activity, resultDesc, Toast.LENGTH_SHORT).show();
                            } else {
                                // resultCode is 0 in this branch, so smsStatus becomes "0", the
                                // exact value the login click checks.
                                smsStatus = resultCode + "";
                                StatisticsTracker.getInstance(activity).onEvent("login_phone_verify_send");
                            }

                        }
                    });
                }
            }
        });

        // 输入验证码对事件监听
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Login turns on only while the code field is focused and holds exactly 4
                // characters. For example, typing a fifth character disables it again.
                if (codeInput.isFocused() && s.length() == 4) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }
        });

        codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        // 隐藏键盘
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                host.hideKeyboard();
                return true;
            }
        });

        // 隐私政策，非首次登录默认勾选
        final SharedPreferences sharedPreferences = host.activity.getSharedPreferences("login_isfirst_PrivacyAgree", Context.MODE_PRIVATE);
        // isfirst defaults to true when nothing is stored. loginCallback writes false after a
        // successful phone login, so later visits start with consent already ticked.
        Boolean isFirst = sharedPreferences.getBoolean("isfirst", true);
        if (!isFirst) {
            privacyCheck.setChecked(true);
            privacyCheck.setSelected(true);
        }
        // The selected flag is what the login click reads, and checked is kept in step with it for
        // display. Each click flips both together.
        privacyCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (privacyCheck.isSelected()) {
                    privacyCheck.setChecked(false);
                    privacyCheck.setSelected(false);
                } else {
                    privacyCheck.setChecked(true);
                    privacyCheck.setSelected(true);
                }
            }
        });

        //设置下划线
        privacyText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        //设置点击
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //判断键盘收起再弹窗
                int screenHeight = host.activity.getWindow().getDecorView().getHeight();
                Rect rect = new Rect();
                host.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                int keypadHeight = screenHeight - rect.bottom;
                if (keypadHeight <= 0) {
                    // The dialog is shown first and its window content is then replaced by the
                    // privacy layout. If getWindow returns null, a bare dialog stays on screen.
                    final AlertDialog dialog = new AlertDialog.Builder(host.activity).create();
                    dialog.show();
                    Window window = dialog.getWindow();
                    if (window != null) {
                        View v = LayoutInflater.from(host.activity).inflate(
                                ResourceUtil.getIdentifier(host.activity, "bdp_view_privacy_agree", "layout"), null);
                        //为弹出框窗口设置布局
                        window.setContentView(v);
                        ImageView close = (ImageView) v.findViewById(ResourceUtil.getIdentifier(host.activity, "dialog_close_privacy_agree", "id"));
                        close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        WebView webView = v.findViewById(ResourceUtil.getIdentifier(host.activity, "webview", "id"));
                        // Loads a page bundled in the app assets, at 100 percent initial scale and
                        // with overscroll effects off.
                        webView.loadUrl("file:///android_asset/bd_privacy.html");
                        webView.setInitialScale(100);
                        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

                    }
                }
            }
        });

        // Walks the whole content tree so that touching any view other than an EditText can hide
        // the keyboard.
        bindKeyboardHide(contentView);


        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens a help dialog whose close button dismisses it and whose copy button puts
                // the shown number on the clipboard.
                final AlertDialog dialog = new AlertDialog.Builder(host.activity).create();
                dialog.show();
                Window window = dialog.getWindow();
                if (window != null) {
                    View v = LayoutInflater.from(host.activity).inflate(
                            ResourceUtil.getIdentifier(host.activity, "bdp_view_login_help", "layout"), null);
                    //为弹出框窗口设置布局
                    window.setContentView(v);
                    // 关闭按钮
                    ImageView close = (ImageView) v.findViewById(ResourceUtil.getIdentifier(host.activity, "dialog_close", "id"));
                    final ImageView copyNumber = (ImageView) v.findViewById(ResourceUtil.getIdentifier(host.activity, "copy_QQ_number", "id"));
                    final TextView qqNumber = (TextView) v.findViewById(ResourceUtil.getIdentifier(host.activity, "qq_number", "id"));

                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    // The help info is fetched on a new thread and the text is set back through
                    // runOnUiThread. When parsing yields null or a key is missing, the number view
                    // keeps its layout text and the JSONException is only printed.
                    Thread httpThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The URL is the server base from PlatformManager followed by
                            // getQQInfo with the app id from the SDK setting.
                            String url = com.baidu.platform.PlatformManager.serverUrl(host.activity) + "/union/getQQInfo?appid=" + BDGameSDK.getSetting().getAppID();
                            String result = HttpClient.get(url);
                            JSONObject data = JsonHttpUtil.parse(result);
                            if (data != null) {
                                try {
                                    JSONObject qqInfo = data.getJSONObject("data");
                                    final String ordinaryQQ = qqInfo.getString("ordinary_qq");
                                    qqInfo.getString("vip_qq");
                                    host.activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            qqNumber.setText(ordinaryQQ);
                                        }
                                    });

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    httpThread.start();

                    // Copies whatever the number view shows at click time, which is the layout
                    // text until the fetch has finished.
                    copyNumber.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("label", qqNumber.getText()));
                            com.baidu.platformsdk.utils.ToastUtil.show(activity, "已复制QQ号");
                        }
                    });

                }
            }
        });

        // 点击登录
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // phone and code are kept in fields rather than locals, so captchaCallback can
                // resend them after a captcha.
                phone = phoneInput.getText().toString().trim();
                code = codeInput.getText().toString().trim();

                // The checks run in order: empty fields, then the privacy flag, then smsStatus.
                // Only the first failing check is reported.
                if (phone.length() == 0 || code.length() == 0) {
                    Toast.makeText(activity, "输入栏不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    if (!privacyCheck.isSelected()) {
                        Toast.makeText(activity, "请阅读并勾选用户协议及隐私政策", Toast.LENGTH_SHORT).show();
                    } else {
                        if (smsStatus.equals("0")) {
                            Context context = getContext();
                            StatisticsTracker.getInstance(context).onEvent("login_phone_verify_click");
                            if (TextUtils.isEmpty(phone)) {
                                ToastUtil.show(context, ResourceUtil.getIdentifier(context, "bdp_error_empty_phone_no", "string"));
                            } else if (TextUtils.isEmpty(code)) {
                                ToastUtil.show(context, ResourceUtil.getIdentifier(context, "bdp_error_empty_verifycode", "string"));
                            } else {
                                // Shows loading and posts a body like
                                // {"mobileNo":"13800138000","code":"1234"} from buildVerifyBody.
                                // loginCallback hides the loading again.
                                loginView.showLoading(ResourceUtil.getIdentifier(loginView.getContext(), "bdp_dialog_loading_login", "string"));
                                String info = buildVerifyBody(phone, code);
                                AccountApi.loginByVerifyCode(loginView.getContext(), "tel", info, loginCallback);
                            }
                        } else {
                            Toast.makeText(activity, "未获取验证码", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        guestLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatisticsTracker.getInstance(loginView.getContext()).onEvent("start_login_guest");
                // In WEAK_LINE mode GuestLoginHelper.loginAsGuest is called, and the page finishes
                // with result 0 after 600 ms on the main thread, whatever that call did.
                if (BDGameSDK.getSetting() != null && BDGameSDK.getSetting().getMode() == BDGameSDKSetting.SDKMode.WEAK_LINE) {
                    GuestLoginHelper.loginAsGuest(getContext());
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            finishWithResult(0, getContext().getString(
                                    ResourceUtil.getIdentifier(getContext(), "bdp_passport_login", "string")));

                        }
                    };
                    mainHandler.postDelayed(myRunnable, 600);
                } else {
                    // In other modes AccountApi.guestLogin runs behind a loading dialog. The page
                    // finishes only on result 0; any other code shows resultDesc and leaves the
                    // page open.
                    showLoading(ResourceUtil.getIdentifier(getContext(), "bdp_dialog_loading_login", "string"));
                    AccountApi.guestLogin(getContext(), new ICallback<Object>() {
                        @Override
                        public void onCallback(int resultCode, String resultDesc, Object accountInfo) {
                            hideLoading();

                            Context context = getContext();
                            if (resultCode == 0) {
                                StatisticsTracker.getInstance(loginView.host.activity).onEvent("guest_set");
                                StatisticsTracker.getInstance(context).onEvent("login_success");
                                finishWithResult(0, context.getString(
                                        ResourceUtil.getIdentifier(context, "bdp_passport_login", "string")));
                            } else {
                                ToastUtil.show(getContext(), resultDesc);
                            }
                            // The union reporter hears about every guest attempt, with the user id
                            // when an AccountInfo came back and an empty id otherwise.
                            if (accountInfo instanceof AccountInfo) {
                                BDUnionSDK.getReporter().onLogin("guest_set", resultCode == 0, ((AccountInfo) accountInfo).userId);
                            } else {
                                BDUnionSDK.getReporter().onLogin("guest_set", resultCode == 0, "");
                            }

                        }
                    });
                }
            }
        });


        // Without guest access, the guest entry is hidden and the close view shows while cancelable.
        if (!guestAllowed) {
            guestLoginView.setVisibility(View.GONE);
            closeView.setVisibility(View.VISIBLE);
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cancelable) {
                        StatisticsTracker.getInstance(loginView.getContext()).onEvent("login_cancle");
                        // Finishes with -1002 and the cancel string as the page result, but only
                        // while cancelable.
                        loginView.finishWithResult(-1002,
                                loginView.host.activity.getString(ResourceUtil.getIdentifier(loginView.host.activity, "bdp_passport_login_cancel", "string")));
                    }
                }
            });
            // Visibility is set only once here, so cancelable must already be false before
            // bindEvents runs for the close view to be hidden.
            if (!cancelable) {
                closeView.setVisibility(View.GONE);
            }
        } else {
            closeView.setVisibility(View.GONE);
        }
        //跳转到账号登录页面
        titleView.setOnClickListener(new View.OnClickListener() {
            // Replaces this page with a UsernameLoginPage on the same host and passes no bundle.
            @Override
            public void onClick(View v) {
                UsernameLoginPage loginPage = new UsernameLoginPage(host);
                replacePage(loginPage, null);
            }
        });

    }

    private String phone;

    private String code;

    /**
     * Resends the phone login with the captcha outcome, 1 on success and 2 on failure. It reuses
     * the phone and code saved at the last login click and sends its results to loginCallback.
     */
    private CaptchaDialog.CallBack captchaCallback = new CaptchaDialog.CallBack() {
        @Override
        public void onSuccess() {
            String info = buildVerifyBody(phone, code);
            AccountApi.loginByVerifyCodeWithCaptcha(loginView.getContext(), "tel", info, 1, loginCallback);
        }

        @Override
        public void onFailed() {
            String info = buildVerifyBody(phone, code);
            AccountApi.loginByVerifyCodeWithCaptcha(loginView.getContext(), "tel", info, 2, loginCallback);
        }
    };

    /**
     * Shared by the direct login and both captcha retries. It hides loading, handles the result
     * code, and then reports the attempt to the union reporter in every case.
     */
    private ICallback loginCallback = new ICallback<Object>() {
        @Override
        public void onCallback(int resultCode, String resultDesc, Object data) {

            loginView.hideLoading();

            if (resultCode == 0) {
                StatisticsTracker.getInstance(loginView.host.activity).onEvent("login_success");
                StatisticsTracker.getInstance(loginView.host.activity).onEvent("login_phone_verify_suc");
                loginView.finishWithResult(0, loginView.getContext().getString(
                        ResourceUtil.getIdentifier(loginView.getContext(), "bdp_passport_login", "string")));
                // On success the first-login flag is cleared, so consent starts ticked next time,
                // and login_type is stored as phone.
                SharedPreferences sharedPreferences = host.activity.getSharedPreferences("login_isfirst_PrivacyAgree", Context.MODE_PRIVATE);
                sharedPreferences.edit().putBoolean("isfirst", false).commit();
                //记录app上次登录的方式
                sharedPreferences.edit().putString("login_type", "phone").commit();
            } else {
                // 80001 shows the message and empties the code field, which also disables the
                // login button through the code watcher.
                if (resultCode == 80001) {
                    ToastUtil.show(loginView.getContext(), resultDesc);
                    codeInput.setText("");
                } else if (resultCode == 95) {
                    // 95 shows the message in a dialog whose confirm does nothing further.
                    DialogHelper.show(loginView.host.activity, resultDesc, new DialogCallback() {
                        @Override
                        public void onConfirm() {

                        }
                    });
                } else if (resultCode == 80031) {
                    // 80031 with JSON data may open a captcha. It shows only when riskVerifyimg is
                    // present and riskLevel parses to 2; for example, riskLevel 1 leaves just the
                    // toast. A missing or non-numeric riskLevel throws inside the try and is only
                    // printed.
                    ToastUtil.show(loginView.getContext(), resultDesc);
                    if (data instanceof JSONObject) {
                        try {
                            CaptchaDialog dialog = new CaptchaDialog(host.activity);
                            int riskLevel = Integer.parseInt(
                                    JsonHttpUtil.getString((JSONObject) data, "riskLevel"));
                            dialog.imgUrl =
                                    JsonHttpUtil.getString((JSONObject) data, "riskVerifyimg");
                            dialog.callback = captchaCallback;
                            if (dialog.imgUrl != null && riskLevel == 2) {
                                dialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    ToastUtil.show(loginView.getContext(), resultDesc);
                }
            }
            // A registering AccountInfo is reported as a registration and is also counted under
            // register_phone_verify_suc. Any other AccountInfo is reported as a login, and results
            // with no AccountInfo are reported as a login with an empty id.
            if (data instanceof AccountInfo) {
                if (((AccountInfo) data).isRegister) {
                    StatisticsTracker.getInstance(loginView.host.activity).onEvent("register_phone_verify_suc");
                    BDUnionSDK.getReporter().onRegister("register_phone_verify_suc", resultCode == 0, ((AccountInfo) data).userId);
                } else {
                    BDUnionSDK.getReporter().onLogin("login_phone_verify", resultCode == 0, ((AccountInfo) data).userId);
                }
            } else {
                BDUnionSDK.getReporter().onLogin("login_phone_verify", resultCode == 0, "");
            }

        }
    };

    /**
     * Recurses depth first through the view tree, adding a touch listener to every view that is
     * not an EditText, group views included.
     */
    private void bindKeyboardHide(View v) {
        if (!(v instanceof EditText)) {
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int screenHeight = host.activity.getWindow().getDecorView().getHeight();
                    Rect rect = new Rect();
                    host.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                    int keypadHeight = screenHeight - rect.bottom;
                    // When the keyboard seems open, it is hidden and privacyText is disabled, then
                    // re-enabled one second later. The privacy link therefore ignores taps while
                    // the keyboard closes.
                    if (keypadHeight > 0) {
                        host.hideKeyboard();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                privacyText.setEnabled(true);
                            }
                        }, 1000);
                        privacyText.setEnabled(false);
                    }
                    // Returning false leaves the touch to the view's own handling, so clicks and
                    // focus still work.
                    return false;
                }
            });
        }

        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                bindKeyboardHide(((ViewGroup) v).getChildAt(i));
            }
        }
    }


    /**
     * Builds the JSON body sent by both the direct and the captcha login. A JSONException is only
     * printed, and whatever was put before it is still returned.
     */
    static String buildVerifyBody(String account, String code) {
        JSONObject info = new JSONObject();
        try {
            info.put("mobileNo", account);
            info.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info.toString();
    }

    @Override
    public void onVisibilityChanged(boolean visible, Bundle bundle) {
        // Calls onPageShown each time the page becomes visible. Hiding the page does nothing here.
        if (visible) {
            onPageShown();
        }
    }

    @Override
    public boolean onBackPressed() {
        // While not cancelable, returning true consumes the back key and the page stays. Otherwise
        // BasePage decides.
        if (cancelable) {
            return super.onBackPressed();
        }
        return true;
    }
}
