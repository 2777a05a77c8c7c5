/*
 * Plays local audio or video files from a playlist in a fullscreen ExoPlayer view with custom
 * controls. onCreate binds views and restores or resets saved state, then loadIntentModel picks
 * the audio or video list from a singleton and startPlaylist finds the starting index.
 * playCurrentItem sets orientation or artwork, builds fileUri, may wait on a resume dialog, then
 * calls initializePlayer, which builds the track selector, optional DRM manager, media source and
 * player. releasePlayer writes the video's resume point to RecentWatchDatabase before releasing.
 * playbackPosition and shouldRestorePosition carry the start position to the first STATE_READY,
 * where a single seek applies it.
 */
package com.zenvizo.xtreamproiptv.ndplayer.player

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackPreparer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.offline.FilteringManifestParser
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory
import com.google.android.exoplayer2.source.hls.playlist.FilteringHlsPlaylistParserFactory
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo
import com.google.android.exoplayer2.trackselection.RandomTrackSelection
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util
import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel
import com.zenvizo.xtreamproiptv.player.DemoApplication
import com.zenvizo.xtreamproiptv.player.TrackSelectionHelper
import com.zenvizo.xtreamproiptv.utils.ToastHelper

import media.files.core.local.database.AppPreferences
import media.files.core.local.database.RecentWatchDatabase
import media.files.core.local.interfaces.OnMenuItemClickListener
import media.files.core.local.utils.DialogUtils
import media.files.core.local.utils.singletons.AudioListSingleton
import media.files.core.local.utils.singletons.VideoListSingleton

import shotime.stream.com.R

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.UUID

/**
 * Acts as its own click listener for the custom controls, as the PlaybackPreparer the player view
 * calls to retry, and as the controller visibility listener that shows and hides the system bars.
 */
