/*
 * Login and binding channel built on WeixinApi authorisation. Both Login and Bind start the auth
 * flow and put the returned code into a map under "auth_code". Login submits that map with
 * FNMissions.addLoginMission and Bind with addBindMission, both using type 2. A result code of 0
 * becomes onSuccess(null), and any other code becomes onFailed with the code as a string. Auth
 * cancel and auth error are relayed unchanged. A null notifier is tolerated at every callback. The
 * class holds no fields, so getNewInstance can return a fresh object that behaves the same as the
 * shared one.
 */
package com.fensatec.game.sdk.account.login;

import android.util.Log;

import com.fensatec.callback.IFNCallback;
import com.fensatec.login.IFNChannelLogin;
import com.fensatec.missions.FNLoginHandler;
import com.fensatec.missions.FNMissions;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.third.weixin.WeixinApi;

import java.util.HashMap;
import java.util.Map;

public class WeixinLogin implements IFNChannelLogin {

    private static final String TAG = "WeixinLogin";

    private static class SingletonHolder{
        private static final WeixinLogin INSTANCE = new WeixinLogin();
    }

    public static WeixinLogin getInstance() {
        return WeixinLogin.SingletonHolder.INSTANCE;
    }

    private WeixinLogin(){}

    @Override
    public IFNChannelLogin getNewInstance() {
        // Unlike the other channels, this creates a new object rather than returning the
        // singleton.
        return new WeixinLogin();
    }

    @Override
    public void Login(FNLoginNotifier loginNotifier) {
        Log.d(TAG, "Login");
        // loginNotifier is captured by every nested callback, so the result arrives asynchronously
        // through that same reference.
        WeixinApi.getInstance().startAuth(new IFNCallback<String>() {
            @Override
            public void onSuccess(String authCode) {
                Log.d(TAG, "onSuccess:" + authCode);
                Map<String, String> extend = new HashMap<>();
                extend.put("auth_code", authCode);

                // Type 2 is the same value Bind passes to addBindMission, so both paths identify
                // the same channel.
                FNMissions.addLoginMission(2, extend, new FNLoginHandler() {
                    @Override
                    public void onLoginResult(int resultCode, String message) {
                        Log.d("FNLoginCallback", "onLoginResult:" + resultCode + "," + message);
                        // The null check sits inside the result callback, so the mission still
                        // runs even when nobody listens.
                        if (loginNotifier == null) {
                            return;
                        }
                        if (resultCode == 0) {
                            // Success passes null, so the listener receives no FNLoginUserinfo
                            // from this channel.
                            loginNotifier.onSuccess(null);
                        } else {
                            // The numeric code becomes a string, for example 3 becomes "3".
                            loginNotifier.onFailed(String.valueOf(resultCode), message);
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "onCancel");
                if (loginNotifier != null){
                    loginNotifier.onCancel();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d(TAG, "onError:" + errorCode + "," + message);
                if (loginNotifier != null){
                    // Auth errors follow the same conversion, for example -1 becomes "-1".
                    loginNotifier.onFailed(String.valueOf(errorCode), message);
                }
            }
        });
    }

    @Override
    public void Bind(FNLoginNotifier loginNotifier) {
        Log.d(TAG, "Bind");
        WeixinApi.getInstance().startAuth(new IFNCallback<String>() {
            @Override
            public void onSuccess(String authCode) {
                Log.d(TAG, "onSuccess:" + authCode);
                Map<String, String> extend = new HashMap<>();
                extend.put("auth_code", authCode);

                // Apart from calling addBindMission, this flow matches Login step for step.
                FNMissions.addBindMission(2, extend, new FNLoginHandler() {
                    @Override
                    public void onLoginResult(int resultCode, String message) {
                        Log.d("FNLoginCallback", "onLoginResult:" + resultCode + "," + message);
                        if (loginNotifier == null) {
                            return;
                        }
                        if (resultCode == 0) {
                            loginNotifier.onSuccess(null);
                        } else {
                            // Bind failures use the same string conversion of the result code as
                            // login failures.
                            loginNotifier.onFailed(String.valueOf(resultCode), message);
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "onCancel");
                if (loginNotifier != null) {
                    loginNotifier.onCancel();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d(TAG, "onError:" + errorCode + "," + message);
                if (loginNotifier != null) {
                    loginNotifier.onFailed(String.valueOf(errorCode), message);
                }
            }
        });
    }

    @Override
    public void clearCache() {
        // do nothing
    }
}
