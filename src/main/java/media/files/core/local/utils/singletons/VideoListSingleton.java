/*
 * Shares one list of video files across the process. The setter stores the caller's list itself,
 * so later changes to it are seen by every reader, and the getter gives null until a list is set.
 */
package media.files.core.local.utils.singletons;

import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel;

import java.util.List;

/** The video files that the local media screen hands to the file player. */
public final class VideoListSingleton {
    private static final VideoListSingleton instance = new VideoListSingleton();
    private List<FileModel> fileList;

    private VideoListSingleton() {
    }

    public static VideoListSingleton getInstance() {
        return instance;
    }

    public List<FileModel> getFileList() {
        return fileList;
    }

    public void setFileList(List<FileModel> fileList) {
        this.fileList = fileList;
    }
}
