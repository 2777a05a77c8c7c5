/*
 * Robolectric tests of the dashboard's content refresh against a PlaylistServer fed from
 * stubs/playlist-data.txt, optionally with each line edited. Each test saves an account aimed at
 * that server and launches DashboardActivity. It then taps menu items and checks three things: the
 * restart Intent the app queues, the rows stored in LocalDatabase, and the menu of a dashboard
 * rebuilt from that Intent. The server field is set by startServer and stopped in @After, so each
 * test must start at most one server.
 */
package com.zenvizo.xtreamproiptv.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.zenvizo.xtreamproiptv.activities.DashboardActivity;
import com.zenvizo.xtreamproiptv.activities.StreamWithCatActivity;
import com.zenvizo.xtreamproiptv.models.CategoryModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import app.Screens;
import app.data.LocalDatabase;
import app.data.UserSession;
import shotime.stream.com.R;
import stubs.PlaylistServer;

@RunWith(RobolectricTestRunner.class)
public class ContentUtilsTest {
    /**
     * Resolved against the working directory, so the tests must run from the directory that holds
     * stubs/.
     */
    private static final Path DATA = Paths.get("stubs/playlist-data.txt");
    private PlaylistServer server;

    /**
     * Port 0 lets the server choose, and start returns the port it actually bound.
     */
    private String startServer(Path data) throws Exception {
        server = new PlaylistServer(data);
        return "http://127.0.0.1:" + server.start(0);
    }