class FilePlayerActivity : AppCompatActivity(), View.OnClickListener, PlaybackPreparer,
    PlayerControlView.VisibilityListener {
    private var playerView: PlayerView? = null
    private var context: Context? = null

    private var dataSourceFactory: DataSource.Factory? = null
    private var player: SimpleExoPlayer? = null
    private var mediaSource: MediaSource? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var trackSelectorParameters: DefaultTrackSelector.Parameters? = null
    private var trackGroupArray: TrackGroupArray? = null
    /**
     * Saved to and restored from the instance state bundle together with the resume window and
     * position.
     */
    private var shouldAutoPlay: Boolean = false
    /**
     * C.INDEX_UNSET means there is no resume point; initializePlayer seeks only when this holds a
     * real window index.
     */
    private var resumeWindow: Int = 0
    /**
     * Milliseconds within resumeWindow, clamped to zero or more by savePlayerState.
     */
    private var resumePosition: Long = 0
    /**
     * Held so that releaseDrmSession can release it before a new one is built and when the player
     * goes away.
     */
    private var mediaDrm: FrameworkMediaDrm? = null
    /**
     * Set by playCurrentItem from the current file; initializePlayer plays only this URI.
     */
    private var fileUri: Uri? = null
    private var mainHandler: Handler? = null
    /**
     * Taken from the audio or video singleton depending on the launched file's type, and indexed
     * by playlistIndex.
     */
    private var playlist: List<FileModel>? = null
    private var currentFile: FileModel? = null
    /**
     * Id of the current item; it is the key for resume entries in RecentWatchDatabase.
     */
    private var contentId: String? = "0"
    /**
     * Only "type_video" gets orientation locking, pausing in onPause, the resume dialog and
     * database resume entries; any other value is treated as audio.
     */
    private var mediaType: String = "type_video"
    private var playlistIndex: Int = 0
    /**
     * Milliseconds to seek to at the next STATE_READY while shouldRestorePosition is set.
     */
    private var playbackPosition: Long = 0
    /**
     * Cleared after one seek, so later READY states, such as after buffering, don't jump back to
     * playbackPosition.
     */
    private var shouldRestorePosition: Boolean = true
    private var dbHelper: RecentWatchDatabase? = null
    private var progressBar: ProgressBar? = null
    private var seekOverlayText: TextView? = null

    private var playButton: ImageButton? = null
    private var pauseButton: ImageButton? = null
    private var prevButton: ImageButton? = null
    private var rewindButton: ImageButton? = null
    private var fastForwardButton: ImageButton? = null
    private var nextButton: ImageButton? = null
    private var titleView: TextView? = null
    private var trackerButton: ImageButton? = null
    /**
     * Current AspectRatioFrameLayout mode, always one of RESIZE_MODES.
     */
    private var resizeMode = RESIZE_MODES[0]
    /**
     * Index into RESIZE_MODES, persisted through AppPreferences so the next launch starts with the
     * same mode.
     */
    private var aspectRatioIndex: Int = 0
    /**
     * Set when STATE_ENDED removed the item's resume entry, so releasePlayer doesn't write it
     * back; playCurrentItem resets it for each item.
     */
    private var positionSaved: Boolean = false
    /**
     * Records in onPause whether a video was playing, so onResume restarts only that case.
     */
    private var playOnResume: Boolean = false
    private var seekOverlayLayout: LinearLayout? = null

    /**
     * Milliseconds gathered from repeated forward and rewind presses and not yet applied. For
     * example, three forward presses give 30000.
     */
    private var seekOffset: Int = 0

    /**
     * A separate handler from mainHandler, so cancelling a pending seek leaves the aspect ratio
     * label's hide timer alone.
     */
    private var seekHandler: Handler? = null


    /**
     * Runs when the controller hides; showSystemUi clears these flags when the controller shows
     * again.
     */
    private fun hideSystemUi() {
        try {
            // Immersive sticky fullscreen with hidden navigation bar.
            playerView?.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Reads the FileModel in the "model" extra, and backs out of the activity when there is none.
     * A type of "type_audio" selects the audio list and anything else the video list; a missing
     * type counts as video for mediaType.
     */
    private fun loadIntentModel() {
        val model: FileModel? = intent.getParcelableExtra<FileModel>("model")
        currentFile = model
        if (currentFile != null) {
            contentId = currentFile!!.id
            mediaType = currentFile!!.type ?: "type_video"

            // Passes the media type to the player UI through a shared holder before any item
            // starts.
            com.google.android.exoplayer2.ui.PlayerMediaType.Holder.getInstance().setMediaType(mediaType)

            playlist = if (currentFile!!.type == "type_audio") {
                AudioListSingleton.getInstance()?.getFileList()
            } else {
                VideoListSingleton.getInstance()?.getFileList()
            }

            startPlaylist(contentId)
        } else {
            onBackPressed()
        }
    }

    /**
     * The order matters here: views, handlers and dataSourceFactory must exist before
     * loadIntentModel, because it can start playback at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Fullscreen window.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exo_player)
        context = this
        playerView = findViewById(R.id.playerView)
        progressBar = findViewById(R.id.progressBar)
        seekOverlayText = findViewById(R.id.tv_seek_overlay)
        val videoStatusText: TextView? = findViewById(R.id.app_video_status_text)
        val videoStatusLayout: LinearLayout? = findViewById(R.id.app_video_status)
        seekOverlayLayout = findViewById(R.id.ll_seek_overlay)
        dbHelper = RecentWatchDatabase(this)
        dataSourceFactory = buildDataSourceFactory()
        // The companion's CookieManager becomes the process-wide default handler, and it is set
        // only when a different handler is installed.
        if (CookieHandler.getDefault() !== cookieManager) {
            CookieHandler.setDefault(cookieManager)
        }
        aspectRatioIndex = AppPreferences.getAspectRatioIndex()
        // Restores the last chosen resize mode from preferences.
        playerView?.setResizeMode(RESIZE_MODES[aspectRatioIndex])
        playerView?.setControllerVisibilityListener(this)
        playerView?.requestFocus()
        // After recreation, track parameters and the resume point come from the bundle written by
        // onSaveInstanceState; otherwise defaults are built and there is no resume point.
        if (savedInstanceState != null) {
            trackSelectorParameters =
                savedInstanceState.getParcelable<DefaultTrackSelector.Parameters>(KEY_TRACK_SELECTOR_PARAMETERS)
            shouldAutoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY)
            resumeWindow = savedInstanceState.getInt(KEY_WINDOW)
            resumePosition = savedInstanceState.getLong(KEY_POSITION)
        } else {
            trackSelectorParameters = DefaultTrackSelector.ParametersBuilder().build()
            resetPlaybackState()
        }
        pauseButton = findViewById(R.id.exo_pause)
        playButton = findViewById(R.id.exo_play)
        prevButton = findViewById(R.id.exo_prevv)
        rewindButton = findViewById(R.id.exo_reww)
        fastForwardButton = findViewById(R.id.exo_ffwdd)
        nextButton = findViewById(R.id.exo_nextt)
        titleView = findViewById(R.id.exo_title)
        val channelNameView: TextView? = findViewById(R.id.exo_channel_name)
        val channelTimeView: TextView? = findViewById(R.id.exo_channel_time)
        val timeLineProgress: ProgressBar? = findViewById(R.id.progress_time_line)
        findViewById<View>(R.id.btn_aspect_ratio).setOnClickListener(this)
        trackerButton = findViewById(R.id.btn_player_tracker)
        trackerButton?.setOnClickListener(this)
        prevButton?.setOnClickListener(this)
        rewindButton?.setOnClickListener(this)
        fastForwardButton?.setOnClickListener(this)
        nextButton?.setOnClickListener(this)
        // Both handlers are created on the main thread, so their delayed callbacks touch views
        // safely on that looper.
        seekHandler = Handler()
        mainHandler = Handler()
        // Runs last because playback setup uses the buttons and title view found above.
        loadIntentModel()
    }

    /**
     * Gives focus to whichever of pause or play is visible, so remote or D-pad keys act on it, and
     * shows the controller.
     */
    public override fun onResume() {
        super.onResume()
        // Playback that onPause paused starts again.
        if (playOnResume) player?.playWhenReady = true
        if (pauseButton != null && pauseButton!!.visibility == View.VISIBLE) {
            pauseButton?.isFocusable = true
            pauseButton?.requestFocus()
            pauseButton?.requestFocusFromTouch()
        } else {
            playButton?.isFocusable = true
            playButton?.requestFocus()
            playButton?.requestFocusFromTouch()
        }

        if (playerView != null) {
            playerView!!.showController()
        }

    }

    /**
     * Only video pauses in the background; audio keeps playing. playOnResume records whether the
     * video was playing, so onResume restarts only then.
     */
    public override fun onPause() {
        super.onPause()
        playOnResume = mediaType == "type_video" && player?.playWhenReady == true
        if (mediaType == "type_video")
            pausePlayer()
    }

    /**
     * releasePlayer overwrites the zeroed playbackPosition from the player if one exists, and
     * writes the video resume point to the database.
     */
    public override fun onDestroy() {
        super.onDestroy()
        playbackPosition = 0
        releasePlayer()
    }


    /**
     * The two save calls copy live player values into the fields before they are written; with no
     * player, the fields keep their earlier values.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveTrackSelectorParameters()
        savePlayerState()
        outState.putParcelable(KEY_TRACK_SELECTOR_PARAMETERS, trackSelectorParameters)
        outState.putBoolean(KEY_AUTO_PLAY, shouldAutoPlay)
        outState.putInt(KEY_WINDOW, resumeWindow)
        outState.putLong(KEY_POSITION, resumePosition)
    }

    // Shows the system bars while the controller is visible and hides them otherwise.
    override fun onVisibilityChange(visibility: Int) {
        if (visibility == View.VISIBLE) {
            showSystemUi()
            if (pauseButton != null && pauseButton!!.visibility == View.VISIBLE) {
                pauseButton?.isFocusable = true
                pauseButton?.requestFocus()
                pauseButton?.requestFocusFromTouch()
            } else {
                playButton?.isFocusable = true
                playButton?.requestFocus()
                playButton?.requestFocusFromTouch()
            }
        } else {
            hideSystemUi()
        }
    }

    /**
     * Does nothing when a player already exists, so callers that switch items release first. The
     * steps are: record the last played file, check cleartext and storage permission, build an
     * optional DRM manager, choose a track selection factory, build the player and source, seek to
     * any resume point, and prepare.
     */
    private fun initializePlayer() {
        if (player == null) {
            val uris = arrayOf<Uri?>(intent.data)

            // The single slot starts with intent.data but is replaced by fileUri from
            // playCurrentItem, so the file from the playlist is what plays.
            uris[0] = fileUri

            AppPreferences.setLastPlayedFileId(contentId)
            AppPreferences.setLastPlayedFolder(currentFile?.folderName)

            // Stops before building a player when the URI would need cleartext traffic that the
            // app's network policy forbids.
            if (!Util.checkCleartextTrafficPermitted(*uris.map { MediaItem.fromUri(it!!) }.toTypedArray())) {
                ToastHelper.showToast(getString(R.string.error_cleartext_not_permitted))
                return

            }
            // True means a permission request was started, so this attempt ends without a player.
            if (Util.maybeRequestReadExternalStoragePermission(this, *uris.requireNoNulls())) {
                return
            }

            // Runs only when the intent names a DRM scheme. errorStringId holds the reason shown
            // if no manager is built: unsupported scheme by default, not supported below API 18,
            // and unknown for other DRM failures.
            var drmSessionManager: DefaultDrmSessionManager? = null
            if (intent.hasExtra(DRM_SCHEME_EXTRA) || intent.hasExtra(DRM_SCHEME_UUID_EXTRA)) {
                val drmLicenseUrl = intent.getStringExtra(DRM_LICENSE_URL_EXTRA)
                val keyRequestPropertiesArray =
                    intent.getStringArrayExtra(DRM_KEY_REQUEST_PROPERTIES_EXTRA)
                val multiSession =
                    intent.getBooleanExtra(DRM_MULTI_SESSION_EXTRA, false)
                var errorStringId: Int = R.string.error_drm_unsupported_scheme
                if (Util.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    errorStringId = R.string.error_drm_not_supported
                } else {
                    try {
                        val drmSchemeExtra: String =
                            if (intent.hasExtra(DRM_SCHEME_EXTRA))
                                DRM_SCHEME_EXTRA
                            else
                                DRM_SCHEME_UUID_EXTRA

                        // Turns the scheme name or UUID string from the extra into a UUID; null
                        // leaves the manager unbuilt and the toast below fires.
                        val drmSchemeUuid = Util.getDrmUuid(intent.getStringExtra(drmSchemeExtra))
                        if (drmSchemeUuid != null) {
                            drmSessionManager =
                                buildDrmSessionManager(drmSchemeUuid, drmLicenseUrl ?: "", keyRequestPropertiesArray, multiSession)
                            errorStringId = R.string.error_drm_unknown
                        }
                    } catch (e: UnsupportedDrmException) {
                        if (e.reason != UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                            errorStringId = R.string.error_drm_unknown
                        }
                    }

                }
                // Without a DRM manager for a DRM request, playback cannot go on, so the activity
                // shows the error and finishes.
                if (drmSessionManager == null) {
                    ToastHelper.showToast(getString(errorStringId))
                    finish()
                    return
                }
            }

            // A missing value or "default" selects adaptive track selection and "random" selects
            // random selection; any other value ends the activity with an error toast.
            val abrAlgorithm = intent.getStringExtra(ABR_ALGORITHM_EXTRA)
            val trackSelectionFactory: ExoTrackSelection.Factory
            if (abrAlgorithm == null || ABR_ALGORITHM_DEFAULT == abrAlgorithm) {
                trackSelectionFactory = AdaptiveTrackSelection.Factory()
            } else {
                if (ABR_ALGORITHM_RANDOM == abrAlgorithm) {
                    trackSelectionFactory = RandomTrackSelection.Factory()
                } else {
                    ToastHelper.showToast(getString(R.string.error_unrecognized_abr_algorithm))
                    finish()
                    return
                }
            }

            val renderersFactory =
                DefaultRenderersFactory(this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

            trackSelector = DefaultTrackSelector(trackSelectionFactory)
            // Applies the restored or default parameters that onCreate set.
            trackSelector?.setParameters(trackSelectorParameters!!)
            // Cleared so that onTracksChanged treats the new player's first track report as new
            // and checks support again.
            trackGroupArray = null

            player = SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector!!).build()
            player?.addListener(PlayerEventListener())
            // Starts playback as soon as the source is prepared, whatever shouldAutoPlay holds.
            player?.playWhenReady = true
            player?.addAnalyticsListener(EventLogger(trackSelector))
            playerView?.player = player
            playerView?.setPlaybackPreparer(this)

            // One slot, matching the single URI above.
            val mediaSources = arrayOfNulls<MediaSource>(1)
            for (i in uris.indices) {

                mediaSources[i] = buildMediaSource(uris[i]!!, "", drmSessionManager)

            }

            mediaSource = mediaSources[0]

            // resumeWindow is C.INDEX_UNSET unless savePlayerState or the bundle set it. With a
            // resume point, the seek comes before prepare and resetPosition is false so it is
            // kept. The database resume point travels separately through playbackPosition and is
            // applied at STATE_READY.
            val haveResumePosition = resumeWindow != C.INDEX_UNSET
            if (haveResumePosition) {
                player?.seekTo(resumeWindow, resumePosition)
            }
            player?.prepare(mediaSource!!, !haveResumePosition, false)
        }
    }

    /**
     * Uses the application-level factory, so all media sources share one data source setup.
     */
    private fun buildDataSourceFactory(): DataSource.Factory {
        return DemoApplication.getInstance(this).buildDataSourceFactory()
    }

    /**
     * Key request properties arrive as flat pairs of name and value. The loop steps by two and
     * stops before the last index, so an odd trailing name is dropped. For example, size 5 sets
     * pairs 0–1 and 2–3 and skips index 4.
     */
    @Throws(UnsupportedDrmException::class)
    private fun buildDrmSessionManager(
        uuid: UUID,
        licenseUrl: String,
        keyRequestPropertiesArray: Array<String>?,
        multiSession: Boolean
    ): DefaultDrmSessionManager {
        val licenseDataSourceFactory = DemoApplication.getInstance(context).buildHttpDataSourceFactory()
        val drmCallback = HttpMediaDrmCallback(licenseUrl, licenseDataSourceFactory)
        if (keyRequestPropertiesArray != null) {
            var i = 0
            while (i < keyRequestPropertiesArray.size - 1) {
                drmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i], keyRequestPropertiesArray[i + 1])
                i += 2
            }
        }
        // Any earlier FrameworkMediaDrm is released before a new one is created and stored for
        // later release.
        releaseDrmSession()
        val mediaDrm = FrameworkMediaDrm.newInstance(uuid)
        this.mediaDrm = mediaDrm
        return DefaultDrmSessionManager(uuid, mediaDrm, drmCallback, null, multiSession)
    }

    /**
     * Picks the source type from Util.inferContentType on the URI and overrideExtension; an empty
     * extension lets the path decide, so a ".m3u8" path gives HLS and a local ".mp4" gives
     * TYPE_OTHER. DASH, SmoothStreaming and HLS wrap their parsers in filters built from offline
     * stream keys; other types play progressively, and unknown types throw.
     */
    private fun buildMediaSource(uri: Uri, overrideExtension: String, drmSessionManager: DrmSessionManager?): MediaSource {
        val type = Util.inferContentType(uri, overrideExtension)

        when (type) {
            C.TYPE_DASH -> {
                return DashMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drmSessionManager)
                    .setManifestParser(FilteringManifestParser(DashManifestParser(), getOfflineStreamKeys(uri)))
                    .createMediaSource(uri)
            }
            C.TYPE_SS -> {
                return SsMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drmSessionManager)

                    .setManifestParser(
                        FilteringManifestParser(
                            SsManifestParser(),
                            getOfflineStreamKeys(uri)
                        )
                    )
                    .createMediaSource(uri)
            }

            C.TYPE_HLS -> {
                return HlsMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drmSessionManager)

                    .setPlaylistParserFactory(
                        FilteringHlsPlaylistParserFactory(DefaultHlsPlaylistParserFactory(),
                            getOfflineStreamKeys(uri)
                        )
                    )
                    .createMediaSource(uri)
            }
            C.TYPE_OTHER -> {
                return ProgressiveMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drmSessionManager).createMediaSource(uri)
            }
            else -> throw IllegalStateException("Unsupported type: $type")
        }
    }

    /**
     * Asks the application's download tracker for the stream keys recorded for this URI.
     */
    private fun getOfflineStreamKeys(uri: Uri): List<StreamKey> {
        return DemoApplication.getInstance(context)
            .getDownloadTracker().getOfflineStreamKeys(uri)
    }

    /**
     * Marks that there is no resume point, so initializePlayer prepares from the default position.
     */
    private fun resetPlaybackState() {
        shouldAutoPlay = true
        resumeWindow = C.INDEX_UNSET
        resumePosition = C.TIME_UNSET
    }

    /**
     * Matches ids without regard to case, so "ABC" finds "abc". When nothing matches, it falls
     * back to index 0, the first item.
     */
    private fun indexOfContentId(id: String?): Int {
        for (i in playlist!!.indices) {
            if (playlist!![i].id.equals(id, ignoreCase = true))
                return i
        }
        return 0
    }


    /**
     * An empty or missing playlist sends the user back instead of playing.
     */
    private fun startPlaylist(contentId: String?) {
        if (playlist != null && !playlist!!.isEmpty()) {

            playlistIndex = indexOfContentId(contentId)


            playCurrentItem()
        } else {
            onBackPressed()
        }
    }

    /**
     * Resets positionSaved so the new item's position can be stored. Any exception, including one
     * from reading the file, is printed, and no player is started.
     */
    private fun playCurrentItem() {
        try {
            positionSaved = false
            if (playlist != null && !playlist!!.isEmpty()) {

                currentFile = playlist!![playlistIndex]
                contentId = currentFile!!.id

                val title = currentFile!!.title
                var videoPath = currentFile!!.path

                if (videoPath == null) {
                    videoPath = ""
                }

                showTitle(title)

                // A throwaway MediaPlayer reads the video's size to lock orientation: taller than
                // wide gives portrait, otherwise sensor landscape. A 1080×1080 file therefore gets
                // landscape.
                if (mediaType == "type_video") {
                    val mp = MediaPlayer()
                    mp.setDataSource(videoPath)
                    mp.prepare()

                    if (mp.videoHeight > mp.videoWidth)
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    else
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    mp.release()
                } else {
                    showAudioArtwork(videoPath)
                }

                // The player URI comes from the model's File, not from its path string.
                fileUri = Uri.fromFile(currentFile?.file)

                // When the database holds a resume point for this video, playback waits on the
                // dialog instead of starting.
                if (mediaType == "type_video" && dbHelper!!.hasResumePosition(contentId!!)) {

                    playerView?.hideController()
                    // Choice 1 starts from zero, 2 resumes from the saved position, 3 leaves, and
                    // any other value does nothing. Both play choices set the flag, so the first
                    // READY seeks to playbackPosition.
                    DialogUtils.showResumeDialog(this, title, object : OnMenuItemClickListener {
                        override fun onItemClick(itemId: Int) {
                            when (itemId) {
                                1 -> {
                                    playbackPosition = 0
                                    shouldRestorePosition = true
                                }
                                2 -> {
                                    if (dbHelper == null)
                                        dbHelper = RecentWatchDatabase(this@FilePlayerActivity)
                                    shouldRestorePosition = true
                                    playbackPosition = dbHelper!!.getResumePosition(contentId.toString())
                                }
                                3 -> {
                                    onBackPressed()
                                    return
                                }
                                else -> return
                            }
                            // Starts the player only after a play choice; the chosen position is
                            // applied later at STATE_READY.
                            initializePlayer()
                        }
                    })
                    // Returns so that no player starts before the user answers the dialog.
                    return
                }

                // With no saved point, the first READY seeks to playbackPosition, which the next
                // and previous paths set to 0.
                initializePlayer()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Copies the live player state into the resume fields; a negative content position is clamped
     * to 0.
     */
    private fun savePlayerState() {

        if (player != null) {
            shouldAutoPlay = player!!.playWhenReady
            resumeWindow = player!!.currentWindowIndex
            resumePosition = player!!.contentPosition
            resumePosition = Math.max(0L, resumePosition)
        }
    }

    private fun saveTrackSelectorParameters() {
        if (trackSelector != null) {
            trackSelectorParameters = trackSelector!!.parameters
        }
    }

    /**
     * Unless STATE_ENDED already removed the entry, a video's position is written back: an
     * existing entry is updated, otherwise the file gets the position and is added as a new recent
     * watch.
     */
    private fun releasePlayer() {
        if (player != null) {
            playbackPosition = player!!.currentPosition
            // Makes the next player seek to playbackPosition at its first READY.
            shouldRestorePosition = true

            if (!positionSaved && mediaType == "type_video") {
                if (dbHelper!!.hasResumePosition(contentId))
                    dbHelper?.updateResumePosition(
                        contentId,
                        player!!.currentPosition
                    )
                else {
                    currentFile?.watchedPosition = player!!.currentPosition
                    dbHelper?.addRecentWatch(currentFile)

                }
            }
            // Seeking to 0 before savePlayerState means resumeWindow and resumePosition record
            // position 0 of the current window, not where playback stopped.
            player!!.seekTo(0)
            saveTrackSelectorParameters()
            savePlayerState()
            player!!.release()
            player = null
            trackSelector = null
            mediaSource = null
        }
        // Releases DRM even when no player exists, so a manager left over from a failed setup is
        // freed.
        releaseDrmSession()
    }

    private fun releaseDrmSession() {
        if (mediaDrm != null) {
            mediaDrm!!.release()
            mediaDrm = null
        }
    }

    /**
     * A value of 0 clears the fullscreen, hide-navigation and immersive flags set by hideSystemUi.
     */
    private fun showSystemUi() {
        try {
            playerView?.systemUiVisibility = 0
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The menu key goes straight to onKeyDown or onKeyUp, so a press hides the controller and a
     * release shows it; other keys take the default path.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode

        val isDown = event.action == KeyEvent.ACTION_DOWN

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return if (isDown) {
                onKeyDown(keyCode, event)
            } else onKeyUp(keyCode, event)
        }

        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        if (playerView != null)
            playerView!!.hideController()

        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (playerView != null)
            playerView!!.showController()

        return super.onKeyUp(keyCode, event)
    }

    /**
     * Called from onPause for video only.
     */
    private fun pausePlayer() {
        try {
            if (player != null) {
                // With the controller showing, this pauses and hides it. Otherwise pausing happens
                // through a click on the pause view.
                if (playerView != null && playerView!!.isControllerVisible) {
                    player?.playWhenReady = false
                    playerView?.hideController()
                } else {
                    playerView?.showController()
                    // Focusing and then clicking the pause view lets the control view pause
                    // playback and update its own buttons.
                    findViewById<View>(R.id.exo_pause).requestFocus()
                    findViewById<View>(R.id.exo_pause).performClick()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Next and previous release first, so the left item's position is stored and a fresh player is
     * built. playbackPosition is zeroed after the release, because release sets it to the old
     * position.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.exo_ffwdd -> seekBy(true)
            R.id.exo_reww -> seekBy(false)
            R.id.exo_prevv -> {
                releasePlayer()
                selectPreviousItem()
                playbackPosition = 0
                playCurrentItem()
            }
            R.id.exo_nextt -> {
                releasePlayer()
                selectNextItem()
                playbackPosition = 0
                playCurrentItem()
            }
            R.id.btn_aspect_ratio -> cyclePlayerAspectRatio()
            // Opens the track selection dialog for the current selector and player.
            R.id.btn_player_tracker -> TrackSelectionHelper.showTrackSelectionDialog(this, trackSelector, player)
        }
    }

    /**
     * The backdrop is hidden first and shown again only when the file has an embedded picture that
     * decodes; with no cover it stays hidden. An empty or null path returns before the backdrop is
     * touched.
     */
    private fun showAudioArtwork(audioPath: String?) {

        if (audioPath == null || audioPath.isEmpty()) {
            return
        }

        val rlBackdrop = findViewById<RelativeLayout>(R.id.rl_backdrop)
        if (rlBackdrop != null) {
            rlBackdrop.visibility = View.GONE
        }

        val mediaMetadataRetriever = MediaMetadataRetriever()

        mediaMetadataRetriever.setDataSource(audioPath)
        val coverBytes: ByteArray? = mediaMetadataRetriever.embeddedPicture
        // The retriever is released right after the picture bytes are read; the bitmap is decoded
        // from the copy.
        mediaMetadataRetriever.release()

        if (coverBytes != null) {
            val cover: Bitmap? = BitmapFactory.decodeByteArray(coverBytes, 0, coverBytes.size)

            if (cover != null) {
                val rlBackdropShown = findViewById<RelativeLayout>(R.id.rl_backdrop)
                if (rlBackdropShown != null) {
                    rlBackdropShown.visibility = View.VISIBLE
                }

                val ivBackdrop = findViewById<ImageView>(R.id.iv_backdrop)
                if (ivBackdrop != null) {
                    ivBackdrop.setImageBitmap(cover)
                }

            }
        }
    }

    /**
     * Each press cancels the pending seek and adds or subtracts 10 s, and the overlay shows the
     * total. Forward, forward, back shows "+10s"; a zero total prints "0s" and negatives print
     * with their sign, as in "-10s".
     */
    private fun seekBy(forward: Boolean) {
        try {
            val currentPlayer = player ?: return

            seekHandler!!.removeCallbacksAndMessages(null)
            seekOffset += if (forward) 10000 else -10000


            if (seekOffset > 0) {

                seekOverlayText?.text = "+" + seekOffset / 1000 + "s"
            } else {
                seekOverlayText?.text = (seekOffset / 1000).toString() + "s"
            }


            seekOverlayLayout?.visibility = View.VISIBLE
            // Applies the accumulated offset once the user stops pressing for a second.
            seekHandler!!.postDelayed({
                // Clamped at the start, so with a position of 5000 ms and an offset of -10000 the
                // seek goes to 0.
                currentPlayer.seekTo(Math.max(0L, currentPlayer.currentPosition + seekOffset))
                seekOffset = 0
                seekOverlayLayout?.visibility = View.GONE
            }, 1000)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Wraps from the last item to the first; with 3 items, index 2 becomes 0.
     */
    private fun selectNextItem() {
        playlistIndex = if (playlistIndex == playlist!!.size - 1) 0 else playlistIndex + 1

    }

    private fun selectPreviousItem() {
        // The index wraps from the first item to the last, as selectNextItem wraps forward.
        playlistIndex = if (playlistIndex == 0) playlist!!.size - 1 else playlistIndex - 1
    }

    private fun showTitle(title: String?) {
        titleView?.text = title
    }

    /**
     * Advances the index modulo the five modes, so 4 wraps to 0, and applies, labels and persists
     * the new mode. Clearing mainHandler before posting restarts the 3 s label timer on each
     * press.
     */
    private fun cyclePlayerAspectRatio(): Int {
        aspectRatioIndex++
        aspectRatioIndex %= RESIZE_MODES.size
        resizeMode = RESIZE_MODES[aspectRatioIndex]

        if (playerView != null) {
            val llAspectRatio = findViewById<LinearLayout>(R.id.ll_aspect_ratio)

            val appAspectRatioText = findViewById<TextView>(R.id.app_aspect_ratio_text)



            playerView!!.setResizeMode(resizeMode)

            when (aspectRatioIndex) {
                0 -> appAspectRatioText.text = getString(R.string.exo_fit)
                1 -> appAspectRatioText.text = getString(R.string.exo_fixed_width)
                2 -> appAspectRatioText.text = getString(R.string.exo_fixed_height)
                3 -> appAspectRatioText.text = getString(R.string.exo_fill)
                4 -> appAspectRatioText.text = getString(R.string.exo_zoom)
            }

            AppPreferences.setAspectRatioIndex(aspectRatioIndex)
            llAspectRatio.visibility = View.VISIBLE

            val handler = mainHandler!!
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({ llAspectRatio.visibility = View.GONE }, 3000)
        }

        return resizeMode
    }


    /**
     * An inner class, so it reads and changes the activity's player, flags and views directly.
     */
    private inner class PlayerEventListener : Player.EventListener {

        /**
         * Saves the resume fields only while the player holds an error.
         */
        override fun onPositionDiscontinuity(reason: Int) {
            if (player != null && player?.playerError != null) {
                savePlayerState()
            }
        }

        /**
         * Acts only when the activity is finishing or destroyed: it reports through onFatalError
         * and releases the player.
         */
        override fun onPlayerError(error: ExoPlaybackException) {
            if (isFinishing || isDestroyed) {
                onFatalError(true)
                releasePlayer()
            }
        }

        /**
         * Buffering shows the spinner; READY hides it and applies the one-time start position.
         */
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> progressBar?.visibility = View.VISIBLE


                Player.STATE_READY -> {
                    onStateReady(0)
                    progressBar?.visibility = View.GONE
                    try {
                        if (player != null) {
                            // For example, resume choice 2 with 125000 stored makes the first
                            // READY seek to 125 s; the flag is then cleared, so later READY states
                            // don't seek again.
                            if (shouldRestorePosition) {
                                shouldRestorePosition = false
                                player?.seekTo(playbackPosition)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                // For a video with a saved entry, the entry is deleted so a finished file offers
                // no resume, and positionSaved stops releasePlayer from adding it back. The next
                // button click then advances, wrapping at the end.
                Player.STATE_ENDED -> {
                    if (mediaType == "type_video" && dbHelper!!.hasResumePosition(contentId)) {
                        dbHelper!!.deleteRecentWatch(contentId)
                        positionSaved = true
                    }

                    getNextButton()?.performClick()
                }

            }

        }

        /**
         * Compares by identity with the last array seen, so each new track set is checked once,
         * with one toast for each unsupported type.
         */
        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
            if (trackGroups !== trackGroupArray) {
                val mappedTrackInfo = trackSelector?.currentMappedTrackInfo
                if (mappedTrackInfo != null) {
                    // Video track type reported as unsupported.
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        ToastHelper.showToast(getString(R.string.error_unsupported_video))
                    }
                    // Audio track type reported as unsupported.
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        ToastHelper.showToast(getString(R.string.error_unsupported_audio))
                    }
                }
                trackGroupArray = trackGroups
            }
        }

    }

    /**
     * A retry from the player view releases the failed player, so initializePlayer builds a new
     * one.
     */
    override fun preparePlayback() {
        releasePlayer()
        initializePlayer()
    }

    /**
     * Empty hook called at each STATE_READY with 0.
     */
    fun onStateReady(playbackState: Int) {}

    /**
     * Empty hook called before release when a player error arrives while the activity is finishing
     * or destroyed.
     */
    fun onFatalError(playerFailed: Boolean) {}

    /**
     * Used by STATE_ENDED to move on through the same path as a user press.
     */
    fun getNextButton(): ImageButton? {
        return nextButton
    }

    companion object {

        // Saved instance state keys.

        private val KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters"
        /**
         * Keys for the resume window, position and auto-play flag in the saved instance state.
         */
        private val KEY_WINDOW = "window"
        private val KEY_POSITION = "position"
        private val KEY_AUTO_PLAY = "auto_play"

        /**
         * The order matches the labels in cyclePlayerAspectRatio, with index 0 as fit, and it
         * defines the cycle order.
         */
        private val RESIZE_MODES = intArrayOf(
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        )

        // Activity extras.
        private val DRM_SCHEME_EXTRA = "drm_scheme"
        /**
         * Either this or the scheme extra turns on DRM setup; when both are present the scheme
         * extra is read.
         */
        private val DRM_SCHEME_UUID_EXTRA = "drm_scheme_uuid"
        private val DRM_LICENSE_URL_EXTRA = "drm_license_url"
        private val DRM_KEY_REQUEST_PROPERTIES_EXTRA = "drm_key_request_properties"
        private val DRM_MULTI_SESSION_EXTRA = "drm_multi_session"

        /**
         * Intent extra and its accepted values for choosing the track selection algorithm.
         */
        private val ABR_ALGORITHM_EXTRA = "abr_algorithm"
        private val ABR_ALGORITHM_DEFAULT = "default"
        private val ABR_ALGORITHM_RANDOM = "random"

        /**
         * One instance shared by every activity instance and installed as the default cookie
         * handler.
         */
        private val cookieManager = CookieManager()

        /**
         * Accepts cookies only from the server of the original request.
         */
        init {
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        }
    }

}
