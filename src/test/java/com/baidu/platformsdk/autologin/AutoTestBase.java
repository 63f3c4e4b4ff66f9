package com.baidu.platformsdk.autologin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.BDGameSDKSetting;
import com.baidu.platform.PlatformManager;
import com.baidu.platform.ui.BDContainerActivity;
import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.api.AccountApi;
import com.baidu.platformsdk.autologin.model.AccountInfo;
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
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import testsupport.Servers;

/** The game's side for the auto-login area tests: the stand-in server, an inited SDK and its login answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AutoTestBase {
    StandInServer server;
    Application app;
    final List<Integer> answers = new ArrayList<>();

    @Before
    public void startSdk() throws Exception {
        server = Servers.start();
        app = RuntimeEnvironment.getApplication();
        Servers.clearStatic(SessionManager.class, "instance");
        Servers.clearStatic(StatisticsTracker.class, "instance");
        Servers.clearStatic(PlatformManager.class, "instance");
        init();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The game inits the SDK; the server's config (real-name flags) is read then. */
    void init() {
        BDGameSDKSetting setting = new BDGameSDKSetting();
        setting.setAppID(1001);
        setting.setAppKey("key");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> done = new ArrayList<>();
        BDGameSDK.init(game, setting, (code, desc, data) -> done.add(code));
        waitFor(() -> !done.isEmpty());
    }

    /** The game logs in; returns the login pages the SDK opened, or null when it answered at once. */
    BDContainerActivity login() {
        BDGameSDK.login((code, desc, data) -> answers.add(code));
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : Robolectric.buildActivity(BDContainerActivity.class, intent).setup().get();
    }

    /** A guest the server made, logged in and saved on the device. */
    AccountInfo guest() {
        List<AccountInfo> got = new ArrayList<>();
        AccountApi.guestLogin(app, (ICallback<Object>) (code, desc, data) -> got.add((AccountInfo) data));
        waitFor(() -> !got.isEmpty());
        return got.get(0);
    }

    static BasePage top(BDContainerActivity activity) {
        return activity.getViewControllerManager().getCurrentPage();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background requests answer on it). */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
