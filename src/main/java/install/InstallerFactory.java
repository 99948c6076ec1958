/*
 * Chooses the package name an Installer waits for, and creates the Installer only when one is
 * known.
 */
package install;

import android.app.Activity;
import android.text.TextUtils;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

import utils.ApkUtils;

public abstract class InstallerFactory {

    /**
     * The package is read from the APK, else taken from the ad; null when neither names one.
     */
    public static Installer create(Activity activity, File apkFile, AdInfo info) {
        String packageName = ApkUtils.getApkPackageName(activity, apkFile);
        if (TextUtils.isEmpty(packageName)) {
            // info.appInfo must not be null when the APK gives no package name.
            packageName = info.appInfo.packageName;
        }
        return TextUtils.isEmpty(packageName) ? null : new Installer(activity, apkFile, packageName);
    }
}
