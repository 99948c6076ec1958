package app.report;

import com.tapsdk.tapad.ApiClientRegistry;
import com.tapsdk.tapad.internal.utils.TapADLogger;

import org.json.JSONException;
import org.json.JSONObject;

import app.parse.ParseType;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Sends an SDK event (such as a failed request) to the ad server's event report, off the
 * caller's thread; a failed report is only logged.
 */
public class EventReporter {

    public static void report(ReportTarget target, Builder event) {
        final JSONObject body = new JSONObject();
        try {
            body.put("event", target.event);
            body.put("media_id", event.mediaId);
            body.put("type", event.type);
            body.put("sdk_version_code", event.sdkVersionCode);
            body.put("sdk_version_name", event.sdkVersionName);
            body.put("message", event.message);
        } catch (JSONException e) {
            return;
        }
        ApiClientRegistry.getInstance().getClient("TapAdSDK")
            .postAsync(new ParseType() {}, "/event/report", body)
            .subscribeOn(Schedulers.io())
            .subscribe(new Consumer() {
                @Override
                public void accept(Object o) {
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    TapADLogger.e("event report fail: " + throwable.getMessage());
                }
            });
    }

    public static class Builder {
        private String mediaId = "";
        private int type;
        private String sdkVersionCode = "";
        private String sdkVersionName = "";
        private String message = "";

        public Builder setMediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setSdkVersionCode(String sdkVersionCode) {
            this.sdkVersionCode = sdkVersionCode;
            return this;
        }

        public Builder setSdkVersionName(String sdkVersionName) {
            this.sdkVersionName = sdkVersionName;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }
    }
}
