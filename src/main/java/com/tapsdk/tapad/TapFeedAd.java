/*
 * Contract for a loaded feed ad, with two display paths. Either the host lays out its own
 * container and registers click and button views, or render builds the ad's express view and
 * reports it through ExpressRenderListener. Getters expose the material, and nested listeners
 * report interactions, video events and render results.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.feed.FeedOption;

import java.util.List;
import java.util.Map;

/**
 * A loaded feed ad: its material, its views and the listeners that follow them.
 */
public interface TapFeedAd {

    /**
     * Binds the click views of a container the caller lays out itself. clickViews act on the ad,
     * btnViews follow the ad's button (download or action), the other lists open the app's
     * function, privacy and permission pages.
     */
    void registerViewForInteraction(ViewGroup container, List clickViews, List btnViews, List functionViews, List privacyViews, List permissionViews, AdInteractionListener listener);

    /**
     * Same registration as above, with an activity as well. The lists are raw, so their element
     * type is not checked at compile time.
     */
    void registerViewForInteraction(Activity activity, ViewGroup container, List clickViews, List btnViews, List functionViews, List privacyViews, List permissionViews, AdInteractionListener listener);

    /**
     * Builds the view of the ad's express style and hands it to the ExpressRenderListener.
     */
    void render(Activity activity, FeedOption option);

    void render(FeedOption option);

    AdClickPassiveListener getAdClickPassiveListener();

    /**
     * The video view of the registered container.
     */
    View getAdView();

    String getApkSize();

    ComplianceInfo getComplianceInfo();

    String getDescription();

    String getIconUrl();

    /**
     * TapFeedAdView casts the first element of this list to ImageInfo, so the list must hold
     * ImageInfo objects.
     */
    List getImageInfoList();

    int getImageMode();

    int getInteractionType();

    Map getMediaExtraInfo();

    float getScore();

    String getTitle();

    void openVideoVolume();

    void closeVideoVolume();

    void sendLossNotification(Map bidResultInfo);

    void sendWinNotification(Map bidResultInfo);

    /**
     * TapFeedAdView calls this for interaction type 1 ads to drive its download button.
     */
    void setDownloadListener(TapAppDownloadListener listener);

    void setExpressRenderListener(ExpressRenderListener listener);

    void setVideoAdListener(VideoAdListener listener);

    void setVideoPlaySelfController(boolean videoPlaySelfController);

    void setVolumeVisible(boolean isVisible);

    void startVideoPlay();

    void stopVideoPlay();

    void closeDownloadFloatingDialog();

    void dispose();

    interface AdInteractionListener {
        void onAdShow(TapFeedAd ad);

        void onAdClicked(View view, TapFeedAd ad);

        void onAdCreativeClick(View view, TapFeedAd ad);
    }

    interface VideoAdListener {
        void onVideoPrepared(TapFeedAd ad);

        void onVideoStart(TapFeedAd ad);

        void onVideoPause(TapFeedAd ad);

        void onVideoVolumeOpen(TapFeedAd ad);

        void onVideoVolumeClose(TapFeedAd ad);
    }

    /**
     * render reports its result here; onRenderFail also carries the ad along with the error code
     * and message.
     */
    interface ExpressRenderListener {
        void onRenderSuccess(View view);

        void onRenderFail(View view, TapFeedAd ad, int code, String message);
    }

    /**
     * For a host that shows the ad in its own native UI: it reports the show and the taps there.
     */
    interface AdClickPassiveListener {
        void adCreativePassiveClick();

        void adPassiveShow();
    }
}
