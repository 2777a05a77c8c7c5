/*
 * Goes between screens as a Parcelable: writeToParcel and the Parcel constructor must keep the
 * same field order, since fields are read back by position. file travels as its path and comes
 * back as a new File, or as null when it was null.
 */
package com.zenvizo.xtreamproiptv.ndplayer.models

import android.os.Parcel
import android.os.Parcelable
import java.io.File

/** A video or audio file of the device; type is "type_video" or "type_audio". */
class FileModel() : Parcelable {
    var id: String? = null
    var type: String? = null
    var title: String? = null
    var path: String? = null
    var file: File? = null
    var folderName: String? = null
    var watchedPosition: Long = 0

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        type = parcel.readString()
        title = parcel.readString()
        path = parcel.readString()
        // File is not Parcelable, so only its path is carried.
        file = parcel.readString()?.let { File(it) }
        folderName = parcel.readString()
        watchedPosition = parcel.readLong()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(type)
        parcel.writeString(title)
        parcel.writeString(path)
        parcel.writeString(file?.path)
        parcel.writeString(folderName)
        parcel.writeLong(watchedPosition)
    }

    override fun describeContents(): Int = 0

    /**
     * Named CREATOR so that Kotlin emits the static CREATOR field Android needs to rebuild
     * instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<FileModel> {
        override fun createFromParcel(parcel: Parcel): FileModel = FileModel(parcel)
        override fun newArray(size: Int): Array<FileModel?> = arrayOfNulls(size)
    }
}
