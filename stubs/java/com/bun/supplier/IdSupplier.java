/* Stand-in for the MSA (China Mobile Security Alliance) OAID SDK's IdSupplier. */
package com.bun.supplier;

/** The device's advertising ids. */
public interface IdSupplier {
    boolean isSupported();

    String getOAID();

    String getVAID();

    String getAAID();
}
