/*
 * Keeps one int in the "player" preferences, fetched through the application context on each
 * access; the mode reads 0 until set, and apply saves it asynchronously.
 */
package app.core.shared.prefs

import android.content.Context
import com.zenvizo.xtreamproiptv.player.DemoApplication

/** The external player's saved preferences. */
object AppConfig {
    private const val ASPECT_RATIO_MODE = "aspect_ratio_mode"

    private val prefs
        get() = DemoApplication.getAppContext().getSharedPreferences("player", Context.MODE_PRIVATE)

    fun getAspectRatioMode(): Int = prefs.getInt(ASPECT_RATIO_MODE, 0)

    fun setAspectRatioMode(mode: Int) = prefs.edit().putInt(ASPECT_RATIO_MODE, mode).apply()
}
