/*
 * Keeps a process-wide list of installed package names behind a singleton created in a holder
 * class. fetchPackages records the query permission and then wraps loadInstalledPackages in an
 * Observable. loadInstalledPackages collects non-system packages and, when none are found, falls
 * back to queryLaunchablePackages, which collects the packages of launchable activities. Both
 * loaders return the cached list once it is non-empty. They share a CountDownLatch, so a caller
 * that arrives while a load is marked as running waits up to two seconds. The remaining accessors
 * read the list without blocking, and addPackage appends to it.
 */
package app.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.tapsdk.tapad.ContextHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import common.Checks;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import app.support.DeviceUtils;

/**
 * 本地已安装应用缓存
 *
 * <p>
 *   缓存已安装应用的包名列表；列表在类锁内同步加载
 * </p>
 */
public class InstalledPackageCache {
  /**
   * Copy-on-write, so readers can iterate while addPackage appends; each load replaces the whole
   * list instead of mutating it.
   */
  private volatile CopyOnWriteArrayList packages = new CopyOnWriteArrayList<>();
  private volatile boolean queryAllPackagesAllowed = false;
  private volatile boolean refreshed = false;
  /**
   * Non-null once a load has started; counted down when that load finishes so that waiting callers
   * can proceed.
   */
  private volatile CountDownLatch loadLatch;
  private static final List EMPTY_LIST = new ArrayList<>();

  public static InstalledPackageCache getInstance() {
    return Holder.instance;
  }

  private InstalledPackageCache() {
  }

  /**
   * Stores the flag passed to fetchPackages and recomputes queryAllPackagesAllowed, which is true
   * when the permission is granted or the SDK level is 29 or lower; SDK 29 without the grant still
   * yields true. The flag is left unchanged when no app context is set or the check throws.
   */
  private void refreshPermission(boolean refreshed) {
    this.refreshed = refreshed;

    try {
      if (ContextHolder.appContext != null) {
        Context context = ContextHolder.appContext;
        String packageName = context.getPackageName();
        int result = context.getPackageManager().checkPermission("android.permission.QUERY_ALL_PACKAGES", packageName);
        queryAllPackagesAllowed = (result == PackageManager.PERMISSION_GRANTED) || (Build.VERSION.SDK_INT <= 29);
      }
    } catch (Exception ignored) {
    }
  }

  private List queryLaunchablePackages() throws TimeoutException {
    synchronized (InstalledPackageCache.class) {
      // 已经加载，直接返回
      if (packages != null && packages.size() > 0) {
        return packages;
      }

      // 已有加载开始，最多等待2秒
      if (loadLatch != null) {
        try {
          // A false result (timeout) falls through and starts a new load below; only an interrupt
          // or another exception becomes a TimeoutException.
          boolean success = loadLatch.await(2000, TimeUnit.MILLISECONDS);

          if (success) {
            return packages;
          }
        } catch (Exception ex) {
          throw new TimeoutException("get all package list timeout");
        }
      }

      // 首次获取安装应用列表
      loadLatch = new CountDownLatch(1);
      List list = DeviceUtils.queryLaunchableActivities(ContextHolder.appContext);
      Set set = new HashSet<>();
      // One package can own several launchable activities, so the set removes duplicates; the
      // resulting list has no defined order.
      for (ResolveInfo info : (List<ResolveInfo>) list) {
        set.add(info.activityInfo.packageName);
      }

      packages = new CopyOnWriteArrayList<>(set);
      loadLatch.countDown();

      return packages;
    }
  }

  /**
   * Creates the list if it is null, then appends a non-empty name; duplicates are not filtered, so
   * a name can appear twice.
   */
  public void addPackage(String packageName) {
    Checks.checkString(packageName);

    if (packages == null) {
      packages = new CopyOnWriteArrayList<>();
    }

    if (packageName != null && packageName.length() > 0) {
      packages.add(packageName);
    }
  }

  /**
   * 异步获取应用包名列表, 参数为false时返回空列表
   */
  public Observable fetchPackages(boolean getAllPackage) {
    return Observable.create(new ObservableOnSubscribe() {
      @Override
      public void subscribe(ObservableEmitter emitter) throws TimeoutException {
        refreshPermission(getAllPackage);
        // Emits on the subscribing thread; with false the shared empty list is emitted and the
        // cache is not touched.
        emitter.onNext(getAllPackage ? loadInstalledPackages() : EMPTY_LIST);
        emitter.onComplete();
      }
    });
  }

  /**
   * 返回已缓存的包名列表，不阻塞
   */
  public List getCachedPackages() {
    return packages != null ? packages : EMPTY_LIST;
  }

  /**
   * Copies into a new array, so later changes to the cache do not change the caller's result; a
   * null or empty cache yields a zero-length array.
   */
  public String[] getPackageArray() {
    if (packages == null || packages.size() == 0) {
      return new String[0];
    }

    String[] packageArray = new String[packages.size()];
    packages.toArray(packageArray);
    return packageArray;
  }

  public boolean canQueryAllPackages() {
    return queryAllPackagesAllowed;
  }

  /**
   * 判断是否已缓存包名列表
   */
  public boolean hasPackages() {
    return packages != null && packages.size() > 0;
  }

  public boolean isRefreshed() {
    return refreshed;
  }

  /**
   * 获取安装列表，阻塞等待，不包含系统应用
   *
   * <p>
   *   先从本地缓存进行取值，失败则同步加载安装列表
   * </p>
   */
  public List loadInstalledPackages() throws TimeoutException {
    // Locks on ConfigManager.class rather than this class; the fallback below then also takes this
    // class's lock inside queryLaunchablePackages.
    synchronized (ConfigManager.class) {
      // 已经加载，直接返回
      if (packages != null && packages.size() > 0) {
        return packages;
      }

      // 已有加载开始，最多等待2秒
      if (loadLatch != null) {
        try {
          boolean success = loadLatch.await(2000, TimeUnit.MILLISECONDS);

          if (success) {
            return packages;
          }
        } catch (Exception ex) {
          throw new TimeoutException("get install list timeout");
        }
      }

      // 首次获取安装应用列表
      loadLatch = new CountDownLatch(1);
      List list = DeviceUtils.getInstalledPackages(ContextHolder.appContext);
      Set set = new HashSet<>();
      for (PackageInfo info : (List<PackageInfo>) list) {
        // 非系统应用
        if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
          set.add(info.packageName);
        }
      }

      packages = new CopyOnWriteArrayList<>(set);

      // A non-empty result returns here, and later callers take the early return at the top.
      if (packages.size() != 0) {
        return packages;
      }

      // The latch is released and cleared so that queryLaunchablePackages starts its own load; a
      // counted-down latch left in place would let its wait succeed at once and return the empty
      // list.
      loadLatch.countDown();
      loadLatch = null;
      // 如果包列表为空，则取所有可启动应用
      return queryLaunchablePackages();
    }
  }

  abstract static class Holder {
    public static InstalledPackageCache instance = new InstalledPackageCache();
  }
}
