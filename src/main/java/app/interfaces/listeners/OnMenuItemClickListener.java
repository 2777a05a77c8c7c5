/*
 * One method, so a lambda can implement it; MenuAdapter calls it.
 */
package app.interfaces.listeners;

/** Receives the id of the profile menu entry that was clicked. */
public interface OnMenuItemClickListener {
    void onMenuItemClick(int id);
}
