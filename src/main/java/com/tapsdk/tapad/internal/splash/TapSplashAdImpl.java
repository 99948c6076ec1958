/*
 * Overlays the splash on the caller's activity: show builds the view, loads the first image, wires
 * click and skip, attaches the view and sends ShowAdEvent to the CountdownController, whose ticks
 * update the skip text and whose finish reports onAdTimeOver. dispose stops the countdown and
 * destroyView detaches the view and triggers the refill; the caller decides when to call each.
 */
package com.tapsdk.tapad.internal.splash;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapSplashAd;
import com.tapsdk.tapad.internal.TapAdNativeImpl;
import com.tapsdk.tapad.model.entities.AdInfo;

import ad.action.AdActionHandler;
import ad.reward.CountdownController;
import ad.reward.CountdownStopEvent;
import app.monitor.MonitorReporter;
import image.ImageLoader;

/**
 * The splash: the ad's image over the whole activity, with a countdown that is also the skip
 * control. CountdownController runs the five seconds and reports the view. The ad leaves its
 * cached slot when shown; the slot is refilled when the splash is removed.
 */
public class TapSplashAdImpl implements TapSplashAd, CountdownController.CountdownCallback {

    private final AdInfo adInfo;
    private final TapAdNativeImpl.SlotUpkeep slot;
    private final CountdownController countdown = new CountdownController(this);
    private AdInteractionListener listener;
    private View splashView;
    private TextView skipView;

    public TapSplashAdImpl(AdInfo adInfo, TapAdNativeImpl.SlotUpkeep slot) {
        this.adInfo = adInfo;
        this.slot = slot;
    }

    @Override
    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public void show(final Activity activity) {
        // A second show is ignored, so the slot is left and the countdown started once;
        // destroyView does not clear splashView, so this instance cannot be shown again.
        if (splashView != null) {
            return;
        }
        splashView = LayoutInflater.from(activity).inflate(R.layout.tapad_splash, null);
        ImageView imageView = splashView.findViewById(R.id.tapad_splash_image);
        skipView = splashView.findViewById(R.id.tapad_splash_skip);
        // Without material or images the image view stays empty, but the splash is still attached
        // and the countdown still starts.
        if (adInfo.materialInfo != null && !adInfo.materialInfo.imageInfoList.isEmpty()) {
            ImageLoader.with(activity).load(adInfo.materialInfo.imageInfoList.get(0).imageUrl).into(imageView);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MonitorReporter.getInstance().reportInteraction(adInfo.clickMonitorUrls, adInfo.viewInteractionInfo, adInfo.getClickMonitorHeaderListWrapper());
                AdActionHandler.handleAction(activity, true, adInfo);
                if (listener != null) {
                    listener.onAdClick();
                }
            }
        });
        // Skip only notifies the listener; removing the view and stopping the countdown are left
        // to destroyView and dispose.
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdSkip();
                }
            }
        });
        // The text is set before the view is attached and the countdown starts, so the first frame
        // already shows the remaining time.
        showRemaining();
        activity.addContentView(splashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        countdown.handleEvent(new CountdownController.ShowAdEvent(adInfo));
        slot.leave();
    }

    @Override
    public void dispose() {
        countdown.handleEvent(new CountdownStopEvent());
    }

    @Override
    public void destroyView() {
        // The refill happens only while the view is attached, so destroyView before show, or a
        // second call, does nothing.
        if (splashView != null && splashView.getParent() instanceof ViewGroup) {
            ((ViewGroup) splashView.getParent()).removeView(splashView);
            slot.refill();
        }
    }

    @Override
    public void onTick(long remainingMillis) {
        showRemaining();
    }

    @Override
    public void onFinish() {
        if (listener != null) {
            listener.onAdTimeOver();
        }
    }

    /**
     * Formats the countdown's remaining text into the tapad_splash_skip string.
     */
    private void showRemaining() {
        skipView.setText(skipView.getContext().getString(R.string.tapad_splash_skip, countdown.getRemainingText()));
    }
}
