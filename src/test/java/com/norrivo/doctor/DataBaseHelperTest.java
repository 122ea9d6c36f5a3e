/*
 * Checks DataBaseHelper's upgrade to version 3 on a Robolectric database. A helper at an older
 * version creates the file, the account table is swapped for one with an older column set, and
 * reopening at version 3 runs the upgrade. Each test then inserts and reads account rows to see
 * which columns and rows are there afterwards.
 */
package com.norrivo.doctor;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrivo.doctor.db.DataBaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

    /** A database at the given version, with the given account columns and statements run, opened at version 3. */
    private static SQLiteDatabase upgradeToThree(int version, String accountColumns, String... statements) {
        Context context = RuntimeEnvironment.getApplication();
        // Deleting the file first makes the helper run its create step at the given version
        // instead of reusing a database left by another test.
        context.deleteDatabase("AidingDoctor.db");
        SQLiteDatabase db = new DataBaseHelper(context, version).getWritableDatabase();
        // The helper's own account table is dropped and rebuilt with the caller's columns, so the
        // upgrade starts from that older layout.
        db.execSQL("drop table account");
        db.execSQL("create table account(_id integer primary key autoincrement, " + accountColumns + ")");
        for (String statement : statements) {
            db.execSQL(statement);
        }
        db.close();
        // Opening a new helper at version 3 over a file stored at a lower version is what triggers
        // the upgrade.
        return new DataBaseHelper(context, 3).getWritableDatabase();
    }

    // Upgrade from version 2 to 3 adds account.qualification
    @Test
    public void upgradeAddsQualification() {
        SQLiteDatabase db = upgradeToThree(2, "docid integer, role integer,"
                + " token text, realname text, username text, password text, updatetime text");
        // This insert fails if the qualification column is missing, so reading the value back
        // shows the upgrade added the column.
        db.execSQL("insert into account(docid, qualification) values(1, '/upload/q.jpg')");
        Cursor cursor = db.rawQuery("select qualification from account", null);
        cursor.moveToFirst();
        assertEquals("/upload/q.jpg", cursor.getString(0));
        cursor.close();
    }

    // Upgrade from version 1 replaces the account table, which had fewer columns
    @Test
    public void upgradeFromVersionOneReplacesAccount() {
        SQLiteDatabase db = upgradeToThree(1, "docid integer, username text, password text",
                "insert into account(docid, username) values(1, 'senior')");
        // The row inserted under version 1 is gone: only this new row remains, and it has role 21.
        // That shows the table was recreated with the full column set rather than altered.
        db.execSQL("insert into account(docid, role, token, qualification) values(2, 21, 't', '/upload/q.jpg')");
        Cursor cursor = db.rawQuery("select docid, role from account", null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(21, cursor.getInt(1));
        cursor.close();
    }
}
