/*
 * Builds a JSON body from the ad's ids and the caller's bid result map on the calling thread, then
 * posts it through the TapAdSDK API client on an RxJava io thread. The call is fire-and-forget:
 * completion is ignored and any error is only logged.
 */
package ad.feed;

import com.tapsdk.tapad.ApiClientRegistry;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import ad.reward.AdType;
import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Sends an ad's bid result (won or lost, with the caller's details) to the ad server.
 */
public class BidResultNotifier implements FeedAdImpl.AdNotifier {

    private static final String PATH = "/bid/notice";

    @Override
    public void notify(AdType adType, boolean isWin, AdInfo adInfo, Map bidResultInfo) {
        // The body is filled before the async step, so the posted request carries what the fields
        // held at notify time. A JSONException stops filling at the failing key, and the body is
        // still sent with the keys put so far.
        final JSONObject body = new JSONObject();
        try {
            body.put("ad_type", adType.name());
            body.put("is_win", isWin);
            body.put("track_id", adInfo.trackId);
            body.put("space_id", adInfo.spaceId);
            body.put("request_id", adInfo.trackBackData.requestId);
            body.put("bid_id", adInfo.trackBackData.bidId);
            // A null map is sent as an empty object, so the server always sees bid_result_info.
            body.put("bid_result_info", bidResultInfo == null ? new JSONObject() : new JSONObject(bidResultInfo));
        } catch (JSONException ignored) {
        }
        Completable.fromAction(new Action() {
            @Override
            public void run() {
                ApiClientRegistry.getInstance().getClient("TapAdSDK").post(PATH, null, null, body);
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Action() {
            @Override
            public void run() {
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                TapADLogger.e("bid result notice fail: " + throwable.getMessage());
            }
        });
    }
}
