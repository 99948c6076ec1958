package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's ActivityCompat (not served on Maven Central): the called
 * member only, handed on to the platform's own permission request.
 */
public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // No pre-API-23 fallback, unlike the library.
        activity.requestPermissions(permissions, requestCode);
    }
}
