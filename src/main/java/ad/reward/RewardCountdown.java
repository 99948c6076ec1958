/*
 * Drives a rewarded ad's countdown in two phases, a play phase and a 2-second end phase.
 * handleEvent is the entry point: PlayEvent starts or resumes the play timer, PauseEvent stops it
 * while keeping remainingMillis, and CountdownStopEvent tears everything down. Each play tick
 * reports watch milestones to monitor URLs, requests server reward verification, unlocks skipping
 * and advances state. When play ends, complete() moves to COMPLETE and starts the end timer, whose
 * finish calls end() to reach END. A main-looper handler adds one simulated tick per phase, so the
 * shown seconds step once more after the last real tick.
 */
package ad.reward;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import app.ads.RewardVerifyRequester;
import app.errors.ApiException;
import app.monitor.MonitorReporter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.RewardResult;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RewardCountdown {

    private final Callback callback;
    /**
     * Fixed play length; played time is always derived as totalMillis - remainingMillis + 1000.
     */
    private final long totalMillis;
    /**
     * Overwritten by every play tick and by the simulated tick. A pause keeps it, so a resumed
     * timer continues from here.
     */
    private long remainingMillis;

    private volatile SkipState state;
    private final AdRequest adRequest;
    private final AdInfo adInfo;

    private final RewardVerifyRequester verifyRequester = new RewardVerifyRequester();
    private final CompositeDisposable subscription = new CompositeDisposable();

    /**
     * Set when verification is requested, not when it succeeds, so a failed request is not
     * retried.
     */
    private boolean rewardGranted;

    /**
     * Ensures onSkippable fires once, either at incentiveTime or when play finishes, whichever
     * comes first.
     */
    private boolean skipReady;

    private final TapAdConfig adConfig;
    WeakReference<Context> contextRef;

    private CountDownTimer playTimer;
    private CountDownTimer endTimer;
    // 倒计时结束
    private boolean completed = false;

    /**
     * Each flag allows one simulated tick per phase; a pause that removes the queued play tick
     * re-arms its flag.
     */
    private boolean playTickPending = true;
    private boolean endTickPending = true;

    /**
     * Once true, no more milestone reports are sent and onFinish skips its own final report.
     */
    private boolean finishReported = false;

    /**
     * Played-time milestones in ms. Each is removed once reported, so it is sent at most once,
     * even across pause and resume.
     */
    private final Set<Long> reportThresholds = new HashSet<>(
            Arrays.asList(5_000L, 10_000L, 20_000L, 30_000L)
    );

    private long endDurationMillis;
    private long endRemainingMillis;
    /**
     * what 1 steps the play countdown and what 2 the end countdown, each by one second.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // The floor is 100, not 0: 1500 becomes 500, but 800 becomes 100, which the label
                // still shows as "1 秒".
                remainingMillis = remainingMillis > 1000 ? remainingMillis - 1000 : 100;
                callback.onProgress(remainingMillis);
            } else if (msg.what == 2) {
                endRemainingMillis = endRemainingMillis > 1000 ? endRemainingMillis - 1000 : 100;
                callback.onEndProgress(endRemainingMillis);
            }
        }
    };

    /**
     * endMillis is the whole play countdown length and seeds both remainingMillis and totalMillis.
     */
    public RewardCountdown(Context context, Callback callback, long endMillis, AdRequest adRequest, AdInfo adInfo, TapAdConfig adConfig) {
        contextRef = new WeakReference<>(context);
        this.callback = callback;
        this.remainingMillis = endMillis;
        this.totalMillis = endMillis;
        this.adRequest = adRequest;
        this.adInfo = adInfo;
        // The starting state depends on renderStyles.skipStyle. After 30 s of play it moves to SKIPPABLE
        // or SKIPPABLE_REWARDED on the same test.
        this.state = adInfo.renderStyles.skipStyle == 0 ? SkipState.DEFAULT : SkipState.SKIPPABLE;
        this.rewardGranted = false;
        this.skipReady = false;
        this.adConfig = adConfig;
    }

    /**
     * Creates the end timer only once. Its finish calls end(), which moves state to END.
     */
    private void startEndCountdown() {
        this.endDurationMillis = 2000;
        this.endRemainingMillis = 2000;
        if (endTimer == null) {
            endTimer = new CountDownTimer(endDurationMillis, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    endRemainingMillis = millisUntilFinished;
                    callback.onEndProgress(endRemainingMillis);
                    // 模拟一个 tick
                    if (millisUntilFinished <= 2000 && endTickPending) {
                        // With a 2000 ms run, the first tick already meets the condition, so the
                        // extra step is queued for one second later.
                        endTickPending = false;
                        Message message = Message.obtain();
                        message.what = 2;
                        handler.sendMessageDelayed(message, 1000);
                    }
                }

                @Override
                public void onFinish() {
                    end();
                }
            }.start();
        }
    }

    /**
     * Does nothing while a timer exists. A new timer counts from remainingMillis, which is how
     * resume continues.
     */
    private void startPlayCountdown() {
        if (playTimer == null) {
            playTimer = new CountDownTimer(remainingMillis, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    remainingMillis = millisUntilFinished;

                    // The +1000 counts the current second as played: with total 30000 and a tick
                    // at 25800 remaining, played is 5200, rounded to 5000, so the 5 s milestone is
                    // sent.
                    long playedMillis = totalMillis - remainingMillis + 1000;
                    long roundedMillis = (playedMillis / 1000) * 1000;
                    if (reportThresholds.contains(roundedMillis) && !finishReported) {
                        reportThresholds.remove(roundedMillis);
                        Map<String, String> params = new HashMap<>();
                        // True when played is within 500 ms of the first video's duration in
                        // seconds × 1000. For a 20 s video, played 20300 differs by 300, so the
                        // report carries finished=1 and onFinished fires.
                        finishReported = Math.abs(playedMillis - adInfo.materialInfo.videoInfoList.get(0).duration * 1000) < 500;
                        params.put("duration", roundedMillis + "");
                        params.put("is_finished", (finishReported ? 1 : 0) + "");
                        params.put("finished", (finishReported ? 1 : 0) + "");
                        MonitorReporter.getInstance().report(adInfo.videoViewMonitorUrls, params, adInfo.getVideoViewMonitorHeaderListWrapper());
                        if (callback != null && finishReported) {
                            callback.onFinished();
                        }
                    }

                    // 激励广告奖励逻辑
                    int rewardCountdownTime = (int) (adInfo.incentiveTime * 0.9f * 1000);
                    // The reward is requested at 90% of incentiveTime: for 30 s, that is at 27000
                    // ms played.
                    if (playedMillis >= rewardCountdownTime && !rewardGranted) {
                        rewardGranted = true;
                        // Runs on the io scheduler and delivers on the main thread. Adding it to
                        // subscription lets CountdownStopEvent cancel it.
                        subscription.add(verifyRequester.verifyReward(adRequest, adInfo, adConfig)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<RewardResult>() {
                                    @Override
                                    public void accept(RewardResult result) {
                                        callback.onRewardVerify(result.verified, result.rewardAmount, 0, "");
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        // ApiException supplies its own status code, and any other
                                        // error gets the generic unknown code. String.valueOf
                                        // turns a null message into "null".
                                        int code = throwable instanceof ApiException ? ((ApiException) throwable).statusCode
                                                : ErrorCode.COMMON_UNKOWN_ERROR.getCode();
                                        callback.onRewardVerify(false, 0, code, String.valueOf(throwable.getMessage()));
                                    }
                                }));
                    }

                    // Skipping unlocks at the full incentiveTime, later than the reward request.
                    if (playedMillis >= adInfo.incentiveTime * 1000L && !skipReady) {
                        skipReady = true;
                        callback.onSkippable();
                    }

                    // Re-assigned on every tick once 30 s have played; which skippable state
                    // applies depends on skipStyle.
                    if (playedMillis >= 30 * 1000) {
                        state = adInfo.renderStyles.skipStyle == 0 ? SkipState.SKIPPABLE : SkipState.SKIPPABLE_REWARDED;
                    }

                    callback.onProgress(millisUntilFinished);
                    // 模拟一个 tick
                    if (millisUntilFinished <= 2000 && playTickPending) {
                        playTickPending = false;
                        Message message = Message.obtain();
                        message.what = 1;
                        handler.sendMessageDelayed(message, 1000);
                    }
                }

                @Override
                public void onFinish() {
                    // Covers videos shorter than incentiveTime, so skipping still unlocks.
                    if (!skipReady) {
                        skipReady = true;
                        callback.onSkippable();
                    }
                    if (!finishReported) {
                        // remainingMillis still holds the last tick's value, not 0. With total
                        // 30000 and a last tick at 900, played is 30100, which is reported as
                        // 30000.
                        long playedMillis = totalMillis - remainingMillis + 1000;
                        // 取整对齐 1000
                        playedMillis = (playedMillis / 1000) * 1000;
                        Map<String, String> params = new HashMap<>();
                        params.put("duration", playedMillis + "");
                        params.put("is_finished", "1");
                        params.put("finished", "1");
                        MonitorReporter.getInstance().report(adInfo.videoViewMonitorUrls, params, adInfo.getVideoViewMonitorHeaderListWrapper());
                        if (callback != null) {
                            callback.onFinished();
                        }
                        finishReported = true;
                    }
                    complete();
                }
            }.start();
        }
    }

    /**
     * Nulling the field lets startEndCountdown create a fresh timer.
     */
    private void cancelEndTimer() {
        if (endTimer != null) {
            endTimer.cancel();
            endTimer = null;
        }
    }

    /**
     * Nulling the field lets the next PlayEvent create a new timer from the current
     * remainingMillis.
     */
    private void cancelPlayTimer() {
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
    }

    private void disposeSubscription() {
        if (!subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    public static class PlayEvent extends AdEvent {
    }

    public static class PauseEvent extends AdEvent {
    }

    /**
     * Returns the seconds text and the button text. Seconds round up, so 1500 ms shows "2 秒".
     * COMPLETE counts the end phase, END shows only the close text, and DEFAULT has no button
     * text. If the Context was collected, the button text is empty.
     */
    public Pair<String, String> getCountdownLabel() {
        if (state == SkipState.COMPLETE) {
            String skipTxt =
                    contextRef.get() != null ? contextRef.get().getString(R.string.tapad_reward_skip) : "";
            long duration = endRemainingMillis;
            return Pair.create(((int) Math.ceil(duration * 1f / 1000)) + " 秒", skipTxt);
        } else if (state == SkipState.END) {
            String closeTxt =
                    contextRef.get() != null ? contextRef.get().getString(R.string.tapad_reward_close) : "";
            return Pair.create("", closeTxt);
        } else if (state == SkipState.SKIPPABLE || state == SkipState.SKIPPABLE_REWARDED) {
            String skipTxt =
                    contextRef.get() != null ? contextRef.get().getString(R.string.tapad_reward_skip) : "";
            long duration = remainingMillis;
            return Pair.create(((int) Math.ceil(duration * 1f / 1000)) + " 秒", skipTxt);
        } else {
            long duration = remainingMillis;
            return Pair.create(((int) Math.ceil(duration * 1f / 1000)) + " 秒", "");
        }
    }

    public void handleEvent(AdEvent e) {
        if (e instanceof PlayEvent) {
            startPlayCountdown();
        } else if (e instanceof PauseEvent) {
            cancelPlayTimer();
            // A queued simulated tick is sent again when play resumes.
            if (handler.hasMessages(1)) {
                handler.removeMessages(1);
                playTickPending = true;
            }
        } else if (e instanceof CountdownStopEvent) {
            disposeSubscription();
            cancelPlayTimer();
            cancelEndTimer();
            // A null token removes every pending message and callback, including both simulated
            // ticks.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public int getRemainingSeconds() {
        // Seconds left until incentiveTime, never below 1. With incentiveTime 30, total 30000 and
        // remaining 20000: played is 11, so the result is 19.
        int playedSeconds = (int) ((totalMillis - remainingMillis + 1000) / 1000);
        return Math.max(adInfo.incentiveTime - playedSeconds, 1);
    }

    public SkipState getState() {
        return state;
    }

    public enum SkipState {
        DEFAULT,
        SKIPPABLE,
        SKIPPABLE_REWARDED,
        COMPLETE,
        END,
    }

    /**
     * The completed flag makes repeat calls no-ops, so the play timer's finish and an outside
     * caller cannot start the end phase twice.
     */
    public void complete() {
        if (completed) return;
        remainingMillis = 0;
        state = SkipState.COMPLETE;
        if (callback != null) {
            callback.onProgress(0);
            callback.onCompleted();
            cancelPlayTimer();
        }
        startEndCountdown();
        completed = true;
    }

    /**
     * Has no guard and can be called directly to jump to END. It cancels the end timer and reports
     * 0 to the callback.
     */
    public void end() {
        endRemainingMillis = 0;
        state = SkipState.END;
        if (endTimer != null) {
            cancelEndTimer();
        }
        callback.onEndProgress(0);
    }

    /**
     * Every method is called on the main thread for handler and Rx results; timer callbacks run on
     * the thread that created the timer.
     */
    public interface Callback {
        void onProgress(long remainingMillis);

        void onEndProgress(long remainingMillis);

        void onSkippable();

        void onFinished();

        void onCompleted();

        /** The server's answer to the reward verification, or its error's code and message. */
        void onRewardVerify(boolean verified, int rewardAmount, int errorCode, String errorMessage);
    }
}
