/*
 * Drives a game payment end to end. pay() calls BDGameSDK.pay, takes the container intent the SDK
 * starts and builds that activity, and the tests then click through the pay page and the confirm
 * dialogs. PayTask answers are scripted per test, and the test server holds fast-pay limits, order
 * state and real-name records. Its payOrders map lets a test match what Alipay was sent. setUp
 * signs in a fresh guest for each test, and code and desc hold the last game callback result.
 */
package com.baidu.platformsdk.pay;

import static testsupport.Servers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.baidu.gamesdk.BDGameSDK;
import com.baidu.platform.ui.BDContainerActivity;
import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.PayOrderInfo;
import com.baidu.platformsdk.api.AccountApi;
import com.baidu.platformsdk.core.SessionManager;
import com.baidu.platformsdk.pay.channel.common.PayContext;
import com.baidu.platformsdk.pay.result.PayStatus;
import com.baidu.platformsdk.utils.LoadingUtil;
import com.baidu.platformsdk.widget.ConfirmDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import standin.StandInServer;
import testsupport.Servers;

/** The game pays through BDGameSDK.pay, the Alipay channel's pay page and the Alipay SDK. */
@RunWith(RobolectricTestRunner.class)
public class AliPayChannelTest {
    private StandInServer server;
    private Activity game;
    private String uid;
    /**
     * Stays null until the game's pay callback fires; tests wait for it to become non-null, so
     * pay() clears it before each order.
     */
    private Integer code;
    private String desc;
    private ActivityController<BDContainerActivity> container;
    /**
     * Counter behind the g-N order numbers, so each pay() in a test uses its own cooperator
     * serial.
     */
    private int orders;

    @Before
    public void setUp() throws Exception {
        server = Servers.start();
        PayTask.reset();
        // Drops the SessionManager singleton so that the guest login starts from an empty session
        // instead of the previous test's user.
        Servers.clearStatic(SessionManager.class, "instance");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        AccountApi.guestLogin(game, new ICallback<Object>() {
            @Override
            public void onCallback(int resultCode, String resultDesc, Object data) {
            }
        });
        // The guest login answers asynchronously, and uid must be known before tests key
        // fastPayLimits, realNames and the preference name on it.
        waitFor(() -> SessionManager.getInstance().getLoginUid() != null);
        uid = SessionManager.getInstance().getLoginUid();
    }

    @After
    public void tearDown() {
        PayTask.reset();
        LoadingUtil.hide();
        server.stop();
    }

    @Test
    public void quickPayThroughThePayPage() throws Exception {
        String orderNo = pay(600);
        View page = payPage();
        assertEquals("元宝", text(page, "bdp_paycenter_product"));
        assertEquals("¥6.00", text(page, "bdp_paycenter_amount"));
        assertEquals("支付宝", text(page, "bdp_paycenter_channel_name"));
        PayTask.answer("9000", "");
        click(page, "bdp_paycenter_btn_pay");
        waitFor(() -> code != null);
        assertEquals(0, (int) code);
        assertEquals(1, PayTask.orders.size());
        // The server's pay order records the order ids it issued, and the first one must open the
        // string handed to Alipay as out_trade_no.
        String baiduOrder = server.payOrders.get(orderNo).payOrderIds.get(0);
        assertTrue(PayTask.orders.get(0).startsWith("out_trade_no=" + baiduOrder + "&"));
        assertTrue(container.get().isFinishing());
    }

    @Test
    public void alipayAnswersBecomeGameResults() throws Exception {
        // Each pair is an Alipay result status and the game code it must become, for example 6001
        // becoming -30. pay() clears code every round, so each wait sees the new answer.
        String[][] cases = {{"8000", "-32"}, {"6001", "-30"}, {"4000", "-31"}};
        for (String[] c : cases) {
            pay(600);
            PayTask.answer(c[0], "memo " + c[0]);
            click(payPage(), "bdp_paycenter_btn_pay");
            waitFor(() -> code != null);
            assertEquals(c[0], Integer.parseInt(c[1]), (int) code);
        }
        // Only the last round's memo is left in desc, which shows the memo reaching the callback
        // as its description.
        assertEquals("memo 4000", desc);
    }

