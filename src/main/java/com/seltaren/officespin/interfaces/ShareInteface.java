package com.seltaren.officespin.interfaces;

public interface ShareInteface {
    /**
     * Takes no arguments, so a failed share cannot be told apart.
     */
    public void shareComplete();
}
