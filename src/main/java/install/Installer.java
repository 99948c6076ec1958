/*
 * Installs a downloaded APK through the system installer and reports once. It reports true when
 * the system announces the expected package was added, and false when the installer cannot be
 * opened. The receiver is registered before the installer starts so the broadcast cannot be
 * missed. It lives on the application context so it outlives the activity.
 */
package install;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tapsdk.tapad.internal.utils.TapADLogger;

import java.io.File;

import app.support.PackageIntents;

/**
 * 通过系统安装器安装 APK，应用装好（系统发出 PACKAGE_ADDED）后回调成功，无法打开安装器时回调失败。
 */
public class Installer {
    private final Activity activity;
    private final File apkFile;
    private final String packageName;

    /**
     * Package-private, so instances come from InstallerFactory, which ensures packageName is not
     * empty.
     */
    Installer(Activity activity, File apkFile, String packageName) {
        this.activity = activity;
        this.apkFile = apkFile;
        this.packageName = packageName;
    }

    public void install(final Callback callback) {
        final Context appContext = activity.getApplicationContext();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The data is a package: URI, so package:com.example.app gives com.example.app;
                // other packages added meanwhile are ignored.
                if (intent.getData() != null && packageName.equals(intent.getData().getSchemeSpecificPart())) {
                    // Unregistering on the first match limits the callback to one call.
                    appContext.unregisterReceiver(this);
                    callback.onResult(true);
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        appContext.registerReceiver(receiver, filter);
        try {
            activity.startActivity(PackageIntents.installApkIntent(PackageIntents.getFileUri(activity, apkFile)));
        } catch (Exception e) {
            TapADLogger.e("install fail: " + e.getMessage());
            // The receiver is dropped before failure is reported, so no later broadcast can also
            // report success.
            appContext.unregisterReceiver(receiver);
            callback.onResult(false);
        }
    }

    public interface Callback {
        void onResult(boolean success);
    }
}
