/*
 * Builds a registration form prefilled with a random 15-character username and a random
 * 9-character password, checks the entries and submits them with AccountApi.register. createView
 * must run before bindEvents, because it looks up the widgets that bindEvents wires up and sets
 * the page field that the callbacks use. The answer to register and to any captcha retry arrives
 * in registerCallback. On code 0 it shows the credentials dialog, can save the dialog's image,
 * stores the username and password hash in shared preferences and marks the privacy terms as
 * accepted. Other codes show a message, a dialog or a captcha, and every answer is also sent to
 * the union SDK reporter.
 */
package com.baidu.platformsdk.autologin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.bdunion.BDUnionSDK;
import com.baidu.platform.crypto.HashUtil;
import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.api.AccountApi;
import com.baidu.platformsdk.autologin.dialog.DialogCallback;
import com.baidu.platformsdk.autologin.dialog.DialogHelper;
import com.baidu.platformsdk.autologin.model.AccountInfo;
import com.baidu.platformsdk.resource.ResourceUtil;
import com.baidu.platformsdk.page.BasePage;
import com.baidu.platformsdk.page.PageHost;
import com.baidu.platformsdk.utils.ImageUtil;
import com.baidu.platformsdk.utils.JsonHttpUtil;
import com.baidu.platformsdk.utils.StatisticsTracker;
import com.baidu.platformsdk.utils.ToastUtil;
import com.baidu.platformsdk.widget.RegisterSuccessDialog;
import com.baidu.platformsdk.widget.swipecaptchaview.CaptchaDialog;

import java.security.SecureRandom;
import java.util.Map;

import org.json.JSONObject;

