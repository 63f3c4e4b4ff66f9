/*
 * Exercises the channel SDK the way a game does. The Splash subclass initialises the Baidu SDK
 * from sdk.properties, and start() then hands the game activity to CSMasterSDK. Each test logs in,
 * pays, switches account or quits through the container activities the SDK starts, which
 * containerPage builds from the application's recorded intents. Results from every
 * CSMasterCallBack land in one answers list, read in order by answer(). setUp clears static
 * singletons and event recorders so that no login, float button or pay state crosses tests.
 */
package com.lib.csmaster.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.alipay.sdk.app.PayTask;
import com.baidu.bdunion.BDUnionSDK;
import com.baidu.gamesdk.BDGameSDK;
import com.baidu.platform.floatview.FloatViewHelper;
import com.baidu.platform.ui.BDContainerActivity;
import com.baidu.platform.ui.loginad.LoginAdDialog;
import com.baidu.platformsdk.core.SessionManager;
import com.baidu.platformsdk.utils.StatisticsTracker;
import com.cs.master.callback.CSMasterCallBack;
import com.cs.master.contacts.CSMasterGameAction;
import com.cs.master.entity.CSMasterErrorInfo;
import com.cs.master.entity.pay.CSMasterCpPayInfo;
import com.cs.master.entity.user.CSMasterGotUserInfo;
import com.cs.master.entity.user.CSMasterPlatformSubUserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import testsupport.Servers;

/** The channel SDK as a game drives it (its splash, then CSMasterSDK) over the Baidu platform. */
@RunWith(RobolectricTestRunner.class)
public class CSMasterSDKTest {
    /** The game's splash. */
    public static class Splash extends CSMasterSplashActivity {
        /**
         * Set by onSplashFinish; tests wait on it to know the hand-over happened, and a failed
         * start leaves it false.
         */
        boolean finished;

        @Override
        protected void onSplashFinish() {
            finished = true;
        }
    }

    /** A splash built with another sdk.properties. */
    public static class OtherConfigSplash extends Splash {
        /**
         * Static because Robolectric creates the activity from its class; each case sets it before
         * the build to swap in other sdk.properties.
         */
        static AssetManager assets;

        @Override
        public AssetManager getAssets() {
            return assets;
        }
    }

