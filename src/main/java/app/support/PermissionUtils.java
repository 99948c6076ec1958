/*
 * Wraps runtime permission checks and requests. hasPermission is the shared check, used by the
 * phone-state test here and by NetworkUtils.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.tapsdk.tapad.internal.utils.TapADLogger;

import java.util.List;

public abstract class PermissionUtils {
    /**
     * The raw List must hold Strings because it is copied into a String array. Results come back
     * to the activity under request code 10001.
     */
    public static void requestPermissions(Activity activity, List permissions) {
        ActivityCompat.requestPermissions(
                activity,
                (String[]) permissions.toArray(new String[0]),
                10001
        );
    }

    public static boolean hasPhoneStatePermission(Context context) {
        // Above API 28 only the precise phone-state permission is checked, and at 28 and below
        // only the plain one. A missing permission is logged and gives false.
        if (Build.VERSION.SDK_INT > 28) {
            if (hasPermission(
                    context,
                    "android.permission.READ_PRECISE_PHONE_STATE"
            )) {
                return true;
            }
            TapADLogger.d(
                    "Don't have permission android.permission.READ_PRECISE_PHONE_STATE,getDeviceID failed"
            );
            return false;
        }
        if (hasPermission(
                context,
                "android.permission.READ_PHONE_STATE"
        )) {
            return true;
        }
        TapADLogger.d(
                "Don't have permission android.permission.READ_PHONE_STATE,getDeviceID failed"
        );
        return false;
    }

    public static boolean hasPermission(
            Context context,
            String permission
    ) {
        // A null context gives false. Below API 23 permissions are granted at install, so the
        // method returns true without asking.
        if (context == null) {
            return false;
        }
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= 23 &&
                context.checkSelfPermission(
                        permission
                ) != PackageManager.PERMISSION_GRANTED
        ) {
            granted = false;
        }
        return granted;
    }
}
