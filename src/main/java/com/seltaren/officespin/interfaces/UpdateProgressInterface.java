/*
 * Single no-argument callback, updatePlayer(), for refreshing a player as progress changes.
 */
package com.seltaren.officespin.interfaces;

public interface UpdateProgressInterface {
    public void updatePlayer();
}
