package ad.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.TapAppDownloadListener;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.feed.TapFeedAdView;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.BidAd;
import com.tapsdk.tapad.model.entities.TrackBackData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import ad.reward.AdDownloader;
import ad.reward.AdDownloader.DownloadState;
import ad.reward.AdEvent;
import ad.reward.ApkDownloader;
import ad.reward.ErrorCode;
import adserver.AdServerStandIn;
import app.ads.ServerTestSupport;
import app.config.VideoConfig;

@RunWith(RobolectricTestRunner.class)
public class FeedAdImplTest {
    private static final String PACKAGE = "com.example.feedgame";
    private static final String DOWNLOAD = "feed_image_text_download";

    private AdServerStandIn server;
    private Activity activity;
    /**
     * Shared by RecordingListener and the render helper; entries look like "idle", "progress 40"
     * or "renderFail <code>".
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = ServerTestSupport.server();
        // Null clears the remote switches, so passive clicks stay disabled unless a test sets the
        // switch.
        ServerTestSupport.resetConfigManager(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void renderGivesEachStyleItsViewAndFailsWithoutActivity() throws Exception {
        // These styles are built with interaction type 2. Each one, including an unknown style,
        // must render with both the image view and the video view clickable.
        String[] clickStyles = {"feed_text_image_score", "feed_image_text_score", "feed_mini_text_image_default",
                "feed_mini_image_text_default", "feed_mini_text_image_score", "feed_mini_image_text_score",
                "feed_image_text_default", "feed_text_float_default", "feed_text_float_only", "feed_text_float_score",
                "an_unknown_style"};
        // Download styles are built with interaction type 1 and must put click listeners on the
        // button and on the progress bar.
        String[] downloadStyles = {"feed_text_image_download_1", "feed_text_image_download_2", "feed_image_text_download"};
        for (String style : clickStyles) {
            TapFeedAdView view = render(feedAd(style, 2, 0), activity);
            assertTrue(style, view.getAdImageView().hasOnClickListeners());
            assertTrue(style, view.getAdVideoView().hasOnClickListeners());
        }
        for (String style : downloadStyles) {
            TapFeedAdView view = render(feedAd(style, 1, 0), activity);
            assertTrue(style, view.getBtnInteraction().hasOnClickListeners());
            assertTrue(style, view.getProgressBar().hasOnClickListeners());
        }

        FeedAdImpl ad = feedAd("feed_text_image_score", 2, 0);
        // A null activity gives no view, and the helper records a renderFail with the
        // internal-error code.
        assertNull(render(ad, null));
        assertEquals("renderFail " + ErrorCode.COMMON_PARAM_INTERERROR.getCode(), calls.get(calls.size() - 1));
        // the stored context is the application, which gives no activity either
        ad.render(new FeedOption());
        assertEquals("renderFail " + ErrorCode.COMMON_PARAM_INTERERROR.getCode(), calls.get(calls.size() - 1));
    }

    @Test
    public void downloadButtonActsByState() throws Exception {
        // A click starts the download when it is idle or has failed, and cancels it while it is
        // running.
        assertEquals("StartEvent", clickButton(feedAd(DOWNLOAD, 1, 0), DownloadState.DEFAULT));
        assertEquals("StartEvent", clickButton(feedAd(DOWNLOAD, 1, 0), DownloadState.ERROR));
        assertEquals("CancelEvent", clickButton(feedAd(DOWNLOAD, 1, 0), DownloadState.STARTED));
        FeedAdImpl ad = feedAd(DOWNLOAD, 1, 0);
        // When the state is complete but no APK is on disk, the click asks for a restart.
        assertEquals("RestartEvent", clickButton(ad, DownloadState.COMPLETE));
        // An empty file at the path ApkDownloader expects is enough for the click to choose
        // install.
        File apk = ApkDownloader.getApkFile(activity, ad.getAdInfo());
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());
        calls.clear();
        assertEquals("InstallEvent", clickButton(ad, DownloadState.COMPLETE));
        // replaceDownloader clears calls after its own replay, so "complete" can only come from
        // the click itself.
        assertTrue(calls.contains("complete"));

        // the floating layer comes before any download step
        assertEquals("", clickButton(feedAd(DOWNLOAD, 1, 1), DownloadState.DEFAULT));
        assertTrue(calls.contains("showFloatingLayer"));

        // an installed app is opened, except while a download runs
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        // The recording downloader still reports not installed, so the installed branch depends on
        // the package manager knowing PACKAGE.
        shadowOf(activity.getPackageManager()).installPackage(info);
        calls.clear();
        // In the complete state with the app installed, the click sends no event and reports
        // "installed" instead.
        assertEquals("", clickButton(feedAd(DOWNLOAD, 1, 0), DownloadState.COMPLETE));
        assertTrue(calls.contains("installed"));
        // A running download still takes precedence over the installed app and is cancelled.
        assertEquals("CancelEvent", clickButton(feedAd(DOWNLOAD, 1, 0), DownloadState.STARTED));

        // a button without download opens the ad's url
        assertEquals("", clickButton(feedAd(DOWNLOAD, 2, 0), DownloadState.DEFAULT));
        // The landing URL is started from the activity passed to render, not from the ad's
        // application context.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/landing/feed"));
    }

    @Test
    public void passiveClickFollowsTheRemoteSwitch() throws Exception {
        // Unlike the other tests' ads, this one is built on the activity.
        FeedAdImpl ad = feedAd(DOWNLOAD, 1, 0, activity);
        RecordingDownloader downloader = replaceDownloader(ad, DownloadState.DEFAULT);
        // With the switch unset, neither passive call reaches the downloader.
        ad.getAdClickPassiveListener().adCreativePassiveClick();
        ad.getAdClickPassiveListener().adPassiveShow();
        assertTrue(downloader.events.isEmpty());

        // With the switch at 1, the passive click sends one StartEvent for this ad and the passive
        // show sends none. Exactly one click monitor request and one view monitor request must
        // carry the track id.
        ServerTestSupport.resetConfigManager(new JSONObject().put("tapfeedad_passive_native_support_switch", 1));
        ad.getAdClickPassiveListener().adCreativePassiveClick();
        ad.getAdClickPassiveListener().adPassiveShow();
        assertEquals(1, downloader.events.size());
        AdDownloader.StartEvent start = (AdDownloader.StartEvent) downloader.events.get(0);
        assertEquals(ad.getAdInfo().trackId, start.info.trackId);
        String trackId = ad.getAdInfo().trackId;
        // Filtering by the random track id keeps requests from other ads on the shared server out
        // of the counts.
        FeedAdLoadTest.waitFor(() -> server.requests("/monitor/click").stream().filter(r -> r.query.contains(trackId)).count() == 1
                && server.requests("/monitor/view").stream().filter(r -> r.query.contains(trackId)).count() == 1);
        // Clears the switch again so it does not carry into later tests.
        ServerTestSupport.resetConfigManager(null);
    }

    @Test
    public void setDownloadListenerReplaysTheCurrentState() throws Exception {
        // Each setDownloadListener call replays the current state: DEFAULT gives idle, ERROR gives
        // error, and STARTED gives start plus the current progress. COMPLETE gives complete, and
        // installed gives installed even while the state is COMPLETE.
        FeedAdImpl ad = feedAd(DOWNLOAD, 1, 0);
        RecordingDownloader downloader = replaceDownloader(ad, DownloadState.DEFAULT);
        TapAppDownloadListener listener = new RecordingListener();
        ad.setDownloadListener(listener);
        downloader.state = DownloadState.ERROR;
        ad.setDownloadListener(listener);
        downloader.state = DownloadState.STARTED;
        downloader.progress = 40;
        ad.setDownloadListener(listener);
        downloader.state = DownloadState.COMPLETE;
        ad.setDownloadListener(listener);
        downloader.installed = true;
        ad.setDownloadListener(listener);
        // Null is accepted and adds nothing to calls.
        ad.setDownloadListener(null);
        assertEquals("[idle, error, start, progress 40, complete, installed]", calls.toString());
    }

    @Test
    public void registeringWithoutButtonViewsStillWiresTheOtherViewsAndKeepsTheContainer() {
        FeedAdImpl ad = feedAd(DOWNLOAD, 2, 0, activity);
        FrameLayout container = new FrameLayout(activity);
        View privacy = new View(activity);
        // Registers no click views and null button views. The privacy view must still get a
        // listener, and the container is kept as given.
        ad.registerViewForInteraction(container, new ArrayList(), null, null, Collections.singletonList(privacy), null, null);
        assertTrue(privacy.hasOnClickListeners());
        assertEquals(container, ad.getAdContainer());
    }

    /** Clicks the rendered download button in the given state; answers the event sent, or "". */
    private String clickButton(FeedAdImpl ad, DownloadState state) throws Exception {
        // The swap comes after rendering, so the controller in place at click time is the
        // recorder.
        TapFeedAdView view = render(ad, activity);
        RecordingDownloader downloader = replaceDownloader(ad, state);
        view.getBtnInteraction().performClick();
        // Only the first event counts; its simple class name, such as "CancelEvent", is what the
        // assertions compare.
        return downloader.events.isEmpty() ? "" : downloader.events.get(0).getClass().getSimpleName();
    }

