package app.filter;

/**
 * A request that an {@link Acceptor} judges.
 */
public interface Request {
}
