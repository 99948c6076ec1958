/*
 * Builder collects the event's fields, with "" and 0 as defaults. report flattens them, together
 * with the target's event name, into a parameter map. It then hands that map to EventTracker
 * through a ParamsSupplier that returns the same map.
 */
package app.report;

import java.util.HashMap;
import java.util.Map;

import report.ParamsSupplier;
import tracking.EventTracker;

/**
 * Sends an SDK event (such as a failed request) to the ad server's event report, off the
 * caller's thread; a failed report is only logged.
 */
public class EventReporter {

    public static void report(ReportTarget target, Builder event) {
        // The map is filled before the supplier is created, so the supplier just returns it
        // whenever EventTracker asks.
        final Map<String, Object> params = new HashMap<>();
        params.put("event", target.event);
        params.put("media_id", event.mediaId);
        params.put("type", event.type);
        params.put("sdk_version_code", event.sdkVersionCode);
        params.put("sdk_version_name", event.sdkVersionName);
        params.put("message", event.message);
        EventTracker.getInstance().track(new ParamsSupplier() {
            @Override
            public Map getParams() {
                return params;
            }
        }, true);
    }

    public static class Builder {
        /**
         * The defaults mean an unset field is sent as "" (type as 0) rather than left out. A
         * setter given null does put null in the map.
         */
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
