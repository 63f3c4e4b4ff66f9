/*
 * Shared setup for the autologin tests, acting as the game. Before each test it starts a
 * StandInServer and clears the SessionManager, StatisticsTracker and PlatformManager singletons,
 * so every test inits the SDK from scratch. Subclasses call login() to send a login whose callback
 * codes collect in answers, guest() to get a server-made guest account, and idle() to run the work
 * the login flow posts to the main looper. Tests that change server flags call init() again,
 * because the flags are read at init.
 */
package com.baidu.platformsdk.autologin;

import static testsupport.Servers.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.BDGameSDKSetting;
import com.baidu.platform.PlatformManager;
import com.baidu.platform.ui.BDContainerActivity;
import com.baidu.platformsdk.api.AccountApi;
import com.baidu.platformsdk.autologin.model.AccountInfo;
import com.baidu.platformsdk.config.GlobalConfig;
import com.baidu.platformsdk.core.SessionManager;
import com.baidu.platformsdk.page.BasePage;
import com.baidu.platformsdk.utils.StatisticsTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;
import testsupport.Servers;

/** The game's side: the stand-in server, an inited SDK and its login answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AutoTestBase {
    StandInServer server;
    Application app;
    /**
     * Codes the SDK passes to the login callback, in arrival order. Tests compare the list with a
     * one-element list, so an extra callback fails them.
     */
    final List<Integer> answers = new ArrayList<>();

    @Before
    public void startSdk() throws Exception {
        server = Servers.start();
        app = RuntimeEnvironment.getApplication();
        // Nulls each singleton's static field so this test's init builds new ones instead of
        // keeping the previous test's session or counters.
        Servers.clearStatic(SessionManager.class, "instance");
        Servers.clearStatic(StatisticsTracker.class, "instance");
        Servers.clearStatic(PlatformManager.class, "instance");
        init();
    }

    @After
    public void stopServer() {
        server.stop();
        GlobalConfig.Holder.INSTANCE.guestForbid = false; // as the other tests' servers answer
    }

    /** The game inits the SDK (reading the server's real-name flags). */
    void init() {
        BDGameSDKSetting setting = new BDGameSDKSetting();
        setting.setAppID(1001);
        setting.setAppKey("key");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> done = new ArrayList<>();
        BDGameSDK.init(game, setting, (code, desc, data) -> done.add(code));
        // init answers asynchronously, so this blocks until its callback has fired and callers can
        // rely on an inited SDK on return.
        waitFor(() -> !done.isEmpty());
    }

    /** The game logs in; returns the login pages opened, if any. */
    BDContainerActivity login() {
        BDGameSDK.login((code, desc, data) -> answers.add(code));
        // Runs the posted main-looper tasks so any activity the login starts is recorded before
        // the lookup below.
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // A null intent means no page was started. Otherwise the started intent is built into a
        // live container activity.
        return intent == null ? null : Robolectric.buildActivity(BDContainerActivity.class, intent).setup().get();
    }

    /** A guest the server made, logged in and saved. */
    AccountInfo guest() {
        List<AccountInfo> got = new ArrayList<>();
        // The guest login delivers the account as the callback's data object, hence the cast.
        AccountApi.guestLogin(app, (code, desc, data) -> got.add((AccountInfo) data));
        waitFor(() -> !got.isEmpty());
        return got.get(0);
    }

    static BasePage top(BDContainerActivity activity) {
        return activity.getViewControllerManager().getCurrentPage();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
