package com.seltaren.officespin.interfaces;

public interface TwitterTaskInterface {
    /**
     * Reports the task's code together with whether the load succeeded.
     */
    public void loadFinished(int code, boolean success);

}
