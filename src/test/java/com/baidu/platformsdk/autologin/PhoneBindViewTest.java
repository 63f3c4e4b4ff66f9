/*
 * Covers the bind page a guest uses to attach a phone number. open() reaches VisitorBindActivity
 * by one of two routes. In the first, guestForbid is set on the server, the SDK is inited again,
 * and a login of the saved guest starts the bind page from the container. In the second, the float
 * menu's item at position 2 starts it. The tests then fill the page's fields and check the
 * server's user record, the session and the login callback the game receives.
 */
package com.baidu.platformsdk.autologin;

import static testsupport.Servers.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.platform.floatview.FloatViewHelper;
import com.baidu.platform.ui.BDContainerActivity;
import com.baidu.platformsdk.VisitorBindActivity;
import com.baidu.platformsdk.core.SessionManager;
import com.baidu.platformsdk.resource.ResourceUtil;
import com.baidu.platformsdk.utils.StatisticsTracker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standin.StandInServer;

/** A guest binds a phone in VisitorBindActivity, opened as the program opens it. */
public class PhoneBindViewTest extends AutoTestBase {
    private static final String PHONE = "13800138000";
    /**
     * The container opened by the forbidden login. It receives the bind page's result, which
     * releases the game's login answer.
     */
    private BDContainerActivity container;

    /** The logged-in guest's bind page: from their login while guests are forbidden, else from the float menu. */
    private VisitorBindActivity open(boolean guestForbidden) {
        if (guestForbidden) {
            server.guestForbid = true;
            // guestForbid is read at init, so the SDK is inited again after setting it.
            init();
            container = login();
        } else {
            // Position 2 is the bind item, which the menu shows only for a logged-in guest.
            menu().performItemClick(null, 2, 2);
        }
        return Robolectric.buildActivity(VisitorBindActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private ListView menu() {
        // Shows the float button on a new activity and clicks it. The menu is the list of the
        // latest alert dialog.
        FloatViewHelper.getInstance().show(Robolectric.buildActivity(Activity.class).setup().get());
        FloatViewHelper.getInstance().floatButton.performClick();
        return ShadowAlertDialog.getLatestAlertDialog().getListView();
    }

    private static <T extends View> T view(Activity activity, String id) {
        return activity.findViewById(ResourceUtil.getIdentifier(activity, id, "id"));
    }

    private static void type(Activity activity, String id, String text) {
        TextView field = view(activity, id);
        field.requestFocus();
        // Sets the whole text in one call, unlike the key-by-key typing in LoginPagesTest.
        field.setText(text);
    }

    @Test
    public void forbiddenGuestMustBindAndTheGameGetsTheBoundAccount() {
        String guestId = guest().userId;
        VisitorBindActivity activity = open(true);
        assertEquals("游客账号已停止使用，请绑定手机号后继续游戏", ShadowToast.getTextOfLatestToast());
        // The close view is hidden and back does not finish the page, so a forbidden guest cannot
        // leave without binding.
        assertEquals(View.GONE, view(activity, "dialog_close").getVisibility());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        type(activity, "login_by_phone_num", PHONE);
        type(activity, "login_verification_num", "1234");
        view(activity, "btn_login_by_phone_num").performClick();
        // A bind without a requested code is refused before any server call.
        assertEquals("未获取验证码", ShadowToast.getTextOfLatestToast());
        view(activity, "login__verification_num_get").performClick();
        waitFor(() -> StatisticsTracker.getInstance(app).events.contains("login_phone_verify_send"));
        type(activity, "login_verification_num", server.codes.get(PHONE));
        View bind = view(activity, "btn_login_by_phone_num");
        assertTrue(bind.isEnabled());
        bind.performClick();
        waitFor(activity::isFinishing);
        // Finishing the bind page alone gives the game no answer. Code 0 arrives only when the
        // container receives RESULT_OK.
        assertTrue(answers.isEmpty());
        shadowOf(container).receiveResult(activity.getIntent(), Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList(0), answers);
        // The uid stays the guest's. The server's user now has the phone and is no longer a guest,
        // and the session's username becomes the phone.
        assertEquals(guestId, BDGameSDK.getLoginUid());

        StandInServer.User user = server.users.get(guestId);
        assertEquals(PHONE, user.phone);
        assertFalse(user.guest);
        assertEquals(PHONE, SessionManager.getInstance().getLoginUser().username);
    }

    @Test
    public void guestMayBindFromTheFloatMenuAndClose() {
        assertEquals(2, menu().getCount()); // not a guest: no bind item
        // Logging in as a guest adds the bind item that open(false) clicks at position 2.
        guest();
        VisitorBindActivity activity = open(false);
        View close = view(activity, "dialog_close");
        // Opened from the menu, the close view is shown, and clicking it finishes the page.
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(activity.isFinishing());
    }
}
