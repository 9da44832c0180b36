/*
 * Stand-in for the business gateway (<BUSI_URL>/api/busi), the trade gateway (<url>/api/trade.do)
 * and the download host of the app's APK and H5 resource zip. A JDK HTTP server on loopback that
 * speaks the message protocol of privador.sdk.api as the SDK sends it (key exchange; packed path
 * with SM2 key transport + SM2 signature + SM4, or RSA + SHA1withRSA + 3DES, gzip, Base64; plain
 * JSON path) and keeps state: users, SMS codes, login tokens, app and H5 versions.
 *
 * API (tests and runs):
 *   GatewayServer gw = new GatewayServer(0).start();  // 0 = any free port; binds 127.0.0.1 only
 *   gw.getBaseUrl()        "http://127.0.0.1:<port>/". Any path ending in "api/busi" or
 *                          "api/trade.do" is served, so the SDK's setRequestUrl (and the app's
 *                          BUSI_URL) may be getBaseUrl() or getBaseUrl() + "api".
 *   gw.getPort(); gw.stop();
 *   gw.addUser(phone, password)               a registered user (login / updatePwdBySms)
 *   gw.getSmsCode(phone, codeType)            last code sent and not yet used ("0" register,
 *                                             "1" reset password), or null; also printed "sent"
 *   gw.setAppVersion(versionCode, verName, option, updateContent, apkBytes)   clientVersion os "00"
 *   gw.setResourceVersion(version, zipBytes)                                  clientVersion os "02"
 *   GatewayServer.h5Zip(indexHtml)            a zip holding one plain index.html
 *   gw.getAppMd5() / gw.getResourceMd5()      lower-case hex MD5 it answers as "signature"
 *   gw.setAppSignature(md5)                   announce another MD5 for the current APK (a
 *                                             published checksum that disagrees with the file)
 *   gw.setTradeHandler(handler)               business of /api/trade.do (default: error 004002)
 *   gw.expireSessions()                       drops every key-exchange session (next request: 000205)
 *   Run alone: java -cp <classes+fastjson+bcprov> com.gateway.GatewayServer [port [phone password]]
 *
 * Defaults: app version 21 ("1.0.20", option "1"), H5 resource version 1, no users, key life 30 min.
 */
