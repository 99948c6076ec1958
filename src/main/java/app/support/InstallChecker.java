/*
 * Answers whether an app is installed, by package name or by the package inside an APK file, and
 * starts an installed app's launcher activity. The URI overload and isAppInstalled both end in the
 * name check, which asks the PackageManager.
 */
package app.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.tapsdk.tapad.internal.utils.TapADLogger;

import java.io.File;

import utils.ApkUtils;

public abstract class InstallChecker {

    public static boolean isInstalled(Context context, String packageName) {
        if (context == null || packageName == null || packageName.length() == 0) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // the catch turns that into false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether the package inside the APK file named by the URI is installed.
     */
    public static boolean isInstalled(Context context, Uri apkUri) {
        if (context == null || apkUri == null || apkUri.getPath() == null) {
            return false;
        }
        // The URI's path is used directly as a file path. A null package name from ApkUtils gives
        // false.
        String packageName = ApkUtils.getApkPackageName(context, new File(apkUri.getPath()));
        return packageName != null && isInstalled(context, packageName);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return isInstalled(context, packageName);
    }

    /**
     * Starts the package's launcher activity; false when it has none or the start fails.
     */
    public static boolean launchApp(Context context, String packageName) {
        try {
            Intent intent = PackageIntents.getLaunchIntent(context, packageName);
            if (intent == null) {
                return false;
            }
            // NEW_TASK lets a context that is not an activity, such as the application context,
            // start the activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            TapADLogger.e("launchApp failed: " + e);
            return false;
        }
    }
}
