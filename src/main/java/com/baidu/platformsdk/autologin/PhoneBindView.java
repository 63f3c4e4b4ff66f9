/*
 * Builds and drives a form for binding a visitor account with a phone number and an SMS code,
 * inflated from a layout looked up by resource name. The phone field gates the get-code control,
 * which starts a countdown and requests a code. A successful send sets codeSent to "0", and the
 * login button requires that before calling AccountApi.loginByPhone. Results arrive in
 * loginCallback, which passes success and unhandled errors to the BindListener and handles a few
 * codes itself, including a slide-captcha step whose outcome retries login through
 * loginWithRiskResult. That retry reuses phoneNumber and verifyCode stored by the login click, so
 * it depends on that click having run first.
 */
package com.baidu.platformsdk.autologin;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.VisitorBindActivity;
import com.baidu.platformsdk.VisitorBindActivity.BindListener;
import com.baidu.platformsdk.api.AccountApi;
import com.baidu.platformsdk.autologin.dialog.DialogCallback;
import com.baidu.platformsdk.autologin.dialog.DialogHelper;
import com.baidu.platformsdk.page.BasePage;
import com.baidu.platformsdk.resource.ResourceUtil;
import com.baidu.platformsdk.utils.JsonHttpUtil;
import com.baidu.platformsdk.utils.LoadingUtil;
import com.baidu.platformsdk.utils.PhoneValidator;
import com.baidu.platformsdk.utils.StatisticsTracker;
import com.baidu.platformsdk.utils.ToastUtil;
import com.baidu.platformsdk.utils.VerifyCodeTimer;
import com.baidu.platformsdk.widget.swipecaptchaview.CaptchaDialog;

import org.json.JSONObject;

public final class PhoneBindView {

    EditText codeInput;
    LinearLayout getCodeLayout;
    ICallback<Object> loginCallback;
    Button loginButton;
    BasePage page;
    /**
     * Captured on each login-button click and reused by the captcha callback for the risk-result
     * retry.
     */
    String phoneNumber;
    EditText phoneInput;
    CaptchaDialog.CallBack captchaCallback;
    ImageView clearButton;
    String verifyCode;
    TextView getCodeText;
    private boolean ready;
    private View closeButton;
    private int state;
    private View rootView;
    Context context;
    /**
     * Stays empty until a code send succeeds, then holds "0" (String.valueOf of the success code),
     * which the login button checks before allowing login.
     */
    String codeSent = "";
    // 手机获取验证码时,type参数传入4
    private static final String FIND_PASSWORD_TYPE = "4";

    BindListener listener;

