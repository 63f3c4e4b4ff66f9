package com.baidu.platformsdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.platform.PlatformManager;
import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.autologin.model.AccountInfo;
import com.baidu.platformsdk.autologin.realnameauth.model.RealNameAuthResult;
import com.baidu.platformsdk.core.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Baidu account server's requests. Each posts a form to the server of meta-data BDP_SERVER off the
 * main thread and answers the callback on the main thread with the server's code and msg. The data is
 * the AccountInfo on success (which is then the logged-in user and saved on the device), the server's
 * data object (riskLevel, riskVerifyimg) on 80031, otherwise null.
 */
public final class AccountApi {
    /** Result code when the server cannot be reached or answers something unreadable. */
    public static final int NETWORK_ERROR = -1;

    private AccountApi() {
    }

    /** How a successful answer's data object becomes the callback's data. */
    private interface Parser {
        Object parse(Context context, JSONObject data);
    }

    /** Login with a name and (hashed) password in json {"username","password"}. */
    public static RequestTask login(Context context, String type, String json, ICallback<Object> callback) {
        return loginWithCaptcha(context, type, json, 0, callback);
    }

    /** Login again after a slide captcha: riskResult 1 solved, 2 failed. */
    public static RequestTask loginWithCaptcha(Context context, String type, String json, int riskResult, ICallback<Object> callback) {
        Map<String, String> params = fromJson(json);
        params.put("type", type);
        params.put("riskResult", String.valueOf(riskResult));
        return post(context, "/account/login", params, accountParser(params.get("password")), callback);
    }

    /** Sends a 4-digit code to the phone; type "2" for login, "4" for binding. */
    public static RequestTask sendVerifyCode(Context context, String phone, String type, ICallback<Void> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("phone", phone);
        params.put("type", type);
        return post(context, "/account/sendVerifyCode", params, null, callback);
    }

    /** Login with a phone and sent code in json {"mobileNo","code"}; a new number is registered. */
    public static RequestTask loginByVerifyCode(Context context, String type, String json, ICallback<Object> callback) {
        return loginByVerifyCodeWithCaptcha(context, type, json, 0, callback);
    }

    public static RequestTask loginByVerifyCodeWithCaptcha(Context context, String type, String json, int riskResult, ICallback<Object> callback) {
        Map<String, String> params = fromJson(json);
        params.put("type", type);
        params.put("riskResult", String.valueOf(riskResult));
        return post(context, "/account/loginByCode", params, accountParser(""), callback);
    }

    /** Guest login; the guest saved on this device is reused, else the server makes one. */
    public static RequestTask guestLogin(Context context, ICallback<Object> callback) {
        AccountInfo saved = AccountInfo.load(context);
        return guestLogin(context, saved != null && saved.guest ? saved.userId : "", callback);
    }

    /** Registers the name and (hashed) password in json {"username","password"}, then logs in. */
    public static RequestTask register(Context context, String type, String json, ICallback<Object> callback) {
        return submitCaptcha(context, type, json, 0, callback);
    }

    /** Registers again after a slide captcha: riskResult 1 solved, 2 failed. */
    public static RequestTask submitCaptcha(Context context, String type, String json, int riskResult, ICallback<Object> callback) {
        Map<String, String> params = fromJson(json);
        params.put("type", type);
        params.put("riskResult", String.valueOf(riskResult));
        return post(context, "/account/register", params, accountParser(params.get("password")), callback);
    }

    /** Auto login of a saved guest account. */
    public static RequestTask login(Context context, AccountInfo account, ICallback<Object> callback) {
        return guestLogin(context, account.userId, callback);
    }

    /** Auto login of a saved account with its password, or with its access token when it has none. */
    public static RequestTask login(Context context, String password, AccountInfo account, ICallback<Object> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("username", account.username);
        params.put("password", password == null ? "" : password);
        params.put("accessToken", account.accessToken == null ? "" : account.accessToken);
        return post(context, "/account/login", params, accountParser(password), callback);
    }

