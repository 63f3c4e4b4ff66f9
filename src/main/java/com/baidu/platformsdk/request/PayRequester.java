package com.baidu.platformsdk.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.platform.PlatformManager;
import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.PayOrderInfo;
import com.baidu.platformsdk.core.SessionManager;
import com.baidu.platformsdk.pay.channel.ChannelConfig;
import com.baidu.platformsdk.pay.channel.ChannelInfo;
import com.baidu.platformsdk.pay.model.KuaiOrder;
import com.baidu.platformsdk.pay.model.PayResult;
import com.baidu.platformsdk.pay.model.QuickOrder;
import com.baidu.platformsdk.pay.util.ErrorUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
                final JSONObject answer = call(appContext, path, params);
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

    /** Posts the form and reads the JSON answer; null when that fails. Blocks. */
    private static JSONObject call(Context context, String path, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(PlatformManager.serverUrl(context) + path).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                text.write(buf, 0, n);
            }
            in.close();
            return new JSONObject(text.toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
