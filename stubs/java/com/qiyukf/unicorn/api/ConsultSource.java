/*
 * Stand-in for the QiYu customer service SDK: not the vendor's SDK. Written from the project's calls
 * (QiYuKfApi).
 */
package com.qiyukf.unicorn.api;

/**
 * Where a chat was opened from: page URL, page title and a custom text.
 */
public class ConsultSource {
    public String sourceUrl;
    public String sourceTitle;
    public String custom;

    public ConsultSource(String sourceUrl, String sourceTitle, String custom) {
        this.sourceUrl = sourceUrl;
        this.sourceTitle = sourceTitle;
        this.custom = custom;
    }
}
