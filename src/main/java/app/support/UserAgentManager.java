/*
 * Holds a process-wide user-agent string and an allow-list used to decide which URLs get an SDK
 * tag appended. init stores a weak context reference and has fetchWhiteList load the allow-list
 * from assets on an io scheduler. initUserAgent later fills userAgent from that context or from
 * the http.agent property. The builders then combine userAgent, the allow-list and a remote config
 * switch.
 */
package app.support;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.tapsdk.tapad.internal.utils.TapADLogger;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;

import io.reactivex.schedulers.Schedulers;
import app.config.RemoteConfig;

public class UserAgentManager {
  /**
   * Empty until initUserAgent sets it. buildUserAgent concatenates it even while it is empty.
   */
  private volatile String userAgent = "";
  /**
   * Static and synchronized because loadWhiteList fills it on an io thread while isWhiteListed
   * reads it.
   */
  private static final List<String> whiteList = Collections.synchronizedList(new ArrayList<String>());

  /**
   * Holder idiom: the instance is created when getInstance first touches this class.
   */
  public abstract static class SingletonHolder {
    static UserAgentManager instance = new UserAgentManager();
  }

  public static UserAgentManager getInstance() {
    return SingletonHolder.instance;
  }

  /**
   * 从asset中读取白名单json文件,该文件包含白名单数组
   *
   * @return 加载结果，成功或者失败
   */
  private boolean loadWhiteList(Context ctx) {
    BufferedSource source = null;
    try {
      source = Okio.buffer(Okio.source(ctx.getAssets().open("whiteList.json")));
      String listJson = source.readUtf8();
      JSONArray list = new JSONArray(listJson);
      // Clearing first means a successful reload replaces the list, and blank entries are skipped.
      // On any failure, the catch appends the host of one fixed address to whatever the list
      // already held.
      whiteList.clear();
      for (int i = 0; i < list.length(); i++) {
        if (!TextUtils.isEmpty(list.getString(i)))
          whiteList.add(list.getString(i));
      }
      return true;
    } catch (Exception e1) {
      try {
        URI sdkInterface = new URI("https://ads.example");
        whiteList.add(sdkInterface.getHost());
        TapADLogger.e("load localWhiteList err, wl add main api only");
      } catch (Exception e) {
        // no-op
      }
    } finally {
      if (source != null) {
        try {
          source.close();
        } catch (Exception ignored) {
        }
      }
    }
    return false;
  }

  WeakReference<Context> contextRef = null;

  /**
   * Held weakly so the manager does not keep the context alive. initUserAgent returns early when
   * the context has been collected.
   */
  private void setContext(Context ctx) {
    this.contextRef = new WeakReference<>(ctx);
  }

  /**
   * Returns only the SDK tag, never the stored userAgent, and only for allow-listed URLs; every
   * other URL gets "".
   */
  public String getUserAgentForUrl(String url) {
    if (TextUtils.isEmpty(url)) return "";

    if (isWhiteListed(url)) {
      return "TapADNSdk/3.16.3.31";
    }
    return "";
  }

  public void init(Context ctx) {
    setContext(ctx);
    fetchWhiteList(ctx);
  }

  public String getUserAgent() {
    return userAgent;
  }

  /**
   * 为指定 URL 构建 UA：
   * <ul>
   *   <li>开关 = 1：URL 命中白名单且 {@code userAgent} 非空 → {@code userAgent} + SDK 标识；否则返回 {@code userAgent}（为空时返回 ""）</li>
   *   <li>其他开关值（默认 -1）：{@code userAgent} + SDK 标识</li>
   * </ul>
   */
  public String buildUserAgent(String url) {
    if (TextUtils.isEmpty(url)) return "";
    // The switch defaults to -1 here, so without remote config the tag is always appended. For
    // example, an empty userAgent yields a space followed by the tag.
    int state = RemoteConfig.getInstance().getValue("browser_ua_enable", Integer.class, -1);
    if (state == 1) {
      if (isWhiteListed(url) && !TextUtils.isEmpty(userAgent)) {
        return userAgent + " " + "TapADNSdk/3.16.3.31";
      } else if (!TextUtils.isEmpty(userAgent)) {
        return userAgent;
      } else {
        return "";
      }
    } else {
      return userAgent + " " + "TapADNSdk/3.16.3.31";
    }
  }

  /**
   * The result and any error are discarded, so callers cannot tell whether the list loaded.
   */
  public void fetchWhiteList(Context ctx) {
    Observable.create(new ObservableOnSubscribe<Boolean>() {
      @Override
      public void subscribe(ObservableEmitter<Boolean> emitter) {
        try {
          emitter.onNext(loadWhiteList(ctx));
          emitter.onComplete();
        } catch (Throwable e) {
          emitter.onError(e);
        }
      }
    }).subscribeOn(Schedulers.io()).subscribe(new Consumer<Boolean>() {
      @Override
      public void accept(Boolean result) {
      }
    }, new Consumer<Throwable>() {
      @Override
      public void accept(Throwable throwable) {
      }
    });

  }

  public void initUserAgent() {
    if (userAgent != null && userAgent.length() > 0) {
      return;
    }
    try {
      // Here the switch defaults to 1. Value 1 needs a live context for the WebView default agent,
      // and without one the method returns and leaves userAgent empty for a later call. Any other
      // value, or any failure, uses http.agent, which can be null.
      int state = RemoteConfig.getInstance().getValue("browser_ua_enable", Integer.class, 1);
      if (state == 1) {
        if (this.contextRef == null || this.contextRef.get() == null)
          return;
        userAgent = WebSettings.getDefaultUserAgent(contextRef.get());
      } else {
        userAgent = System.getProperty("http.agent");
      }
    } catch (Throwable t) {
      userAgent = System.getProperty("http.agent");
    }
  }


  public boolean isWhiteListed(String url) {
    if (TextUtils.isEmpty(url)) return false;

    // Matches when any entry occurs anywhere in the URL. An empty list, as before loading
    // finishes, matches nothing.
    for (int i = 0; i < whiteList.size(); i++) {
      if (url.contains(whiteList.get(i))) {
        return true;
      }
    }
    return false;
  }
}
