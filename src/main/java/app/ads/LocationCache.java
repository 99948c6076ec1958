/*
 * Holds the last device location from DeviceUtils.getLocation, together with how long that lookup
 * took, behind a singleton. requestLocation starts at most one lookup at a time, and its callback
 * stores the result and clears the in-progress flag. getLocationPair returns the stored location,
 * or the caller-supplied fallback when none has arrived, paired with the duration.
 */
package app.ads;

import android.location.Location;
import android.util.Pair;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.internal.Callback;
import com.tapsdk.tapad.internal.utils.TapADLogger;

import app.support.DeviceUtils;

public class LocationCache {
  private volatile boolean updating = false;
  /**
   * Start of the running lookup in milliseconds, or -1 when no lookup is running.
   */
  private long startTime = -1;
  private long duration = 0;
  private TapAdLocation latestLocation = null;
  private TapAdLocation fallbackLocation = null;

  private LocationCache() {
  }

  public static LocationCache getInstance() {
    return Holder.instance;
  }

  /**
   * 返回缓存位置信息和用时，如果上次定位未返回结果，返回用户自定义位置（如有）
   */
  public Pair getLocationPair() {
    return Pair.create(latestLocation != null ? latestLocation : fallbackLocation, duration);
  }

  public void setFallbackLocation(TapAdLocation fallbackLocation) {
    this.fallbackLocation = fallbackLocation;

    // The duration is reset to 0 even when an earlier stored location is still the value
    // getLocationPair returns.
    duration = 0;
  }

  /**
   * 请求位置信息，已在请求中则跳过
   */
  public void requestLocation() {
    synchronized (LocationCache.class) {
      // Skipped while a lookup is running; the flag is cleared only by the success or failure
      // callback.
      if (!updating) {
        updating = true;
        startTime = System.currentTimeMillis();
        TapADLogger.d("start getLocation");
        DeviceUtils.getLocation(ContextHolder.appContext, new Callback<Location>() {
          @Override
          public void onSuccess(Location location) {
            TapADLogger.d("getLocation onSuccess:" + location);
            latestLocation = new TapAdLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
            updating = false;
            // Example: a lookup that started at 1000 ms and answered at 1350 ms records a duration
            // of 350.
            duration = System.currentTimeMillis() - startTime;
            startTime = -1;
          }

          @Override
          public void onFail(Exception e) {
            TapADLogger.d("getLocation fail:" + (e != null ? e.getMessage() : ""));
            // A failure keeps any earlier location and its duration.
            updating = false;
            startTime = -1;
          }
        });
      }
    }
  }

  abstract static class Holder {
    public static LocationCache instance = new LocationCache();
  }
}
