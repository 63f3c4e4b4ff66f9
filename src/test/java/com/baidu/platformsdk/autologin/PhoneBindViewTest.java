package com.baidu.platformsdk.autologin;

import static testsupport.Servers.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.baidu.platformsdk.VisitorBindActivity;
import com.baidu.platformsdk.core.SessionManager;
import com.baidu.platformsdk.resource.ResourceUtil;
import com.baidu.platformsdk.utils.StatisticsTracker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** B4: a guest binds a phone in VisitorBindActivity. */
public class PhoneBindViewTest extends AutoTestBase {
    private static final String PHONE = "13800138000";

    private VisitorBindActivity open(boolean guestForbidden) {
        Intent intent = new Intent(app, VisitorBindActivity.class).putExtra(VisitorBindActivity.EXTRA_GUEST_FORBID, guestForbidden);
        return Robolectric.buildActivity(VisitorBindActivity.class, intent).setup().get();
    }

    private static <T extends View> T view(Activity activity, String id) {
        return activity.findViewById(ResourceUtil.getIdentifier(activity, id, "id"));
    }

    private static void type(Activity activity, String id, String text) {
        TextView field = view(activity, id);
        field.requestFocus();
        field.setText(text);
    }

    @Test
    public void guestBindsAPhoneWithTheSentCode() {
        String guestId = guest().userId;
        VisitorBindActivity activity = open(false);
        type(activity, "login_by_phone_num", PHONE);
        view(activity, "login__verification_num_get").performClick();
        waitFor(() -> StatisticsTracker.getInstance(app).events.contains("login_phone_verify_send"));
        type(activity, "login_verification_num", server.codes.get(PHONE));
        View bind = view(activity, "btn_login_by_phone_num");
        assertTrue(bind.isEnabled());
        bind.performClick();
        waitFor(activity::isFinishing);

        StandInServer.User user = server.users.get(guestId);
        assertEquals(PHONE, user.phone);
        assertFalse(user.guest);
        assertEquals(PHONE, SessionManager.getInstance().getLoginUser().username);
    }

    @Test
    public void bindNeedsASentCodeAndClosesOnlyWhenGuestsAreAllowed() {
        guest();
        VisitorBindActivity activity = open(true);
        assertEquals("游客账号已停止使用，请绑定手机号后继续游戏", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(activity, "dialog_close").getVisibility());
        type(activity, "login_by_phone_num", PHONE);
        type(activity, "login_verification_num", "1234");
        view(activity, "btn_login_by_phone_num").performClick();
        assertEquals("未获取验证码", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity = open(false);
        View close = view(activity, "dialog_close");
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(activity.isFinishing());
    }
}
