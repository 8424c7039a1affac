/*
 * Static helpers for account maintenance requests: each one builds an endpoint URL from the
 * FN_CGI_PREFIX application metadata plus a fixed path, submits it through FNMissions.addMission,
 * and relays the outcome to the caller's IMissionCallback. Most methods pass the result straight
 * through, but requestBindTel takes the raw response string and parses it itself. It reshapes a
 * successful reply into a small JSON object holding openId and maskedToken. The maskedToken it
 * returns has the same name as the parameter that requestUpdateTel and requestUpdatePwd send. No
 * state is shared, so calls are independent.
 */
package com.fensatec.game.sdk.account.help;

import android.text.TextUtils;

import com.fensatec.callback.IFNSysCallback;
import com.fensatec.callback.IMissionCallback;
import com.fensatec.missions.FNMissions;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountHelp {

    /**
     * 获取手机号脱敏
     */
    public static void requestMaskedTel(Map<String, String> requestParam, IMissionCallback subcallback){
        // The URL is the metadata prefix followed directly by the path, so the prefix must not end
        // with a slash.
        String url = FNUtils.getApplicationMetaData("FN_CGI_PREFIX")+"/box/app/acc/masked_tel";
        // requestParam is forwarded unchanged, and subcallback is dereferenced in both branches,
        // so it must be non-null.
        FNMissions.addMission(url, requestParam, new IMissionCallback() {
            @Override
            public void onSuccess(String content, JSONObject jsonObj) {
                subcallback.onSuccess(content, jsonObj);
            }

            @Override
            public void onFail(int resultCode, String reason) {
                subcallback.onFail(resultCode, reason);
            }
        });
    }

    /**
     * 校验手机号是否与所绑定的账号的手机号一致
     */
    public static void requestCheckMaskedTel(Map<String, String> requestParam, IMissionCallback subcallback){
        String url = FNUtils.getApplicationMetaData("FN_CGI_PREFIX")+"/box/app/acc/check_masked_tel";
        FNMissions.addMission(url, requestParam, new IMissionCallback() {
            @Override
            public void onSuccess(String content, JSONObject jsonObj) {
                subcallback.onSuccess(content, jsonObj);
            }

            @Override
            public void onFail(int resultCode, String reason) {
                subcallback.onFail(resultCode, reason);
            }
        });
    }

    /**
     * 其他账号 绑定手机号
     * @param code 短信验证码
     * @param subcallback 结果
     */
    public static void requestBindTel(String code, final IMissionCallback subcallback){
        String url = FNUtils.getApplicationMetaData("FN_CGI_PREFIX")+"/box/account/bind";

        HashMap<String, String> requestParam = new HashMap<>();
        // String.valueOf(4) sends the string "4", the same number PhoneLogin uses as its phone
        // login_type.
        requestParam.put("login_type", String.valueOf(4));
        requestParam.put("code", code);
        FNMissions.addMission(url, requestParam, new IFNSysCallback<String>() {
            @Override
            public void onSuccess(String result) {
                String errMsg = "请求错误";
                int resultCode = -1;
                // Example: {"ret":0,"msg":"ok","data":"u1","maskedToken":"t"} yields
                // onSuccess("ok", {openId:"u1", maskedToken:"t"}); maskedToken is read from the
                // top level, not from inside data.
                try {
                    JSONObject json = new JSONObject(result);
                    resultCode = json.optInt("ret", -1);
                    errMsg = json.optString("msg", "请求错误");
                    if(resultCode == 0){
                        String userId = json.optString("data", "");
                        //后端返回  脱敏唯一标识
                        String maskedToken = json.optString("maskedToken", "");
                        JSONObject data = new JSONObject();
                        data.put("openId", userId);
                        data.put("maskedToken", maskedToken);
                        subcallback.onSuccess(errMsg, data);
                        // The return stops a successful reply from falling through to the error
                        // path below.
                        return;
                    }
                } catch (JSONException e) {
                    // On unparseable text, including an empty string, resultCode stays -1 and
                    // errMsg keeps its default.
                    e.printStackTrace();
                }
                // Errors carry the whole raw body when there is one, not the parsed msg; for
                // {"ret":3,"msg":"x"} the caller gets onFail(3, the full JSON text).
                if(TextUtils.isEmpty(result)){
                    // This calls the anonymous callback's own onError, which forwards to
                    // subcallback.onFail.
                    onError(resultCode, errMsg);
                } else {
                    onError(resultCode, result);
                }
            }

            @Override
            public void onError(int resultCode, String reason) {
                subcallback.onFail(resultCode, reason);
            }
        });
    }

    /**
     * 更新手机号
     * @param tel 新手机号
     * @param code 短信验证码
     * @param maskedToken 脱敏唯一标识
     * @param subcallback 结果
     */
    public static void requestUpdateTel(String tel, String code, String maskedToken, final IMissionCallback subcallback){
        String url = FNUtils.getApplicationMetaData("FN_CGI_PREFIX")+"/box/app/acc/update_tel";
        HashMap<String, String> requestParam = new HashMap<>();
        requestParam.put("updateType", "2");//修改手机号：2
        requestParam.put("tel", tel);
        requestParam.put("code", code);
        requestParam.put("maskedToken", maskedToken);
        FNMissions.addMission(url, requestParam, new IMissionCallback() {
            @Override
            public void onSuccess(String content, JSONObject jsonObj) {
                subcallback.onSuccess(content, jsonObj);
            }

            @Override
            public void onFail(int resultCode, String reason) {
                subcallback.onFail(resultCode, reason);
            }
        });
    }

    /**
     * 忘记密码
     */
    public static void requestUpdatePwd(String newPassword, String maskedToken, final IMissionCallback subcallback){
        // This overload delegates with a null userid, so the account used is always the current
        // user's Openid.
        requestUpdatePwd(null, newPassword, maskedToken, subcallback);
    }
    public static void requestUpdatePwd(String userid, String newPassword, String maskedToken, final IMissionCallback subcallback){
        //未传 userid 时使用当前用户的 openId
        if(TextUtils.isEmpty(userid)){
            userid = FNUserinfo.getInstance().Openid;
        }

        String url = FNUtils.getApplicationMetaData("FN_CGI_PREFIX")+"/box/app/acc/update_pwd";
        HashMap<String, String> requestParam = new HashMap<>();
        requestParam.put("userid", userid);
        requestParam.put("newPassword", newPassword);
        requestParam.put("maskedToken", maskedToken);
        FNMissions.addMission(url, requestParam, new IMissionCallback() {
            @Override
            public void onSuccess(String content, JSONObject jsonObj) {
                subcallback.onSuccess(content, jsonObj);
            }

            @Override
            public void onFail(int resultCode, String reason) {
                subcallback.onFail(resultCode, reason);
            }
        });
    }

    /**
     * 注销账号
     */
    public static void requestDelAccount(final IMissionCallback subcallback) {
        String url = FNUtils.getApplicationMetaData("FN_CGI_PREFIX")+"/box/app/acc/del_acc";
        // Null is passed as the parameter map, so this request carries no fields of its own.
        FNMissions.addMission(url, null, new IMissionCallback() {
            @Override
            public void onSuccess(String content, JSONObject jsonObj) {
                subcallback.onSuccess(content, jsonObj);
            }

            @Override
            public void onFail(int resultCode, String reason) {
                subcallback.onFail(resultCode, reason);
            }
        });
    }
}
