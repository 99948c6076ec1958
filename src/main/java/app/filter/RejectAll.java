/*
 * An Acceptor that rejects every request; its factory hands out one shared instance whatever
 * Source and system-app flag it is given.
 */
package app.filter;

import source.Source;

/**
 * An {@link Acceptor} that accepts nothing.
 *
 */
public class RejectAll implements Acceptor {

	public static Factory factory() { return FACTORY; }

	@Override
	public boolean accept(Object callback, Request request) {
		return false;
	}

	static final RejectAll INSTANCE = new RejectAll();
	private static final Factory FACTORY = new RejectAllFactory();

	public static class RejectAllFactory implements Factory {

		@Override
		public Acceptor create(Source app,
				boolean includeSystemApps) {
			return INSTANCE;
		}

	}


}
