/*
 * Keeps the file player's aspect-ratio choice and the last played file and folder in a private
 * shared-preferences file named local_media, which it reaches through the application context.
 */
package media.files.core.local.database

import android.content.Context
import android.content.SharedPreferences
import com.zenvizo.xtreamproiptv.player.DemoApplication

/** The file player's saved preferences. */
object AppPreferences {
    private const val ASPECT_RATIO_INDEX = "aspect_ratio_index"
    private const val LAST_PLAYED_FILE_ID = "last_played_file_id"
    private const val LAST_PLAYED_FOLDER = "last_played_folder"

    /**
     * This is a getter, not a stored value: every access asks the application context for the
     * preferences again, so this object caches nothing.
     */
    private val prefs: SharedPreferences
        get() = DemoApplication.getAppContext().getSharedPreferences("local_media", Context.MODE_PRIVATE)

    /**
     * Gives 0 until an index has been saved.
     */
    fun getAspectRatioIndex(): Int = prefs.getInt(ASPECT_RATIO_INDEX, 0)

    /**
     * apply() writes to disk in the background, but the new value can be read back at once from
     * the same preferences.
     */
    fun setAspectRatioIndex(index: Int) = prefs.edit().putInt(ASPECT_RATIO_INDEX, index).apply()

    fun setLastPlayedFileId(id: String?) = prefs.edit().putString(LAST_PLAYED_FILE_ID, id).apply()

    fun setLastPlayedFolder(folder: String?) = prefs.edit().putString(LAST_PLAYED_FOLDER, folder).apply()
}