    /** Serves a copy of the stand-in's data with each line edited. */
    private String startServer(UnaryOperator<String> edit) throws Exception {
        File data = File.createTempFile("playlist", ".txt");
        Files.write(data.toPath(), Files.readAllLines(DATA).stream().map(edit).collect(Collectors.toList()));
        return startServer(data.toPath());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static Activity launch() {
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    /** Taps "Refresh" and waits for the dashboard it restarts; null when none comes. */
    private static Intent refresh(Activity dashboard) throws InterruptedException {
        // Started activities are queued on the shadow application, and getNextStartedActivity
        // removes each one it returns.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Screens.clickMenu(dashboard, "Refresh");
        List<Intent> started = new ArrayList<>();
        Screens.waitFor(() -> {
            Intent next = app.getNextStartedActivity();
            // Adding to a list always returns true, so this ends the wait when an activity was
            // started or when any toast appeared.
            return next != null && started.add(next) || ShadowToast.getLatestToast() != null;
        });
        return started.isEmpty() ? null : started.get(0);
    }

    /**
     * Reads one column from rows of the given type as strings, sorted by that column. Table and
     * column are pasted into the SQL, so only the class's constant names should be passed.
     */
    private static List<String> stored(String table, String column, String type) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = new LocalDatabase(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT " + column + " FROM " + table + " WHERE type = ? ORDER BY 1", new String[]{type})) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    @Test
    public void refreshStoresEveryTypeAndRestartsTheDashboardWithCatchUp() throws Exception {
        Screens.saveAccount(startServer(DATA), "demo123", "Demo User", "xtream code api");
        Activity dashboard = launch();
        // The catch-up entry is absent before any refresh.
        assertFalse(Screens.menuTitles(dashboard).contains("Catch up"));

        Intent restart = refresh(dashboard);

        assertEquals(DashboardActivity.class.getName(), restart.getComponent().getClassName());
        // The flags must equal exactly NEW_TASK plus CLEAR_TASK, so that the restarted dashboard
        // replaces the whole task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertEquals(Arrays.asList("News", "Sports"), stored(LocalDatabase.CATEGORIES, "name", "live"));
        assertEquals(Arrays.asList("201", "202"), stored(LocalDatabase.STREAMS, "stream_id", "movie"));
        assertEquals(Arrays.asList("301"), stored(LocalDatabase.STREAMS, "stream_id", "series"));
        assertEquals(Arrays.asList("101"), stored(LocalDatabase.STREAMS, "stream_id", "tv_archive"));
        Activity restarted = Robolectric.buildActivity(DashboardActivity.class, restart).setup().get();
        List<String> menu = Screens.menuTitles(restarted);
        // Catch up must sit directly after "Recording" in the menu.
        assertEquals("Catch up", menu.get(menu.indexOf("Recording") + 1));
        Screens.clickMenu(restarted, "Catch up");
        Intent catchUp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StreamWithCatActivity.class.getName(), catchUp.getComponent().getClassName());
        CategoryModel model = (CategoryModel) catchUp.getSerializableExtra("model");
        // Catch up opens the category list with the "-1" id and type "tv_archive".
        assertEquals("-1", model.getCategoryId());
        assertEquals("tv_archive", model.getType());
    }

    @Test
    public void noArchivedChannelMeansNoCatchUp() throws Exception {
        // Every line that ends in a tab and 1 is changed to end in a tab and 0, which must leave
        // no catch-up category after refresh.
        Screens.saveAccount(startServer(line -> line.replaceAll("\t1$", "\t0")), "demo123", "Demo User", "xtream code api");

        Intent restart = refresh(launch());

        assertFalse(new LocalDatabase(RuntimeEnvironment.getApplication()).hasCategory("-1", "tv_archive", "tv_archive"));
        assertFalse(Screens.menuTitles(Robolectric.buildActivity(DashboardActivity.class, restart).setup().get())
                .contains("Catch up"));
    }

    @Test
    public void m3uRefreshStoresTheGroupsAsCategoriesAndOffersNoCatchUp() throws Exception {
        // The renamed title holds a comma and an ampersand, and in m3u mode it must still be
        // stored whole as one name.
        Screens.saveAccount(startServer(line -> line.replace("Night Run", "Sun, Sea & Surf")), "demo123", "Demo User", "xtream code m3u");

        Intent restart = refresh(launch());

        assertEquals(Arrays.asList("News", "Sports"), stored(LocalDatabase.CATEGORIES, "name", "live"));
        assertEquals(Arrays.asList("Action"), stored(LocalDatabase.CATEGORIES, "name", "movie"));
        // Names come back sorted by the ORDER BY in stored(), not in playlist order.
        assertEquals(Arrays.asList("Sun, Sea & Surf", "The Chase"), stored(LocalDatabase.STREAMS, "name", "movie"));
        assertEquals(Arrays.asList("City Lights"), stored(LocalDatabase.STREAMS, "name", "series"));
        assertFalse(Screens.menuTitles(Robolectric.buildActivity(DashboardActivity.class, restart).setup().get())
                .contains("Catch up"));
    }

    @Test
    public void refusedRefreshShowsTheErrorKeepsTheContentAndRestartsNothing() throws Exception {
        Screens.saveAccount(startServer(DATA), "demo123", "Demo User", "xtream code api");
        // The first refresh fills the database, so the failing one has content to keep.
        refresh(launch());
        UserSession.instance.getAccount().edit().putString(UserSession.KEY_PASSWORD, "wrong").commit();

        Intent restart = refresh(launch());

        // A null result means the wait ended on the toast, with no dashboard started.
        assertNull(restart);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.content_refresh_failed),
                ShadowToast.getTextOfLatestToast());
        // The catch-up category from the first refresh is still there, so a failed refresh leaves
        // stored content alone.
        assertTrue(new LocalDatabase(RuntimeEnvironment.getApplication()).hasCategory("-1", "tv_archive", "tv_archive"));
    }

    @Test
    public void logoutForgetsAccountAndContentAndShowsAnEmptyHeader() throws Exception {
        Screens.saveAccount(startServer(DATA), "demo123", "Demo User", "xtream code api");
        refresh(launch());

        // Logout is tapped on a new dashboard built over the data the earlier refresh stored.
        Screens.clickMenu(launch(), "Logout");

        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), restart.getComponent().getClassName());
        // Only the CLEAR_TASK bit is required here, unlike the exact flag check after a refresh.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(UserSession.instance.getAccount().getAll().isEmpty());
        assertFalse(new LocalDatabase(RuntimeEnvironment.getApplication()).hasCategory("-1", "live", "live"));
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class, restart).setup().get();
        // With the account cleared, the labels keep only their prefixes.
        assertEquals("Name: ", Screens.text(dashboard, R.id.tvUsername));
        assertEquals("Expiry date: ", Screens.text(dashboard, R.id.tvURL));
    }
}