    @Test
    public void fastPayStates() throws Exception {
        // Makes the Alipay package visible to the package manager, as the fast-pay cases need.
        installAlipay();
        // 1: fast pay covers the amount; the user agrees and the pay centre takes the money.
        server.fastPayLimits.put(uid, 1000L);
        String orderNo = pay(600);
        click(payPage(), "bdp_paycenter_btn_pay");
        // The confirm dialog shows only after the server answers, hence the wait; button b agrees
        // to fast pay.
        waitFor(() -> dialogButton("core_confirm_button_b") != null);
        dialogButton("core_confirm_button_b").performClick();
        waitFor(() -> code != null);
        assertEquals(0, (int) code);
        assertTrue(server.payOrders.get(orderNo).paid);
        // No order went to the Alipay SDK: the server took the money and marked the order paid.
        assertTrue(PayTask.orders.isEmpty());
        // 0: above the limit, the quick-pay order comes at once and goes to Alipay without a question.
        server.fastPayLimits.put(uid, 100L);
        // Empties ShadowDialog's list so that dialogButton cannot pick up a confirm dialog from
        // the case before.
        ShadowDialog.reset();
        pay(600);
        PayTask.answer("9000", "");
        click(payPage(), "bdp_paycenter_btn_pay");
        waitFor(() -> code != null);
        assertEquals(0, (int) code);
        assertEquals(1, PayTask.orders.size());
        assertNull(dialogButton("core_confirm_button_a"));
        // 1, but the pay centre wants fast pay opened first: the Alipay app's result answers the pay.
        server.fastPayLimits.put(uid, 1000L);
        pay(600);
        click(payPage(), "bdp_paycenter_btn_pay");
        waitFor(() -> dialogButton("core_confirm_button_b") != null);
        // The limit is removed only after the question is on screen. The dialog therefore appears
        // as in case 1, but the confirm step meets the server's changed answer.
        server.fastPayLimits.remove(uid);
        dialogButton("core_confirm_button_b").performClick();
        // An activity is started instead of a result, and code stays null until the broadcast
        // below.
        waitFor(() -> shadowOf(container.get()).peekNextStartedActivity() != null);
        assertNull(code);
        game.sendBroadcast(new Intent("com.baidu.bdgame.sdk.ali.action").putExtra("RESULT_STATUS", PayStatus.success));
        // Broadcast receivers run on the main looper, so it is idled before code is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, (int) code);
    }

    @Test
    public void fastPayNotOpenedIsOfferedOnceIn60Days() throws Exception {
        installAlipay();
        // No fastPayLimits entry exists for this uid; the confirm dialog offers to open fast pay
        // first.
        pay(600);
        click(payPage(), "bdp_paycenter_btn_pay");
        waitFor(() -> dialogButton("core_confirm_button_a") != null);
        dialogButton("core_confirm_button_a").performClick();   // 暂不开通: quick pay instead
        waitFor(() -> code != null);
        assertEquals(-30, (int) code);                          // the Alipay stand-in answers unpaid
        assertEquals(1, PayTask.orders.size());

        ShadowDialog.reset();
        pay(600);
        click(payPage(), "bdp_paycenter_btn_pay");
        // Right after declining, the offer is not repeated: the pay goes straight to quick pay and
        // adds a second Alipay order.
        waitFor(() -> code != null);
        assertNull(dialogButton("core_confirm_button_a"));
        assertEquals(2, PayTask.orders.size());

        // 61 × 86,400,000 = 5,270,400,000 ms, beyond int range, hence the long first factor.
        long days61 = 61L * 24 * 60 * 60 * 1000;
        // The decline time is stored per user under this key in bdp_pref, so back-dating it 61
        // days brings the offer back without waiting.
        game.getSharedPreferences("bdp_pref", Context.MODE_PRIVATE).edit()
                .putLong("aliFastPayAbandonDate" + uid, System.currentTimeMillis() - days61).commit();
        pay(600);
        click(payPage(), "bdp_paycenter_btn_pay");
        waitFor(() -> dialogButton("core_confirm_button_a") != null);
    }

