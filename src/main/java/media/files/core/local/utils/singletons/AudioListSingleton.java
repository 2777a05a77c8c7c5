/*
 * Holds one process-wide list of audio files. setFileList keeps the very list it is given, without
 * copying it, and getFileList returns that same list, or null before any set.
 */
package media.files.core.local.utils.singletons;

import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel;

import java.util.List;

/** The audio files that the local media screen hands to the file player. */
public final class AudioListSingleton {
    private static final AudioListSingleton instance = new AudioListSingleton();
    private List<FileModel> fileList;

    private AudioListSingleton() {
    }

    public static AudioListSingleton getInstance() {
        return instance;
    }

    public List<FileModel> getFileList() {
        return fileList;
    }

    public void setFileList(List<FileModel> fileList) {
        this.fileList = fileList;
    }
}
