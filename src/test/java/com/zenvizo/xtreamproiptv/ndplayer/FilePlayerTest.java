/*
 * End-to-end Robolectric tests of local media and the file player. storeFiles writes silent WAV
 * files under external storage and registers each path with ShadowMediaPlayer. openLocalMedia
 * grants the storage permission and reaches MainActivity through the dashboard menu, and tap
 * clicks a listed row and builds FilePlayerActivity from the intent it started. Playback runs on
 * ExoPlayer threads, so checks that depend on it go through Screens.waitFor. State carries between
 * steps through RecentWatchDatabase, the list singletons and the saved aspect ratio.
 */
package com.zenvizo.xtreamproiptv.ndplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.zenvizo.xtreamproiptv.activities.DashboardActivity;
import com.zenvizo.xtreamproiptv.ndplayer.activities.MainActivity;
import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel;
import com.zenvizo.xtreamproiptv.ndplayer.player.FilePlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.Screens;
import media.files.core.local.database.RecentWatchDatabase;
import media.files.core.local.utils.singletons.AudioListSingleton;
import media.files.core.local.utils.singletons.VideoListSingleton;
import shotime.stream.com.R;

@RunWith(RobolectricTestRunner.class)
public class FilePlayerTest {

    /** Puts the files in the device's storage and tells the host's MediaPlayer about each. */
    private static void storeFiles(int seconds, String... names) throws Exception {
        for (String name : names) {
            // The .mp4 or .mp3 name only decides how a file is listed and sorted into video or
            // audio; every file holds the same WAV data.
            File file = Screens.writeWav(new File(Environment.getExternalStorageDirectory(), "Media/" + name), seconds);
            // Gives the shadow MediaPlayer a duration of seconds * 1000 for this path and no
            // preparation delay, so 60 seconds becomes 60000.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        }
    }

    /** Opens local media from the dashboard's menu, with the storage permission granted. */
    private static MainActivity openLocalMedia() {
        // The permission is granted before the screen is built.
        // localMediaAsksForTheStoragePermissionFirst covers the case without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Screens.saveAccount("http://127.0.0.1:1", "pw", "Demo User", "xtream code api");
        Screens.clickMenu(Robolectric.buildActivity(DashboardActivity.class).setup().get(), "Local media");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, started).setup().get();
    }

