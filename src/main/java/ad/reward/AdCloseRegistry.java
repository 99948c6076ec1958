/*
 * Process-wide map from an Integer key to an AdCloseListener; callers register, look up and remove
 * listeners by the same key.
 */
package ad.reward;

import java.util.concurrent.ConcurrentHashMap;

public abstract class AdCloseRegistry {
    /**
     * Concurrent map, so any thread may register, read or remove; an absent key reads as null and
     * a repeated key replaces the listener.
     */
    private static final ConcurrentHashMap<Integer, AdCloseRegistry.AdCloseListener> listeners = new ConcurrentHashMap<>();

    public static AdCloseListener getListener(Integer hashCode) {
        return listeners.get(hashCode);
    }

    public static void registerListener(Integer hashCode, AdCloseListener listener) {
        listeners.put(hashCode, listener);
    }

    public static void unregisterListener(Integer hashCode) {
        listeners.remove(hashCode);
    }

    public interface AdCloseListener {
        void onError(Throwable e);

        void onAdClose();

        void onAdShow();
    }
}
