/*
 * Two no-argument commands on an orientation provider: go to start, and stop.
 */
package com.seltaren.officespin.interfaces;

public interface OrientationProviderInterface {
    public void goToStart();

    public void stop();
}
