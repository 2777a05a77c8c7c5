/*
 * Builds a three-row list dialog and turns the row that was tapped into an id for
 * OnMenuItemClickListener.
 */
package media.files.core.local.utils

import android.app.Activity
import android.app.AlertDialog
import media.files.core.local.interfaces.OnMenuItemClickListener
import shotime.stream.com.R

object DialogUtils {
    /** Asks how to go on with a file that has a stored position: start over (1), resume (2), leave (3). */
    fun showResumeDialog(activity: Activity, title: String?, listener: OnMenuItemClickListener) {
        val options = arrayOf(
            activity.getString(R.string.start_over),
            activity.getString(R.string.resume),
            activity.getString(R.string.leave)
        )
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setCancelable(false)
            .setItems(options) { _, which -> listener.onItemClick(which + 1) }
            .show()
    }
}
