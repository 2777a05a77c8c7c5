/*
 * Keeps one row per watched file in a SQLite table keyed by id, with the file's title, path,
 * folder and position. addRecentWatch writes or overwrites a whole row, while updateResumePosition
 * changes only the position of a row that already exists. The readers look a file up by id, and
 * every query closes its cursor through use.
 */
package media.files.core.local.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel

/** The files watched so far, each with the position to resume it from. */
class RecentWatchDatabase(context: Context) : SQLiteOpenHelper(context, "recent_watch.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE (id TEXT PRIMARY KEY, title TEXT, path TEXT, folder TEXT, position INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Answers true whenever a row with this id exists, even if its stored position is 0.
     */
    fun hasResumePosition(id: String?): Boolean =
        readableDatabase.query(TABLE, arrayOf("id"), "id = ?", arrayOf(id), null, null, null)
            .use { it.moveToFirst() }

    /**
     * Gives 0 when no row has this id, so a missing record reads the same as the start of the
     * file.
     */
    fun getResumePosition(id: String): Long =
        readableDatabase.query(TABLE, arrayOf("position"), "id = ?", arrayOf(id), null, null, null)
            .use { if (it.moveToFirst()) it.getLong(0) else 0L }

    /**
     * Changes nothing when no row has this id, because addRecentWatch must create the row first.
     */
    fun updateResumePosition(id: String?, position: Long) {
        val values = ContentValues().apply { put("position", position) }
        writableDatabase.update(TABLE, values, "id = ?", arrayOf(id))
    }

    fun addRecentWatch(file: FileModel?) {
        if (file == null) return
        val values = ContentValues().apply {
            put("id", file.id)
            put("title", file.title)
            put("path", file.path)
            put("folder", file.folderName)
            put("position", file.watchedPosition)
        }
        // Because id is the primary key, adding an id that is already stored replaces its whole
        // row.
        writableDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun deleteRecentWatch(id: String?) {
        writableDatabase.delete(TABLE, "id = ?", arrayOf(id))
    }

    private companion object {
        const val TABLE = "recent_watch"
    }
}
