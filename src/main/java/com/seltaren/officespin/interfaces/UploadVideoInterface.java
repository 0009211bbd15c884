package com.seltaren.officespin.interfaces;

public interface UploadVideoInterface {
  /**
   * Receives the server's answer as a String once the upload completes.
   */
  public void uploadCompleted(String response);
}
