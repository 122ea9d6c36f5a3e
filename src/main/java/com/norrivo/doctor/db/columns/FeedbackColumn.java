/*
 * Binds Feedback to the feedback table for the ColumnsType base class, returning its table name,
 * MIME type and content URI, each computed once as a constant when the class loads.
 */
package com.norrivo.doctor.db.columns;

import android.net.Uri;
import android.provider.BaseColumns;

import com.norrivo.doctor.db.AidingContentProvider;
import com.norrivo.doctor.entity.Feedback;
import com.znisea.commons.db.ColumnsType;

public class FeedbackColumn extends ColumnsType<Feedback> implements BaseColumns{

    public static final String TABLE_FEED_BACK = "feedback";
    /**
     * Name of the reply-time column in the feedback table.
     */
    public static final String COLUMN_REPLY_TIME = "replytime";

    private static final String CONTENT_TYPE = AidingContentProvider.BASE_TYPE + TABLE_FEED_BACK;
    private static final Uri CONTENT_URI = Uri.parse(AidingContentProvider.BASE_URI + TABLE_FEED_BACK);

    @Override
    protected String getTable() {
        return TABLE_FEED_BACK;
    }

    @Override
    protected String getType() {
        return CONTENT_TYPE;
    }

    @Override
    protected Uri getContentUri() {
        return CONTENT_URI;
    }
}
