/*
 * Declares two no-argument callbacks, named for before and after incoming-update processing.
 */
package com.zaltaria.tiksync;

public interface SyncListener {
    public void willProcessIncomingUpdates();
    public void didProcessIncomingUpdates();
}
