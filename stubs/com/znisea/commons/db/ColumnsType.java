// Replacement for the maker's commons library (com.znisea.commons), written from its callers.
package com.znisea.commons.db;

import android.net.Uri;

public abstract class ColumnsType<T> {

    protected abstract String getTable();

    protected abstract String getType();

    protected abstract Uri getContentUri();
}