    private StandInServer server;
    private Application app;
    private Activity game;
    private CSMasterSDK sdk;
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Servers.start();
        app = RuntimeEnvironment.getApplication();
        // Each cleared singleton would otherwise keep the previous test's SDK, session, float
        // button or login-ad state.
        Servers.clearStatic(CSMasterSDK.class, "masterSDk");
        Servers.clearStatic(SessionManager.class, "instance");
        Servers.clearStatic(FloatViewHelper.class, "instance");
        Servers.clearStatic(LoginAdDialog.class, "instance");
        PayTask.reset();
        BDUnionSDK.events.clear();
        // Reset so the splash test can check that nothing sets it on a device without an OAID.
        BDGameSDK.oaid = null;
    }

    @After
    public void tearDown() {
        // Detaches this test's listener from SessionManager before the server goes down.
        SessionManager.getInstance().setListener(null);
        server.stop();
    }

    /** The splash initialises Baidu with sdk.properties and hands over; this device has no OAID. */
    @Test
    public void splashInitialisesBaiduAndHandsOver() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        waitFor(() -> splash.finished);
        assertEquals(20251216, BDGameSDK.getSetting().getAppID());
        assertEquals("7c76630fc12e6bf5", BDGameSDK.getSetting().getAppKey());
        // The splash stays open after handing over; only a failed start finishes it.
        assertFalse(splash.isFinishing());
        assertNull(BDGameSDK.oaid);
        assertTrue(BDUnionSDK.events.contains("onStartApp"));
    }

    /** A missing or non-numeric baidu_appid, or a failed init, toasts and finishes the splash. */
    @Test
    public void badAppIdOrFailedInitStopsTheSplash() throws Exception {
        for (String props : new String[]{"baidu_appkey=k\n", "baidu_appid=12a\nbaidu_appkey=k\n"}) {
            OtherConfigSplash.assets = assetsWith(props);
            // create() alone is enough, because both bad configs finish the splash during
            // onCreate.
            assertTrue(props, Robolectric.buildActivity(OtherConfigSplash.class).create().get().isFinishing());
            assertEquals("启动失败", ShadowToast.getTextOfLatestToast());
        }
        // Starting and then stopping a server yields a URL with nothing listening, so init fails
        // on a connection error rather than on a server answer.
        StandInServer dead = new StandInServer().start();
        dead.stop();
        // BDP_SERVER in the manifest meta-data points the Baidu platform at that address for this
        // splash.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("BDP_SERVER", dead.url());
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        waitFor(splash::isFinishing);
        assertEquals("启动失败", ShadowToast.getTextOfLatestToast());
        assertFalse(splash.finished);
    }

    /** Baidu's login page (a guest) → the channel server's user, with the Baidu uid; guests are age 0. */
    @Test
    public void guestLoginGivesTheChannelUser() {
        start();
        login();
        verified(30); // an adult: a guest still reports 0
        BDGameSDK.logout();
        CSMasterGotUserInfo user = login();
        String uid = BDGameSDK.getLoginUid();
        // The channel user carries the Baidu uid, its user id is that uid prefixed with weiyou_,
        // and the server's token map shows the token was issued for that user.
        assertEquals(uid, user.getChanenelUid());
        assertEquals("weiyou_" + uid, user.getUserId());
        assertEquals(user.getUserId(), server.channelTokens.get(user.getToken()));
        assertEquals(0, user.getAge());
        assertNotNull(FloatViewHelper.getInstance().floatButton);
    }

    /** A phone user's age comes from the real-name state (4 → 15). */
    @Test
    public void phoneUserAgeFromTheAuthState() {
        start();
        sdk.login(game, callBack());
        Activity page = containerPage();
        ((EditText) view(page, "login_by_phone_num")).setText("13800138000");
        click(page, "login__verification_num_get");
        // The code request is asynchronous; the statistics event marks that server.codes now holds
        // a code for this number.
        waitFor(() -> StatisticsTracker.getInstance(page).events.contains("login_phone_verify_send"));
        ((EditText) view(page, "login_verification_num")).setText(server.codes.get("13800138000"));
        click(page, "rb_privacy_agree");
        click(page, "btn_login_by_phone_num");
        // A fresh phone user not yet verified reports age 0.
        assertEquals(0, ((CSMasterGotUserInfo) answer()).getAge());
        verified(15);
        BDGameSDK.logout();
        // Logging in again as the saved account picks up the record made by verified(15), so the
        // age follows it.
        CSMasterGotUserInfo user = login(); // again, as the saved account
        assertEquals(15, user.getAge());
        assertEquals("weiyou_" + BDGameSDK.getLoginUid(), user.getUserId());
    }

    /** A cancelled Baidu login and one the channel server cannot confirm both give -100103. */
    @Test
    public void failedLoginsGiveMinus100103() throws Exception {
        start();
        sdk.login(game, callBack());
        containerPage().onBackPressed();
        assertEquals(-100103, ((CSMasterErrorInfo) answer()).getCode());
        StandInServer dead = new StandInServer().start();
        dead.stop();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("MASTER_SERVER", dead.url());
        sdk.onCreate(Robolectric.buildActivity(Activity.class).setup().get()); // a second game activity
        sdk.login(game, callBack());
        click(containerPage(), "login_guest");
        assertEquals(-100103, ((CSMasterErrorInfo) answer()).getCode());
        assertNull(FloatViewHelper.getInstance().floatButton);
    }

    /**
     * The channel order (id, extra) is paid through Baidu; the unpaid answer (-30) gives -100204; a pay
     * right after is only logged; a few seconds later pays go through again (-31 → -100204), and a paid one succeeds.
     */
    @Test
    public void payMakesTheChannelOrderAndPaysThroughBaidu() throws Exception {
        start();
        login();
        sdk.doPayBySDK(game, payInfo("cp-1"), callBack());
        Activity pay = containerPage();
        assertEquals(1, server.channelOrders.size());
        // The channel server made one order for cp-1, and its order_id keys the Baidu pay order,
        // so the two can be matched.
        Map<String, String> order = server.channelOrders.values().iterator().next();
        assertEquals("cp-1", order.get("cp_order_id"));
        StandInServer.PayOrder baidu = server.payOrders.get(order.get("order_id"));
        // The amount "6" arrives as 600, that is times 100; cp-4's "6.5" below arrives as 650.
        assertEquals(600, baidu.amount);
        assertEquals("role=7", baidu.extInfo);
        click(pay, "bdp_paycenter_btn_pay");
        // PayTask has no scripted answer after the reset in setUp; the result is -100204.
        assertEquals(-100204, ((CSMasterErrorInfo) answer()).getCode());

        sdk.doPayBySDK(game, payInfo("cp-2"), callBack());
        // The sleep and idle let any delayed work run. cp-2 came right after cp-1, so no new
        // channel order and no container are expected.
        Thread.sleep(200);
        idle();
        assertEquals(1, server.channelOrders.size());
        assertNull(shadowOf(app).peekNextStartedActivity());

        // 3000 ms puts this pay past the period in which cp-2 was only logged. Alipay status 4000
        // then ends as -100204.
        Thread.sleep(3000);
        PayTask.answer("4000", "支付失败");
        sdk.doPayBySDK(game, payInfo("cp-3"), callBack());
        click(containerPage(), "bdp_paycenter_btn_pay");
        assertEquals(-100204, ((CSMasterErrorInfo) answer()).getCode());
        // Alipay orders came only from cp-1 and cp-3; cp-2 never produced one.
        assertEquals(2, PayTask.orders.size());

        // a paid amount with a decimal part answers the game's success
        Thread.sleep(3000);
        PayTask.answer("9000", "");
        CSMasterCpPayInfo decimal = payInfo("cp-4");
        decimal.setAmount("6.5");
        sdk.doPayBySDK(game, decimal, callBack());
        click(containerPage(), "bdp_paycenter_btn_pay");
        // Success answers with a Bundle rather than an error info.
        assertTrue(answer() instanceof Bundle);
        assertEquals(3, server.channelOrders.size());
        assertTrue(server.payOrders.values().stream().anyMatch(o -> o.amount == 650));
    }

    /** Switch account in the float view's menu: the new login goes to the server and the switch callback. */
    @Test
    public void switchAccountFromTheFloatView() {
        start();
        login();
        sdk.setFloatViewSwitchAccountListener(game, callBack());
        switchAccount();
        containerPage(); // the saved account logs in again by itself
        CSMasterGotUserInfo user = (CSMasterGotUserInfo) answer();
        assertEquals(BDGameSDK.getLoginUid(), user.getChanenelUid());
        assertNotNull(FloatViewHelper.getInstance().floatButton);
    }

    /** Leaving the switch login (-21) closes the float view; with a switch callback it is told -1000103. */
    @Test
    public void leftSwitchLoginClosesTheFloatViewAndTellsTheCallback() throws Exception {
        start();
        login();
        switchAccount();
        containerPage().onBackPressed();
        // Nothing should arrive, so the test waits and runs the main looper before checking that
        // the float button is gone and no callback fired.
        Thread.sleep(100);
        idle();
        assertNull(FloatViewHelper.getInstance().floatButton);
        assertTrue(answers.isEmpty());

        login();
        sdk.setFloatViewSwitchAccountListener(game, callBack());
        switchAccount();
        containerPage().onBackPressed();
        assertEquals(-1000103, ((CSMasterErrorInfo) answer()).getCode());
    }

    /** Anti-addiction closes Baidu's dialogs; a session the server dropped ends the user (-1000103). */
    @Test
    public void antiAddictionAndSessionExpiry() {
        start();
        login();
        sdk.setFloatViewSwitchAccountListener(game, callBack());
        // The server's anti-addiction entry for this uid is what the check on resume meets.
        server.antiAddictionOut.put(BDGameSDK.getLoginUid(), 7200L);
        sdk.quit(game, () -> answers.add("quit"));
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        sdk.onResume(game);
        // The exit dialog from quit is closed by that check, and the quit runnable is never
        // called.
        waitFor(() -> !exit.isShowing());
        assertTrue(answers.isEmpty());

        // Clearing the server's tokens invalidates the session; the pause and resume pair runs the
        // check that notices it.
        server.tokens.clear();
        sdk.onPause(game);
        sdk.onResume(game);
        assertEquals(-1000103, ((CSMasterErrorInfo) answer()).getCode());
        assertNull(BDGameSDK.getLoginUid());
        assertNull(FloatViewHelper.getInstance().floatButton);
    }

    /** Only ENTER_SERVER is reported to Baidu; quit through the exit dialog; pause/resume; logout. */
    @Test
    public void roleReportQuitLifecycleAndLogout() {
        start();
        login();
        CSMasterPlatformSubUserInfo role = new CSMasterPlatformSubUserInfo();
        role.setRoleName("勇者");
        role.setZoneId("s1");
        role.setZoneName("一区");
        role.setGameLevel("12");
        role.setPower("3000");
        sdk.submitUserInfo(game, CSMasterGameAction.CREATE_ROLE, role);
        sdk.submitUserInfo(game, CSMasterGameAction.LEVEL_UP, role);
        // CREATE_ROLE and LEVEL_UP with the same role must leave no onUserData event.
        assertFalse(BDUnionSDK.events.stream().anyMatch(e -> e.startsWith("onUserData:")));
        sdk.submitUserInfo(game, CSMasterGameAction.ENTER_SERVER, role);
        // The last event is the ENTER_SERVER report, where roleName, zoneName and zoneId appear as
        // nick, region and server.
        String reported = BDUnionSDK.events.get(BDUnionSDK.events.size() - 1);
        assertTrue(reported, reported.startsWith("onUserData:") && reported.contains("\"nick\":\"勇者\"")
                && reported.contains("\"region\":\"一区\"") && reported.contains("\"server\":\"s1\""));

        sdk.quit(game, () -> answers.add("quit"));
        // Cancel closes the exit dialog without running the quit callback; confirm runs it once.
        click(ShadowDialog.getLatestDialog(), "bdp_exit_cancel");
        assertTrue(answers.isEmpty());
        sdk.quit(game, () -> answers.add("quit"));
        click(ShadowDialog.getLatestDialog(), "bdp_exit_confirm");
        assertEquals("quit", answers.remove(0));

        // The same float button object is kept across pause and resume; only its visibility
        // changes.
        View floatButton = FloatViewHelper.getInstance().floatButton;
        sdk.onPause(game);
        assertEquals(View.GONE, floatButton.getVisibility());
        sdk.onResume(game);
        assertEquals(View.VISIBLE, floatButton.getVisibility());

        sdk.logout(game, callBack());
        // The logout callback's success value is the string weiyou, the prefix seen in channel
        // user ids.
        assertEquals("weiyou", answers.remove(0));
        assertNull(BDGameSDK.getLoginUid());
        assertNull(FloatViewHelper.getInstance().floatButton);
    }

    // ---- as a game does it ----

    /** The splash, then the game's activity hands itself to the SDK; the channel server is the stand-in. */
    private void start() {
        // Waits for the splash hand-over so the Baidu SDK is initialised before the game activity
        // is given to CSMasterSDK.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        waitFor(() -> splash.finished);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = CSMasterSDK.getInstance();
        sdk.initGameActivity(game);
        sdk.onCreate(game);
    }

    /** Logs in: as a guest on the login page, or the saved account by itself. */
    private CSMasterGotUserInfo login() {
        sdk.login(game, callBack());
        Activity page = containerPage();
        // view returns null when the page lacks the id, which is the saved-account case.
        if (view(page, "login_guest") != null) {
            click(page, "login_guest");
        }
        return (CSMasterGotUserInfo) answer();
    }

    /** The logged-in user has been verified on Baidu's real-name page with an ID of this age. */
    private void verified(int age) {
        // Subtracting age years and one more day puts the birthday just past. For age 30 the date
        // is 30 years and 1 day before today, formatted yyyyMMdd.
        String born = LocalDate.now().minusYears(age).minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        // The birth date sits between a six-digit prefix and a four-digit suffix, and the ages the
        // tests expect come from it.
        server.realNames.put(BDGameSDK.getLoginUid(), new String[]{"张三", "110101" + born + "0011", "0"});
    }

    private void switchAccount() {
        FloatViewHelper.getInstance().floatButton.performClick();
        // Item 1 of the float button's menu is the switch-account entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    }

    /** The Baidu container the SDK started (login or pay). */
    private Activity containerPage() {
        // The SDK starts containers through the application, so each call takes one intent from
        // the application's queue and builds that activity by hand.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(BDContainerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static CSMasterCpPayInfo payInfo(String cpOrderId) {
        // Only the cp order id varies; tests may change the amount afterwards, as cp-4 does.
        CSMasterCpPayInfo info = new CSMasterCpPayInfo();
        info.setCpOrderId(cpOrderId);
        info.setProductName("60钻石");
        info.setAmount("6");
        info.setRatio(10);
        info.setExtra("role=7");
        return info;
    }

    private <T> CSMasterCallBack<T> callBack() {
        return new CSMasterCallBack<T>() {
            @Override
            public void onSuccess(T t) {
                // Successes and error infos share one list, so answer() returns them in the order
                // the SDK called back.
                answers.add(t);
            }

            @Override
            public void onFailed(CSMasterErrorInfo errorInfo) {
                answers.add(errorInfo);
            }
        };
    }

    private Object answer() {
        waitFor(() -> !answers.isEmpty());
        // Removing the entry consumes each answer once, so the next answer() waits for a new
        // callback.
        return answers.remove(0);
    }

    private static View view(Activity page, String id) {
        // getIdentifier gives 0 for an unknown name, and findViewById then returns null.
        return page.findViewById(page.getResources().getIdentifier(id, "id", page.getPackageName()));
    }

    /** Clicks once the view is there (a pay page shows after the server's real-name answer). */
    private static void click(Activity page, String id) {
        waitFor(() -> view(page, id) != null);
        view(page, id).performClick();
    }

    private void click(Dialog dialog, String id) {
        dialog.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName())).performClick();
    }

    /** Assets holding only an sdk.properties with these contents. */
    private static AssetManager assetsWith(String props) throws Exception {
        // A zip with one assets/sdk.properties entry is enough for addAssetPath to serve it; the
        // file is deleted when the JVM exits.
        File apk = File.createTempFile("sdk", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/sdk.properties"));
            out.write(props.getBytes(StandardCharsets.UTF_8));
        }
        // AssetManager's constructor and addAssetPath are not public API, so both are reached by
        // reflection.
        AssetManager assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        return assets;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }


    private static void waitFor(BooleanSupplier done) {
        Servers.waitFor(done, Duration.ofMillis(100));
    }
}
