/*
 * Tests AdVideoView as driven through FeedAdImpl, the feed ad that owns it. Setup binds a video ad
 * to a view in an activity, hands the view its surface and checks the first callbacks. Every later
 * callback is appended to calls by RecordingListener, so each test compares call sequences.
 * VideoConfig is shared with the ad, so volume state set through one path is seen by the others.
 * Time passes only through the main looper's idleFor, which runs the posted preparation and
 * playback steps.
 */
package app.ad.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.BidAd;
import com.tapsdk.tapad.model.entities.TrackBackData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ad.feed.FeedAdImpl;
import app.ads.ServerTestSupport;
import app.config.VideoConfig;

@RunWith(RobolectricTestRunner.class)
public class AdVideoViewTest {
    /**
     * Names of VideoAdListener callbacks in the order they fired; cleared at the end of setup so
     * each test sees only its own calls.
     */
    private final List<String> calls = new ArrayList<>();
    private final VideoConfig videoConfig = new VideoConfig();
    private Activity activity;
    private FeedAdImpl ad;
    private AdVideoView view;

    @Before
    public void setUp() throws Exception {
        String base = ServerTestSupport.server().baseUrl();
        // Every data source reports a 15 s duration, so ShadowMediaPlayer can prepare any URL the
        // tests bind.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        BidAd bidAd = BidAd.newBuilder()
                .setTrackId("video-ad")
                .setMaterial(BidAd.Material.newBuilder().setTitle("Video").setMaterialType(2)
                        .addImages(BidAd.Image.newBuilder().setUrl(base + "/material/cover.png"))
                        .addVideos(BidAd.Video.newBuilder().setUrl(base + "/material/video.mp4")))
                .build();
        // Material type 2 with a video and a cover image makes the ad's view an AdVideoView, which
        // the cast below relies on.
        ad = new FeedAdImpl(new AdInfo(bidAd, new TrackBackData("request", "bid", 1)), new WeakReference(activity),
                null, new HashMap(), videoConfig, null, null, null);
        ad.registerViewForInteraction(container, null, new ArrayList(), null, null, null, null);
        ad.setVideoAdListener(new RecordingListener());
        view = (AdVideoView) ad.getAdView();
        container.addView(view);
        // the surface arrives while the bound ad waits for it
        TextureView texture = view.findViewById(R.id.feed_video_texture);
        // Called by hand, since Robolectric does not create a surface for a TextureView.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Preparing tells the listener the volume is closed first, so the view starts muted.
        assertEquals("[volumeClose, prepared]", calls.toString());
        calls.clear();
    }

    @Test
    public void volumeIsSharedThroughTheConfigAndToldOncePerChange() {
        ImageView volume = view.findViewById(R.id.feed_video_volume);
        // the ad's controls act only for a self-controlling host
        ad.openVideoVolume();
        assertEquals(0, videoConfig.getVolumeState());
        ad.setVideoPlaySelfController(true);
        ad.openVideoVolume();
        // The second open changes nothing and is not reported again, so the listener hears one
        // open and one close.
        ad.openVideoVolume();
        assertEquals(1, videoConfig.getVolumeState());
        ad.closeVideoVolume();
        ad.closeVideoVolume();
        assertEquals(0, videoConfig.getVolumeState());
        assertEquals("[volumeOpen, volumeClose]", calls.toString());

        // A click on the icon flips the shared config state and swaps the icon, without a listener
        // call, since calls stays unchanged.
        volume.performClick();
        assertEquals(1, videoConfig.getVolumeState());
        assertEquals(R.drawable.feed_volume_on, shadowOf(volume.getDrawable()).getCreatedFromResId());
        volume.performClick();
        assertEquals(0, videoConfig.getVolumeState());
        assertEquals(R.drawable.feed_volume_off, shadowOf(volume.getDrawable()).getCreatedFromResId());

        // another view of the same loader starts with the state chosen here
        videoConfig.setVolumeOn(true);
        // The icon is read back from the config when playback starts.
        view.startPlayback();
        assertEquals(R.drawable.feed_volume_on, shadowOf(volume.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anExplicitStopForbidsPlayUntilTheNextExplicitStart() {
        View volume = view.findViewById(R.id.feed_video_volume);
        ad.setVideoPlaySelfController(true);
        // An explicit stop sets forbiddenPlay, which the plain startPlayback below respects.
        ad.stopVideoPlay();
        assertTrue(view.getForbiddenPlay());
        view.startPlayback();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(calls.contains("start"));
        // The volume icon is hidden whenever the video is not playing.
        assertEquals(View.GONE, volume.getVisibility());

        // Only the ad's explicit start clears forbiddenPlay; it also starts play and shows the
        // icon again.
        ad.startVideoPlay();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(view.getForbiddenPlay());
        assertEquals("[start]", calls.toString());
        assertEquals(View.VISIBLE, volume.getVisibility());

        ad.stopVideoPlay();
        assertEquals("[start, pause]", calls.toString());
        assertEquals(View.GONE, volume.getVisibility());
    }

    @Test
    public void aReusedViewPreparesTheNextAdsVideoAndAPlayerErrorLeavesItAbleToPrepareAgain() throws Exception {
        String base = ServerTestSupport.server().baseUrl();
        BidAd next = BidAd.newBuilder().setTrackId("next-video-ad")
                .setMaterial(BidAd.Material.newBuilder().setMaterialType(2)
                        .addImages(BidAd.Image.newBuilder().setUrl(base + "/material/cover.png"))
                        .addVideos(BidAd.Video.newBuilder().setUrl(base + "/material/next.mp4")))
                .build();
        // Binding the same view to another ad must point its player at the new video and prepare
        // it again.
        view.bindAd(new FeedAdImpl(new AdInfo(next, new TrackBackData("request", "bid", 1)), new WeakReference(activity),
                null, new HashMap(), videoConfig, null, null, null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // mediaPlayer is private, so reflection is the only way to reach its shadow and check the
        // data source.
        Field field = AdVideoView.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        ShadowMediaPlayer player = shadowOf((MediaPlayer) field.get(view));
        assertEquals(base + "/material/next.mp4", player.getSourceUri().toString());
        assertEquals("[volumeClose, prepared]", calls.toString());

        // Calls cleared after the error, so the check below sees only the recovery.
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        calls.clear();
        view.startPlayback();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After an error, startPlayback prepares again, and start is reported before the
        // preparation completes.
        assertEquals("[volumeClose, start, prepared]", calls.toString());
    }

    /**
     * Records the name of each callback into calls; these five are the only ones recorded.
     */
    private class RecordingListener implements TapFeedAd.VideoAdListener {
        @Override
        public void onVideoPrepared(TapFeedAd ad) {
            calls.add("prepared");
        }

        @Override
        public void onVideoStart(TapFeedAd ad) {
            calls.add("start");
        }

        @Override
        public void onVideoPause(TapFeedAd ad) {
            calls.add("pause");
        }

        @Override
        public void onVideoVolumeOpen(TapFeedAd ad) {
            calls.add("volumeOpen");
        }

        @Override
        public void onVideoVolumeClose(TapFeedAd ad) {
            calls.add("volumeClose");
        }
    }
}
