/*
 * Supplies the device OAID, taken first from memory, then from the "OaidModel" preference store,
 * then from a background lookup. getOaid returns at once; when nothing is cached it schedules
 * fetchOaid, retries on later calls with growing delays, and meanwhile returns an empty string.
 * fetchOaid runs resolveOaid, which reads the ID by reflection from the TapDB SDK, falls back to
 * OaidHelper, and saves any non-empty result both in memory and in preferences. init prepares the
 * helper and runs the same lookup once, and setOaid lets callers supply the ID directly.
 */
package app.ads;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.internal.utils.TapADLogger;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import prefs.PreferenceModel;
import app.support.OaidHelper;

/**
 * 用户标识(OAID)获取工具类
 */
public class OaidProvider {
  /**
   * A single shared worker thread, so lookups started by init and by getOaid run one after another
   * rather than in parallel.
   */
  private final Scheduler scheduler;

  private volatile String cachedOaid;
  private volatile Disposable oaidTask;
  private volatile Disposable initTask;
  /**
   * Number of lookups scheduled by getOaid in this process; no new lookup is scheduled once it
   * reaches five.
   */
  private volatile int tryTimes;

  /**
   * When true, OaidHelper is called in fallback mode and getOaid never schedules a lookup of its
   * own.
   */
  private static volatile boolean useFallback = false;

  private OaidProvider() {
    cachedOaid = null;
    tryTimes = 0;
    oaidTask = null;
    initTask = null;
    scheduler = Schedulers.single();
  }

  public static void setUseFallback(boolean use) {
    useFallback = use;
  }

  public static OaidProvider getInstance() {
    return Holder.instance;
  }

  abstract static class Holder {
    public static OaidProvider instance = new OaidProvider();
  }

  /**
   * 优先通过TapDB获取, 失败则使用OaidHelper获取
   */
  private String resolveOaid(PreferenceModel oaidSpHelper) {
    String oaid = "";
    try {
      oaid = readOaidFromSdk();
    } catch (Exception | Error ex) {
      try {
        TapADLogger.e(ex.toString());
      } catch (Exception | Error logEx) {
        return oaid;
      }
    }

    try {
      if (TextUtils.isEmpty(oaid)) {
        TapADLogger.d("Get oaid by OaidExtentionHelper");
        oaid = OaidHelper.getOaid(ContextHolder.appContext, useFallback);
      }
      // Only a non-empty ID is cached and persisted, so an empty result leaves later getOaid calls
      // free to retry.
      if (!TextUtils.isEmpty(oaid)) {
        cachedOaid = oaid;

        if (oaidSpHelper != null) {
          oaidSpHelper.putString("sp_oaid", oaid);
        }
      }
    } catch (Exception | Error ex) {
    }

    return oaid;
  }

  private String readOaidFromSdk() {
    String oaid;
    try {
      // 通过taptap-db sdk获取oaid
      Class<?> clazz = Class.forName("com.tds.tapdb.internal.OaidHelper");
      Method method = clazz.getDeclaredMethod("getOAID", Context.class);
      method.setAccessible(true);
      oaid = (String) method.invoke(null, ContextHolder.appContext);
    } catch (Exception e) {
      TapADLogger.e(e.getMessage());
      // 返回空字符串
      oaid = "";
    }

    return oaid;
  }

