/*
 * Plays the whole ad sequence once in one test, printing each step with a [start] prefix instead
 * of asserting. The sequence is the launch splash, an interstitial, a reward watched to the end,
 * one skipped at 3 s, then a splash and a reward against a server with no ads. One AppActivity
 * serves every step, and Host waits or steps the clock so main-thread work and server replies
 * settle before each print.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.cocos.game.AppActivity;
import com.cocos.game.Host;
import com.cocos.game.ad.Ad;
import com.cocos.lib.JsbBridge;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.reward.RewardVideoActivity;
import com.tapsdk.tapad.model.entities.BidRequest;
import com.tapsdk.tapad.model.entities.DeviceInfo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import adserver.AdServerStandIn;

/**
 * The start (README: mvn -B -q test -Pstart). Does the part that the device, the game engine and
 * the game's script play: starts the ad server stand-in and points tapad.server.url at it,
 * launches the game's AppActivity under Robolectric, calls the script's ad entry points, lets the
 * clock run so the ads play, and prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        AdServerStandIn server = new AdServerStandIn();
        System.setProperty("tapad.server.url", server.start());

        say("launching AppActivity: SDK start-up and splash ad");
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Host.waitFor(() -> activity.findViewById(R.id.tapad_splash_skip) != null);
        say("permissions asked: " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Decodes the first bid body to print the device fields the SDK sent, oaid and installed
        // packages included.
        BidRequest bid = BidRequest.parseFrom(server.requests("/bid/").get(0).body);
        DeviceInfo device = bid.getDevice();
        say("bid request: media " + bid.getMedia().getMediaId() + ", space " + bid.getImpressions(0).getSpaceId()
                + ", imei '" + device.getDeviceIds().getImei() + "', android id '" + device.getDeviceIds().getAndroidId()
                + "', oaid '" + device.getDeviceIds().getOaid() + "', geo " + device.getGeo().getLatitude() + ","
                + device.getGeo().getLongitude() + ", installed packages " + device.getInstalledPackagesList());
        // Prints the countdown label once per second of clock until the splash removes its skip
        // view.
        while (activity.findViewById(R.id.tapad_splash_skip) != null) {
            say("splash shown: " + ((TextView) activity.findViewById(R.id.tapad_splash_skip)).getText());
            Host.advance(1000);
        }
        say("splash removed; view reports: " + server.requests("/monitor/view").size());

        say("script calls Ad.insertAd");
        Ad.insertAd(activity);
        Host.waitFor(() -> activity.getFragmentManager().findFragmentByTag("tapad_interstitial") != null);
        Fragment dialog = activity.getFragmentManager().findFragmentByTag("tapad_interstitial");
        say("interstitial shown; tapping its close control");
        dialog.getView().findViewById(R.id.tapad_interstitial_close).performClick();
        Host.advance(100);
        say("interstitial closed: " + (activity.getFragmentManager().findFragmentByTag("tapad_interstitial") == null));

        say("script calls Ad.createVideoAd(activity, \"gold\"): watched to the end");
        ActivityController<RewardVideoActivity> played = playReward(activity);
        RewardVideoActivity reward = played.get();
        // Keeps playing while the close control is hidden or the countdown still has text; the
        // video counts as ended only once close is visible and the countdown is empty.
        while (reward.findViewById(R.id.tapad_reward_close).getVisibility() != View.VISIBLE
                || ((TextView) reward.findViewById(R.id.tapad_reward_countdown)).length() > 0) {
            say("reward video: " + label(reward));
            Host.advance(1000);
        }
        say("reward video ended: " + label(reward) + "; closing");
        reward.findViewById(R.id.tapad_reward_close).performClick();
        played.pause().stop().destroy();
        say("script received: " + JsbBridge.sentMessages());

        say("script calls Ad.createVideoAd(activity, \"gold\"): skipped after 3 s");
        played = playReward(activity);
        reward = played.get();
        Host.advance(3000);
        say("reward video: " + label(reward) + "; skipping");
        reward.findViewById(R.id.tapad_reward_close).performClick();
        played.pause().stop().destroy();
        // Gives the skip's toast 100 ms to be shown before it is read.
        Host.advance(100);
        say("toast: " + ShadowToast.getTextOfLatestToast() + "; script received: " + JsbBridge.sentMessages());

        AdServerStandIn empty = new AdServerStandIn(Start.class.getResource("/adserver/no-ads.json").getPath());
        // From here on, requests go to the server without ads; the first server keeps running
        // until the end.
        System.setProperty("tapad.server.url", empty.start());
        say("no ads to serve: Ad.SplashAd");
        Ad.SplashAd(activity);
        // Waits for the bid to reach the empty server, then one more second, and prints whether a
        // splash appeared anyway.
        Host.waitFor(() -> empty.requests("/bid/").size() == 1);
        Host.advance(1000);
        say("splash shown: " + (activity.findViewById(R.id.tapad_splash_skip) != null));
        say("no ads to serve: Ad.createVideoAd");
        Ad.createVideoAd(activity, "gold");
        // Toasts are counted per test. The skip showed the first, so the second is taken as the
        // answer to this call.
        Host.waitFor(() -> ShadowToast.shownToastCount() == 2);
        say("toast: " + ShadowToast.getTextOfLatestToast());
        server.stop();
        empty.stop();
    }

    /**
     * Asks for a reward video and returns its activity once it is started, created and resumed.
     */
    private static ActivityController<RewardVideoActivity> playReward(AppActivity activity) throws Exception {
        Ad.createVideoAd(activity, "gold");
        return Host.launchStarted(activity, RewardVideoActivity.class);
    }

    /**
     * Gives the countdown text, followed by the close control's text in brackets once that control
     * is visible.
     */
    private static String label(RewardVideoActivity reward) {
        TextView close = reward.findViewById(R.id.tapad_reward_close);
        return ((TextView) reward.findViewById(R.id.tapad_reward_countdown)).getText()
                + (close.getVisibility() == View.VISIBLE ? " [" + close.getText() + "]" : "");
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
