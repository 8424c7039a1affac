/*
 * Stand-in for the game's CGI server (FN_CGI_PREFIX): not the real server. It runs in memory on
 * 127.0.0.1 and keeps accounts, SMS codes, sessions, real-name data, game records and orders, and
 * checks requests against them. Written from the SDK's own callers.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Period;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The game's CGI server for tests and the example run. Base URL {@code http://127.0.0.1:<port>/sdk};
 * pay paths arrive at {@code /pay/...}. Form POSTs (JSON bodies for /box/game/record/*) are
 * answered with {"ret", "msg", "data"}; ret 0 is success, failures carry a Chinese msg.
 * <p>
 * Test API: {@link #start}, {@link #stop}, {@link #port}, {@link #requests}, {@link #smsCode},
 * {@link #addAccount}, {@link #setIdCard}, {@link #markPaid}, {@link #issueWeixinAuthCode} and the public settings
 * fields, which tests may change at any time.
 */
public class CgiServer {
    private static final String PREFIX = "/sdk";
    private static final int ERR_PARAM = 1;
    private static final int ERR_SESSION = 2;
    private static final int ERR_ACCOUNT = 3;
    private static final int ERR_CODE = 4;
    private static final int ERR_CONFLICT = 5;
    private static final int ERR_ORDER = 6;
    private static final String MCH_ID = "1900000001";
    private static final String PROVINCES = "11北京12天津13河北14山西15内蒙古21辽宁22吉林23黑龙江31上海32江苏"
            + "33浙江34安徽35福建36江西37山东41河南42湖北43湖南44广东45广西46海南50重庆51四川52贵州53云南"
            + "54西藏61陕西62甘肃63青海64宁夏65新疆71台湾81香港82澳门";

    // ---- Settings (test API): /app/v1/init ----
    public List<Integer> loginTypeList = new ArrayList<>(Arrays.asList(2, 4, 11));
    public String qqGroupUrl = "";
    public boolean isCloseBind;
    public boolean isCheckPrivacy;
    public String pushInfo = "";
    public String adSourceName = "TopOn";
    // ---- login data and real name ----
    public boolean realNameRequired; // logins answer need_realname until the account is real-named
    public Clock clock = Clock.systemDefaultZone(); // the server's clock: ages, play hours, months
    public int zoneRegion;
    // ---- pay ----
    public String weixinPayMethod = "APP"; // or "MWEB"
    public String aliPayMethod = "sdk"; // or "wap"
    // ---- /app/v1/check_update, msg_check, ad/placements ----
    public int latestVersionCode; // below it: update (40009)
    public int minVersionCode; // below it: forced update (40010)
    public String updateUrl;
    public String releaseNote = "1. 修复已知问题\n2. 优化游戏体验";
    public List<String> bannedWords = new ArrayList<>(Collections.singletonList("违禁"));
    public LinkedHashMap<String, String> placements = new LinkedHashMap<>(); // name to placement id

    private static class Account {
        String fnUid, openid, name; // name: account name of name/password accounts, else null
        String pwd = "", tel = "", wxOpenid = "", token = "", refreshToken = "", realName = "", idCard = "";
        long registerTime, lastLoginTime; // seconds
    }

    private static class Order {
        String id, fnUid, payId = "", transactionId = ""; // paid when transactionId is set
        int amount; // cents
        boolean sandbox;
        YearMonth paidMonth;
    }

    private final HttpServer server;
    private final String base;
    private final String signKey;
    private final Random random = new Random();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Unused SMS code per tel; sentCodes keeps the last one sent for the test API. */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> sentCodes = new HashMap<>();
    /** Caller (fn_uid, else device_id) to the tel it last asked a code for. */
    private final Map<String, String> codeTels = new HashMap<>();
    /** maskedToken to fn_uid: proof that the account's phone was just verified. */
    private final Map<String, String> maskedTokens = new HashMap<>();
    /**
     * Auth code to WeChat openid; a code is removed on first use but never lapses here, unlike
     * WeChat's OAuth codes, which expire within minutes.
     */
    private final Map<String, String> wxAuthCodes = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Integer> records = new HashMap<>();
    private final Set<String> devices = new HashSet<>();
    private final List<Map.Entry<String, Map<String, String>>> log = new ArrayList<>();
    private int uidSeq = 10000;
    private int orderSeq;

