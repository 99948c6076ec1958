package app.events;

import android.util.SparseArray;

import app.data.ErrorInfo;
import app.data.EventData;
import app.response.ResponseInfo;
import app.tracking.TrackableListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 事件广播器
 * <pre>
 * 管理多个请求监听器，当收到请求的状态或数据时将事件广播给所有注册的监听器。
 * </pre>
 */
public class EventBroadcaster {

    /**
     * Request ids registered through track(); duplicates are skipped there, and an id stays in
     * this list after its listeners are dropped in onError.
     */
    final List activeIds;

    /**
     * 监听器的广播代理，当事件发生时将其转发给所有注册的监听器
     */
    final RequestListener broadcaster = new RequestListener() {

        // Every callback below takes a fresh array from findListeners, so a listener that adds or
        // removes listeners during dispatch does not change the loop it is running in. When no
        // listener is registered for the id, the event is dropped.
        @Override
        public void onStart(RequestContext context) {

            RequestListener[] local = findListeners(context, EventBroadcaster.this.listeners);

            if (local == null) {
                return;
            }
            for (int i = 0; i < local.length; i++) {
                // addListener does not reject null, so a null entry can be stored; it is skipped
                // instead of being called.
                if (local[i] != null)
                    local[i].onStart(context);
            }
        }

        @Override
        public void onResponse(RequestContext context, ResponseInfo info) {

            RequestListener[] local = findListeners(context, EventBroadcaster.this.listeners);

            if (local == null) {
                return;
            }
            for (int i = 0; i < local.length; i++) {
                if (local[i] != null)
                    local[i].onResponse(context, info);
            }
        }

        @Override
        public void onProgress(RequestContext context, int current, long total) {

            RequestListener[] local = findListeners(context, EventBroadcaster.this.listeners);

            if (local == null) {
                return;
            }
            for (int i = 0; i < local.length; i++) {
                if (local[i] != null)
                    local[i].onProgress(context, current, total);
            }
        }

        @Override
        public void onEvent(RequestContext context, ResponseInfo responseInfo, EventData eventData) {

            RequestListener[] local = findListeners(context, EventBroadcaster.this.listeners);

            if (local == null) {
                return;
            }

            for (int i = 0; i < local.length; i++) {
                if (local[i] != null)
                    local[i].onEvent(context, responseInfo, eventData);
            }

        }

        @Override
        public void onHeaders(RequestContext context, Map<String, String> headers) {

            RequestListener[] local = findListeners(context, EventBroadcaster.this.listeners);

            if (local == null) {
                return;
            }
            for (int i = 0; i < local.length; i++) {
                if (local[i] != null)
                    local[i].onHeaders(context, headers);
            }

        }

        @Override
        public void onRedirect(RequestContext context, int status, int newConnectionId, Map<String, String> newHeaders) {

            RequestListener[] local = findListeners(context, EventBroadcaster.this.listeners);

            if (local == null) {
                return;
            }
            for (int i = 0; i < local.length; i++) {
                if (local[i] != null)
                    local[i].onRedirect(context, status, newConnectionId, newHeaders);
            }

        }

        @Override
        public void onRetry(RequestContext context, int code, Map<String, String> headers) {

            RequestListener[] local = findListeners(context, EventBroadcaster.this.listeners);

            if (local == null) {
                return;
            }
            for (int i = 0; i < local.length; i++) {
                if (local[i] != null)
                    local[i].onRetry(context, code, headers);
            }
        }

        @Override
        public void onUpload(RequestContext context, int current, long total) {
            RequestListener[] local = findListeners(context, EventBroadcaster.this.listeners);

            if (local == null) {
                return;
            }
            for (int i = 0; i < local.length; i++) {
                if (local[i] != null)
                    local[i].onUpload(context, current, total);
            }

        }

        @Override
        public void onError(RequestContext context, ErrorInfo error, Exception e) {

            RequestListener[] local = findListeners(context, EventBroadcaster.this.listeners);

            if (local == null) {
                return;
            }
            for (int i = 0; i < local.length; i++) {
                if (local[i] != null)
                    local[i].onError(context, error, e);
            }

            // This runs after every listener has seen the error. For an id registered by track(),
            // the whole listener list for that id is then removed, so later events for that id
            // reach no one.
            if (EventBroadcaster.this.activeIds.contains(context.getId())) {
                // 被跟踪的请求发生错误时删除其所有注册的监听器。
                EventBroadcaster.this.removeListeners(context.getId());
            }
        }

        @Override
        public void onStatus(RequestContext context, int code, Map<String, String> headers) {

            RequestListener[] local = findListeners(context, EventBroadcaster.this.listeners);

            if (local == null) {
                return;
            }
            for (int i = 0; i < local.length; i++) {
                if (local[i] != null)
                    local[i].onStatus(context, code, headers);
            }

        }

        @Override
        public void onComplete(RequestContext context, int code, long contentLength) {

            RequestListener[] local = findListeners(context, EventBroadcaster.this.listeners);

            if (local == null) {
                return;
            }
            for (int i = 0; i < local.length; i++) {
                if (local[i] != null)
                    local[i].onComplete(context, code, contentLength);
            }

        }
    };

