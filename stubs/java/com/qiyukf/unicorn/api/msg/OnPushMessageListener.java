/*
 * Stand-in for the QiYu customer service SDK: not the vendor's SDK. Written from the project's calls
 * (QiYuKfApi).
 */
package com.qiyukf.unicorn.api.msg;

import com.qiyukf.nimlib.sdk.msg.model.IMMessage;

/**
 * Hears messages pushed by the service.
 */
public interface OnPushMessageListener {
    void onReceive(IMMessage message, PushMessageExtension extension);
}
