package com.seltaren.officespin.interfaces;

public interface TwitterTaskInterface {
    /**
     * Reports the spin value together with whether the load succeeded.
     */
    public void loadFinished(int spin, boolean success);

}
