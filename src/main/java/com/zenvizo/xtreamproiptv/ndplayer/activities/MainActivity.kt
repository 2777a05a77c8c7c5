/*
 * Builds its list in code as a plain ListView and fills it only once reading storage is allowed,
 * either at once or after the permission prompt. loadFiles keeps files and the adapter's titles in
 * the same order, so a clicked position indexes files directly. play hands the player the tapped
 * file and, through the audio or video list singleton, all files of its kind.
 */
package com.zenvizo.xtreamproiptv.ndplayer.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.webkit.MimeTypeMap
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel
import com.zenvizo.xtreamproiptv.ndplayer.player.FilePlayerActivity
import media.files.core.local.utils.singletons.AudioListSingleton
import media.files.core.local.utils.singletons.VideoListSingleton
import java.io.File

/** The local media screen: the video and audio files of the device's shared storage. */
class MainActivity : AppCompatActivity() {
    private lateinit var listView: ListView
    private var files: List<FileModel> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        listView = ListView(this)
        setContentView(listView)
        listView.setOnItemClickListener { _, _, position, _ -> play(files[position]) }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED
        ) {
            loadFiles()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_STORAGE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denied or cancelled prompt gives a denial or an empty grantResults, and the list stays
        // empty.
        if (requestCode == REQUEST_STORAGE && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            loadFiles()
        }
    }

    private fun loadFiles() {
        // Walks the whole shared storage tree on the calling thread, keeps the files whose
        // extension maps to a video or audio type, and sorts them by lowercase name, so "b.mp4"
        // comes after "A.mp4".
        files = Environment.getExternalStorageDirectory().walkTopDown()
            .filter { it.isFile }
            .mapNotNull { toFileModel(it) }
            .sortedBy { it.title?.lowercase() }
            .toList()
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, files.map { it.title })
    }

    private fun toFileModel(file: File): FileModel? {
        // The extension is lowercased, so "clip.MP4" looks up "mp4"; an unknown extension returns
        // null and the file is dropped.
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: return null
        // For example, "text/plain" matches neither prefix, so that file is dropped too.
        val type = when {
            mimeType.startsWith("video/") -> TYPE_VIDEO
            mimeType.startsWith("audio/") -> TYPE_AUDIO
            else -> return null
        }
        return FileModel().apply {
            id = file.absolutePath
            this.type = type
            title = file.name
            path = file.absolutePath
            this.file = file
            folderName = file.parentFile?.name
        }
    }

    private fun play(model: FileModel) {
        // Only files of the tapped one's type go into the singleton, in the list's sorted order,
        // and this is set before startActivity.
        val sameKind = files.filter { it.type == model.type }
        if (model.type == TYPE_AUDIO) {
            AudioListSingleton.getInstance().fileList = sameKind
        } else {
            VideoListSingleton.getInstance().fileList = sameKind
        }
        startActivity(Intent(this, FilePlayerActivity::class.java).putExtra("model", model))
    }

    private companion object {
        const val REQUEST_STORAGE = 1
        const val TYPE_VIDEO = "type_video"
        const val TYPE_AUDIO = "type_audio"
    }
}
