/*
 * Supplies a raw Map, so callers get untyped keys and values.
 */
package report;

import java.util.Map;

/**
 * Gives the parameters of one tracked event when it is sent.
 */
public interface ParamsSupplier {
    Map getParams();
}
