/*
 * Holds the logged-in player and the game's current role for the whole SDK. setLoginData fills in
 * the player from the server's login data, and clear resets it. The role is static, and
 * setRoleinfo replaces it as a whole. The ids are also copied into the shared preferences under
 * fnUid, zoneId and roleId, and clear removes exactly those three keys.
 */
package com.fensatec.user;

import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.util.device_id.FNDeviceIdManager;

import org.json.JSONObject;

/**
 * The logged-in player as the server reported it, and the game's current role.
 */
public class FNUserinfo {
    private static final FNUserinfo INSTANCE = new FNUserinfo();
    private static FNRoleinfo roleinfo = new FNRoleinfo();

    public String FnUid = "";
    public String Openid = "";
    public String Token = "";
    public String Nick = "";
    public String Avatar = "";
    public int LoginType;
    public int fcmAge;
    public boolean IsNewDevice;
    /** Total paid, in cents. */
    public int pAmt;
    private int zoneRegion = -1;
    private String googleDMA = "";

    public static FNUserinfo getInstance() {
        return INSTANCE;
    }

    public static FNRoleinfo getRoleinfo() {
        return roleinfo;
    }

    /**
     * Keeps the role the game reported, also in the preferences that the link tasks read.
     */
    public static void setRoleinfo(FNRoleinfo role) {
        roleinfo = role;
        SharedPreUtil.putString(null, "zoneId", role.ZoneId);
        SharedPreUtil.putString(null, "roleId", role.RoleId);
    }

    /**
     * Keeps the data of a successful login answer.
     */
    public void setLoginData(int loginType, JSONObject data) {
        LoginType = loginType;
        FnUid = data.optString("fn_uid");
        Openid = data.optString("openid");
        Token = data.optString("token");
        Nick = data.optString("nick");
        Avatar = data.optString("avatar");
        // optInt and optString give 0 and "" for missing fields, so a partial answer leaves those
        // fields at their defaults instead of failing. zone_region alone defaults to -1, which
        // matches its value before login.
        fcmAge = data.optInt("age");
        pAmt = data.optInt("pay_amount");
        zoneRegion = data.optInt("zone_region", -1);
        googleDMA = data.optString("google_dma");
        SharedPreUtil.putString(null, "fnUid", FnUid);
    }

    /** Forgets the logged-in player and the role, also in the preferences. */
    public void clear() {
        FnUid = Openid = Token = Nick = Avatar = googleDMA = "";
        LoginType = fcmAge = pAmt = 0;
        zoneRegion = -1;
        // A new role object replaces the old one, so an FNRoleinfo returned earlier by getRoleinfo
        // is left unchanged.
        roleinfo = new FNRoleinfo();
        for (String key : new String[]{"fnUid", "zoneId", "roleId"}) SharedPreUtil.removeKey(null, key);
    }

    /**
     * Builds a new object holding only the uid, token and login type, so later changes here do not
     * reach it.
     */
    public FNLoginUserinfo getLoginUserInfo() {
        FNLoginUserinfo info = new FNLoginUserinfo();
        info.FnUid = FnUid;
        info.Token = Token;
        info.LoginType = LoginType;
        return info;
    }

    public String getDeviceId() {
        return FNDeviceIdManager.getInstance().getBestDeviceId();
    }

    /** The player's region from the server; -1 before login. */
    public int getZoneRegion() {
        return zoneRegion;
    }

    public String getGoogleDMA() {
        return googleDMA;
    }
}
