/*
 * track registers a container with its ad and threshold and restarts a main-looper polling loop.
 * checkExposure runs every 200 ms, reports each newly exposed container once through reportShow,
 * and stops rescheduling once every tracked container is shown. untrack and destroy drop state;
 * after destroy, track is ignored and the loop stays stopped.
 */
package ad.track;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import ad.feed.FeedAdImpl;
import app.monitor.MonitorReporter;
import app.support.ActivityUtils;

/**
 * Follows the exposure of registered feed ad containers. A container counts as shown once it is
 * on screen with at least the tracked percentage of its area visible; the ad's view monitor URLs
 * are then reported and its interaction listener hears onAdShow, once per container.
 */
public class AdViewManager {

    private static final long CHECK_INTERVAL_MS = 200;

    private final WeakReference<Context> contextRef;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<View, FeedAdImpl> ads = new LinkedHashMap<>();
    private final Map<View, Integer> percents = new LinkedHashMap<>();
    /**
     * Containers already reported. Entries leave only through untrack or destroy, so a container
     * is never reported twice while tracked.
     */
    private final Set<View> shown = new HashSet<>();
    private boolean destroyed = false;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            checkExposure();
        }
    };

    public AdViewManager(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    public void track(View container, FeedAdImpl ad, int visiblePercent) {
        if (container == null || destroyed) {
            return;
        }
        ads.put(container, ad);
        percents.put(container, visiblePercent);
        // Removing first keeps a single pending check, so tracking many containers at once does
        // not start parallel loops.
        handler.removeCallbacks(check);
        handler.post(check);
    }

    public void untrack(View container) {
        ads.remove(container);
        percents.remove(container);
        shown.remove(container);
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacks(check);
        ads.clear();
        percents.clear();
        shown.clear();
    }

    private void checkExposure() {
        Activity activity = ActivityUtils.getActivity(contextRef.get());
        // A finishing activity ends the loop without a repost. A cleared context gives a null
        // activity, and checks go on.
        if (destroyed || (activity != null && activity.isFinishing())) {
            return;
        }
        // Iterating a copy lets the maps change during a pass, for example if onAdShow calls track
        // or untrack.
        for (View container : new ArrayList<>(ads.keySet())) {
            if (!shown.contains(container) && isExposed(container, percents.get(container))) {
                shown.add(container);
                reportShow(ads.get(container));
            }
        }
        // Keeps polling while some container is unshown. With none tracked, 0 < 0 fails and the
        // loop ends until the next track.
        if (shown.size() < ads.size()) {
            handler.postDelayed(check, CHECK_INTERVAL_MS);
        }
    }

    private static boolean isExposed(View view, int visiblePercent) {
        Rect rect = new Rect();
        // long math keeps very large views from overflowing int.
        long area = (long) view.getWidth() * view.getHeight();
        if (!view.isShown() || area == 0 || !view.getGlobalVisibleRect(rect)) {
            return false;
        }
        // Compares the visible area with the threshold without division. A 200x100 view with a
        // 200x60 visible rect at 50 gives 1,200,000 >= 1,000,000, so it counts.
        return (long) rect.width() * rect.height() * 100 >= area * visiblePercent;
    }

    private static void reportShow(FeedAdImpl ad) {
        AdInfo adInfo = ad.getAdInfo();
        MonitorReporter.getInstance().report(adInfo.viewMonitorUrls, null, adInfo.getViewMonitorHeaderListWrapper());
        TapFeedAd.AdInteractionListener listener = ad.getInteractionListener();
        if (listener != null) {
            listener.onAdShow(ad);
        }
    }
}
