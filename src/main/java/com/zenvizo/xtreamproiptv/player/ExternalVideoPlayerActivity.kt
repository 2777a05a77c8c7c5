/*
 * Full-screen activity that plays a single media URI taken from a launching intent: a shared
 * stream, a viewed URL, or a "timeshift" extra holding a URL. handleIntent picks the URI, playUrl
 * or the ACTION_SEND branch stores it, and preparePlayback builds an ExoPlayer with an optional
 * DRM session manager, a track selector and a media source for DASH, SmoothStreaming, HLS or
 * progressive content. The player event listener drives the spinner, resumes from savedPosition
 * once per player, and on errors either rebuilds the player or retries up to five times.
 * releasePlayer must run before preparePlayback can build a new player, since preparePlayback does
 * nothing while one exists. Key events, the seek buttons and the aspect-ratio button all go
 * through the shared PlayerView controller and a few Handlers that delay overlay work.
 */
package com.zenvizo.xtreamproiptv.player

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.core.shared.prefs.AppConfig
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo
import com.google.android.exoplayer2.trackselection.RandomTrackSelection
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.PlaybackPreparer
import com.zenvizo.xtreamproiptv.models.StreamDataModel
import com.zenvizo.xtreamproiptv.utils.CommonUtils
import com.zenvizo.xtreamproiptv.utils.ToastHelper
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.UUID
import shotime.stream.com.R

/**
 * Plays media URLs handed to it through intents.
 */
