package app.helper;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.BidAd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ties each loaded AdInfo to the bid entity it was built from, by track id.
 */
public class AdHelper {
    private static final Map<String, BidAd> entities = new ConcurrentHashMap<>();

    public static void bindEntity(AdInfo adInfo, BidAd entity) {
        entities.put(adInfo.trackId, entity);
    }
}
