/* Stand-in for the MSA (China Mobile Security Alliance) OAID SDK's IIdentifierListener. */
package com.bun.supplier;

/** Told whether the device offers OAID, with the supplier to read the ids from. */
public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier idSupplier);
}
