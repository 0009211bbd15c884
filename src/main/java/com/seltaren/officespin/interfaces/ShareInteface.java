package com.seltaren.officespin.interfaces;

public interface ShareInteface {
    /**
     * Called only when the share succeeded.
     */
    public void shareComplete();
}
