/*
 * Reports connectivity facts: a coarse network class code from the telephony and connectivity
 * services, whether a usable network or Wi‑Fi is up, and storage capacity. getNetworkTypeCode
 * first checks the network-state permission through PermissionUtils.hasPermission. It then checks
 * connectivity through isNetworkConnected, which on API 23+ passes the active network's
 * capabilities to hasInternetTransport. isNetworkAvailable exposes that same connectivity check to
 * callers.
 */
package app.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

public abstract class NetworkUtils {
    /**
     * Returns "0" when the class can't be read: a missing permission, no connection, an unlisted
     * type, or any exception. Otherwise it returns one of "2" to "5", chosen by the switch below.
     */
    public static String getNetworkTypeCode(Context context) {
        int networkType;
        try {
            if (!PermissionUtils.hasPermission(
                    context,
                    "android.permission.ACCESS_NETWORK_STATE"
            )) {
                return "0";
            }
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null manager skips this gate instead of failing, so the type is still read from
            // telephony.
            if (connectivityManager != null && !isNetworkConnected(connectivityManager)) {
                return "0";
            }
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service gives type 0. On API 30+ the data network type is read
            // only with phone-state permission or carrier privileges. Otherwise the older
            // getNetworkType call is used, and any exception from it counts as type 0.
            if (telephonyManager == null) {
                networkType = 0;
            } else if (Build.VERSION.SDK_INT >= 30
                    && (PermissionUtils.hasPermission(
                    context,
                    "android.permission.READ_PHONE_STATE"
            ) || telephonyManager.hasCarrierPrivileges())) {
                networkType = telephonyManager.getDataNetworkType();
            } else {
                try {
                    networkType = telephonyManager.getNetworkType();
                } catch (Exception unused) {
                    networkType = 0;
                }
            }
            // When telephony gives 0, API 30+ stops here. Older levels fall back to the active
            // NetworkInfo subtype, which stays 0 when there is no active network.
            if (networkType == 0) {
                if (Build.VERSION.SDK_INT >= 30) {
                    return "0";
                }
                if (connectivityManager != null) {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null) {
                        networkType = networkInfo.getSubtype();
                    }
                }
            }
            // Type codes fall into four result strings; e.g. 13 returns "4" and 20 returns "5".
            // Any code not listed, including 0, returns "0".
            switch (networkType) {
                case 1:
                case 2:
                case 4:
                case 7:
                case 11:
                    return "2";
                case 3:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 12:
                case 14:
                case 15:
                    return "3";
                case 13:
                case 18:
                case 19:
                    return "4";
                case 20:
                    return "5";
                default:
                    return "0";
            }
        } catch (Exception unused) {
            return "0";
        }
    }

    /**
     * A null manager gives false. On API 23+ a network counts only if an active network exists and
     * its capabilities pass hasInternetTransport. Below 23 the legacy NetworkInfo connected flag
     * decides.
     */
    private static boolean isNetworkConnected(
            ConnectivityManager connectivityManager
    ) {
        if (connectivityManager != null) {
            NetworkCapabilities networkCapabilities;
            if (Build.VERSION.SDK_INT >= 23) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (
                        activeNetwork != null &&
                                (
                                        networkCapabilities =
                                                connectivityManager.getNetworkCapabilities(
                                                        activeNetwork
                                                )
                                ) !=
                                        null
                ) {
                    return hasInternetTransport(
                            networkCapabilities
                    );
                }
                return false;
            }

            NetworkInfo networkInfo =
                    connectivityManager.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.isConnected());
        }
        return false;
    }

    /**
     * True if any listed transport or the validated capability is present. Null capabilities give
     * false.
     */
    public static boolean hasInternetTransport(NetworkCapabilities networkCapabilities) {
        return (
                networkCapabilities != null &&
                        (
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                        networkCapabilities.hasTransport(
                                                NetworkCapabilities.TRANSPORT_CELLULAR
                                        ) ||
                                        networkCapabilities.hasTransport(
                                                NetworkCapabilities.TRANSPORT_ETHERNET
                                        ) ||
                                        networkCapabilities.hasTransport(
                                                7
                                        ) ||
                                        networkCapabilities.hasTransport(
                                                NetworkCapabilities.TRANSPORT_VPN
                                        ) ||
                                        networkCapabilities.hasCapability(
                                                NetworkCapabilities.NET_CAPABILITY_VALIDATED
                                        )
                        )
        );
    }

    /**
     * Queries the Wi‑Fi NetworkInfo by legacy type; a null info gives false.
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo networkInfo =
                ((ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE
                )).getNetworkInfo(
                        ConnectivityManager.TYPE_WIFI
                );
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Runs the same connectivity test as getNetworkTypeCode but skips the permission check.
     */
    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * {available, total} bytes of the external storage where downloads go, or of the data
     * partition when none is mounted.
     */
    public static long[] getStorageSizes() {
        java.io.File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory()
                : Environment.getDataDirectory();
        StatFs statFs = new StatFs(dir.getPath());
        // StatFs reports byte counts directly, so no block-size arithmetic is needed.
        return new long[]{statFs.getAvailableBytes(), statFs.getTotalBytes()};
    }
}