    private CgiServer(HttpServer server) {
        this.server = server;
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        signKey = hex(32);
        updateUrl = base + "/download/game.apk";
        placements.put("TopOnReward1", "b1");
        placements.put("Other", "x1");
    }

    // ---- Test API ----

    /** Starts the server on 127.0.0.1 (port 0 picks a free one). */
    public static CgiServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            CgiServer cgi = new CgiServer(http);
            http.createContext("/", cgi::handle);
            http.start();
            return cgi;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * Every request received at a path, oldest first, with its parameters (form fields, JSON keys
     * or query). The path may be given with or without "/sdk" and the trailing "/".
     */
    public synchronized List<Map<String, String>> requests(String path) {
        String key = normalize(path);
        return log.stream().filter(e -> e.getKey().equals(key)).map(Map.Entry::getValue).collect(Collectors.toList());
    }

    /** The last SMS code sent to tel (6 random digits), or null. */
    public synchronized String smsCode(String tel) {
        return sentCodes.get(tel);
    }

    /** Adds a name/password account; returns its fn_uid. */
    public synchronized String addAccount(String userid, String pwd) {
        if (find(x -> userid.equals(x.name)) != null) throw new IllegalStateException("account exists: " + userid);
        Account a = newAccount(userid, "", "");
        a.pwd = pwd;
        return a.fnUid;
    }

    /** Real-names the account (its id card gives its age). */
    public synchronized void setIdCard(String userid, String idCard) {
        byUserid(userid).idCard = idCard;
    }

    /** Pays an order (the only way a WeChat or Alipay order gets paid). */
    public synchronized void markPaid(String orderId) {
        Order o = orders.get(orderId);
        if (o == null) throw new IllegalArgumentException("no order " + orderId);
        settle(o);
    }

