/*
 * Only the nested Holder does anything: one eagerly made instance, reached through getInstance,
 * keeps the last value given to setMediaType, and each call overwrites the one before.
 */
package com.google.android.exoplayer2.ui;

/** The app's own holder of the media type that the file player is playing. */
public final class PlayerMediaType {
    private PlayerMediaType() {
    }

    public static final class Holder {
        private static final Holder INSTANCE = new Holder();
        private String mediaType;

        private Holder() {
        }

        public static Holder getInstance() {
            return INSTANCE;
        }

        public void setMediaType(String mediaType) {
            this.mediaType = mediaType;
        }
    }
}
