/*
 * Holds no state of its own: getAccount fetches the "account" preferences through the application
 * context on each call, so it works only after the application has been created. getName and
 * getUsername are null when nothing is saved or after logout.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvizo.xtreamproiptv.player.DemoApplication;

/**
 * The saved account. A login screen outside this program writes it into the "account"
 * preferences under the keys below; this program only reads it, and logout clears it.
 */
public final class UserSession {
    /**
     * An eager singleton; all of its calls read the same preferences file.
     */
    public static final UserSession instance = new UserSession();

    public static final String PREFS = "account";
    public static final String KEY_SERVER = "server";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_NAME = "name";
    /** Seconds since the epoch, as the player API gives exp_date. */
    public static final String KEY_EXPIRY = "exp_date";
    /** "xtream code api" or "xtream code m3u". */
    public static final String KEY_PLAYLIST_TYPE = "playlist_type";

    private UserSession() {
    }

    public SharedPreferences getAccount() {
        return DemoApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getName() {
        return getAccount().getString(KEY_NAME, null);
    }

    public String getUsername() {
        return getAccount().getString(KEY_USERNAME, null);
    }
}
