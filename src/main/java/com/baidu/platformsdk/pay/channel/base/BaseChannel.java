package com.baidu.platformsdk.pay.channel.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.baidu.platformsdk.PayOrderInfo;
import com.baidu.platformsdk.page.PageHost;
import com.baidu.platformsdk.pay.channel.ChannelConfig;
import com.baidu.platformsdk.pay.channel.ChannelInfo;
import com.baidu.platformsdk.pay.result.PayStatus;
import com.baidu.platformsdk.utils.LoadingUtil;
import com.baidu.platformsdk.utils.ResourceUtils;

/**
 * A pay channel run in BDContainerActivity: BDGameSDK.pay prepares it with the pay centre's channels and
 * the order, opens the container with {@link #FUNCTION_CODE_PAY}, and the container starts it on its
 * PageHost. It answers its listener once; leaving the container before that is a cancel.
 */
public abstract class BaseChannel {
    /** BDContainerActivity's function_code for running the prepared channel. */
    public static final int FUNCTION_CODE_PAY = 10002;

    /** Told once how the payment ended, with the pay centre's order id. */
    public interface Listener {
        void onPayFinished(PayStatus status, String msg, String orderId);
    }

    private static BaseChannel pending;

    public PageHost viewController;
    public ChannelInfo channel;
    public ChannelConfig channelConfig;
    public PayOrderInfo payOrder;
    protected String orderNo;
    protected String productName;
    protected long amount;
    private Listener listener;
    private boolean finished;

    public abstract void start();

    /** Makes the channel the one the container starts next. */
    public static void prepare(BaseChannel channel, ChannelConfig config, PayOrderInfo order, Listener listener) {
        channel.channelConfig = config;
        channel.payOrder = order;
        channel.orderNo = order.orderNo;
        channel.productName = order.productName;
        channel.amount = order.amount;
        channel.listener = listener;
        pending = channel;
    }

    /**
     * Starts the prepared channel on the container's host, or when not ok (the real-name check failed) answers
     * it failed with the message without starting; closes the host when there is none.
     */
    public static void startPending(PageHost host, boolean ok, String message) {
        final BaseChannel channel = pending;
        pending = null;
        if (channel == null) {
            host.close();
            return;
        }
        channel.viewController = host;
        if (!ok) {
            channel.finishPay(PayStatus.fail, message, "");
            return;
        }
        host.activity.getApplication().registerActivityLifecycleCallbacks(new LifecycleWatcher(channel));
        channel.start();
    }

    /** The user chose to pay. */
    protected void onPayStart() {
        viewController.hideKeyboard();
    }

    /** The channel's pay app has been called. */
    protected void onPayInvoked() {
        LoadingUtil.trace();
    }

    protected void finishPay(PayStatus status, String msg, String orderId) {
        finishPayWithType(status, msg, orderId, 0);
    }

    /** Ends the payment (type 0 Alipay quick pay, 1 fast pay): answers the listener and closes the host. */
    protected void finishPayWithType(PayStatus status, String msg, String orderId, int type) {
        LoadingUtil.log("pay result " + type, status + " " + orderId + " " + msg);
        if (finished) {
            return;
        }
        finished = true;
        if (listener != null) {
            listener.onPayFinished(status, msg, orderId);
        }
        viewController.close();
    }

    /** Leaving the container before the channel has finished cancels the payment. */
    private static final class LifecycleWatcher implements Application.ActivityLifecycleCallbacks {
        private final BaseChannel channel;

        LifecycleWatcher(BaseChannel channel) {
            this.channel = channel;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity != channel.viewController.activity) {
                return;
            }
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            LoadingUtil.hide();
            if (!channel.finished) {
                channel.finished = true;
                if (channel.listener != null) {
                    channel.listener.onPayFinished(PayStatus.cancel, ResourceUtils.getString(activity, "bdp_passport_pay_cancel"), "");
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
