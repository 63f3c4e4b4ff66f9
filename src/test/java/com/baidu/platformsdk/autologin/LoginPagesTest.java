/*
 * Drives the login pages inside BDContainerActivity the way a user would. open() stores the login
 * type the activity reads to pick its first page, then builds the activity. type() and click() act
 * on views found by resource name in the current page, then run the main looper so the posted work
 * finishes. Tests check toasts, dialogs, the SharedPreferences the pages write and the session
 * that results. They run against a fresh StandInServer whose fields (codes, users, riskLevel,
 * accountMessages) are read or set to steer its answers. setUp clears the SessionManager,
 * LoadingUtil and StatisticsTracker statics, so no login, loading dialog or tracked event carries
 * over between tests.
 */
package com.baidu.platformsdk.autologin;

import static testsupport.Servers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.platform.crypto.HashUtil;
import com.baidu.platform.ui.BDContainerActivity;
import com.baidu.platformsdk.autologin.model.AccountInfo;
import com.baidu.platformsdk.core.SessionManager;
import com.baidu.platformsdk.page.BasePage;
import com.baidu.platformsdk.resource.ResourceUtil;
import com.baidu.platformsdk.utils.LoadingUtil;
import com.baidu.platformsdk.utils.StatisticsTracker;
import com.baidu.platformsdk.widget.RegisterSuccessDialog;
import com.baidu.platformsdk.widget.swipecaptchaview.CaptchaDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import standin.StandInServer;
import testsupport.Servers;

