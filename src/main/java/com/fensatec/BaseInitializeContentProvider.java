/*
 * onCreate takes the provider's own context and records it as the application context in
 * FNContext. Every data method returns null or 0 whatever the URI.
 */
package com.fensatec;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * A content provider that only registers its module with the SDK: Android creates it before
 * Application.onCreate. It serves no data.
 */
public class BaseInitializeContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // When getContext returns null, FNContext is left unchanged.
        if (getContext() != null) {
            FNContext.getInstance().setApplicationContext(getContext());
        }
        // Returning true reports a successful load to Android.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
