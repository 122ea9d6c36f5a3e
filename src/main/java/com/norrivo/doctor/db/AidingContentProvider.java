/*
 * Content provider over the local AidingDoctor.db database, covering the doctor-account,
 * conversation-header and feedback tables. addColumnsType registers each table path under the
 * authority with a numeric code. createColumnsType maps those same three codes to their column
 * descriptors and throws for any other code.
 */
package com.norrivo.doctor.db;

import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.norrivo.doctor.db.columns.ConversationHeaderColumn;
import com.norrivo.doctor.db.columns.DoctorAccountColumn;
import com.norrivo.doctor.db.columns.FeedbackColumn;
import com.znisea.commons.db.BaseContentProvider;
import com.znisea.commons.db.ColumnsType;

public class AidingContentProvider extends BaseContentProvider {
	public static final String BASE_TYPE = "vnd.android.cursor.dir/";

	public static String BASE_URI = "content://com.norrivo.doctor.provider/";
	private static String AUTHORITY = "com.norrivo.doctor.provider";

	private static final int DOCTOR_ACCOUNT = 1;
	private static final int CONVERSATION_HEADER = 2;
	private static final int FEEDBACK = 3;

	public AidingContentProvider() {
		// The matcher starts at NO_MATCH, so URIs outside the registered paths match to -1.
		super(new UriMatcher(UriMatcher.NO_MATCH));
	}

	@Override
	public boolean onCreate() {
		// 数据源初始化 AidingDoctor.db
		Context context = getContext();
		PackageInfo info = null;
		try {
			info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The app's versionCode doubles as the schema version, so each version bump runs
		// DataBaseHelper.onUpgrade. The fallback is 1 when the package lookup fails.
		DataBaseHelper dataBaseHelper = new DataBaseHelper(context,
				(null == info) ? 1 : info.versionCode);
		// Opening the writable database here triggers table creation or upgrade, and db is
		// assigned before delegating to the superclass.
		db = dataBaseHelper.getWritableDatabase();
		return super.onCreate();
	}

	@Override
	protected ColumnsType<?> createColumnsType(int typeCode) {
		switch (typeCode) {
		case DOCTOR_ACCOUNT:
			return new DoctorAccountColumn();
		case CONVERSATION_HEADER:
			return new ConversationHeaderColumn();
		case FEEDBACK:
			return new FeedbackColumn();
		default:
			throw new IllegalArgumentException("Unknown typecode " + typeCode);
		}
	}

	@Override
	protected void addColumnsType(UriMatcher uriMatcher) {
		uriMatcher.addURI(AUTHORITY, DoctorAccountColumn.TABLE_DOCTOR_ACCOUNT, DOCTOR_ACCOUNT);
		uriMatcher.addURI(AUTHORITY, ConversationHeaderColumn.TABLE_CONVERSATION_HEADER, CONVERSATION_HEADER);
		uriMatcher.addURI(AUTHORITY, FeedbackColumn.TABLE_FEED_BACK, FEEDBACK);
	}

}
