/*
 * Builds a JSON body with the device ID, the config's media ID and the given track IDs, then posts
 * it to the pre-load endpoint through the client registered as "TapAdSDK". postParsed returns the
 * ApiResponse directly, so the call finishes before the response data is wrapped in an
 * AdExpoResult.
 */
package app.ads;

import app.parse.ParseType;

import com.tapsdk.tapad.ApiClientRegistry;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.model.entities.AdExpoResult;

import java.util.HashMap;
import java.util.List;

import app.http.ApiResponse;
import app.http.HttpApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.DeviceIdProvider;

public class AdPreloadRequester {

  public AdExpoResult requestPreload(TapAdConfig config, List trackIds) {
    HttpApiClient apiClient = ApiClientRegistry.getInstance().getClient("TapAdSDK");

    HashMap headers = new HashMap<>();
    HashMap params = new HashMap<>();
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("device_id", DeviceIdProvider.INSTANCE.getDeviceId());
      jsonObject.put("media_id", config.mMediaId);
      JSONArray array = new JSONArray();
      for (int i=0;i<trackIds.size();++i) {
        // Each element is cast to String, so a list holding any other type throws
        // ClassCastException here instead of being serialized.
        array.put((String)trackIds.get(i));
      }
      jsonObject.put("track_id", array);
    } catch (JSONException ex) {
      ex.printStackTrace();
    }

    // The query parameter and header maps are passed empty.
    ApiResponse response = (ApiResponse) apiClient.postParsed(new ParseType() {
    }, "/ad-config/pre_load", params, headers, jsonObject);
    return new AdExpoResult(response.dataObject());
  }
}
