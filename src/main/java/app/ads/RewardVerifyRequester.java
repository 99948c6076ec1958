package app.ads;

import api.ApiConfig;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.ApiClientRegistry;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.RewardResult;

import network.ApiResponse;
import app.http.HttpApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardVerifyRequester {

  public d3.c_2 verifyReward(AdRequest request, AdInfo adInfo, TapAdConfig config) {
    HttpApiClient apiClient = ApiClientRegistry.getInstance().getClient("TapAdSDK");

    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("user_id", request.userId);
      // 走激励回传的广告标识
      jsonObject.put("track_id", adInfo.trackId);
      // 扩展字段有值时才上报
      String extra = request.extra1;
      // A null or empty extra is left out of the body entirely rather than sent blank.
      if (extra != null && extra.length() > 0) {
        jsonObject.put("extra", request.extra1);
      }
    } catch (JSONException ex) {
      // Only printed; the request still goes out with the fields added before the failure.
      ex.printStackTrace();
    }

    return apiClient.postJsonAsync(new ApiConfig() {
    }, "/ad-config/reward_verify", jsonObject).p(new i3.d_2() {
      @Override
      public Object a(Object o) {
        android.support.v4.app.h_2.a(o);

        return parse((ApiResponse)null);
      }
    });
  }

  private RewardResult parse(ApiResponse response) {
    throw null;
  }
}
