/*
 * Paired no-argument callbacks marking the start and the stop of scanning.
 */
package com.seltaren.officespin.interfaces;

public interface onStartScanningInterface {
    public void onStartScaninng();

    public void onStopScanning();
}
