/*
 * Immutable holder of three doubles, stored exactly as given with no range or unit check.
 */
package com.tapsdk.tapad;

public class TapAdLocation {

    public final double latitude;
    public final double longitude;
    public final double accuracy;

    public TapAdLocation(double latitude, double longitude, double accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }
}
