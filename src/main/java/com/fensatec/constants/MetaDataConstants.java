/*
 * Holds the key names under which the SDK reads application meta-data values: debug mode, channel
 * IDs, the CGI address prefix, the launch activity, game platform, app ID and version, TapTap
 * client credentials, auto-login, and switches for float-window features and callback tips. Each
 * constant's value is identical to its own name, so the constant and the key spelled in the
 * manifest meta-data match one to one. RecordHelp reads FN_CGI_PREFIX and FN_APP_ID through
 * FNUtils.getApplicationMetaData to build its request URL and body.
 */
package com.fensatec.constants;

/**
 * FNApplication meta常量属性名称
 */
public class MetaDataConstants {
    /**
     * debug模式
     */
    public static final String FN_DEBUG = "FN_DEBUG";

    /**
     * 渠道主id
     */
    public static final String FN_CHANNEL_ID = "FN_CHANNEL_ID";

    /**
     * cgi地址前缀
     */
    public static final String FN_CGI_PREFIX = "FN_CGI_PREFIX";

    /**
     * 启动页 Activity 完整类名
     */
    public static final String FN_MAIN_ACTIVITY = "FN_MAIN_ACTIVITY";

    /**
     * 游戏平台
     */
    public static final String FN_GAME_PLATFORM = "FN_GAME_PLATFORM";

    /**
     * 快应用key
     */
    public static final String FN_QUICK_KEY = "FN_QUICK_KEY";

    /**
     * 游戏 appId
     */
    public static final String FN_APP_ID = "FN_APP_ID";

    /**
     * 游戏版本号
     */
    public static final String FN_VERSION = "FN_VERSION";

    /**
     * 渠道子id
     */
    public static final String FN_SUB_CHANNEL_ID = "FN_SUB_CHANNEL_ID";

    /**
     * TapTap客户端 token
     */
    public static final String FN_TAPTAP_CLIENT_TOKEN = "FN_TAPTAP_CLIENT_TOKEN";

    /**
     * TapTap客户端 ID
     */
    public static final String FN_TAPTAP_CLIENT_ID = "FN_TAPTAP_CLIENT_ID";

    /**
     * 是否启用自动登录
     */
    public static final String FN_AUTO_LOGIN = "FN_AUTO_LOGIN";

    /**
     * 悬浮窗是否启用绑定功能
     */
    public static final String FN_FLOAT_WINDOW_BIND_CONTROL = "FN_FLOAT_WINDOW_BIND_CONTROL";

    /**
     * 悬浮窗是否启用注销帐号功能
     */
    public static final String FN_FLOAT_WINDOW_DEL_ACCOUNT_CONTROL = "FN_FLOAT_WINDOW_DEL_ACCOUNT_CONTROL";

    /**
     * 悬浮窗是否启用关注功能
     */
    public static final String FN_FLOAT_WINDOW_FOLLOW_CONTROL = "FN_FLOAT_WINDOW_FOLLOW_CONTROL";

    /**
     * 是否显示支付回调提示
     */
    public static final String FN_PAY_CALLBACK_TIPS_CONTROL = "FN_PAY_CALLBACK_TIPS_CONTROL";

    /**
     * 是否显示登录回调提示
     */
    public static final String FN_LOGIN_CALLBACK_TIPS_CONTROL = "FN_LOGIN_CALLBACK_TIPS_CONTROL";

    /**
     * 联系客服 游戏类型
     */
    public static final String FN_CUSTOMER_HELP_GAME_CODE = "FN_CUSTOMER_HELP_GAME_CODE";

    /**
     * 联系客服 游戏平台
     */
    public static final String FN_CUSTOMER_HELP_GAME_PLATFORM = "FN_CUSTOMER_HELP_GAME_PLATFORM";

    /**
     * 联系客服 版本
     */
    public static final String FN_CUSTOMER_HELP_SDK_VERSION = "FN_CUSTOMER_HELP_SDK_VERSION";

    /**
     * 联系客服 渠道
     */
    public static final String FN_CUSTOMER_HELP_SDK_EDITION = "FN_CUSTOMER_HELP_SDK_EDITION";
    /**
     * Key for the customer-help request link, grouped with the other FN_CUSTOMER_HELP keys that
     * configure contacting customer support; as with every key here, the value equals the
     * constant's name.
     */
    public static final String FN_CUSTOMER_HELP_REQUEST_LINK = "FN_CUSTOMER_HELP_REQUEST_LINK";
}
