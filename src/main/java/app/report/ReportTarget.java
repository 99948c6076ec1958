/*
 * Immutable pair of config and event name, built only through create.
 */
package app.report;

import com.tapsdk.tapad.TapAdConfig;

/**
 * Where an event report goes: the media it is about and the event's name.
 */
public class ReportTarget {
    public final TapAdConfig config;
    public final String event;

    private ReportTarget(TapAdConfig config, String event) {
        this.config = config;
        this.event = event;
    }

    public static ReportTarget create(TapAdConfig config, String event) {
        return new ReportTarget(config, event);
    }
}
