/*
 * Yields the OAID; MdidSdkHelper passes one returning laterOaid's value at call time.
 */
package com.bun.miitmdid.interfaces;

/** Test stand-in: the device OAID helper's id supplier. */
public interface IdSupplier {
    String getOAID();
}