package com.gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GatewayServer {

    public static final String CODE_SUCCESS = "000000";
    public static final String CODE_FORMAT_ERROR = "001001";
    public static final String CODE_DECRYPT_FAIL = "002001";
    public static final String CODE_SIGN_FAIL = "000104";
    public static final String CODE_KEY_EXPIRE = "000205";
    public static final String CODE_UNKNOWN_METHOD = "004002";
    public static final String CODE_PARAM_BLANK = "005001";
    public static final String CODE_LOGIN_FAIL = "100001";
    public static final String CODE_SMS_WRONG = "100002";
    public static final String CODE_PHONE_REGISTERED = "100003";
    public static final String CODE_USER_UNKNOWN = "100004";
    public static final String CODE_TOKEN_INVALID = "100401";

    private static final String TRADE_SERVICE = "interface-trade.intfApiTrade";

    private final SecureRandom random = new SecureRandom();
    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> downloads = new ConcurrentHashMap<>();
    private int userSeq = 0;
    private int keyLifeMinutes = 30;
    private volatile TradeHandler tradeHandler = TradeHandler.UNKNOWN_METHOD;

    private volatile Release app;
    private volatile Release resource;

    public GatewayServer(int port) {
        this.requestedPort = port;
        setAppVersion(21, "1.0.20", "1", "", "stand-in apk 1.0.20".getBytes(StandardCharsets.UTF_8));
        setResourceVersion(1, h5Zip("<html><body>H5 1</body></html>"));
    }

    public GatewayServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gateway");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public synchronized void addUser(String phone, String password) {
        userSeq++;
        users.put(phone, new User(phone, password, String.format("U%06d", userSeq), String.format("M%06d", userSeq)));
    }

    public String getSmsCode(String phone, String codeType) {
        return smsCodes.get(phone + "/" + codeType);
    }

    public void setAppVersion(int versionCode, String verName, String option, String updateContent, byte[] apk) {
        String name = "app-" + versionCode + ".apk";
        downloads.put(name, apk);
        app = new Release(versionCode, verName, option, updateContent, name, apk);
    }

    public void setResourceVersion(int version, byte[] zip) {
        String name = "h5-" + version + ".zip";
        downloads.put(name, zip);
        resource = new Release(version, String.valueOf(version), null, null, name, zip);
    }

    public String getAppMd5() {
        return app.md5;
    }

    public void setAppSignature(String md5) {
        Release a = app;
        app = new Release(a.version, a.name, a.option, a.updateContent, a.file, a.bytes, md5);
    }

    public String getResourceMd5() {
        return resource.md5;
    }

    public void setTradeHandler(TradeHandler handler) {
        tradeHandler = handler;
    }

    public void expireSessions() {
        sessions.clear();
    }

    public static byte[] h5Zip(String indexHtml) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ZipOutputStream zos = new ZipOutputStream(bos)) {
                zos.putNextEntry(new ZipEntry("index.html"));
                zos.write(indexHtml.getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        GatewayServer gw = new GatewayServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        if (args.length > 2) {
            gw.addUser(args[1], args[2]);
        }
        System.out.println("gateway stand-in listening at " + gw.getBaseUrl() + " (api/busi, api/trade.do, download/)");
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("GET".equals(method) && path.startsWith("/download/")) {
                byte[] file = downloads.get(path.substring("/download/".length()));
                send(ex, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
            } else if ("POST".equals(method) && (path.endsWith("/api/busi") || path.endsWith("/api/trade.do"))) {
                String reply = onMessage(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8),
                        path.endsWith("/api/trade.do"));
                if (reply == null) {
                    send(ex, 400, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json;charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    // ---------------------------------------------------------------- envelope

    /** One request as read off the wire. */
    private static final class Req {
        boolean trade;
        String spec;
        JSONObject head;
        JSONObject body = new JSONObject();
        boolean packed;
        boolean encrypted;
        Session session;

        String method() {
            String m = body.getString(trade ? "intfTradeMethod" : "intfBusiMethod");
            return m == null || m.isEmpty() ? "error" : m;
        }

        JSONObject params() {
            JSONObject p = body.getJSONObject(spec + "Params");
            return p == null ? new JSONObject() : p;
        }
    }

    /** The business answer to one request. */
    private static final class Result {
        final String code;
        final String desc;
        final Map<String, Object> params;

        Result(String code, String desc, Map<String, Object> params) {
            this.code = code;
            this.desc = desc;
            this.params = params;
        }

        static Result ok(Map<String, Object> params) {
            return new Result(CODE_SUCCESS, "成功", params);
        }

        static Result error(String code, String desc) {
            return new Result(code, desc, new LinkedHashMap<String, Object>());
        }
    }

    private String onMessage(String raw, boolean trade) throws Exception {
        JSONObject all;
        try {
            all = JSON.parseObject(raw);
        } catch (Exception e) {
            return null;
        }
        if (all == null || all.getJSONObject("QDMSG") == null) {
            return null;
        }
        Req r = new Req();
        r.trade = trade;
        r.spec = trade ? "IntfTrade" : "IntfBusi";
        r.head = all.getJSONObject("QDMSG");
        if (!r.spec.equals(r.head.getString("SPEC"))) {
            return reply(r, Result.error(CODE_FORMAT_ERROR, "报文格式错误:SPEC"), false);
        }
        Object bodyValue = all.get(r.spec);
        if (bodyValue instanceof JSONObject && !trade) {
            // plain path: the body is a JSON object, nothing signed or encrypted
            r.body = (JSONObject) bodyValue;
            return reply(r, dispatchBusi(r), false);
        }
        if (!(bodyValue instanceof String)) {
            return reply(r, Result.error(CODE_FORMAT_ERROR, "报文格式错误:报文体"), false);
        }
        r.packed = true;
        String certId = r.head.getString("CERTID_DATASIGN");
        r.session = certId == null || certId.isEmpty() ? null : liveSession(certId);
        byte[] data;
        try {
            data = GatewayCrypto.b64decode((String) bodyValue);
        } catch (IllegalArgumentException e) {
            return reply(r, Result.error(CODE_FORMAT_ERROR, "报文格式错误:Base64"), false);
        }
        String randKey = r.head.getString("RANDKEY");
        if (randKey != null && !randKey.isEmpty()) {
            if (r.session == null) {
                return reply(r, Result.error(CODE_KEY_EXPIRE, "秘钥过期"), false);
            }
            try {
                byte[] key = GatewayCrypto.unwrapKey(r.session.gm, r.session.serverKeys.getPrivate(),
                        GatewayCrypto.b64decode(randKey));
                data = GatewayCrypto.cipher(r.session.gm, false, key, data);
                r.encrypted = true;
            } catch (Exception e) {
                return reply(r, Result.error(CODE_DECRYPT_FAIL, "数据解密失败"), true);
            }
        }
        String compress = r.head.getString("DATACOMPRESS");
        try {
            if (compress != null && !compress.isEmpty()) {
                data = GatewayCrypto.gunzip(data);
            }
            r.body = JSON.parseObject(new String(data, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return reply(r, Result.error(CODE_FORMAT_ERROR, "报文格式错误"), r.encrypted);
        }
        if (r.body == null) {
            r.body = new JSONObject();
            return reply(r, Result.error(CODE_FORMAT_ERROR, "报文格式错误"), r.encrypted);
        }
        if ("exchange".equals(r.method())) {
            return reply(r, exchange(r), false);
        }
        if (r.session == null) {
            return reply(r, Result.error(CODE_KEY_EXPIRE, "秘钥过期"), false);
        }
        if (!r.encrypted) {
            return reply(r, Result.error(CODE_DECRYPT_FAIL, "报文未加密"), true);
        }
        String signature = r.head.getString("SIGNATURE");
        Map<String, Object> top = new LinkedHashMap<>(r.body);
        top.remove(r.spec + "Params");
        byte[] signed = GatewayCrypto.signText(top, r.params()).getBytes(StandardCharsets.UTF_8);
        if (signature == null || signature.isEmpty()
                || !GatewayCrypto.verify(r.session.gm, r.session.clientKey, signed, GatewayCrypto.b64decode(signature))) {
            return reply(r, Result.error(CODE_SIGN_FAIL, "报文验签失败"), true);
        }
        return reply(r, trade ? dispatchTrade(r) : dispatchBusi(r), true);
    }

    private Session liveSession(String certId) {
        Session s = sessions.get(certId);
        if (s != null && s.expiresAt < System.currentTimeMillis()) {
            sessions.remove(certId);
            return null;
        }
        return s;
    }

    /**
     * Writes the reply. secure: signed with the session's server key, gzip, then encrypted to the
     * client's session key; otherwise (exchange, unknown session) gzip + Base64 only, unsigned. A
     * plain request gets a plain JSON reply.
     */
    private String reply(Req r, Result result, boolean secure) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        String service = r.body.getString(r.trade ? "intfTradeService" : "intfBusiService");
        if (service != null) {
            body.put(r.trade ? "intfTradeService" : "intfBusiService", service);
        }
        body.put(r.trade ? "intfTradeMethod" : "intfBusiMethod", r.method());
        JSONObject head = new JSONObject(true);
        head.put("SPEC", r.spec);
        head.put("VER", "1.0");
        head.put("TYPE", "RESPONSE");
        head.put("MSGID", UUID.randomUUID().toString().replace("-", ""));
        head.put("MSGREF", r.head.getString("MSGID"));
        head.put("TIMESTAMP", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
        head.put("CODE", result.code);
        head.put("DESC", result.desc);
        JSONObject all = new JSONObject(true);
        all.put("QDMSG", head);
        if (!r.packed) {
            body.put(r.spec + "Params", result.params);
            all.put(r.spec, body);
            return JSON.toJSONString(all, SerializerFeature.DisableCircularReferenceDetect);
        }
        byte[] signed = GatewayCrypto.signText(body, result.params).getBytes(StandardCharsets.UTF_8);
        body.put(r.spec + "Params", result.params);
        byte[] data = JSON.toJSONString(body, SerializerFeature.DisableCircularReferenceDetect)
                .getBytes(StandardCharsets.UTF_8);
        if (secure && r.session != null) {
            boolean gm = r.session.gm;
            if (gm) {
                head.put("GM", "1");
            }
            head.put("SIGNATURE", GatewayCrypto.b64(GatewayCrypto.sign(gm, r.session.serverKeys.getPrivate(), signed)));
            head.put("DATASIGN", gm ? "SM2" : "SHA1WithRSA");
            data = GatewayCrypto.gzip(data);
            head.put("DATACOMPRESS", "GZIP");
            byte[] key = GatewayCrypto.newSessionKey(gm);
            data = GatewayCrypto.cipher(gm, true, key, data);
            head.put("RANDKEY", GatewayCrypto.b64(GatewayCrypto.wrapKey(gm, r.session.clientKey, key)));
        } else {
            data = GatewayCrypto.gzip(data);
            head.put("DATACOMPRESS", "GZIP");
        }
        all.put(r.spec, GatewayCrypto.b64(data));
        return all.toJSONString();
    }

    /** Key exchange: keeps the client's key under params.certid with a fresh server key of the same kind. */
    private Result exchange(Req r) {
        boolean gm = "1".equals(r.head.getString("GM"));
        JSONObject p = r.params();
        String clientKey = p.getString("publicKey");
        String certId = p.getString("certid");
        if (clientKey == null || clientKey.isEmpty() || certId == null || certId.isEmpty()) {
            return Result.error(CODE_PARAM_BLANK, "参数为空:publicKey/certid");
        }
        Session s;
        try {
            s = new Session(gm, GatewayCrypto.publicKey(gm, clientKey), GatewayCrypto.newKeyPair(gm),
                    System.currentTimeMillis() + keyLifeMinutes * 60000L);
        } catch (Exception e) {
            return Result.error(CODE_FORMAT_ERROR, "公钥格式错误");
        }
        sessions.put(certId, s);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("clientPublicKey", clientKey);
        out.put("publicKey", GatewayCrypto.b64(s.serverKeys.getPublic().getEncoded()));
        out.put("life", String.valueOf(keyLifeMinutes));
        return Result.ok(out);
    }

    // ---------------------------------------------------------------- business

    private Result dispatchBusi(Req r) throws Exception {
        JSONObject p = r.params();
        switch (r.method()) {
            case "login":
                return login(p);
            case "clientVersion":
                return clientVersion(p);
            case "sendSms":
                return sendSms(p);
            case "register":
                return register(p);
            case "updatePwdBySms":
                return updatePwdBySms(p);
            default:
                return page(r);
        }
    }

    private Result login(JSONObject p) {
        String phone = p.getString("username");
        String password = p.getString("password");
        if (isEmpty(phone) || isEmpty(password)) {
            return Result.error(CODE_PARAM_BLANK, "参数为空:username/password");
        }
        User u = users.get(phone);
        if (u == null || !u.password.equals(password)) {
            return Result.error(CODE_LOGIN_FAIL, "用户名或密码错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, phone);
        Map<String, Object> mchUser = new LinkedHashMap<>();
        mchUser.put("userId", u.userId);
        mchUser.put("mchNo", u.mchNo);
        mchUser.put("mobilePhone", u.phone);
        Map<String, Object> userInfo = new LinkedHashMap<>();
        userInfo.put("mchUser", mchUser);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("appUserToken", token);
        out.put("userInfo", userInfo);
        return Result.ok(out);
    }

    private Result clientVersion(JSONObject p) {
        String os = p.getString("os");
        if (isEmpty(p.getString("appId")) || isEmpty(os)) {
            return Result.error(CODE_PARAM_BLANK, "参数为空:appId/os");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        if ("00".equals(os)) {
            Release a = app;
            out.put("option", a.option);
            out.put("signature", a.md5);
            out.put("verName", a.name);
            out.put("version", String.valueOf(a.version));
            out.put("size", String.format(Locale.US, "%.1fM", a.bytes.length / 1048576.0));
            out.put("date", a.date);
            out.put("downloadUrl", getBaseUrl() + "download/" + a.file);
            out.put("updateContent", a.updateContent);
        } else if ("02".equals(os)) {
            Release h5 = resource;
            out.put("signature", h5.md5);
            out.put("version", String.valueOf(h5.version));
            out.put("downloadUrl", getBaseUrl() + "download/" + h5.file);
        } else {
            return Result.error(CODE_PARAM_BLANK, "不支持的系统类型:" + os);
        }
        return Result.ok(out);
    }

    private Result sendSms(JSONObject p) {
        String phone = p.getString("mobilePhone");
        String type = p.getString("codeType");
        if (isEmpty(phone) || !("0".equals(type) || "1".equals(type))) {
            return Result.error(CODE_PARAM_BLANK, "参数为空:mobilePhone/codeType");
        }
        if ("0".equals(type) && users.containsKey(phone)) {
            return Result.error(CODE_PHONE_REGISTERED, "该手机号已注册");
        }
        if ("1".equals(type) && !users.containsKey(phone)) {
            return Result.error(CODE_USER_UNKNOWN, "该手机号未注册");
        }
        // This stub sends no SMS. The six-digit code is zero-padded, so a draw of 42 becomes
        // 000042. It is kept under phone/codeType and printed to standard output, where a gateway
        // would text it to the phone.
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone + "/" + type, code);
        System.out.println("[gateway] SMS sent to " + phone + " (codeType " + type + "): " + code);
        return Result.ok(new LinkedHashMap<String, Object>());
    }

    private Result register(JSONObject p) {
        String phone = p.getString("mobilePhone");
        String password = p.getString("password");
        if (isEmpty(phone) || isEmpty(password) || isEmpty(p.getString("smsCode"))) {
            return Result.error(CODE_PARAM_BLANK, "参数为空:mobilePhone/password/smsCode");
        }
        synchronized (this) {
            if (users.containsKey(phone)) {
                return Result.error(CODE_PHONE_REGISTERED, "该手机号已注册");
            }
            if (!useSmsCode(phone, "0", p.getString("smsCode"))) {
                return Result.error(CODE_SMS_WRONG, "验证码错误");
            }
            addUser(phone, password);
        }
        return Result.ok(new LinkedHashMap<String, Object>());
    }

    private Result updatePwdBySms(JSONObject p) {
        String phone = p.getString("mobilePhone");
        String password = p.getString("password");
        if (isEmpty(phone) || isEmpty(password) || isEmpty(p.getString("smsCode"))) {
            return Result.error(CODE_PARAM_BLANK, "参数为空:mobilePhone/password/smsCode");
        }
        synchronized (this) {
            User u = users.get(phone);
            if (u == null) {
                return Result.error(CODE_USER_UNKNOWN, "该手机号未注册");
            }
            if (!useSmsCode(phone, "1", p.getString("smsCode"))) {
                return Result.error(CODE_SMS_WRONG, "验证码错误");
            }
            users.put(phone, new User(phone, password, u.userId, u.mchNo));
            tokens.values().removeIf(phone::equals);
        }
        return Result.ok(new LinkedHashMap<String, Object>());
    }

    private boolean useSmsCode(String phone, String type, String code) {
        String key = phone + "/" + type;
        if (code.equals(smsCodes.get(key))) {
            smsCodes.remove(key);
            return true;
        }
        return false;
    }

    /** A page (H5) method through sendVueRequest: the login token is checked, then the method. */
    private Result page(Req r) {
        String userId = r.head.getString("USER_ID");
        String userSign = r.head.getString("USER_SIGN");
        boolean valid = false;
        for (Map.Entry<String, String> t : tokens.entrySet()) {
            User u = users.get(t.getValue());
            if (u != null && u.userId.equals(userId) && GatewayCrypto.sm3Base64(t.getKey()).equals(userSign)) {
                valid = true;
                break;
            }
        }
        if (!valid) {
            return Result.error(CODE_TOKEN_INVALID, "登录已失效，请重新登录");
        }
        // This stub runs no page method. A request whose token checks out still gets 004002, where
        // the gateway would run the method named in the body.
        return Result.error(CODE_UNKNOWN_METHOD, "不支持的接口方法:" + r.method());
    }

    private Result dispatchTrade(Req r) {
        if (!TRADE_SERVICE.equals(r.body.getString("intfTradeService"))) {
            return Result.error(CODE_UNKNOWN_METHOD, "不支持的服务:" + r.body.getString("intfTradeService"));
        }
        Map<String, Object> out = new LinkedHashMap<>(tradeHandler.handle(r.body));
        Object code = out.remove("CODE");
        Object desc = out.remove("DESC");
        return new Result(code == null ? CODE_SUCCESS : String.valueOf(code), desc == null ? "成功" : String.valueOf(desc), out);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    // ---------------------------------------------------------------- state records

    private static final class Session {
        final boolean gm;
        final PublicKey clientKey;
        final KeyPair serverKeys;
        final long expiresAt;

        Session(boolean gm, PublicKey clientKey, KeyPair serverKeys, long expiresAt) {
            this.gm = gm;
            this.clientKey = clientKey;
            this.serverKeys = serverKeys;
            this.expiresAt = expiresAt;
        }
    }

    private static final class User {
        final String phone;
        final String password;
        final String userId;
        final String mchNo;

        User(String phone, String password, String userId, String mchNo) {
            this.phone = phone;
            this.password = password;
            this.userId = userId;
            this.mchNo = mchNo;
        }
    }

    private static final class Release {
        final int version;
        final String name;
        final String option;
        final String updateContent;
        final String file;
        final byte[] bytes;
        final String md5;
        final String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        Release(int version, String name, String option, String updateContent, String file, byte[] bytes) {
            this(version, name, option, updateContent, file, bytes, md5Of(bytes));
        }

        Release(int version, String name, String option, String updateContent, String file, byte[] bytes, String md5) {
            this.version = version;
            this.name = name;
            this.option = option;
            this.updateContent = updateContent;
            this.file = file;
            this.bytes = bytes;
            this.md5 = md5;
        }

        private static String md5Of(byte[] bytes) {
            try {
                return GatewayCrypto.md5Hex(bytes);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
