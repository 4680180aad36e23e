package com.pelnovia.apps.md.view.gui;

/**
 * A listener that is notified when a total has been updated
 */
public interface TotalListener {
    /**
     * Called after a total has been recomputed.
     */
    public void totalUpdated();

}