    private TapFeedAdView render(FeedAdImpl ad, Activity activity) {
        // A one-slot array lets the anonymous listener hand the view out. It is read as soon as
        // render returns, so a failed or late render yields null.
        final View[] rendered = new View[1];
        ad.setExpressRenderListener(new TapFeedAd.ExpressRenderListener() {
            @Override
            public void onRenderSuccess(View view) {
                rendered[0] = view;
            }

            @Override
            public void onRenderFail(View view, TapFeedAd feedAd, int code, String message) {
                calls.add("renderFail " + code);
            }
        });
        ad.render(activity, new FeedOption());
        return (TapFeedAdView) rendered[0];
    }

    private FeedAdImpl feedAd(String style, int interactionType, int floatingLayerStyle) {
        // Defaults to the application context, which render(FeedOption) cannot use as an activity.
        return feedAd(style, interactionType, floatingLayerStyle, RuntimeEnvironment.getApplication());
    }

    private FeedAdImpl feedAd(String style, int interactionType, int floatingLayerStyle, Context context) {
        String base = server.baseUrl();
        // A fresh UUID per ad lets monitor requests on the shared server be matched to this ad.
        String trackId = UUID.randomUUID().toString();
        // One interaction serves both the view and the button. Its type and floating-layer style
        // select the click paths tested above.
        BidAd.Interaction interaction = BidAd.Interaction.newBuilder().setInteractionType(interactionType)
                .setFloatingLayerStyle(floatingLayerStyle).setUrl(base + "/landing/feed").build();
        BidAd bidAd = BidAd.newBuilder()
                .setTrackId(trackId)
                .setMaterial(BidAd.Material.newBuilder().setTitle("Feed").setMaterialType(1)
                        .addImages(BidAd.Image.newBuilder().setUrl(base + "/material/feed.png")))
                .setApp(BidAd.App.newBuilder().setPackageName(PACKAGE).setAppName("Feed Game"))
                .setViewInteraction(interaction)
                .setBtnInteraction(interaction)
                .setRenderStyles(BidAd.RenderStyles.newBuilder().setExpressFeedAdStyle(style))
                .setViewMonitor(BidAd.Monitor.newBuilder().addUrls(base + "/monitor/view?track_id=" + trackId))
                .setClickMonitor(BidAd.Monitor.newBuilder().addUrls(base + "/monitor/click?track_id=" + trackId))
                .build();
        AdInfo adInfo = new AdInfo(bidAd, new TrackBackData("request", "bid", 1038420));
        // Records only the show call; the close call is ignored.
        FeedAdImpl.FloatingLayerListener floatingLayer = new FeedAdImpl.FloatingLayerListener() {
            @Override
            public void showFloatingLayer(TapFeedAd feedAd) {
                calls.add("showFloatingLayer");
            }

            @Override
            public void closeFloatingLayer(TapFeedAd feedAd) {
            }
        };
        return new FeedAdImpl(adInfo, new WeakReference(context), null, new HashMap(), new VideoConfig(),
                floatingLayer, null, null);
    }

