/*
 * A single-method check; accept returns true to let the request proceed.
 */
package app.filter;

/**
 * Decides whether a request is accepted.
 */
public interface Acceptor {
	boolean accept(Object callback, Request request);
}
