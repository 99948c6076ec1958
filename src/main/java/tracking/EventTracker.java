/*
 * Posts one event's parameters as a JSON body to "/event/report" through the API client registered
 * as "TapAdSDK", using one shared instance. The request Observable is subscribed at once, either
 * on an RxJava IO thread or on the calling thread. Success values are dropped and failures are
 * only logged.
 */
package tracking;

import com.tapsdk.tapad.ApiClientRegistry;
import com.tapsdk.tapad.internal.utils.TapADLogger;

import org.json.JSONObject;

import java.util.Map;

import app.parse.ParseType;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import report.ParamsSupplier;

/**
 * 事件追踪：把一条事件（参数在发送时由 ParamsSupplier 给出）发到广告服务器的事件上报接口，失败只记日志。
 */
public class EventTracker {
    private static final EventTracker INSTANCE = new EventTracker();

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    /**
     * @param async true 时在 IO 线程发送，否则在调用线程发送
     */
    public void track(ParamsSupplier supplier, boolean async) {
        // The parameters are read on the calling thread even when async is true.
        Map params = supplier.getParams();
        Observable request = ApiClientRegistry.getInstance().getClient("TapAdSDK")
                .postAsync(new ParseType() {}, "/event/report", new JSONObject(params));
        (async ? request.subscribeOn(Schedulers.io()) : request).subscribe(new Consumer() {
            @Override
            public void accept(Object o) {
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // The failure is logged and swallowed, so a failed report never propagates to the
                // caller.
                TapADLogger.e("event track fail: " + throwable.getMessage());
            }
        });
    }
}
