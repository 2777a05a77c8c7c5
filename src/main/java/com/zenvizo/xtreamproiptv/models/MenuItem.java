/*
 * A plain holder filled through its setters; id is 0 and title and icon are null until set.
 * MenuAdapter reads all three when binding a row.
 */
package com.zenvizo.xtreamproiptv.models;

import android.graphics.drawable.Drawable;

/** One entry of the profile menu: the id the fragment dispatches on, its title and icon. */
public class MenuItem {
    private int id;
    private String title;
    private Drawable icon;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
