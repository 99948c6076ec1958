/*
 * Reports a batch of user actions to the user-activities endpoint. reportUserActions builds one
 * JSON body from media and app details, a device description drawn from DeviceUtils, the config's
 * privacy controller, the open-ID provider and the installed-package cache, plus one entry per
 * non-null action. It then posts the body asynchronously and maps the response data into a
 * UserActionResult.
 */
package app.ads;

import app.parse.ParseType;

import com.tapsdk.tapad.ApiClientRegistry;
import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.UserAction;
import com.tapsdk.tapad.model.entities.UserActionResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import app.http.ApiResponse;
import io.reactivex.Observable;
import io.reactivex.functions.Function;
import app.http.HttpApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.DeviceIdProvider;
import app.support.DeviceUtils;

public class UserActionReporter {

  public Observable reportUserActions(UserAction[] userActions, TapAdConfig config) {
    HttpApiClient apiClient = ApiClientRegistry.getInstance().getClient("TapAdSDK");

    JSONObject bodyObj = new JSONObject();
    try {
      bodyObj.put("api_version", "1");

      // media
      JSONObject mediaObj = new JSONObject();
      mediaObj.put("media_id", config.mMediaId);

      // A new random UUID is generated on every call.
      bodyObj.put("request_id", UUID.randomUUID());

      // app
      JSONObject appObj = new JSONObject();
      appObj.put("package_name", DeviceUtils.getPackageName(ContextHolder.appContext));
      appObj.put("app_version", DeviceUtils.getVersionName(ContextHolder.appContext));
      String channel = config.gameChannel;
      if (channel != null && channel.length() > 0) {
          appObj.put("channel", config.gameChannel);
      }
      // The app object is nested inside media, not placed at the top level of the body.
      mediaObj.put("app", appObj);

      bodyObj.put("media", mediaObj);

      // device
      JSONObject deviceObj = new JSONObject();
      deviceObj.put("os_type", 1);
      deviceObj.put("os_version", DeviceUtils.getOsVersion());
      deviceObj.put("model", DeviceUtils.getDeviceModel());
      deviceObj.put("brand", DeviceUtils.getDeviceBrand());

      // Index 0 is read as the width and index 1 as the height.
      int[] screenSizes = DeviceUtils.getScreenSize(ContextHolder.appContext);
      deviceObj.put("screen_width", screenSizes[0]);
      deviceObj.put("screen_height", screenSizes[1]);

      String imei;
      // When the controller allows phone-state access, the IMEI is read from the device and always
      // put; otherwise only a non-empty IMEI supplied by the developer is sent.
      if (config.mCustomController.isCanUsePhoneState()) {
        imei = DeviceUtils.getImei(ContextHolder.appContext);
        deviceObj.put("imei", imei);
      } else {
        imei = config.mCustomController.getDevImei();
        if (imei != null && imei.length() > 0) {
          deviceObj.put("imei", imei);
        }
      }

      String androidId = DeviceUtils.getAndroidId(ContextHolder.appContext, config);
      deviceObj.put("android_id", androidId);

      String oaid = "";
      deviceObj.put("oaid", oaid);

      deviceObj.put("device_id", DeviceIdProvider.INSTANCE.getDeviceId());
      deviceObj.put("taptap_id", "");
      deviceObj.put("language", DeviceUtils.getLanguage());
      // Tablets are reported as device type 2, all other devices as 1.
      deviceObj.put("device_type", DeviceUtils.isTablet(ContextHolder.appContext) ? 2 : 1);
      deviceObj.put("country", DeviceUtils.getCountry());
      deviceObj.put("device_name", DeviceUtils.getDeviceName());
      deviceObj.put("physical_memory_byte", DeviceUtils.getPhysicalMemory());
      deviceObj.put("system_update_time", 0);
      deviceObj.put("system_boot_time", 0);

      // Added only when the profile yields a non-empty open ID.
      String taptapOpenId = OpenIdProvider.getInstance().getOpenId();
      if (taptapOpenId != null && taptapOpenId.length() > 0) {
        deviceObj.put("tap_open_id", taptapOpenId);
      }

      // Reads the cache without starting a load, so packages are sent only if an earlier load or
      // addPackage filled it; Arrays.toString turns them into one string such as "[a, b]", not a
      // JSON array.
      String[] pkgs = InstalledPackageCache.getInstance().getPackageArray();
      if (pkgs.length > 0) {
        deviceObj.put("installed_package", Arrays.toString(pkgs));
      }

      bodyObj.put("device", deviceObj);

      // user action
      JSONArray actionArray = new JSONArray();
      // Null entries are skipped, so the array can be shorter than the input; an empty input still
      // sends an empty user_action array.
      for (int i=0;i<userActions.length;++i) {
        UserAction action = userActions[i];

        if (action != null) {
          JSONObject actionObject = new JSONObject();

          actionObject.put("action_type", action.actionType);
          actionObject.put("action_time", action.actionTime);
          actionObject.put("amount", action.amount);
          actionObject.put("is_win", action.winStatus);

          actionArray.put(actionObject);
        }
      }
      bodyObj.put("user_action", actionArray);
    } catch (JSONException ex) {
    }

    // A JSON error anywhere above is swallowed, so the body is posted with only the fields put
    // before the error; the query parameter and header maps are empty.
    return apiClient.postAsync(new ParseType() {
    }, "/user_activities/report", new HashMap(), new HashMap(), bodyObj).map(new Function() {
      @Override
      public Object apply(Object o) {

        return parse((ApiResponse) o);
      }
    });
  }

  private UserActionResult parse(ApiResponse response) {
    return new UserActionResult(response.dataObject());
  }
}
