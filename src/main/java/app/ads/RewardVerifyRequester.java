/*
 * Builds a reward-verification body from the request's user ID and extra data and the ad's track
 * ID. It posts the body asynchronously to the reward-verify endpoint through the "TapAdSDK" client
 * and maps the response data into a RewardResult.
 */
package app.ads;

import app.parse.ParseType;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.ApiClientRegistry;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.RewardResult;

import app.http.ApiResponse;
import io.reactivex.Observable;
import io.reactivex.functions.Function;
import app.http.HttpApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardVerifyRequester {

  public Observable verifyReward(AdRequest request, AdInfo adInfo, TapAdConfig config) {
    HttpApiClient apiClient = ApiClientRegistry.getInstance().getClient("TapAdSDK");

    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("user_id", request.userId);
      // 走激励回传的广告标识
      jsonObject.put("track_id", adInfo.trackId);
      // 扩展字段有值时才上报
      String extra = request.extra;
      // The extra key is left out when null or empty, so no empty extra value is sent.
      if (extra != null && extra.length() > 0) {
        jsonObject.put("extra", request.extra);
      }
    } catch (JSONException ex) {
      // A JSON error is only printed, and the request is still sent with the fields put before it.
      ex.printStackTrace();
    }

    return apiClient.postAsync(new ParseType() {
    }, "/ad-config/reward_verify", jsonObject).map(new Function() {
      @Override
      public Object apply(Object o) {

        return parse((ApiResponse) o);
      }
    });
  }

  private RewardResult parse(ApiResponse response) {
    return new RewardResult(response.dataObject());
  }
}
