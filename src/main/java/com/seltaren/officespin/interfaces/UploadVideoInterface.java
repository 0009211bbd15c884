package com.seltaren.officespin.interfaces;

public interface UploadVideoInterface {
  /**
   * Receives mId as a String once the upload completes.
   */
  public void uploadCompleted(String mId);
}
