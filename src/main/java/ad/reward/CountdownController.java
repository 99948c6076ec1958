/*
 * Runs a five-second ad countdown, forwarding each tick and the finish to a CountdownCallback.
 * handleEvent starts it on a ShowAdEvent and stops it on a CountdownStopEvent. The remaining time
 * survives a stop, so a later show resumes from it. Along the way it reports the ad's view monitor
 * URLs once and schedules one extra delayed tick.
 */
package ad.reward;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tapsdk.tapad.model.entities.AdInfo;

import app.monitor.MonitorReporter;

import java.util.HashMap;
import java.util.Map;

public class CountdownController {
    private final CountdownCallback callback;
    /**
     * Both flags are one-shot for the object's lifetime and are not reset when the countdown
     * restarts.
     */
    private boolean monitorSent = false;
    private boolean firstTick = true;
    private CountDownTimer timer;
    private long remainingMillis;
    /**
     * Handles the single delayed tick scheduled from onTick, reporting remainingMillis at that
     * moment, or 0 when at most 1000 ms remain.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            remainingMillis = remainingMillis > 1000 ? remainingMillis : 0;
            callback.onTick(remainingMillis);
        }
    };

    public CountdownController(CountdownCallback callback) {
        this.callback = callback;
        this.remainingMillis = 5000L;
    }

    /**
     * Creates a timer only when none exists, starting from remainingMillis with one-second ticks.
     * After stopCountdown has nulled it, this resumes: for example, stopped at 3200 ms, it
     * restarts with 3200.
     */
    private void startCountdown(AdInfo adInfo) {
        if (timer == null) {
            timer = new CountDownTimer(remainingMillis, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    remainingMillis = millisUntilFinished;
                    callback.onTick(millisUntilFinished);

                    // When the countdown first reaches 2500 ms or less, the view monitor is
                    // reported once, with duration 2500 (5000 - 2500).
                    if (millisUntilFinished <= 2500 && !monitorSent) {
                        monitorSent = true;
                        Map<String, String> eventParams = new HashMap<>();
                        eventParams.put("duration", String.valueOf(5000L - 2500L));
                        MonitorReporter.getInstance().report(adInfo.viewMonitorUrls, eventParams, adInfo.getViewMonitorHeaderListWrapper());
                    }
                    // At the first tick at or below 2000 ms, posts a message that uiHandler
                    // handles one second later.
                    if (millisUntilFinished <= 2000 && firstTick) {
                        firstTick = false;
                        Message message = Message.obtain();
                        uiHandler.sendMessageDelayed(message, 1000);
                    }
                }

                @Override
                public void onFinish() {
                    // Zeroing keeps getRemainingText and any late handler tick consistent with the
                    // finished state.
                    remainingMillis = 0;
                    callback.onFinish();
                }
            };
            timer.start();
        }
    }

    /**
     * Also removes the pending delayed tick, so no onTick arrives after the stop.
     */
    private void stopCountdown() {
        cancelTimer();
        uiHandler.removeCallbacksAndMessages(null);
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Rounds up to whole seconds and never shows less than 1: 1200 ms gives 2, and 0 ms gives 1.
     */
    public String getRemainingText() {
        int seconds = (int) Math.ceil(remainingMillis * 1.0f / 1000);
        seconds = Math.max(seconds, 1);
        return seconds + " 秒";
    }

    /**
     * Other event types are ignored; a second ShowAdEvent while a timer runs changes nothing.
     */
    public void handleEvent(AdEvent event) {
        if (event instanceof ShowAdEvent) {
            startCountdown(((ShowAdEvent) event).adInfo);
        } else if (event instanceof CountdownStopEvent) {
            stopCountdown();
        }
    }

    public interface CountdownCallback {
        void onTick(long remainingMillis);

        void onFinish();
    }

    public static class ShowAdEvent extends AdEvent {
        public AdInfo adInfo;

        public ShowAdEvent(AdInfo adInfo) {
            this.adInfo = adInfo;
        }
    }
}
