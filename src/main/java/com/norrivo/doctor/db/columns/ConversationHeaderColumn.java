/*
 * Binds the ConversationHeader entity to the conversation_header table for the ColumnsType base
 * class. It supplies the table name, a MIME type and a content URI; the last two are built by
 * appending the table name to the AidingContentProvider base prefixes.
 */
package com.norrivo.doctor.db.columns;

import android.net.Uri;
import android.provider.BaseColumns;

import com.norrivo.doctor.db.AidingContentProvider;
import com.norrivo.doctor.entity.ConversationHeader;
import com.znisea.commons.db.ColumnsType;

/**
 * 会话列表构
 */
public class ConversationHeaderColumn extends ColumnsType<ConversationHeader> implements BaseColumns {

    public static final String TABLE_CONVERSATION_HEADER = "conversation_header";
    /**
     * Column in conversation_header that holds the patient id.
     */
    public static final String COLUMN_PATIENTID          = "patientId";

    private static final String CONTENT_TYPE = AidingContentProvider.BASE_TYPE + TABLE_CONVERSATION_HEADER;
    private static final Uri CONTENT_URI = Uri.parse(AidingContentProvider.BASE_URI + TABLE_CONVERSATION_HEADER);

    @Override
    protected String getTable() {
        return TABLE_CONVERSATION_HEADER;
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