    /** A one-shot WeChat auth code that logs in (or binds) the WeChat user openid. */
    public synchronized String issueWeixinAuthCode(String openid) {
        String code = hex(16);
        wxAuthCodes.put(code, openid);
        return code;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = normalize(ex.getRequestURI().normalize().getPath());
            boolean post = "POST".equals(ex.getRequestMethod());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = !post ? parseForm(ex.getRequestURI().getRawQuery())
                    : path.startsWith("/box/game/record/") ? parseJson(body) : parseForm(body);
            String page = null;
            JSONObject reply = null;
            synchronized (this) {
                log.add(new AbstractMap.SimpleImmutableEntry<>(path, Collections.unmodifiableMap(params)));
                if (post) {
                    reply = route(path, params);
                } else {
                    page = page(path, params, ex);
                }
            }
            if (post) {
                send(ex, reply == null ? 404 : 200, "application/json; charset=utf-8",
                        (reply == null ? fail(404, "接口不存在") : reply).toString());
            } else if (page != null) {
                send(ex, 200, "text/html; charset=utf-8", page);
            } else if (ex.getResponseCode() == -1) {
                send(ex, 404, "text/html; charset=utf-8", "<html><body>页面不存在</body></html>");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private JSONObject route(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "/app/v1/login": case "/app/v1/register":
                return login(p, path.endsWith("register"));
            case "/app/v1/bind": case "/app/v1/send_code":
                return account(path, p);
            case "/box/account/bind": case "/box/app/acc/masked_tel": case "/box/app/acc/check_masked_tel":
            case "/box/app/acc/update_pwd": case "/box/app/acc/update_tel": case "/box/app/acc/del_acc":
                return accountManage(path, p);
            case "/app/v1/init": case "/app/v1/check_update": case "/app/v1/msg_check": case "/app/v1/ad/placements":
                return config(path, p);
            case "/app/v1/step_report": case "/app/v1/act_report": case "/app/v1/ad/report":
            case "/app/v1/report": case "/app/v1/pay_fail_report":
                return ok("已记录", null); // kept in the request log
            case "/app/v1/fcm":
                return realName(p);
            case "/box/game/record/get": case "/box/game/record/set":
                return record(path.endsWith("set"), p);
            case "/wxpay/cs/get_qy_userInfo":
                return customerInfo(p);
            case "/pay/v2/app_order": case "/pay/ali/order": case "/pay/v2/game_order":
            case "/pay/v2/sandbox/settle": case "/wxpay/site/qr_status":
                return pay(path, p);
            default:
                return null;
        }
    }

    // ---- Login and register ----

    private JSONObject login(Map<String, String> p, boolean register) throws JSONException {
        String loginType = register ? "11" : str(p, "login_type");
        Account a;
        switch (loginType) {
            case "11": {
                String name = str(p, "userid");
                String pwd = str(p, "code");
                a = name.isEmpty() ? null : find(x -> name.equals(x.name));
                if (register) {
                    if (name.isEmpty() || pwd.isEmpty()) return fail(ERR_PARAM, "请输入账号和密码");
                    if (a != null) return fail(ERR_CONFLICT, "该账号已被注册");
                    a = newAccount(name, "", "");
                    a.pwd = pwd;
                } else if (a == null) {
                    return fail(ERR_ACCOUNT, "账号不存在");
                } else if (!a.pwd.equals(pwd)) {
                    return fail(ERR_ACCOUNT, "密码错误");
                }
                break;
            }
            case "4": {
                String tel = str(p, "tel");
                a = find(x -> x.tel.equals(tel));
                if (p.containsKey("refresh_token")) {
                    if (a == null || a.refreshToken.isEmpty() || !a.refreshToken.equals(p.get("refresh_token"))) {
                        return fail(ERR_SESSION, "登录已过期，请重新登录");
                    }
                } else {
                    if (!useCode(tel, str(p, "code"))) return fail(ERR_CODE, "验证码错误");
                    if (a == null) a = newAccount(null, tel, "");
                    a.refreshToken = hex(32);
                }
                break;
            }
            case "2": {
                String wx = wxAuthCodes.remove(str(p, "auth_code"));
                if (wx == null) return fail(ERR_CODE, "微信授权已失效，请重新授权");
                a = find(x -> x.wxOpenid.equals(wx));
                if (a == null) a = newAccount(null, "", wx);
                break;
            }
            default:
                return fail(ERR_PARAM, "不支持的登录方式");
        }
        a.token = hex(32);
        a.lastLoginTime = System.currentTimeMillis() / 1000;
        JSONObject data = new JSONObject().put("fn_uid", a.fnUid).put("openid", a.openid).put("token", a.token)
                .put("nick", a.name != null ? a.name : !a.tel.isEmpty() ? mask(a.tel) : "微信用户" + a.fnUid)
                .put("avatar", "").put("age", a.idCard.isEmpty() ? 0 : age(a.idCard)).put("pay_amount", paidAmount(a))
                .put("zone_region", zoneRegion).put("google_dma", "").put("fcm_ttl", fcmTtl(a))
                .put("need_realname", realNameRequired && a.idCard.isEmpty());
        if ("4".equals(loginType)) data.put("refresh_token", a.refreshToken);
        return ok(register ? "注册成功" : "登录成功", data);
    }

    /** /app/v1/send_code and /app/v1/bind (WeChat bind of the logged-in account). */
    private JSONObject account(String path, Map<String, String> p) throws JSONException {
        if (path.endsWith("send_code")) {
            String tel = str(p, "tel");
            if (!tel.matches("1[3-9]\\d{9}")) return fail(ERR_PARAM, "手机号格式不正确");
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(tel, code);
            sentCodes.put(tel, code);
            codeTels.put(caller(p), tel);
            return ok("验证码已发送", null);
        }
        Account a = session(p);
        if (a == null) return noSession();
        if (!"2".equals(str(p, "login_type"))) return fail(ERR_PARAM, "不支持的绑定方式");
        String wx = wxAuthCodes.remove(str(p, "auth_code"));
        if (wx == null) return fail(ERR_CODE, "微信授权已失效，请重新授权");
        if (find(x -> x != a && x.wxOpenid.equals(wx)) != null) return fail(ERR_CONFLICT, "该微信已绑定其他账号");
        a.wxOpenid = wx;
        return ok("绑定成功", null);
    }

    // ---- Account management (/box/...) ----

    private JSONObject accountManage(String path, Map<String, String> p) throws JSONException {
        String userid = str(p, "userid");
        switch (path) {
            case "/box/account/bind": {
                Account a = session(p);
                if (a == null) return noSession();
                String tel = codeTels.get(caller(p));
                if (tel == null) return fail(ERR_CODE, "请先获取验证码");
                if (!a.tel.isEmpty()) return fail(ERR_CONFLICT, "该账号已绑定手机号");
                if (find(x -> x.tel.equals(tel)) != null) return fail(ERR_CONFLICT, "该手机号已绑定其他账号");
                if (!useCode(tel, str(p, "code"))) return fail(ERR_CODE, "验证码错误");
                a.tel = tel;
                // This reply carries the openid as data and the maskedToken at the top level.
                return ok("绑定成功", a.openid).put("maskedToken", maskedToken(a));
            }
            case "/box/app/acc/masked_tel": {
                String type = str(p, "maskedTelType");
                if (!"maskedTel".equals(type) && !"updatePwd".equals(type)) return fail(ERR_PARAM, "参数错误");
                boolean byName = "updatePwd".equals(type) && !userid.isEmpty();
                Account a = byName ? byUserid(userid) : session(p);
                if (a == null) return byName ? fail(ERR_ACCOUNT, "账号不存在") : noSession();
                return ok("成功", new JSONObject().put("tel", a.tel.isEmpty() ? "" : mask(a.tel)));
            }
            case "/box/app/acc/check_masked_tel": {
                Account a = userid.isEmpty() ? session(p) : byUserid(userid);
                if (a == null) return userid.isEmpty() ? noSession() : fail(ERR_ACCOUNT, "账号不存在");
                if (a.tel.isEmpty()) return fail(ERR_ACCOUNT, "该账号未绑定手机号");
                if (!a.tel.equals(str(p, "tel"))) return fail(ERR_ACCOUNT, "手机号与账号绑定的手机号不一致");
                if (!useCode(a.tel, str(p, "code"))) return fail(ERR_CODE, "验证码错误");
                return ok("验证成功", new JSONObject().put("maskedToken", maskedToken(a)));
            }
            case "/box/app/acc/update_pwd": {
                Account a = byUserid(userid);
                if (a == null) return fail(ERR_ACCOUNT, "账号不存在");
                if (!checkMaskedToken(a, p)) return fail(ERR_CODE, "手机验证已失效，请重新验证");
                if (str(p, "newPassword").isEmpty()) return fail(ERR_PARAM, "请输入新密码");
                a.pwd = p.get("newPassword");
                maskedTokens.remove(str(p, "maskedToken"));
                return ok("密码修改成功", null);
            }
            case "/box/app/acc/update_tel": {
                Account a = session(p);
                if (a == null) return noSession();
                String tel = str(p, "tel");
                if (!"2".equals(str(p, "updateType"))) return fail(ERR_PARAM, "参数错误");
                if (!checkMaskedToken(a, p)) return fail(ERR_CODE, "手机验证已失效，请重新验证");
                if (!tel.matches("1[3-9]\\d{9}")) return fail(ERR_PARAM, "手机号格式不正确");
                if (find(x -> x != a && x.tel.equals(tel)) != null) return fail(ERR_CONFLICT, "该手机号已绑定其他账号");
                if (!useCode(tel, str(p, "code"))) return fail(ERR_CODE, "验证码错误");
                a.tel = tel;
                maskedTokens.remove(str(p, "maskedToken"));
                return ok("换绑成功", null);
            }
            default: { // del_acc
                Account a = session(p);
                if (a == null) return noSession();
                accounts.remove(a.fnUid);
                return ok("账号已注销", null);
            }
        }
    }

    // ---- Game settings: init, update check, message check, ad placements ----

    private JSONObject config(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "/app/v1/init":
                // is_new_device: the first init from this device_id
                return ok("成功", new JSONObject().put("login_type_list", new JSONArray(loginTypeList))
                        .put("is_close_bind", isCloseBind).put("qq_group_url", qqGroupUrl)
                        .put("is_check_privacy", isCheckPrivacy).put("is_new_device", devices.add(str(p, "device_id")))
                        .put("push_info", pushInfo).put("ad_source_name", adSourceName));
            case "/app/v1/check_update":
                int version = intOf(str(p, "version_code"));
                if (version >= latestVersionCode && version >= minVersionCode) return ok("已是最新版本", null);
                boolean forced = version < minVersionCode;
                return reply(forced ? 40010 : 40009, forced ? "发现新版本，请更新后进入游戏" : "发现新版本",
                        new JSONObject().put("update_url", updateUrl).put("release_note", releaseNote));
            case "/app/v1/msg_check":
                for (String word : bannedWords) {
                    if (str(p, "content").contains(word)) return fail(ERR_PARAM, "内容包含违禁词，请修改后重试");
                }
                return ok("内容正常", null);
            default: // ad placements
                return ok("成功", new JSONObject(placements));
        }
    }

