package app.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps recently added strings, most recent last; the oldest entry is dropped once more than 30 are held.
 */
public abstract class RecentStringCache {
    /**
     * Mutated under the lock only in add; contains and remove rely on the synchronized list alone.
     */
    private static final List items = Collections.synchronizedList(new ArrayList<>());
    private static final Object lock = new Object();

    public static boolean contains(String str) {
        return items.contains(str);
    }

    public static void add(String str) {
        synchronized (lock) {
            // A string already held moves to the end instead of being duplicated, so it becomes
            // the last one evicted.
            if (items.contains(str)) {
                items.remove(str);
                items.add(str);
                return;
            }
            // Checked before adding, so the list peaks at 31: at 31 entries the oldest is dropped
            // and the new one takes its place.
            if (items.size() > 30) {
                items.remove(0);
            }
            items.add(str);
        }
    }

    public static void remove(String str) {
        items.remove(str);
    }
}
