package android.support.v4.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Stand-in for the support library's FileProvider (not served on Maven Central): the called
 * member only. It names the file under the given authority as a content URI.
 */
public class FileProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        // Unchecked absolute path; the library maps configured roots or throws.
        return new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .encodedPath(Uri.encode(file.getAbsolutePath(), "/"))
                .build();
    }
}