    // ---- Real name, records, customer service profile ----

    private JSONObject realName(Map<String, String> p) throws JSONException {
        Account a = session(p);
        if (a == null) return noSession();
        String name = str(p, "name").trim();
        String id = str(p, "id").trim().toUpperCase();
        if (name.length() < 2 || name.length() > 25) return fail(ERR_PARAM, "姓名格式不正确");
        int age = age(id);
        if (age < 0) return fail(ERR_PARAM, "身份证号码不正确");
        a.realName = name;
        a.idCard = id;
        return ok("实名认证成功", new JSONObject().put("is_real_named", true).put("need_real_name", false)
                .put("game_time_ttl", fcmTtl(a)).put("fcm_age", age));
    }

    private JSONObject record(boolean set, Map<String, String> p) throws JSONException {
        String appid = str(p, "appid");
        String openid = str(p, "openid");
        String goodsId = str(p, "goodsId");
        if (!accounts.containsKey(openid)) return fail(ERR_ACCOUNT, "用户不存在");
        if (goodsId.isEmpty()) return fail(ERR_PARAM, "goodsId 不能为空");
        String key = appid + "\n" + openid + "\n" + goodsId;
        if (set) {
            int quantity = intOf(str(p, "goodsQuantity"));
            if (quantity < 0) return fail(ERR_PARAM, "数量不正确");
            records.put(key, quantity);
        }
        return ok("成功", new JSONObject().put("appid", appid).put("openid", openid)
                .put("goodsId", goodsId).put("goodsQuantity", records.getOrDefault(key, 0)));
    }

