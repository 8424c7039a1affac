/*
 * Posts forms to the game's server through one OkHttpClient on a two-thread pool, with the
 * caller's parameters merged over the common ones from createBaseParaMap. Most calls go through
 * request, which turns a network, HTTP-status or JSON failure into {"ret": -1, "msg": ...}, so
 * callbacks always get a JSONObject. addToQueue, respond and the String addMission pass on raw
 * bodies or error text instead. Every callback is posted to FNContext's UI thread handler. Login
 * requests store the returned data in FNUserinfo and the anti-addiction handler before the caller
 * hears, and init fills GameConf and notifies the providers.
 */
package com.fensatec.missions;

import com.fensatec.FNContext;
import com.fensatec.IFNHandler;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.callback.IMissionCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.conf.GameConf;
import com.fensatec.constants.MetaDataConstants;
import com.fensatec.lifecycles.FNLifecycleBroadcast;
import com.fensatec.login.FNLoginManager;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Requests to the game's server (FN_CGI_PREFIX). Each is a form POST with the common parameters,
 * sent off the UI thread; the server answers {"ret", "msg", "data"}. Results reach the callers on
 * the UI thread.
 */
public class FNMissions {
    private static final String TAG = "FNMissions";
    /**
     * At most two requests run at once and the rest wait in the pool's queue, so answers can
     * arrive in a different order from the one they were sent in.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * post derives a client per call from this one to add a timeout for the whole call.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();

    /**
     * A request to a path below FN_CGI_PREFIX ("/.." climbs one level). Subclasses fill the
     * parameters and receive the body, or the error text when the request failed.
     */
    public abstract static class SendHttpRequestMission {
        private final String cgiPath;
        private final int timeoutSeconds;

        /**
         * cgi appends the path to FN_CGI_PREFIX as it is, adding no separator.
         */
        public SendHttpRequestMission(String cgiPath, int timeoutSeconds) {
            this.cgiPath = cgiPath;
            this.timeoutSeconds = timeoutSeconds;
        }

        /**
         * Runs on a pool thread with an empty map. Whatever it adds goes over the common
         * parameters.
         */
        public abstract void onPrepareParam(Map<String, String> params);

        /**
         * Runs on the UI thread. On failure, content is the exception message, for example "HTTP
         * 500 " followed by the body when the status is not 2xx.
         */
        protected void onResult(boolean success, String content) {
            FNLog.d(TAG, "onResult " + cgiPath + " success:" + success);
        }
    }

    /**
     * Values can be null, for example the token before login, and post sends them as empty
     * strings.
     */
    public static Map<String, String> createBaseParaMap() {
        FNUserinfo user = FNUserinfo.getInstance();
        Map<String, String> params = new HashMap<>();
        params.put("appid", FNUtils.getApplicationMetaData(MetaDataConstants.FN_APP_ID));
        params.put("channel_id", FNUtils.getApplicationMetaData(MetaDataConstants.FN_CHANNEL_ID));
        params.put("fn_uid", user.FnUid);
        params.put("token", user.Token);
        params.put("device_id", user.getDeviceId());
        params.put("package", FNUtils.getPackageName());
        params.put("version", FNUtils.getAppVersionName());
        params.put("platform", "android");
        return params;
    }

