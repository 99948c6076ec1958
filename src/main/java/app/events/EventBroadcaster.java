/*
 * Fans out okdownload task events to per-task listener lists kept in a SparseArray keyed by the
 * task's int id. addListener and attachListener register listeners, and attachListener also
 * enqueues the task with the single broadcaster listener. Each callback on broadcaster takes a
 * synchronized snapshot through findListeners and calls the non-null entries in insertion order.
 * Ids passed to track() lose their whole listener list once taskEnd has been delivered; other ids
 * keep theirs until removeListener empties the list or removeListeners clears it. All registry
 * changes lock on the EventBroadcaster instance.
 */
package app.events;

import android.util.SparseArray;

import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.assist.ListenerAssist;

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
     * this list after its listeners are dropped in taskEnd.
     */
    final List activeIds;

    /**
     * 监听器的广播代理，当事件发生时将其转发给所有注册的监听器
     */
    final DownloadListener broadcaster = new DownloadListener() {

        // Usually the first event for a task; like every callback here it loops over a copied
        // array, so a listener that adds or removes listeners for this task during the call only
        // affects later events.
        @Override
        public void taskStart(DownloadTask task) {

            DownloadListener[] local = findListeners(task, EventBroadcaster.this.listeners);

            // A null snapshot covers both "no list for this id" and "empty list", so the event is
            // dropped without error.
            if (local == null) {
                return;
            }
            for (int i = 0; i < local.length; i++) {
                // A null entry can be in the list because addListener accepts a null listener; it
                // is skipped rather than causing a NullPointerException.
                if (local[i] != null)
                    local[i].taskStart(task);
            }
        }

        // The same BreakpointInfo instance is handed to every listener in turn, so a change made
        // by one listener is visible to the next.
        @Override
        public void downloadFromBreakpoint(DownloadTask task, BreakpointInfo info) {

            DownloadListener[] local = findListeners(task, EventBroadcaster.this.listeners);

            if (local == null) {
                return;
            }
            for (int i = 0; i < local.length; i++) {
                if (local[i] != null)
                    local[i].downloadFromBreakpoint(task, info);
            }
        }

        // blockIndex and contentLength pass through unchanged; nothing here groups or orders
        // events by block.
        @Override
        public void fetchStart(DownloadTask task, int blockIndex, long contentLength) {

            DownloadListener[] local = findListeners(task, EventBroadcaster.this.listeners);

            if (local == null) {
                return;
            }
            for (int i = 0; i < local.length; i++) {
                if (local[i] != null)
                    local[i].fetchStart(task, blockIndex, contentLength);
            }
        }

        // info and cause are forwarded as given, with no check for null.
        @Override
        public void downloadFromBeginning(DownloadTask task, BreakpointInfo info, ResumeFailedCause cause) {

            DownloadListener[] local = findListeners(task, EventBroadcaster.this.listeners);

            if (local == null) {
                return;
            }

            for (int i = 0; i < local.length; i++) {
                if (local[i] != null)
                    local[i].downloadFromBeginning(task, info, cause);
            }

        }

        // The headers map is passed by reference, so a listener that modifies it changes what
        // later listeners in the array see.
        @Override
        public void connectTrialStart(DownloadTask task, Map<String, List<String>> headers) {

            DownloadListener[] local = findListeners(task, EventBroadcaster.this.listeners);

            if (local == null) {
                return;
            }
            for (int i = 0; i < local.length; i++) {
                if (local[i] != null)
                    local[i].connectTrialStart(task, headers);
            }

        }

        // responseCode is not inspected here; error and success codes are forwarded alike.
        @Override
        public void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaderFields) {

            DownloadListener[] local = findListeners(task, EventBroadcaster.this.listeners);

            if (local == null) {
                return;
            }
            for (int i = 0; i < local.length; i++) {
                if (local[i] != null)
                    local[i].connectEnd(task, blockIndex, responseCode, responseHeaderFields);
            }

        }

        // Same snapshot-and-forward pattern as the other callbacks, with the request header map
        // shared across listeners.
        @Override
        public void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaderFields) {

            DownloadListener[] local = findListeners(task, EventBroadcaster.this.listeners);

            if (local == null) {
                return;
            }
            for (int i = 0; i < local.length; i++) {
                if (local[i] != null)
                    local[i].connectStart(task, blockIndex, requestHeaderFields);
            }
        }

        // increaseBytes is forwarded per call with no summing here, so any running total must be
        // kept by the listener itself.
        @Override
        public void fetchProgress(DownloadTask task, int blockIndex, long increaseBytes) {
            DownloadListener[] local = findListeners(task, EventBroadcaster.this.listeners);

            if (local == null) {
                return;
            }
            for (int i = 0; i < local.length; i++) {
                if (local[i] != null)
                    local[i].fetchProgress(task, blockIndex, increaseBytes);
            }

        }

        @Override
        public void taskEnd(DownloadTask task, EndCause cause, Exception realCause) {

            DownloadListener[] local = findListeners(task, EventBroadcaster.this.listeners);

            if (local == null) {
                return;
            }
            for (int i = 0; i < local.length; i++) {
                if (local[i] != null)
                    local[i].taskEnd(task, cause, realCause);
            }

            // This runs after every listener has seen the end. For an id registered by track(),
            // the whole listener list for that id is then removed, so later events for that id
            // reach no one.
            if (EventBroadcaster.this.activeIds.contains(task.getId())) {
                // 被跟踪的任务结束时删除其所有注册的监听器。
                EventBroadcaster.this.removeListeners(task.getId());
            }
        }

        // connectTrialEnd does not trigger cleanup; only taskEnd removes listeners for tracked
        // ids.
        @Override
        public void connectTrialEnd(DownloadTask task, int code, Map<String, List<String>> headers) {

            DownloadListener[] local = findListeners(task, EventBroadcaster.this.listeners);

            if (local == null) {
                return;
            }
            for (int i = 0; i < local.length; i++) {
                if (local[i] != null)
                    local[i].connectTrialEnd(task, code, headers);
            }

        }

        // fetchEnd is per block and likewise leaves the listener list in place.
        @Override
        public void fetchEnd(DownloadTask task, int blockIndex, long contentLength) {

            DownloadListener[] local = findListeners(task, EventBroadcaster.this.listeners);

            if (local == null) {
                return;
            }
            for (int i = 0; i < local.length; i++) {
                if (local[i] != null)
                    local[i].fetchEnd(task, blockIndex, contentLength);
            }

        }
    };

    /**
     * 查找指定请求ID对应的监听器列表
     *
     * @param task      下载任务
     * @param listeners 监听器集合
     * @return {@link DownloadListener}数组或null（当没有找到监听器时）
     */
    private synchronized DownloadListener[] findListeners(DownloadTask task, SparseArray listeners) {

        // Listeners are keyed by the int id from DownloadTask.getId(). Both a missing list and
        // an empty list give null, so callers can stop with one check.
        ArrayList list = ((ArrayList) listeners.get(task.getId()));
        if (list == null) {
            return null;
        }
        if (list.size() < 1) {
            return null;
        }
        // Copying under the lock gives the caller a fixed array to loop over after the lock is
        // released, so concurrent addListener or removeListener calls cannot change the list
        // mid-dispatch.
        DownloadListener[] local = new DownloadListener[list.size()];
        list.toArray(local);
        return local;
    }

    /**
     * 创建一个事件广播器实例
     */
    public EventBroadcaster() {
        // The listeners map and broadcaster are field initializers, so all three fields are set
        // before any method can run.
        activeIds = new ArrayList<>();
    }

    /**
     * 跟踪指定的请求
     */
    public synchronized void track(int id) {
        // Each id is stored at most once; calling track(7) twice leaves a single entry.
        if (activeIds.contains(id)) {
            return;
        }
        activeIds.add(id);
    }

    /**
     * Drops the entire list for id whether or not it was tracked; SparseArray.remove on a missing
     * key does nothing.
     */
    public synchronized void removeListeners(int id) {
        listeners.remove(id);
    }

    /**
     * 添加事件侦听器。
     */
    public synchronized void addListener(DownloadTask task, DownloadListener listener) {

        // Lists are keyed by id, so two DownloadTask objects with the same id share one list and
        // one set of events.
        int id = task.getId();
        ArrayList list = ((ArrayList) listeners.get(id));

        // The list is created on first add; removeListener deletes it again once it becomes empty.
        if (list == null) {
            list = new ArrayList();
            listeners.put(id, list);
        }
        // Adding the same listener again has no effect, and the assist flag is set only on the
        // first add.
        if (!list.contains(listener)) {
            list.add(listener);

            if (listener instanceof ListenerAssist) {
                ((ListenerAssist) listener).setAlwaysRecoverAssistModelIfNotSet(true);
            }
        }
    }

    /**
     * 删除事件侦听器。
     *
     * @param listener 要删除的侦听器。
     */
    public synchronized boolean removeListener(DownloadTask task, DownloadListener listener) {

        int id = task.getId();
        List list = (List) listeners.get(id);

        if (list == null) {
            return false;
        }

        boolean foundAndRemoved = list.remove(listener);
        // Deleting the empty list makes hasListener return false and makes findListeners return
        // null for this id.
        if (list.isEmpty()) {
            listeners.remove(id);
        }

        // True only when the listener was present; a missing id or an unknown listener gives false
        // and changes nothing.
        return foundAndRemoved;
    }

    /**
     * 附加事件侦听器。
     *
     * @param listener 要附加的侦听器。
     */
    public synchronized void attachListener(DownloadTask task, DownloadListener listener) {

        // The listener is registered before the task is enqueued with the broadcaster, so the first
        // event after attaching already finds it.
        addListener(task, listener);
        // enqueue runs on every attach, including when the listener was already registered and
        // addListener added nothing.
        task.enqueue(broadcaster);
    }

    /**
     * 检查是否已经存在侦听器。
     *
     * @param listener 要检查的侦听器。
     */
    public synchronized boolean hasListener(DownloadTask task, DownloadListener listener) {

        int id = task.getId();
        ArrayList list = ((ArrayList) listeners.get(id));

        if (list == null) {
            return false;
        }

        // contains uses equals, the same test addListener uses to skip duplicates.
        return list.contains(listener);
    }

    /**
     * 包含所有已注册的请求侦听器的SparseArray实例。
     */
    final SparseArray listeners = new SparseArray();
}
