/*
 * A plain holder of three strings, each null until its setter runs. Being Serializable with only
 * String fields, the whole object travels in an intent extra and arrives as a copy.
 */
package com.zenvizo.xtreamproiptv.models;

import java.io.Serializable;

/** A content category; it travels between screens as the intent extra "model". */
public class CategoryModel implements Serializable {
    private String name;
    private String categoryId;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
