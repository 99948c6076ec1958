package app.filter;

import source.Source;

/** Factory of related {@link Acceptor}
 * 
 */
public interface Factory {
	/**
	 * Implementations may return a shared instance, as RejectAll does.
	 */
	Acceptor create(Source app, boolean includeSystemApps);
}
