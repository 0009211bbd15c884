/*
 * Callback with a single no-argument method, succes(), for listeners on coin purchases.
 */
package com.seltaren.officespin.interfaces;

public interface BuyCoinsListener {
    public void succes();
}
