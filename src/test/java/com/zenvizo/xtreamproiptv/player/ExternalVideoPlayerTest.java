/*
 * Robolectric tests of ExternalVideoPlayerActivity that play media from a local HTTP server
 * started before each test and stopped after it. The server has two contexts: a WAV clip at one
 * fixed path with a 404 for every other path, and a generated live HLS playlist with packed-AAC
 * segments under /tv/. Each test starts the activity with a crafted Intent through start(). It
 * then inspects the activity's PlayerView, its Player, its private mediaSource field, toasts and
 * views. Tests that need decoding wait for STATE_READY, because loading runs off the main thread.
 */
package com.zenvizo.xtreamproiptv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import app.Screens;
import shotime.stream.com.R;

@RunWith(RobolectricTestRunner.class)
public class ExternalVideoPlayerTest {
    /**
     * Recreated for every test on a free port, so tests never share a server or its port.
     */
    private HttpServer server;
    /**
     * Scheme, host and chosen port, with no trailing slash; every URL in the tests is built by
     * appending a path to it.
     */
    private String base;

    /**
     * Serves a stand-in media file at /media/clip.mp4 and a live HLS stream at /tv/index.m3u8;
     * every other path is missing.
     */
    @Before
    public void serveMedia() throws Exception {
        // A 60-unit WAV written by Screens is served under an .mp4 name, so the player must pick
        // its source from the URL extension, not from the content.
        byte[] clip = Files.readAllBytes(Screens.writeWav(File.createTempFile("clip", ".wav"), 60).toPath());
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/media/clip.mp4");
            // A length of -1 tells HttpServer there is no response body, so a miss sends a bare
            // 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? clip.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(clip);
                }
            }
        });
        // HttpServer routes a request to the longest matching context prefix, so /tv/ paths reach
        // this handler rather than the catch-all "/".
        server.createContext("/tv/", exchange -> {
            // Strips the leading "/tv/", leaving the file name, for example "index.m3u8" or
            // "3.aac".
            String name = exchange.getRequestURI().getPath().substring(4);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (name.endsWith(".m3u8")) {
                // No end tag: a live window of six segments of 2.048 s.
                StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n");
                for (int i = 0; i < 6; i++) {
                    playlist.append("#EXTINF:2.048,\n").append(i).append(".aac\n");
                }
                body.write(playlist.toString().getBytes());
            } else {
                // Packed audio: the segment's start in 90 kHz ticks, then 16 silent ADTS frames of 8 kHz mono AAC.
                body.write("ID3\4\0\0\0\0\0?PRIV\0\0\0\65\0\0com.apple.streaming.transportStreamTimestamp\0".getBytes());
                // Each segment lasts 2.048 s, which is 184320 ticks at 90 kHz, so segment 3 starts
                // at 3 × 184320 = 552960. The value is written as an 8-byte big-endian long,
                // ByteBuffer's default order.
                body.write(ByteBuffer.allocate(8).putLong(Long.parseLong(name.replace(".aac", "")) * 184320).array());
                for (int i = 0; i < 16; i++) {
                    body.write(new byte[]{-1, -15, 108, 64, 2, 63, -4});
                    body.write(new byte[10]);
                }
            }
            // The body is buffered first so that its exact length can go in the headers before any
            // byte is sent.
            exchange.sendResponseHeaders(200, body.size());
            try (OutputStream out = exchange.getResponseBody()) {
                body.writeTo(out);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so playback setup has
     * already run when this returns.
     */
    private static ExternalVideoPlayerActivity start(Intent intent) {
        return Robolectric.buildActivity(ExternalVideoPlayerActivity.class, intent).setup().get();
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*");
    }

    /**
     * Returns null when the activity never attached a player, as in the refused-intent cases.
     */
    private static Player player(ExternalVideoPlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    /**
     * Reads the activity's private field by name, so renaming that field breaks these tests.
     */
    private static MediaSource mediaSource(ExternalVideoPlayerActivity activity) throws Exception {
        Field field = ExternalVideoPlayerActivity.class.getDeclaredField("mediaSource");
        field.setAccessible(true);
        return (MediaSource) field.get(activity);
    }

    /**
     * Fails the test unless Screens.waitFor reports that the player reached STATE_READY.
     */
    private static void assertReady(ExternalVideoPlayerActivity activity) throws InterruptedException {
        assertTrue(Screens.waitFor(() -> player(activity).getPlaybackState() == Player.STATE_READY));
    }

    @Test
    public void viewPlaysTheUrlTitledWithItsFileNameThroughTheSourceOfItsType() throws Exception {
        ExternalVideoPlayerActivity activity = start(view(base + "/media/clip.mp4"));

        assertEquals("clip.mp4", Screens.text(activity, R.id.exo_title));
        // The .mp4 extension must select a progressive source, even though the bytes are WAV.
        assertTrue(mediaSource(activity) instanceof ProgressiveMediaSource);
        assertReady(activity);
        // These paths return 404, but only the source class chosen from each extension is checked,
        // so they never need to load.
        assertTrue(mediaSource(start(view(base + "/live/index.m3u8"))) instanceof HlsMediaSource);
        assertTrue(mediaSource(start(view(base + "/vod/manifest.mpd"))) instanceof DashMediaSource);
        assertTrue(mediaSource(start(view(base + "/vod/film.ism"))) instanceof SsMediaSource);
    }

    @Test
    public void aLiveStreamStartsAtItsLiveEdge() throws Exception {
        ExternalVideoPlayerActivity activity = start(view(base + "/tv/index.m3u8"));

        assertReady(activity);
        assertTrue(player(activity).isCurrentWindowLive());
        // The playlist window is 6 × 2.048 = 12.288 s, so a position of at least 6000 ms shows
        // that playback did not begin at the window's start.
        assertTrue(player(activity).getCurrentPosition() >= 6000);
    }

    @Test
    public void leavingPausesWithTheControlsShownAndComingBackPlaysOn() throws Exception {
        ActivityController<ExternalVideoPlayerActivity> controller =
                Robolectric.buildActivity(ExternalVideoPlayerActivity.class, view(base + "/media/clip.mp4")).setup();
        assertReady(controller.get());
        // Once playback is ready the controls are expected to be on screen.
        assertTrue(((PlayerView) controller.get().findViewById(R.id.playerView)).isControllerVisible());

        // Pausing the activity must stop playback intent, and resuming must restore it without a
        // new setup.
        controller.pause();
        assertFalse(player(controller.get()).getPlayWhenReady());
        controller.resume();
        assertTrue(player(controller.get()).getPlayWhenReady());
    }

    @Test
    public void sendAndTimeshiftPlayTheHandedOverStream() throws Exception {
        // ACTION_SEND is accepted with an audio type when EXTRA_STREAM carries the URL.
        Intent send = new Intent(Intent.ACTION_SEND).setType("audio/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse(base + "/media/clip.mp4"));
        assertReady(start(send));

        // The custom "timeshift" action takes its URL from the "url" string extra rather than from
        // the intent data.
        Intent timeshift = new Intent("timeshift").setType("video/*").putExtra("url", base + "/media/clip.mp4");
        assertReady(start(timeshift));
    }

    @Test
    public void anythingElseIsRefusedAsNotSupported() {
        // Refused in turn: VIEW without a MIME type, EDIT, SEND with no stream, and SEND with a
        // text type.
        Intent[] refused = {
                new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/media/clip.mp4")),
                new Intent(Intent.ACTION_EDIT).setType("video/*"),
                new Intent(Intent.ACTION_SEND).setType("video/*"),
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.parse(base)),
        };
        for (Intent intent : refused) {
            // Clears earlier toasts so that each intent is checked against its own message only.
            ShadowToast.reset();
            ExternalVideoPlayerActivity activity = start(intent);
            // intent.toString() is the failure message, so a failure names the case that broke.
            assertEquals(intent.toString(), "file not supported", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
            assertNull(player(activity));
        }
    }

    @Test
    public void failingStreamIsRetriedFiveTimesThenShowsTheError() throws Exception {
        ExternalVideoPlayerActivity activity = start(view(base + "/media/missing.mp4"));
        View status = activity.findViewById(R.id.app_video_status);

        // This runs up to 600 × 250 ms, or 150 s, of main-looper time and stops once the error
        // view shows. The real 10 ms sleeps let background loading threads run between idles.
        for (int i = 0; i < 600 && status.getVisibility() != View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }

        for (int attempt = 1; attempt <= 5; attempt++) {
            // The toast text must match exactly, including the space before the closing
            // parenthesis.
            assertTrue(ShadowToast.showedToast("Playback error, trying again (" + attempt + "/5 )"));
        }
        // Having no sixth toast proves the retries stop at five before the error view is shown.
        assertFalse(ShadowToast.showedToast("Playback error, trying again (6/5 )"));
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("This stream can not be played", Screens.text(activity, R.id.app_video_status_text));
    }

    /**
     * Sends a full down/up pair, then idles the main looper so any work posted by the key handling
     * runs before the asserts.
     */
    private static void press(ExternalVideoPlayerActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mediaKeysActOnThePlayer() throws Exception {
        ExternalVideoPlayerActivity activity = start(view(base + "/media/clip.mp4"));
        assertReady(activity);
        PlayerView playerView = activity.findViewById(R.id.playerView);
        // Hiding the controls first shows that play/pause toggles playback whether or not the
        // controls are visible.
        playerView.hideController();

        press(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player(activity).getPlayWhenReady());
        playerView.showController();
        press(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player(activity).getPlayWhenReady());
        // STOP must pause playback and bring the controls up, not release the player.
        press(activity, KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(player(activity).getPlayWhenReady());
        assertTrue(playerView.isControllerVisible());
        press(activity, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player(activity).getPlayWhenReady());

        press(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals("+10s", Screens.text(activity, R.id.tv_seek_overlay));
        // The overlay is read only after the second rewind, and it must then show "-10s".
        press(activity, KeyEvent.KEYCODE_MEDIA_REWIND);
        press(activity, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals("-10s", Screens.text(activity, R.id.tv_seek_overlay));
    }

    @Test
    public void aspectRatioGoesOnBetweenStartsAndTheTrackButtonOpensTheDialog() throws Exception {
        // The two activities must show different modes after one click each. So the aspect-ratio
        // mode outlives the first activity, and each start advances it from where the last one
        // left it.
        ExternalVideoPlayerActivity first = start(view(base + "/media/clip.mp4"));
        first.findViewById(R.id.btn_aspect_ratio).performClick();
        assertEquals("Fixed width", Screens.text(first, R.id.app_aspect_ratio_text));

        ExternalVideoPlayerActivity second = start(view(base + "/media/clip.mp4"));
        second.findViewById(R.id.btn_aspect_ratio).performClick();
        assertEquals("Fixed height", Screens.text(second, R.id.app_aspect_ratio_text));

        assertReady(second);
        second.findViewById(R.id.btn_player_tracker).performClick();
        // The track dialog's first list entry must be the "Audio" group.
        assertEquals("Audio", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
    }

    @Test
    public void abrAndDrmExtrasPickTheSelectionOrEndThePlayer() throws Exception {
        // The "random" ABR value is accepted and playback still reaches ready.
        assertReady(start(view(base + "/media/clip.mp4").putExtra("abr_algorithm", "random")));

        ExternalVideoPlayerActivity unknownAbr = start(view(base + "/media/clip.mp4").putExtra("abr_algorithm", "fastest"));
        assertEquals("Unrecognized ABR algorithm", ShadowToast.getTextOfLatestToast());
        assertTrue(unknownAbr.isFinishing());

        ExternalVideoPlayerActivity unknownScheme = start(view(base + "/media/clip.mp4")
                .putExtra("drm_scheme", "nodrm").putExtra("drm_license_url", base + "/license"));
        assertEquals("This device does not support the required DRM scheme", ShadowToast.getTextOfLatestToast());
        assertTrue(unknownScheme.isFinishing());
        assertNull(player(unknownScheme));

        // The key request properties are passed as a flat name/value array, here one header
        // "X-Key" with value "1".
        ExternalVideoPlayerActivity widevine = start(view(base + "/media/clip.mp4")
                .putExtra("drm_scheme", "widevine").putExtra("drm_license_url", base + "/license")
                .putExtra("drm_key_request_properties", new String[]{"X-Key", "1"}));
        assertFalse(widevine.isFinishing());
        // Reads the private field inside the ExoPlayer class, so this check depends on that
        // library's internal field name.
        Field drm = ProgressiveMediaSource.class.getDeclaredField("drmSessionManager");
        drm.setAccessible(true);
        assertTrue(drm.get(mediaSource(widevine)) instanceof DefaultDrmSessionManager);
    }
}
