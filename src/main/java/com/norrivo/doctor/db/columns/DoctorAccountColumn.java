/*
 * Binds DoctorAccount to the table named account for the ColumnsType base class, supplying its
 * table name, MIME type and content URI.
 */
package com.norrivo.doctor.db.columns;

import android.net.Uri;
import android.provider.BaseColumns;

import com.norrivo.doctor.db.AidingContentProvider;
import com.norrivo.doctor.entity.DoctorAccount;
import com.znisea.commons.db.ColumnsType;

/**
 * 医生账户数据表
 */
public class DoctorAccountColumn extends ColumnsType<DoctorAccount> implements BaseColumns{

    /**
     * The table name also ends both the MIME type and the content URI below, so renaming it
     * changes all three together.
     */
    public static final String TABLE_DOCTOR_ACCOUNT = "account";
    private static final String CONTENT_TYPE = AidingContentProvider.BASE_TYPE + TABLE_DOCTOR_ACCOUNT;
    private static final Uri CONTENT_URI = Uri.parse(AidingContentProvider.BASE_URI + TABLE_DOCTOR_ACCOUNT);

    @Override
    protected String getTable() {
        return TABLE_DOCTOR_ACCOUNT;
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
