package com.google.android.exoplayer2.ui;

/** The app's own holder of the media type that the file player is playing. */
public final class q {
    private q() {
    }

    public static final class a {
        private static final a INSTANCE = new a();
        private String mediaType;

        private a() {
        }

        public static a a() {
            return INSTANCE;
        }

        public void c(String mediaType) {
            this.mediaType = mediaType;
        }
    }
}
