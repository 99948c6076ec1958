/*
 * Persists one UninstalledAdInfo under a single key in a preference-backed store,
 * parcel-marshalled and Base64-encoded; each save replaces the earlier entry. load decodes the
 * entry and returns it only while the app from the ad's cached APK is still not installed.
 */
package app.ads;

import android.util.Base64;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.model.entities.UninstalledAdInfo;

import java.io.File;

import ad.reward.ApkDownloader;
import parcel.ParcelUtils;
import store.KeyValueStore;
import store.PreferenceStore;
import utils.ApkUtils;
import app.support.InstallChecker;

/**
 * 缓存未安装应用的广告信息
 */
public abstract class UninstalledAdInfoCache {
  private static final KeyValueStore storage = new PreferenceStore(ContextHolder.appContext);

  public static void clear() {
    storage.remove("uninstalled_ad_info");
  }

  /**
   * 保存未安装信息
   */
  public static void save(UninstalledAdInfo info) {
    storage.putString("uninstalled_ad_info", Base64.encodeToString(ParcelUtils.marshall(info), Base64.DEFAULT));
  }

  public static String loadEncoded() {
    return storage.getString("uninstalled_ad_info");
  }

  public static UninstalledAdInfo load() {
    String encoded = loadEncoded();
    if (encoded != null && encoded.length() > 0) {
      try {
        UninstalledAdInfo info = (UninstalledAdInfo) ParcelUtils.unmarshall(Base64.decode(encoded, Base64.DEFAULT), UninstalledAdInfo.CREATOR);
        File cachedApkFile = ApkDownloader.getApkFile(ContextHolder.appContext, info.adInfo);
        String pkgName = ApkUtils.getApkPackageName(ContextHolder.appContext, cachedApkFile);
        // Any failure while decoding, locating the APK or reading its package name is swallowed
        // and returns null; an installed app also returns null, but the stored entry stays in
        // place.
        if (!InstallChecker.isInstalled(ContextHolder.appContext, pkgName)) {
          return info;
        }
      } catch (Throwable ignored) {
      }
    }
    return null;
  }
}