    private JSONObject customerInfo(Map<String, String> p) throws JSONException {
        Account a = session(p);
        if (a == null || !a.fnUid.equals(str(p, "openid"))) return noSession();
        return ok("成功", new JSONObject().put("area", province(a.idCard))
                .put("registerTime", String.valueOf(a.registerTime)).put("lastLoginTime", String.valueOf(a.lastLoginTime)));
    }

    // ---- Pay ----

    private JSONObject pay(String path, Map<String, String> p) throws JSONException {
        if (path.equals("/wxpay/site/qr_status")) {
            Order o = orders.get(str(p, "order_id"));
            if (o == null || o.payId.isEmpty() || !o.payId.equals(str(p, "pay_id"))) return fail(ERR_ORDER, "订单不存在");
            boolean paid = !o.transactionId.isEmpty();
            JSONObject reply = ok(paid ? "支付成功" : "订单未支付", new JSONObject()
                    .put("order_id", o.id).put("trade_state", paid ? "SUCCESS" : "NOTPAY"));
            return paid ? reply.put("transaction_id", o.transactionId) : reply;
        }
        Account a = session(p);
        if (a == null) return noSession();
        if (path.equals("/pay/v2/sandbox/settle")) {
            Order o = orders.get(str(p, "orderid"));
            if (o == null || !o.sandbox || !o.fnUid.equals(a.fnUid)) return fail(ERR_ORDER, "订单不存在");
            if (!o.transactionId.isEmpty()) return fail(ERR_ORDER, "订单已支付");
            settle(o);
            return ok("支付成功", new JSONObject().put("orderid", o.id).put("transaction_id", o.transactionId));
        }
        boolean sandbox = path.equals("/pay/v2/game_order");
        if (sandbox && !"13".equals(str(p, "pay_type"))) return fail(ERR_PARAM, "不支持的支付方式");
        int price = intOf(str(p, "price"));
        if (price <= 0) return fail(ERR_PARAM, "订单金额不正确");
        int payLimitCode = payLimit(a, price);
        if (payLimitCode != 0) return fail(payLimitCode, payLimitMessage(payLimitCode));
        Order o = new Order();
        o.id = (sandbox ? "SB" : path.startsWith("/pay/ali") ? "ALI" : "WX") + System.currentTimeMillis() + (++orderSeq);
        o.fnUid = a.fnUid;
        o.amount = price;
        o.sandbox = sandbox;
        orders.put(o.id, o);
        if (sandbox) return ok("下单成功", new JSONObject().put("orderid", o.id));
        return ok("下单成功", path.startsWith("/pay/ali") ? aliOrder(o, p) : weixinOrder(o, p));
    }

