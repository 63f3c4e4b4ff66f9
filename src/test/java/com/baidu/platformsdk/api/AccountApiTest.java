/*
 * Robolectric tests of AccountApi and BackgroundExecutor against a local server. They cover
 * syncing a saved device guest, binding a phone number to the logged-in guest, and auto login with
 * a saved token, including cancelling it. Callbacks are delivered on the main looper. Each call is
 * therefore paired with into, which stores {code, data} in an AtomicReference, and await, which
 * idles the looper until the reference is set. Tests reset the reference to null before each new
 * call so a stale answer is never read.
 */
package com.baidu.platformsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.baidu.platform.util.PreferenceStore;
import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.autologin.model.AccountInfo;
import com.baidu.platformsdk.core.BackgroundExecutor;
import com.baidu.platformsdk.core.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;
import testsupport.Servers;

@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
    private StandInServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        Servers.clearStatic(SessionManager.class, "instance");
        server = Servers.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits (bounded) for the callback on the main looper; returns {code, data}. */
    private Object[] await(AtomicReference<Object[]> result) throws InterruptedException {
        // Runs up to 500 rounds of idle plus a 10 ms sleep, at least about five seconds, and
        // returns null if no callback arrives in that time.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    /**
     * Typed ICallback<Object>; calls that need another callback type take it through a raw cast,
     * as sendVerifyCode does.
     */
    private ICallback<Object> into(final AtomicReference<Object[]> result) {
        return new ICallback<Object>() {
            @Override
            public void onCallback(int code, String desc, Object data) {
                result.set(new Object[]{code, data});
            }
        };
    }

    @Test
    public void deviceGuestIsSyncedUnderItsOwnIdAndPendingClearedOnlyWhenTaken() throws Exception {
        AccountInfo guest = new AccountInfo();
        guest.userId = "device-guest-1";
        guest.username = guest.userId;
        guest.guest = true;
        guest.save(context);
        // Sets the pending flag that process looks for.
        PreferenceStore.getInstance(context).putBoolean(BackgroundExecutor.pendingKey, true);

        // With the server down, process must leave the flag set. After the restart it succeeds,
        // clears the flag and creates the guest on the server under its own device id.
        server.stop();
        BackgroundExecutor.process(context, BackgroundExecutor.pendingKey);
        assertTrue(BackgroundExecutor.hasPending(context, BackgroundExecutor.pendingKey));

        server = Servers.start();
        BackgroundExecutor.process(context, BackgroundExecutor.pendingKey);
        assertFalse(BackgroundExecutor.hasPending(context, BackgroundExecutor.pendingKey));
        assertTrue(server.users.get("device-guest-1").guest);
        AccountInfo user = SessionManager.getInstance().getLoginUser();
        // The same User object behind both the user id and the session's token shows that the
        // issued token belongs to that guest.
        assertSame(server.users.get("device-guest-1"), server.tokens.get(user.accessToken));
    }

    @Test
    public void phoneBindTurnsTheLoggedInGuestIntoThePhoneAccountAndUsesTheCodeUp() throws Exception {
        AtomicReference<Object[]> result = new AtomicReference<>();
        AccountApi.guestLogin(context, into(result));
        String guestId = ((AccountInfo) await(result)[1]).userId;

        result.set(null);
        AccountApi.sendVerifyCode(context, "13800000001", "4", (ICallback) into(result));
        assertEquals(0, await(result)[0]);
        // Reads back the code the server generated for this number.
        String code = server.codes.get("13800000001");

        result.set(null);
        // A phone login while a guest is signed in keeps the guest's user id and clears its guest
        // flag; the saved account now carries the phone number as its username.
        AccountApi.loginByPhone(context, "13800000001", code, into(result));
        AccountInfo bound = (AccountInfo) await(result)[1];
        assertEquals(guestId, bound.userId);
        assertFalse(bound.guest);
        assertEquals("13800000001", AccountInfo.load(context).username);

        result.set(null);
        // Reusing the same code fails with 80001, so a code serves one login only.
        AccountApi.loginByPhone(context, "13800000001", code, into(result));
        assertEquals(80001, await(result)[0]);
    }

    @Test
    public void autoLoginWithoutPasswordUsesTheSavedTokenAndCancelDropsTheAnswer() throws Exception {
        AtomicReference<Object[]> result = new AtomicReference<>();
        AccountApi.sendVerifyCode(context, "13800000002", "2", (ICallback) into(result));
        await(result);
        result.set(null);
        // A number that has not been seen before, logged in by code, comes back marked isRegister.
        AccountApi.loginByVerifyCode(context, "tel",
                "{\"mobileNo\":\"13800000002\",\"code\":\"" + server.codes.get("13800000002") + "\"}", into(result));
        assertTrue(((AccountInfo) await(result)[1]).isRegister);

        AccountInfo saved = AccountInfo.load(context);
        result.set(null);
        // With an empty password, login uses the saved account's token. A token the server never
        // issued gives 80001.
        AccountApi.login(context, "", saved, into(result));
        assertEquals(0, await(result)[0]);

        saved.accessToken = "not-a-token";
        result.set(null);
        AccountApi.login(context, "", saved, into(result));
        assertEquals(80001, await(result)[0]);

        result.set(null);
        // cancel on the returned task drops the answer: after 300 ms and a looper idle, nothing
        // has been stored.
        AccountApi.login(context, "", AccountInfo.load(context), into(result)).cancel();
        Thread.sleep(300);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(result.get());
    }
}
