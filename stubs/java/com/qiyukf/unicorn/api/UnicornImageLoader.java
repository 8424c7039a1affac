/*
 * Stand-in for the QiYu customer service SDK: not the vendor's SDK. Written from the project's calls
 * (QiYuKfApi).
 */
package com.qiyukf.unicorn.api;

import android.graphics.Bitmap;

/**
 * Image loading supplied by the app.
 */
public interface UnicornImageLoader {
    Bitmap loadImageSync(String uri, int width, int height);
}
