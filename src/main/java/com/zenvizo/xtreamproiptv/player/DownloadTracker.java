/*
 * Wraps the download index given to it; getOfflineStreamKeys scans all downloads on each call,
 * with no caching.
 */
package com.zenvizo.xtreamproiptv.player;

import android.net.Uri;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.StreamKey;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** Answers which stream keys ExoPlayer's download index holds for a URI. */
public class DownloadTracker {
    private final DownloadIndex downloadIndex;

    public DownloadTracker(DownloadIndex downloadIndex) {
        this.downloadIndex = downloadIndex;
    }

    /** The stream keys of the download of this URI, none when nothing usable is downloaded. */
    public List<StreamKey> getOfflineStreamKeys(Uri uri) {
        // The cursor is closed by try-with-resources, also when the scan returns early.
        try (DownloadCursor cursor = downloadIndex.getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                // The first download of the same URI that has not failed wins, including one still
                // in progress.
                if (download.request.uri.equals(uri) && download.state != Download.STATE_FAILED) {
                    return download.request.streamKeys;
                }
            }
        } catch (IOException e) {
            // A failed read is printed and falls through to the empty list.
            e.printStackTrace();
        }
        return Collections.emptyList();
    }
}