class ExternalVideoPlayerActivity : AppCompatActivity(),
    View.OnClickListener, PlaybackPreparer, PlayerControlView.VisibilityListener {

    /**
     * Built once in onCreate and shared by every media source factory in buildMediaSource, so it
     * must be set before preparePlayback runs.
     */
    private var dataSourceFactory: DataSource.Factory? = null
    private var player: SimpleExoPlayer? = null
    /**
     * Holds only the source of the current player; releasePlayer clears it together with the
     * player.
     */
    private var mediaSource: MediaSource? = null
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Track selection parameters carried across player rebuilds and configuration changes:
     * restored from the saved bundle or built fresh in onCreate, copied from the live selector by
     * saveTrackParameters, and applied to each new selector in preparePlayback.
     */
    private var trackParameters: DefaultTrackSelector.Parameters? = null
    /**
     * Compared by identity in onTracksChanged so the unsupported-track toasts fire once per new
     * track group array.
     */
    private var lastSeenTrackGroupArray: TrackGroupArray? = null
    /**
     * The URI actually played; preparePlayback uses it in place of the intent data, so it must be
     * set by playUrl or the ACTION_SEND branch first.
     */
    private var uri: Uri? = null
    private var autoPlay = false
    /**
     * Start position passed to seekTo when windowIndex is set; C.TIME_UNSET after
     * resetPlaybackState.
     */
    private var playbackPosition: Long = 0 // in milliseconds
    private var streamModel: StreamDataModel? = null
    private var mainHandler: Handler? = null
    private var seekHandler: Handler? = null
    /**
     * Seek distance gathered from repeated forward or rewind presses; it is applied and zeroed by
     * SeekRunnable one second after the last press.
     */
    private var seekOffset = 0
    /**
     * Position in milliseconds, as an Int, that the first STATE_READY of each player seeks to
     * while resumePending is true.
     */
    private var savedPosition = 0
    private var titleView: TextView? = null
    private var playButton: ImageButton? = null
    private var pauseButton: ImageButton? = null

    private var rewindButton: ImageButton? = null
    private var forwardButton: ImageButton? = null
    var nextButton: ImageButton? = null
        private set
    private var prevButton: ImageButton? = null
    private var trackButton: ImageButton? = null
    /**
     * Upper bound checked by scheduleRetry; with the value 5, the sixth failure shows the error
     * status instead of retrying.
     */
    private val maxRetries = 5
    var retryCount = 0
    /**
     * Read by scheduleRetry and onPlayerError to skip work while a retry is marked pending.
     */
    var retryPending = false
        private set
    private var retryHandler: Handler? = null
    /**
     * Index into resizeModes, from 0 to 4; loaded from AppConfig in onCreate and saved back by
     * cycleAspectRatio.
     */
    private var aspectRatioMode = 0
    private var resizeMode = resizeModes[0]
    /**
     * True means the next STATE_READY seeks to savedPosition; starts true so the first player also
     * takes that path.
     */
    private var resumePending = true
    private var controllerVisible = false
    /**
     * Records in onPause whether the player meant to play, so onResume restarts only playback that
     * was running.
     */
    private var playOnResume = false


    /**
     * Builds the screen, restores or resets playback state, wires the buttons and then starts
     * playback from the intent; handleIntent comes last because it may call preparePlayback, which
     * needs the handlers, buttons and track parameters set above.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate and setContentView, so the window is full screen from its
        // first layout.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exo_player)
        dataSourceFactory = buildDataSourceFactory()
        // Installs the shared cookie manager as the process-wide default once; the identity check
        // avoids resetting it when the activity is created again.
        if (CookieHandler.getDefault() !== cookieManager) {
            CookieHandler.setDefault(cookieManager)
        }
        // The stored mode indexes resizeModes directly, so it is expected to lie in 0..4.
        aspectRatioMode = AppConfig.getAspectRatioMode()
        findViewById<PlayerView>(R.id.playerView)?.setResizeMode(resizeModes[aspectRatioMode])
        findViewById<PlayerView>(R.id.playerView)?.setControllerVisibilityListener(this)
        findViewById<FrameLayout>(R.id.playerView)?.requestFocus()
        // After a configuration change the saved track parameters and start position are reused;
        // on a fresh start resetPlaybackState marks the window index unset so playback starts from
        // the source default.
        if (savedInstanceState != null) {
            trackParameters =
                savedInstanceState.getParcelable<DefaultTrackSelector.Parameters>(KEY_TRACK_SELECTOR_PARAMETERS)
            autoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY)
            windowIndex = savedInstanceState.getInt(KEY_WINDOW)
            playbackPosition = savedInstanceState.getLong(KEY_POSITION)
        } else {
            trackParameters = DefaultTrackSelector.ParametersBuilder().build()
            resetPlaybackState()
        }
        pauseButton = findViewById(R.id.exo_pause)
        playButton = findViewById(R.id.exo_play)
        prevButton = findViewById(R.id.exo_prevv)
        rewindButton = findViewById(R.id.exo_reww)
        forwardButton = findViewById(R.id.exo_ffwdd)
        nextButton = findViewById(R.id.exo_nextt)
        titleView = findViewById(R.id.exo_title)
        trackButton = findViewById(R.id.btn_player_tracker)
        trackButton?.setOnClickListener(this)
        findViewById<View>(R.id.btn_aspect_ratio).setOnClickListener(this)
        prevButton?.setOnClickListener(this)
        rewindButton?.setOnClickListener(this)
        forwardButton?.setOnClickListener(this)
        nextButton?.setOnClickListener(this)
        // Previous and next are hidden because a single URI is played; rewind and forward stay
        // visible and route through seekBy.
        nextButton?.visibility = View.GONE
        prevButton?.visibility = View.GONE
        rewindButton?.visibility = View.VISIBLE
        forwardButton?.visibility = View.VISIBLE
        // Three separate Handlers, so clearing the seek callbacks never cancels the aspect-ratio
        // hide or a pending retry, and the reverse.
        seekHandler = Handler()
        mainHandler = Handler()
        retryHandler = Handler()
        handleIntent()
    }

    /**
     * Creates and prepares a player only when none exists; callers that want a new player must
     * call releasePlayer first. It checks cleartext policy and storage permission, builds an
     * optional DRM manager from intent extras, picks the adaptive or random track selection
     * factory, then attaches the player to the PlayerView and prepares the media source. Failure
     * while building the DRM manager or an unknown ABR name shows a toast and finishes the
     * activity.
     */
    override fun preparePlayback() {
        if (player == null) {
            val uris: Array<Uri?>
            val abrAlgorithm = intent.getStringExtra("abr_algorithm")
            uris = arrayOf(intent.data)
            // The URL set by playUrl() replaces the intent's data
            uris[0] = uri
            // Stops with a toast when the URI uses cleartext HTTP and the app's network policy
            // forbids it.
            if (!Util.checkCleartextTrafficPermitted(*uris.map { MediaItem.fromUri(it!!) }.toTypedArray())) {
                ToastHelper.showToast(getString(R.string.error_cleartext_not_permitted))
                return
            }
            // When a read-storage permission request is started this returns true and playback is
            // not prepared in this call.
            if (Util.maybeRequestReadExternalStoragePermission( /* context= */this, *uris.requireNoNulls())) {
                return
            }
            var drmSessionManager: DefaultDrmSessionManager? = null
            // DRM is set up only when the intent names a scheme, either as "drm_scheme" or
            // "drm_scheme_uuid"; the former wins when both are present.
            if (intent.hasExtra(DRM_SCHEME_EXTRA) || intent.hasExtra(DRM_SCHEME_UUID_EXTRA)) {
                val drmLicenseUrl =
                    intent.getStringExtra(DRM_LICENSE_URL_EXTRA)
                val keyRequestPropertiesArray =
                    intent.getStringArrayExtra(DRM_KEY_REQUEST_PROPERTIES_EXTRA)
                val multiSession =
                    intent.getBooleanExtra(DRM_MULTI_SESSION_EXTRA, false)
                // The message starts as "unsupported scheme" and becomes "unknown" once a manager
                // is built; it is shown only when drmSessionManager stays null.
                var errorStringId = R.string.error_drm_unsupported_scheme
                // Framework DRM needs API 18 or later, so older devices go straight to the
                // not-supported message.
                if (Util.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    try {
                        // Util.getDrmUuid turns a scheme name or UUID string into a UUID; a null
                        // result leaves drmSessionManager null and the unsupported-scheme message
                        // selected.
                        val drmSchemeUuid = Util.getDrmUuid(
                            intent.getStringExtra(
                                if (intent.hasExtra(DRM_SCHEME_EXTRA)) DRM_SCHEME_EXTRA else DRM_SCHEME_UUID_EXTRA
                            )
                        )
                        if (drmSchemeUuid != null) {
                            drmSessionManager =
                                createDrmSessionManager(
                                    drmSchemeUuid,
                                    drmLicenseUrl ?: "",
                                    keyRequestPropertiesArray,
                                    multiSession
                                )
                            errorStringId = R.string.error_drm_unknown
                        }
                    } catch (e: UnsupportedDrmException) {
                        // UnsupportedDrmException from FrameworkMediaDrm.newInstance is mapped to
                        // a message by its reason code.
                        errorStringId =
                            if (e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) R.string.error_drm_unsupported_scheme else R.string.error_drm_unknown
                    }
                } else {
                    errorStringId = R.string.error_drm_not_supported
                }
                if (drmSessionManager == null) {
                    ToastHelper.showToast(getString(errorStringId))
                    finish()
                    return
                }
            }

            val trackSelectionFactory: com.google.android.exoplayer2.trackselection.ExoTrackSelection.Factory
            // A missing extra or "default" gives adaptive selection, "random" gives random
            // selection, and any other value ends the activity.
            if (abrAlgorithm == null || DEFAULT_ABR_ALGORITHM == abrAlgorithm) {
                trackSelectionFactory = com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory()
            } else if (RANDOM_ABR_ALGORITHM == abrAlgorithm) {
                trackSelectionFactory = RandomTrackSelection.Factory()
            } else {
                ToastHelper.showToast(getString(R.string.error_unrecognized_abr_algorithm))
                finish()
                return
            }
            val renderersFactory =
                DefaultRenderersFactory( /* context= */this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            trackSelector = DefaultTrackSelector(trackSelectionFactory)
            trackSelector?.setParameters(trackParameters!!)
            // Clearing this lets the unsupported-track toasts in onTracksChanged() fire again for the new
            // player.
            lastSeenTrackGroupArray = null

            player = SimpleExoPlayer.Builder(this,
                renderersFactory).setTrackSelector(
                trackSelector!!).build()
            player?.addListener(PlayerEventListener())
            // Playback starts as soon as the player is ready, independent of the autoPlay value
            // restored from the bundle.
            player?.playWhenReady = true
            // Logs player and track events through the library's EventLogger for debugging.
            player?.addAnalyticsListener(com.google.android.exoplayer2.util.EventLogger(trackSelector))

            findViewById<PlayerView>(R.id.playerView)?.setPlayer(
                player
            )
            // Lets the controller's play button call preparePlayback again.
            findViewById<PlayerView>(R.id.playerView)?.setPlaybackPreparer(
                this
            )
            val mediaSources = arrayOfNulls<MediaSource>(1)

            // Only one source is built; the loop and array keep the multi-URI shape with a fixed
            // length of 1.
            for (i in 0 until 1) {
                val uri = uris[i]

                // An empty override extension makes content type inference rely on the URI alone.
                mediaSources[i] = buildMediaSource(uri!!, "", drmSessionManager)
            }
            mediaSource = mediaSources[0]
            // When a window index was saved, the player seeks there first and prepare keeps that
            // position (resetPosition false); otherwise prepare resets to the default start.
            val haveStartPosition = windowIndex != C.INDEX_UNSET
            if (haveStartPosition) {
                player?.seekTo(windowIndex, playbackPosition)
            }
            player?.prepare(mediaSource!!, !haveStartPosition, false)

        }


    }

    /**
     * Called for stop and pause keys and from onPause. With the controller showing it clears
     * playWhenReady and hides the controller; otherwise it shows the controller and clicks its
     * pause button, which pauses through the controller. Any exception is printed and ignored.
     */
    private fun pausePlayback() {
        try {
            if (player != null) {
                if (findViewById<PlayerView>(R.id.playerView) != null) {
                    if (findViewById<PlayerView>(R.id.playerView)?.isControllerVisible == true
                    ) {
                        player?.playWhenReady = false
                        findViewById<PlayerView>(R.id.playerView)?.hideController()
                        return
                    }
                }
                findViewById<PlayerView>(R.id.playerView)?.showController()
                findViewById<View>(R.id.exo_pause).requestFocus()
                findViewById<View>(R.id.exo_pause).performClick()

            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()

        }
    }

    /**
     * Handles the media play key: hides the controller if it is showing, else shows it and clicks
     * its play button.
     */
    private fun togglePlayback() {

        try {
            if (player != null) {
                if (findViewById<PlayerView>(R.id.playerView).isControllerVisible) {
                    findViewById<PlayerView>(R.id.playerView)?.hideController()
                } else {
                    findViewById<PlayerView>(R.id.playerView)?.showController()
                    findViewById<ImageButton>(R.id.exo_play).requestFocus()
                    findViewById<ImageButton>(R.id.exo_play).performClick()
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()

        }

    }

    /**
     * Saves track parameters and playback state from the live player, then releases it and clears
     * player, source and selector so preparePlayback can build a new one. The DRM session is
     * released in every case, even when no player exists.
     */
    private fun releasePlayer() {

        if (player != null) {
            // Stored before the seek below so the value reflects where playback was; resumePending
            // makes the next player's first STATE_READY seek back to it.
            savedPosition = player?.currentPosition?.toInt()!!
            resumePending = true
            player?.seekTo(0)
            saveTrackParameters()
            savePlaybackState()


            player?.release()
            player = null
            mediaSource = null
            trackSelector = null
        }
        releaseDrmSession()
    }

    /**
     * Releases the FrameworkMediaDrm instance if one is held; the null assignment keeps a second
     * call from releasing it again.
     */
    private fun releaseDrmSession() {
        if (drmSession != null) {
            drmSession?.release()
            drmSession = null
        }
    }

    /**
     * Schedules another playback attempt after a fixed delay, or shows an error
     * once the retry limit is reached.
     */
    private fun scheduleRetry() {
        // Retries stop once retryCount reaches maxRetries: the error text is shown, the player
        // released and the spinner hidden. With maxRetries 5, after five scheduled attempts the
        // next failure ends here.
        if (retryCount >= maxRetries) {
            val errorMessage =
                getString(R.string.playback_error_message)
            showErrorStatus(errorMessage)
            releasePlayer()
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            return
        }

        if (retryPending) return

        // Each attempt waits three seconds; the posted block then counts the attempt, shows a
        // toast such as "(2/5 )", and rebuilds the player from scratch.
        val retryDelayMs = 3000L // 3 seconds

        retryHandler?.postDelayed({
            if (!retryPending) {
                retryCount++
                ToastHelper.showToast(getString(R.string.play_back_error) + " (" + retryCount + "/" + maxRetries + " )")
                releasePlayer()
                preparePlayback()
            }
        }, retryDelayMs)
    }

    /**
     * Maps key releases to the same actions as dispatchKeyEvent's key-down branch: play/pause
     * toggles, play shows the controller and presses play, and stop or pause pauses. Other keys go
     * to the default handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                togglePlayPause()
                true
            }

            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                togglePlayback()
                true
            }

            KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                pausePlayback()
                true
            }

            else -> super.onKeyUp(keyCode, event)
        }
    }


    // Playback preparer and controller visibility callbacks

    override fun onVisibilityChange(visibility: Int) {

        // While the controller shows, the system bars appear and focus goes to the pause button if
        // it is visible, otherwise to play, so a remote's center key acts on the current state;
        // when it hides, immersive mode returns.
        if (visibility == View.VISIBLE) {
            showSystemUi()

            // Request focus on the control buttons
            if (pauseButton != null && pauseButton?.getVisibility() == View.VISIBLE) {
                pauseButton?.setFocusable(true)
                pauseButton?.requestFocus()
                pauseButton?.requestFocusFromTouch()
            } else if (playButton != null) {
                playButton?.setFocusable(true)
                playButton?.requestFocus()
                playButton?.requestFocusFromTouch()
            }
        } else {
            hideSystemUi()
        }
    }

    /**
     * Accumulates a ten-second step per press and applies the total one second after the last
     * press. Two forward presses give seekOffset 20000 and the text "+20s"; one rewind gives
     * -10000 and "-10s". Clearing the seek Handler first restarts the one-second wait on every
     * press, so only the last SeekRunnable runs.
     */
    private fun seekBy(forward: Boolean) {
        try {
            // Nothing happens when no player exists.
            val currentPlayer = player ?: return
            val handler = seekHandler!!
            handler.removeCallbacksAndMessages(null)
            val seekAmount = 10_000 // milliseconds
            seekOffset += if (forward) seekAmount else -seekAmount
            val seekText = findViewById<TextView>(R.id.tv_seek_overlay)
            if (seekOffset > 0) {
                seekText?.text = "+" + seekOffset / 1000 + "s"
            } else {
                seekText?.text = (seekOffset / 1000).toString() + "s"
            }
            findViewById<LinearLayout>(R.id.ll_seek_overlay)?.visibility = View.VISIBLE
            // The runnable reads the activity's seekOffset when it runs, so presses made before it
            // fires are included.
            seekHandler!!.postDelayed(SeekRunnable(currentPlayer, this, forward), 1000)
        } catch (exception: java.lang.Exception) {
            exception.printStackTrace()
        }
    }

    /** Applies the accumulated seek offset and hides the seek overlay. */
    internal class SeekRunnable(
        player: SimpleExoPlayer,
        activity: ExternalVideoPlayerActivity,
        forward: Boolean
    ) : Runnable {
        /**
         * Captured at construction; the player used is the one current when seekBy was called.
         */
        private val player: SimpleExoPlayer
        private val activity: ExternalVideoPlayerActivity
        private val forward: Boolean

        init {
            this.player = player
            this.activity = activity
            this.forward = forward
        }

        /**
         * Seeks relative to the position at run time, hides the overlay, clears the offset for the
         * next burst of presses, and shows the spinner until the player reports its next state.
         */
        override fun run() {
            this.player.seekTo(this.player.currentPosition + this.activity.seekOffset)
            this.activity.findViewById<View>(R.id.ll_seek_overlay)?.visibility = View.GONE
            this.activity.seekOffset = 0
            this.activity.findViewById<View>(R.id.progressBar)?.visibility = View.VISIBLE
        }
    }

    /** Hides the aspect ratio label. */
    internal class HideOverlayRunnable(private val layout: LinearLayout) : Runnable {
        /**
         * Posted with a three-second delay by cycleAspectRatio.
         */
        override fun run() {
            layout.visibility = View.GONE
        }
    }

    /**
     * Forward and rewind go through seekBy, the tracker button opens the track selection dialog
     * for the current selector and player, and the aspect-ratio button cycles resize modes.
     */
    override fun onClick(v: View) {
        // Handle control button clicks
        when (v.id) {

            R.id.exo_ffwdd -> seekBy(true)
            R.id.exo_reww -> seekBy(false)
            R.id.btn_player_tracker -> TrackSelectionHelper.showTrackSelectionDialog(
                this,
                trackSelector,
                player
            )

            R.id.btn_aspect_ratio -> cycleAspectRatio()
        }
    }

    private fun showSystemUi() {
        try {

            // SYSTEM_UI_FLAG_VISIBLE clears the immersive flags set by hideSystemUi.
            findViewById<FrameLayout>(R.id.playerView)?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun hideSystemUi() {
        try {
            if (findViewById<PlayerView>(R.id.playerView) != null) {
                // Sticky immersive mode keeps the bars hidden and lets a swipe show them only
                // briefly.
                findViewById<FrameLayout>(R.id.playerView)?.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun setTitleText(title: String) {

        titleView?.text = title
    }


    /**
     * Shows a toast and leaves the activity through the back-press path.
     */
    private fun showUnsupportedFile() {
        ToastHelper.showToast("file not supported")
        onBackPressed()
    }

    /**
     * Shows the status panel with the given text; scheduleRetry uses it once retries run out.
     */
    private fun showErrorStatus(errorMessage: String) {

        findViewById<LinearLayout>(R.id.app_video_status)?.visibility = View.VISIBLE
        val errorView =
            findViewById<TextView>(R.id.app_video_status_text)
        errorView?.text = errorMessage
    }

    private fun handleIntent() {
        val action = intent.action
        val type = intent.type
        if (type == null || action == null) {
            showUnsupportedFile()
        } else {
            when (action) {
                Intent.ACTION_SEND -> {
                    when (type) {
                        "video/*", "audio/*" -> {
                            val streamUri =
                                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                            if (streamUri != null) {
                                uri = streamUri
                                retryCount = 0
                                preparePlayback()
                            } else showUnsupportedFile()
                        }
                        else -> {
                            showUnsupportedFile()
                        }
                    }

                }
                Intent.ACTION_VIEW -> {
                    val dataUri = intent.dataString
                    if (dataUri != null && dataUri.isNotEmpty()) {
                        // For "a/b/clip.mp4" start is 4 and the title "clip.mp4"; a string with no
                        // slash gives start 0 and the whole string.
                        val start = dataUri.lastIndexOf("/") + 1
                        val title = dataUri.substring(start)
                        setTitleText(title)
                        playUrl(dataUri)
                    } else {
                        showUnsupportedFile()
                    }
                }
                "timeshift" -> {
                    val dataUri = intent?.extras?.getString("url")
                    if (dataUri != null && dataUri.isNotEmpty()) {
                        playUrl(dataUri)
                    } else {
                        showUnsupportedFile()
                    }
                }
                Intent.ACTION_SEND_MULTIPLE -> {
                }
                else -> {
                    showUnsupportedFile()
                }
            }
        }

    }

    /**
     * Parses the URL, clears the retry count for the new stream and prepares playback; it has no
     * effect while a player already exists.
     */
    fun playUrl(url: String) {
        uri = Uri.parse(url)
        retryCount = 0
        preparePlayback()
    }

    /**
     * Handles playback keys before the focused views see them. Play, pause and stop are acted on
     * at key down and consumed; their key-up goes to onKeyUp. A center or enter release while the
     * controller is hidden only shows the controller. Fast-forward and rewind key downs click the
     * on-screen seek buttons, which reach seekBy. Other keys fall through to the default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Only non-null events are handled here; a null event throws.
        val keyCode = event!!.keyCode
        val action = event.action
        val isKeyDown = action == KeyEvent.ACTION_DOWN
        // Play, pause and stop act on key down here and are consumed, as the forward and rewind
        // keys are below, so the player view does not act on them a second time; their release
        // goes to onKeyUp here, before the focused player view can take it.
        if (!isKeyDown) when (keyCode) {
            KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PAUSE -> return onKeyUp(keyCode, event)
        } else when (keyCode) {
            KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                togglePlayPause()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                togglePlayback()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                pausePlayback()
                return true
            }
        }



        try {
            if (player != null) {

                // Consuming the release keeps the controller from seeing the press that opened it;
                // focus ends on the play button, the second request.
                if (!findViewById<PlayerView>(R.id.playerView).isControllerVisible &&
                    !isKeyDown && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                ) {
                    if (player != null) {

                        if (!findViewById<PlayerView>(R.id.playerView).isControllerVisible) {
                            findViewById<PlayerView>(R.id.playerView)?.showController()
                            findViewById<ImageButton>(R.id.exo_pause).requestFocus()
                            findViewById<ImageButton>(R.id.exo_play).requestFocus()
                        }
                    }
                    return true
                }
                if (isKeyDown) {
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_STEP_FORWARD ||
                        keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                    ) {
                        forwardButton?.performClick()
                        return true
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD ||
                        keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                    ) {
                        rewindButton?.performClick()
                        return true
                    }
                }

            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }



        return super.dispatchKeyEvent(event)
    }

    /**
     * Remembers whether playback was running, pauses it through the controller and stores the
     * position in savedPosition, converted from Long to Int by CommonUtils.
     */
    override fun onPause() {
        super.onPause()
        playOnResume = player?.playWhenReady == true
        pausePlayback()
        player?.let {
            savedPosition = CommonUtils.longToInt(player?.currentPosition ?: 0L)
        }
    }


    /**
     * Releases the player and DRM session and drops any pending retry so no rebuild runs after the
     * activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        savedPosition = 0
        releasePlayer()
        retryHandler?.removeCallbacksAndMessages(null)

    }

    override fun onResume() {
        super.onResume()
        // Playback that onPause paused starts again.
        if (playOnResume) player?.playWhenReady = true
        if (findViewById<PlayerView>(R.id.playerView) != null) {
            // Shows the controller so focus lands on a control after returning.
            findViewById<PlayerView>(R.id.playerView)?.showController()
        }
    }

    /**
     * Moves to the next resize mode, wrapping after the last: from mode 4, (4 + 1) % 5 gives 0,
     * fit. The new mode is applied to the PlayerView, labeled, saved in AppConfig, and the label
     * stays visible for three seconds after the last press because earlier hide callbacks are
     * cleared.
     */
    private fun cycleAspectRatio(): Int {
        aspectRatioMode = (aspectRatioMode + 1) % resizeModes.size
        resizeMode = resizeModes[aspectRatioMode]
        if (findViewById<PlayerView>(R.id.playerView) != null) {
            val llAspectRatio =
                findViewById<LinearLayout>(R.id.ll_aspect_ratio)
            val appAspectRatioText = findViewById<TextView>(R.id.app_aspect_ratio_text)
            findViewById<PlayerView>(R.id.playerView)?.setResizeMode(resizeMode)
            // The label indexes match the order of resizeModes.
            when (aspectRatioMode) {
                0 -> appAspectRatioText.text = getString(R.string.exo_fit)
                1 -> appAspectRatioText.text = getString(R.string.exo_fixed_width)
                2 -> appAspectRatioText.text = getString(R.string.exo_fixed_height)
                3 -> appAspectRatioText.text = getString(R.string.exo_fill)
                4 -> appAspectRatioText.text = getString(R.string.exo_zoom)
            }


            AppConfig.setAspectRatioMode(aspectRatioMode)


            llAspectRatio.visibility = View.VISIBLE
            val handler = mainHandler!!
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed(HideOverlayRunnable(llAspectRatio), 3000)
        }
        return resizeMode
    }

    /**
     * Toggle for the space, headset-hook and play/pause keys: hides the controller if shown;
     * otherwise shows it and clicks pause while the player means to play, or play when it is
     * paused.
     */
    private fun togglePlayPause() {
        try {
            if (player != null) {

                if (findViewById<PlayerView>(R.id.playerView).isControllerVisible) {
                    findViewById<PlayerView>(R.id.playerView)?.hideController()
                } else {
                    findViewById<PlayerView>(R.id.playerView).showController()
                    if (player?.playWhenReady == true) {
                        findViewById<ImageButton>(R.id.exo_pause).requestFocus()
                        findViewById<ImageButton>(R.id.exo_pause).performClick()
                    } else {
                        findViewById<ImageButton>(R.id.exo_play).requestFocus()
                        findViewById<ImageButton>(R.id.exo_play).performClick()
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The save helpers run first so the bundle gets the live player's track parameters, play flag,
     * window and position rather than older copies.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveTrackParameters()
        savePlaybackState()
        outState.putParcelable(
            KEY_TRACK_SELECTOR_PARAMETERS, trackParameters
        )
        outState.putBoolean(KEY_AUTO_PLAY, autoPlay)
        outState.putInt(KEY_WINDOW, windowIndex)
        outState.putLong(KEY_POSITION, playbackPosition)
    }





    /**
     * Copies play flag, window index and content position from the live player; a negative content
     * position is stored as 0. Does nothing without a player.
     */
    private fun savePlaybackState() {
        if (player != null) {
            autoPlay = player!!.playWhenReady
            windowIndex = player!!.currentWindowIndex
            playbackPosition = Math.max(0L, player!!.contentPosition)
        }
    }

    /**
     * Keeps the live selector's parameters so the next player or a recreated activity starts with
     * the same track choices.
     */
    private fun saveTrackParameters() {
        if (trackSelector != null) {
            trackParameters = trackSelector!!.parameters
        }
    }


    // Internal methods


    private fun buildDataSourceFactory(): DataSource.Factory {
        // DemoApplication.getInstance(this) supplies the data source factory used by every media
        // source.
        return DemoApplication.getInstance(this).buildDataSourceFactory()
    }

    /**
     * Builds a DRM session manager that fetches licenses over HTTP from licenseUrl. Key request
     * properties come as flat key/value pairs: ["a", "1", "b", "2"] sets a=1 and b=2; with an odd
     * length the last entry is skipped, since the loop needs i + 1 in range. Any earlier
     * FrameworkMediaDrm is released before a new one is created for the UUID.
     */
    @Throws(UnsupportedDrmException::class)
    private fun createDrmSessionManager(
        uuid: UUID,
        licenseUrl: String,
        keyRequestPropertiesArray: Array<String>?,
        multiSession: Boolean
    ): DefaultDrmSessionManager {
        val licenseDataSourceFactory = DemoApplication.getInstance(this).buildHttpDataSourceFactory()
        val drmCallback =
            HttpMediaDrmCallback(licenseUrl, licenseDataSourceFactory)
        if (keyRequestPropertiesArray != null) {
            var i = 0
            while (i < keyRequestPropertiesArray.size - 1) {
                val key = keyRequestPropertiesArray[i]
                val value =
                    keyRequestPropertiesArray[i + 1]
                drmCallback.setKeyRequestProperty(key, value)
                i += 2
            }
        }
        releaseDrmSession()
        // Throws UnsupportedDrmException when the device cannot create MediaDrm for this UUID;
        // preparePlayback turns that into a message.
        drmSession = FrameworkMediaDrm.newInstance(uuid)
        return DefaultDrmSessionManager(
            uuid, drmSession!!, drmCallback, null,
            multiSession
        )
    }

    /**
     * Infers the content type from the URI, or from overrideExtension when it is non-empty, and
     * builds the matching source with the shared data source factory and the optional DRM manager.
     * DASH, SmoothStreaming and HLS parsers are wrapped to keep only the offline stream keys
     * recorded for this URI. Any other type throws IllegalStateException.
     */
    private fun buildMediaSource(uri: Uri, overrideExtension: String, drmSessionManager: DrmSessionManager?): MediaSource {
        val type = Util.inferContentType(uri, overrideExtension)
        return when (type) {
            // DASH
            C.TYPE_DASH -> DashMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drmSessionManager).apply {
                setManifestParser(
                    com.google.android.exoplayer2.offline.FilteringManifestParser(
                        com.google.android.exoplayer2.source.dash.manifest.DashManifestParser(),
                        getOfflineStreamKeys(uri)
                    )
                )
            }
                .createMediaSource(uri)
            // SmoothStreaming
            C.TYPE_SS -> com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drmSessionManager).apply {
                setManifestParser(
                    com.google.android.exoplayer2.offline.FilteringManifestParser(
                        com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser(),
                        getOfflineStreamKeys(uri)
                    )
                )
            }
                .createMediaSource(uri)
            // HLS
            C.TYPE_HLS -> com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drmSessionManager).apply {
                setPlaylistParserFactory(
                    com.google.android.exoplayer2.source.hls.playlist.FilteringHlsPlaylistParserFactory(com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory(), getOfflineStreamKeys(uri))
                )
            }
                .createMediaSource(uri)
            // Progressive media
            C.TYPE_OTHER -> com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(dataSourceFactory!!).setDrmSessionManager(drmSessionManager)

                .createMediaSource(uri)
            else -> {
                throw IllegalStateException("Unsupported type: $type")
            }
        }
    }

    /**
     * Marks a fresh start: autoPlay on, no window index and no position, so preparePlayback skips
     * its seek and prepare resets the position.
     */
    private fun resetPlaybackState() {
        autoPlay = true
        windowIndex = C.INDEX_UNSET
        playbackPosition = C.TIME_UNSET
    }

    /**
     * Stream keys recorded for this URI by the application's download tracker, used to filter
     * manifests and playlists.
     */
    private fun getOfflineStreamKeys(uri: Uri): List<com.google.android.exoplayer2.offline.StreamKey> {
        return DemoApplication.getInstance(this)
            .getDownloadTracker().getOfflineStreamKeys(uri)
    }


    /**
     * Drives the UI and recovery from player events; every callback reads the activity's current
     * player field rather than a captured instance.
     */
    private inner class PlayerEventListener : com.google.android.exoplayer2.Player.EventListener {

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

            // Buffering shows the spinner. Ready hides it, resets the retry count and does the
            // one-time resume seek. Ended retries when streamModel's type is "live" and otherwise
            // clicks the next button.
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
                }
                Player.STATE_READY -> {
                    // Reset the retry count on success
                    retryCount = 0
                    findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                    try {
                        // This seek runs once per player: resumePending is cleared before seeking,
                        // and only releasePlayer sets it again. A live stream stays at its live edge.
                        if (player != null && resumePending) {
                            resumePending = false
                            // savedPosition is an Int, so positions above Int.MAX_VALUE
                            // milliseconds cannot be kept there.
                            if (player?.isCurrentWindowLive == false) player?.seekTo(savedPosition.toLong())
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }

                }
                Player.STATE_ENDED -> {
                    if (streamModel?.streamType == "live") {
                        savePlaybackState()
                        scheduleRetry()
                    } else {
                        controllerVisible = true
                        savePlaybackState()
                        nextButton?.performClick()
                    }


                }
            }
        }

        /**
         * State is saved here only when the player currently reports an error.
         */
        override fun onPositionDiscontinuity(reason: Int) {
            if (player != null) {
                val playerError = player?.playerError
                if (playerError != null) {
                    savePlaybackState()
                }
            }
        }

        override fun onTracksChanged(
            trackGroups: TrackGroupArray, trackSelections: com.google.android.exoplayer2.trackselection.TrackSelectionArray
        ) {
            // The mapped track info describes the renderer support for the new track groups; a
            // toast is shown for video or audio when that renderer can play none of its tracks.
            if (trackGroups !== lastSeenTrackGroupArray) {
                val mappedTrackInfo = trackSelector?.currentMappedTrackInfo
                if (mappedTrackInfo != null) {
                    // video renderer has only unsupported tracks
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        ToastHelper.showToast(
                            getString(R.string.error_unsupported_video)
                        )
                    }
                    // audio renderer has only unsupported tracks
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        ToastHelper.showToast(
                            getString(R.string.error_unsupported_audio)
                        )
                    }
                }
                lastSeenTrackGroupArray = trackGroups
            }
        }

        /**
         * Recovers from a playback error. A behind-live-window source error releases the player,
         * clears the saved position and rebuilds, so a live stream restarts at its default
         * position. An error whose text names the FFmpeg decoder exception shows an audio-track
         * hint. Any other error saves state and schedules a delayed retry.
         */
        override fun onPlayerError(error: ExoPlaybackException) {
            if (retryPending) {
                return
            }


            if (isSourceError(error)) {
                // The failed player goes first, so preparePlayback builds a new one.
                releasePlayer()
                resetPlaybackState()
            } else {
                val message = error.toString()
                if (message.contains("com.google.android.exoplayer2.ext.ffmpeg.FfmpegDecoderException")) {
                    ToastHelper.showToast("Audio track issue found. Please change the audio track to none.")
                } else {
                    savePlaybackState()
                    scheduleRetry()
                    return
                }
            }



            // Reached after the source-error and decoder-hint branches; preparePlayback builds a
            // player only when the field is null.
            preparePlayback()


        }
    }

    // Static utilities
    companion object {
        /**
         * Intent extra names read by preparePlayback for DRM setup.
         */
        private const val DRM_SCHEME_EXTRA = "drm_scheme"
        private const val DRM_SCHEME_UUID_EXTRA = "drm_scheme_uuid"
        private const val DRM_LICENSE_URL_EXTRA = "drm_license_url"
        private const val DRM_KEY_REQUEST_PROPERTIES_EXTRA = "drm_key_request_properties"
        private const val DRM_MULTI_SESSION_EXTRA = "drm_multi_session"
        /**
         * Accepted values of the "abr_algorithm" extra.
         */
        private const val DEFAULT_ABR_ALGORITHM = "default"
        private const val RANDOM_ABR_ALGORITHM = "random"
        /**
         * Bundle keys written by onSaveInstanceState and read in onCreate.
         */
        private const val KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters"
        private const val KEY_AUTO_PLAY = "auto_play"
        private const val KEY_WINDOW = "window"
        private const val KEY_POSITION = "position"

        // Resize modes: fit, fixed width, fixed height, fill, zoom
        private val resizeModes: IntArray = intArrayOf(
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        )
        /**
         * Shared by all instances; with ACCEPT_ORIGINAL_SERVER, cookies are accepted only from the
         * host that sent them.
         */
        private var cookieManager: CookieManager? = CookieManager()
        init {
            cookieManager?.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        }
        /**
         * This returns true only for error type 0 with some exception in the cause chain that is a
         * com.google.android.exoplayer2.source.BehindLiveWindowException. The walk ends at the first null cause.
         */
        private fun isSourceError(error: ExoPlaybackException): Boolean {
            // Only source errors (type 0) are checked
            if (error.type != ExoPlaybackException.TYPE_SOURCE) return false
            // The walk starts at the source exception and follows each cause, ending when a cause
            // is null; a self-referencing cause would not end it.
            var cause: Throwable? = error.sourceException
            while (cause != null) {
                if (cause is com.google.android.exoplayer2.source.BehindLiveWindowException) return true
                cause = cause.cause
            }
            return false
        }

    }
    /**
     * C.INDEX_UNSET means no saved window, so preparePlayback skips its start seek; the value 0 is
     * replaced in onCreate before any player is built.
     */
    private var windowIndex = 0

    /**
     * The only FrameworkMediaDrm the activity owns; createDrmSessionManager releases the previous
     * one before replacing it, and releaseDrmSession frees it.
     */
    private var drmSession: FrameworkMediaDrm? = null

}
