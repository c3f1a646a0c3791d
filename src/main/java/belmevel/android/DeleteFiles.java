package belmevel.android;

import belmevel.android.common.fileDir;

import java.io.File;

/**
 * Deletes files and folders for the screens, through fileDir's deletes.
 */
public class DeleteFiles {

    /**
     * Takes a folder or a plain file; false when the path does not exist.
     */
    public boolean DeleteFolder(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        // An existing path that is not a plain file goes to deleteDirectory; the result is
        // fileDir's.
        return file.isFile() ? fileDir.deleteFile(path) : fileDir.deleteDirectory(path);
    }

    public boolean deleteDirectory(String path) {
        return fileDir.deleteDirectory(path);
    }

    public boolean deleteFile(String path) {
        return fileDir.deleteFile(path);
    }
}
