/*
 * Process-wide registry mapping an Integer key to an AdEventListener, which receives show, close,
 * skip, completion, click and reward-verification callbacks.
 */
package ad.reward;

import java.util.concurrent.ConcurrentHashMap;

public abstract class AdEventRegistry {
    /**
     * Static concurrent map shared by all callers; registering an existing key replaces its
     * listener, and getListener returns null for an unknown or unregistered key.
     */
    private static final ConcurrentHashMap<Integer, AdEventRegistry.AdEventListener> listeners = new ConcurrentHashMap<>();

    public static AdEventListener getListener(Integer hashCode) {
        return listeners.get(hashCode);
    }

    public static void registerListener(Integer hashCode, AdEventListener listener) {
        listeners.put(hashCode, listener);
    }

    public static void unregisterListener(Integer hashCode) {
        listeners.remove(hashCode);
    }

    public interface AdEventListener {
        void onAdShow();

        void onAdClose();

        void onSkippedVideo();

        void onVideoComplete();

        void onAdClick();

        void onRewardVerify(boolean providedReward, int rewardAmount, String rewardName, int errorCode, String errorMessage);
    }
}
