/*
 * Robolectric tests of the dashboard's profile header and side menu. Each test first saves an
 * account, which the header and the entries are built from, then launches the dashboard.
 * Configuration qualifiers switch to the television and sw600dp layouts. drawerOpen lets the
 * drawer settle before reading its state, and menu entries are read and clicked through Screens,
 * with getNextStartedActivity giving the intent each click produced.
 */
package app.settings.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvizo.xtreamproiptv.activities.AboutActivity;
import com.zenvizo.xtreamproiptv.activities.AccountInfoActivity;
import com.zenvizo.xtreamproiptv.activities.AddedExternalPlayerActivity;
import com.zenvizo.xtreamproiptv.activities.AppLanguageActivity;
import com.zenvizo.xtreamproiptv.activities.DashboardActivity;
import com.zenvizo.xtreamproiptv.activities.ParentalControlActivity;
import com.zenvizo.xtreamproiptv.activities.PlayerSelectionActivity;
import com.zenvizo.xtreamproiptv.activities.RecordingActivity;
import com.zenvizo.xtreamproiptv.activities.SettingActivity;
import com.zenvizo.xtreamproiptv.activities.SpeedTestActivity;
import com.zenvizo.xtreamproiptv.activities.StreamWithCatActivity;
import com.zenvizo.xtreamproiptv.activities.ThemeActivity;
import com.zenvizo.xtreamproiptv.models.CategoryModel;
import com.zenvizo.xtreamproiptv.ndplayer.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.Screens;
import app.data.AppConfig;
import app.data.UserSession;
import shotime.stream.com.R;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    /**
     * This playlist type shows the full header. With xtream code m3u the expiry row is hidden
     * instead.
     */
    private static final String API = "xtream code api";

    private static DashboardActivity launch() {
        // setup() runs create, start and resume, so the dashboard has already read the saved
        // account when this returns.
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    private static boolean drawerOpen(Activity dashboard) {
        // Lets the drawer's slide run to its end: Robolectric draws nothing that would step it.
        DrawerLayout drawer = dashboard.findViewById(R.id.drawer_layout);
        // One second of looper time lets the drawer's scheduled work fall due. computeScroll then
        // moves the slide on, and a final idle runs whatever that posted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        drawer.computeScroll();
        ShadowLooper.idleMainLooper();
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    @Test
    public void headerShowsNameAndExpiryOfTheSavedAccount() {
        Screens.saveAccount("http://127.0.0.1:1", "pw", "Demo User", API);
        DashboardActivity dashboard = launch();

        assertEquals("Name: Demo User", Screens.text(dashboard, R.id.tvUsername));
        // Only the shape of the date (month name, day, year) and its year are checked, not the
        // exact day.
        assertTrue(Screens.text(dashboard, R.id.tvURL).matches("Expiry date: \\w+ \\d+, 2027"));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.tvURL).getVisibility());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.iv_next).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.tvManageProfile).getVisibility());
    }

    @Test
    public void emptyNameShowsUsernameAndM3uHidesUrlRowAndArrow() {
        Screens.saveAccount("http://127.0.0.1:1", "pw", "", "xtream code m3u");
        DashboardActivity dashboard = launch();

        // With an empty name, the header falls back to the username that saveAccount always
        // stores.
        assertEquals("Name: demo", Screens.text(dashboard, R.id.tvUsername));
        assertEquals(View.GONE, dashboard.findViewById(R.id.tvURL).getVisibility());
        // INVISIBLE, not GONE, so the arrow keeps its space in the header while hidden.
        assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.iv_next).getVisibility());
    }

    @Test
    public void phoneMenuIsAListOfTheEntriesTheRulesGive() {
        Screens.saveAccount("http://127.0.0.1:1", "pw", "Demo User", API);
        DashboardActivity dashboard = launch();

        // The exact entries and their order on a phone, for an xtream code api account with
        // recording allowed.
        assertEquals(Arrays.asList("Local media", "Recording", "Playlist", "Refresh", "Settings",
                "Parental control", "External player", "Player selection", "Themes", "Language", "Speed test",
                "Purchase", "About", "Logout"), Screens.menuTitles(dashboard));
        RecyclerView menu = dashboard.findViewById(R.id.recyclerView);
        // Phones get a plain list, while the tablet and television tests expect a
        // GridLayoutManager with two spans.
        assertFalse(menu.getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void blockedRecordingLeavesOutItsEntry() {
        Screens.saveAccount("http://127.0.0.1:1", "pw", "Demo User", API);
        // Writes straight into the account preferences that UserSession exposes, after saveAccount
        // and before launch, so the flag is in place when the menu is built.
        UserSession.instance.getAccount().edit().putBoolean(AppConfig.KEY_RECORDING_BLOCKED, true).commit();

        assertFalse(Screens.menuTitles(launch()).contains("Recording"));
    }

    /**
     * On television the menu drops Local media and becomes a two-column grid. Pressing Settings
     * leaves the drawer open there, unlike the phone behaviour checked in
     * eachEntryOpensItsScreenAndClosesTheDrawer.
     */
    @Test
    @Config(qualifiers = "television")
    public void tvMenuIsATwoColumnGridWithoutLocalMediaAndKeepsTheDrawer() {
        Screens.saveAccount("http://127.0.0.1:1", "pw", "Demo User", API);
        DashboardActivity dashboard = launch();

        assertFalse(Screens.menuTitles(dashboard).contains("Local media"));
        RecyclerView menu = dashboard.findViewById(R.id.recyclerView);
        assertEquals(2, ((GridLayoutManager) menu.getLayoutManager()).getSpanCount());
        Screens.clickMenu(dashboard, "Settings");
        assertTrue(drawerOpen(dashboard));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletMenuIsATwoColumnGrid() {
        Screens.saveAccount("http://127.0.0.1:1", "pw", "Demo User", API);
        DashboardActivity dashboard = launch();

        // Lays the list out before its layout manager is inspected.
        Screens.menuTitles(dashboard);
        RecyclerView menu = dashboard.findViewById(R.id.recyclerView);
        assertEquals(2, ((GridLayoutManager) menu.getLayoutManager()).getSpanCount());
        assertTrue(Screens.menuTitles(dashboard).contains("Local media"));
    }

    @Test
    public void eachEntryOpensItsScreenAndClosesTheDrawer() {
        Screens.saveAccount("http://127.0.0.1:1", "pw", "Demo User", API);
        // LinkedHashMap keeps insertion order, so entries are checked, and any failure is
        // reported, in menu order. Refresh, Purchase and Logout are not covered here.
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("Local media", MainActivity.class);
        screens.put("Recording", RecordingActivity.class);
        screens.put("Playlist", StreamWithCatActivity.class);
        screens.put("Settings", SettingActivity.class);
        screens.put("Parental control", ParentalControlActivity.class);
        screens.put("External player", AddedExternalPlayerActivity.class);
        screens.put("Player selection", PlayerSelectionActivity.class);
        screens.put("Themes", ThemeActivity.class);
        screens.put("Language", AppLanguageActivity.class);
        screens.put("Speed test", SpeedTestActivity.class);
        screens.put("About", AboutActivity.class);
        for (Map.Entry<String, Class<?>> screen : screens.entrySet()) {
            // A fresh dashboard is built for each entry. Each click's intent is taken off the
            // queue right after it, so the next round reads only its own.
            DashboardActivity dashboard = launch();
            // A phone launch starts with the drawer open, and the check after the click depends on
            // that to show the click closed it.
            assertTrue(drawerOpen(dashboard));
            Screens.clickMenu(dashboard, screen.getKey());
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The entry's title is the assertion message, so a failure names the entry.
            assertEquals(screen.getKey(), screen.getValue().getName(), started.getComponent().getClassName());
            assertFalse(screen.getKey(), drawerOpen(dashboard));
        }
    }

    @Test
    public void playlistEntryHandsOnTheAllCategoriesModel() {
        Screens.saveAccount("http://127.0.0.1:1", "pw", "Demo User", API);
        Screens.clickMenu(launch(), "Playlist");

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        CategoryModel model = (CategoryModel) started.getSerializableExtra("model");
        assertEquals("-1", model.getCategoryId());
        assertEquals("playlist", model.getType());
        assertEquals("All", model.getName());
        // Building StreamWithCatActivity from the same intent shows that the screen starts with
        // this model extra without throwing.
        Robolectric.buildActivity(StreamWithCatActivity.class, started).setup();
    }

    @Test
    public void arrowOpensAccountInfo() {
        Screens.saveAccount("http://127.0.0.1:1", "pw", "Demo User", API);
        DashboardActivity dashboard = launch();

        // On an xtream code api account the arrow is visible, and one click both opens account
        // info and closes the drawer.
        dashboard.findViewById(R.id.iv_next).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AccountInfoActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(drawerOpen(dashboard));
    }
}
