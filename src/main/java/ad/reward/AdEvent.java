package ad.reward;

/**
 * An event handed to an ad's controllers through their handleEvent; each controller acts on the
 * subclasses it knows and ignores the rest.
 */
public abstract class AdEvent {
}