/** The phone, username and register pages as BDContainerActivity shows them, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginPagesTest {
    private static final String PHONE = "13800001234";
    private StandInServer server;
    private BDContainerActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Servers.start();
        Servers.clearStatic(SessionManager.class, "instance");
        Servers.clearStatic(LoadingUtil.class, "dialog");
        Servers.clearStatic(StatisticsTracker.class, "instance");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void phoneCodeLogin() throws Exception {
        // A null login type opens the phone page.
        assertTrue(open(null) instanceof PhoneLoginView);
        type("login_by_phone_num", PHONE);
        // The get-code button enables as soon as a valid number is typed, before the privacy box
        // is ticked.
        assertTrue(view("login__verification_num_get").isEnabled());
        click("rb_privacy_agree");
        click("login__verification_num_get");
        assertFalse(view("login__verification_num_get").isEnabled()); // counting down
        waitFor(() -> tracked("login_phone_verify_send")); // the send has answered
        // server.codes holds the code the server last issued for each phone number.
        type("login_verification_num", server.codes.get(PHONE));
        assertTrue(view("btn_login_by_phone_num").isEnabled());
        click("btn_login_by_phone_num");
        waitFor(() -> activity.isFinishing());
        // loginType 1 is what the phone-code login leaves on the session, and "phone" is saved as
        // the last login type.
        assertEquals(1, SessionManager.getInstance().getLoginUser().loginType);
        assertEquals("phone", privacyPrefs().getString("login_type", ""));
    }

    @Test
    public void phoneRules() throws Exception {
        open(null);
        // The checks run in order, each with its own toast: empty fields, number format, the
        // privacy box, then whether a code was requested.
        click("btn_login_by_phone_num");
        assertEquals("输入栏不能为空", ShadowToast.getTextOfLatestToast());
        // The format check fires while typing, with no click, and keeps the get-code button
        // disabled.
        type("login_by_phone_num", "12345678901");
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        assertFalse(view("login__verification_num_get").isEnabled());
        type("login_by_phone_num", PHONE);
        type("login_verification_num", "0000");
        click("btn_login_by_phone_num");
        assertEquals("请阅读并勾选用户协议及隐私政策", ShadowToast.getTextOfLatestToast());
        click("rb_privacy_agree");
        click("btn_login_by_phone_num");
        assertEquals("未获取验证码", ShadowToast.getTextOfLatestToast());
        // 80001: a wrong code is cleared
        click("login__verification_num_get");
        waitFor(() -> tracked("login_phone_verify_send")); // the send has answered
        // Picks a code that cannot match the issued one. If the server issued 0000 this types
        // 1111, otherwise 0000.
        String wrong = server.codes.get(PHONE).equals("0000") ? "1111" : "0000";
        type("login_verification_num", wrong);
        click("btn_login_by_phone_num");
        waitFor(() -> "验证码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // A rejected code is wiped from the field so the user retypes it.
        assertEquals("", text("login_verification_num"));
        // 80031: a solved captcha sends the login again
        server.riskLevel = 2;
        type("login_verification_num", server.codes.get(PHONE));
        click("btn_login_by_phone_num");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CaptchaDialog);
        CaptchaDialog captcha = (CaptchaDialog) ShadowDialog.getLatestDialog();
        // Releasing the slider at its target solves the captcha, and the page resends the login on
        // its own.
        captcha.release(captcha.target);
        waitFor(() -> activity.isFinishing());
        assertNotNull(SessionManager.getInstance().getLoginUser());
    }

    @Test
    public void guestLogin() throws Exception {
        open(null);
        click("login_guest");
        waitFor(() -> activity.isFinishing());
        AccountInfo user = SessionManager.getInstance().getLoginUser();
        assertTrue(user.guest);
        assertTrue(server.users.get(user.userId).guest);
    }

    @Test
    public void usernameLogin() throws Exception {
        // Registers user 77 with the password hash the page will send.
        addUser("77", "player01", "abc123");
        // Login type "account" opens the username page instead of the phone page.
        assertTrue(open("account") instanceof UsernameLoginPage);
        type("login_username", "player01");
        type("login_password", "abc123");
        click("rb_privacy_agree");
        click("btn_login");
        waitFor(() -> activity.isFinishing());
        assertEquals("77", SessionManager.getInstance().getLoginUid());
        // A successful login saves the username under slot 0 of username_password_login.
        SharedPreferences saved = activity.getSharedPreferences("username_password_login", Context.MODE_PRIVATE);
        assertEquals("player01", saved.getString("sp_username0", ""));
        assertEquals("account", privacyPrefs().getString("login_type", ""));
    }

    @Test
    public void usernameRules() throws Exception {
        addUser("78", "player02", "abc123");
        open("account");
        type("login_username", "player02");
        // Only the username is filled, so the empty-field toast comes before the privacy check.
        click("btn_login");
        assertEquals("输入栏不能为空", ShadowToast.getTextOfLatestToast());
        type("login_password", "wrong1");
        click("btn_login");
        assertEquals("请阅读并勾选用户协议及隐私政策", ShadowToast.getTextOfLatestToast());
        click("rb_privacy_agree");
        click("btn_login");
        waitFor(() -> "用户名或密码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // A wrong password is cleared from the field after the error toast.
        assertEquals("", text("login_password"));
        // 95: the account's message in a dialog
        server.accountMessages.put("player02", "账号存在风险");
        type("login_password", "abc123");
        click("btn_login");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("账号存在风险", alertMessage());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void savedAccountsSelectAndDelete() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences saved = app.getSharedPreferences("username_password_login", Context.MODE_PRIVATE);
        // Saved accounts use numbered keys sp_usernameN and sp_pwdN. Here a1 is slot 0 and b2 is
        // slot 1, and the dropdown lists the highest slot first.
        saved.edit().putString("sp_username0", "a1").putString("sp_pwd0", "pa1")
                .putString("sp_username1", "b2").putString("sp_pwd1", "pb2").commit();
        UsernameLoginPage page = (UsernameLoginPage) open("account");
        click("login_username_down");
        assertEquals("b2", page.optionAdapter.getItem(0)); // newest first
        // Row 1 is a1, because the list is reversed. Picking it fills a1 and its stored password,
        // and rewrites the slots so a1 is in slot 1 and lists first.
        row(page, 1, "item_text").performClick();
        idle();
        assertEquals("a1", text("login_username"));
        assertEquals("pa1", text("login_password"));
        assertEquals("a1", saved.getString("sp_username1", "")); // moved to the front
        click("login_username_down");
        assertEquals("a1", page.optionAdapter.getItem(0));
        // Deleting a1 from row 0 asks for confirmation. After button a, b2 is renumbered to slot 0
        // and slot 1 is removed.
        row(page, 0, "delImage").performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(ResourceUtil.getIdentifier(activity, "core_confirm_button_a", "id")).performClick();
        idle();
        assertEquals("b2", saved.getString("sp_username0", ""));
        assertFalse(saved.contains("sp_username1"));
    }

    /** A saved account picked and logged in with a new password goes to the front with that password's hash. */
    @Test
    public void savedAccountLoginKeepsTheNewPasswordHash() throws Exception {
        addUser("79", "a1", "new123");
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("username_password_login", Context.MODE_PRIVATE);
        // a1 is saved with a hash that does not match new123, so the login can only succeed with
        // the typed password.
        saved.edit().putString("sp_username0", "a1").putString("sp_pwd0", "old-hash")
                .putString("sp_username1", "b2").putString("sp_pwd1", "hash-b2").commit();
        UsernameLoginPage page = (UsernameLoginPage) open("account");
        click("login_username_down");
        row(page, 1, "item_text").performClick();
        idle();
        type("login_password", "new123");
        click("rb_privacy_agree");
        click("btn_login");
        waitFor(() -> activity.isFinishing());
        assertEquals("a1", saved.getString("sp_username1", ""));
        // a1 stays in the top slot 1, now holding the hash of new123 plus the bdgame suffix in
        // place of old-hash.
        assertEquals(HashUtil.hash("new123bdgame".getBytes()), saved.getString("sp_pwd1", ""));
    }

    @Test
    public void register() throws Exception {
        open("account");
        click("btn_register");
        // The register page prefills a generated 15-character username and 9-character password.
        assertTrue(page() instanceof RegisterPage);
        String name = text("login_username");
        assertEquals(15, name.length());
        String password = text("login_password");
        assertEquals(9, password.length());
        click("rb_privacy_agree");
        click("btn_login");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof RegisterSuccessDialog);
        // The success dialog carries a bitmap. By then the new account and its hashed password are
        // saved in slot 0 and the user is logged in.
        assertNotNull(((RegisterSuccessDialog) ShadowDialog.getLatestDialog()).bmp);
        assertEquals(name, activity.getSharedPreferences("username_password_login", Context.MODE_PRIVATE).getString("sp_username0", ""));
        assertEquals(HashUtil.hash((password + "bdgame").getBytes()),
                activity.getSharedPreferences("username_password_login", Context.MODE_PRIVATE).getString("sp_pwd0", ""));
        assertEquals(name, SessionManager.getInstance().getLoginUser().username);
        ShadowDialog.getLatestDialog().findViewById(ResourceUtil.getIdentifier(activity, "core_register_enter", "id")).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // the new account logs in on the username page (the same password hash as at register)
        SessionManager.getInstance().logout();
        activity.getSharedPreferences("bdp_account", Context.MODE_PRIVATE).edit().clear().commit(); // no auto login
        // Picking slot 0 fills the saved hash as the password, so the click logs in without
        // typing. This only works if register stored the same hash the login sends.
        UsernameLoginPage login = (UsernameLoginPage) open("account");
        click("login_username_down");
        row(login, 0, "item_text").performClick();
        idle();
        click("btn_login");
        waitFor(() -> activity.isFinishing());
        assertEquals(name, SessionManager.getInstance().getLoginUser().username);
    }

    @Test
    public void titlesSwitchPages() {
        // the phone page's title opens the username page, whose title opens LoginSelectPage
        open(null);
        click("title");
        assertTrue(page() instanceof UsernameLoginPage);
        click("title");
        assertTrue(page() instanceof LoginSelectPage);
        click("btn_select_phone");
        assertTrue(page() instanceof PhoneLoginView);
        // without guest login the page shows its close view, which cancels the login
        assertEquals(View.VISIBLE, view("dialog_close").getVisibility());
        click("dialog_close");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privacyPolicyDialog() {
        open(null);
        click("tv_privacy_agree");
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        WebView web = dialog.findViewById(ResourceUtil.getIdentifier(activity, "webview", "id"));
        // The privacy dialog loads a page bundled in the app's assets, and its close view
        // dismisses it.
        assertEquals("file:///android_asset/bd_privacy.html", Shadows.shadowOf(web).getLastLoadedUrl());
        dialog.findViewById(ResourceUtil.getIdentifier(activity, "dialog_close_privacy_agree", "id")).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void registerRules() throws Exception {
        open("account");
        click("btn_register");
        // Password checks in order: empty, length 6 to 15 (ab12 has 4), letters and digits only
        // (abc_1234 has an underscore), then the privacy box.
        type("login_password", "");
        click("btn_login");
        assertEquals("输入栏不能为空", ShadowToast.getTextOfLatestToast());
        type("login_password", "ab12");
        click("btn_login");
        assertEquals("密码长度请设置在6-15位", ShadowToast.getTextOfLatestToast());
        type("login_password", "abc_1234");
        click("btn_login");
        assertEquals("密码请使用数字和字母组合", ShadowToast.getTextOfLatestToast());
        type("login_password", "abc1234");
        click("btn_login");
        assertEquals("请阅读并勾选用户协议及隐私政策", ShadowToast.getTextOfLatestToast());
        // 80031: a failed captcha is sent as such and the server asks again
        server.riskLevel = 2;
        click("rb_privacy_agree");
        click("btn_login");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CaptchaDialog);
        CaptchaDialog first = (CaptchaDialog) ShadowDialog.getLatestDialog();
        // Releases far from the target: at 0 when the target is above 50, else at 100. Either way
        // the release is at least 50 away.
        first.release(first.target > 50 ? 0 : 100);
        // The server answers the failed captcha with a new captcha, and no user is created.
        waitFor(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog() instanceof CaptchaDialog);
        assertTrue(server.users.isEmpty());
    }

    /** A registered user; the pages send the password as MD5 of password + "bdgame". */
    private void addUser(String userId, String username, String password) {
        StandInServer.User user = new StandInServer.User();
        user.userId = userId;
        user.username = username;
        user.password = HashUtil.hash((password + "bdgame").getBytes());
        server.users.put(userId, user);
    }

    private static String alertMessage() {
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private BasePage open(String loginType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BDContainerActivity.class);
        // Stores the login type the activity reads to choose its first page. In SharedPreferences,
        // putString with null removes the key.
        RuntimeEnvironment.getApplication().getSharedPreferences("login_isfirst_PrivacyAgree", Context.MODE_PRIVATE).edit().putString("login_type", loginType).commit();
        activity = Robolectric.buildActivity(BDContainerActivity.class, intent).setup().get();
        return page();
    }

    private BasePage page() {
        return activity.getViewControllerManager().getCurrentPage();
    }

    private <T extends View> T view(String id) {
        // Searches only the current page's content view, so after a page switch the ids resolve
        // within the new page.
        return page().getContentView().findViewById(ResourceUtil.getIdentifier(activity, id, "id"));
    }

    private View row(UsernameLoginPage page, int position, String id) {
        ListView list = page.usernamePopup.getContentView().findViewById(ResourceUtil.getIdentifier(activity, "listView", "id"));
        // getChildAt counts the rows on screen, so position matches the adapter only while the
        // list is unscrolled.
        View row = list.getChildAt(position);
        return row.findViewById(ResourceUtil.getIdentifier(activity, id, "id"));
    }

    private String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(String id, String text) {
        EditText edit = view(id);
        edit.requestFocus();
        // Clearing first, then appending one character at a time, lets listeners on the field see
        // each keystroke, as the phone-format check needs.
        edit.setText("");
        for (char c : text.toCharArray()) { // key by key, as a user types
            edit.append(String.valueOf(c));
        }
        idle();
    }

    private void click(String id) {
        view(id).performClick();
        idle();
    }

    private SharedPreferences privacyPrefs() {
        return activity.getSharedPreferences("login_isfirst_PrivacyAgree", Context.MODE_PRIVATE);
    }

    private boolean tracked(String event) {
        // The events StatisticsTracker recorded. Tests wait on login_phone_verify_send as the sign
        // that the code request has answered.
        return StatisticsTracker.getInstance(activity).events.contains(event);
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

}
