/*
 * Checks that EventBroadcaster's inner broadcaster listener passes each callback only to the
 * listeners registered for that task, in registration order, and ignores a repeated registration.
 * After taskEnd for a task passed to track, it drops that task's listeners. Untracked tasks keep
 * theirs. The listeners are dynamic proxies that append "name.method" to calls, giving an ordered
 * log of what was delivered.
 */
package app.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.liulishuo.okdownload.core.cause.EndCause;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventBroadcasterTest {
    private final List<String> calls = new ArrayList<>();

    /**
     * equals and hashCode are identity-based, so a repeated add of the same proxy can be
     * recognised and removeListener can match it. Callback methods return void, so returning null
     * is enough.
     */
    private DownloadListener listener(final String name) {
        return (DownloadListener) Proxy.newProxyInstance(DownloadListener.class.getClassLoader(),
                new Class[]{DownloadListener.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return name;
                        default:
                            calls.add(name + "." + method.getName());
                            return null;
                    }
                });
    }

    /**
     * Distinct URLs under the cache directory give the tracked and other tasks separate
     * identities.
     */
    private static DownloadTask task(String name) {
        return new DownloadTask.Builder("http://127.0.0.1/" + name, RuntimeEnvironment.getApplication().getCacheDir()).build();
    }

    @Test
    public void fansOutToTheTasksListenersAndDropsATrackedTasksListenersOnTaskEnd() {
        // Registering OkDownloadProvider gives OkDownload its context before any DownloadTask is
        // built.
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        EventBroadcaster broadcaster = new EventBroadcaster();
        DownloadTask tracked = task("tracked");
        DownloadTask other = task("other");
        DownloadListener first = listener("first");
        DownloadListener second = listener("second");
        DownloadListener third = listener("third");
        broadcaster.addListener(tracked, first);
        broadcaster.addListener(tracked, second);
        // Adding first again leaves one copy, so fetchProgress logs first only once.
        broadcaster.addListener(tracked, first);
        broadcaster.addListener(other, third);

        // Only tracked's listeners hear this, in the order they were added. third, registered on
        // other, stays silent.
        broadcaster.broadcaster.fetchProgress(tracked, 0, 10);
        assertEquals("[first.fetchProgress, second.fetchProgress]", calls.toString());

        // removeListener returns true because second was registered.
        assertTrue(broadcaster.removeListener(tracked, second));
        // Only tracked is tracked. After its taskEnd, its listeners are gone, while other keeps
        // third after its own taskEnd.
        broadcaster.track(tracked.getId());
        broadcaster.broadcaster.taskEnd(tracked, EndCause.COMPLETED, null);
        broadcaster.broadcaster.taskEnd(other, EndCause.ERROR, null);
        assertEquals("[first.fetchProgress, second.fetchProgress, first.taskEnd, third.taskEnd]", calls.toString());
        assertFalse(broadcaster.hasListener(tracked, first));
        assertTrue(broadcaster.hasListener(other, third));

        // tracked has no listeners left, so taskStart reaches no one and the log stays at 4
        // entries.
        broadcaster.broadcaster.taskStart(tracked);
        assertEquals(4, calls.size());
    }
}
