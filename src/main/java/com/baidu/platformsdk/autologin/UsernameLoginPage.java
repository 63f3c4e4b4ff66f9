/*
 * Shows the username-and-password login page. It keeps a local list of accounts that logged in
 * successfully and offers them in a drop-down. On a login tap, the password is salted and hashed
 * unless it came from the saved list, then sent through AccountApi. loginCallback handles the
 * result: it opens a slide captcha on code 80031 and saves or reorders the account on success.
 * Saved accounts live in one SharedPreferences file as sp_username/sp_pwd pairs, where a higher
 * index means more recent, while the in-memory lists hold them newest first. createView must run
 * before bindEvents and before any callback, because it sets self and every view field.
 */
package com.baidu.platformsdk.autologin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.bdunion.BDUnionSDK;
import com.baidu.gamesdk.BDGameSDK;
import com.baidu.platform.crypto.HashUtil;
import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.api.AccountApi;
import com.baidu.platformsdk.bind.username.UsernameAdapter;
import com.baidu.platformsdk.autologin.model.AccountInfo;
import com.baidu.platformsdk.autologin.dialog.DialogCallback;
import com.baidu.platformsdk.autologin.dialog.DialogHelper;
import com.baidu.platformsdk.autologin.support.HttpClient;
import com.baidu.platformsdk.page.BasePage;
import com.baidu.platformsdk.page.PageHost;
import com.baidu.platformsdk.resource.ResourceUtil;
import com.baidu.platformsdk.utils.JsonHttpUtil;
import com.baidu.platformsdk.utils.StatisticsTracker;
import com.baidu.platformsdk.utils.ToastUtil;
import com.baidu.platformsdk.widget.ConfirmDialog;
import com.baidu.platformsdk.widget.swipecaptchaview.CaptchaDialog;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class UsernameLoginPage extends BasePage {

    /**
     * Set in createView. The callbacks below reach the page through it, so it is null until the
     * view is built.
     */
    private UsernameLoginPage self;
    /**
     * When false, onBackPressed consumes the back key and the page stays open.
     */
    public boolean backPressEnabled = true;

    /**
     * Backed by the username_password_login file, and savedAccounts is its getAll snapshot. Half
     * the snapshot size is taken as the number of stored pairs, so the file must hold only
     * sp_username and sp_pwd keys.
     */
    SharedPreferences prefs;
    Map<String, String> savedAccounts;

    private EditText usernameInput, passwordInput;
    private ImageView closeIcon;
    private CheckBox privacyCheckBox;
    private TextView privacyText;
    private Button loginButton;
    private View registerButton, dialogCloseView, titleView;
    ImageView dropdownArrow;
    PopupWindow usernamePopup;
    private ImageView helpIcon;
    private ListView optionList;

    LinearLayout optionLayout;

    /**
     * Set on each login tap and reused by captchaCallback to resend the same request. password
     * holds the hash, not the typed text.
     */
    private String username;
    private String password;

    UsernameAdapter optionAdapter;

    /**
     * Number of stored pairs, used as the next free index when appending. 0 means it has not been
     * read yet.
     */
    private int savedCount;

    private Handler messageHandler;

    /**
     * Filled from prefs in descending index order, so position 0 is the most recent account and
     * list index i maps to pref index count - 1 - i. The two lists stay parallel.
     */
    private ArrayList<String> savedUsernames = new ArrayList<String>();
    private ArrayList<String> savedPasswords = new ArrayList<String>();

    /**
     * Receives each login result, both from the login button and from captcha retries.
     */
    private ICallback loginCallback = new ICallback<Object>() {

        @Override
        public final void onCallback(int code, String message, Object result) {
            // The loading dialog shown on the login tap is hidden here, whatever the result code.
            self.hideLoading();
            if (code == 0) {
                StatisticsTracker.getInstance(self.host.activity).onEvent("login_success");
                StatisticsTracker.getInstance(self.host.activity).onEvent("login_username_suc");
                self.finishWithResult(0, self.getContext().getString(ResourceUtil.getIdentifier(self.getContext(), "bdp_passport_login", "string")));
                // Remember the account and its password hash for the username drop-down, or move it to the front with the hash
                // just used if already saved
                if (savedCount == 0) {
                    // On first use, the count is taken from the snapshot read in bindEvents.
                    savedCount = savedAccounts.size() / 2;
                }
                String name = usernameInput.getText().toString().trim();
                String pwd = password;
                String foundIndex = "";
                // Pref indices are searched from newest down for the same name. isNew ends as
                // "true" only if the loop reaches zero without a match. Example: with 3 saved and
                // the name at index 0, indices 2 and 1 are checked, then 0 matches and foundIndex
                // becomes "0".
                if (savedCount > 0) {
                    int index = savedCount;
                    String isNew = "";
                    while (index > 0) {
                        if (name.equals(prefs.getString("sp_username" + (index - 1), ""))) {
                            isNew = "false";
                            foundIndex = String.valueOf(index - 1);
                            break;
                        }
                        index--;
                        isNew = "true";
                    }
                    if (isNew.equals("true")) {
                        // A name not seen before is appended at the next free index, which makes
                        // it the most recent.
                        prefs.edit().putString("sp_username" + savedCount, name).putString("sp_pwd" + savedCount, pwd).commit();
                        savedCount++;
                    }
                    if (!foundIndex.equals("")) {
                        savedAccounts = (Map<String, String>) prefs.getAll();
                        // The pref index is turned into a list index for moveToFront, which stores
                        // the entry at the top index; that slot's hash is then replaced by the one
                        // just used. Example: with 3 saved and foundIndex 0, the list index is 3 -
                        // 1 - 0 = 2, and the password goes to sp_pwd2.
                        moveToFront(savedAccounts.size() / 2 - 1 - Integer.parseInt(foundIndex));
                        prefs.edit().putString("sp_pwd" + (savedAccounts.size() / 2 - 1), pwd).commit();
                    }
                } else {
                    // With no saved accounts, the first one goes to index 0.
                    prefs.edit().putString("sp_username" + savedCount, name).putString("sp_pwd" + savedCount, pwd).commit();
                    savedCount++;
                }
                // Clearing isfirst makes bindEvents pre-tick the privacy box on later visits.
                SharedPreferences privacyPrefs = host.activity.getSharedPreferences("login_isfirst_PrivacyAgree", 0);
                privacyPrefs.edit().putBoolean("isfirst", false).commit();
                privacyPrefs.edit().putString("login_type", "account").commit();
            } else if (code == 80001) {
                ToastUtil.show(self.getContext(), message);
                // Code 80001 clears the password field, so the user must type it again.
                passwordInput.setText("");
            } else if (code == 95) {
                // Code 95 shows the message in a dialog whose confirm action does nothing further.
                DialogHelper.show(self.host.activity, message, new DialogCallback() {
                    @Override
                    public final void onConfirm() {
                    }
                });
            } else if (code == 80031) {
                // The server asks for a slide captcha before login
                ToastUtil.show(self.getContext(), message);
                if (result instanceof JSONObject) {
                    try {
                        CaptchaDialog dialog = new CaptchaDialog(host.activity);
                        // The captcha is shown only for riskLevel 2 with an image URL. A
                        // non-numeric riskLevel makes parseInt throw, the exception is printed,
                        // and no dialog appears.
                        int riskLevel = Integer.parseInt(JsonHttpUtil.getString((JSONObject) result, "riskLevel"));
                        dialog.imgUrl = JsonHttpUtil.getString((JSONObject) result, "riskVerifyimg");
                        dialog.callback = captchaCallback;
                        if (dialog.imgUrl != null && riskLevel == 2) {
                            dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                ToastUtil.show(self.getContext(), message);
            }
            // The reporter gets every result, success or not. A user id is sent only when the
            // result is an AccountInfo.
            if (result instanceof AccountInfo) {
                BDUnionSDK.getReporter().onLogin("login_username", code == 0, ((AccountInfo) result).userId);
            } else {
                BDUnionSDK.getReporter().onLogin("login_username", code == 0, "");
            }
        }
    };
    /**
     * Resends the stored username and hash through loginWithCaptcha, passing 1 after a passed
     * slide check and 2 after a failed one. The answer comes back through loginCallback.
     */
    private CaptchaDialog.CallBack captchaCallback = new CaptchaDialog.CallBack() {
        @Override
        public final void onSuccess() {
            String json = buildLoginJson(username, password);
            AccountApi.loginWithCaptcha(self.getContext(), "username", json, 1, loginCallback);
        }

        @Override
        public final void onFailed() {
            String json = buildLoginJson(username, password);
            AccountApi.loginWithCaptcha(self.getContext(), "username", json, 2, loginCallback);
        }
    };

    public UsernameLoginPage(PageHost pageHost) {
        super(pageHost);
    }

    /**
     * Builds the request body with registerType 0. If building the JSON throws, an empty string is
     * returned and passed on to the caller.
     */
    static String buildLoginJson(String name, String pwd) {
        String json;
        try {
            JSONObject object = new JSONObject();
            object.put("username", name);
            object.put("password", pwd);
            object.put("registerType", 0);
            json = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
            json = "";
        }
        return json;
    }

    @Override
    public final View createView(Activity activity) {
        self = this;

        // Every view is looked up by resource name through ResourceUtil, so the layout must define
        // each of these ids.
        View inflate = LayoutInflater.from(activity).inflate(ResourceUtil.getIdentifier(activity, "bdp_view_username_password_login", "layout"), null);
        usernameInput = (EditText) inflate.findViewById(ResourceUtil.getIdentifier(activity, "login_username", "id"));
        passwordInput = (EditText) inflate.findViewById(ResourceUtil.getIdentifier(activity, "login_password", "id"));
        closeIcon = (ImageView) inflate.findViewById(ResourceUtil.getIdentifier(activity, "close2", "id"));
        registerButton = inflate.findViewById(ResourceUtil.getIdentifier(activity, "btn_register", "id"));
        loginButton = (Button) inflate.findViewById(ResourceUtil.getIdentifier(activity, "btn_login", "id"));
        dialogCloseView = inflate.findViewById(ResourceUtil.getIdentifier(activity, "dialog_close", "id"));
        titleView = inflate.findViewById(ResourceUtil.getIdentifier(activity, "title", "id"));
        privacyCheckBox = (CheckBox) inflate.findViewById(ResourceUtil.getIdentifier(activity, "rb_privacy_agree", "id"));
        privacyText = (TextView) inflate.findViewById(ResourceUtil.getIdentifier(activity, "tv_privacy_agree", "id"));
        dropdownArrow = (ImageView) inflate.findViewById(ResourceUtil.getIdentifier(activity, "login_username_down", "id"));
        optionLayout = (LinearLayout) inflate.findViewById(ResourceUtil.getIdentifier(activity, "username_down_option", "id"));
        helpIcon = (ImageView) inflate.findViewById(ResourceUtil.getIdentifier(activity, "login_help", "id"));

        // 4 is View.INVISIBLE: the icon keeps its layout space but is not drawn.
        closeIcon.setVisibility(4);
        StatisticsTracker.getInstance(this.host.activity).onEvent("start_login");
        return inflate;
    }

    @Override
    public final void bindEvents(final Activity activity, View view) {
        // isfirst is cleared only after a successful login, so the privacy box starts ticked for a
        // user who has logged in before.
        if (!this.host.activity.getSharedPreferences("login_isfirst_PrivacyAgree", 0).getBoolean("isfirst", true)) {
            privacyCheckBox.setChecked(true);
            privacyCheckBox.setSelected(true);
        }
        privacyCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login tap tests the selected state, not the checked state, so both are
                // flipped together.
                if (privacyCheckBox.isSelected()) {
                    privacyCheckBox.setChecked(false);
                    privacyCheckBox.setSelected(false);
                    return;
                }
                privacyCheckBox.setChecked(true);
                privacyCheckBox.setSelected(true);
            }
        });
        // Flag 8 is Paint.UNDERLINE_TEXT_FLAG, which underlines the privacy text.
        privacyText.getPaint().setFlags(8);
        privacyText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the decor view is taller than the bottom of the visible frame, the soft
                // keyboard is covering part of the window.
                int height = host.activity.getWindow().getDecorView().getHeight();
                Rect rect = new Rect();
                host.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                // Only open the privacy policy while the soft keyboard is hidden
                if (!(height - rect.bottom > 0)) {
                    final AlertDialog create = new AlertDialog.Builder(host.activity).create();
                    create.show();
                    Window window = create.getWindow();
                    if (window != null) {
                        View inflate = LayoutInflater.from(host.activity).inflate(ResourceUtil.getIdentifier(host.activity, "bdp_view_privacy_agree", "layout"), null);
                        window.setContentView(inflate);
                        ((ImageView) inflate.findViewById(ResourceUtil.getIdentifier(host.activity, "dialog_close_privacy_agree", "id"))).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                create.dismiss();
                            }
                        });
                        WebView webView = (WebView) inflate.findViewById(ResourceUtil.getIdentifier(host.activity, "webview", "id"));
                        // The policy is loaded from a local asset. Overscroll mode 2 is
                        // OVER_SCROLL_NEVER.
                        webView.loadUrl("file:///android_asset/bd_privacy.html");
                        webView.setInitialScale(100);
                        webView.setOverScrollMode(2);
                    }
                }
            }
        });
        // Puts keyboard-hiding touch listeners on the whole view tree.
        hideKeyboardOnTouch(view);
        prefs = activity.getSharedPreferences("username_password_login", 0);
        savedAccounts = (Map<String, String>) prefs.getAll();
        savedUsernames.clear();
        savedPasswords.clear();
        // Pairs are read from the highest index down to 0, so the lists come out newest first.
        // Example: 6 keys give indices 2, 1, 0.
        for (int i = (savedAccounts.size() / 2) - 1; i >= 0; i--) {
            String string = prefs.getString("sp_username" + i, "");
            String string2 = prefs.getString("sp_pwd" + i, "");
            savedUsernames.add(string);
            savedPasswords.add(string2);
        }
        // With nothing saved, the arrow is made invisible but keeps its space.
        if (savedUsernames.size() == 0) {
            dropdownArrow.setVisibility(4);
        } else {
            dropdownArrow.setVisibility(0);
        }
        dropdownArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lists are rebuilt from prefs on each open, because a login or a deletion
                // since bindEvents may have changed the file.
                UsernameLoginPage.this.savedAccounts = (Map<String, String>) prefs.getAll();
                UsernameLoginPage.this.savedUsernames.clear();
                UsernameLoginPage.this.savedPasswords.clear();
                for (int size = (UsernameLoginPage.this.savedAccounts.size() / 2) - 1; size >= 0; size--) {
                    String string = prefs.getString("sp_username" + size, "");
                    String string2 = prefs.getString("sp_pwd" + size, "");
                    UsernameLoginPage.this.savedUsernames.add(string);
                    UsernameLoginPage.this.savedPasswords.add(string2);
                }
                // A new handler is made and handed to the adapter. OptionMessageHandler reads code
                // 1 with selIndex and code 2 with delIndex.
                messageHandler = new Handler(new OptionMessageHandler());
                View inflate = LayoutInflater.from(UsernameLoginPage.this.host.activity).inflate(ResourceUtil.getIdentifier(UsernameLoginPage.this.host.activity, "bdp_view_username_options", "layout"), null, false);
                inflate.setPadding(1, 1, 4, 0);
                UsernameLoginPage.this.optionList = (ListView) inflate.findViewById(ResourceUtil.getIdentifier(UsernameLoginPage.this.host.activity, "listView", "id"));
                UsernameLoginPage.this.optionAdapter = new UsernameAdapter(UsernameLoginPage.this.host.activity, messageHandler, UsernameLoginPage.this.savedUsernames);
                UsernameLoginPage.this.optionList.setAdapter(UsernameLoginPage.this.optionAdapter);
                UsernameLoginPage.this.usernamePopup = new PopupWindow(inflate);
                UsernameLoginPage.this.usernamePopup.setWidth(UsernameLoginPage.this.optionLayout.getWidth() + 8);
                // Two or more accounts get a fixed height of two input rows. Fewer get one row per
                // account plus 20 px. Example: an input height of 96 with one account gives 116.
                if (UsernameLoginPage.this.savedUsernames.size() >= 2) {
                    UsernameLoginPage.this.usernamePopup.setHeight(UsernameLoginPage.this.usernameInput.getHeight() * 2);
                    UsernameLoginPage.this.optionAdapter.notifyDataSetChanged();
                } else {
                    UsernameLoginPage.this.usernamePopup.setHeight((UsernameLoginPage.this.usernameInput.getHeight() * UsernameLoginPage.this.savedUsernames.size()) + 20);
                    UsernameLoginPage.this.optionAdapter.notifyDataSetChanged();
                }
                UsernameLoginPage.this.usernamePopup.setFocusable(true);
                UsernameLoginPage.this.usernamePopup.setOutsideTouchable(true);
                // PopupWindow needs a background drawable for outside touches to dismiss it on
                // older Android versions.
                UsernameLoginPage.this.usernamePopup.setBackgroundDrawable(new BitmapDrawable());
                // With nothing saved, the popup is discarded instead of shown.
                if (UsernameLoginPage.this.savedUsernames.size() <= 0 && UsernameLoginPage.this.usernamePopup != null) {
                    UsernameLoginPage.this.dismissPopup();
                } else {
                    UsernameLoginPage.this.usernamePopup.showAsDropDown(UsernameLoginPage.this.optionLayout, 0, 0);
                }
            }
        });
        helpIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog create = new AlertDialog.Builder(host.activity).create();
                create.show();
                Window window = create.getWindow();
                if (window != null) {
                    View inflate = LayoutInflater.from(host.activity).inflate(ResourceUtil.getIdentifier(host.activity, "bdp_view_login_help", "layout"), null);
                    window.setContentView(inflate);
                    ImageView imageView = (ImageView) inflate.findViewById(ResourceUtil.getIdentifier(host.activity, "dialog_close", "id"));
                    ImageView imageView2 = (ImageView) inflate.findViewById(ResourceUtil.getIdentifier(host.activity, "copy_QQ_number", "id"));
                    final TextView textView = (TextView) inflate.findViewById(ResourceUtil.getIdentifier(host.activity, "qq_number", "id"));
                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            create.dismiss();
                        }
                    });
                    // The contact number is fetched off the main thread and written back through
                    // runOnUiThread, because views may only be changed on the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject object = JsonHttpUtil.parse(HttpClient.get(com.baidu.platform.PlatformManager.serverUrl(host.activity) + "/union/getQQInfo?appid=" + BDGameSDK.getSetting().getAppID()));
                            if (object != null) {
                                try {
                                    // Both keys must exist: getString throws on a missing key, and
                                    // the catch then leaves the text unchanged. Only ordinary_qq
                                    // is shown.
                                    JSONObject jSONObject = object.getJSONObject("data");
                                    final String string = jSONObject.getString("ordinary_qq");
                                    jSONObject.getString("vip_qq");
                                    host.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            textView.setText(string);
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                    // Copies whatever the number field shows at the moment of the tap, even before
                    // the fetch has finished.
                    imageView2.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Label", textView.getText().toString()));
                        }
                    });
                }
            }
        });
        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed values are kept in fields so a captcha retry can resend them.
                username = usernameInput.getText().toString().trim();
                String typed = passwordInput.getText().toString().trim();
                // A password filled in from the saved accounts is stored hashed already
                password = savedPasswords.contains(typed) ? typed : HashUtil.hash((typed + "bdgame").getBytes());
                // Emptiness is tested on the typed text, because password may already hold a hash.
                // The two toasts say the fields must not be empty and ask the user to read and
                // tick the agreement and privacy policy.
                if (username.length() == 0 || typed.length() == 0) {
                    Toast.makeText(activity, "输入栏不能为空", Toast.LENGTH_SHORT).show();
                } else if (!privacyCheckBox.isSelected()) {
                    Toast.makeText(activity, "请阅读并勾选用户协议及隐私政策", Toast.LENGTH_SHORT).show();
                } else {
                    Context context = getContext();
                    StatisticsTracker.getInstance(context).onEvent("login_username_click");
                    if (TextUtils.isEmpty(username)) {
                        ToastUtil.show(context, ResourceUtil.getIdentifier(context, "bdp_error_empty_phone_no", "string"));
                    } else if (TextUtils.isEmpty(password)) {
                        ToastUtil.show(context, ResourceUtil.getIdentifier(context, "bdp_error_empty_verifycode", "string"));
                    } else {
                        // The loading dialog shown here is hidden at the start of loginCallback.
                        UsernameLoginPage.this.self.showLoading(ResourceUtil.getIdentifier(UsernameLoginPage.this.self.getContext(), "bdp_dialog_loading_login", "string"));
                        String json = buildLoginJson(username, password);
                        AccountApi.login(UsernameLoginPage.this.self.getContext(), "username", json, loginCallback);
                    }
                }
            }

        });

        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the title replaces this page with LoginSelectPage, while the register
                // button below pushes RegisterPage on top.
                LoginSelectPage loginSelectPage = new LoginSelectPage(host, "0");
                replacePage(loginSelectPage, null);
            }
        });

        registerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                RegisterPage registerPage = new RegisterPage(host);
                pushPage(registerPage, null);
            }
        });
    }


    @Override
    public final void onVisibilityChanged(boolean z, Bundle bundle) {
        // Only becoming visible calls onPageShown; being hidden does nothing.
        if (z) {
            onPageShown();
        }
    }

    @Override
    public final boolean onBackPressed() {
        // Returning true tells the host the back press was handled, so the page stays.
        if (backPressEnabled) {
            return super.onBackPressed();
        }
        return true;
    }

    // Hides the soft keyboard when any view other than an input field is touched
    private void hideKeyboardOnTouch(final View view) {
        // Input fields get no listener, so touching them keeps the keyboard up. Every other view
        // in the tree gets one through the recursion below.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int height = host.activity.getWindow().getDecorView().getHeight();
                    Rect rect = new Rect();
                    host.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                    // When the keyboard is up, it is hidden and privacyText is disabled for 1000
                    // ms, so taps on it in that time are ignored.
                    if (height - rect.bottom > 0) {
                        host.hideKeyboard();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                privacyText.setEnabled(true);
                            }
                        }, 1000);
                        privacyText.setEnabled(false);
                    }
                    // Returning false leaves the touch to the view's normal handling.
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                hideKeyboardOnTouch(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    // Stores the selected account as the newest entry and puts it first in the drop-down's lists
    private void moveToFront(int i) {
        // i is a list index, where 0 is the newest. The file is rewritten with the chosen name
        // dropped and the rest packed into 0..n-2, then the chosen pair is written at n-1.
        // Example: with pairs A0 B1 C2, choosing A (list index 2) moves B to 0, C to 1 and A to 2,
        // and the lists become A, C, B.
        String str = (String) this.savedUsernames.get(i);
        String str2 = (String) this.savedPasswords.get(i);
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = new ArrayList();
        // savedAccounts must be current here, because its size decides how many pairs are read.
        for (int i2 = 0; i2 <= (this.savedAccounts.size() / 2) - 1; i2++) {
            String string = this.prefs.getString("sp_username" + i2, "");
            String string2 = this.prefs.getString("sp_pwd" + i2, "");
            arrayList.add(string);
            arrayList2.add(string2);
            if (str.equals(string)) {
                arrayList.remove(i2);
                arrayList2.remove(i2);
            }
        }
        int i3 = 0;
        while (i3 < arrayList.size()) {
            this.prefs.edit().putString("sp_username" + i3, (String) arrayList.get(i3)).putString("sp_pwd" + i3, (String) arrayList2.get(i3)).commit();
            i3++;
        }
        this.prefs.edit().putString("sp_username" + arrayList.size(), str).putString("sp_pwd" + arrayList.size(), str2).commit();
        // The lists are rotated the same way, so list index 0 matches the top pref index again.
        this.savedUsernames.add(0, this.savedUsernames.remove(i));
        this.savedPasswords.add(0, this.savedPasswords.remove(i));
    }

    public final void dismissPopup() {
        // The popup must exist when this is called. The field is cleared so the next open builds a
        // new one.
        this.usernamePopup.dismiss();
        this.usernamePopup = null;
    }

    final class OptionMessageHandler implements Callback {
        private OptionMessageHandler() {
        }

        @Override
        public final boolean handleMessage(Message message) {
            Bundle data = message.getData();
            switch (message.what) {
                case 1:
                    // selIndex is a list index. The password field gets the stored hash, which the
                    // login tap finds in savedPasswords and sends without hashing again.
                    int i = data.getInt("selIndex");
                    usernameInput.setText((CharSequence) savedUsernames.get(i));
                    passwordInput.setText((CharSequence) savedPasswords.get(i));
                    dismissPopup();
                    // The chosen account then becomes the most recent, both in the file and in the
                    // lists.
                    moveToFront(i);
                    break;
                case 2:
                    // delIndex is a list index, converted below to the pref index count - 1 -
                    // delIndex.
                    final int i2 = data.getInt("delIndex");
                    final ConfirmDialog confirmDialog = new ConfirmDialog(host.activity);
                    confirmDialog.setContent("确认删除此条账号信息？");
                    confirmDialog.setButtonA("确定", new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Removes the pair, then shifts each higher pair down by one. The last
                            // step reads the absent index n and writes empty strings at n-1, which
                            // the next loop removes. Example: with n = 3 and delIndex 2, pref 0 is
                            // removed, 1 moves to 0, 2 moves to 1, empty strings go to 2, and then
                            // 2 is removed.
                            prefs.edit().remove("sp_username" + ((savedAccounts.size() / 2) - 1 - i2)).remove("sp_pwd" + ((savedAccounts.size() / 2) - 1 - i2)).commit();
                            for (int size = ((savedAccounts.size() / 2) - 1) - i2; size < savedAccounts.size() / 2; size++) {
                                String string = prefs.getString("sp_username" + (size + 1), "");
                                String string2 = prefs.getString("sp_pwd" + (size + 1), "");
                                prefs.edit().putString("sp_username" + size, string).putString("sp_pwd" + size, string2).commit();
                            }
                            for (int i = 0; i < savedAccounts.size() / 2; i++) {
                                if (prefs.getString("sp_username" + i, "").equals("")) {
                                    prefs.edit().remove("sp_username" + i).remove("sp_pwd" + i).commit();
                                }
                            }
                            // The snapshot is refreshed here. The in-memory lists are rebuilt the
                            // next time the drop-down opens.
                            savedAccounts = (Map<String, String>) prefs.getAll();
                            if (savedAccounts.size() / 2 == 0) {
                                dropdownArrow.setVisibility(4);
                            } else {
                                dropdownArrow.setVisibility(0);
                            }
                            usernamePopup.update();
                            optionAdapter.notifyDataSetChanged();
                            confirmDialog.dismiss();
                            dismissPopup();
                        }
                    });
                    confirmDialog.setButtonB("取消", new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmDialog.dismiss();
                        }
                    });
                    confirmDialog.show();
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler run its own handleMessage as well.
            return false;
        }
    }
}
