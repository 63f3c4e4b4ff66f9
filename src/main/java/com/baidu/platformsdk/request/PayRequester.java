package com.baidu.platformsdk.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.PayOrderInfo;
import com.baidu.platformsdk.api.AccountApi;
import com.baidu.platformsdk.core.SessionManager;
import com.baidu.platformsdk.pay.channel.ChannelConfig;
import com.baidu.platformsdk.pay.channel.ChannelInfo;
import com.baidu.platformsdk.pay.model.KuaiOrder;
import com.baidu.platformsdk.pay.model.PayResult;
import com.baidu.platformsdk.pay.model.QuickOrder;
import com.baidu.platformsdk.pay.util.ErrorUtils;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The pay centre's requests (server of meta-data BDP_SERVER), for the logged-in user. Each posts off the
 * main thread and answers on it: code 0 with the parsed data, the server's own error code and msg, or
 * {@link ErrorUtils#NETWORK_ERROR} when the server could not be reached. A request that cannot be made
 * (no such channel) is not sent and the method answers false.
 */
public final class PayRequester {
    private PayRequester() {
    }

    private interface Parser {
        Object parse(JSONObject data);
    }

    /** Registers the game's order and asks which pay channels it may use; data is a ChannelConfig. */
    public static boolean requestChannels(Context context, PayOrderInfo payOrder, String notifyUrl, ICallback<ChannelConfig> callback) {
        Map<String, String> params = orderParams(payOrder.orderNo, payOrder.productName, payOrder.amount);
        params.put("ratio", String.valueOf(payOrder.ratio));
        params.put("extInfo", payOrder.extInfo == null ? "" : payOrder.extInfo);
        params.put("cpUid", payOrder.cpUid == null ? "" : payOrder.cpUid);
        params.put("notifyUrl", notifyUrl == null ? "" : notifyUrl);
        return post(context, "/paycenter/channels", params, new Parser() {
            @Override
            public Object parse(JSONObject data) {
                return ChannelConfig.parse(data);
            }
        }, callback);
    }

    /** An Alipay quick-pay order for the order; data is a KuaiOrder. */
    public static boolean requestKuaiOrder(Context context, ChannelInfo channel, String orderNo, String productName, long amount,
                                           PayOrderInfo payOrder, ICallback callback) {
        return channelPost(context, "/paycenter/kuaiOrder", channel, orderNo, productName, amount, new Parser() {
            @Override
            public Object parse(JSONObject data) {
                return KuaiOrder.parse(data);
            }
        }, callback);
    }

    /** The user's Alipay fast-pay state for the order; data is a QuickOrder. */
    public static boolean requestFastPayState(Context context, ChannelInfo channel, String orderNo, String productName, long amount,
                                              PayOrderInfo payOrder, ICallback callback) {
        return channelPost(context, "/paycenter/fastPayState", channel, orderNo, productName, amount, new Parser() {
            @Override
            public Object parse(JSONObject data) {
                return QuickOrder.parse(data);
            }
        }, callback);
    }

    /** Pays the order with Alipay fast pay; data is a PayResult. */
    public static boolean requestFastPay(Context context, ChannelInfo channel, String orderNo, String productName, long amount,
                                         PayOrderInfo payOrder, ICallback callback) {
        return channelPost(context, "/paycenter/fastPay", channel, orderNo, productName, amount, new Parser() {
            @Override
            public Object parse(JSONObject data) {
                return PayResult.parse(data);
            }
        }, callback);
    }

    private static boolean channelPost(Context context, String path, ChannelInfo channel, String orderNo, String productName,
                                       long amount, Parser parser, ICallback callback) {
        if (channel == null) {
            return false;
        }
        Map<String, String> params = orderParams(orderNo, productName, amount);
        params.put("channel", channel.id);
        return post(context, path, params, parser, callback);
    }

    private static Map<String, String> orderParams(String orderNo, String productName, long amount) {
        Map<String, String> params = new LinkedHashMap<>();
        String token = SessionManager.getInstance().getAccessToken();
        params.put("accessToken", token == null ? "" : token);
        params.put("orderNo", orderNo);
        params.put("productName", productName);
        params.put("amount", String.valueOf(amount));
        return params;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static boolean post(Context context, final String path, final Map<String, String> params, final Parser parser,
                                final ICallback callback) {
        final Context appContext = context.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject answer = AccountApi.call(appContext, path, params);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (answer == null) {
                            callback.onCallback(ErrorUtils.NETWORK_ERROR, "网络连接失败，请稍后重试", null);
                            return;
                        }
                        int code = answer.optInt("code", ErrorUtils.NETWORK_ERROR);
                        JSONObject data = answer.optJSONObject("data");
                        callback.onCallback(code, answer.optString("msg"), data == null ? null : parser.parse(data));
                    }
                });
            }
        }, "PayRequester" + path).start();
        return true;
    }
}
