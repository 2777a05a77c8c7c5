/*
 * A one-method callback through which DialogUtils reports the option that was picked, numbered
 * from 1.
 */
package media.files.core.local.interfaces

/** Receives the id of the option chosen in a dialog. */
interface OnMenuItemClickListener {
    fun onItemClick(itemId: Int)
}
