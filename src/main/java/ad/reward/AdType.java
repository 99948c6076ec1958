/*
 * Enumerates five ad formats as plain constants with no extra data.
 */
package ad.reward;

public enum AdType {
    Banner, RewardedAd, SplashAd, NativeFeedAd, InterstitialAd
}
