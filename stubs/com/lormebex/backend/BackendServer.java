/*
 * Handles every request in one synchronized serve method, so the in-memory maps see one request at
 * a time. Query and form body merge into one parameter map, where a body field overwrites a
 * same-named query field, and the map is kept per path for lastParams. Requests route first by the
 * PAY_PAGE pattern, then by exact path. JSON answers carry a code with msg or data. Sign-ins
 * create an account on first sight via userFor and get a session key from loginAnswer in the form
 * token@3600. The public seed methods let a test set users, push messages, risky packages and the
 * Google key beforehand.
 */
package com.lormebex.backend;

/*
 * Stand-in for the SDK's backend (the sign-in and billing service), which cannot be had.
 * It is a plain HTTP server that speaks the same wire format as the real one, so the SDK's
 * code can run for real against it. Users, sessions, orders and push messages live in memory
 * only and are lost when the server stops.
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {

    public static final int CODE_OK = 100000;
    public static final int CODE_BAD_PARAM = 100001;
    public static final int CODE_INVALID_PWD = 100010;
    public static final int CODE_USER_EXIST = 100011;
    public static final int CODE_USER_NOT_EXIST = 100012;
    public static final int CODE_INVALID_SESSION = 100013;
    public static final int CODE_PAY_FAILED = 100014;

    static final String WECHAT_ID = "wx0123456789abcdef";
    static final int VK_ID = 5123456;
    static final long SESSION_SECONDS = 3600;
    static final long FACEBOOK_TOKEN_SECONDS = 5184000;
    static final long GOOGLE_TOKEN_SECONDS = 3600;
    static final long LINE_TOKEN_SECONDS = 2592000;
    static final long WECHAT_TOKEN_SECONDS = 7200;

    // optional version prefix (/v3, /v4 ...), optional /wide, then the page name
    private static final Pattern PAY_PAGE = Pattern.compile("^(/v\\d+)?(/wide)?/p/(index|pay|result)\\.do$");

    private static class User {
        String userId;
        String password;  // plain, only for email users
        String nick;
    }

    private static class Session {
        String userId;
        long expiresAt;   // millis
    }

    private static class Order {
        String orderId;
        Map<String, String> params;
        boolean paid;
        String purchaseToken;
    }

    private static class PushMessage {
        int id;
        int type;
        String title;
        String message;
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private volatile String googleKey;

    // accounts: "email:<address>", "guest:<deviceId>" or "<provider>:<id>"
    private final Map<String, User> usersByAccount = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> providerTokens = new HashMap<>(); // access token -> account
    private final Map<String, String> refreshTokens = new HashMap<>();  // Line refresh token -> account
    private final Map<String, Order> orders = new HashMap<>();
    private final List<PushMessage> pushMessages = new ArrayList<>();
    private final Set<String> riskyPackages = new HashSet<>();
    private final List<String[]> outbox = new ArrayList<>();            // {to, new password}
    private final Map<String, Map<String, String>> lastParams = new HashMap<>();
    private long pushInterval = 900000;
    private String promotedApp;
    private int nextUserId = 10001;
    private byte[] coverPng;

    private BackendServer(int port) throws IOException {
        byte[] keyBytes = new byte[294]; // the size of an encoded RSA-2048 public key
        random.nextBytes(keyBytes);
        googleKey = Base64.getEncoder().encodeToString(keyBytes);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::serve);
    }

    public static BackendServer start(int port) {
        try {
            BackendServer backend = new BackendServer(port);
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the backend stand-in on port " + port, e);
        }
    }

    public String getUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer backend = start(port);
        System.out.println("Backend stand-in listening on " + backend.getUri());
        System.out.println("Run the SDK with -Dgump.server.uri=" + backend.getUri());
        // the server's dispatcher thread keeps the JVM running
    }

    // ---- test and seed methods ----

    public synchronized void registerUser(String email, String password) {
        User user = userFor("email:" + email);
        user.password = password;
        user.nick = nickOf(email);
    }

    public synchronized void addPushMessage(int id, int type, String title, String message) {
        PushMessage m = new PushMessage();
        m.id = id;
        m.type = type;
        m.title = title;
        m.message = message;
        pushMessages.add(m);
    }

    public synchronized void setPushInterval(long millis) {
        pushInterval = millis;
    }

    public synchronized void setPromotedApp(String downloadUrl) {
        promotedApp = downloadUrl;
    }

    public synchronized void setRiskyPackage(String packageName) {
        riskyPackages.add(packageName);
    }

    public synchronized void endSession(String token) {
        sessions.remove(token);
    }

    public synchronized Map<String, String> lastParams(String path) {
        Map<String, String> params = lastParams.get(path);
        return params == null ? null : new LinkedHashMap<>(params);
    }

    public String getGoogleKey() {
        return googleKey;
    }

    /** Sets the Google Play key the apps get; an empty key stands for an app without one. */
    public void setGoogleKey(String key) {
        googleKey = key;
    }

    public synchronized boolean isOrderPaid(String orderId) {
        Order order = orders.get(orderId);
        return order != null && order.paid;
    }

    // ---- dispatch ----

    private synchronized void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(query, params);
            parseForm(readBody(exchange), params);
            lastParams.put(path, params);

            Matcher pay = PAY_PAGE.matcher(path);
            if (pay.matches()) {
                String prefix = pay.group(1) == null ? "" : pay.group(1);
                String page = pay.group(3);
                if (page.equals("index")) {
                    sendHtml(exchange, payIndexPage(params, prefix, query));
                } else if (page.equals("pay")) {
                    sendHtml(exchange, payPage(params));
                } else {
                    sendHtml(exchange, resultPage(params.get("oid")));
                }
                return;
            }
            switch (path) {
                case "/v2/init/sdk.do": sendJson(exchange, initSdk(params)); break;
                case "/v5/gump/reg.do": sendJson(exchange, register(params)); break;
                case "/v5/gump/login.do": sendJson(exchange, login(params)); break;
                case "/v5/quick/reg_login.do": sendJson(exchange, quickLogin(params)); break;
                case "/v5/check/session_key.do": sendJson(exchange, checkSession(params)); break;
                case "/v5/loginout/session_key.do": sendJson(exchange, logout(params)); break;
                case "/v5/user/mod_passwd.do": sendJson(exchange, modifyPassword(params)); break;
                case "/v5/user/reset_passwd.do": sendJson(exchange, resetPassword(params)); break;
                case "/v5/facebook/checklogin.do": sendJson(exchange, providerLogin("facebook", params.get("token"), null)); break;
                case "/v5/google/client_login.do": sendJson(exchange, providerLogin("google", params.get("token"), null)); break;
                case "/v5/vk/login.do": sendJson(exchange, providerLogin("vk", params.get("token"), params.get("vkId"))); break;
                case "/v5/check/wechat_login.do": sendJson(exchange, providerLogin("wechat", params.get("token"), params.get("openId"))); break;
                case "/v5/check/line_login.do": sendJson(exchange, lineLogin(params)); break;
                case "/v5/get/wechat_accesstoken.do": sendJson(exchange, wechatToken(params)); break;
                case "/v5/facebook/init_login.do": sendHtml(exchange, webLogin("facebook", path, params)); break;
                case "/v5/google/init_login.do": sendHtml(exchange, webLogin("google", path, params)); break;
                case "/v5/line/init_login.do": sendHtml(exchange, webLogin("line", path, params)); break;
                case "/v1/init_google.do": sendJson(exchange, data(map("google", googleKey))); break;
                case "/v1/order/generate.do": sendJson(exchange, generateOrder(params)); break;
                case "/v1/pay/gp.do": sendJson(exchange, verifyPurchase(params)); break;
                case "/v1/pay/appExchange.do": sendJson(exchange, appExchange()); break;
                case "/exchange/cover.png": send(exchange, 200, "image/png", coverPng()); break;
                case "/content_display_switch.do": sendJson(exchange, data(riskyPackages.contains(params.get("package_name")))); break;
                case "/v2/message/getMessage.do": sendJson(exchange, pushMessages(params.get("ids"))); break;
                default: send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    // ---- sign-in ----

    private Map<String, Object> initSdk(Map<String, String> p) {
        if (isEmpty(p.get("appId")) || isEmpty(p.get("appKey"))) {
            return result(CODE_BAD_PARAM, "appId and appKey are required");
        }
        return data(map("wechatId", WECHAT_ID, "vkId", VK_ID));
    }

    private Map<String, Object> register(Map<String, String> p) {
        String email = p.get("email");
        String password = decodePassword(p.get("encrypt"));
        if (isEmpty(email) || isEmpty(password)) {
            return result(CODE_BAD_PARAM, "email and encrypt are required");
        }
        if (usersByAccount.containsKey("email:" + email)) {
            return result(CODE_USER_EXIST, "user exists");
        }
        registerUser(email, password);
        Map<String, Object> r = result(CODE_OK, "ok");
        r.put("userId", usersByAccount.get("email:" + email).userId);
        return r;
    }

    private Map<String, Object> login(Map<String, String> p) {
        String email = p.get("email");
        if (isEmpty(email) || isEmpty(p.get("encrypt"))) {
            return result(CODE_BAD_PARAM, "email and encrypt are required");
        }
        User user = usersByAccount.get("email:" + email);
        if (user == null) {
            return result(CODE_USER_NOT_EXIST, "unknown user");
        }
        if (!passwordMatches(user, p.get("encrypt"))) {
            return result(CODE_INVALID_PWD, "wrong password");
        }
        return loginAnswer(user);
    }

    private Map<String, Object> quickLogin(Map<String, String> p) {
        String deviceId = p.get("deviceId");
        if (isEmpty(deviceId)) {
            return result(CODE_BAD_PARAM, "deviceId is required");
        }
        return loginAnswer(userFor("guest:" + deviceId));
    }

    private Map<String, Object> checkSession(Map<String, String> p) {
        String token = bareToken(p.get("sessionKey"));
        Session session = liveSession(token, p.get("userId"));
        if (session == null) {
            return result(CODE_INVALID_SESSION, "invalid session");
        }
        Map<String, Object> r = result(CODE_OK, "ok");
        r.put("userId", session.userId);
        r.put("expires", secondsLeft(session));
        return r;
    }

    private Map<String, Object> logout(Map<String, String> p) {
        String token = bareToken(p.get("sessionKey"));
        Session session = token == null ? null : sessions.get(token);
        if (session != null && session.userId.equals(p.get("userId"))) {
            sessions.remove(token);
        }
        return result(CODE_OK, "ok");
    }

    private Map<String, Object> modifyPassword(Map<String, String> p) {
        User user = usersByAccount.get("email:" + p.get("email"));
        if (user == null) {
            return result(CODE_USER_NOT_EXIST, "unknown user");
        }
        if (!passwordMatches(user, p.get("oldPwd"))) {
            return result(CODE_INVALID_PWD, "wrong password");
        }
        String newPassword = decodePassword(p.get("newPwd"));
        if (isEmpty(newPassword)) {
            return result(CODE_BAD_PARAM, "newPwd is required");
        }
        user.password = newPassword;
        return result(CODE_OK, "ok");
    }

    private Map<String, Object> resetPassword(Map<String, String> p) {
        String email = p.get("email");
        if (!usersByAccount.containsKey("email:" + email)) {
            return result(CODE_USER_NOT_EXIST, "unknown user");
        }
        if (isEmpty(p.get("newPwd"))) {
            return result(CODE_BAD_PARAM, "newPwd is required");
        }
        // the password changes only once the mail is confirmed, which this stand-in never sees
        outbox.add(new String[]{email, p.get("newPwd")});
        return result(CODE_OK, "a confirmation mail was sent");
    }

    /**
     * Facebook, Google, VK and WeChat token checks. A token this server issued maps to its
     * account; an unknown token is taken as the account id itself (there is no provider to ask).
     */
    private Map<String, Object> providerLogin(String provider, String token, String accountId) {
        if (isEmpty(token)) {
            return result(CODE_INVALID_SESSION, "token is required");
        }
        String account = providerTokens.get(token);
        if (account == null) {
            account = provider + ":" + (isEmpty(accountId) ? token : accountId);
        } else if (!account.startsWith(provider + ":")
                || (!isEmpty(accountId) && !account.equals(provider + ":" + accountId))) {
            return result(CODE_INVALID_SESSION, "token belongs to another account");
        }
        return loginAnswer(userFor(account));
    }

    private Map<String, Object> lineLogin(Map<String, String> p) {
        String accessToken = p.get("accessToken");
        String refreshToken = p.get("refreshToken");
        String lineUserId = p.get("lineUserId");
        String token = isEmpty(accessToken) ? refreshToken : accessToken;
        if (isEmpty(token)) {
            return result(CODE_INVALID_SESSION, "accessToken or refreshToken is required");
        }
        String account = (isEmpty(accessToken) ? refreshTokens : providerTokens).get(token);
        if (account == null) {
            account = "line:" + (isEmpty(lineUserId) ? token : lineUserId);
        } else if (!account.startsWith("line:") || (!isEmpty(lineUserId) && !account.equals("line:" + lineUserId))) {
            return result(CODE_INVALID_SESSION, "token belongs to another account");
        }
        if (isEmpty(accessToken)) {
            accessToken = issueProviderToken(account);
        }
        if (isEmpty(refreshToken)) {
            refreshToken = newToken();
        }
        refreshTokens.put(refreshToken, account);
        Map<String, Object> r = loginAnswer(userFor(account));
        r.put("passwd", "");
        r.put("line_user_id", account.substring("line:".length()));
        r.put("access_token", accessToken);
        r.put("refresh_token", refreshToken);
        r.put("expires_in", String.valueOf(LINE_TOKEN_SECONDS));
        return r;
    }

    private Map<String, Object> wechatToken(Map<String, String> p) {
        String code = p.get("code");
        if (isEmpty(code)) {
            return result(CODE_INVALID_SESSION, "code is required");
        }
        String openid = "o" + sha256Hex(code).substring(0, 27);
        String accessToken = issueProviderToken("wechat:" + openid);
        Map<String, Object> r = loginAnswer(userFor("wechat:" + openid));
        r.put("accessToken", accessToken);
        r.put("openid", openid);
        r.put("expires", WECHAT_TOKEN_SECONDS);
        return r;
    }

    /** The consent page, the page that hands the tokens to the SDK, or the cancelled page. */
    private String webLogin(String provider, String path, Map<String, String> p) {
        if (p.containsKey("error")) {
            return page("Sign-in cancelled", "<p>Sign-in cancelled.</p>", "");
        }
        if (!"1".equals(p.get("allow"))) {
            String script = "function go(q) { location.href = '" + js(path) + "?' + q; }\n"
                    + "function allow() {\n"
                    + "  go('allow=1&appId=' + encodeURIComponent(sdk.getAppId())"
                    + " + '&channelId=' + encodeURIComponent(sdk.getChannelId())"
                    + " + '&deviceId=' + encodeURIComponent(sdk.getDeviceId()));\n"
                    + "}\n"
                    + "function cancel() { go('error=access_denied&error_code=4201'); }";
            String name = provider.equals("line") ? "LINE" : provider.substring(0, 1).toUpperCase() + provider.substring(1);
            String body = "<p>Allow this game to sign you in with your " + name + " account?</p>\n"
                    + "<button onclick=\"allow()\">Allow</button>\n"
                    + "<button onclick=\"cancel()\">Cancel</button>";
            return page("Sign in with " + name, body, script);
        }
        String deviceId = p.get("deviceId");
        if (isEmpty(deviceId)) {
            return page("Sign-in failed", "<p>The device id is missing.</p>", "");
        }
        String account = provider + ":" + deviceId;
        String token = issueProviderToken(account);
        String tokenString;
        if (provider.equals("facebook")) {
            tokenString = token + "_" + FACEBOOK_TOKEN_SECONDS;
        } else if (provider.equals("google")) {
            tokenString = token + "@" + GOOGLE_TOKEN_SECONDS;
        } else {
            String refreshToken = newToken();
            refreshTokens.put(refreshToken, account);
            tokenString = token + "@" + LINE_TOKEN_SECONDS + "@" + refreshToken + "@" + deviceId;
        }
        User user = userFor(account);
        String script = "sdk.closeWin('" + js(user.userId) + "','" + js(tokenString) + "','"
                + js(newSessionKey(user)) + "');";
        return page("Signed in", "<p>Signed in as " + html(user.nick) + ".</p>", script);
    }

    // ---- payment ----

    private String payIndexPage(Map<String, String> p, String prefix, String rawQuery) {
        if (liveSession(bareToken(p.get("sessionKey")), p.get("userId")) == null) {
            return signInAgainPage();
        }
        String payUrl = prefix + "/p/pay.do?" + (rawQuery == null ? "" : rawQuery);
        String script = "window.onload = function() { sdk.webVer('4'); };\n"
                + "function pay() { location.href = '" + js(payUrl) + "'; }\n"
                + "function payWithGP() { sdk.payWithGP('" + js(googleKey) + "','" + js(p.get("product")) + "','"
                + js(p.get("amount")) + "','" + js(p.get("roleId")) + "'); }\n"
                + "function cancel() { sdk.closeWin('','',''); }";
        String body = "<p>Product: " + html(p.get("product")) + "</p>\n"
                + "<p>Amount: " + html(p.get("amount")) + "</p>\n"
                + "<button onclick=\"pay()\">Pay</button>\n"
                + "<button onclick=\"payWithGP()\">Google Play</button>\n"
                + "<button onclick=\"cancel()\">Cancel</button>";
        return page("Payment", body, script);
    }

    /** The stand-in pay gate: the order is paid as soon as it is placed. */
    private String payPage(Map<String, String> p) {
        if (liveSession(bareToken(p.get("sessionKey")), p.get("userId")) == null) {
            return signInAgainPage();
        }
        if (isEmpty(p.get("appId")) || isEmpty(p.get("product"))) {
            return closePage("Payment failed", "appId and product are required.");
        }
        Order order = newOrder(p);
        order.paid = true;
        order.purchaseToken = newToken();
        return resultPage(order.orderId);
    }

    private String resultPage(String orderId) {
        Order order = orderId == null ? null : orders.get(orderId);
        if (order != null && order.paid) {
            String script = "sdk.closeWin('" + js(order.purchaseToken) + "','" + js(order.orderId) + "','"
                    + js(order.params.get("extraInfo")) + "');";
            return page("Payment complete", "<p>Order " + html(order.orderId) + " is paid.</p>", script);
        }
        String state = order == null ? "unknown" : "not paid";
        String body = "<p>Order " + html(orderId) + " is " + state + ".</p>\n"
                + "<button onclick=\"closeWin()\">Close</button>";
        String script = "function closeWin() { sdk.closeWin('','" + js(orderId) + "',''); }";
        return page("Payment", body, script);
    }

    private static String signInAgainPage() {
        return closePage("Session expired", "Your session has expired. Please sign in again.");
    }

    private static String closePage(String title, String message) {
        return page(title, "<p>" + html(message) + "</p>\n<button onclick=\"closeWin()\">Close</button>",
                "function closeWin() { sdk.closeWin('','',''); }");
    }

    private Map<String, Object> generateOrder(Map<String, String> p) {
        if (isEmpty(p.get("appId")) || isEmpty(p.get("product"))) {
            return result(CODE_BAD_PARAM, "appId and product are required");
        }
        return data(map("orderId", newOrder(p).orderId));
    }

    /**
     * Checks a Google Play purchase. The signature is not checked cryptographically: the Play
     * billing stand-in does not sign with a real key, so only the purchase data is compared
     * with the order.
     */
    private Map<String, Object> verifyPurchase(Map<String, String> p) {
        JsonObject purchase;
        try {
            purchase = gson.fromJson(p.get("purchase"), JsonObject.class);
        } catch (RuntimeException e) {
            purchase = null;
        }
        if (purchase == null) {
            return result(CODE_PAY_FAILED, "purchase is not valid JSON");
        }
        Order order = orders.get(string(purchase, "developerPayload"));
        String token = string(purchase, "purchaseToken");
        if (order == null
                || !string(purchase, "productId").equals(order.params.get("product"))
                || !string(purchase, "purchaseState").equals("0")) {
            return result(CODE_PAY_FAILED, "purchase does not match an order");
        }
        if (order.paid && !order.purchaseToken.equals(token)) {
            return result(CODE_PAY_FAILED, "order is already paid");
        }
        order.paid = true;
        order.purchaseToken = isEmpty(token) ? newToken() : token;
        return result(CODE_OK, "ok");
    }

    private Map<String, Object> appExchange() {
        if (promotedApp == null) {
            return result(CODE_BAD_PARAM, "no promoted app");
        }
        return data(map("app", map("downloadUrl", promotedApp, "picUrl", getUri() + "/exchange/cover.png")));
    }

    private byte[] coverPng() {
        if (coverPng == null) {
            if (System.getProperty("java.awt.headless") == null) {
                System.setProperty("java.awt.headless", "true");
            }
            BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x2E, 0x7D, 0x32));
            g.fillRect(0, 0, 320, 180);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            coverPng = out.toByteArray();
        }
        return coverPng;
    }

    private Map<String, Object> pushMessages(String ids) {
        Set<Integer> shown = new HashSet<>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                try {
                    shown.add(Integer.parseInt(id.trim()));
                } catch (NumberFormatException e) {
                    // empty or malformed entries are skipped
                }
            }
        }
        List<PushMessage> fresh = new ArrayList<>();
        for (PushMessage m : pushMessages) {
            if (!shown.contains(m.id)) {
                fresh.add(m);
            }
        }
        return map("code", CODE_OK, "interval", pushInterval, "data", fresh);
    }

    // ---- users, sessions, orders ----

    private User userFor(String account) {
        User user = usersByAccount.get(account);
        if (user == null) {
            user = new User();
            user.userId = String.valueOf(nextUserId++);
            user.nick = account.substring(0, account.indexOf(':')) + user.userId; // e.g. "guest10003"
            usersByAccount.put(account, user);
        }
        return user;
    }

    private static String nickOf(String email) {
        int at = email.indexOf('@');
        return at > 0 ? email.substring(0, at) : email;
    }

    private Map<String, Object> loginAnswer(User user) {
        Map<String, Object> r = result(CODE_OK, "ok");
        r.put("userId", user.userId);
        r.put("sessionKey", newSessionKey(user));
        r.put("nick", user.nick);
        r.put("expires", SESSION_SECONDS);
        return r;
    }

    /** Starts a session and answers it as "<token>@<seconds until expiry>". */
    private String newSessionKey(User user) {
        Session session = new Session();
        session.userId = user.userId;
        session.expiresAt = System.currentTimeMillis() + SESSION_SECONDS * 1000;
        String token = newToken();
        sessions.put(token, session);
        return token + "@" + SESSION_SECONDS;
    }

    private Session liveSession(String token, String userId) {
        Session session = token == null ? null : sessions.get(token);
        if (session == null || !session.userId.equals(userId)) {
            return null;
        }
        if (session.expiresAt <= System.currentTimeMillis()) {
            sessions.remove(token);
            return null;
        }
        return session;
    }

    private static long secondsLeft(Session session) {
        return Math.max(0, (session.expiresAt - System.currentTimeMillis()) / 1000);
    }

    /** Accepts a bare token and, leniently, a full "<token>@<seconds>" session key. */
    private static String bareToken(String sessionKey) {
        if (sessionKey == null) {
            return null;
        }
        int at = sessionKey.indexOf('@');
        return at >= 0 ? sessionKey.substring(0, at) : sessionKey;
    }

    private String issueProviderToken(String account) {
        String token = newToken();
        providerTokens.put(token, account);
        return token;
    }

    private Order newOrder(Map<String, String> p) {
        Order order = new Order();
        order.orderId = "GO" + newToken().substring(0, 16).toUpperCase();
        order.params = new LinkedHashMap<>(p);
        orders.put(order.orderId, order);
        return order;
    }

    /** Random hex, so it never holds '@' or '_' (the SDK splits token strings on those). */
    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static boolean passwordMatches(User user, String encoded) {
        String password = decodePassword(encoded);
        return password != null && password.equals(user.password);
    }

    /**
     * Reads back SecurityUtil.encryptPasswd: the key's two hex digits are the first and the last
     * character, in between is the hex of the UTF-8 bytes each XOR-ed with the key.
     * Returns null for anything that is not in that form.
     */
    static String decodePassword(String encoded) {
        if (encoded == null || encoded.length() < 2 || encoded.length() % 2 != 0) {
            return null;
        }
        try {
            int key = Integer.parseInt("" + encoded.charAt(0) + encoded.charAt(encoded.length() - 1), 16);
            String payload = encoded.substring(1, encoded.length() - 1);
            byte[] bytes = new byte[payload.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) (Integer.parseInt(payload.substring(2 * i, 2 * i + 2), 16) ^ key);
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- wire helpers ----

    private static Map<String, Object> result(int code, String msg) {
        return map("code", code, "msg", msg);
    }

    private static Map<String, Object> data(Object data) {
        return map("code", CODE_OK, "data", data);
    }

    private static Map<String, Object> map(Object... namesAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            m.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return m;
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (isEmpty(form)) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(urlDecode(name), urlDecode(value));
        }
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private void sendJson(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendHtml(HttpExchange exchange, String html) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String page(String title, String body, String script) {
        return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>" + html(title) + "</title>\n"
                + (script.isEmpty() ? "" : "<script>\n" + script + "\n</script>\n")
                + "</head>\n<body>\n<h1>" + html(title) + "</h1>\n" + body + "\n</body>\n</html>\n";
    }

    static String html(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** Escapes a value for a single-quoted JavaScript string inside a script element. */
    static String js(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String sha256Hex(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
