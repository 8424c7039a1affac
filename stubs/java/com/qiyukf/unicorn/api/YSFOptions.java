/*
 * Stand-in for the QiYu customer service SDK: not the vendor's SDK. Written from the project's calls
 * (QiYuKfApi).
 */
package com.qiyukf.unicorn.api;

import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig;

/**
 * Options given to Unicorn.init.
 */
public class YSFOptions {
    public StatusBarNotificationConfig statusBarNotificationConfig;
    public boolean isDefaultLoadMsg;
    public OnMessageItemClickListener onMessageItemClickListener;
}