    @Test
    public void serverErrorFailsNetworkErrorStaysOnThePage() throws Exception {
        String orderNo = pay(600);
        // Marking the order paid on the server makes the pay request fail with a server answer:
        // -31 and the server's message as desc.
        server.payOrders.get(orderNo).paid = true;              // paid meanwhile elsewhere
        click(payPage(), "bdp_paycenter_btn_pay");
        waitFor(() -> code != null);
        assertEquals(-31, (int) code);
        assertEquals("订单已支付", desc);

        pay(600);
        View page = payPage();
        // With the server down the request cannot connect. Unlike a server error, this only toasts
        // and keeps the page open for a retry.
        server.stop();
        click(page, "bdp_paycenter_btn_pay");
        waitFor(() -> "网络异常，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(code);
        assertFalse(container.get().isFinishing());
        click(page, "bdp_paycenter_close");
        container.pause().stop().destroy();
        // The close gives -30, the same code as Alipay's 6001 above. No Alipay order exists
        // because no pay request reached the server.
        assertEquals(-30, (int) code);
        assertTrue(PayTask.orders.isEmpty());
    }

    /** The pay-time real-name check: a verified minor's pay fails with its message and no pay page opens. */
    @Test
    public void minorMayNotPay() throws Exception {
        server.realNames.put(uid, new String[]{"张三", "110101201503070018", "0"});
        pay(600);
        // pay() returns as soon as code is set, so this answer came with no pay page pushed.
        assertEquals(-31, (int) code);
        assertTrue(desc, desc.contains("未成年人"));
        assertNull(container.get().getViewControllerManager().getCurrentPage());
    }

    @Test
    public void badOrderIsRefusedBeforeTheServer() throws Exception {
        PayOrderInfo order = new PayOrderInfo();
        order.setCooperatorOrderSerial("g-1");
        order.setProductName("元宝");
        // No price is set and the notify URL is null. The callback fires before any request, so
        // code is set without waiting and the server records no order.
        BDGameSDK.pay(game, order, null, (c, d, o) -> code = c);
        assertEquals(-31, (int) code);
        assertTrue(server.payOrders.isEmpty());
    }

    /** Pays a new order as the game does and opens the container it starts; returns the order number. */
    private String pay(long amount) throws Exception {
        // Cleared first, so every wait on code sees only this order's answer.
        code = null;
        PayOrderInfo order = new PayOrderInfo();
        String orderNo = "g-" + (++orders);
        order.setCooperatorOrderSerial(orderNo);
        order.setProductName("元宝");
        order.setTotalPriceCent(amount);
        BDGameSDK.pay(game, order, "https://game.example/notify", (c, d, o) -> {
            code = c;
            desc = d;
        });
        // Robolectric only records the intent the SDK starts from the game, so the test builds and
        // sets up the container itself.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        container = Robolectric.buildActivity(BDContainerActivity.class, intent).setup();
        // Either an early answer (a refused or minor's pay) or a pushed page ends the wait, and
        // callers check which one happened.
        waitFor(() -> code != null || container.get().getViewControllerManager().getCurrentPage() != null);
        return orderNo;
    }

    private View payPage() {
        // The current page of the pay flow is a PayContext, whose content view holds the
        // pay-centre widgets looked up by name.
        PayContext page = (PayContext) container.get().getViewControllerManager().getCurrentPage();
        return page.getContentView();
    }

    private static String text(View root, String id) {
        return ((TextView) root.findViewById(id(root.getContext(), id))).getText().toString();
    }

    private static void click(View root, String id) {
        root.findViewById(id(root.getContext(), id)).performClick();
    }

    private static int id(Context context, String name) {
        // An unknown name gives 0, and findViewById then returns null.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /** A button of the confirm dialog on screen, or null. */
    private View dialogButton(String id) {
        // Dismissed dialogs stay in ShadowDialog's list until reset, so only a ConfirmDialog still
        // showing is searched.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ConfirmDialog && dialog.isShowing()) {
                return dialog.findViewById(id(game, id));
            }
        }
        return null;
    }

    private void installAlipay() {
        PackageInfo info = new PackageInfo();
        // A package name alone is enough for the package manager to list the app as installed.
        info.packageName = "com.eg.android.AlipayGphone";
        shadowOf(game.getPackageManager()).installPackage(info);
    }

}
