/*
 * Result contract for asynchronous calls, typed by the value delivered on success.
 */
package com.tapsdk.tapad.internal;

/**
 * The answer of an asynchronous call: exactly one of the two methods is called.
 */
public interface Callback<T> {
    void onSuccess(T result);

    void onFail(Exception e);
}
