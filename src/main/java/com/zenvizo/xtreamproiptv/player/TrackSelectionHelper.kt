/*
 * Builds a two-step choice from the player's mapped track info: first a list of renderer titles,
 * then ExoPlayer's track dialog for the renderer picked.
 */
package com.zenvizo.xtreamproiptv.player

import android.app.Activity
import android.app.AlertDialog
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder
import shotime.stream.com.R

object TrackSelectionHelper {
    /**
     * Renderer types missing from this map, such as metadata, are never offered.
     */
    private val TITLES = mapOf(
        C.TRACK_TYPE_VIDEO to R.string.exo_track_selection_title_video,
        C.TRACK_TYPE_AUDIO to R.string.exo_track_selection_title_audio,
        C.TRACK_TYPE_TEXT to R.string.exo_track_selection_title_text
    )

    /** Lets the user pick a renderer that has tracks (video, audio, text), then its tracks. */
    fun showTrackSelectionDialog(activity: Activity, trackSelector: DefaultTrackSelector?, player: SimpleExoPlayer?) {
        // Returns without a dialog while there is no mapped track info or when player is null, and
        // below when no renderer qualifies.
        val info = trackSelector?.currentMappedTrackInfo ?: return
        if (player == null) return
        val renderers = (0 until info.rendererCount).filter {
            info.getTrackGroups(it).length > 0 && TITLES.containsKey(player.getRendererType(it))
        }
        if (renderers.isEmpty()) return
        // titles runs parallel to renderers, so which indexes both: with renderers [0, 1] for
        // video and audio, picking the second opens renderer 1.
        val titles = renderers.map { activity.getString(TITLES.getValue(player.getRendererType(it))) }.toTypedArray()
        AlertDialog.Builder(activity)
            .setItems(titles) { _, which ->
                TrackSelectionDialogBuilder(activity, titles[which], trackSelector, renderers[which]).build().show()
            }
            .show()
    }
}