  /**
   * 优先从内存和SP缓存中读取OAID，没有则启动异步获取任务并返回空字符串
   *
   * @return Device OAID
   */
  synchronized public String getOaid() {
    TapADLogger.d("Get oaid from memory begin");
    if (cachedOaid != null && cachedOaid.length() > 0) {
      TapADLogger.d("Get oaid from memory success: (cachedOaId " + cachedOaid + ")");
      return cachedOaid;
    }

    // Preferences are initialized with the app context before the first read of the stored ID.
    if (!PreferenceModel.isInitialized()) {
      PreferenceModel.init(ContextHolder.appContext);
    }
    PreferenceModel oaidSpHelper = PreferenceModel.getModel("OaidModel");
    TapADLogger.d("Get oaid from sp begin");
    if (oaidSpHelper != null) {
      TapADLogger.d("oaidSp not null");
      String keyOaid = oaidSpHelper.getString("sp_oaid", "");
      if (keyOaid != null && keyOaid.length() > 0) {
        cachedOaid = keyOaid;
        TapADLogger.d("Get oaid from sp success: (cachedOaId " + cachedOaid + ")");
        return cachedOaid;
      }
    }

    // In fallback mode the in-memory value is returned unchanged, and no lookup is scheduled.
    if (useFallback) {
      return cachedOaid;
    }

    // 1. 没有OAID, 需要请求
    if (oaidTask == null || oaidTask.isDisposed()) {
      TapADLogger.w("====== OAID SDK Task start... ======, tryTimes:" + tryTimes);
      // 2. 检查次数, 本次进程内最多请求5次
      if (tryTimes < 5) {
        // 第一次允许立即请求，后续尝试在拉取之前进行延迟
        Observable observable = Observable.just(true);
        if (tryTimes > 0) {
          // The delay grows by 1.5 s per attempt: tryTimes 1 gives 1000 ms, 2 gives 2500, 3 gives
          // 4000 and 4 gives 5500, while the first attempt runs at once.
          long delay = 1000 + tryTimes * 1500 - 1500;
          TapADLogger.d("delayTime:" + delay);
          observable = observable.delay(delay, TimeUnit.MILLISECONDS);
        }
        oaidTask = observable.flatMap(new Function() {
          @Override
          public Object apply(Object o) {
            return apply((Boolean) o);
          }

          public ObservableSource apply(Boolean aBoolean) {
            // Skips the lookup when setOaid or init filled the cache during the delay.
            if (cachedOaid != null && cachedOaid.length() > 0) {
              return Observable.just(cachedOaid);
            }
            return fetchOaid(oaidSpHelper);
          }
        }).subscribeOn(scheduler) // 轮训OAID调度在子线程
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer() {
          @Override
          public void accept(Object o) {
            onResult((String) o);
          }

          public void onResult(String oaid) {
            // The emitted value is not used; success is judged by whether resolveOaid left a
            // non-empty cached value.
            boolean succ = (cachedOaid != null && cachedOaid.length() != 0);
            TapADLogger.d(succ  ? "====== OAID SDK Task end... ======:" + cachedOaid : "====== OAID SDK Task end... ====== get empty result");
          }
        }, new Consumer() {
          @Override
          public void accept(Object o) {
            onError((Throwable) o);
          }

          public void onError(Throwable e) {
            TapADLogger.d("====== OAID SDK Task fail ====== " + e);
          }
        });
        // Counted when the lookup is scheduled, not when it finishes, so failed and empty lookups
        // each use one of the five attempts.
        ++tryTimes;
      }
    } else {
      TapADLogger.d("OAID SDK Task is executing...");
    }
    // 3. OAID不存在，返回空
    return "";
  }

  /**
   * resolveOaid runs again on each subscription, on the scheduler chosen by the subscriber, and
   * any throwable is passed on as onError.
   */
  private Observable fetchOaid(PreferenceModel oaidSpHelper) {
    return Observable.create(new ObservableOnSubscribe() {

      @Override
      public void subscribe(ObservableEmitter emitter) {
        try {
          emitter.onNext(resolveOaid(oaidSpHelper));
          emitter.onComplete();
        } catch (Throwable t) {
          emitter.onError(t);
        }
      }
    });
  }

  /**
   * Ignores null or empty input; otherwise it replaces both the memory and the stored value, so
   * later getOaid calls return it without a lookup.
   */
  public void setOaid(String oaid) {
    if (oaid == null || oaid.length() <= 0) {
      return;
    }

    cachedOaid = oaid;

    if (!PreferenceModel.isInitialized()) {
      PreferenceModel.init(ContextHolder.appContext);
    }
    PreferenceModel oaidSpHelper = PreferenceModel.getModel("OaidModel");
    if (oaidSpHelper != null) {
      oaidSpHelper.putString("sp_oaid", oaid);
    }
  }

  /**
   * 初始化oaid, 如果oaid存在则会缓存该oaid, 减少后续请求的次数
   */
  public void init() {
    // Repeat calls do nothing while an init task is running; after it finishes, a new call runs it
    // again.
    if (initTask != null && !initTask.isDisposed()) {
      TapADLogger.w("Duplicate call init is unnecessary");
      return;
    }

    if (!PreferenceModel.isInitialized()) {
      PreferenceModel.init(ContextHolder.appContext);
    }
    PreferenceModel oaidSpHelper = PreferenceModel.getModel("OaidModel");

    initTask = Observable.create(new ObservableOnSubscribe() {

      @Override
      public void subscribe(ObservableEmitter emitter) {
        try {
          // flatMap subscribes to fetchOaid only after this emits true, so the helper is
          // initialized before the lookup runs.
          OaidHelper.initOaid(ContextHolder.appContext);
          emitter.onNext(true);
          emitter.onComplete();
        } catch (Throwable t) {
          emitter.onError(t);
        }
      }
    }).flatMap(new Function() {

      @Override
      public Object apply(Object o) {
        return apply((Boolean) o);
      }

      public ObservableSource apply(Boolean aBoolean) {
        return fetchOaid(oaidSpHelper);
      }
    })
        .subscribeOn(scheduler)
        .subscribe(new Consumer() {
          @Override
          public void accept(Object o) {
            onResult((String) o);
          }

          // Results and errors are ignored here; the outcome shows only through the cache that
          // resolveOaid fills.
          public void onResult(String oaid) {
          }
        }, new Consumer() {

          @Override
          public void accept(Object o) {
            onError((Throwable) o);
          }

          public void onError(Throwable e) {
          }
        });
  }
}
