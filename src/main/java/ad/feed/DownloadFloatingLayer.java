/*
 * showFloatingLayer resolves the ad's activity, shows one LayerDialog per ad and records it in
 * dialogs. closeFloatingLayer and the dialog's own onDestroy both remove that entry, so a
 * dismissed layer can be shown again. The dialog's button reads the ad's AdDownloader state to
 * decide between starting and installing.
 */
package ad.feed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.internal.view.dialog.SafeDialogFragment;

import java.util.HashMap;
import java.util.Map;

import ad.reward.AdDownloader;
import app.support.ActivityUtils;

/**
 * The download floating layer of feed ads: a dialog with the app's name and a download button
 * that starts the download (or installs a finished one) and closes the layer.
 */
public class DownloadFloatingLayer implements FeedAdImpl.FloatingLayerListener {

    /**
     * One open dialog per ad: the key check in showFloatingLayer refuses a second layer for the
     * same ad until its entry is removed.
     */
    private final Map<TapFeedAd, LayerDialog> dialogs = new HashMap<>();

    @Override
    public void showFloatingLayer(TapFeedAd feedAd) {
        FeedAdImpl ad = (FeedAdImpl) feedAd;
        Activity activity = ActivityUtils.getActivity((Context) ad.getContextRef().get());
        // A missing or finishing activity cannot host the fragment, so nothing is shown and
        // nothing is recorded.
        if (activity == null || activity.isFinishing() || dialogs.containsKey(feedAd)) {
            return;
        }
        LayerDialog dialog = new LayerDialog();
        dialog.feedAd = ad;
        dialog.layer = this;
        // Recorded before show, so a repeated call during the show is already refused.
        dialogs.put(feedAd, dialog);
        dialog.show(activity.getFragmentManager(), "feed_download_layer");
    }

    @Override
    public void closeFloatingLayer(TapFeedAd feedAd) {
        LayerDialog dialog = dialogs.remove(feedAd);
        if (dialog != null) {
            dialog.close();
        }
    }

    public static class LayerDialog extends SafeDialogFragment {
        /**
         * Both fields are set by showFloatingLayer, not saved in arguments, so a fragment
         * recreated by the system gets them as null.
         */
        private FeedAdImpl feedAd;
        private DownloadFloatingLayer layer;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // 重建后没有广告可展示
            if (feedAd == null) {
                dismissIfShowing();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.feed_download_layer, container, false);
            // A recreated dialog still needs a view to inflate; it is left empty because onCreate
            // already dismissed it.
            if (feedAd == null) {
                return view;
            }
            ((TextView) view.findViewById(R.id.feed_layer_title)).setText(feedAd.getTitle());
            view.findViewById(R.id.feed_layer_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdDownloader downloader = feedAd.getDownloadController();
                    AdDownloader.DownloadState state = downloader.getState();
                    // DEFAULT or ERROR starts (or restarts) the download, and COMPLETE asks for
                    // the install. Any other state, such as one in progress, changes nothing, and
                    // the layer closes in every case.
                    if (state == AdDownloader.DownloadState.DEFAULT || state == AdDownloader.DownloadState.ERROR) {
                        downloader.handleEvent(new AdDownloader.StartEvent(feedAd.getAdInfo()));
                    } else if (state == AdDownloader.DownloadState.COMPLETE) {
                        downloader.handleEvent(new AdDownloader.InstallEvent(feedAd.getAdInfo()));
                    }
                    layer.closeFloatingLayer(feedAd);
                }
            });
            return view;
        }

        void close() {
            dismissIfShowing();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // layer is null in a recreated dialog, so there is no map entry to clean.
            if (layer != null) {
                layer.dialogs.remove(feedAd);
            }
        }
    }
}
