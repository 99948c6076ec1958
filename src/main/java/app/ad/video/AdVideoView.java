/*
 * Shows a feed ad's video with a cover image, a texture surface, a fading overlay and a volume
 * button, all driven by one MediaPlayer. Construction calls initSurface, which moves playerStatus
 * from SURFACE_PREPARING to SURFACE_PREPARED once the texture is available. bindAd then stores the
 * ad and calls prepareMedia, which moves through MEDIA_PREPARING to MEDIA_PREPARED. playState
 * separately records whether the prepared player is playing or paused. startPlayback, onPause and
 * reset set or clear shouldPlay, which onPrepared checks. The volume state is read from and
 * written to VideoConfig, so setVideoConfig must come before the volume button is used.
 */
package app.ad.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.model.entities.ImageInfo;

import ad.feed.FeedAdImpl;
import app.config.VideoConfig;
import app.support.ActivityUtils;

import image.ImageLoader;

public class AdVideoView extends FrameLayout {
    /**
     * 广告及视频状态
     */
    public enum PlayerStatus {
        IDLE,
        SURFACE_PREPARING,
        SURFACE_PREPARED,
        RESET,
        MEDIA_PREPARING,
        MEDIA_PREPARED
    }

    /**
     * Written from the main thread, the texture callback and MediaPlayer callbacks. Each step
     * checks it so that one prepare never overlaps another.
     */
    private volatile PlayerStatus playerStatus = PlayerStatus.IDLE;

    /**
     * 广告视频的播放状态
     */
    public enum PlayState {
        DEFAULT,
        PLAYING,
        PAUSE
    }

    /**
     * Separate from playerStatus: play starts only from DEFAULT or PAUSE, and pause acts only from
     * PLAYING.
     */
    private volatile PlayState playState = PlayState.DEFAULT;

    private MediaPlayer mediaPlayer = null;
    private VideoConfig videoConfig;
    private FeedAdImpl feedAd = null;
    /**
     * Lets a prepare that finishes after startPlayback begin playing on its own: onPrepared plays
     * only while this is true.
     */
    private volatile boolean shouldPlay = false;

    private ImageView coverView;
    private TextureView textureView;
    private ImageView volumeView;
    private FrameLayout overlayLayout;
    private volatile int volumeState = 0;  //音量状态 1 开启 0 关闭
    /**
     * Cleared only by reset and exposed through getPreChecked.
     */
    private volatile boolean preChecked = false;
    private boolean inUserController = false;
    private volatile boolean volumeVisible = true;
    private Surface surface;
    private volatile boolean forbiddenPlay = false; //   为true 禁止播放



