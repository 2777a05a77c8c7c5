/*
 * Helpers for Robolectric tests. saveAccount seeds the session preferences that the dashboard
 * reads. menuTitles and clickMenu read and press the dashboard's menu list, writeWav makes small
 * playable files, and waitFor polls for results of background work. Call saveAccount before
 * building an activity.
 */
package app;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.List;

import app.data.UserSession;
import shotime.stream.com.R;

/** What the tests share: the account a login screen would save, and reading the dashboard. */
public final class Screens {
    private Screens() {
    }

    public static void saveAccount(String server, String password, String name, String playlistType) {
        // commit() writes synchronously, so an activity built right afterwards sees the account.
        // The username is always demo, and the dashboard shows it when the name is empty.
        RuntimeEnvironment.getApplication().getSharedPreferences(UserSession.PREFS, Context.MODE_PRIVATE).edit()
                .putString(UserSession.KEY_SERVER, server)
                .putString(UserSession.KEY_USERNAME, "demo")
                .putString(UserSession.KEY_PASSWORD, password)
                .putString(UserSession.KEY_NAME, name)
                .putString(UserSession.KEY_EXPIRY, "1798761600")
                .putString(UserSession.KEY_PLAYLIST_TYPE, playlistType)
                .commit();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The menu titles in the order shown. */
    public static List<String> menuTitles(Activity activity) {
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        // Measures the list at an exact 1080 by 20000 pixels and lays it out at that size, so that
        // every entry gets a child view to read. A list with no size would have no children.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 20000);
        ShadowLooper.idleMainLooper();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            titles.add(((TextView) recyclerView.getChildAt(i).findViewById(R.id.tv_menu_title)).getText().toString());
        }
        return titles;
    }

    /** Clicks the menu row with this title. */
    public static void clickMenu(Activity activity, String title) {
        // A title that is not on the menu gives -1 here, getChildAt then returns null, and
        // performClick throws a NullPointerException.
        int index = menuTitles(activity).indexOf(title);
        ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(index).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Writes an A-law WAV file of the given length, 1000 bytes a second. The extractors read it and
     * the host has no decoder for it, so the player's position follows the host's clock.
     */
    public static File writeWav(File file, int seconds) throws IOException {
        // For example, seconds = 2 gives 2000 silent data bytes, a RIFF size of 2036 and a file of
        // 2044 bytes.
        int dataSize = 1000 * seconds;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // This is the 44-byte WAV header in little-endian order: a 16-byte fmt chunk with format
        // 6, one channel, 1000 samples and 1000 bytes a second, block align 1 and 8 bits a sample,
        // followed by the data chunk size.
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 6).putShort((short) 1).putInt(1000).putInt(1000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes()).putInt(dataSize);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(new byte[dataSize]);
        }
        return file;
    }

    /** Idles the main looper until the condition holds, for at most ten seconds of real time. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs 200 rounds, each of 50 ms of looper time plus a 50 ms real sleep. The sleep lets
        // the player's own threads move on, and false is returned only after every round fails.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
