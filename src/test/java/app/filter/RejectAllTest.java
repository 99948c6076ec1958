/*
 * RejectAll.factory() hands out one shared Acceptor whatever source and flag create receives,
 * including null. That acceptor returns false for every argument pair, nulls included.
 */
package app.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class RejectAllTest {

    @Test
    public void factoryHandsOutOneAcceptorThatRejectsEverything() {
        Acceptor acceptor = RejectAll.factory().create(null, true);
        assertSame(acceptor, RejectAll.factory().create(new source.Source() {
        }, false));
        assertFalse(acceptor.accept(new Object(), new Request() {
        }));
        assertFalse(acceptor.accept(null, null));
    }
}
