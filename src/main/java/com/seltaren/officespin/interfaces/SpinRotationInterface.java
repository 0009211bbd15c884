/*
 * Receives a rotation angle as a double and raw SensorEvent updates for acceleration.
 */
package com.seltaren.officespin.interfaces;

import android.hardware.SensorEvent;

public interface SpinRotationInterface {

    public void onSensorChanged(double degress);

    public void onAcceletationChange(SensorEvent event);
}
