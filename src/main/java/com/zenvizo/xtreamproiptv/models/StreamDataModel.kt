/*
 * Holds only streamType, which stays null until something sets it.
 */
package com.zenvizo.xtreamproiptv.models

/** A stream as the players see it; a "live" stream is retried when it ends. */
class StreamDataModel {
    var streamType: String? = null
}
