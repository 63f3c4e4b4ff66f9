/*
 * Drives the SDK's static GdInit and GdSplashActivity entry points under Robolectric against a
 * local StandInServer that answers for the game-publishing, Baidu and channel servers. Before each
 * test, setUp resets the SDK's static state: init flags, permission list, pay lock, OAID and
 * logout listener. start() then runs the splash and Baidu init in the order a game does, and
 * login() completes a guest login on Baidu's login page. Assertions read back what the server
 * recorded (gdInits, gdOrders, gdLogs, payOrders) and what the shadows saw (permission requests,
 * started activities, toasts, dialogs). Background HTTP work is awaited through waitFor, which
 * keeps idling the main looper.
 */
package com.soldetix.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.baidu.bdunion.BDUnionSDK;
import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.BDGameSDKSetting;
import com.baidu.platform.ui.BDContainerActivity;
import com.soldetix.init.bean.PurchaseBean;
import com.soldetix.init.bean.ReportingLogBean;
import com.soldetix.init.bean.UserInfoBean;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import testsupport.Servers;

@RunWith(RobolectricTestRunner.class)
public class GdInitTest {
    /**
     * A new server per test, on a free port; Servers.start writes its url into the BDP_SERVER,
     * GD_SERVER and MASTER_SERVER metadata.
     */
    private StandInServer server;
    private Activity activity;
    private Application app;
    /**
     * Collects the SDK's callbacks in the order they arrive, as strings or UserInfoBean objects.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs first, so the metadata already points at this server when the splash and Baidu init
        // read it.
        server = Servers.start();
        app = RuntimeEnvironment.getApplication();
        // Resets the SDK's static state so each test begins as a first launch with no pay in
        // flight.
        setStatic(GdSplashActivity.class, "initHttpOut", false);
        GdSplashActivity.isInitHttpOut2 = false;
        ((List<?>) field(GdSplashActivity.class, "permissionList").get(null)).clear();
        setStatic(GdInit.class, "payIng", false);
        GdInit.oaid = null;
        GdInit.addPermissionList = new String[0];
        // Nulling the field makes the next setAppLogoutListener build the singleton anew, dropping
        // an earlier test's listener.
        Servers.clearStatic(GdChannel.class, "appLogoutListener");
        // setup() takes the activity to resumed; its fragment manager later hosts the H5 pay
        // dialog.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // What a game sets.
        GdInit.gameId = 101;
        GdInit.topGameId = 100;
        GdInit.channelId = 7;
        GdInit.channelName = "baidu";
        GdInit.mainActivity = "com.example.GameActivity";
        GdInit.fragmentManager = activity.getFragmentManager();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A first start without missing permissions posts init at once and stores the server's did. */
    @Test
    public void splashInitStoresDidOnFirstStart() {
        // With both permissions granted, the splash asks for nothing and posts init straight away.
        start();
        assertEquals(1, server.gdInits.size());
        assertEquals("101", server.gdInits.get(0).get("game_id"));
        // first is "1" because the preferences hold no isFrist yet; only such a post gets a did
        // from the server, and the SDK keeps it under my_imei_data.
        assertEquals("1", server.gdInits.get(0).get("first"));
        SharedPreferences prefs = app.getSharedPreferences("GD_LOGINFO", Context.MODE_PRIVATE);
        // The default true would show through if the key were missing, so false proves it was
        // written.
        assertFalse(prefs.getBoolean("isFrist", true));
        assertTrue(server.gdDevices.containsKey(prefs.getString("my_imei_data", "")));
        assertEquals("", GdInit.oaid); // the stand-in device has no OAID
    }

    /** Missing permissions (the game's own too) are asked with 235; the result goes on to one init. */
    @Test
    public void missingPermissionsAreAskedThenInitRunsOnce() throws Exception {
        GdInit.addPermissionList = new String[]{Manifest.permission.CAMERA};
        GdSplashActivity.onCreate(activity, activity);
        // Runs 600 ms of main-looper work so the permission request has been made before it is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(235, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA), List.of(asked));
        // Nothing is posted while the permission answer is pending.
        assertTrue(server.gdInits.isEmpty());
        // Init still goes ahead when every permission is denied.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        GdSplashActivity.onRequestPermissionsResult(activity, 235, asked, denied);
        GdSplashActivity.onRequestPermissionsResult(activity, 235, asked, denied);
        waitFor(() -> GdSplashActivity.isInitHttpOut2);
        // Gives a second init post time to reach the server before the count is taken.
        Thread.sleep(300);
        assertEquals(1, server.gdInits.size());
    }

    /** Baidu login, then checklogin with the Baidu token gives the game account. */
    @Test
    public void loginGivesTheGameAccount() {
        start();
        UserInfoBean user = login();
        assertEquals(0, user.getStatus());
        String baiduUid = BDGameSDK.getLoginUid();
        // The game uid comes from gdUsers, keyed by the Baidu uid; for the first account
        // checklogin gives 200000 + 0 + 1 = 200001.
        assertEquals(server.gdUsers.get(baiduUid).optInt("uid"), user.getUid());
        assertEquals(server.gdUsers.get(baiduUid).optString("token"), user.getToken());
        assertEquals(server.users.get(baiduUid).username, user.getUname());
        // gid echoes the game_id 101 sent with checklogin.
        assertEquals(101, user.getGid());
    }

