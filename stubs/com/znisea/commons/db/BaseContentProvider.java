// Replacement for the maker's commons library (com.znisea.commons), written from its callers.
package com.znisea.commons.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public abstract class BaseContentProvider extends ContentProvider {
    protected SQLiteDatabase db;
    private final UriMatcher uriMatcher;

    public BaseContentProvider(UriMatcher uriMatcher) {
        this.uriMatcher = uriMatcher;
    }

    protected abstract ColumnsType<?> createColumnsType(int typeCode);

    protected abstract void addColumnsType(UriMatcher uriMatcher);

    @Override
    public boolean onCreate() {
        addColumnsType(uriMatcher);
        return true;
    }

    private String table(Uri uri) {
        return createColumnsType(uriMatcher.match(uri)).getTable();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return createColumnsType(uriMatcher.match(uri)).getType();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }
}
