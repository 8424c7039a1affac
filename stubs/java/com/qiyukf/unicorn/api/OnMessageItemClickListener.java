/*
 * Stand-in for the QiYu customer service SDK: not the vendor's SDK. Written from the project's calls
 * (QiYuKfApi).
 */
package com.qiyukf.unicorn.api;

import android.content.Context;

/**
 * Hears clicks on links inside chat messages.
 */
public interface OnMessageItemClickListener {
    void onURLClicked(Context context, String url);
}
