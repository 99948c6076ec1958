/*
 * bind must run before registerViews, because it stores the ad that registerViews uses and sets
 * the hasVideo flag that onAttachedToWindow reads. Each child view is looked up by id on every use
 * and may be missing, so a layout can omit any element.
 */
package com.tapsdk.tapad.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAppDownloadListener;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;

import java.util.ArrayList;
import java.util.List;

import ad.feed.FeedAdImpl;
import app.ad.video.AdVideoView;
import image.ImageLoader;

/**
 * The root view of a feed ad's express layout. It shows the ad's title, image or video, score and
 * download button (each only where the layout has it), and registers the views render hands it:
 * the download button and its progress bar follow the ad's button rules, the others are click
 * views. A video starts once the view is attached to a window.
 */
public class TapFeedAdView extends LinearLayout {

    /**
     * Set by bind. registerViews dereferences it, so calling registerViews before bind throws
     * NullPointerException.
     */
    private FeedAdImpl feedAd;
    /**
     * Computed in bind from the ad's video list; onAttachedToWindow reads it to decide whether to
     * start playback.
     */
    private boolean hasVideo = false;

    public TapFeedAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(FeedAdImpl ad, FeedOption option, TapFeedAd.ExpressRenderListener renderListener, TapFeedAd.VideoAdListener videoAdListener) {
        feedAd = ad;
        AdInfo adInfo = ad.getAdInfo();
        TextView title = findViewById(R.id.feed_title);
        if (title != null) {
            title.setText(ad.getTitle());
        }
        TextView score = findViewById(R.id.feed_score);
        // The score is set only when AdInfo has appInfo; otherwise the view keeps whatever text it
        // already had.
        if (score != null && adInfo.appInfo != null) {
            score.setText(getResources().getString(R.string.feed_score, ad.getScore()));
        }
        List images = ad.getImageInfoList();
        ImageView imageView = getAdImageView();
        // Only the first image is used; an empty or null list leaves the image view untouched.
        if (imageView != null && images != null && !images.isEmpty()) {
            ImageLoader.with(getContext())
                    .load(((ImageInfo) images.get(0)).imageUrl)
                    .into(imageView);
        }
        AdVideoView videoView = getAdVideoView();
        // True only for a non-empty video list; a null materialInfo or a null list counts as no
        // video.
        hasVideo = adInfo.materialInfo != null && adInfo.materialInfo.videoInfoList != null
                && !adInfo.materialInfo.videoInfoList.isEmpty();
        // The video view is made visible only here, so an ad without video leaves it at its layout
        // visibility.
        if (videoView != null && hasVideo) {
            videoView.setVisibility(VISIBLE);
            videoView.setVideoConfig(ad.getVideoConfig());
            videoView.setVideoAdListener(videoAdListener);
            videoView.bindAd(ad);
        }
        final TextView button = getBtnInteraction();
        if (button != null) {
            // Interaction type 1 gets a live download listener; any other type shows a fixed
            // detail label.
            if (ad.getInteractionType() == 1) {
                ad.setDownloadListener(new ButtonDownloadListener(button, getProgressBar()));
            } else {
                button.setText(R.string.feed_view_detail);
            }
        }
    }

    /**
     * Registers this view as the ad's container with the given views.
     */
    public void registerViews(List views) {
        List clickViews = new ArrayList();
        List btnViews = new ArrayList();
        // Views are matched by identity against the current button and progress bar. For example,
        // [title, null, button] gives click views [title] and button views [button].
        for (Object view : views) {
            if (view == null) {
                continue;
            }
            if (view == getBtnInteraction() || view == getProgressBar()) {
                btnViews.add(view);
            } else {
                clickViews.add(view);
            }
        }
        // The three page lists and the interaction listener are passed as null.
        feedAd.registerViewForInteraction(this, clickViews, btnViews, null, null, null, null);
    }

    public ImageView getAdImageView() {
        return findViewById(R.id.feed_image);
    }

    public AdVideoView getAdVideoView() {
        return findViewById(R.id.feed_video_view);
    }

    public TextView getBtnInteraction() {
        return findViewById(R.id.feed_btn);
    }

    public ProgressBar getProgressBar() {
        return findViewById(R.id.feed_progress);
    }

    public void setVolumeImageVisible(int visibility) {
        AdVideoView videoView = getAdVideoView();
        if (videoView != null) {
            // Any visibility other than VISIBLE hides the volume control; INVISIBLE and GONE act
            // alike.
            videoView.setVolumeVisible(visibility == VISIBLE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only attachment starts playback, so a bind made after the view is already attached does
        // not start the video here.
        if (hasVideo && getAdVideoView() != null) {
            getAdVideoView().startPlayback();
        }
    }

    /**
     * Shows the download state on the button and the progress bar.
     */
    private class ButtonDownloadListener implements TapAppDownloadListener {
        private final TextView button;
        /**
         * May be null when the layout has no progress bar; show then updates only the text.
         */
        private final ProgressBar progressBar;

        ButtonDownloadListener(TextView button, ProgressBar progressBar) {
            this.button = button;
            this.progressBar = progressBar;
        }

        private void show(String text, int progress) {
            button.setText(text);
            if (progressBar != null) {
                progressBar.setProgress(progress);
            }
        }

        @Override
        public void onIdle() {
            show(getResources().getString(R.string.feed_download), 0);
        }

        @Override
        public void onDownloadStart() {
            // A start is shown as progress 0, in the same text format as later updates.
            onUpdateDownloadProgress(0);
        }

        @Override
        public void onUpdateDownloadProgress(int progress) {
            // The number is formatted into the feed_progress string and also set on the bar, so
            // progress 42 sets the bar to 42.
            show(getResources().getString(R.string.feed_progress, progress), progress);
        }

        @Override
        public void onDownloadComplete() {
            // Completion and install both fill the bar to 100, and an error resets it to 0.
            show(getResources().getString(R.string.feed_install), 100);
        }

        @Override
        public void onDownloadError() {
            show(getResources().getString(R.string.feed_retry), 0);
        }

        @Override
        public void onInstalled() {
            show(getResources().getString(R.string.feed_open), 100);
        }
    }
}
