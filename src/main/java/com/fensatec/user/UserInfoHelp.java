/*
 * Keeps the saved accounts as one JSON array string in the preferences and rewrites the whole
 * array on every change. Each write method reads the list, changes it in memory and then calls
 * save, so the order of entries is always the stored order.
 */
package com.fensatec.user;

import com.fensatec.bean.AccountLoginInfo;
import com.fensatec.common.data.SharedPreUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts that logged in on this device, newest first, kept in the preferences.
 */
public class UserInfoHelp {
    private static final String KEY = "accountLoginInfoList";
    private static final UserInfoHelp INSTANCE = new UserInfoHelp();

    public static UserInfoHelp getInstance() {
        return INSTANCE;
    }

    public List<AccountLoginInfo> getAccountLoginInfoList() {
        List<AccountLoginInfo> list = new ArrayList<>();
        try {
            // A missing key reads as an empty array. If an entry lacks name or pwd, getString
            // throws and the loop stops, so only the entries before it are returned.
            JSONArray array = new JSONArray(SharedPreUtil.getString(null, KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                AccountLoginInfo info = new AccountLoginInfo();
                info.accountName = item.getString("name");
                info.accountPwd = item.getString("pwd");
                info.loginTime = item.optLong("time");
                list.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void addAccountLoginInfo(String name, String pwd, long timeMillis) {
        List<AccountLoginInfo> list = getAccountLoginInfoList();
        // Any earlier entry with the same name is removed before the new one goes to the front, so
        // each name appears once; for example, saving b into [a, b, c] gives [b, a, c].
        list.removeIf(info -> info.accountName.equals(name));
        AccountLoginInfo info = new AccountLoginInfo();
        info.accountName = name;
        info.accountPwd = pwd;
        info.loginTime = timeMillis;
        list.add(0, info);
        save(list);
    }

    /** A saved account keeps its place and takes the new password. */
    public void updateAccountPwd(String accountName, String pwd) {
        List<AccountLoginInfo> list = getAccountLoginInfoList();
        for (AccountLoginInfo info : list) {
            // Names must match exactly, including case; an unknown name changes nothing, but the
            // list is still saved.
            if (info.accountName.equals(accountName)) info.accountPwd = pwd;
        }
        save(list);
    }

    public void deleteAccountLoginInfo(String accountName) {
        List<AccountLoginInfo> list = getAccountLoginInfoList();
        list.removeIf(info -> info.accountName.equals(accountName));
        save(list);
    }

    private void save(List<AccountLoginInfo> list) {
        JSONArray array = new JSONArray();
        try {
            for (AccountLoginInfo info : list) {
                array.put(new JSONObject().put("name", info.accountName).put("pwd", info.accountPwd).put("time", info.loginTime));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreUtil.putString(null, KEY, array.toString());
    }
}
