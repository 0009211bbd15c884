/*
 * Single callback reporting through a boolean whether a feed load succeeded.
 */
package com.seltaren.officespin.interfaces;

public interface FacebookLoadFeedInterface {
    public void loadFinished(boolean success);
}
