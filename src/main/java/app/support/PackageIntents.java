/*
 * Builds intents that launch an installed package or install a package archive, and produces the
 * file URI the install intent expects at the running API level.
 */
package app.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

public abstract class PackageIntents {
    /**
     * A null or empty name throws IllegalArgumentException. Any error from the package manager is
     * rethrown wrapped in RuntimeException. A package with no launch entry gives the package
     * manager's null.
     */
    public static Intent getLaunchIntent(Context context, String packageName) {
        if (packageName == null || packageName.length() == 0) {
            throw new IllegalArgumentException("packageName is null!");
        }

        try {
            return context.getPackageManager().getLaunchIntentForPackage(packageName);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public static Intent installApkIntent(Uri fileUri) {
        if (fileUri == null) {
            throw new IllegalArgumentException("fileUri is illegal!");
        }
        Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
        // From API 24 the installer is also granted read access to the URI. That is the same
        // level at which getFileUri switches away from a plain file URI.
        intent.setFlags(Build.VERSION.SDK_INT >= 24
                ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION
                : Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        return intent;
    }

    /**
     * On API 24+ the URI comes from a FileProvider whose authority is the package name plus a
     * fixed suffix; a null context gives null. Older levels return a plain file URI.
     */
    public static Uri getFileUri(Context context, java.io.File file) {
        return Build.VERSION.SDK_INT >= 24
                ? context != null
                ? FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".com.tds.ad.fileprovider",
                file
        )
                : null
                : Uri.fromFile(file);
    }
}
