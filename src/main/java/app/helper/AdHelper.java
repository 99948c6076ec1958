/*
 * bindEntity records each bid entity at load time in a static map keyed by track id, and
 * resolveAdInfo later rebuilds an AdInfo from it. prepare makes sure the SDK's static application
 * context is set before host actions run.
 */
package app.helper;

import android.content.Context;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.BidAd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ad.feed.FeedAdImpl;

/**
 * Ties each loaded AdInfo to the bid entity it was built from, by track id.
 */
public class AdHelper {
    private static final Map<String, BidAd> entities = new ConcurrentHashMap<>();

    public static void bindEntity(AdInfo adInfo, BidAd entity) {
        // A second bind with the same track id replaces the first entity.
        entities.put(adInfo.trackId, entity);
    }

    /**
     * Readies a feed ad for an action its host reports: the download flow runs on the SDK's held
     * application context, taken from the ad's context when none is held yet.
     */
    public static void prepare(FeedAdImpl ad) {
        Context context = (Context) ad.getContextRef().get();
        if (ContextHolder.appContext == null && context != null) {
            // Stored as the application context, so the static holder never keeps an activity
            // alive. An existing value is left as it is.
            ContextHolder.appContext = context.getApplicationContext();
        }
    }

    /**
     * The ad info to act on: built afresh from the given entity, or from the one bound to the ad's
     * track id at load; the given info when neither exists.
     */
    public static AdInfo resolveAdInfo(AdInfo adInfo, BidAd entity) {
        BidAd bound = entity != null ? entity : entities.get(adInfo.trackId);
        // The rebuilt info keeps the given trackBackData, so bid ids carried by the caller survive
        // the rebuild.
        return bound == null ? adInfo : new AdInfo(bound, adInfo.trackBackData);
    }
}
