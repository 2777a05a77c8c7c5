/*
 * Every method opens the database itself and closes the helper before it returns, so no connection
 * outlives a call. ContentUtils writes through replaceContent and clear, and hasCategory reads.
 * Neither table has a key, so the same row can be stored more than once.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * The content fetched from the playlist's server: categories and streams, each with its type
 * ("live", "movie", "series", and "tv_archive" for live channels with an archive). Callers make one
 * for each use, so each method closes the database when it is done.
 */
public class LocalDatabase extends SQLiteOpenHelper {
    public static final String CATEGORIES = "categories";
    public static final String STREAMS = "streams";

    public LocalDatabase(Context context) {
        super(context, "content.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Stream rows point to their category through category_id, which hasCategory joins on
        // together with type.
        db.execSQL("CREATE TABLE " + CATEGORIES + " (category_id TEXT, name TEXT, type TEXT)");
        db.execSQL("CREATE TABLE " + STREAMS + " (stream_id TEXT, name TEXT, category_id TEXT, type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Whether a category of categoryType holds a stream of streamType; categoryId "-1" stands for
     * every category.
     */
    public boolean hasCategory(String categoryId, String categoryType, String streamType) {
        // The placeholders are bound in order: streamType, categoryType, then categoryId twice,
        // once for the "-1" test and once for the match. For example, ("5", "live", "tv_archive")
        // is true when live category 5 holds a stream stored as tv_archive.
        String sql = "SELECT 1 FROM " + CATEGORIES + " c JOIN " + STREAMS + " s"
                + " ON s.category_id = c.category_id AND s.type = ?"
                + " WHERE c.type = ? AND (? = '-1' OR c.category_id = ?) LIMIT 1";
        try (Cursor cursor = getReadableDatabase().rawQuery(sql,
                new String[]{streamType, categoryType, categoryId, categoryId})) {
            // LIMIT 1 stops at the first match, so moveToFirst is true exactly when one exists.
            return cursor.moveToFirst();
        } finally {
            close();
        }
    }

    /** Replaces everything stored of the given types in one transaction. */
    public void replaceContent(List<String> types, List<ContentValues> categories, List<ContentValues> streams) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // Any exception skips setTransactionSuccessful, so endTransaction rolls back and the old
        // content of those types stays.
        try {
            for (String type : types) {
                db.delete(CATEGORIES, "type = ?", new String[]{type});
                db.delete(STREAMS, "type = ?", new String[]{type});
            }
            for (ContentValues category : categories) {
                // Rows are inserted as given, whatever types they carry; insert returns -1 for a
                // failed row instead of throwing, so the rest still commits.
                db.insert(CATEGORIES, null, category);
            }
            for (ContentValues stream : streams) {
                db.insert(STREAMS, null, stream);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            close();
        }
    }

    public void clear() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(CATEGORIES, null, null);
        db.delete(STREAMS, null, null);
        close();
    }
}
