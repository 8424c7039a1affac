/*
 * Stand-in for the QiYu customer service SDK: not the vendor's SDK. Written from the project's calls
 * (QiYuKfApi).
 */
package com.qiyukf.unicorn.api.msg;

/**
 * Extra data of a pushed message (type only).
 */
public interface PushMessageExtension {
}
