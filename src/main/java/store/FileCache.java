/*
 * Stores and looks up byte files under the app cache directory: key "video" and name "a.mp4" give
 * <cacheDir>/tapad_cache/video/a.mp4. ContextHolder.appContext must be set before either method
 * runs.
 */
package store;

import com.tapsdk.tapad.ContextHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files kept in the app's cache folder under "tapad_cache/<key>/<fileName>".
 */
public class FileCache {

    /**
     * The path of the cached file, or "" when there is none.
     */
    public static String getCachedPath(String key, String fileName) {
        File file = fileOf(key, fileName);
        // An empty file counts as not cached.
        return file.isFile() && file.length() > 0 ? file.getAbsolutePath() : "";
    }

    /**
     * Writes the bytes through a temporary file, so a half-written file is never found cached.
     */
    public static String save(byte[] bytes, String key, String fileName) throws IOException {
        File file = fileOf(key, fileName);
        File dir = file.getParentFile();
        // An existing folder is reused; otherwise it is created together with any missing parents.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File temp = new File(dir, fileName + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(bytes);
        }
        // The finished temp file is moved to the final name in one step. If the move fails the
        // temp file is removed so it is not left behind.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("cannot write " + file);
        }
        return file.getAbsolutePath();
    }

    private static File fileOf(String key, String fileName) {
        return new File(new File(new File(ContextHolder.appContext.getCacheDir(), "tapad_cache"), key), fileName);
    }
}