public final class RegisterPage extends BasePage {
    /**
     * When false, onBackPressed returns true without calling super, so the back key is consumed
     * and the page stays open.
     */
    public boolean backEnabled = true;
    /**
     * Set to this in createView; the callbacks reach the host and the loading state through it, so
     * they must not fire before createView.
     */
    private RegisterPage page;
    private EditText usernameInput;
    private EditText passwordInput;
    private ImageView clearUsernameButton;
    private ImageView clearPasswordButton;
    private Button registerButton;
    private CheckBox savePhotoCheckBox;
    private CheckBox privacyAgreeCheckBox;
    private TextView privacyTextView;
    private View closeButton;
    /**
     * Filled on each register click and reused by captchaCallback, so a captcha retry resends
     * exactly what the last click sent.
     */
    private String username;
    /**
     * Holds the HashUtil hash of the trimmed password text followed by the fixed suffix, never the
     * typed text itself.
     */
    private String password;
    /**
     * Number of stored username/password pairs; 0 means not counted yet, so the next success
     * recounts it from the preferences.
     */
    private int savedAccountCount;
    /**
     * The single handler for register and captcha answers; it branches on the result code, then
     * always reports the outcome to the union SDK.
     */
    private ICallback registerCallback = new ICallback<Object>() {
        public final void onCallback(int code, String msg, Object data) {
            // Always runs first, whatever the code, to close the loading dialog opened before the
            // request.
            page.hideLoading();
            if (code == 0) {
                StatisticsTracker
                        .getInstance(page.host.activity).onEvent("login_success");
                StatisticsTracker.getInstance(page.host.activity).onEvent(
                        "register_username_suc");
                // The dialog gets the username from the last click and the plain trimmed password
                // from the field, not the hash.
                RegisterSuccessDialog dialog = new RegisterSuccessDialog(
                        page.host.activity, username, passwordInput.getText()
                                .toString().trim());
                dialog.setButtonA(new OnClickListener() {
                    public final void onClick(View view) {
                        page.finishWithResult(0, page.getContext().getString(
                                ResourceUtil.getIdentifier(page.getContext(),
                                        "bdp_passport_login", "string")));
                    }
                });
                dialog.show();
                dialog.setSavePhotoNote(savePhotoCheckBox.isChecked());
                if (savePhotoCheckBox.isChecked()) {
                    // The file name is the current time in milliseconds followed by .jpg.
                    ImageUtil.saveImage(page.host.activity, dialog.bmp, System
                            .currentTimeMillis()
                            + ".jpg");
                }

                // Remember the new account and its password hash unless it is already stored
                SharedPreferences userInfo = host.activity
                        .getSharedPreferences("username_password_login",
                                Context.MODE_PRIVATE);
                Map<String, ?> allContent = userInfo.getAll();
                if (savedAccountCount == 0) {
                    // Each account uses two entries, sp_usernameN and sp_pwdN, so half the entry
                    // count is the pair count; 6 entries give 3, and the next slot index is 3.
                    savedAccountCount = allContent.size() / 2;
                }
                String username = usernameInput.getText().toString().trim();
                // The hash from the click is stored under sp_pwdN, not the password shown in the
                // field.
                String password = RegisterPage.this.password;
                // Scans slots from n-1 down to 0. A match sets ifOrNot to false and stops; if
                // nothing matches, it ends as true and the pair is appended. With count 2, stored
                // names a and b, and new name c, it checks slot 1 and then slot 0, writes slot 2,
                // and the count becomes 3.
                if (savedAccountCount > 0) {
                    int n = savedAccountCount;
                    String ifOrNot = "";
                    while (n > 0) {
                        if (username.equals(userInfo.getString("sp_username"
                                + (n - 1), ""))) {
                            ifOrNot = "false";
                            break;
                        }
                        n--;
                        ifOrNot = "true";
                    }
                    if (ifOrNot.equals("true")) {
                        userInfo.edit()
                                .putString("sp_username" + savedAccountCount,
                                        username)
                                .putString("sp_pwd" + savedAccountCount,
                                        password).commit();
                        savedAccountCount++;
                    }

                } else {
                    // No pairs are stored yet, so the account is written to slot 0 without a
                    // duplicate check.
                    userInfo.edit()
                            .putString("sp_username" + savedAccountCount,
                                    username)
                            .putString("sp_pwd" + savedAccountCount, password)
                            .commit();
                    savedAccountCount++;
                }

                SharedPreferences pf = host.activity
                        .getSharedPreferences("login_isfirst_PrivacyAgree",
                                Context.MODE_PRIVATE);
                // With isfirst false, bindEvents ticks the privacy box in advance the next time
                // the page opens.
                pf.edit().putBoolean("isfirst", false).commit();

                pf.edit().putString("login_type", "account").commit();
            } else if (code == 80001) {
                ToastUtil.show(page.getContext(), msg);
                // Clears only the password so the user has to type it again; the username stays.
                passwordInput.setText("");
            } else if (code == 95) {
                // Shows the message in a dialog whose confirm action does nothing more.
                DialogHelper.show(page.host.activity, msg,
                        new DialogCallback() {
                            @Override
                            public void onConfirm() {
                            }
                        });

            } else if (code == 80031) {

                ToastUtil.show(page.getContext(), msg);
                // The captcha appears only when data is a JSONObject, riskVerifyimg is non-null
                // and riskLevel parses to 2. A riskLevel that is not numeric makes parseInt throw;
                // the exception is printed and no captcha is shown.
                if (data instanceof JSONObject) {
                    CaptchaDialog captchaDialog = null;
                    try {
                        captchaDialog = new CaptchaDialog(host.activity);
                        JSONObject json = (JSONObject) data;
                        int riskLevel = Integer.parseInt(JsonHttpUtil
                                .getString(json, "riskLevel"));
                        captchaDialog.imgUrl = JsonHttpUtil.getString(json,
                                "riskVerifyimg");
                        // The captcha result goes back to the server through captchaCallback,
                        // which sends its answer to this same callback.
                        captchaDialog.callback = captchaCallback;
                        if (null != captchaDialog.imgUrl && riskLevel == 2) {
                            captchaDialog.show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } else {
                ToastUtil.show(page.getContext(), msg);
            }
            // Runs for every code; the user id is passed only when data is an AccountInfo,
            // otherwise an empty string is sent.
            if (data instanceof AccountInfo) {
                BDUnionSDK.getReporter().onRegister("register_username_suc",
                        code == 0, ((AccountInfo) data).userId);

                BDUnionSDK.getReporter().onLogin("login_username",
                        code == 0 ? true : false, ((AccountInfo) data).userId);
            } else {
                BDUnionSDK.getReporter().onRegister("register_username_suc",
                        code == 0, "");

                BDUnionSDK.getReporter().onLogin("login_username",
                        code == 0 ? true : false, "");
            }

        }
    };
    /**
     * Both outcomes rebuild the register JSON from the stored fields and submit it. onSuccess
     * sends flag 1, onFailed sends flag 2, and registerCallback handles the answer.
     */
    private CaptchaDialog.CallBack captchaCallback = new CaptchaDialog.CallBack() {
        @Override
        public final void onSuccess() {
            String json = buildRegisterJson(username, password);
            AccountApi.submitCaptcha(page.getContext(),
                    "username", json,
                    1, registerCallback);
        }

        @Override
        public final void onFailed() {
            String json = buildRegisterJson(username, password);
            AccountApi.submitCaptcha(page.getContext(),
                    "username", json,
                    2, registerCallback);
        }
    };

    public RegisterPage(PageHost host) {
        super(host);
    }

    /**
     * Picks each of the length characters uniformly from the 62 ASCII letters and digits using
     * SecureRandom; length 0 gives an empty string. The 9-character default password therefore
     * passes both the 6 to 15 length check and isAlphanumeric.
     */
    private static String randomString(int length) {
        SecureRandom random = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        String randChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (int i = 0; i < length; i++) {
            sb.append(randChars.charAt(random.nextInt(randChars.length())));
        }
        return sb.toString();
    }

    /**
     * Returns an object with username, password and registerType 1 as a string, or an empty string
     * if building it throws.
     */
    static String buildRegisterJson(String username, String password) {
        String json = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", username);
            jsonObject.put("password", password);
            jsonObject.put("registerType", 1);
            json = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    // Hides the soft keyboard when any non-input view is touched
    private void bindKeyboardListener(View view) {
        // EditText views are skipped, so touching an input field does not hide the keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The keyboard counts as open when the visible frame ends above the bottom of
                    // the decor view; a height of 1920 with a visible bottom of 1100 gives 820, so
                    // the keyboard is hidden.
                    int screenHeight = host.activity.getWindow().getDecorView()
                            .getHeight();
                    Rect rect = new Rect();
                    host.activity.getWindow().getDecorView()
                            .getWindowVisibleDisplayFrame(rect);
                    int heightDiff = screenHeight - rect.bottom;
                    if (heightDiff > 0) {
                        host.hideKeyboard();
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                privacyTextView.setEnabled(true);

                            }
                        }, 1000);
                        // The privacy link is disabled immediately and enabled again 1000 ms
                        // later, so taps on it during that second are ignored.
                        privacyTextView.setEnabled(false);
                    }
                    // Returning false leaves the touch unconsumed, so the view still handles it
                    // normally.
                    return false;
                }
            });
        }

        // Recurses into every child, so each non-EditText view in the tree gets the listener.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                bindKeyboardListener(innerView);
            }
        }

    }

    /**
     * Returns true only if every character passes Character.isLetterOrDigit, which also accepts
     * non-ASCII letters and digits. An empty string returns true and null returns false; "abc123"
     * passes and "abc-12" fails.
     */
    public static boolean isAlphanumeric(String pwd) {
        boolean result = false;
        if (pwd != null) {
            int length = pwd.length();
            for (int i = 0; i < length; i++) {
                if (!(Character.isLetterOrDigit(pwd.charAt(i)))) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    @Override
    public final View createView(final Activity activity) {
        // Must be set before any callback fires, because the callbacks go through page.
        page = this;
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(ResourceUtil.getIdentifier(activity,
                "bdp_view_username_password_register", "layout"), null);
        usernameInput = (EditText) view.findViewById(ResourceUtil.getIdentifier(
                activity, "login_username", "id"));
        passwordInput = (EditText) view.findViewById(ResourceUtil.getIdentifier(
                activity, "login_password", "id"));
        clearUsernameButton = (ImageView) view.findViewById(ResourceUtil
                .getIdentifier(activity, "close", "id"));
        clearPasswordButton = (ImageView) view.findViewById(ResourceUtil
                .getIdentifier(activity, "close2", "id"));
        // Prefilled random credentials, so the user can register without typing.
        usernameInput.setText(randomString(15));
        passwordInput.setText(randomString(9));
        registerButton = (Button) view.findViewById(ResourceUtil.getIdentifier(
                activity, "btn_login", "id"));
        savePhotoCheckBox = (CheckBox) view.findViewById(ResourceUtil.getIdentifier(
                activity, "cb_register_save", "id"));
        privacyAgreeCheckBox = (CheckBox) view.findViewById(ResourceUtil
                .getIdentifier(activity, "rb_privacy_agree", "id"));
        privacyTextView = (TextView) view.findViewById(ResourceUtil.getIdentifier(
                activity, "tv_privacy_agree", "id"));
        closeButton = view.findViewById(ResourceUtil.getIdentifier(activity,
                "dialog_close", "id"));

        // Both clear buttons start hidden.
        clearUsernameButton.setVisibility(View.INVISIBLE);
        clearPasswordButton.setVisibility(View.INVISIBLE);
        StatisticsTracker.getInstance(host.activity).onEvent("start_login");
        return view;
    }

    @Override
    public final void bindEvents(final Activity activity, View view) {
        SharedPreferences pf = host.activity.getSharedPreferences(
                "login_isfirst_PrivacyAgree", Context.MODE_PRIVATE);
        // Defaults to true, so the privacy box starts unticked until a stored false is present.
        boolean isfirst = pf.getBoolean("isfirst", true);
        if (isfirst == false) {
            privacyAgreeCheckBox.setChecked(true);
            privacyAgreeCheckBox.setSelected(true);
        }
        // The checked and selected states are kept in step; selected is the state the register
        // click tests.
        privacyAgreeCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!privacyAgreeCheckBox.isSelected()) {
                    privacyAgreeCheckBox.setChecked(true);
                    privacyAgreeCheckBox.setSelected(true);
                } else {
                    privacyAgreeCheckBox.setChecked(false);
                    privacyAgreeCheckBox.setSelected(false);
                }

            }
        });
        privacyTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                int screenHeight = host.activity.getWindow().getDecorView()
                        .getHeight();
                Rect rect = new Rect();
                host.activity.getWindow().getDecorView()
                        .getWindowVisibleDisplayFrame(rect);
                int heightDiff = screenHeight - rect.bottom;
                // The privacy dialog opens only when the keyboard is not covering the screen;
                // otherwise the tap is ignored.
                if (heightDiff <= 0) {
                    final AlertDialog dialog = new AlertDialog.Builder(host.activity)
                            .create();
                    // The dialog is shown first, and then its window content is replaced with the
                    // privacy layout.
                    dialog.show();

                    Window window = dialog.getWindow();
                    if (window != null) {
                        LayoutInflater inflater = LayoutInflater
                                .from(host.activity);
                        View view = inflater.inflate(ResourceUtil.getIdentifier(
                                host.activity, "bdp_view_privacy_agree",
                                "layout"), null);

                        window.setContentView(view);
                        ImageView close = (ImageView) view.findViewById(ResourceUtil.getIdentifier(
                                host.activity, "dialog_close_privacy_agree",
                                "id"));
                        close.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        WebView wv_progress = (WebView) view.findViewById(ResourceUtil
                                .getIdentifier(host.activity, "webview", "id"));
                        // The policy text comes from a local asset page, not from the network.
                        wv_progress
                                .loadUrl("file:///android_asset/bd_privacy.html");
                        wv_progress.setInitialScale(100);

                        wv_progress
                                .setOverScrollMode(View.OVER_SCROLL_NEVER);
                    }
                }

            }
        });
        bindKeyboardListener(view);
        registerButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // The checks run in a fixed order: empty fields, then length 6 to 15, then letters
                // and digits only, then privacy accepted. The first failing check shows its toast,
                // so "abc12" stops at the length message.
                String inputPassword = passwordInput.getText().toString().trim();
                username = usernameInput.getText().toString().trim();
                password = HashUtil.hash((passwordInput.getText().toString()
                        .trim() + "bdgame").getBytes());

                if ((username.length() == 0) || (inputPassword.length() == 0)) {
                    Toast.makeText(activity, "输入栏不能为空", Toast.LENGTH_SHORT).show();
                } else if ((inputPassword.length() < 6) || (inputPassword.length() > 15)) {
                    Toast.makeText(activity, "密码长度请设置在6-15位", Toast.LENGTH_SHORT).show();
                } else if (!isAlphanumeric(passwordInput.getText().toString()
                        .trim())) {
                    Toast.makeText(activity, "密码请使用数字和字母组合", Toast.LENGTH_SHORT)
                            .show();
                } else if (!privacyAgreeCheckBox.isSelected()) {
                    Toast.makeText(activity, "请阅读并勾选用户协议及隐私政策", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Context context = getContext();
                    StatisticsTracker.getInstance(context).onEvent(
                            "register_username_click");
                    if (TextUtils.isEmpty(username)) {
                        ToastUtil.show(
                                context,
                                ResourceUtil.getIdentifier(context,
                                        "bdp_error_empty_phone_no", "string"));
                        return;
                    }
                    if (TextUtils.isEmpty(password)) {
                        ToastUtil.show(
                                context,
                                ResourceUtil.getIdentifier(context,
                                        "bdp_error_empty_verifycode", "string"));
                        return;
                    }
                    // The loading dialog opened here is closed by registerCallback when the answer
                    // arrives.
                    page.showLoading(ResourceUtil.getIdentifier(page.getContext(),
                            "bdp_dialog_loading_login", "string"));
                    String json = buildRegisterJson(username, password);
                    AccountApi
                            .register(page.getContext(),
                                    "username",
                                    json, registerCallback);
                }
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the whole host, not just this page.
                host.close();
            }
        });
    }

    @Override
    public final void onVisibilityChanged(boolean activated, Bundle options) {
        // Only activation calls onPageShown; deactivation does nothing.
        if (activated) {
            super.onPageShown();
        }
    }

    @Override
    public final boolean onBackPressed() {
        // When back is disabled, true is returned so the press is consumed.
        return backEnabled ? super.onBackPressed() : true;
    }

}
