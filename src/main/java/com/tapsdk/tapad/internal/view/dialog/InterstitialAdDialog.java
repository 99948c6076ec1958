/*
 * Shows one ad as a dialog. newInstance packs the AdInfo and a listener key into the arguments,
 * onCreate reads them back, and onCreateView loads the first material image and wires the two
 * controls. A tap on the image reports the click monitors and then hands the ad to
 * AdActionHandler, while the close control dismisses the dialog. onStart tells the registered
 * listener once that the ad was shown. onDismiss tells it the ad closed and then removes it from
 * AdCloseRegistry, so a key serves one showing only.
 */
package com.tapsdk.tapad.internal.view.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.model.entities.AdInfo;

import ad.action.AdActionHandler;
import ad.reward.AdCloseRegistry;
import app.monitor.MonitorReporter;
import image.ImageLoader;

/**
 * The interstitial: the ad's image with a close control. Its show and close reach the ad through
 * AdCloseRegistry under the key it was given.
 */
public class InterstitialAdDialog extends SafeDialogFragment {

    public static final String TAG = "tapad_interstitial";
    private static final String ARG_AD_INFO = "ad_info";
    private static final String ARG_LISTENER_KEY = "listener_key";

    private AdInfo adInfo;
    private int listenerKey;
    private boolean shown;

    /**
     * The ad and key go into arguments, not fields, so they are still there when the system
     * recreates the fragment.
     */
    public static InterstitialAdDialog newInstance(AdInfo adInfo, int listenerKey) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_AD_INFO, adInfo);
        args.putInt(ARG_LISTENER_KEY, listenerKey);
        InterstitialAdDialog dialog = new InterstitialAdDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adInfo = getArguments().getParcelable(ARG_AD_INFO);
        listenerKey = getArguments().getInt(ARG_LISTENER_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tapad_interstitial, container, false);
        ImageView imageView = view.findViewById(R.id.tapad_interstitial_image);
        // Without material or images the view keeps its layout default; only the first image of
        // the list is ever shown.
        if (adInfo.materialInfo != null && !adInfo.materialInfo.imageInfoList.isEmpty()) {
            ImageLoader.with(getActivity()).load(adInfo.materialInfo.imageInfoList.get(0).imageUrl).into(imageView);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                MonitorReporter.getInstance().reportInteraction(adInfo.clickMonitorUrls, adInfo.viewInteractionInfo, adInfo.getClickMonitorHeaderListWrapper());
                AdActionHandler.handleAction(activity, true, adInfo);
            }
        });
        view.findViewById(R.id.tapad_interstitial_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissIfShowing();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs again each time the dialog comes back to the foreground; the flag limits
        // onAdShow to the first start.
        if (!shown) {
            shown = true;
            AdCloseRegistry.AdCloseListener listener = AdCloseRegistry.getListener(listenerKey);
            if (listener != null) {
                listener.onAdShow();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        AdCloseRegistry.AdCloseListener listener = AdCloseRegistry.getListener(listenerKey);
        if (listener != null) {
            listener.onAdClose();
        }
        // The listener is removed after onAdClose, so a later dismiss finds no listener and
        // reports nothing a second time.
        AdCloseRegistry.unregisterListener(listenerKey);
    }
}