    // Surface 尚未准备好时，每 80ms 重试一次，直到次数用完
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Retry step: the message carries a countdown. bindAd sends 3, so checks run at about
            // 80, 160 and 240 ms. After the third miss the count reaches 0 and nothing more is
            // sent; startPlayback can still prepare later.
            if (msg.what == 1) {
                if (playerStatus.equals(PlayerStatus.SURFACE_PREPARED)) {
                    prepareMedia();
                } else {
                    // The count was boxed as an Integer, so this cast unboxes it.
                    int count = (int) msg.obj;
                    count--;
                    if (count > 0) {
                        Message message = Message.obtain();
                        message.what = 1;
                        message.obj = count;
                        handler.sendMessageDelayed(message, 80);
                    }
                }
            }
        }
    };

    public AdVideoView(Context context) {
        this(context, null);
    }


    public AdVideoView(Context context,
                       AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdVideoView(Context context,
                       AttributeSet attrs,
                       int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as the root attaches the layout and returns this view, so the id is
        // set on the AdVideoView itself.
        View rootView = inflater.inflate(R.layout.feed_video_view, this);
        rootView.setId(R.id.feed_video_view);
        // A failure here is swallowed, so the child view fields can stay null.
        try {
            initViews(rootView);
        } catch (Throwable ignore) {

        }
    }

    private void updateVolumeIcon() {
        volumeView.setImageResource(volumeState ==
                1 ? R.drawable.feed_volume_on : R.drawable.feed_volume_off);
    }

    /**
     * On sets both channels to 0.09 and off sets them to 0. Both setters do nothing while the
     * player is null.
     */
    private void applyVolume() {
        if (volumeState == 1) {
            setLowVolume();
        } else {
            mute();
        }
    }

    private TapFeedAd.VideoAdListener videoAdListener = null;


    private void initViews(View rootView) {
        textureView = rootView.findViewById(R.id.feed_video_texture);
        coverView = rootView.findViewById(R.id.feed_video_cover);
        overlayLayout = rootView.findViewById(R.id.feed_video_overlay);
        overlayLayout.setAlpha(0);
        volumeView = rootView.findViewById(R.id.feed_video_volume);

        // The toggle is reported to the listener and saved into videoConfig. It then reaches the
        // player and the icon at once, whether or not the video is playing.
        volumeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (volumeState == 0) {
                    volumeState = 1;
                } else {
                    volumeState = 0;
                }
                if (videoAdListener != null && feedAd != null) {
                    if (volumeState == 1) {
                        videoAdListener.onVideoVolumeOpen(feedAd);
                    } else {
                        videoAdListener.onVideoVolumeClose(feedAd);
                    }
                }
                videoConfig.setVolumeOn(volumeState == 1);
                applyVolume();
                updateVolumeIcon();
            }
        });
        initSurface();
    }

    /**
     * Acts only when volumeState is 0, so calling it after applyVolume changes nothing when the
     * volume is on.
     */
    private void mute() {
        if (mediaPlayer != null) {
            if (volumeState == 0) {
                mediaPlayer.setVolume(0f, 0f);
            }
        }
    }

    private void initSurface() {
        // Guards against a second setup while the first texture is still pending, which would
        // replace the player.
        if (playerStatus.equals(PlayerStatus.SURFACE_PREPARING)) {
            return;
        }

        mediaPlayer = new MediaPlayer();
        playerStatus = PlayerStatus.SURFACE_PREPARING;
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // When the texture comes back after being destroyed, the old Surface is freed
                // before a new one wraps the new texture.
                if (surface != null) surface.release();
                surface = new Surface(surfaceTexture);
                // If releasePlayer already cleared the player, the status stays SURFACE_PREPARING.
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(surface);
                    playerStatus = PlayerStatus.SURFACE_PREPARED;
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the view release the SurfaceTexture.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }


    private void setLowVolume() {
        if (mediaPlayer != null) {
            if (volumeState == 1) {
                float vol = 0.09f;
                mediaPlayer.setVolume(vol, vol);
            }
        }
    }

    /**
     * The overlay jumps to full and fades out over 380 ms, the mirror of play's fade in.
     */
    private void pause() {
        if (playerStatus.equals(PlayerStatus.MEDIA_PREPARED) &&
                playState.equals(PlayState.PLAYING)) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                overlayLayout.setAlpha(1.0f);
                overlayLayout.animate()
                        .alpha(0.0f)
                        .setDuration(380)
                        .setListener(null);
                mediaPlayer.pause();
                playState = PlayState.PAUSE;
                if (videoAdListener != null && feedAd != null) {
                    videoAdListener.onVideoPause(feedAd);
                }
            }
        }
    }

    private void prepareMedia() {
        // Skipped while a prepare is running or done, so repeat calls cost nothing until bindAd or
        // an error moves the status back.
        if (!playerStatus.equals(PlayerStatus.MEDIA_PREPARING)
                && !playerStatus.equals(PlayerStatus.MEDIA_PREPARED)) {
            try {
                playerStatus = PlayerStatus.MEDIA_PREPARING;
                // Returns the player to its idle state, which setDataSource requires even when the
                // player has already played.
                mediaPlayer.reset();
                Activity activity = ActivityUtils.getActivity(getContext());
                // The saved volume preference is reloaded on each prepare and reported to the
                // listener before the video loads.
                volumeState = videoConfig.getVolumeState();
                if (videoAdListener != null && feedAd != null) {
                    if (volumeState == 1) {
                        videoAdListener.onVideoVolumeOpen(feedAd);
                    } else {
                        videoAdListener.onVideoVolumeClose(feedAd);
                    }
                }
                // Plays the first listed video. With a missing ad or an empty list this throws,
                // the error is swallowed below, and status returns to SURFACE_PREPARED, so a later
                // prepare may try again.
                mediaPlayer.setDataSource(activity, Uri.parse(feedAd.getAdInfo().materialInfo.videoInfoList.get(0).videoUrl));
                mediaPlayer.prepareAsync();
                // Looping means the video never completes, so playState stays PLAYING until pause
                // is called.
                mediaPlayer.setLooping(true);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // If startPlayback was called during preparation, shouldPlay makes
                        // playback begin now with the saved volume.
                        playerStatus = PlayerStatus.MEDIA_PREPARED;
                        if (shouldPlay) {
                            play();
                            applyVolume();
                        }
                        if (videoAdListener != null && feedAd != null) {
                            videoAdListener.onVideoPrepared(feedAd);
                        }
                    }
                });

                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                        if (mediaPlayer != null) {
                            if (mediaPlayer.getVideoWidth() > 0 && mediaPlayer.getVideoHeight() > 0) {
                                int videoWidth = mediaPlayer.getVideoWidth();
                                int videoHeight = mediaPlayer.getVideoHeight();
                            }
                        }
                    }
                });

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning false makes MediaPlayer also call its completion listener, and
                        // none is set here. The player keeps its surface, so a later start prepares
                        // again.
                        reset();
                        playerStatus = PlayerStatus.SURFACE_PREPARED;
                        playState = PlayState.DEFAULT;
                        return false;
                    }
                });
            } catch (Throwable ignore) {
                // Any failure here, for example a missing ad, leaves the surface usable so a later
                // call can prepare again.
                playerStatus = PlayerStatus.SURFACE_PREPARED;
            }
        }
    }

    /**
     * Plays only a prepared player that is not already running, so repeated calls do not restart
     * it or notify the listener again.
     */
    private void play() {
        if (playerStatus.equals(PlayerStatus.MEDIA_PREPARED) &&
                (playState.equals(PlayState.DEFAULT) ||
                        playState.equals(PlayState.PAUSE))) {
            if (mediaPlayer != null) {
                if (!mediaPlayer.isPlaying()) {
                    overlayLayout.setAlpha(0.0f);
                    overlayLayout.animate()
                            .alpha(1.0f)
                            .setDuration(380)
                            .setListener(null);
                    mediaPlayer.start();

                    playState = PlayState.PLAYING;
                    if (videoAdListener != null && feedAd != null) {
                        videoAdListener.onVideoStart(feedAd);
                    }
                }
            }
        }
    }

    /**
     * Runs the same silencing steps as reset: pause, apply the saved volume, clear shouldPlay and
     * hide the button. It leaves preChecked alone and skips the null checks on volumeView.
     */
    public void onPause() {
        try {
            volumeState = videoConfig.getVolumeState();
            updateVolumeIcon();
            applyVolume();
            pause();
            mute();
            shouldPlay = false;
            volumeView.setVisibility(View.GONE);
        } catch (Throwable ignore) {

        }
    }

    /**
     * Also called from onDetachedFromWindow and from the player's error listener. It pauses and
     * silences playback but keeps the player and its surface.
     */
    public void reset() {
        try {
            volumeState = videoConfig.getVolumeState();
            if (volumeView != null) {
                updateVolumeIcon();
            }
            applyVolume();
            pause();
            mute();
            shouldPlay = false;
            if (volumeView != null) {
                volumeView.setVisibility(View.GONE);
            }
            preChecked = false;
        } catch (Throwable ignore) {

        }
    }

    /**
     * Does nothing if the saved setting is already off. The icon and player change at once only
     * while the video is playing; otherwise startPlayback or the next prepare applies the saved
     * setting.
     */
    public void turnVolumeOff() {
        if (videoConfig.getVolumeState() != 1) {
            return;
        }
        videoConfig.setVolumeOn(false);
        volumeState = videoConfig.getVolumeState();
        if (videoAdListener != null && feedAd != null) {
            videoAdListener.onVideoVolumeClose(feedAd);
        }
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                updateVolumeIcon();
                applyVolume();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * The cover from the ad's first image is loaded on the UI thread after posting, and only while
     * the activity is alive.
     */
    public void bindAd(FeedAdImpl ad) {
        if (coverView != null) {
            coverView.post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = ActivityUtils.getActivity(getContext());
                    if (activity != null && !activity.isDestroyed()) {
                        ImageLoader.with(activity)
                                .load(((ImageInfo) ad.getImageInfoList().get(0)).imageUrl)
                                .into(coverView);

                    }
                }
            });
        }
        //重复的资源直接返回
        if (feedAd != null && ad != null) {
            // When both ads list the same first video URL, the current preparation and playback
            // are kept. The cover is still reloaded, because the post above runs first.
            if (feedAd.getAdInfo().materialInfo.videoInfoList.size() != 0 && ad.getAdInfo().materialInfo.videoInfoList.size() != 0
                    && feedAd.getAdInfo().materialInfo.videoInfoList.get(0).videoUrl.equals(ad.getAdInfo().materialInfo.videoInfoList.get(0).videoUrl)) {
                return;
            }
        }
        feedAd = ad;
        // A new ad's video replaces the one prepared before it.
        if (playerStatus == PlayerStatus.MEDIA_PREPARING || playerStatus == PlayerStatus.MEDIA_PREPARED) {
            playerStatus = PlayerStatus.SURFACE_PREPARED;
            playState = PlayState.DEFAULT;
        }
        // While the texture is not yet available, preparation is handed to the handler's
        // three-step retry.
        if (playerStatus == PlayerStatus.SURFACE_PREPARING) {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = 3;
            handler.sendMessageDelayed(msg, 80);
        } else {
            // The statuses cleared above let prepareMedia run here for the new ad.
            prepareMedia();
        }
    }


    public boolean getForbiddenPlay() {
        return forbiddenPlay;
    }

    public boolean getInUserController() {
        return inUserController;
    }

    public boolean getPreChecked() {
        return preChecked;
    }

    public void setVideoConfig(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
    }

    public void turnVolumeOn() {
        if (videoConfig.getVolumeState() == 1) {
            return;
        }
        videoConfig.setVolumeOn(true);
        volumeState = videoConfig.getVolumeState();
        if (videoAdListener != null && feedAd != null) {
            videoAdListener.onVideoVolumeOpen(feedAd);
        }
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                updateVolumeIcon();
                applyVolume();
            }
        } catch (Exception ignored) {

        }
    }


    /**
     * Leaving the window pauses playback but does not release the player; only releasePlayer does
     * that.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        reset();
    }

    public void setForbiddenPlay(boolean forbiddenPlay) {
        this.forbiddenPlay = forbiddenPlay;
    }

    public void setInUserController(boolean inUserController) {
        this.inUserController = inUserController;
    }


    public void setVideoAdListener(TapFeedAd.VideoAdListener adListener) {
        this.videoAdListener = adListener;
    }

    /**
     * The value is stored and applied right away only while playing; otherwise startPlayback uses
     * it to decide whether to show the button.
     */
    public void setVolumeVisible(boolean volumeVisible) {
        this.volumeVisible = volumeVisible;
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                volumeView.setVisibility(volumeVisible ? View.VISIBLE : View.GONE);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Frees the player and its surface. Afterwards play, pause and the volume setters do nothing.
     * A later prepareMedia fails, is caught and leaves the status SURFACE_PREPARED.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            if (surface != null) surface.release();
            surface = null;
        }
    }

    /**
     * Blocked entirely by forbiddenPlay. Otherwise it plays at once when MEDIA_PREPARED. When
     * SURFACE_PREPARED it prepares, and onPrepared then plays because shouldPlay is set. In the
     * preparing states it only records shouldPlay for the pending callback or retry to act on.
     */
    public void startPlayback() {
        if (forbiddenPlay) {
            return;
        }
        try {
            shouldPlay = true;
            volumeState = videoConfig.getVolumeState();
            updateVolumeIcon();
            if (playerStatus.equals(PlayerStatus.MEDIA_PREPARED)) {
                play();
                applyVolume();
            } else if (playerStatus.equals(PlayerStatus.SURFACE_PREPARED)) {
                // Cancels any pending surface retries before preparing directly.
                handler.removeMessages(1);
                prepareMedia();
            }
            if (volumeVisible) {
                volumeView.setVisibility(View.VISIBLE);
            }
        } catch (Throwable ignore) {

        }
    }

}
