/*
 * Runs the interstitial and the reward video against a local ad server. Each test starts a fresh
 * server, points tapad.server.url at it and launches AppActivity. It then calls the script's Ad
 * entry points and checks what is shown, the requests the server recorded and the messages sent
 * through JsbBridge. Host steps the main looper between actions.
 */
package com.cocos.game.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;

import com.cocos.game.AppActivity;
import com.cocos.game.Host;
import com.cocos.lib.JsbBridge;
import com.liulishuo.okdownload.OkDownload;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.reward.RewardVideoActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import ad.reward.AdCloseRegistry;
import adserver.AdServerStandIn;

/** The interstitial and the reward video, as the game's script asks for them through Ad. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAndRewardAdTest {

    private AdServerStandIn server;
    private AppActivity activity;

    @Before
    public void launch() throws Exception {
        server = new AdServerStandIn();
        System.setProperty("tapad.server.url", server.start());
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        // a download that a tap started goes no further into later tests
        OkDownload.with().downloadDispatcher().cancelAll();
        server.stop();
    }

    @Test
    public void interstitialShowsReportsItsViewAndCloses() throws Exception {
        Ad.insertAd(activity);
        Host.waitFor(() -> activity.getFragmentManager().findFragmentByTag("tapad_interstitial") != null);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("tapad_interstitial");
        assertTrue(dialog.getDialog().isShowing());
        // The view report travels over the network off the main looper, so the test waits for it
        // rather than asserting at once.
        Host.waitFor(() -> server.requests("/monitor/view").size() == 1);

        // a tap on the download ad reports the click and starts its download (given disk space)
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        dialog.getView().findViewById(R.id.tapad_interstitial_image).performClick();
        // Any request for an .apk shows that the download began; by then the click report must
        // have been sent exactly once.
        Host.waitFor(() -> server.requests().stream().anyMatch(r -> r.path.endsWith(".apk")));
        assertEquals(1, server.requests("/monitor/click").size());

        dialog.getView().findViewById(R.id.tapad_interstitial_close).performClick();
        // One 100 ms step lets the dismissal run on the main looper before the fragment lookup.
        Host.advance(100);
        assertNull(activity.getFragmentManager().findFragmentByTag("tapad_interstitial"));
        // the closed ad's listener is let go
        assertNull(AdCloseRegistry.getListener(dialog.getArguments().getInt("listener_key")));
    }

    @Test
    public void rewardVideoSendsTheScriptMessageOnceTheServerVerifiesTheRewardAndNothingWhenSkippedOrRefused() throws Exception {
        // Counts messages already sent before this test, so later checks compare against this
        // offset.
        int sent = JsbBridge.sentMessages().size();
        Ad.createVideoAd(activity, "gold");
        ActivityController<RewardVideoActivity> watched = Host.launchStarted(activity, RewardVideoActivity.class);
        // At 7.5 s of play nothing has been sent. At 8.5 s, after the verify round trip, the
        // message is there. So for this ad the reward point lies between those times.
        Host.advance(7500);
        assertEquals(sent, JsbBridge.sentMessages().size());
        Host.advance(1000);
        Host.waitFor(() -> JsbBridge.sentMessages().size() > sent);
        assertEquals("vedio_ad_over", JsbBridge.sentMessages().get(sent));
        assertEquals(1, server.requests("/ad-config/reward_verify").size());
        String viewed = server.requests("/monitor/view").get(0).query;
        // Links the verify to the ad shown: its track_id must appear in the query of the first
        // view report.
        assertTrue(viewed.contains(new JSONObject(server.requests("/ad-config/reward_verify").get(0).bodyText()).getString("track_id")));
        watched.get().findViewById(R.id.tapad_reward_close).performClick();
        watched.pause().stop().destroy();

        Ad.createVideoAd(activity, "gold");
        ActivityController<RewardVideoActivity> skipped = Host.launchStarted(activity, RewardVideoActivity.class);
        // Closing at 3 s is a skip. The next 20 s give any late reward time to arrive, and the
        // toast plus the count still at sent + 1 show that none did.
        Host.advance(3000);
        skipped.get().findViewById(R.id.tapad_reward_close).performClick();
        skipped.pause().stop().destroy();
        Host.advance(20000);
        assertEquals("未看完视频，无法领取", ShadowToast.getTextOfLatestToast());
        assertEquals(sent + 1, JsbBridge.sentMessages().size());

        // verified against a server that never served the ad: refused, so the script gets nothing
        Ad.createVideoAd(activity, "gold");
        ActivityController<RewardVideoActivity> refused = Host.launchStarted(activity, RewardVideoActivity.class);
        // This new server has served no track ids, so its verify answers false. The property is
        // switched after the ad came from the first server, so only later requests reach this one.
        AdServerStandIn fresh = new AdServerStandIn();
        System.setProperty("tapad.server.url", fresh.start());
        try {
            Host.advance(10000);
            Host.waitFor(() -> fresh.requests("/ad-config/reward_verify").size() == 1);
            Host.advance(500);
            assertEquals(sent + 1, JsbBridge.sentMessages().size());
        } finally {
            refused.pause().stop().destroy();
            fresh.stop();
        }
    }

    @Test
    public void rewardVideoThatCannotLoadShowsTheTryLaterToast() throws Exception {
        // With a data file holding no ads the load fails, so the test expects the try-later toast
        // and no script message.
        AdServerStandIn empty = new AdServerStandIn(getClass().getResource("/adserver/no-ads.json").getPath());
        System.setProperty("tapad.server.url", empty.start());
        int sent = JsbBridge.sentMessages().size();
        try {
            Ad.createVideoAd(activity, "gold");
            Host.waitFor(() -> "暂时无法使用，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(sent, JsbBridge.sentMessages().size());
        } finally {
            empty.stop();
        }
    }
}
