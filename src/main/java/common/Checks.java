/*
 * Static argument checks that never throw: a bad value is logged as a warning through TapADLogger
 * and reported as false.
 */
package common;

import com.tapsdk.tapad.internal.utils.TapADLogger;

/**
 * Argument checks that report a bad value in the log and leave the decision to the caller.
 */
public abstract class Checks {
    /**
     * True for a non-empty string; null or "" is logged and gives false.
     */
    public static boolean checkString(String value) {
        // Only null and zero length fail, so a string of spaces passes.
        if (value == null || value.length() == 0) {
            TapADLogger.w("empty string argument");
            return false;
        }
        return true;
    }
}
