/*
 * Parses an APK file through the PackageManager without installing it, and reads only the package
 * name from the result.
 */
package utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

/**
 * Reads facts from an APK file that is not installed.
 */
public abstract class ApkUtils {

    /**
     * The package name in the APK's manifest, or null when the file is not a readable APK.
     */
    public static String getApkPackageName(Context context, File apkFile) {
        // Flags 0 request no extra sections; the archive is read from its absolute path.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
        return info != null ? info.packageName : null;
    }
}
