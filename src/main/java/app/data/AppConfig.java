/*
 * Both getters read the account preferences anew on each call, so they follow logout at once: with
 * nothing saved, the playlist type is null and recording is not blocked.
 */
package app.data;

/** Settings of the saved account that decide what the profile menu offers. */
public final class AppConfig {
    public static final AppConfig instance = new AppConfig();
    public static final String KEY_RECORDING_BLOCKED = "recording_blocked";

    private AppConfig() {
    }

    public String getPlaylistType() {
        return UserSession.instance.getAccount().getString(UserSession.KEY_PLAYLIST_TYPE, null);
    }

    public boolean isRecordingBlocked() {
        return UserSession.instance.getAccount().getBoolean(KEY_RECORDING_BLOCKED, false);
    }
}
