package com.fensatec.libqiyukf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fensatec.common.log.FNLog;
import com.qiyukf.unicorn.api.UnicornImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Image loader handed to the customer-service SDK. Decodes local files and http(s) images with
 * BitmapFactory, scaled down to about the requested size.
 */
public class GlideImageLoader implements UnicornImageLoader {
    private static final String TAG = "GlideImageLoader";

    /**
     * The context is not needed: images are read from files and URLs directly.
     */
    public GlideImageLoader(Context context) {
    }

    /**
     * Blocking. Returns null when the image cannot be read.
     */
    @Override
    public Bitmap loadImageSync(String uri, int width, int height) {
        try {
            byte[] data;
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // The whole response body is held in memory, using URL.openStream with default
                // connection settings.
                data = readAll(new URL(uri).openStream());
            } else {
                String path = uri.startsWith("file://") ? uri.substring("file://".length()) : uri;
                data = readAll(new FileInputStream(path));
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The bounds-only pass returns no bitmap but fills outWidth and outHeight. For
            // undecodable data these are -1, sampleSize returns 1, and the second decode returns
            // null.
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Throwable e) {
            FNLog.w(TAG, "loadImageSync failed uri:" + uri + " " + e);
            return null;
        }
    }

    /**
     * Largest power of two that keeps both sides at least the requested size. A size of 0 or
     * less means no limit.
     */
    private static int sampleSize(int outWidth, int outHeight, int width, int height) {
        int sample = 1;
        if (width <= 0 || height <= 0) {
            return sample;
        }
        // Example: a 4000x3000 source with a 500x500 request gives sample 2 (2000x1500 fits), then
        // 4 (1000x750 fits), then stops at 8 because 375 < 500. The result is sample 4.
        while (outWidth / (sample * 2) >= width && outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // Try-with-resources closes the stream even when a read throws.
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
