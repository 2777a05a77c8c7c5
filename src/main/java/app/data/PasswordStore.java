/*
 * One row, id 1, holds the password: onCreate inserts it the first time the database file is made,
 * and getPassword and savePassword address only that row. Each call opens the database and closes
 * the helper before returning.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The parental control password. The store starts with one row holding DEFAULT_PASSWORD, since
 * nothing in this program sets the first one.
 */
public class PasswordStore extends SQLiteOpenHelper {
    public static final String DEFAULT_PASSWORD = "0000";
    private static final String TABLE = "parental_password";

    public PasswordStore(Context context) {
        super(context, "parental_control.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id primary key keeps a second row from taking id 1.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, password TEXT NOT NULL)");
        ContentValues values = new ContentValues();
        values.put("id", 1);
        values.put("password", DEFAULT_PASSWORD);
        db.insert(TABLE, null, values);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public String getPassword(String fallback) {
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"password"}, "id = ?",
                new String[]{"1"}, null, null, null)) {
            // fallback is returned only when row 1 is missing.
            return cursor.moveToFirst() ? cursor.getString(0) : fallback;
        } finally {
            close();
        }
    }

    /** Returns the number of rows written. */
    public int savePassword(String password) {
        ContentValues values = new ContentValues();
        values.put("password", password);
        try {
            // update never inserts, so this is 1 when row 1 exists and 0 when it does not.
            return getWritableDatabase().update(TABLE, values, "id = ?", new String[]{"1"});
        } finally {
            close();
        }
    }
}
