/*
 * Stateless static readers: Build and Locale values, package and resource queries on the given
 * context, a /proc/meminfo read, permission-gated ids, and an asynchronous location lookup that
 * answers through the Callback. Reads that can fail catch their exceptions and fall back to empty
 * values. The package queries are the exception: they pass PackageManager results through.
 */
package app.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.internal.Callback;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.List;
import java.util.Locale;

/**
 * Device and app facts for the ad requests. Ids honour the permissions and the media's custom
 * controller; a value that cannot be read is "" (or 0).
 */
public abstract class DeviceUtils {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getVersionName(Context context) {
        try {
            // A missing own package or a null versionName both read as "".
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * {width, height} in pixels.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static boolean isTablet(Context context) {
        // Masked size classes rank small < normal < large < xlarge, so large and xlarge screens
        // count as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Total memory in bytes from /proc/meminfo, 0 when it cannot be read.
     */
    public static long getPhysicalMemory() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // "MemTotal:  3875412 kB" strips to 3875412, and times 1024 gives bytes. Any
                    // read or parse failure falls back to 0.
                    return Long.parseLong(line.replaceAll("\\D+", "")) * 1024;
                }
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Needs the phone-state permission; "" without it or when the device gives none.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        if (!PermissionUtils.hasPhoneStatePermission(context)) {
            return "";
        }
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getImei exists from API 26; older devices use getDeviceId. A SecurityException or
            // missing service returns "".
            String imei = Build.VERSION.SDK_INT >= 26 ? manager.getImei() : manager.getDeviceId();
            return imei != null ? imei : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * "" when the media's controller forbids the Android id.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context, TapAdConfig config) {
        // Checked before Settings is read, so a forbidding media never touches the id.
        if (!config.mCustomController.isCanUseAndroidId()) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings may return null; it is turned into "" like the other ids.
        return id != null ? id : "";
    }

    public static List queryLaunchableActivities(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Only activities declaring MAIN with the LAUNCHER category are returned; the list holds
        // ResolveInfo entries.
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }

    public static List getInstalledPackages(Context context) {
        // Flag 0 asks for PackageInfo without extra details.
        return context.getPackageManager().getInstalledPackages(0);
    }

    /**
     * Answers with the newest last-known fix, or else with one update from the first enabled
     * provider (on the main looper). Fails without a location permission or an enabled provider.
     */
    @SuppressLint("MissingPermission")
    public static void getLocation(Context context, Callback<Location> callback) {
        // Either the coarse or the fine permission is enough.
        if (!PermissionUtils.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")
                && !PermissionUtils.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {
            callback.onFail(new SecurityException("no location permission"));
            return;
        }
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            String enabled = null;
            // Only enabled providers are listed. Each one's cached fix is compared by time, and
            // the first provider name is kept for a fresh request.
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                // Newest wins: cached fixes at times 100 and 250 leave the 250 one.
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
                if (enabled == null) {
                    enabled = provider;
                }
            }
            if (best != null) {
                callback.onSuccess(best);
            } else if (enabled == null) {
                callback.onFail(new IllegalStateException("no location provider enabled"));
            } else {
                // requestSingleUpdate delivers on the main looper, so in this branch onSuccess
                // runs there, while the cached branch answers on the caller's thread. Only the
                // first fix is used, so the status callbacks stay empty.
                manager.requestSingleUpdate(enabled, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        callback.onSuccess(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                }, Looper.getMainLooper());
            }
        } catch (Exception e) {
            // Any failure, such as a missing service or a revoked permission, goes to onFail.
            callback.onFail(e);
        }
    }
}
