/*
 * Creates and upgrades the SQLite schema, deriving each table's columns by reflection from an
 * entity class. onCreate builds all three tables. onUpgrade either rebuilds them or adds one
 * column, depending on the old version.
 */
package com.norrivo.doctor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.norrivo.doctor.db.columns.ConversationHeaderColumn;
import com.norrivo.doctor.db.columns.DoctorAccountColumn;
import com.norrivo.doctor.db.columns.FeedbackColumn;
import com.norrivo.doctor.entity.ConversationHeader;
import com.norrivo.doctor.entity.DoctorAccount;
import com.norrivo.doctor.entity.Feedback;

import java.lang.reflect.Field;

public class DataBaseHelper extends SQLiteOpenHelper {
	static final String DATABASE_NAME = "AidingDoctor.db";

	public DataBaseHelper(Context context, int version) {
		// SQLiteOpenHelper rejects versions below 1, which is why the provider falls back to 1.
		super(context, DATABASE_NAME, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db, DoctorAccountColumn.TABLE_DOCTOR_ACCOUNT, DoctorAccount.class);
		createTable(db, ConversationHeaderColumn.TABLE_CONVERSATION_HEADER, ConversationHeader.class);
		createTable(db, FeedbackColumn.TABLE_FEED_BACK, Feedback.class);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The branches are exclusive. Upgrading from 1 runs only the rebuild, which recreates the
		// account table from the current DoctorAccount fields. Upgrading from 2 runs only the
		// ALTER, and from 3 or above nothing changes.
		if (oldVersion < 2) {
			deleteTable(db, DoctorAccountColumn.TABLE_DOCTOR_ACCOUNT);
			// Only the account table was dropped; the other two creates are if-not-exists, so
			// existing tables keep their data.
			createTable(db, DoctorAccountColumn.TABLE_DOCTOR_ACCOUNT, DoctorAccount.class);
			createTable(db, ConversationHeaderColumn.TABLE_CONVERSATION_HEADER, ConversationHeader.class);
			createTable(db, FeedbackColumn.TABLE_FEED_BACK, Feedback.class);
		} else if (oldVersion < 3) {
			db.execSQL("alter table account add column qualification text");
		}
	}

	private void deleteTable(SQLiteDatabase db, String tableName) {
		db.execSQL("drop table if exists " + tableName);
	}

	// Builds the table's columns from the entity class's declared fields
	private void createTable(SQLiteDatabase db, String tableName, Class<?> clz) {
		StringBuilder sql = new StringBuilder();
		sql.append("create table if not exists ").append(tableName).append("(");
		sql.append(BaseColumns._ID).append(
				" integer primary key autoincrement,");
		// Fields of types not handled below, such as long or object types, get no column.
		Field[] fields = clz.getDeclaredFields();
		for (Field field : fields) {
			String type = field.getType().getName();
			String name = field.getName();
			// _id is already the autoincrement key, so a field with that name is skipped.
			if (name.equals(BaseColumns._ID)) {
				continue;
			}
			if (type.equals("java.lang.String")) {
				sql.append(name + " text,");
			} else if (type.equals("int")) {
				sql.append(name + " integer,");
			} else if (type.equals("float") || type.equals("double")) {
				sql.append(name + " real,");
			} else if (type.equals("boolean")) {
				// Booleans are stored as integers because SQLite has no boolean type.
				sql.append(name + " integer,");
			}
		}
		// Removes the trailing comma, which always exists because the _id clause ends in one. For
		// example, a class with String name and int age yields create table if not exists t(_id
		// integer primary key autoincrement,name text,age integer).
		sql.setLength(sql.length() - 1);
		sql.append(")");
		db.execSQL(sql.toString());
	}
}
