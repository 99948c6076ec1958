/*
 * Shows an interstitial dialog and relays its events: show registers a listener in AdCloseRegistry
 * keyed by this object's hashCode, gives the same key to InterstitialAdDialog, and the dialog's
 * show, close and error callbacks reach the caller's InteractionListener. A show event also
 * reports the view monitor URLs.
 */
package com.tapsdk.tapad.internal.interstitial;

import android.app.Activity;

import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.internal.view.dialog.InterstitialAdDialog;
import com.tapsdk.tapad.model.entities.AdInfo;

import ad.reward.AdCloseRegistry;
import app.monitor.MonitorReporter;

/**
 * Shows the interstitial dialog; the dialog tells this ad of its show, close and errors through
 * AdCloseRegistry, under the ad's hash code.
 */
public class TapInterstitialAdImpl implements TapInterstitialAd {

    private final AdInfo adInfo;
    private InteractionListener listener;

    public TapInterstitialAdImpl(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public void setInteractionListener(InteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public void show(Activity activity) {
        // Registration comes before the dialog is created so the dialog can find the listener by
        // key; the listener field is read at each event, so a listener set after show still
        // receives later events.
        AdCloseRegistry.registerListener(hashCode(), new AdCloseRegistry.AdCloseListener() {
            @Override
            public void onError(Throwable e) {
                if (listener != null) {
                    listener.onAdError(e);
                }
            }

            @Override
            public void onAdClose() {
                if (listener != null) {
                    listener.onAdClose();
                }
            }

            @Override
            public void onAdShow() {
                MonitorReporter.getInstance().report(adInfo.viewMonitorUrls, null, adInfo.getViewMonitorHeaderListWrapper());
                if (listener != null) {
                    listener.onAdShow();
                }
            }
        });
        // If building or showing the dialog throws, the error goes through the listener just
        // registered and the key is then unregistered.
        try {
            InterstitialAdDialog.newInstance(adInfo, hashCode()).show(activity.getFragmentManager(), InterstitialAdDialog.TAG);
        } catch (Exception e) {
            AdCloseRegistry.getListener(hashCode()).onError(e);
            AdCloseRegistry.unregisterListener(hashCode());
        }
    }
}
