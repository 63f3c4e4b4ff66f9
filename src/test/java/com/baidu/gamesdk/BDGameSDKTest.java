/*
 * Robolectric tests that drive the static BDGameSDK facade against a local server from
 * Servers.start. They cover init, login through the container's pages, the float-view menu, the
 * announcement dialog, the exit dialog and the session checks run on resume. The facade and
 * several managers keep singletons in static fields, so setUp nulls them by reflection before each
 * test; otherwise state would leak from one test to the next. Result codes from init, login and
 * the other IResponse callbacks all go into one list, so each assertion indexes that list in the
 * order the callbacks fire. Background work is awaited with waitFor on a condition.
 */
package com.baidu.gamesdk;

import static testsupport.Servers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.baidu.bdunion.BDUnionSDK;
import com.baidu.platform.PlatformManager;
import com.baidu.platform.floatview.FloatViewHelper;
import com.baidu.platform.ui.BDContainerActivity;
import com.baidu.platform.ui.FullWebViewActivity;
import com.baidu.platform.ui.loginad.LoginAdDialog;
import com.baidu.platform.util.PreferenceStore;
import com.baidu.platformsdk.autologin.model.AccountInfo;
import com.baidu.platformsdk.config.GlobalConfig;
import com.baidu.platformsdk.core.SessionManager;
import com.baidu.platformsdk.resource.ResourceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;
import testsupport.Servers;