    public PhoneBindView(BasePage page, BindListener mListener) {
        // Every result first hides the loading indicator shown by the login click. Code 0 and any
        // code not matched below go to the listener, and nothing happens if it is null.
        this.loginCallback = new ICallback<Object>() {
            public final void onCallback(final int code, final String message, final Object data) {
                page.hideLoading();
                if (code == 0) {
                    if (listener != null) {
                        listener.onResult(code, message);
                    }
                } else if (code == 80001) {
                    // Code 80001 shows the message and empties the code field; the code watcher
                    // then sees length 0 and disables the login button, so a new code must be
                    // typed.
                    ToastUtil.show(page.getContext(), message);
                    codeInput.setText("");
                } else if (code == 95) {
                    // Code 95 shows the message in a dialog whose confirm does nothing more, and
                    // the listener is not told.
                    DialogHelper.show(page.host.activity, message, new DialogCallback() {
                        @Override
                        public final void onConfirm() {
                        }
                    });
                } else if (code == 80031) {
                    // Code 80031 shows the message, then reads riskLevel and riskVerifyimg from
                    // JSONObject data. The captcha opens only when the image URL is non-null and
                    // riskLevel is 2, so riskLevel "1" shows nothing more. A riskLevel that
                    // parseInt rejects throws, which is caught below, and no dialog appears.
                    ToastUtil.show(page.getContext(), message);
                    if (data instanceof JSONObject) {
                        try {
                            CaptchaDialog captchaDialog = new CaptchaDialog(page.host.activity);
                            int riskLevel = Integer.parseInt(JsonHttpUtil.getString((JSONObject) data, "riskLevel"));
                            captchaDialog.imgUrl = JsonHttpUtil.getString((JSONObject) data, "riskVerifyimg");
                            captchaDialog.callback = PhoneBindView.this.captchaCallback;
                            if (captchaDialog.imgUrl != null && riskLevel == 2) {
                                captchaDialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (listener != null) {
                    listener.onResult(code, message);
                }
            }
        };
        // Retries login with the stored phoneNumber and verifyCode, passing 1 on captcha success
        // and 2 on failure. The result goes back into loginCallback, which can open the captcha
        // again on another 80031.
        this.captchaCallback = new CaptchaDialog.CallBack() {
            @Override
            public final void onFailed() {
                AccountApi.loginWithRiskResult(page.getContext(), phoneNumber, verifyCode, 2, loginCallback);
            }

            @Override
            public final void onSuccess() {
                AccountApi.loginWithRiskResult(page.getContext(), phoneNumber, verifyCode, 1, loginCallback);
            }
        };
        this.page = page;
        this.ready = true;
        this.listener = mListener;
        this.state = 1;
        initViews();
    }

    private void initViews() {
        context = page.getContext();
        // Layout and view ids are resolved by name at runtime, so renaming a resource means
        // changing the matching string here.
        int layoutId = ResourceUtil.getIdentifier(context, "bdp_view_controller_account_visitor_bind_bd_account", "layout");
        rootView = LayoutInflater.from(context).inflate(layoutId, null);

        // phone
        int phoneInputId = ResourceUtil.getIdentifier(context, "login_by_phone_num", "id");
        phoneInput = (EditText) rootView.findViewById(phoneInputId);

        int codeInputId = ResourceUtil.getIdentifier(context, "login_verification_num", "id");
        codeInput = (EditText) rootView.findViewById(codeInputId);

        int clearButtonId = ResourceUtil.getIdentifier(context, "close", "id");
        clearButton = (ImageView) rootView.findViewById(clearButtonId);

        int getCodeLayoutId = ResourceUtil.getIdentifier(context, "login__verification_num_get", "id");
        getCodeLayout = (LinearLayout) rootView.findViewById(getCodeLayoutId);

        int getCodeTextId = ResourceUtil.getIdentifier(context, "verification_num", "id");
        getCodeText = (TextView) rootView.findViewById(getCodeTextId);

        int loginButtonId = ResourceUtil.getIdentifier(context, "btn_login_by_phone_num", "id");
        loginButton = (Button) rootView.findViewById(loginButtonId);

        int closeButtonId = ResourceUtil.getIdentifier(context, "dialog_close", "id");
        closeButton = (View) rootView.findViewById(closeButtonId);

        // Listeners are attached only after every view field is assigned, because they read one
        // another's views.
        bindListeners();
    }

    private void bindListeners() {
        phoneInput.addTextChangedListener(new TextWatcher() {
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public final void afterTextChanged(Editable s) {
                // The clear button shows only while the phone field has focus and is non-empty.
                if (phoneInput.isFocused() && s.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                }
                String phoneNum = phoneInput.getText().toString().trim();
                // Length comes from the raw text, while validation uses the trimmed text. At
                // exactly 11 characters a valid number highlights and enables the get-code
                // control; an invalid one only shows a toast and leaves the control as it was. Any
                // other length, such as deleting one digit from 11, greys the control, restores
                // its label and disables it.
                if (s.length() == 11) {
                    if (PhoneValidator.isValid(phoneNum)) {
                        getCodeText.setTextColor(Color.rgb(0x33, 0x88, 0xFF));
                        getCodeLayout.setEnabled(true);
                    } else {
                        Toast.makeText(context, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    getCodeText.setTextColor(Color.rgb(0xBF, 0xBF, 0xBF));
                    getCodeText.setText("获取验证码");
                    getCodeLayout.setEnabled(false);
                }
            }
        });

        // Applies the same visibility rule as the text watcher when focus changes, so the clear
        // button hides when the field loses focus.
        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public final void onFocusChange(View arg0, boolean hasFocus) {
                if (hasFocus && phoneInput.getText().length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
                // Returning true consumes the editor action, so the keyboard action only hides the
                // keyboard and no default handling follows.
                PhoneBindView.this.page.host.hideKeyboard();
                return true;
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View arg0) {
                phoneInput.setText("");
            }
        });

        getCodeLayout.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View arg0) {
                String phoneNum = phoneInput.getText().toString().trim();
                // Rechecks the trimmed number before acting. The countdown starts before the
                // request is sent and runs whatever the send result is.
                if (phoneNum.length() == 11 && PhoneValidator.isValid(phoneNum)) {
                    VerifyCodeTimer countDownTimer = new VerifyCodeTimer(getCodeText, getCodeLayout);
                    countDownTimer.start();
                    sendVerifyCode(context, phoneNum);
                }
            }
        });

        codeInput.addTextChangedListener(new TextWatcher() {
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public final void afterTextChanged(Editable s) {
                // Login is enabled only while the code field has focus and holds exactly 4
                // characters; typing a fifth character disables it again.
                if (codeInput.isFocused() && s.length() == 4) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }
        });

        codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public final void onFocusChange(View arg0, boolean hasFocus) {
            }
        });

        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
                PhoneBindView.this.page.host.hideKeyboard();
                return true;
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Stores the trimmed inputs for the captcha retry, then requires both to be
                // non-empty and a prior successful send; otherwise it only shows a toast.
                phoneNumber = phoneInput.getText().toString().trim();
                verifyCode = codeInput.getText().toString().trim();
                if ((phoneNumber.length() == 0) || (verifyCode.length() == 0)) {
                    Toast.makeText(context, "输入栏不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    if (codeSent.equals("0")) {
                        String phone = phoneNumber;
                        String code = verifyCode;
                        if (TextUtils.isEmpty(phone)) {
                            ToastUtil.show(context,
                                    ResourceUtil.getIdentifier(context, "bdp_error_empty_phone_no", "string"));
                        } else if (TextUtils.isEmpty(code)) {
                            ToastUtil.show(context,
                                    ResourceUtil.getIdentifier(context, "bdp_error_empty_verifycode", "string"));
                        } else {
                            // The loading indicator shown here is hidden by loginCallback when the
                            // result arrives.
                            page.showLoading(ResourceUtil.getIdentifier(page.getContext(), "bdp_dialog_loading_login", "string"));
                            AccountApi.loginByPhone(page.getContext(), phone, code, loginCallback);
                        }
                    } else {
                        Toast.makeText(context, "未获取验证码", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // The close button is shown and given a click handler only when showIsGuestforbidNote
        // returns false; otherwise it is set to GONE and has no handler.
        boolean closable = (VisitorBindActivity.showIsGuestforbidNote(page.getContext()) == false);
        if (closable) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    page.host.close();
                }
            });
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the view built in the constructor. initViews runs again only if rootView is null,
     * and then it re-inflates the views and binds every listener anew.
     */
    public final View getView() {
        if (rootView == null) {
            initViews();
        }
        return rootView;
    }

    /**
     * Requests an SMS code with type FIND_PASSWORD_TYPE. A nonzero result toasts the raw code, so
     * 7 gives "error_code:7", and codeSent keeps its previous value. A result of 0 sets codeSent
     * to "0", which unlocks login, and records a send event.
     */
    private void sendVerifyCode(final Context ctx, String phone) {
        // 发送验证码
        String phonenum = phone;
        AccountApi.sendVerifyCode(ctx, phonenum, FIND_PASSWORD_TYPE, new ICallback<Void>() {
            public final void onCallback(int code, String message, Void data) {
                LoadingUtil.hide();
                if (code != 0) {
                    String errorcode = "error_code:" + code;
                    Toast.makeText(ctx, errorcode, Toast.LENGTH_SHORT).show();
                } else {
                    codeSent = String.valueOf(code);
                    StatisticsTracker.getInstance(ctx).onEvent("login_phone_verify_send");
                }
            }
        });
    }
}
