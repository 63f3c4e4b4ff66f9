/*
 * Runs an Alipay payment for one order, either through the installed Alipay app or through an
 * order paid with the SDK in AlipayTask. start builds the shared PayContext and either pays at
 * once (directPay) or shows a page whose pay button takes the same path. startPayment picks
 * payByFast when an "AliFast" channel is configured and the app package is installed, and
 * payByQuick otherwise. payByFast hands the server's answer to handleResult, which pays with the
 * SDK, asks the user, falls back to payByQuick, or opens the app by URL and waits for a broadcast.
 * The channel field starts as the "AliKuai" entry and is switched to "AliFast" before the app is
 * used.
 */
package com.baidu.platformsdk.pay.channel.alipay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.core.SessionManager;
import com.baidu.platformsdk.autologin.model.AccountInfo;
import com.baidu.platformsdk.request.PayRequester;
import com.baidu.platformsdk.stat.ActionStat;
import com.baidu.platformsdk.stat.PageStat;
import com.baidu.platformsdk.stat.StatReporter;
import com.baidu.platformsdk.pay.model.KuaiOrder;
import com.baidu.platformsdk.pay.model.PayResult;
import com.baidu.platformsdk.pay.model.QuickOrder;
import com.baidu.platformsdk.pay.channel.ChannelInfo;
import com.baidu.platformsdk.pay.channel.common.PayCallback;
import com.baidu.platformsdk.pay.channel.common.PayContext;
import com.baidu.platformsdk.pay.channel.base.BaseChannel;
import com.baidu.platformsdk.pay.util.ErrorUtils;
import com.baidu.platformsdk.pay.util.ToastUtils;
import com.baidu.platformsdk.pay.result.PayStatus;
import com.baidu.platformsdk.utils.LoadingUtil;
import com.baidu.platformsdk.utils.PackageUtils;
import com.baidu.platformsdk.utils.ResourceUtils;
import com.baidu.platformsdk.utils.StatisticsTracker;
import com.baidu.platformsdk.utils.ToastUtil;
import com.baidu.platformsdk.widget.ConfirmDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

public class AliPayChannel extends BaseChannel {
    /**
     * Set in start and read by every later step for the context, loading UI, host activity and
     * page, so start must run before any payment method.
     */
    PayContext payContext;

