package ad.reward;

/**
 * The ad is going away: countdowns stop and downloads release their listeners.
 */
public class CountdownStopEvent extends AdEvent {
}
