package ad.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.liulishuo.okdownload.OkDownload;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.ComplianceInfo;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.feed.TapFeedAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import ad.reward.AdDownloader;
import adserver.AdServerStandIn;
import app.ads.ServerTestSupport;

@RunWith(RobolectricTestRunner.class)
public class FeedAdLoadTest {

    @Test
    public void feedAdsLoadRenderReportAndAct() throws Exception {
        final AdServerStandIn server = ServerTestSupport.server();
        // Null leaves the remote switches unset, so no switch-driven path is active.
        ServerTestSupport.resetConfigManager(null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        TapAdSdk.init(activity, new TapAdConfig.Builder().withMediaId(1000).build());
        TapAdNative adNative = TapAdManager.get().createAdNative(activity);

        final List<TapFeedAd> ads = new ArrayList<>();
        // The listener may be called after loadFeedAd returns, which is why the test waits for a
        // non-empty list.
        adNative.loadFeedAd(new AdRequest.Builder().withSpaceId(1038420).build(), new TapAdNative.FeedAdListener() {
            @Override
            public void onFeedAdLoad(List<TapFeedAd> loaded) {
                ads.addAll(loaded);
            }

            @Override
            public void onError(int code, String message) {
                throw new AssertionError(code + " " + message);
            }
        });
        waitFor(() -> !ads.isEmpty());
        assertEquals(2, ads.size());
        FeedAdImpl downloadAd = (FeedAdImpl) ads.get(0);
        FeedAdImpl videoAd = (FeedAdImpl) ads.get(1);

        // the download ad: its style's view, its app's compliance info, its button starts the download
        final List<View> rendered = new ArrayList<>();
        downloadAd.setExpressRenderListener(new RenderRecorder(rendered));
        // Render must report through the recorder before it returns. The view is then attached to
        // the activity's content root.
        downloadAd.render(activity, new FeedOption());
        TapFeedAdView downloadView = (TapFeedAdView) rendered.get(0);
        root.addView(downloadView);
        assertEquals("Feed: Sky Racer", ((TextView) downloadView.findViewById(R.id.feed_title)).getText().toString());
        ComplianceInfo compliance = downloadAd.getComplianceInfo();
        assertEquals("Example Studio", compliance.getDeveloperName());
        assertTrue(compliance.getPrivacyUrl().endsWith("/landing/skyracer-privacy"));
        assertTrue(compliance.getAdLogIconUrl().endsWith("/material/feed_logo.png"));
        assertEquals("48MB", downloadAd.getApkSize());
        // The float score is compared with a 0.001 tolerance.
        assertEquals(8.6f, downloadAd.getScore(), 0.001f);

        final String downloadTrackId = downloadAd.getAdInfo().trackId;
        // A view monitor request carrying this ad's track id must arrive before the button is
        // tapped.
        waitFor(() -> server.requests("/monitor/view").stream().anyMatch(r -> r.query.contains(downloadTrackId)));
        downloadView.getBtnInteraction().performClick();
        // The tap moves the controller to STARTED at once, before any network result.
        assertEquals(AdDownloader.DownloadState.STARTED, downloadAd.getDownloadController().getState());
        waitFor(() -> server.requests("/monitor/click").stream().anyMatch(r -> r.query.contains(downloadTrackId)));
        downloadAd.dispose();
        // the download goes no further into later tests
        OkDownload.with().downloadDispatcher().cancelAll();

        // the video ad: a click on its view reports and opens its page; its video view plays its video
        videoAd.setExpressRenderListener(new RenderRecorder(rendered));
        videoAd.render(activity, new FeedOption());
        TapFeedAdView videoView = (TapFeedAdView) rendered.get(1);
        root.addView(videoView);
        // A tap on the image view opens the landing page as an ACTION_VIEW intent and sends a
        // click monitor request.
        videoView.getAdImageView().performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().endsWith("/landing/deep-miner"));
        final String videoTrackId = videoAd.getAdInfo().trackId;
        waitFor(() -> server.requests("/monitor/click").stream().anyMatch(r -> r.query.contains(videoTrackId)));
        // the host's video calls act on the video that the view shows
        assertSame(videoView.getAdVideoView(), videoAd.getAdView());
        // Once the host controls playback, stopVideoPlay sets the video view's forbidden-play
        // flag.
        videoAd.setVideoPlaySelfController(true);
        videoAd.stopVideoPlay();
        assertTrue(videoView.getAdVideoView().getForbiddenPlay());

        // A win notice with a price must reach "/bid/notice" with a body containing the track id
        // and "is_win":true.
        videoAd.sendWinNotification(Collections.singletonMap("price", 12));
        waitFor(() -> server.requests("/bid/notice").stream()
                .anyMatch(r -> r.bodyText().contains(videoTrackId) && r.bodyText().contains("\"is_win\":true")));
    }

    /**
     * Collects successful renders in order and fails the test on any render failure.
     */
    private static class RenderRecorder implements TapFeedAd.ExpressRenderListener {
        private final List<View> views;

        RenderRecorder(List<View> views) {
            this.views = views;
        }

        @Override
        public void onRenderSuccess(View view) {
            views.add(view);
        }

        @Override
        public void onRenderFail(View view, TapFeedAd ad, int code, String message) {
            throw new AssertionError(code + " " + message);
        }
    }

    /**
     * Polls the condition for up to 10 s; a condition that is already true returns at once. Each
     * miss idles the main looper for 50 ms of simulated time, which runs posted callbacks. It then
     * sleeps 20 ms of real time so background threads can progress. A timeout fails with "timed
     * out".
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
