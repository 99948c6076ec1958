/*
 * Tests RewardCountdown's timing rules with Host.advance moving time forward. Each test starts its
 * own local ad server and sets the server URL property, so video-view and reward-verify requests
 * reach it. The countdown helper builds a 40 s video ad with a chosen skip style and a 30 s
 * incentive, plus a callback that ignores everything. Tests then feed play, pause and stop events
 * and check the reported requests, the state and the label pair.
 */
package ad.reward;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import com.cocos.game.Host;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.BidAd;
import com.tapsdk.tapad.model.entities.TrackBackData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adserver.AdServerStandIn;

/** RewardCountdown's rules over a 40 s video whose reward takes 30 s of play. */
@RunWith(RobolectricTestRunner.class)
public class RewardCountdownTest {

    private AdServerStandIn server;
    private String baseUrl;

    @Before
    public void startServer() throws Exception {
        server = new AdServerStandIn();
        baseUrl = server.start();
        // Set before any countdown is built, so that requests made while the countdown runs go to
        // this test's server.
        System.setProperty("tapad.server.url", baseUrl);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * skipStyle 0 gives a fixed countdown and 1 a skippable one, as stateAndLabelFollowThePlay
     * shows.
     */
    private RewardCountdown countdown(int skipStyle) {
        BidAd ad = BidAd.newBuilder()
                .setTrackId("t1")
                .setMaterial(BidAd.Material.newBuilder().setMaterialType(2)
                        .addVideos(BidAd.Video.newBuilder().setUrl(baseUrl + "/material/v.mp4").setDuration(40)))
                .setRenderStyles(BidAd.RenderStyles.newBuilder().setSkipStyle(skipStyle))
                .setIncentiveTime(30)
                .setVideoViewMonitor(BidAd.Monitor.newBuilder().addUrls(baseUrl + "/monitor/video_view?track_id=t1"))
                .build();
        // The space id matches the one in the AdRequest passed to RewardCountdown.
        AdInfo adInfo = new AdInfo(ad, new TrackBackData("r1", "b1", 1038412));
        RewardCountdown.Callback ignored = new RewardCountdown.Callback() {
            public void onProgress(long remainingMillis) {
            }

            public void onEndProgress(long remainingMillis) {
            }

            public void onSkippable() {
            }

            public void onFinished() {
            }

            public void onCompleted() {
            }

            public void onRewardVerify(boolean verified, int rewardAmount, int errorCode, String errorMessage) {
            }
        };
        // 40000 is the play length in milliseconds, matching the video's duration of 40.
        return new RewardCountdown(RuntimeEnvironment.getApplication(), ignored, 40000, new AdRequest.Builder().withSpaceId(1038412).build(),
                adInfo, new TapAdConfig.Builder().build());
    }

    /**
     * A pause followed by a play is the resume case, where already passed ticks can be replayed.
     */
    private void pauseAndPlay(RewardCountdown countdown) {
        countdown.handleEvent(new RewardCountdown.PauseEvent());
        countdown.handleEvent(new RewardCountdown.PlayEvent());
    }

    @Test
    public void playMarksAreReportedOnceAndTheRewardIsAskedForOnceAcrossPauses() throws Exception {
        RewardCountdown countdown = countdown(0);
        countdown.handleEvent(new RewardCountdown.PlayEvent());
        // just past the 10 s mark, and past the reward point at 27 s: resuming replays those ticks
        Host.advance(9500);
        pauseAndPlay(countdown);
        // After this the elapsed play is 27.5 s, and after the final advance it is 47.5 s, past
        // the end of the 40 s video.
        Host.advance(18000);
        pauseAndPlay(countdown);
        Host.advance(20000);

        Host.waitFor(() -> server.requests("/monitor/video_view").size() >= 5
                && server.requests("/ad-config/reward_verify").size() >= 1);
        // Gives any duplicate requests time to arrive before counting, since the wait ends as soon
        // as the minimums are met.
        Thread.sleep(300);
        List<String> durations = new ArrayList<>();
        for (AdServerStandIn.Recorded request : server.requests("/monitor/video_view")) {
            durations.add(request.query.replaceAll(".*duration=(\\d+).*", "$1"));
        }
        // The sort is on strings, which is why "5000" sorts last; five entries mean each mark at
        // 5, 10, 20, 30 and 40 s was reported exactly once.
        durations.sort(null);
        assertEquals(Arrays.asList("10000", "20000", "30000", "40000", "5000"), durations);
        assertEquals(1, server.requests("/ad-config/reward_verify").size());
    }

    @Test
    public void aStopEventHaltsTheCountdown() throws Exception {
        RewardCountdown countdown = countdown(0);
        countdown.handleEvent(new RewardCountdown.PlayEvent());
        Host.advance(5000);
        countdown.handleEvent(new CountdownStopEvent());
        // The label is taken right after the stop; unchanged after another 40 s, it shows that no
        // ticks ran.
        Pair<String, String> label = countdown.getCountdownLabel();
        Host.advance(40000);
        assertEquals(label, countdown.getCountdownLabel());
        assertEquals(RewardCountdown.SkipState.DEFAULT, countdown.getState());
    }

    @Test
    public void stateAndLabelFollowThePlay() throws Exception {
        RewardCountdown fixed = countdown(0);
        RewardCountdown skippable = countdown(1);
        assertEquals(RewardCountdown.SkipState.DEFAULT, fixed.getState());
        // Before any play, the label shows the full 40 s; the fixed style's second text is empty,
        // and the skippable style's is its skip text from the start.
        assertEquals(Pair.create("40 秒", ""), fixed.getCountdownLabel());
        assertEquals(RewardCountdown.SkipState.SKIPPABLE, skippable.getState());
        assertEquals(Pair.create("40 秒", "跳过"), skippable.getCountdownLabel());

        fixed.handleEvent(new RewardCountdown.PlayEvent());
        skippable.handleEvent(new RewardCountdown.PlayEvent());
        // At 28.5 s the fixed countdown is still not skippable; by 29.5 s it is, with 10.5 s left
        // shown as 11, so the label rounds up to whole seconds.
        Host.advance(28500);
        assertEquals(RewardCountdown.SkipState.DEFAULT, fixed.getState());
        Host.advance(1000);
        assertEquals(RewardCountdown.SkipState.SKIPPABLE, fixed.getState());
        assertEquals(Pair.create("11 秒", "跳过"), fixed.getCountdownLabel());
        // A countdown that was skippable from the start reaches SKIPPABLE_REWARDED at the same
        // point.
        assertEquals(RewardCountdown.SkipState.SKIPPABLE_REWARDED, skippable.getState());

        // At 40.5 s the video is done and the state is COMPLETE, yet a further 2 s countdown shows
        // before END.
        Host.advance(11000);
        assertEquals(RewardCountdown.SkipState.COMPLETE, fixed.getState());
        assertEquals(Pair.create("2 秒", "跳过"), fixed.getCountdownLabel());
        Host.advance(2000);
        assertEquals(RewardCountdown.SkipState.END, fixed.getState());
        // At END the countdown text is empty and the button text changes to the close text.
        assertEquals(Pair.create("", "关闭"), fixed.getCountdownLabel());
    }
}
