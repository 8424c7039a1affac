/*
 * Stand-in for the QiYu customer service SDK: not the vendor's SDK. Written from the project's calls
 * (QiYuKfApi).
 */
package com.qiyukf.unicorn.api;

/**
 * The user shown to the service: id, auth token and the profile JSON array text.
 */
public class YSFUserInfo {
    public String userId;
    public String authToken;
    public String data;
}