/** The facade as a game calls it, and the announcement and exit dialogs, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BDGameSDKTest {
    private StandInServer server;
    private Activity game;
    /**
     * Holds every code reported through record, in arrival order. For example, init's code is at
     * index 0 and the first login's code is at index 1.
     */
    private final List<Integer> codes = new ArrayList<>();

    private final IResponse<Void> record = new IResponse<Void>() {
        @Override
        public void onResponse(int resultCode, String resultDesc, Void extraData) {
            codes.add(resultCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Clears the facade's static setting and listeners, so an init or login callback from one
        // test cannot answer in another.
        for (String f : new String[]{"setting", "loginResponse", "sessionInvalidListener", "antiAddictionListener"}) {
            Servers.clearStatic(BDGameSDK.class, f);
        }
        // Resets the cached instances as well; otherwise a float button, an ad dialog or a
        // logged-in session from an earlier test would still be present.
        Servers.clearStatic(PlatformManager.class, "instance");
        Servers.clearStatic(FloatViewHelper.class, "instance");
        Servers.clearStatic(LoginAdDialog.class, "instance");
        Servers.clearStatic(SessionManager.class, "instance");
        // Starts the server before the game activity is built; tearDown stops it.
        server = Servers.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }


    /**
     * Initialises the SDK with the given app id and waits until codes is non-empty. A second call
     * in the same test therefore returns without waiting for its own code, because the list
     * already holds the first one.
     */
    private void init(long appId) throws Exception {
        BDGameSDKSetting setting = new BDGameSDKSetting();
        setting.setAppID(appId);
        setting.setAppKey("key");
        setting.setOrientation(BDGameSDKSetting.Orientation.LANDSCAPE);
        BDGameSDK.init(game, setting, record);
        waitFor(() -> !codes.isEmpty());
    }

    /** login() found no saved account and no Baidu app: it opened the container's login pages. */
    private BDContainerActivity loginPages() throws Exception {
        // Login starts the container asynchronously, so this waits until an activity start is
        // queued on the application. getNextStartedActivity then consumes that start, so a later
        // call sees the next one.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BDContainerActivity.class.getName(), intent.getComponent().getClassName());
        // Replays the intent into a live Robolectric activity so its pages are created and can be
        // clicked.
        return Robolectric.buildActivity(BDContainerActivity.class, intent).setup().get();
    }

    private static View view(Activity activity, Dialog dialog, String id) {
        // Looks up the resource id by name at run time through the activity's resources, then
        // searches the dialog's own view tree for it.
        return dialog.findViewById(ResourceUtil.getIdentifier(activity, id, "id"));
    }

    @Test
    public void gameInitsLogsInAsGuestAndReadsTheUser() throws Exception {
        // The server-side gray-mode flag has to reach GlobalConfig through init for the next
        // assertion to pass.
        server.grayMode = true;
        server.hotGameUrl = "https://hot.example/games";
        init(6001);
        assertEquals(0, (int) codes.get(0));
        assertTrue(GlobalConfig.Holder.INSTANCE.grayMode);
        assertTrue(PlatformManager.getInstance().isHorizontalScreen());

        BDGameSDK.login(record);
        BDContainerActivity pages = loginPages();
        // The guest button on the opened login page creates a guest on the server. Its success is
        // the second code (0), and the container finishes.
        pages.findViewById(ResourceUtil.getIdentifier(pages, "login_guest", "id")).performClick();
        waitFor(() -> codes.size() == 2);
        assertEquals(0, (int) codes.get(1));
        assertTrue(pages.isFinishing());
        String uid = BDGameSDK.getLoginUid();
        // Checks the uid and token from the facade against the server's own user and token maps,
        // which shows the guest really exists there.
        assertTrue(server.users.get(uid).guest);
        assertEquals(uid, server.tokens.get(BDGameSDK.getLoginAccessToken()).userId);
        assertTrue(BDGameSDK.getLoginUser(game).isGuest());
        // The third code is read right after this call with no wait, so the query must answer
        // before it returns.
        BDGameSDK.queryLoginUserAuthenticateState(game, (code, desc, state) -> codes.add(code));
        assertEquals(0, (int) codes.get(2));

        // Role data is forwarded to BDUnionSDK, which records each call as an onUserData: event
        // string.
        BDGameSDK.reportUserData("{\"role\":\"hero\"}");
        assertTrue(BDUnionSDK.events.contains("onUserData:{\"role\":\"hero\"}"));
        BDGameSDK.logout();
        assertNull(BDGameSDK.getLoginUid());
    }

    @Test
    public void badAppIdFailsInitAndACancelledLoginIsMinus20() throws Exception {
        // App id 0 makes init fail with -10. The second init supplies code 1, so the cancelled
        // login lands at index 2 as -20.
        init(0);
        assertEquals(-10, (int) codes.get(0));
        init(6001);
        BDGameSDK.login(record);
        loginPages().onBackPressed();
        assertEquals(-20, (int) codes.get(2));
    }

    @Test
    public void floatViewOpensTheUserCentreAndSwitchesAccount() throws Exception {
        server.userCenterUrl = "https://uc.example/home";
        init(6001);
        AccountInfo user = new AccountInfo();
        user.userId = "u1";
        // Logs a user in directly through SessionManager, skipping the login pages, so the float
        // menu has a session.
        SessionManager.getInstance().onLogin(game, user);
        BDGameSDK.setSuspendWindowChangeAccountListener(game, record);
        BDGameSDK.showFloatView(game);
        View button = FloatViewHelper.getInstance().floatButton;
        // The button is attached to the game's android.R.id.content frame.
        assertEquals(game.findViewById(android.R.id.content), button.getParent());

        button.performClick();
        // Item 0 of the button's menu opens the user centre: a FullWebViewActivity whose URL
        // starts with the server's userCenterUrl followed by ?appid=6001.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent web = shadowOf(game).getNextStartedActivity();
        assertEquals(FullWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("URL").startsWith("https://uc.example/home?appid=6001"));

        button.performClick();
        // Item 1 switches account: the session is dropped, the button is detached and the login
        // pages open. Backing out of them answers the change-account listener with -21, which is
        // the second code after init's.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertNull(BDGameSDK.getLoginUid());
        assertNull(button.getParent());
        loginPages().onBackPressed();
        assertEquals(-21, (int) codes.get(1));
    }

    @Test
    public void announcementIsStoredShownAndClearedOnDismiss() throws Exception {
        // An announcement with actiontype 1 carries a URL that the ad dialog loads in its WebView.
        server.announcement = new JSONObject().put("title", "Update").put("actiontype", "1")
                .put("actionnoticeurl", "https://notice.example/a1");
        init(6001);
        BDGameSDK.getAnnouncementInfo(game);
        // The dialog appears once the announcement has been fetched, and its fields are persisted
        // in PreferenceStore under keys prefixed bdp_actionanno_.
        waitFor(() -> LoginAdDialog.getInstance().dialog != null);
        PreferenceStore store = PreferenceStore.getInstance(game);
        assertEquals("Update", store.getString("bdp_actionanno_title", null));
        Dialog dialog = LoginAdDialog.getInstance().dialog;
        WebView web = (WebView) view(game, dialog, "bdp_login_ad_web");
        assertEquals("https://notice.example/a1", shadowOf(web).getLastLoadedUrl());

        view(game, dialog, "bdp_login_ad_close").performClick();
        // The dismissal work runs on the main looper, so the looper is idled before checking that
        // the dialog is closed and the stored title and URL are removed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(store.getString("bdp_actionanno_title", null));
        assertNull(store.getString("bdp_actionanno_actionnoticeurl", null));
    }

    @Test
    public void exitDialogExitsOrOpensTheHotGame() throws Exception {
        server.hotGameUrl = "https://hot.example/games";
        init(6001);
        final boolean[] exited = {false};
        BDGameSDK.gameExit(game, () -> exited[0] = true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The hot-game button closes the dialog without running the exit callback. It opens an
        // activity with function_code 10001 and the server's hot game URL.
        view(game, dialog, "bdp_exit_hot_game").performClick();
        assertFalse(dialog.isShowing());
        assertFalse(exited[0]);
        Intent hot = shadowOf(game).getNextStartedActivity();
        assertEquals(10001, hot.getIntExtra("function_code", 0));
        assertEquals("https://hot.example/games", hot.getStringExtra("bdp_operate_url"));

        BDGameSDK.gameExit(game, () -> exited[0] = true);
        // Confirm on a new exit dialog is what runs the exit callback.
        view(game, ShadowDialog.getLatestDialog(), "bdp_exit_confirm").performClick();
        assertTrue(exited[0]);
    }

    @Test
    public void resumeTellsAnInvalidSessionAndAnAntiAddictionForceOut() throws Exception {
        init(6001);
        final List<Long> forcedOut = new ArrayList<>();
        BDGameSDK.setSessionInvalidListener(record);
        BDGameSDK.setAntiAddictionListener((code, desc, playTime) -> forcedOut.add(playTime));
        AccountInfo user = new AccountInfo();
        user.userId = "u2";
        // The server never issued this token, so the session check on resume reports it invalid:
        // the listener gets 0 as the second code and the user is logged out.
        user.accessToken = "not-issued";
        SessionManager.getInstance().onLogin(game, user);
        BDGameSDK.onResume(game);
        waitFor(() -> codes.size() == 2);
        assertEquals(0, (int) codes.get(1));
        assertNull(BDGameSDK.getLoginUid());

        StandInServer.User issued = new StandInServer.User();
        issued.userId = "u3";
        // Second round: the server knows token t3, and u3 is set up for an anti-addiction
        // force-out with play time 5400, which the listener must receive.
        server.tokens.put("t3", issued);
        server.antiAddictionOut.put("u3", 5400L);
        user.userId = "u3";
        user.accessToken = "t3";
        SessionManager.getInstance().onLogin(game, user);
        BDGameSDK.onResume(game);
        waitFor(() -> forcedOut.size() == 1);
        assertEquals(5400L, (long) forcedOut.get(0));
    }
}