    /**
     * Replaces the private field downloadController by reflection, so renaming that field breaks
     * these tests. A listener is set after the swap so that its replay reads the recorder's state.
     * Clearing calls then drops that replay.
     */
    private RecordingDownloader replaceDownloader(FeedAdImpl ad, DownloadState state) throws Exception {
        RecordingDownloader downloader = new RecordingDownloader(activity);
        downloader.state = state;
        Field field = FeedAdImpl.class.getDeclaredField("downloadController");
        field.setAccessible(true);
        field.set(ad, downloader);
        ad.setDownloadListener(new RecordingListener());
        calls.clear();
        return downloader;
    }

    /** A download controller held in a given state, recording the events it is sent. */
    private static class RecordingDownloader extends AdDownloader {
        /**
         * Fields set by each test between acts; the overridden getters answer from them.
         */
        DownloadState state;
        int progress;
        boolean installed;
        final List<AdEvent> events = new ArrayList<>();

        RecordingDownloader(Context context) {
            super(context, null);
        }

        @Override
        public DownloadState getState() {
            return state;
        }

        @Override
        public int getProgress() {
            return progress;
        }

        @Override
        public boolean isInstalled() {
            return installed;
        }

        /**
         * Records the event instead of acting on it, so nothing is ever downloaded; super was
         * given a null download listener.
         */
        @Override
        public void handleEvent(AdEvent adEvent) {
            events.add(adEvent);
        }
    }

    /**
     * Appends one entry per callback to the outer calls list, with progress written as "progress
     * <n>".
     */
    private class RecordingListener implements TapAppDownloadListener {
        @Override
        public void onIdle() {
            calls.add("idle");
        }

        @Override
        public void onDownloadStart() {
            calls.add("start");
        }

        @Override
        public void onUpdateDownloadProgress(int progress) {
            calls.add("progress " + progress);
        }

        @Override
        public void onDownloadComplete() {
            calls.add("complete");
        }

        @Override
        public void onDownloadError() {
            calls.add("error");
        }

        @Override
        public void onInstalled() {
            calls.add("installed");
        }
    }
}
