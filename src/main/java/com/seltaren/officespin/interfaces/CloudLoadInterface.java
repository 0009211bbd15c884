/*
 * Three no-argument callbacks: load finished, data received, and a reconnect request.
 */
package com.seltaren.officespin.interfaces;

public interface CloudLoadInterface {
  public void onLoadFinished();

  public void onDataReceive();

  public void reconnect();
}
