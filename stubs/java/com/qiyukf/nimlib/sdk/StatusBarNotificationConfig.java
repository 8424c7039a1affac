/*
 * Stand-in for the QiYu customer service SDK: not the vendor's SDK. Written from the project's calls
 * (QiYuKfApi).
 */
package com.qiyukf.nimlib.sdk;

/**
 * Status bar notification settings; the stand-in posts no notifications, so it has none.
 */
public class StatusBarNotificationConfig {
}