    private JSONObject weixinOrder(Order o, Map<String, String> p) throws JSONException {
        o.payId = "wx" + hex(28);
        if ("MWEB".equals(weixinPayMethod)) {
            // mweb_url points at this server's own page, not WeChat's H5 pay page, and nothing can
            // be paid there; the order is settled only by markPaid.
            return new JSONObject().put("wx_pay_method", "MWEB").put("order_id", o.id).put("pay_id", o.payId)
                    .put("mweb_url", base + "/pay/wx/mweb?order_id=" + o.id).put("h5PayRefer", base + PREFIX);
        }
        // Signed like a WeChat APP pay request: sorted fields, then the key, MD5 upper-case.
        JSONObject data = new JSONObject().put("appid", str(p, "game_appid")).put("noncestr", hex(16))
                .put("package", "Sign=WXPay").put("partnerid", MCH_ID).put("prepayid", o.payId)
                .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        String signed = "appid=" + data.get("appid") + "&noncestr=" + data.get("noncestr") + "&package=Sign=WXPay"
                + "&partnerid=" + MCH_ID + "&prepayid=" + o.payId + "&timestamp=" + data.get("timestamp");
        return data.put("sign", md5(signed + "&key=" + signKey).toUpperCase())
                .put("extData", o.id).put("order_id", o.id).put("wx_pay_method", "APP");
    }

    private JSONObject aliOrder(Order o, Map<String, String> p) throws JSONException {
        JSONObject data = new JSONObject().put("order_id", o.id).put("sandbox", 0);
        if ("wap".equals(aliPayMethod)) {
            return data.put("ali_pay_method", "wap").put("order_info", base + "/pay/ali/wap?order_id=" + o.id)
                    .put("return_url", base + "/pay/ali/return?order_id=" + o.id);
        }
        // Alipay's app pay string also carries biz_content, charset, sign_type, timestamp and
        // version and is signed with RSA or RSA2; here the fields are few and the sign is an MD5
        // of the content followed by signKey.
        String content = "app_id=" + encode(str(p, "game_appid")) + "&method=alipay.trade.app.pay&out_trade_no="
                + o.id + "&subject=" + encode(str(p, "title")) + "&total_amount=" + yuan(o.amount);
        return data.put("ali_pay_method", "sdk").put("order_info", content + "&sign=" + md5(content + signKey));
    }

