package com.alipay.mobilesdk.sportscore.biz.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/**
 * ContentProvider base for providers that serve preferences through call(): the table
 * operations have no data behind them.
 */
public abstract class BaseSPProvider extends ContentProvider {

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