    /**
     * 查找指定请求ID对应的监听器列表
     *
     * @param context   请求上下文
     * @param listeners 监听器集合
     * @return {@link RequestListener}数组或null（当没有找到监听器时）
     */
    private static RequestListener[] findListeners(RequestContext context, SparseArray listeners) {

        // Listeners are keyed by the int id from RequestContext.getId(). Both a missing list and
        // an empty list give null, so callers can stop with one check.
        ArrayList list = ((ArrayList) listeners.get(context.getId()));
        if (list == null) {
            return null;
        }
        if (list.size() < 1) {
            return null;
        }
        // The array matches the list size exactly, so toArray fills it in place and adds no
        // trailing null.
        RequestListener[] local = new RequestListener[list.size()];
        list.toArray(local);
        return local;
    }

    /**
     * 创建一个事件广播器实例
     */
    public EventBroadcaster() {
        activeIds = new ArrayList<>();
    }

    /**
     * 跟踪指定的请求
     */
    public synchronized void track(int id) {
        // Tracking the same id twice leaves a single entry.
        if (activeIds.contains(id)) {
            return;
        }
        activeIds.add(id);
    }

    /**
     * Removes every listener for the id in one step; activeIds is not changed.
     */
    public synchronized void removeListeners(int id) {
        listeners.remove(id);
    }

    /**
     * 添加事件侦听器。
     */
    public synchronized void addListener(RequestContext context, RequestListener listener) {

        int id = context.getId();
        ArrayList list = ((ArrayList) listeners.get(id));

        // The list for an id is created on first use and stays in the array until it empties or is
        // removed by id.
        if (list == null) {
            list = new ArrayList();
            listeners.put(id, list);
        }
        // Adding the same listener again has no effect, and setTracked(true) is called only on the
        // first add.
        if (!list.contains(listener)) {
            list.add(listener);

            if (listener instanceof TrackableListener) {
                ((TrackableListener) listener).setTracked(true);
            }
        }
    }

    /**
     * 删除事件侦听器。
     *
     * @param listener 要删除的侦听器。
     */
    public synchronized boolean removeListener(RequestContext context, RequestListener listener) {

        int id = context.getId();
        List list = (List) listeners.get(id);

        if (list == null) {
            return false;
        }

        boolean foundAndRemoved = list.remove(listener);
        // Once the last listener is gone, the id is removed so no empty list is left behind.
        if (list.isEmpty()) {
            listeners.remove(id);
        }

        return foundAndRemoved;
    }

    /**
     * 附加事件侦听器。
     *
     * @param listener 要附加的侦听器。
     */
    public synchronized void attachListener(RequestContext context, RequestListener listener) {

        // The listener is registered before the broadcaster is set on the context, so the first
        // event after attaching already finds it.
        addListener(context, listener);
        context.setListener(broadcaster);
    }

    /**
     * 检查是否已经存在侦听器。
     *
     * @param listener 要检查的侦听器。
     */
    public synchronized boolean hasListener(RequestContext context, RequestListener listener) {

        int id = context.getId();
        ArrayList list = ((ArrayList) listeners.get(id));

        if (list == null) {
            return false;
        }

        return list.contains(listener);
    }

    /**
     * 包含所有已注册的请求侦听器的SparseArray实例。
     */
    final SparseArray listeners = new SparseArray();
}
