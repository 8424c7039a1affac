/*
 * Stand-in for the QiYu customer service SDK: not the vendor's SDK. Written from the project's calls
 * (QiYuKfApi).
 */
package com.qiyukf.nimlib.sdk.msg.model;

/**
 * A chat message (type only).
 */
public interface IMMessage {
}