    private static String post(String url, Map<String, String> params, int timeoutSeconds) throws IOException {
        Map<String, String> all = createBaseParaMap();
        // putAll runs last, so a caller's key overrides a common one with the same name. Null
        // params means only the common ones are sent.
        if (params != null) all.putAll(params);
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : all.entrySet()) {
            form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        // callTimeout limits the whole call, including reading the body, on top of the 10 s
        // connect and read timeouts.
        OkHttpClient http = client.newBuilder().callTimeout(timeoutSeconds, TimeUnit.SECONDS).build();
        try (Response response = http.newCall(request).execute()) {
            // The body is read before the status is checked, so the error text carries the
            // server's answer. A non-2xx status fails even when its body is JSON.
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " " + body);
            return body;
        }
    }

    private static String cgi(String path) {
        return FNUtils.getApplicationMetaData(MetaDataConstants.FN_CGI_PREFIX) + path;
    }

    private static void ui(Runnable runnable) {
        FNContext.getInstance().getUiThreadHandler().post(runnable);
    }

    /** Body of a request as JSON; {"ret": -1, "msg": error} when it failed or is not JSON. */
    private interface JsonResult {
        void onResult(JSONObject json);
    }

    private static void request(String url, Map<String, String> params, JsonResult result) {
        executor.execute(() -> {
            JSONObject json;
            try {
                // This path always uses a 10 s call timeout.
                json = new JSONObject(post(url, params, 10));
            } catch (IOException | JSONException e) {
                FNLog.e(TAG, "request " + url, e);
                json = new JSONObject();
                try {
                    // The message is the fixed network-failure text that callers see. put cannot
                    // fail for these values, but JSONException is a checked exception.
                    json.put("ret", -1).put("msg", "网络请求失败");
                } catch (JSONException ignored) {
                }
            }
            // json is assigned in both branches, so it is copied into a final local that the
            // lambda can capture.
            JSONObject answer = json;
            ui(() -> result.onResult(answer));
        });
    }

    public static void addToQueue(SendHttpRequestMission mission) {
        executor.execute(() -> {
            Map<String, String> params = new HashMap<>();
            // onPrepareParam runs on the pool thread, not on the caller's thread.
            mission.onPrepareParam(params);
            boolean success;
            String content;
            try {
                content = post(cgi(mission.cgiPath), params, mission.timeoutSeconds);
                success = true;
            } catch (IOException e) {
                FNLog.e(TAG, "addToQueue " + mission.cgiPath, e);
                content = String.valueOf(e.getMessage());
                success = false;
            }
            // A pay-limit refusal (-20004 to -20000) goes to the anti-addiction handler first.
            int ret = success ? retOf(content) : 0;
            boolean done = success;
            String body = content;
            if (ret <= -20000 && ret >= -20004 && FNLoginManager.antiAddiction != null) {
                ui(() -> FNLoginManager.antiAddiction.onPayLimit(ret, () -> mission.onResult(done, body)));
                return;
            }
            ui(() -> mission.onResult(done, body));
        });
    }

    private static int retOf(String body) {
        try {
            // optInt returns 0 when "ret" is absent.
            return new JSONObject(body).optInt("ret");
        } catch (JSONException e) {
            return 0;
        }
    }

    public static void addMission(String url, Map<String, String> params, IMissionCallback callback) {
        request(url, params, json -> {
            // A missing ret counts as -1, so success needs an explicit 0. data can be null on
            // success.
            int ret = json.optInt("ret", -1);
            if (ret == 0) {
                callback.onSuccess(json.optString("msg"), json.optJSONObject("data"));
            } else {
                callback.onFail(ret, json.optString("msg"));
            }
        });
    }

    /**
     * The body is passed on unparsed and its ret is not checked. Only an IOException reaches
     * onError, always with code -1.
     */
    public static void addMission(String url, Map<String, String> params, IFNSysCallback<String> callback) {
        executor.execute(() -> {
            try {
                String body = post(url, params, 10);
                ui(() -> callback.onSuccess(body));
            } catch (IOException e) {
                ui(() -> callback.onError(-1, String.valueOf(e.getMessage())));
            }
        });
    }

    private static void login(String path, int loginType, Map<String, String> params, FNLoginHandler handler) {
        // The caller's map is copied so it is left unchanged, and login_type overrides any value
        // the caller gave.
        Map<String, String> all = new HashMap<>(params);
        all.put("login_type", String.valueOf(loginType));
        request(cgi(path), all, json -> {
            int ret = json.optInt("ret", -1);
            JSONObject data = json.optJSONObject("data");
            if (ret == 0 && data != null) {
                FNUserinfo.getInstance().setLoginData(loginType, data);
                // For type 4, the refresh token is kept in preferences under loginTelToken.
                if (loginType == 4 && data.has("refresh_token")) {
                    SharedPreUtil.putString(null, "loginTelToken", data.optString("refresh_token"));
                }
                if (FNLoginManager.antiAddiction != null) {
                    // fcm_ttl is -1 when the server sends none.
                    FNLoginManager.antiAddiction.setAddictionData(data.optInt("fcm_ttl", -1), data.optBoolean("need_realname"));
                }
            }
            // A ret 0 with no data is reported as -1, so the handler never sees success without
            // stored login data.
            handler.onLoginResult(ret == 0 && data == null ? -1 : ret, json.optString("msg"));
        });
    }

    public static void addLoginMission(int loginType, Map<String, String> params, FNLoginHandler handler) {
        login("/app/v1/login", loginType, params, handler);
    }

    /** Registers an account ({userid, code}); the new account is then logged in. */
    public static void addRegisterMission(Map<String, String> params, FNLoginHandler handler) {
        // Type 11 sends the register answer through the same storage as a login.
        login("/app/v1/register", 11, params, handler);
    }

    public static void addBindMission(int loginType, Map<String, String> params, FNLoginHandler handler) {
        Map<String, String> all = new HashMap<>(params);
        all.put("login_type", String.valueOf(loginType));
        request(cgi("/app/v1/bind"), all, json -> handler.onLoginResult(json.optInt("ret", -1), json.optString("msg")));
    }

    public static void getVerifyCodeMission(JSONObject params, FNLoginHandler handler) {
        Map<String, String> map = new HashMap<>();
        // Every value becomes text through optString, so 123 is sent as "123".
        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, params.optString(key));
        }
        request(cgi("/app/v1/send_code"), map, json -> handler.onLoginResult(json.optInt("ret", -1), json.optString("msg")));
    }

    /**
     * The game's settings from the server: login types, bind and QQ group settings, the terms
     * checkbox default. Then the providers hear onAccountRequestFinished.
     */
    public static void addQueryAccountInfoMission(FNRequestFinishedListener listener) {
        // With null params, only the common parameters are sent.
        request(cgi("/app/v1/init"), null, json -> {
            JSONObject data = json.optJSONObject("data");
            boolean ok = json.optInt("ret", -1) == 0 && data != null;
            if (ok) {
                JSONArray types = data.optJSONArray("login_type_list");
                // Each successful init replaces the list, and a missing list gives an empty one. A
                // failed init leaves every earlier GameConf value as it was.
                GameConf.loginTypeList = new ArrayList<>();
                for (int i = 0; types != null && i < types.length(); i++) {
                    GameConf.loginTypeList.add(types.optInt(i));
                }
                GameConf.isCloseBind = data.optBoolean("is_close_bind");
                GameConf.qqGroupUrl = data.optString("qq_group_url");
                FNContext.isCheckPrivacy = data.optBoolean("is_check_privacy");
                FNUserinfo.getInstance().IsNewDevice = data.optBoolean("is_new_device");
                FNContext.getInstance().setServerInfo(data.optString("push_info"), data.optString("ad_source_name"));
                FNLifecycleBroadcast.getInstance().onAccountRequestFinished();
            }
            // The listener hears both outcomes, while the providers hear only success.
            if (listener != null) listener.onRequestFinished(ok);
        });
    }

    public static void addDelAccountMission(Map<String, String> params, IFNHandler handler) {
        request(cgi("/box/app/acc/del_acc"), params, json -> {
            if (json.optInt("ret", -1) == 0) {
                handler.onSuccess(json);
            } else {
                handler.onFail(json.optInt("ret", -1), json.optString("msg"), json);
            }
        });
    }

    public static void addPayFailReportMission(int code, String msg) {
        Map<String, String> params = new HashMap<>();
        params.put("code", String.valueOf(code));
        params.put("msg", msg);
        // The outcome is only logged.
        request(cgi("/app/v1/pay_fail_report"), params, json -> FNLog.d(TAG, "pay fail reported: " + json));
    }

    public static void addCheckForceUpdateMission(FNResponseHandler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("version_code", String.valueOf(FNUtils.getAppVersionCode()));
        respond(cgi("/app/v1/check_update"), params, handler);
    }

    public static void addMsgCheckMission(String scene, String content, FNResponseHandler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("scene", scene);
        params.put("content", content);
        respond(cgi("/app/v1/msg_check"), params, handler);
    }

    /**
     * A JSONException thrown by the handler is caught and logged on the UI thread. Any other
     * exception from it is not caught.
     */
    private static void respond(String url, Map<String, String> params, FNResponseHandler handler) {
        executor.execute(() -> {
            boolean success;
            String body;
            try {
                body = post(url, params, 10);
                success = true;
            } catch (IOException e) {
                body = String.valueOf(e.getMessage());
                success = false;
            }
            boolean ok = success;
            String text = body;
            ui(() -> {
                try {
                    handler.onResponse(ok, text);
                } catch (JSONException e) {
                    FNLog.e(TAG, "bad response from " + url, e);
                }
            });
        });
    }

    /** The ad placements of a type: placement name to placement id. */
    public static void getPlacementIdMission(String adType, FNReplaceResult result) {
        Map<String, String> params = new HashMap<>();
        params.put("ad_type", adType);
        request(cgi("/app/v1/ad/placements"), params, json -> {
            Map<String, String> placements = new LinkedHashMap<>();
            JSONObject data = json.optJSONObject("data");
            // A null data, which includes every failure, gives an empty map. LinkedHashMap keeps
            // the order in which data's keys come out.
            for (Iterator<String> it = data == null ? null : data.keys(); it != null && it.hasNext(); ) {
                String key = it.next();
                placements.put(key, data.optString(key));
            }
            result.onResponse(placements);
        });
    }

    /** Fire-and-forget report of an event to the server. */
    public static void addReportMission(String path, Map<String, String> params) {
        // Only the ret value is logged.
        request(cgi(path), params, json -> FNLog.d(TAG, path + " reported: " + json.optInt("ret", -1)));
    }
}
