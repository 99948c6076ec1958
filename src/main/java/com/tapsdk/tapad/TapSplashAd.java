/*
 * A loaded splash ad whose listener tells three outcomes apart: a click, a skip, or the end of the
 * countdown. dispose and destroyView are separate, so stopping the countdown does not remove the
 * view.
 */
package com.tapsdk.tapad;

import android.app.Activity;

/**
 * A loaded splash ad: shown over an activity with a five-second countdown that can be skipped.
 */
public interface TapSplashAd {

    void setSplashInteractionListener(AdInteractionListener listener);

    void show(Activity activity);

    /** Stops the countdown. */
    void dispose();

    /** Removes the splash from the activity. */
    void destroyView();

    interface AdInteractionListener {
        void onAdClick();

        void onAdSkip();

        void onAdTimeOver();
    }
}
