/*
 * Runs one Alipay SDK payV2 call on a worker thread and returns the outcome to the thread that
 * called pay through messageHandler. pay checks orderInfo, builds a task, reports progress and
 * starts the thread, which sends message 1 with the SDK's result map or message 5 on any
 * exception. handleMessage reports finish first, then maps resultStatus to a PayStatus result. pay
 * is synchronized on the class, but that only serializes setup; the worker threads it starts can
 * run at the same time.
 */
package com.baidu.platformsdk.pay.channel.alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.baidu.platformsdk.resource.ResourceUtil;
import com.baidu.platformsdk.pay.channel.common.PayCallback;
import com.baidu.platformsdk.pay.result.PayStatus;
import com.baidu.platformsdk.utils.LoadingUtil;

import java.util.Map;

/**
 * 调用支付宝sdk支付
 */
@SuppressLint("HandlerLeak")
public final class AlipayTask {
    /**
     * Set once in the constructor and read later by messageHandler when the result arrives.
     */
    Activity activity;
    String orderInfo;
    PayCallback<String> callback;

    private AlipayTask(Activity activity, String orderInfo, PayCallback<String> callback) {
        this.activity = activity;
        this.orderInfo = orderInfo;
        this.callback = callback;
    }

    /**
     * 支付
     *
     * @param activity  上下文
     * @param orderInfo 支付请求参数字符串
     * @param cb        结果回调
     */
    public static synchronized void pay(Activity activity, String orderInfo, PayCallback<String> cb) {
        // An empty or null orderInfo fails at once on the calling thread with the null-order
        // string, and no thread is started.
        if (TextUtils.isEmpty(orderInfo)) {
            cb.notifyResult(PayStatus.fail, activity.getResources().getString(ResourceUtil.getIdentifier(activity, "bdp_null_orderinfo", "string")));
            return;
        }
        final AlipayTask task = new AlipayTask(activity, orderInfo, cb);
        final String orderParam = task.orderInfo;
        if (TextUtils.isEmpty(orderParam)) {
            task.callback.notifyResult(PayStatus.fail, task.activity.getResources().getString(ResourceUtil.getIdentifier(task.activity, "bdp_null_orderinfo", "string")));
        } else if (task.callback != null) {
            task.callback.notifyProgress(task.activity.getResources().getString(ResourceUtil.getIdentifier(task.activity, "bdp_payment_process_paying", "string")));
            Thread payThread = new Thread() {
                public void run() {
                    try {
                        PayTask alipay = new PayTask(activity);
                        //调用支付接口
                        Map<String, String> result = alipay
                                .payV2(orderParam, true);
                        // Message 1 carries the SDK's result map in obj for handleMessage.
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = result;
                        task.messageHandler.sendMessage(msg);
                    } catch (Exception e) {
                        // Any exception from the SDK call becomes message 5, which handleMessage
                        // reports as a failure with no message.
                        task.messageHandler.sendEmptyMessage(5);
                    }
                }
            };

            payThread.start();
        }
    }

    /**
     * Created with the no-argument constructor while the task is built, so it binds to the Looper
     * of the thread that called pay, and handleMessage runs there; that thread needs a Looper.
     */
    Handler messageHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            try {
                // Finish is reported before any result, for every message kind.
                callback.notifyFinish();
                @SuppressWarnings("unchecked") AlipayResult payResult = new AlipayResult((Map<String, String>) msg.obj);
                switch (msg.what) {
                    case 1:
                        try {
                            LoadingUtil.trace();
                            String tradeStatus = payResult.resultStatus;
                            LoadingUtil.log("Alipay trade status", tradeStatus);
                            // resultStatus is compared as a string; if it is null the equals call
                            // throws and the catch below reports submit.
                            if (tradeStatus.equals("9000")) {
                                callback.notifyResult(PayStatus.success, activity.getResources().getString(ResourceUtil.getIdentifier(activity, "bdp_passport_pay", "string")));
                            } else if (tradeStatus.equals("8000")) { //"支付结果确认中"
                                callback.notifyResult(PayStatus.submit, activity.getResources().getString(ResourceUtil.getIdentifier(activity, "bdp_passport_pay_submit", "string")));
                            } else if (tradeStatus.equals("6001")) { // 返回码为6001,就是支付中途取消，
                                // For cancel and failure the memo is passed as the message and may
                                // be null.
                                String memo = null;
                                try {
                                    memo = payResult.memo;
                                } catch (Exception e) {
                                }
                                callback.notifyResult(PayStatus.cancel, memo);
                            } else {
                                String memo = null;
                                try {
                                    memo = payResult.memo;
                                } catch (Exception e) {
                                }
                                callback.notifyResult(PayStatus.fail, memo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception while mapping is reported as submit with no message,
                            // not as a failure.
                            callback.notifyResult(PayStatus.submit, null);
                        }
                        break;
                    case 5:
                        callback.notifyResult(PayStatus.fail, null);
                        break;
                    default:
                        // Messages other than 1 and 5 are also reported as submit.
                        callback.notifyResult(PayStatus.submit, null);
                        break;
                }
                super.handleMessage(msg);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
}