    /** Pages the pay web views load: WeChat's H5 page, the Alipay cashier (sends a paid order on) and return page. */
    private String page(String path, Map<String, String> p, HttpExchange ex) throws IOException {
        Order o = orders.get(str(p, "order_id"));
        if (o == null || !path.matches("/pay/(wx/mweb|ali/wap|ali/return)")) return null;
        boolean paid = !o.transactionId.isEmpty();
        // Unlike Alipay's cashier, this page never takes a payment: an order paid through markPaid
        // is only redirected to the return page, and an unpaid one is shown as pending.
        if (paid && path.equals("/pay/ali/wap")) {
            ex.getResponseHeaders().set("Location", base + "/pay/ali/return?order_id=" + o.id);
            ex.sendResponseHeaders(302, -1);
            return null;
        }
        String title = path.startsWith("/pay/wx") ? "微信支付（模拟）" : path.endsWith("wap") ? "支付宝收银台（模拟）" : "支付结果";
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><p>订单 " + o.id
                + "，金额 " + yuan(o.amount) + " 元，" + (paid ? "已支付" : "待支付") + "</p></body></html>";
    }

    // ---- Helpers ----

    private Account newAccount(String name, String tel, String wxOpenid) {
        Account a = new Account();
        a.name = name;
        a.tel = tel;
        a.wxOpenid = wxOpenid;
        a.fnUid = String.valueOf(++uidSeq);
        a.openid = hex(16);
        a.registerTime = System.currentTimeMillis() / 1000;
        accounts.put(a.fnUid, a);
        return a;
    }

    private Account find(Predicate<Account> test) {
        return accounts.values().stream().filter(test).findFirst().orElse(null);
    }

    /** An account by its name, or by its openid. */
    private Account byUserid(String userid) {
        return userid.isEmpty() ? null : find(x -> userid.equals(x.name) || userid.equals(x.openid));
    }

    /** The logged-in account named by the common params fn_uid and token, or null. */
    private Account session(Map<String, String> p) {
        Account a = accounts.get(str(p, "fn_uid"));
        return a != null && !a.token.isEmpty() && a.token.equals(p.get("token")) ? a : null;
    }

    private JSONObject noSession() throws JSONException {
        return fail(ERR_SESSION, "登录已失效，请重新登录");
    }

    private static String caller(Map<String, String> p) {
        return str(p, "fn_uid").isEmpty() ? "device:" + str(p, "device_id") : "uid:" + p.get("fn_uid");
    }

    /** True when code is the unused code last sent to tel; it is then used up. */
    private boolean useCode(String tel, String code) {
        if (code.isEmpty() || !code.equals(codes.get(tel))) return false;
        codes.remove(tel);
        return true;
    }

    private String maskedToken(Account a) {
        String token = hex(32);
        maskedTokens.put(token, a.fnUid);
        return token;
    }

    private boolean checkMaskedToken(Account a, Map<String, String> p) {
        return a.fnUid.equals(maskedTokens.get(str(p, "maskedToken")));
    }

    private void settle(Order o) {
        if (!o.transactionId.isEmpty()) return;
        o.transactionId = "T" + System.currentTimeMillis() + hex(8);
        o.paidMonth = YearMonth.now(clock);
    }

    /**
     * Play time left in seconds: -1 (no limit) for adults and accounts without a real name; a
     * minor may play only Friday to Sunday from 20:00 to 21:00, else 0.
     */
    private int fcmTtl(Account a) {
        if (a.idCard.isEmpty() || age(a.idCard) >= 18) return -1;
        ZonedDateTime now = ZonedDateTime.now(clock);
        // Legal holidays, on which the national rule for minors also opens the 20:00 to 21:00
        // hour, are not counted here, so on such a weekday the result is still 0.
        if (now.getDayOfWeek().compareTo(DayOfWeek.FRIDAY) < 0 || now.getHour() != 20) return 0;
        return 3600 - now.getMinute() * 60 - now.getSecond();
    }

