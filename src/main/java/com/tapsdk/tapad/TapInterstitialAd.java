/*
 * A loaded interstitial ad. Its InteractionListener reports the show and the close, and reports
 * errors as a Throwable rather than a code.
 */
package com.tapsdk.tapad;

import android.app.Activity;

/**
 * A loaded interstitial ad, shown in a dialog over an activity until closed.
 */
public interface TapInterstitialAd {

    void setInteractionListener(InteractionListener listener);

    void show(Activity activity);

    interface InteractionListener {
        void onAdShow();

        void onAdClose();

        void onAdError(Throwable e);
    }
}