    /** Binds the phone to the logged-in (guest) account with a sent code and logs in as it. */
    public static RequestTask loginByPhone(Context context, String phone, String code, ICallback<Object> callback) {
        return loginWithRiskResult(context, phone, code, 0, callback);
    }

    public static RequestTask loginWithRiskResult(Context context, String phone, String code, int riskResult, ICallback<Object> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        String token = SessionManager.getInstance().getAccessToken();
        params.put("accessToken", token == null ? "" : token);
        params.put("phone", phone);
        params.put("code", code);
        params.put("riskResult", String.valueOf(riskResult));
        return post(context, "/account/bindPhone", params, accountParser(""), callback);
    }

    /** Asks the real-name server whether the user must verify; data is a RealNameAuthResult. */
    public static RequestTask checkRealNameAuth(Context context, String accessToken, String loginMode, int authScene, ICallback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("accessToken", accessToken == null ? "" : accessToken);
        params.put("loginMode", loginMode);
        params.put("authScene", String.valueOf(authScene));
        return post(context, "/realname/check", params, new Parser() {
            @Override
            public Object parse(Context ctx, JSONObject data) {
                return RealNameAuthResult.parse(data);
            }
        }, callback);
    }

    /**
     * Registers the guest made on this device (weak-line mode) with the server and takes the server's
     * answer as the session. Blocks; false when the server did not take it.
     */
    public static boolean syncGuest(Context context) {
        AccountInfo saved = AccountInfo.load(context);
        if (saved == null || !saved.guest) {
            return false;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("guestId", saved.userId);
        JSONObject answer = call(context, "/account/guestLogin", params);
        if (answer == null || answer.optInt("code", NETWORK_ERROR) != 0) {
            return false;
        }
        accountParser("").parse(context, answer.optJSONObject("data"));
        return true;
    }

    private static RequestTask guestLogin(Context context, String guestId, ICallback<Object> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("guestId", guestId == null ? "" : guestId);
        return post(context, "/account/guestLogin", params, accountParser(""), callback);
    }

    /** Success data → AccountInfo with the credential that was sent; it becomes the session and is saved. */
    private static Parser accountParser(final String password) {
        return new Parser() {
            @Override
            public Object parse(Context context, JSONObject data) {
                AccountInfo account = AccountInfo.parse(data);
                account.password = password == null ? "" : password;
                SessionManager.getInstance().onLogin(context, account);
                account.save(context);
                return account;
            }
        };
    }

    private static Map<String, String> fromJson(String json) {
        Map<String, String> params = new LinkedHashMap<>();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, object.optString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static RequestTask post(Context context, final String path, final Map<String, String> params,
                                    final Parser parser, final ICallback callback) {
        final Context appContext = context.getApplicationContext();
        final RequestTask task = new RequestTask();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject answer = call(appContext, path, params);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (task.isCancelled() || callback == null) {
                            return;
                        }
                        if (answer == null) {
                            callback.onCallback(NETWORK_ERROR, "网络连接失败，请稍后重试", null);
                            return;
                        }
                        int code = answer.optInt("code", NETWORK_ERROR);
                        String msg = answer.optString("msg");
                        JSONObject data = answer.optJSONObject("data");
                        Object result = null;
                        if (code == 0 && parser != null && data != null) {
                            result = parser.parse(appContext, data);
                        } else if (code == 80031) {
                            result = data;
                        }
                        callback.onCallback(code, msg, result);
                    }
                });
            }
        }, "AccountApi" + path).start();
        return task;
    }

    /** Posts the form and reads the JSON answer; null when that fails. Blocks. */
    public static JSONObject call(Context context, String path, Map<String, String> params) {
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
            byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
            conn = (HttpURLConnection) new URL(PlatformManager.serverUrl(context) + path).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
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
