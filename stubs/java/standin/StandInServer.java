/*
 * Stand-in for the outside servers this SDK talks to: Baidu's account, real-name, pay-centre and config
 * endpoints, the channel SDK's server, the game-publishing server and the security report server.
 * One in-memory HTTP server on 127.0.0.1 with a free port; it keeps what it is told so that tests may read it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {
    /** One request as the endpoints see it: the query and a form body merged into params, and the raw body. */
    public static class Request {
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, List<String>> headers;
        public final String body;

        Request(String path, String query, String body, Map<String, List<String>> headers) {
            this.path = path;
            this.body = body;
            this.headers = headers;
            parseForm(query);
            if (!body.startsWith("{") && !body.startsWith("[")) {
                parseForm(body);
            }
        }

        private void parseForm(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        public String param(String key) {
            String value = params.get(key);
            return value == null ? "" : value;
        }
    }

    public interface Endpoint {
        String handle(Request request) throws Exception;
    }

    private final HttpServer server;
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();

    // ---- security report server ----
    /** Every record the report server has received, in order. */
    public final List<String> reports = new CopyOnWriteArrayList<>();

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        registerReport();
        registerAccount();
        registerRealName();
        registerConfig();
        registerPayCentre();
        registerChannel();
        registerGamePublishing();
    }

    /** Adds an endpoint at a path, such as /account/login. */
    public void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    private void registerReport() {
        on("/xsecurity/report", request -> {
            JSONArray records = new JSONArray(request.body);
            for (int i = 0; i < records.length(); i++) {
                reports.add(records.get(i).toString());
            }
            return "{\"error_code\":0}";
        });
    }

    // ==== Baidu account server ====

    /** A user of the account server. */
    public static class User {
        public String userId;
        public String username;
        /** As the client sends it (MD5 hex of password + salt); null for guests and phone users. */
        public String password;
        public String phone;
        public boolean guest;
    }

    /** Registered users by userId. */
    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** The last 4-digit code sent to each phone; a code login uses it up. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Access tokens issued: token -> user (other endpoints verify tokens here). */
    public final Map<String, User> tokens = new ConcurrentHashMap<>();
    /** A message for an account (by username): its logins answer 95 with it. */
    public final Map<String, String> accountMessages = new ConcurrentHashMap<>();
    /** Forbidden accounts (by username): their logins answer 80030. */
    public final java.util.Set<String> forbidden = ConcurrentHashMap.newKeySet();
    /** Risk switch: when above 0, logins and registrations without a solved captcha answer 80031 with this level. */
    public volatile int riskLevel;
    private final java.util.concurrent.atomic.AtomicLong nextUserId = new java.util.concurrent.atomic.AtomicLong(10001);
    private final java.security.SecureRandom random = new java.security.SecureRandom();

    private void registerAccount() {
        on("/account/sendVerifyCode", request -> {
            String phone = request.param("phone");
            if (!phone.matches("1[3-9]\\d{9}")) {
                return accountAnswer(80002, "手机号格式不正确", null);
            }
            codes.put(phone, String.format("%04d", random.nextInt(10000)));
            return accountAnswer(0, "验证码已发送", null);
        });
        on("/account/login", request -> {
            String risk = riskCheck(request);
            if (risk != null) {
                return risk;
            }
            User user = findUser(request.param("username"), null);
            String password = request.param("password");
            boolean ok = user != null && (password.isEmpty()
                    ? tokens.get(request.param("accessToken")) == user : password.equals(user.password));
            if (!ok) {
                return accountAnswer(80001, "用户名或密码错误", null);
            }
            return loggedIn(user, user.phone != null && user.password == null ? 1 : 0, false);
        });
        on("/account/loginByCode", request -> {
            String risk = riskCheck(request);
            if (risk != null) {
                return risk;
            }
            String phone = request.param("mobileNo");
            if (!checkCode(phone, request.param("code"))) {
                return accountAnswer(80001, "验证码错误", null);
            }
            User user = findUser(null, phone);
            boolean created = user == null;
            if (created) {
                user = newUser(null, phone, null, false);
                user.phone = phone;
            }
            return loggedIn(user, 1, created);
        });
        on("/account/guestLogin", request -> {
            String guestId = request.param("guestId");
            User user = users.get(guestId);
            boolean created = user == null || !user.guest;
            if (created) {
                // A guest made on the device keeps the id it was given there.
                user = newUser(user == null && !guestId.isEmpty() ? guestId : null, null, null, true);
                user.username = user.userId;
            }
            return loggedIn(user, 2, created);
        });
        on("/account/register", request -> {
            String risk = riskCheck(request);
            if (risk != null) {
                return risk;
            }
            String username = request.param("username");
            String password = request.param("password");
            if (username.isEmpty() || password.isEmpty()) {
                return accountAnswer(80001, "用户名或密码不能为空", null);
            }
            if (findUser(username, null) != null) {
                return accountAnswer(80003, "用户名已被注册", null);
            }
            return loggedIn(newUser(null, username, password, false), 0, true);
        });
        on("/account/bindPhone", request -> {
            String risk = riskCheck(request);
            if (risk != null) {
                return risk;
            }
            String phone = request.param("phone");
            if (!checkCode(phone, request.param("code"))) {
                return accountAnswer(80001, "验证码错误", null);
            }
            User user = findUser(null, phone);
            User current = tokens.get(request.param("accessToken"));
            boolean created = false;
            if (user == null && current != null && current.guest) {
                // The guest becomes the phone's account.
                user = current;
                user.guest = false;
                user.username = phone;
                user.phone = phone;
            } else if (user == null) {
                user = newUser(null, phone, null, false);
                user.phone = phone;
                created = true;
            }
            return loggedIn(user, 1, created);
        });
        // The picture 80031 points at: a placeholder PNG kept in stubs/resources.
        server.createContext("/account/captcha.png", exchange -> {
            try (InputStream in = StandInServer.class.getResourceAsStream("captcha.png")) {
                send(exchange, 200, "image/png", in.readAllBytes());
            }
        });
    }

    /** 80031 asking for a captcha while the risk switch is on and the request carries no solved one, else null. */
    private String riskCheck(Request request) throws Exception {
        if (riskLevel <= 0 || "1".equals(request.param("riskResult"))) {
            return null;
        }
        org.json.JSONObject data = new org.json.JSONObject();
        data.put("riskLevel", String.valueOf(riskLevel));
        data.put("riskVerifyimg", url() + "/account/captcha.png");
        return accountAnswer(80031, "请完成安全验证", data);
    }

    private boolean checkCode(String phone, String code) {
        return !code.isEmpty() && code.equals(codes.get(phone)) && codes.remove(phone, code);
    }

    private User findUser(String username, String phone) {
        for (User user : users.values()) {
            if ((username != null && username.equals(user.username)) || (phone != null && phone.equals(user.phone))) {
                return user;
            }
        }
        return null;
    }

    private User newUser(String userId, String username, String password, boolean guest) {
        User user = new User();
        user.userId = userId != null ? userId : String.valueOf(nextUserId.getAndIncrement());
        user.username = username;
        user.password = password;
        user.guest = guest;
        users.put(user.userId, user);
        return user;
    }

    /** 80030 for a forbidden account, 95 with its message, else 0 with the user and a new access token. */
    private String loggedIn(User user, int loginType, boolean created) throws Exception {
        if (user.username != null && forbidden.contains(user.username)) {
            return accountAnswer(80030, "该账号已被封禁", null);
        }
        String message = user.username == null ? null : accountMessages.get(user.username);
        if (message != null) {
            return accountAnswer(95, message, null);
        }
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        org.json.JSONObject type = new org.json.JSONObject();
        type.put("type", user.guest ? 0 : user.password == null ? 2 : 1);
        type.put("id", user.userId);
        type.put("code", "0");
        org.json.JSONObject data = new org.json.JSONObject();
        data.put("userId", user.userId);
        data.put("username", user.username);
        data.put("shortId", user.userId);
        data.put("accessToken", token);
        data.put("guest", user.guest);
        data.put("isRegister", created);
        data.put("loginType", loginType);
        data.put("accountType", type);
        String[] verified = realNames.get(user.userId);
        if (verified != null) {
            data.put("authStatus", authState(verified[1]));
            data.put("authTime", verified[2]);
        }
        return accountAnswer(0, "登录成功", data);
    }

    private static String accountAnswer(int code, String msg, org.json.JSONObject data) throws Exception {
        org.json.JSONObject answer = new org.json.JSONObject();
        answer.put("code", code);
        answer.put("msg", msg);
        if (data != null) {
            answer.put("data", data);
        }
        return answer.toString();
    }

    // ==== Baidu real-name server ====

    /** Verified users by userId: real name, id number and verify time (seconds). */
    public final Map<String, String[]> realNames = new ConcurrentHashMap<>();
    /** Whether paying needs a verified user (authRequired of a pay-mode check). */
    public volatile boolean realNamePayRequired;

    private void registerRealName() {
        // loginMode "0" is the check after login, "1" the check before a pay.
        on("/realname/check", request -> {
            User user = tokens.get(request.param("accessToken"));
            if (user == null) {
                return accountAnswer(80002, "登录已失效，请重新登录", null);
            }
            String[] verified = realNames.get(user.userId);
            org.json.JSONObject data = new org.json.JSONObject();
            if (verified == null) {
                data.put("authStatus", "0");
                data.put("authUrl", url() + "/realname/h5?accessToken=" + request.param("accessToken")
                        + "&loginMode=" + request.param("loginMode"));
                data.put("authRequired", realNameAuthForce || ("1".equals(request.param("loginMode")) && realNamePayRequired) ? 1 : 0);
                data.put("forceFlag", realNameAuthForce ? 1 : 0);
            } else {
                realNameVerified(data, verified, "1".equals(request.param("loginMode")));
            }
            return accountAnswer(0, "", data);
        });
        // What the H5 page posts; its answer is what the page hands to the SDK's JS bridge.
        on("/realname/submit", request -> {
            User user = tokens.get(request.param("accessToken"));
            String name = request.param("name");
            String idNo = request.param("idNo").toUpperCase();
            org.json.JSONObject answer = new org.json.JSONObject();
            if (user == null || name.isEmpty() || !validIdNo(idNo)) {
                return answer.put("ResultCode", "1").put("errorMessage", user == null ? "登录已失效" : "姓名或身份证号不正确").toString();
            }
            String[] verified = {name, idNo, String.valueOf(System.currentTimeMillis() / 1000)};
            realNames.put(user.userId, verified);
            realNameVerified(answer, verified, "1".equals(request.param("loginMode")));
            return answer.put("ResultCode", "0").toString();
        });
        on("/realname/h5", request -> "<html><body><form id=\"f\">姓名<input name=\"name\">身份证号<input name=\"idNo\">"
                + "<button type=\"submit\">提交</button></form><script>document.getElementById('f').onsubmit=function(e){"
                + "e.preventDefault();var x=new XMLHttpRequest();x.open('POST','/realname/submit');"
                + "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');x.onload=function(){"
                + "BaiduMobileGameJsBridge.onRealNameAuthResult(x.responseText);};x.send('accessToken="
                + request.param("accessToken") + "&loginMode=" + request.param("loginMode") + "&name='+encodeURIComponent(this.name.value)+'&idNo='+this.idNo.value);};"
                + "</script></body></html>");
    }

    /** The state of a verified ID by the age its birth date gives: 2 adult, 3 under 8, 4 from 8 to 15, 5 16 and 17. */
    private static int authState(String idNo) {
        int age = java.time.Period.between(java.time.LocalDate.parse(idNo.substring(6, 14),
                java.time.format.DateTimeFormatter.BASIC_ISO_DATE), java.time.LocalDate.now()).getYears();
        return age >= 18 ? 2 : age < 8 ? 3 : age < 16 ? 4 : 5;
    }

    /** A verified user's answer; a minor may not pay (limitFlag "1"). */
    private static void realNameVerified(org.json.JSONObject data, String[] verified, boolean payMode) throws Exception {
        int state = authState(verified[1]);
        boolean minor = state != 2;
        data.put("authStatus", String.valueOf(state));
        data.put("authTime", verified[2]);
        data.put("messageTitle", "实名认证");
        data.put("messageContent", minor ? "您已实名认证（未成年人）" : "您已实名认证");
        data.put("limitFlag", payMode && minor ? "1" : "0");
        data.put("errorMessage", payMode && minor ? "根据国家规定，暂不向未成年人提供支付服务" : "");
    }

    /** 18 characters, a real birth date, and the ISO 7064 MOD 11-2 check character. */
    private static boolean validIdNo(String idNo) {
        if (!idNo.matches("\\d{17}[\\dX]")) {
            return false;
        }
        try {
            java.time.LocalDate.parse(idNo.substring(6, 14), java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
        } catch (java.time.format.DateTimeParseException e) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idNo.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == idNo.charAt(17);
    }

    // ==== Baidu config and pay centre ====
    /** What the config endpoint hands out at init (tests may change it). */
    public volatile boolean realNameAuthOpen;
    public volatile boolean realNameAuthForce;
    public volatile boolean grayMode;
    public volatile boolean guestForbid;
    /** By default the hot-game and user-centre pages below, which this server serves. */
    public volatile String hotGameUrl;
    public volatile String userCenterUrl;
    public volatile String hotGamePage = "<html><body><h1>热门游戏</h1><p>更多好玩的游戏，敬请期待</p></body></html>";
    public volatile String userCenterPage = "<html><body><h1>用户中心</h1><p>账号信息、充值记录与客服帮助</p></body></html>";
    /** The help dialog's customer-service QQ numbers (/union/getQQInfo). */
    public volatile String ordinaryQQ = "800012345";
    public volatile String vipQQ = "800067890";
    /** '#'-separated URL starts a web page may open another app with. */
    public volatile String allowedSchemes = "weixin://#alipays://";
    /** The announcement (time, title, content, link, actionnoticeurl, actiontype), or null for none. */
    public volatile org.json.JSONObject announcement;
    /** The newest game version and its download page; versions below it are told to update. */
    public volatile int latestVersionCode;
    public volatile String updateUrl;
    /** User ids that anti-addiction forces out, with their play time in seconds. */
    public final Map<String, Long> antiAddictionOut = new ConcurrentHashMap<>();

    private void registerConfig() {
        on("/config/init", request -> {
            if (!request.param("appid").matches("[1-9][0-9]*")) {
                return "{\"error_code\":1001,\"error_msg\":\"bad appid\"}";
            }
            return new org.json.JSONObject().put("error_code", 0).put("realNameAuthOpen", realNameAuthOpen)
                    .put("realNameAuthForce", realNameAuthForce).put("grayMode", grayMode).put("guestForbid", guestForbid)
                    .put("hotGameUrl", hotGameUrl).put("userCenterUrl", userCenterUrl)
                    .put("allowedSchemes", allowedSchemes).toString();
        });
        on("/config/announcement", request -> new org.json.JSONObject().put("error_code", 0)
                .put("data", announcement).toString());
        on("/config/update", request -> {
            int version = Integer.parseInt(request.param("versionCode"));
            return new org.json.JSONObject().put("error_code", 0).put("hasUpdate", version < latestVersionCode)
                    .put("message", "发现新版本，是否更新？").put("url", updateUrl).toString();
        });
        // The session check on resume: the token must be one this server issued.
        on("/config/heartbeat", request -> {
            User user = tokens.get(request.param("access_token"));
            if (user == null) {
                return "{\"error_code\":80002,\"error_msg\":\"session invalid\"}";
            }
            Long playTime = antiAddictionOut.get(user.userId);
            return new org.json.JSONObject().put("error_code", 0).put("forceOut", playTime != null)
                    .put("playTime", playTime == null ? 0 : playTime).put("message", "防沉迷：今日游戏时间已用完").toString();
        });
        hotGameUrl = url() + "/pages/hotgames";
        userCenterUrl = url() + "/pages/usercenter";
        server.createContext("/pages/hotgames", exchange -> send(exchange, 200, "text/html; charset=utf-8", hotGamePage.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/pages/usercenter", exchange -> send(exchange, 200, "text/html; charset=utf-8", userCenterPage.getBytes(StandardCharsets.UTF_8)));
        on("/union/getQQInfo", request -> !request.param("appid").matches("[1-9][0-9]*") ? accountAnswer(1001, "bad appid", null)
                : accountAnswer(0, "", new org.json.JSONObject().put("ordinary_qq", ordinaryQQ).put("vip_qq", vipQQ)));
    }


    // -- pay centre --
    /** An order of the pay centre: the game's order, the Baidu order ids made for it, and whether it is paid. */
    public static class PayOrder {
        public String orderNo;
        public String userId;
        public String productName;
        /** In cents. */
        public long amount;
        public String notifyUrl;
        public String extInfo;
        public final List<String> payOrderIds = new CopyOnWriteArrayList<>();
        public volatile boolean paid;
    }

    /** The pay centre's orders by the game's order number. */
    public final Map<String, PayOrder> payOrders = new ConcurrentHashMap<>();
    /** Users (by userId) who opened Alipay fast pay, with the most one fast payment may take, in cents. */
    public final Map<String, Long> fastPayLimits = new ConcurrentHashMap<>();
    private final java.util.concurrent.atomic.AtomicLong nextPayOrderId = new java.util.concurrent.atomic.AtomicLong(1);

    private void registerPayCentre() {
        // Registers the game's order for the logged-in user and offers Alipay quick pay and fast pay.
        on("/paycenter/channels", request -> {
            User user = tokens.get(request.param("accessToken"));
            if (user == null) {
                return payAnswer(30001, "登录已失效，请重新登录", null);
            }
            long amount = Long.parseLong(request.param("amount"));
            String orderNo = request.param("orderNo");
            if (orderNo.isEmpty() || amount <= 0) {
                return payAnswer(30004, "订单信息不完整", null);
            }
            PayOrder order = payOrders.get(orderNo);
            if (order != null && (order.paid || !order.userId.equals(user.userId) || order.amount != amount)) {
                return payAnswer(30003, "订单号已被使用", null);
            }
            if (order == null) {
                order = new PayOrder();
                order.orderNo = orderNo;
                order.userId = user.userId;
                order.productName = request.param("productName");
                order.amount = amount;
                order.notifyUrl = request.param("notifyUrl");
                order.extInfo = request.param("extInfo");
                payOrders.put(orderNo, order);
            }
            JSONArray channels = new JSONArray()
                    .put(new org.json.JSONObject().put("id", "AliKuai").put("name", "支付宝").put("icon", "bdp_paycenter_ic_alipay")
                            .put("description", "支付宝账户或银行卡支付"))
                    .put(new org.json.JSONObject().put("id", "AliFast").put("name", "支付宝快捷支付").put("icon", "bdp_paycenter_ic_alipay")
                            .put("description", "开通后小额支付免密码"));
            return payAnswer(0, "", new org.json.JSONObject().put("channels", channels).put("payInfo", "支付遇到问题请联系客服"));
        });
        on("/paycenter/kuaiOrder", request -> {
            PayOrder order = payOrderOf(request);
            return order == null ? payRefusal(request) : payAnswer(0, "", kuaiOrder(order));
        });
        // 0: pay with the quick-pay order (fast pay opened, amount above its limit); 1: fast pay covers it; 2: not opened.
        on("/paycenter/fastPayState", request -> {
            PayOrder order = payOrderOf(request);
            if (order == null) {
                return payRefusal(request);
            }
            Long limit = fastPayLimits.get(order.userId);
            org.json.JSONObject data = new org.json.JSONObject().put("type", limit == null ? 2 : order.amount <= limit ? 1 : 0);
            if (limit != null && order.amount > limit) {
                data.put("kuaiOrder", kuaiOrder(order));
            }
            return payAnswer(0, "", data);
        });
        // 0: paid by fast pay; 1: open fast pay at url in the Alipay app first; 2: above the fast-pay limit.
        on("/paycenter/fastPay", request -> {
            PayOrder order = payOrderOf(request);
            if (order == null || !"AliFast".equals(request.param("channel"))) {
                return order == null ? payRefusal(request) : payAnswer(30005, "不支持的支付渠道", null);
            }
            String payOrderId = newPayOrderId(order);
            org.json.JSONObject data = new org.json.JSONObject().put("orderId", payOrderId);
            Long limit = fastPayLimits.get(order.userId);
            if (limit == null) {
                return payAnswer(0, "请先开通快捷支付", data.put("code", 1)
                        .put("url", "https://mapi.alipay.example/fastpay/open?order=" + payOrderId));
            }
            if (order.amount > limit) {
                return payAnswer(0, "超出快捷支付单笔限额", data.put("code", 2));
            }
            order.paid = true;
            return payAnswer(0, "支付成功", data.put("code", 0));
        });
    }

    /** The caller's unpaid order named in the request, or null. */
    private PayOrder payOrderOf(StandInServer.Request request) {
        User user = tokens.get(request.param("accessToken"));
        PayOrder order = payOrders.get(request.param("orderNo"));
        return user == null || order == null || order.paid || !order.userId.equals(user.userId) ? null : order;
    }

    private String payRefusal(StandInServer.Request request) throws Exception {
        if (tokens.get(request.param("accessToken")) == null) {
            return payAnswer(30001, "登录已失效，请重新登录", null);
        }
        PayOrder order = payOrders.get(request.param("orderNo"));
        return order != null && order.paid ? payAnswer(30003, "订单已支付", null) : payAnswer(30002, "订单不存在", null);
    }

    private String newPayOrderId(PayOrder order) {
        String id = String.format("BD%08d", nextPayOrderId.getAndIncrement());
        order.payOrderIds.add(id);
        return id;
    }

    /** A quick-pay order: a new Baidu order id and the signed order string for the Alipay SDK. */
    private org.json.JSONObject kuaiOrder(PayOrder order) throws Exception {
        String id = newPayOrderId(order);
        String content = "out_trade_no=" + id + "&subject=" + java.net.URLEncoder.encode(order.productName, StandardCharsets.UTF_8)
                + "&total_amount=" + String.format("%d.%02d", order.amount / 100, order.amount % 100);
        byte[] sign = java.security.MessageDigest.getInstance("MD5").digest((content + "&key=bdp-paycenter").getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : sign) {
            hex.append(String.format("%02x", b));
        }
        return new org.json.JSONObject().put("orderId", id).put("orderInfo", content + "&sign=" + hex);
    }

    private static String payAnswer(int code, String msg, org.json.JSONObject data) throws Exception {
        org.json.JSONObject answer = new org.json.JSONObject().put("code", code).put("msg", msg);
        if (data != null) {
            answer.put("data", data);
        }
        return answer.toString();
    }

    // ==== channel SDK server ====
    /** Orders the channel SDK's server created, by order id: what the game sent, with order_id. */
    public final Map<String, Map<String, String>> channelOrders = new ConcurrentHashMap<>();
    /** Channel session tokens handed out: token -> channel user id. */
    public final Map<String, String> channelTokens = new ConcurrentHashMap<>();
    private final java.util.concurrent.atomic.AtomicLong nextChannelOrder = new java.util.concurrent.atomic.AtomicLong(1);

    private void registerChannel() {
        // The user behind a Baidu access token: a login sends AppID and AccessToken, an account switch uid and token.
        on("/master/user", request -> {
            String token = request.params.containsKey("AccessToken") ? request.param("AccessToken") : request.param("token");
            User user = tokens.get(token);
            if (user == null || request.params.containsKey("uid") && !request.param("uid").equals(user.userId)) {
                return channelAnswer(100103, "登录已失效", null);
            }
            String userId = request.param("channel") + "_" + user.userId;
            String session = Long.toHexString(random.nextLong());
            channelTokens.put(session, userId);
            return channelAnswer(0, "ok", new org.json.JSONObject().put("user_id", userId)
                    .put("user_name", user.username).put("token", session));
        });
        // A new order for the game's purchase; the amount is in yuan, with up to two decimals.
        on("/master/order", request -> {
            if (request.param("product_name").isEmpty() || !request.param("amount").matches("[0-9]+(\\.[0-9]{1,2})?")
                    || Double.parseDouble(request.param("amount")) <= 0) {
                return channelAnswer(100204, "订单信息有误", null);
            }
            String orderId = "CS" + nextChannelOrder.getAndIncrement();
            Map<String, String> order = new HashMap<>(request.params);
            order.put("order_id", orderId);
            channelOrders.put(orderId, order);
            return channelAnswer(0, "ok", new org.json.JSONObject().put("order_id", orderId)
                    .put("extra", request.param("extra")));
        });
    }

    private static String channelAnswer(int code, String msg, org.json.JSONObject data) throws Exception {
        return new org.json.JSONObject().put("code", code).put("msg", msg).put("data", data).toString();
    }

    // ==== game-publishing server ====
    /** The salt of the game client's signs: md5(game_id "-" time salt) on orders, md5(type "-" time salt) on logs. */
    public static final String GD_SIGN_SALT = "SIGN_SALT_PLACEHOLDER";
    /** Every init post received (its params). */
    public final List<Map<String, String>> gdInits = new CopyOnWriteArrayList<>();
    /** Devices by the did handed out on their first start (the init post's params). */
    public final Map<String, Map<String, String>> gdDevices = new ConcurrentHashMap<>();
    /** Game accounts by Baidu uid (uid, uname, token, fcm = real-name verified, reg_time). */
    public final Map<String, org.json.JSONObject> gdUsers = new ConcurrentHashMap<>();
    /** Orders taken, by order_id (the order post's params). */
    public final Map<String, Map<String, String>> gdOrders = new ConcurrentHashMap<>();
    /** Game log posts received. */
    public final List<Map<String, String>> gdLogs = new CopyOnWriteArrayList<>();
    /** What a taken order answers: 1 pay through the channel, 2 H5 pay (a test may switch it). */
    public volatile int gdOrderCode = 1;

    private void registerGamePublishing() {
        on("/gd/init", request -> {
            gdInits.add(request.params);
            org.json.JSONObject result = new org.json.JSONObject();
            if ("1".equals(request.param("first"))) {
                String did = "gd" + md5(request.param("android_id") + "-" + System.nanoTime()).substring(0, 14);
                gdDevices.put(did, request.params);
                result.put("did", did);
            }
            return new org.json.JSONObject().put("code", 1).put("result", result).toString();
        });
        on("/gd/checklogin", this::gdCheckLogin);
        on("/gd/order", request -> {
            org.json.JSONObject answer = new org.json.JSONObject().put("result", new org.json.JSONObject());
            if (!md5(request.param("game_id") + "-" + request.param("time") + GD_SIGN_SALT).equals(request.param("sign"))) {
                return answer.put("code", 0).put("msg", "sign error").toString();
            }
            if (gdUser(request.param("uid")) == null) {
                return answer.put("code", 0).put("msg", "unknown user").toString();
            }
            String orderId = "GD" + (100000 + gdOrders.size() + 1);
            gdOrders.put(orderId, request.params);
            answer.put("code", gdOrderCode).getJSONObject("result").put("order_id", orderId);
            if (gdOrderCode == 1) {
                answer.getJSONObject("result").put("callback", url() + "/gd/paynotify");
            }
            return answer.toString();
        });
        on("/gd/gamelog", request -> {
            if (!md5(request.param("type") + "-" + request.param("time") + GD_SIGN_SALT).equals(request.param("sign"))) {
                return "{\"code\":0,\"msg\":\"sign error\"}";
            }
            gdLogs.add(request.params);
            return "{\"code\":1}";
        });
    }

    /** data is the Baidu access token; the Baidu user it was issued to gets (or has) a game account and a new game token. */
    private String gdCheckLogin(Request request) throws Exception {
        User baiduUser = tokens.get(request.param("data"));
        if (baiduUser == null) {
            return "{\"code\":0,\"msg\":\"token invalid\",\"result\":{}}";
        }
        long now = System.currentTimeMillis() / 1000;
        org.json.JSONObject user = gdUsers.get(baiduUser.userId);
        if (user == null) {
            user = new org.json.JSONObject().put("uid", 200000 + gdUsers.size() + 1).put("uname", baiduUser.username)
                    .put("reg_time", now).put("fail_time", 0);
            gdUsers.put(baiduUser.userId, user);
        }
        user.put("token", md5(baiduUser.userId + "-" + System.nanoTime())).put("gid", request.param("game_id")).put("time", now)
                .put("fcm", realNames.containsKey(baiduUser.userId) ? 1 : 0);
        return new org.json.JSONObject().put("code", 1).put("result", user).toString();
    }

    private org.json.JSONObject gdUser(String uid) {
        for (org.json.JSONObject user : gdUsers.values()) {
            if (String.valueOf(user.optInt("uid")).equals(uid)) {
                return user;
            }
        }
        return null;
    }

    private static String md5(String text) throws java.security.NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to put in the server settings, such as http://127.0.0.1:40123. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            Request request = new Request(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                    body.toString(StandardCharsets.UTF_8), exchange.getRequestHeaders());
            Endpoint endpoint = endpoints.get(request.path);
            if (endpoint == null) {
                status = 404;
                answer = "{}".getBytes(StandardCharsets.UTF_8);
            } else {
                answer = endpoint.handle(request).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, status, "application/json; charset=utf-8", answer);
    }

    /** Writes an answer: the endpoints' JSON, or a page or picture served as it is. */
    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
