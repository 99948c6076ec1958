/*
 * Gets the current TapTap SDK profile by reflection and returns its JSON string, or an empty
 * string when the class, either method or the call fails.
 */
package app.ads;

import com.tapsdk.tapad.internal.utils.TapADLogger;

import java.lang.reflect.Method;

abstract class TapProfileReader {
  public static String getProfileJson() {
    String profileJson = "";
    try {
      Class<?> profileClazz = Class.forName("com.taptap.sdk.Profile");
      Method method = profileClazz.getDeclaredMethod("getCurrentProfile");
      method.setAccessible(true);

      // 反射获取当前Profile实例
      Object profile = method.invoke(null);
      Method getJsonString = profileClazz.getDeclaredMethod("toJsonString");
      getJsonString.setAccessible(true);

      // 转为JSON字符串
      profileJson = (String)getJsonString.invoke(profile);
    } catch (Throwable th) {
      TapADLogger.e(th.getMessage());
    }

    return profileJson;
  }
}
