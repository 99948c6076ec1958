/*
 * The config argument is never read, so even a null config resolves without error.
 */
package app.admode;

import com.tapsdk.tapad.TapAdConfig;

/**
 * The ad model a bid request asks for: 1 keeps the default model. No media setting switches it
 * off, so every configuration resolves to 1.
 */
public class AdModeResolver {

    public static int resolve(TapAdConfig config) {
        return 1;
    }
}
