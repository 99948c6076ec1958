/*
 * Singleton that reads "openid" from the current TapTap profile JSON and returns an empty string
 * when the field is missing or the JSON cannot be parsed.
 */
package app.ads;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenIdProvider {
  private OpenIdProvider() {
  }

  public static OpenIdProvider getInstance() {
    return Holder.instance;
  }

  public String getOpenId() {
    String ret = "";
    try {
      JSONObject tap = new JSONObject(TapProfileReader.getProfileJson());
      ret = tap.has("openid") ? tap.getString("openid") : "";
    } catch (JSONException e) {
    }

    return ret;
  }

  abstract static class Holder {
    public static OpenIdProvider instance = new OpenIdProvider();
  }
}