    /** A game server that did not see the Baidu token refuses it (1). */
    @Test
    public void checkloginRefusedByAServerThatDoesNotKnowTheToken() throws Exception {
        // Only GD_SERVER moves to this second server, so the Baidu login still succeeds on the
        // first, while this one holds none of its tokens and answers code 0.
        StandInServer other = new StandInServer().start();
        useGameServer(other.url());
        start();
        assertEquals(1, login().getStatus());
        other.stop();
    }

    /** A game server that cannot be reached gives 2. */
    @Test
    public void checkloginUnreachableGivesTwo() throws Exception {
        StandInServer other = new StandInServer().start();
        useGameServer(other.url());
        start();
        // Stopped after init has finished, so only the checklogin connection fails.
        other.stop();
        assertEquals(2, login().getStatus());
    }

    /** Code 1 pays through Baidu with the server's order; code 2 opens the H5 pay dialog; other answers toast. */
    @Test
    public void purchaseFollowsTheOrderAnswer() throws Exception {
        start();
        login();
        PurchaseBean order = purchase();
        // The SDK fills the bean's order id and callback from the server's answer on another
        // thread.
        GdInit.gamePurchase(activity, order);
        waitFor(() -> !order.getOrderId().isEmpty());
        assertEquals("6", server.gdOrders.get(order.getOrderId()).get("amount"));
        assertEquals(server.url() + "/gd/paynotify", order.getCallback());
        waitFor(() -> server.payOrders.containsKey(order.getOrderId())); // Baidu pay took the server's order
        StandInServer.PayOrder baiduOrder = server.payOrders.get(order.getOrderId());
        // The 6 yuan order reaches Baidu pay in cents: 6 × 100 = 600.
        assertEquals(600, baiduOrder.amount);
        assertEquals("60钻石", baiduOrder.productName);
        assertEquals(order.getCallback(), baiduOrder.notifyUrl);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(BDContainerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Code 2 answers carry no callback and send the purchase to the H5 pay dialog.
        server.gdOrderCode = 2;
        GdInit.gamePurchase(activity, purchase());
        // While the first code-2 order is being made, this call is dropped, so gdOrders grows only
        // from 1 to 2.
        GdInit.gamePurchase(activity, purchase()); // in flight: ignored
        waitFor(() -> GdInit.fragmentManager.findFragmentByTag("dysdk_webview_fragment") != null);
        // Order ids are "GD" + 100000 + size + 1: GD100001 for the Baidu order, GD100002 for the
        // H5 one.
        assertEquals(2, server.gdOrders.size());
        DialogFragment dialog = (DialogFragment) GdInit.fragmentManager.findFragmentByTag("dysdk_webview_fragment");
        WebView web = (WebView) ((android.view.ViewGroup) dialog.getView()).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://h5pay.example/h5pay.php?amount=6&"));
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&order_id=GD100002"));

        // /gd/order then answers code 0 with "unknown user", no order is stored, and the SDK shows
        // a retry toast.
        server.gdUsers.clear(); // the game server no longer knows the account
        GdInit.gamePurchase(activity, purchase());
        waitFor(() -> "请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, server.gdOrders.size());
    }

    /** The game log goes to the game server (signed) and to Baidu's user data. */
    @Test
    public void gameLogIsPostedAndReported() {
        start();
        ReportingLogBean log = new ReportingLogBean();
        log.setType(2);
        log.setServerId("s1");
        log.setServerName("一区");
        log.setRoleName("勇者");
        log.setRoleLevel(12);
        // The server keeps a log only when its sign, md5 of type "-" time and the salt, matches,
        // so a recorded log also shows the sign was right.
        GdInit.gameLog(activity, log);
        waitFor(() -> !server.gdLogs.isEmpty());
        assertEquals("勇者", server.gdLogs.get(0).get("role_name"));
        assertEquals("2", server.gdLogs.get(0).get("type"));
        // The last event is read because BDUnionSDK.events is a static list that earlier calls
        // also add to.
        String reported = BDUnionSDK.events.get(BDUnionSDK.events.size() - 1);
        assertTrue(reported, reported.startsWith("onUserData:") && reported.contains("\"role\":\"勇者\"")
                && reported.contains("\"level\":12"));
    }

    /** The fcm state from the Baidu auth state, logout, and exit through Baidu's exit dialog to the app-logout listener. */
    @Test
    public void fcmLogoutAndExit() {
        start();
        login();
        // Nobody is verified yet, so checklogin gave fcm 0.
        GdInit.gameShowFcm(activity, status -> answers.add("fcm " + status));
        // Name, id number and verify time; the id's birth date makes authState an adult.
        server.realNames.put(BDGameSDK.getLoginUid(), new String[]{"张三", "110101199003070011", "0"}); // verified
        BDGameSDK.logout();
        // fcm is set by checklogin, so a new login is needed before the state reads 1.
        login(); // again, as the saved account
        GdInit.gameShowFcm(activity, status -> answers.add("fcm " + status));
        assertEquals(List.of("fcm 0", "fcm 1"), answers);
        assertEquals(1, GdInit.userInfoBean.getFcm());

        answers.clear();
        GdInit.setAppLogoutListener(activity, status -> answers.add("app-logout"));
        GdInit.showExitGameDialog(activity);
        Dialog exit = ShadowDialog.getLatestDialog();
        // Cancelling leaves the app-logout listener uncalled.
        exit.findViewById(app.getResources().getIdentifier("bdp_exit_cancel", "id", app.getPackageName())).performClick();
        assertTrue(answers.isEmpty());
        GdInit.showExitGameDialog(activity);
        exit = ShadowDialog.getLatestDialog();
        exit.findViewById(app.getResources().getIdentifier("bdp_exit_confirm", "id", app.getPackageName())).performClick();
        assertEquals(List.of("app-logout"), answers);

        GdInit.gameLogout(activity, status -> answers.add("logout " + status));
        // Index 1, since "app-logout" is still at index 0.
        assertEquals("logout 0", answers.get(1));
        assertNull(BDGameSDK.getLoginUid());
    }

    /** The helpers a game calls. */
    @Test
    public void helpers() {
        start();
        float density = app.getResources().getDisplayMetrics().density;
        // The SDK rounds by adding 0.5 before truncating: at density 2.625, 26.25 + 0.5 gives 26.
        assertEquals((int) (10 * density + 0.5f), GdInit.dip2px(10));
        assertEquals((int) (10 * app.getResources().getDisplayMetrics().scaledDensity + 0.5f), GdInit.sp2px(10));
        assertFalse(GdInit.checkFrameStyle(activity)); // target SDK 34, not below N
        // GD_SERVER was written by Servers.start in setUp.
        assertEquals(server.url(), GdInit.getApplicationMataData(activity).getString("GD_SERVER"));
    }

    // ---- as a game starts: splash with permissions granted, Baidu init ----

    private void start() {
        // Both permissions the splash asks for are granted up front, so no request is made.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        GdSplashActivity.onCreate(activity, activity);
        // The first test asserts one recorded init right after this flag turns true.
        waitFor(() -> GdSplashActivity.isInitHttpOut2);
        BDGameSDKSetting setting = new BDGameSDKSetting();
        setting.setAppID(1001);
        setting.setAppKey("key");
        BDGameSDK.init(activity, setting, (code, desc, none) -> answers.add("baidu init " + code));
        waitFor(() -> answers.contains("baidu init 0"));
        // Cleared so each test sees only the answers of its own calls.
        answers.clear();
    }

    /** gameLogin with a guest login on Baidu's login page. */
    private UserInfoBean login() {
        GdInit.gameLogin(activity, user -> answers.add(user));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Robolectric only records started activities, so the login page is built from the
        // recorded intent.
        Activity page = Robolectric.buildActivity(BDContainerActivity.class, intent).setup().get();
        View guest = page.findViewById(page.getResources().getIdentifier("login_guest", "id", page.getPackageName()));
        // The guest button is clicked only when the page has one; the second login in
        // fcmLogoutAndExit runs as the saved account.
        if (guest != null) {
            guest.performClick();
        }
        waitFor(() -> answers.stream().anyMatch(UserInfoBean.class::isInstance));
        // Removing the user leaves answers with only the strings a test adds.
        return (UserInfoBean) answers.remove(answers.size() - 1);
    }

    /**
     * A fresh bean per call, since gamePurchase writes the order id and callback into it.
     */
    private PurchaseBean purchase() {
        PurchaseBean order = new PurchaseBean();
        order.setAmount("6");
        order.setGoodsId("g60");
        order.setGoodsName("60钻石");
        order.setServerId("s1");
        order.setPlayerName("勇者");
        return order;
    }

    private void useGameServer(String url) {
        // Changes GD_SERVER alone; the Baidu and channel settings keep pointing at the main
        // server.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("GD_SERVER", url);
    }


    private static void waitFor(BooleanSupplier done) {
        // Each round also moves the looper clock 100 ms, so delayed posts run; it gives up after
        // 250 rounds.
        Servers.waitFor(done, Duration.ofMillis(100));
    }

    /**
     * setAccessible lets the tests reach the SDK's private static fields.
     */
    private static java.lang.reflect.Field field(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /** The recharge entry opens Baidu's user centre, by default a page of the stand-in. */
    @Test
    public void rechargeEntryOpensTheUserCentre() {
        start();
        // The default user-centre URL is this server's /pages/usercenter page, opened with the app
        // id 1001 set in start().
        GdInit.onPurchase(activity, 0);
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra("URL").startsWith(server.url() + "/pages/usercenter?appid=1001"));
    }
}
