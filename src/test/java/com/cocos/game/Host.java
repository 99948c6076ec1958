/*
 * Drives Robolectric's paused main looper from the test thread while the SDK's own threads run in
 * real time. waitFor alternates idling with real sleeps, and advance moves the looper clock in
 * steps. launchStarted turns an activity's start request into a running activity, which
 * Robolectric does not do by itself.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The device's part for the tests and the start: runs the main looper, and its clock, while the
 * SDK's background work (network, files) proceeds on its own threads.
 */
public final class Host {

    private Host() {
    }

    /** Runs due main-thread work until the condition holds; fails after about ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Lets the clock run for the given time in 100 ms steps, background work keeping up. */
    public static void advance(long millis) throws InterruptedException {
        // Runs whole 100 ms steps, rounded up: 150 ms runs two steps, so 200 ms of clock. The 5 ms
        // real sleep lets background threads post their results before each step.
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Waits until the activity starts one of the given class, then creates and resumes it. */
    public static <T extends Activity> ActivityController<T> launchStarted(Activity from, Class<T> type) throws Exception {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so intents for other classes seen
        // while waiting are dropped.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null
                && new ComponentName(from, type).equals(started[0].getComponent()));
        return Robolectric.buildActivity(type, started[0]).setup();
    }
}
