/*
 * Callback that learns whether the id is supported and gets a supplier for it.
 */
package com.bun.miitmdid.interfaces;

/** Test stand-in: the device OAID helper's listener, as OaidHelper calls it. */
public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
