/*
 * Robolectric tests of BDContainerActivity, the activity that hosts the SDK's page stack. They
 * cover which login page opens first, how function_code 10001 switches it to a plain web view, how
 * back pops pages and finally cancels, and how a page result becomes one answer to the game. The
 * game's login callback is written straight into BDGameSDK's static loginResponse by reflection,
 * so no init or login call is needed; every answer lands in answers. setUp turns both real-name
 * flags off in GlobalConfig for every test.
 */
package com.baidu.platform.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.baidu.gamesdk.IResponse;
import com.baidu.platformsdk.autologin.AutoLoginController;
import com.baidu.platformsdk.autologin.PhoneLoginView;
import com.baidu.platformsdk.autologin.RegisterPage;
import com.baidu.platformsdk.autologin.UsernameLoginPage;
import com.baidu.platformsdk.autologin.model.AccountInfo;
import com.baidu.platformsdk.config.GlobalConfig;
import com.baidu.platformsdk.page.BasePage;
import com.baidu.platformsdk.page.PageHost;
import com.baidu.platformsdk.resource.ResourceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import testsupport.Servers;

import java.util.ArrayList;
import java.util.List;

/** The container's page routing, back stack and the login answer it gives the game. */
@RunWith(RobolectricTestRunner.class)
public class BDContainerActivityTest {
    /**
     * Holds the result codes delivered to the callback written by listen, in order.
     */
    private final List<Integer> answers = new ArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        GlobalConfig.Holder.INSTANCE.realNameAuthOpen = false;
        GlobalConfig.Holder.INSTANCE.realNameAuthForce = false;
        listen();
    }

    /** Stands in for the game's login callback (BDGameSDK.login keeps one per login). */
    private void listen() throws Exception {
        // Writes the private static field through reflection. aPageResultAnswersTheGameOnce calls
        // this again before its second container so that activity also has a callback set.
        java.lang.reflect.Field f = com.baidu.gamesdk.BDGameSDK.class.getDeclaredField("loginResponse");
        f.setAccessible(true);
        f.set(null, new IResponse<Void>() {
            @Override
            public void onResponse(int resultCode, String resultDesc, Void extraData) {
                answers.add(resultCode);
            }
        });
    }

    private BDContainerActivity open(Intent intent) {
        // Redirects any intent to BDContainerActivity and runs setup (create, start, resume) so
        // the first page exists.
        intent.setClass(RuntimeEnvironment.getApplication(), BDContainerActivity.class);
        return Robolectric.buildActivity(BDContainerActivity.class, intent).setup().get();
    }

    private static BasePage top(BDContainerActivity activity) {
        return activity.getViewControllerManager().getCurrentPage();
    }

    /** The login type the pages stored at the last login. */
    private static void storeLoginType(String type) {
        // The pages read the login type from the login_isfirst_PrivacyAgree preferences. commit
        // writes synchronously, so the next open already sees the value.
        RuntimeEnvironment.getApplication().getSharedPreferences("login_isfirst_PrivacyAgree", Context.MODE_PRIVATE).edit().putString("login_type", type).commit();
    }

    @Test
    public void opensTheLoginPageTheStoredTypeAndSavedAccountCallFor() throws Exception {
        // With nothing stored, the phone login page opens. The type account selects the username
        // page, and a saved account takes precedence over both by opening the auto-login page.
        assertTrue(top(open(new Intent())) instanceof PhoneLoginView);
        storeLoginType("account");
        assertTrue(top(open(new Intent())) instanceof UsernameLoginPage);

        StandInServer server = Servers.start(); // the saved account's auto login asks it
        AccountInfo saved = new AccountInfo();
        saved.userId = "1001";
        saved.username = "saved_user";
        saved.accessToken = "token";
        saved.save(RuntimeEnvironment.getApplication());
        assertTrue(top(open(new Intent())) instanceof AutoLoginController);
        server.stop();
    }

    @Test
    public void functionCode10001ShowsTheOperateUrl() {
        BDContainerActivity activity = open(new Intent().putExtra("function_code", 10001)
                .putExtra("bdp_operate_url", "https://operate.example/a"));
        // With function_code 10001 no page host is created: the activity only loads
        // bdp_operate_url in its web view, and back finishes it.
        assertEquals(null, activity.getViewControllerManager());
        assertEquals("https://operate.example/a", shadowOf(activity.webView).getLastLoadedUrl());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesAPushedPageThenCancelsTheLogin() {
        storeLoginType("account");
        BDContainerActivity activity = open(new Intent());
        PageHost host = activity.getViewControllerManager();
        BasePage login = top(activity);
        // The register button pushes a page; the login page stays in the host but is set to GONE
        // underneath it.
        login.getContentView().findViewById(ResourceUtil.getIdentifier(activity, "btn_register", "id")).performClick();
        assertTrue(top(activity) instanceof RegisterPage);
        assertEquals(View.GONE, login.getContentView().getVisibility());

        // The first back pops to the login page and shows it again. The second back, with one page
        // left, finishes the container and answers -20.
        activity.onBackPressed();
        assertEquals(1, host.getPageCount());
        assertEquals(login, top(activity));
        assertEquals(View.VISIBLE, login.getContentView().getVisibility());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(-20, (int) answers.get(0));
    }

    @Test
    public void aPageResultAnswersTheGameOnce() throws Exception {
        BDContainerActivity failed = open(new Intent());
        // A non-zero page result finishes the container and answers -21. The later success on the
        // same finishing activity adds no second answer.
        top(failed).finishWithResult(80001, "wrong code");
        top(failed).finishWithResult(0, "ok");
        assertTrue(failed.isFinishing());
        assertEquals(1, answers.size());
        assertEquals(-21, (int) answers.get(0));

        listen();
        BDContainerActivity ok = open(new Intent());
        // A result of 0 reaches the game as 0.
        top(ok).finishWithResult(0, "ok");
        assertTrue(ok.isFinishing());
        assertEquals(0, (int) answers.get(1));
    }

}