    @Override
    public void start() {
        payContext = new PayContext(viewController);
        // The default channel is the "AliKuai" entry; payByKuai only launches the SDK while
        // channel.id is still "AliKuai".
        channel = findChannel("AliKuai");
        StatReporter.report(payContext.getContext(), PageStat.create(20));
        // directPay skips the confirmation page and runs the same two calls the page's pay button
        // runs, in the same order.
        if (payOrder.directPay) {
            LoadingUtil.trace();
            onPayStart();
            startPayment();
        } else {
            LoadingUtil.trace();
            LoadingUtil.trace();
            payContext.onPayListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPayStart();
                    startPayment();
                }
            };
            // The page shows the channel's name, icon and description with the order and the
            // configured payInfo; payment starts only when onPayListener fires.
            payContext.setChannelInfo(channel.name, channel.icon, channel.description);
            payContext.payOrder = payOrder;
            payContext.payInfo = channelConfig.payInfo;
            viewController.showPage(payContext, null);
        }
    }

    /**
     * 按渠道标识查找渠道，找不到返回null
     */
    private ChannelInfo findChannel(String id) {
        // Linear scan in list order, so when two entries share an id the earlier one is returned;
        // null means no configured entry has that id.
        Iterator<ChannelInfo> iterator = channelConfig.channels.iterator();
        while (iterator.hasNext()) {
            ChannelInfo info = iterator.next();
            if (info.id.equals(id)) {
                return info;
            }
        }
        return null;
    }

    final void startPayment() {
        // Both conditions must hold; with "AliFast" configured but the package missing, the quick
        // path is used.
        if (findChannel("AliFast") != null && PackageUtils.isInstalled(payContext.getContext(), "com.eg.android.AlipayGphone")) {//支付宝本地客户端已安装，使用快的的产品
            payByFast();
        } else {
            payByQuick();
        }
    }

    /**
     * Asks the server for an SDK order on the current channel and, on success, pays it through
     * payByKuai.
     */
    private void payByQuick() {
        StatisticsTracker.getInstance(payContext.getContext()).onEvent("pay_alipayquick");
        payContext.showLoading();
        ToastUtils.printOrder(getClass(), payOrder);
        // A false return means the request was not sent, so the loading shown above is hidden here
        // and the callback is not waited for; a true return reports stat 211 as sent.
        if (!PayRequester.requestKuaiOrder(payContext.getContext(), channel, orderNo, productName, amount, payOrder, new ICallback() {
            @Override
            public void onCallback(int state, String msg, Object obj) {
                KuaiOrder order = (KuaiOrder) obj;
                LoadingUtil.trace();
                payContext.hideLoading();
                // State 0 pays the returned order; a server error ends the payment as failed, with
                // an empty order id when no order came back; any other state only shows a network
                // toast and reports stat 212, leaving the payment unfinished.
                if (state == 0) {
                    payByKuai(order);
                } else if (ErrorUtils.isServerError(state)) {
                    finishPay(PayStatus.fail, msg, order == null ? "" : order.orderId);
                } else {
                    ToastUtils.showToast(payContext.getContext(), "bdp_paycenter_tip_payment_network_error");
                    StatReporter.report(payContext.getContext(), ActionStat.create(212).setSuccess(false));
                }
            }
        })) {
            payContext.hideLoading();
            ToastUtils.showToast(payContext.getContext(), "bdp_paycenter_tips_request_fali");
        } else {
            StatReporter.report(payContext.getContext(), ActionStat.create(211).setSuccess(true));
        }
    }

    /**
     * Asks the server whether the app path can be used for this order; unlike payByQuick it
     * reports no stats.
     */
    private void payByFast() {
        payContext.showLoading();
        ToastUtils.printOrder(getClass(), payOrder);
        if (!PayRequester.requestFastPayState(payContext.getContext(), channel, orderNo, productName, amount, payOrder, new ICallback() {
            @Override
            public void onCallback(int state, String msg, Object obj) {
                QuickOrder order = (QuickOrder) obj;
                LoadingUtil.trace();
                payContext.hideLoading();

                // Only state 0 goes on to handleResult; the failure order id comes from the nested
                // kuaiOrder and is empty when either object is missing.
                if (state == 0) {
                    handleResult(order);
                } else if (ErrorUtils.isServerError(state)) {
                    finishPay(PayStatus.fail, msg, order == null || order.kuaiOrder == null ? "" : order.kuaiOrder.orderId);
                } else {
                    ToastUtils.showToast(payContext.getContext(), "bdp_paycenter_tip_payment_network_error");
                }
            }
        })) {
            payContext.hideLoading();
            ToastUtils.showToast(payContext.getContext(), "bdp_paycenter_tips_request_fali");
        }
    }

    /**
     * Chooses the next step from order.type: 0 pays the embedded SDK order, 1 asks whether to use
     * the app, 2 offers to enable the app path (at most once per 60 days per user), and other
     * values do nothing.
     */
    protected void handleResult(QuickOrder order) {
        // Kept final so the dialog listeners and callbacks below can use it.
        final Context context = payContext.getContext();
        switch (order.type) {
            case 0: //支付信息有效
                payByKuai(order.kuaiOrder);
                break;
            case 1://提示直接使用快的产品
                // Button A ("no", shown as not suggested) falls back to payByQuick; button B
                // switches to the "AliFast" channel and requests payment through the app.
                final ConfirmDialog dialog1 = new ConfirmDialog(payContext.host.activity);
                dialog1.setContent(ResourceUtils.getString(context, "bdp_paycenter_alifast_confirm_pay_content"))
                        .setButtonA(ResourceUtils.getString(context, "bdp_no"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog1.dismiss();
                                payByQuick();
                            }
                        }, ConfirmDialog.ButtonType.notSuggestion)
                        .setButtonB(ResourceUtils.getString(context, "bdp_yes"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog1.dismiss();
                                LoadingUtil.trace();
                                StatisticsTracker.getInstance(payContext.getContext()).onEvent("pay_alipayfast");
                                // Reassigns the shared channel field, so this request and every
                                // later step of this instance use the "AliFast" entry.
                                channel = findChannel("AliFast");
                                payContext.showLoading();
                                // A false return means the request was not sent: loading is hidden
                                // and a request-failed toast is shown; otherwise stat 211 is
                                // reported.
                                if (!PayRequester.requestFastPay(payContext.getContext(), channel, orderNo, productName, amount, payOrder, new ICallback() {
                                    @Override
                                    public void onCallback(int state, final String msg, Object obj) {
                                        final PayResult payResult = (PayResult) obj;
                                        LoadingUtil.trace();
                                        payContext.hideLoading();
                                        if (state == 0 && payResult != null) {
                                            // Code 0 means the server already completed payment,
                                            // so it finishes as success with type 1 (payByKuai
                                            // finishes with type 0); code 1 needs the app; any
                                            // other code fails with the server message and also
                                            // toasts it.
                                            switch (payResult.code) {
                                                case 0:
                                                    finishPayWithType(PayStatus.success, msg, payResult.orderId, 1);
                                                    break;
                                                case 1:
                                                    // Installation is checked again because the dialog
                                                    // waited for the user; without the app the payment
                                                    // fails with a not-installed message.
                                                    if (!PackageUtils.isInstalled(payContext.getContext(), "com.eg.android.AlipayGphone")) {
                                                        finishPay(PayStatus.fail, ResourceUtils.getString(payContext.getContext(), "bdp_paycenter_alifast_confirm_not_installed"), payResult == null ? "" : payResult.orderId);
                                                    } else {
                                                        StringBuilder url = new StringBuilder();
                                                        try {
                                                            url.append("alipays://platformapi/startapp?appId=20000067&url=");
                                                            url.append(URLEncoder.encode(payResult.url, "utf-8"));
                                                        } catch (UnsupportedEncodingException e) {
                                                            e.printStackTrace();
                                                        }
                                                        Intent intent = new Intent();
                                                        // setPackage limits the intent to that one app
                                                        // instead of any handler of the URL scheme.
                                                        intent.setPackage("com.eg.android.AlipayGphone");
                                                        intent.setData(Uri.parse(url.toString()));
                                                        payContext.host.activity.startActivity(intent);
                                                        // The receiver is registered after the app is
                                                        // launched; the app's result arrives later as a
                                                        // broadcast with this action carrying a PayStatus in
                                                        // the RESULT_STATUS extra.
                                                        IntentFilter i = new IntentFilter();
                                                        i.addAction("com.baidu.bdgame.sdk.ali.action");
                                                        viewController.registerReceiver(new BroadcastReceiver() {
                                                            @Override
                                                            public void onReceive(Context context, Intent intent) {
                                                                // Unregistering on the first delivery makes one
                                                                // launch produce at most one finishPay.
                                                                viewController.unregisterReceiver(this);
                                                                PayStatus status = (PayStatus) intent.getSerializableExtra("RESULT_STATUS");
                                                                // Only a cancel gets a message; every other status
                                                                // is finished with an empty one.
                                                                String message = status == PayStatus.cancel ? ResourceUtils.getString(context, "bdp_passport_pay_cancel") : "";
                                                                finishPay(status, message, payResult == null ? "" : payResult.orderId);
                                                            }
                                                        }, i);
                                                    }
                                                    break;
                                                default:
                                                    finishPay(PayStatus.fail, msg, payResult.orderId);
                                                    ToastUtil.show(payContext.getContext(), msg);
                                                    break;
                                            }
                                        } else if (ErrorUtils.isServerError(state)) {
                                            // Server errors end the payment as failed; other
                                            // non-zero states below just toast and report stat 212
                                            // without finishing.
                                            finishPay(PayStatus.fail, msg, payResult == null ? "" : payResult.orderId);
                                        } else {
                                            ToastUtils.showToast(payContext.getContext(), "bdp_paycenter_tip_payment_network_error");
                                            StatReporter.report(payContext.getContext(), ActionStat.create(212).setSuccess(false));
                                        }
                                    }
                                })) {
                                    payContext.hideLoading();
                                    ToastUtils.showToast(payContext.getContext(), "bdp_paycenter_tips_request_fali");
                                } else {
                                    StatReporter.report(payContext.getContext(), ActionStat.create(211).setSuccess(true));
                                }
                            }
                        });
                dialog1.show();
                break;
            case 2://提示开启用户
                // Needs a logged-in user with a non-empty id, because the decline time is stored
                // per user; otherwise the host is sent to login.
                AccountInfo currentAccount = SessionManager.getInstance().getLoginUser();
                if (currentAccount != null && !TextUtils.isEmpty(currentAccount.userId)) {
                    final String accountId = currentAccount.userId;
                    final SharedPreferences sp = context.getSharedPreferences("bdp_pref", Context.MODE_PRIVATE);
                    // The key joins the fixed prefix with the user id, for example
                    // "aliFastPayAbandonDate42"; 0 when never declined, so the check below fails
                    // and the prompt is shown.
                    long lastDate = sp.getLong("aliFastPayAbandonDate" + accountId, 0);
                    // 60 * 24 * 60 * 60 is 5,184,000 and stays in int; the trailing l makes the
                    // final product a long of 5,184,000,000 ms, which is 60 days. A decline 10
                    // days ago (864,000,000 ms) is under the bound, so the quick path is used
                    // without asking.
                    if (System.currentTimeMillis() - lastDate < 60 * 24 * 60 * 60 * 1000l) {
                        payByQuick();
                    } else {
                        final ConfirmDialog dialog = new ConfirmDialog(payContext.host.activity);
                        dialog.setContent(ResourceUtils.getString(context, "bdp_paycenter_alifast_confirm_open_content"))
                                .setButtonA(ResourceUtils.getString(context, "bdp_paycenter_alifast_confirm_open_no"), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        // Storing the decline time before falling back suppresses
                                        // this prompt for the next 60 days; commit writes it
                                        // before payByQuick starts.
                                        SharedPreferences.Editor editor = sp.edit();
                                        editor.putLong("aliFastPayAbandonDate" + accountId, System.currentTimeMillis());
                                        editor.commit();
                                        payByQuick();
                                    }
                                }, ConfirmDialog.ButtonType.notSuggestion)
                                .setButtonB(ResourceUtils.getString(context, "bdp_paycenter_alifast_confirm_open_yes"), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        LoadingUtil.trace();
                                        channel = findChannel("AliFast");
                                        payContext.showLoading();
                                        // Same request as the case-1 "yes" button, but every state
                                        // 0 result with a body goes straight to the app, without
                                        // checking payResult.code.
                                        if (!PayRequester.requestFastPay(payContext.getContext(), channel, orderNo, productName, amount, payOrder, new ICallback() {
                                            @Override
                                            public void onCallback(int state, final String msg, Object obj) {
                                                final PayResult payResult = (PayResult) obj;
                                                LoadingUtil.trace();
                                                payContext.hideLoading();

                                                if (state == 0 && payResult != null) {
                                                    if (!PackageUtils.isInstalled(payContext.getContext(), "com.eg.android.AlipayGphone")) {
                                                        finishPay(PayStatus.fail, ResourceUtils.getString(payContext.getContext(), "bdp_paycenter_alifast_confirm_not_installed"), payResult == null ? "" : payResult.orderId);
                                                    } else {
                                                        StringBuilder url = new StringBuilder();
                                                        try {
                                                            url.append("alipays://platformapi/startapp?appId=20000067&url=");
                                                            url.append(URLEncoder.encode(payResult.url, "utf-8"));
                                                        } catch (UnsupportedEncodingException e) {
                                                            e.printStackTrace();
                                                        }
                                                        Intent intent = new Intent();
                                                        intent.setPackage("com.eg.android.AlipayGphone");
                                                        intent.setData(Uri.parse(url.toString()));
                                                        payContext.host.activity.startActivity(intent);
                                                        IntentFilter i = new IntentFilter();
                                                        i.addAction("com.baidu.bdgame.sdk.ali.action");
                                                        viewController.registerReceiver(new BroadcastReceiver() {
                                                            @Override
                                                            public void onReceive(Context context, Intent intent) {
                                                                viewController.unregisterReceiver(this);
                                                                PayStatus status = (PayStatus) intent.getSerializableExtra("RESULT_STATUS");
                                                                String message = status == PayStatus.cancel ? ResourceUtils.getString(context, "bdp_passport_pay_cancel") : "";
                                                                finishPay(status, message, payResult == null ? "" : payResult.orderId);
                                                            }
                                                        }, i);
                                                    }
                                                } else if (ErrorUtils.isServerError(state)) {
                                                    finishPay(PayStatus.fail, msg, payResult == null ? "" : payResult.orderId);
                                                } else {
                                                    ToastUtils.showToast(payContext.getContext(), "bdp_paycenter_tip_payment_network_error");
                                                    StatReporter.report(payContext.getContext(), ActionStat.create(212).setSuccess(false));
                                                }
                                            }
                                        })) {
                                            payContext.hideLoading();
                                            ToastUtils.showToast(payContext.getContext(), "bdp_paycenter_tips_request_fali");
                                        } else {
                                            StatReporter.report(payContext.getContext(), ActionStat.create(211).setSuccess(true));
                                        }
                                        // Runs right after the request is sent, not in its
                                        // callback, so the page closes while the request is still
                                        // pending; the case-1 path does not close it.
                                        if (!payOrder.directPay) {
                                            payContext.host.close();
                                        }
                                    }
                                });
                        dialog.show();
                    }
                } else {//未登录
                    // Nothing else happens here; the payment does not continue after login from
                    // this method.
                    payContext.host.toLogin();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 使用阿里快捷订单支付
     */
    private void payByKuai(final KuaiOrder info) {
        // Does nothing unless the channel is still "AliKuai" and an order is given, so after a
        // switch to "AliFast" the SDK is not started.
        LoadingUtil.trace();
        //使用阿里快钱支付
        if ("AliKuai".equals(channel.id) && info != null) {
            LoadingUtil.trace();
            // The progress text is shown while the SDK runs, and hidden when the task reports it
            // has finished; the result ends the payment with type 0 and the order's id.
            AlipayTask.pay(payContext.host.activity, info.orderInfo, new PayCallback<String>() {
                @Override
                public void onFinish() {
                    payContext.hideProgress();
                }

                @Override
                public void onResult(PayStatus status, String msg) {
                    finishPayWithType(status, msg, info == null ? "" : info.orderId, 0);
                }

                @Override
                public void onProgress(String s) {
                    payContext.showProgress(s);
                }
            });
            // Runs as soon as AlipayTask.pay returns, which is after it starts its worker thread
            // (or after it reports an empty orderInfo), not after the payment result.
            onPayInvoked();
        }
    }
}