    private static List<String> listed(MainActivity localMedia) {
        ListView view = findList(localMedia);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Each title is String.valueOf of the adapter item, so the item's toString is what
            // gets compared.
            titles.add(String.valueOf(view.getAdapter().getItem(i)));
        }
        return titles;
    }

    private static ListView findList(Activity activity) {
        // Takes the first child of the content frame, so the cast fails unless the activity's root
        // view is a ListView.
        return (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Taps the listed file and starts the player that the tap asks for. */
    private static ActivityController<FilePlayerActivity> tap(MainActivity localMedia, String title) {
        ListView list = findList(localMedia);
        int position = listed(localMedia).indexOf(title);
        // The row's index is passed both as its position and as its id.
        list.performItemClick(list.getChildAt(position), position, position);
        // Read from the local media activity's own shadow, since the tap starts the player from
        // there.
        Intent started = shadowOf(localMedia).getNextStartedActivity();
        return Robolectric.buildActivity(FilePlayerActivity.class, started).setup();
    }

    private static Player player(Activity activity) {
        // Null until the player has been created, for example while the resume dialog is still
        // open.
        return ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    /** Holds the player at its position and waits until it is ready. */
    private static void pauseWhenReady(Activity activity) throws InterruptedException {
        // Pausing first keeps the position still, so later checks can compare exact values.
        player(activity).setPlayWhenReady(false);
        // If ten seconds pass without reaching STATE_READY, the message names the playback state
        // and any player error.
        assertTrue("state " + player(activity).getPlaybackState() + " error " + player(activity).getPlayerError(),
                Screens.waitFor(() -> player(activity).getPlaybackState() == Player.STATE_READY));
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void localMediaListsVideoAndAudioAndPlaysTheTappedVideo() throws Exception {
        storeFiles(60, "alpha.mp4", "song.mp3");
        // A text file in the same folder must not be listed, so only the two media files appear.
        new File(Environment.getExternalStorageDirectory(), "Media/notes.txt").createNewFile();
        MainActivity localMedia = openLocalMedia();
        assertEquals(Arrays.asList("alpha.mp4", "song.mp3"), listed(localMedia));
        List<ShadowMediaPlayer> sizeReaders = new ArrayList<>();
        // Records every MediaPlayer created from this point on. The first one is expected to be
        // released, in State END, once the player screen is set up.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> sizeReaders.add(shadow));

        ActivityController<FilePlayerActivity> controller = tap(localMedia, "alpha.mp4");
        FilePlayerActivity player = controller.get();

        // Only the mp4 is in the video list, so the audio file is kept out of it.
        assertEquals(1, VideoListSingleton.getInstance().getFileList().size());
        assertEquals("alpha.mp4", Screens.text(player, R.id.exo_title));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
        assertEquals(ShadowMediaPlayer.State.END, sizeReaders.get(0).getState());
        assertTrue(Screens.waitFor(() -> player(player).getPlaybackState() == Player.STATE_READY));
        // 60 seconds of stored data reads back as a duration of 60000.
        assertEquals(60000, player(player).getDuration());
        // Activity pause and resume drive the player's playWhenReady, so playback halts while the
        // screen is in the background.
        controller.pause();
        assertFalse(player(player).getPlayWhenReady());
        controller.resume();
        assertTrue(player(player).getPlayWhenReady());
    }

    @Test
    public void localMediaAsksForTheStoragePermissionFirst() throws Exception {
        storeFiles(2, "alpha.mp4");
        // Built directly, without going through the dashboard and with no permission granted, so
        // the screen has to request the permission itself.
        MainActivity localMedia = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(localMedia).getLastRequestedPermission().requestedPermissions[0]);
        // There is no adapter until the permission arrives, so nothing is listed yet.
        assertNull(findList(localMedia).getAdapter());

        // Replies with request code 1 and a grant, as the system would after a user allows it, and
        // the list then fills.
        localMedia.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(Arrays.asList("alpha.mp4"), listed(localMedia));
    }

    @Test
    public void tappedAudioPlaysFromTheAudioList() throws Exception {
        storeFiles(2, "alpha.mp4", "song.mp3");

        FilePlayerActivity player = tap(openLocalMedia(), "song.mp3").get();

        // The audio list holds only the mp3, so audio and video are handed over separately.
        assertEquals(1, AudioListSingleton.getInstance().getFileList().size());
        assertEquals("song.mp3", Screens.text(player, R.id.exo_title));
        assertEquals(View.GONE, player.findViewById(R.id.rl_backdrop).getVisibility());
        pauseWhenReady(player);
    }

    @Test
    public void leavingMidwayStoresThePositionAndReopeningAsks() throws Exception {
        storeFiles(60, "alpha.mp4");
        MainActivity localMedia = openLocalMedia();
        ActivityController<FilePlayerActivity> first = tap(localMedia, "alpha.mp4");
        pauseWhenReady(first.get());
        // Seeks to 12000 in a 60000 file, so the record is neither at the start nor at the end.
        player(first.get()).seekTo(12000);
        // Pause, stop and destroy run the full path of leaving the screen, after which the stored
        // record holds 12000.
        first.pause().stop().destroy();
        // Records are keyed by the file's absolute path.
        String id = new File(Environment.getExternalStorageDirectory(), "Media/alpha.mp4").getAbsolutePath();
        assertEquals(12000, new RecentWatchDatabase(localMedia).getResumePosition(id));

        FilePlayerActivity resumed = tap(localMedia, "alpha.mp4").get();
        // There is no player yet: the resume dialog, titled with the file name and offering three
        // rows, comes before playback.
        assertNull(player(resumed));
        assertEquals("alpha.mp4", shadowOf(latestDialog()).getTitle().toString());
        assertEquals(3, latestDialog().getListView().getAdapter().getCount());
        // Row 1 is Resume, and playback then starts from the stored 12000, which the player
        // reaches asynchronously.
        shadowOf(latestDialog()).clickOnItem(1);
        pauseWhenReady(resumed);
        assertTrue(Screens.waitFor(() -> player(resumed).getCurrentPosition() == 12000));

        FilePlayerActivity restarted = tap(localMedia, "alpha.mp4").get();
        // Row 0 is Start over, so the stored position is ignored and playback begins at 0.
        shadowOf(latestDialog()).clickOnItem(0);
        pauseWhenReady(restarted);
        assertEquals(0, player(restarted).getCurrentPosition());

        FilePlayerActivity left = tap(localMedia, "alpha.mp4").get();
        // Row 2 is Leave, so the screen finishes without ever creating a player.
        shadowOf(latestDialog()).clickOnItem(2);
        assertTrue(left.isFinishing());
        assertNull(player(left));
    }

    @Test
    public void nextAndPreviousWrapAndTheEndClearsTheRecordAndMovesOn() throws Exception {
        storeFiles(2, "a.mp4", "b.mp4", "c.mp4");
        MainActivity localMedia = openLocalMedia();
        ActivityController<FilePlayerActivity> controller = tap(localMedia, "a.mp4");
        FilePlayerActivity player = controller.get();

        // Pressing previous on the first file wraps round to the last one.
        player.findViewById(R.id.exo_prevv).performClick();
        assertEquals("c.mp4", Screens.text(player, R.id.exo_title));
        player.findViewById(R.id.exo_nextt).performClick();
        assertEquals("a.mp4", Screens.text(player, R.id.exo_title));
        // Coming back to a.mp4 brings up the resume dialog, and it is answered here with Resume.
        shadowOf(latestDialog()).clickOnItem(1);
        player.findViewById(R.id.exo_nextt).performClick();
        assertEquals("b.mp4", Screens.text(player, R.id.exo_title));
        controller.pause().stop().destroy();

        String idOfB = new File(Environment.getExternalStorageDirectory(), "Media/b.mp4").getAbsolutePath();
        RecentWatchDatabase records = new RecentWatchDatabase(localMedia);
        // The model is taken from the shared list and changed in place. addRecentWatch then stores
        // b with position 500, so the next tap on b asks whether to resume.
        FileModel b = VideoListSingleton.getInstance().getFileList().get(1);
        b.setWatchedPosition(500);
        records.addRecentWatch(b);
        FilePlayerActivity again = tap(localMedia, "b.mp4").get();
        shadowOf(latestDialog()).clickOnItem(1);
        // Playing b to the end of its two seconds moves the player on to c, and the finished
        // file's record is removed.
        assertTrue(Screens.waitFor(() -> "c.mp4".equals(Screens.text(again, R.id.exo_title))));
        assertFalse(records.hasResumePosition(idOfB));
    }

    @Test
    public void seekAspectRatioTracksAndMenuKey() throws Exception {
        storeFiles(60, "alpha.mp4");
        MainActivity localMedia = openLocalMedia();
        FilePlayerActivity player = tap(localMedia, "alpha.mp4").get();
        pauseWhenReady(player);
        long start = player(player).getCurrentPosition();

        player.findViewById(R.id.exo_ffwdd).performClick();
        player.findViewById(R.id.exo_ffwdd).performClick();
        // Two presses add up in a single overlay as +20s, so each press moves 10 seconds.
        assertEquals("+20s", Screens.text(player, R.id.tv_seek_overlay));
        assertEquals(View.VISIBLE, player.findViewById(R.id.ll_seek_overlay).getVisibility());
        // One second of looper time is enough for the overlay to hide again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, player.findViewById(R.id.ll_seek_overlay).getVisibility());
        // The seek lands at start + 20000, which the player reaches asynchronously.
        assertTrue(Screens.waitFor(() -> player(player).getCurrentPosition() == start + 20000));

        List<String> labels = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            player.findViewById(R.id.btn_aspect_ratio).performClick();
            labels.add(Screens.text(player, R.id.app_aspect_ratio_text));
        }
        assertEquals(Arrays.asList("Fixed width", "Fixed height", "Fill", "Zoom", "Fit"), labels);
        // A sixth press wraps round to Fixed width. A new player starts from that saved choice, so
        // one press there shows Fixed height.
        player.findViewById(R.id.btn_aspect_ratio).performClick();
        FilePlayerActivity next = tap(localMedia, "alpha.mp4").get();
        next.findViewById(R.id.btn_aspect_ratio).performClick();
        assertEquals("Fixed height", Screens.text(next, R.id.app_aspect_ratio_text));

        // The track button opens a list whose first row is Audio, and choosing that row opens a
        // second dialog rather than the same list.
        player.findViewById(R.id.btn_player_tracker).performClick();
        assertEquals("Audio", latestDialog().getListView().getAdapter().getItem(0));
        shadowOf(latestDialog()).clickOnItem(0);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog() != latestDialog());

        PlayerView playerView = player.findViewById(R.id.playerView);
        // The menu key acts on release: key down leaves the controller hidden, and key up shows
        // it.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertFalse(playerView.isControllerVisible());
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(playerView.isControllerVisible());
    }

    @Test
    public void unknownDrmSchemeOrAbrAlgorithmEndsThePlayer() throws Exception {
        storeFiles(60, "alpha.mp4");
        MainActivity localMedia = openLocalMedia();
        ListView list = findList(localMedia);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent tapped = shadowOf(localMedia).getNextStartedActivity();

        // Copies the tapped intent so the same file is used with only the extra changed. An
        // unsupported drm_scheme finishes the screen with a toast before any player exists.
        FilePlayerActivity drm = Robolectric.buildActivity(FilePlayerActivity.class,
                new Intent(tapped).putExtra("drm_scheme", "nodrm")).setup().get();
        assertEquals("This device does not support the required DRM scheme", ShadowToast.getTextOfLatestToast());
        assertTrue(drm.isFinishing());
        assertNull(player(drm));

        // An unknown abr_algorithm ends the screen the same way, with its own toast.
        FilePlayerActivity abr = Robolectric.buildActivity(FilePlayerActivity.class,
                new Intent(tapped).putExtra("abr_algorithm", "fastest")).setup().get();
        assertEquals("Unrecognized ABR algorithm", ShadowToast.getTextOfLatestToast());
        assertTrue(abr.isFinishing());
    }
}
