/*
 * Full-screen reward player: onCreate reads the ad, request and listener key from the intent,
 * builds a RewardCountdown over the first video's length and wires the close, error and touch
 * handlers. Lifecycle calls drive both the VideoView and the countdown with play, pause and stop
 * events, and the countdown's callbacks refresh the label, mark the video as watched and forward
 * reward and completion events. The caller's listener is looked up in AdEventRegistry by key at
 * every event and the key is unregistered in onDestroy.
 */
package com.tapsdk.tapad.internal.reward;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.TapRewardVideoAd;
import com.tapsdk.tapad.model.entities.AdInfo;

import ad.action.AdActionHandler;
import ad.reward.AdEventRegistry;
import ad.reward.CountdownStopEvent;
import ad.reward.RewardCountdown;
import app.monitor.MonitorReporter;

/**
 * Plays a reward ad's cached video while RewardCountdown counts it down, shows the countdown
 * label and, per the countdown's state, the skip or close control. Reports to the ad's listener
 * through AdEventRegistry.
 */
public class RewardVideoActivity extends Activity implements RewardCountdown.Callback {

    static final String EXTRA_AD_INFO = "ad_info";
    static final String EXTRA_AD_REQUEST = "ad_request";
    static final String EXTRA_LISTENER_KEY = "listener_key";

    private AdInfo adInfo;
    private AdRequest adRequest;
    private int listenerKey;
    private RewardCountdown countdown;
    private VideoView videoView;
    private TextView countdownView;
    private TextView closeView;
    private boolean watched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tapad_reward_video);
        adInfo = getIntent().getParcelableExtra(EXTRA_AD_INFO);
        adRequest = (AdRequest) getIntent().getSerializableExtra(EXTRA_AD_REQUEST);
        // The key is the hashCode of the TapRewardVideoAdImpl that started this activity; every
        // listener() call looks it up again rather than caching the listener.
        listenerKey = getIntent().getIntExtra(EXTRA_LISTENER_KEY, 0);
        // Duration is multiplied by 1000, so it is read as seconds: a 30-second video gives the
        // countdown 30000 ms. Only the first entry of videoInfoList is used.
        long videoMillis = adInfo.materialInfo.videoInfoList.get(0).duration * 1000L;
        countdown = new RewardCountdown(this, this, videoMillis, adRequest, adInfo, TapAdSdk.getConfig());

        countdownView = findViewById(R.id.tapad_reward_countdown);
        closeView = findViewById(R.id.tapad_reward_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        videoView = findViewById(R.id.tapad_reward_video);
        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own; only a listener that is a RewardAdInteractionListener hears onVideoError.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                AdEventRegistry.AdEventListener listener = listener();
                if (listener instanceof TapRewardVideoAd.RewardAdInteractionListener) {
                    ((TapRewardVideoAd.RewardAdInteractionListener) listener).onVideoError();
                }
                return true;
            }
        });
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP counts, so one tap yields one click report, one action and one
                // onAdClick; returning true consumes the whole gesture.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    MonitorReporter.getInstance().reportInteraction(adInfo.clickMonitorUrls, adInfo.viewInteractionInfo, adInfo.getClickMonitorHeaderListWrapper());
                    AdActionHandler.handleAction(RewardVideoActivity.this, true, adInfo);
                    AdEventRegistry.AdEventListener listener = listener();
                    if (listener != null) {
                        listener.onAdClick();
                    }
                }
                return true;
            }
        });
        // The loader reports onRewardVideoCached only when this URI is non-empty.
        videoView.setVideoPath(adInfo.cachedVideoUri);
        // Set before the first tick so the countdown text and the close control's visibility are
        // right from the start.
        showLabel();

        // Sent once per onCreate, so a recreated activity reports the view and onAdShow again.
        MonitorReporter.getInstance().report(adInfo.viewMonitorUrls, null, adInfo.getViewMonitorHeaderListWrapper());
        AdEventRegistry.AdEventListener listener = listener();
        if (listener != null) {
            listener.onAdShow();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.start();
        // The countdown gets the same play and pause transitions as the video, keeping the two in
        // step across onResume and onPause.
        countdown.handleEvent(new RewardCountdown.PlayEvent());
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
        countdown.handleEvent(new RewardCountdown.PauseEvent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        countdown.handleEvent(new CountdownStopEvent());
        // After this the key no longer resolves, so this ad's listener hears nothing more from
        // this activity.
        AdEventRegistry.unregisterListener(listenerKey);
    }

    /** The close control: before the incentive time is played the video counts as skipped. */
    private void close() {
        AdEventRegistry.AdEventListener listener = listener();
        if (listener != null) {
            // watched turns true only in onSkippable; closing before then reports onSkippedVideo
            // ahead of onAdClose. With no listener the activity still finishes.
            if (!watched) {
                listener.onSkippedVideo();
            }
            listener.onAdClose();
        }
        finish();
    }

    private AdEventRegistry.AdEventListener listener() {
        return AdEventRegistry.getListener(listenerKey);
    }

    private void showLabel() {
        Pair<String, String> label = countdown.getCountdownLabel();
        countdownView.setText(label.first);
        closeView.setText(label.second);
        // The close control stays hidden in SkipState.DEFAULT and shows in every other state.
        closeView.setVisibility(countdown.getState() == RewardCountdown.SkipState.DEFAULT ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onProgress(long remainingMillis) {
        showLabel();
    }

    @Override
    public void onEndProgress(long remainingMillis) {
        showLabel();
    }

    @Override
    public void onSkippable() {
        // Reaching the skippable point is what close() treats as watched.
        watched = true;
        showLabel();
    }

    @Override
    public void onRewardVerify(boolean verified, int rewardAmount, int errorCode, String errorMessage) {
        AdEventRegistry.AdEventListener listener = listener();
        if (listener != null) {
            // rewardName comes from the request passed in the intent, not from the countdown.
            listener.onRewardVerify(verified, rewardAmount, adRequest.rewardName, errorCode, errorMessage);
        }
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onCompleted() {
        AdEventRegistry.AdEventListener listener = listener();
        if (listener != null) {
            listener.onVideoComplete();
        }
        showLabel();
    }
}