    /** The ret that refuses a minor's order of price cents, as the ban texts state; 0 if allowed. */
    private int payLimit(Account a, int price) {
        int age = a.idCard.isEmpty() ? 18 : age(a.idCard);
        if (age >= 18) return 0;
        if (age < 8) return -20000;
        YearMonth month = YearMonth.now(clock);
        int paid = orders.values().stream().filter(o -> o.fnUid.equals(a.fnUid) && month.equals(o.paidMonth))
                .mapToInt(o -> o.amount).sum();
        boolean under16 = age < 16;
        if (price > (under16 ? 5000 : 10000)) return under16 ? -20001 : -20003;
        if (paid + price > (under16 ? 20000 : 40000)) return under16 ? -20002 : -20004;
        return 0;
    }

    private int paidAmount(Account a) {
        return orders.values().stream().filter(o -> o.fnUid.equals(a.fnUid) && !o.transactionId.isEmpty())
                .mapToInt(o -> o.amount).sum();
    }

    private static String payLimitMessage(int code) {
        String[] messages = {"根据国家相关规定，当前账号暂时无法充值", "未满16周岁的用户单次充值金额不得超过50元",
                "未满16周岁的用户每月充值金额累计不得超过200元", "16周岁以上未满18周岁的用户单次充值金额不得超过100元",
                "16周岁以上未满18周岁的用户每月充值金额累计不得超过400元"};
        return code <= -20000 && code >= -20004 ? messages[-20000 - code] : "当前账号充值受限";
    }

    /** Age in years from a resident ID (18 digits with check character, or old 15 digits); -1 if invalid. */
    private int age(String id) {
        String birth;
        if (id.matches("\\d{15}")) {
            birth = "19" + id.substring(6, 12);
        } else if (id.matches("\\d{17}[\\dX]")) {
            int sum = 0;
            for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * ((1 << (17 - i)) % 11); // ISO 7064 MOD 11-2
            if ("10X98765432".charAt(sum % 11) != id.charAt(17)) return -1;
            birth = id.substring(6, 14);
        } else {
            return -1;
        }
        try {
            LocalDate date = LocalDate.parse(birth, DateTimeFormatter.BASIC_ISO_DATE);
            LocalDate today = LocalDate.now(clock);
            return date.isAfter(today) ? -1 : Period.between(date, today).getYears();
        } catch (DateTimeParseException e) {
            return -1;
        }
    }

    /** The province named by the first two digits of a resident ID, or "". */
    private static String province(String id) {
        Matcher m = Pattern.compile((id.length() < 2 ? "--" : id.substring(0, 2)) + "(\\D+)").matcher(PROVINCES);
        return m.find() ? m.group(1) : "";
    }

    private static String mask(String tel) {
        return tel.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
    }

    private static String yuan(int cents) {
        return String.format("%d.%02d", cents / 100, cents % 100);
    }

    private String hex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) sb.append(Integer.toHexString(random.nextInt(16)));
        return sb.toString();
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The number in text, or -1. */
    private static int intOf(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String str(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value;
    }

    private static String normalize(String path) {
        if (path.startsWith(PREFIX + "/")) path = path.substring(PREFIX.length());
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private static JSONObject reply(int ret, String msg, Object data) throws JSONException {
        JSONObject json = new JSONObject().put("ret", ret).put("msg", msg);
        return data == null ? json : json.put("data", data);
    }

    private static JSONObject ok(String msg, Object data) throws JSONException {
        return reply(0, msg, data);
    }

    private static JSONObject fail(int ret, String msg) throws JSONException {
        return reply(ret, msg, null);
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        if (body == null) return params;
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static Map<String, String> parseJson(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        try {
            JSONObject json = new JSONObject(body);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                params.put(key, String.valueOf(json.opt(key)));
            }
        } catch (JSONException e) {
            // not JSON: no parameters
        }
        return params;
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
