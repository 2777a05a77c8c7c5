/*
 * The flag is a compile-time constant, so isRestrictedBuild always returns false in this build.
 */
package com.zenvizo.xtreamproiptv.utils;

/** Flags of this build. */
public final class AppFeatures {
    public static final AppFeatures instance = new AppFeatures();
    private static final boolean RESTRICTED_BUILD = false;

    private AppFeatures() {
    }

    public boolean isRestrictedBuild() {
        return RESTRICTED_BUILD;
    }
}
