/*
 * Downloads an ad's first video into the local file cache and records where it was stored.
 * cacheVideo emits the cached path, or an empty string for non-video ads, non-mp4 names and failed
 * downloads. It then writes that value to adInfo.cachedVideoUri, so subscribers receive the same
 * AdInfo with the field updated.
 */
package app.ads;

import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Function;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import store.FileCache;
import app.support.FileNameUtils;
import app.support.StringUtils;

public class VideoCacher {

  public Observable cacheVideo(final AdInfo adInfo) {
    return Observable.create(new ObservableOnSubscribe() {

      @Override
      public void subscribe(ObservableEmitter emitter) throws IOException {
        TapADLogger.d("Begin to cache video");
        // 如果物料格式为视频类型
        if (adInfo.materialInfo.materialType == 2 && adInfo.materialInfo.videoInfoList.size() > 0) {
          // 获取视频资源缓存本地，返回uri
          String videoUrl = adInfo.materialInfo.videoInfoList.get(0).videoUrl;

          String fileName = FileNameUtils.getFileName(videoUrl);
          TapADLogger.d("cache file name:" + fileName);

          // 仅缓存mp4文件
          if (!fileName.contains("mp4")) {
            TapADLogger.e("Cache fail This File doesn't support cache");
            emitter.onNext("");
            emitter.onComplete();
            return;
          }

          // 检查下本地文件是否存在
          String filePath = FileCache.getCachedPath(StringUtils.toCacheKey(fileName), fileName);
          // The lookup and the save use the same key derived from the file name, so a later call
          // for the same file name finds the saved copy.
          if (filePath.length() > 0) {
            // 文件已存在，不需要缓存
            emitter.onNext(filePath);
            emitter.onComplete();
            return;
          }

          OkHttpClient client = new OkHttpClient.Builder().build();
          Request request = new Request.Builder()
              .url(videoUrl)
              .build();
          // Runs synchronously on the subscribing thread; an IOException from the call is not
          // caught here and reaches the subscriber as an error.
          Response response = client.newCall(request).execute();
          if (response.isSuccessful() && response.body() != null) {
            try {
              // An IOException while reading the body or saving the file becomes an empty URI
              // rather than an error.
              String cachedUri = FileCache.save(response.body().bytes(), StringUtils.toCacheKey(fileName), fileName);
              emitter.onNext(cachedUri);
            } catch (IOException ex) {
              TapADLogger.e("Cache fail " + ex.toString());
              emitter.onNext("");
            }
          } else {
            TapADLogger.e("ailed to download file:");
            response.close();
            emitter.onNext("");
          }
        } else {
          emitter.onNext("");
        }

        emitter.onComplete();
      }
    }).map(new Function() {
      @Override
      public Object apply(Object o) {
        return withCachedUri((String)o);
      }

      public AdInfo withCachedUri(String cachedVideoUri) {
        // The given AdInfo is changed in place, and an empty string replaces any earlier cached
        // URI.
        adInfo.cachedVideoUri = cachedVideoUri;
        return adInfo;
      }
    });
  }
}
