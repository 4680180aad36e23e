package com.pelnovia.apps.md.controller;

/**
 * A component used to pass status information to the system.  This is
 * useful for informing the user of lengthy background operations.
 */
public interface StatusMonitor {
    /**
     * Updates the module's status message.
     */
    public void setStatus (String message);
    
    /**
     * Update the stepped progress of the module.
     */
    public void setPercentComplete(float pctComplete);

    /**
     * @return true once the user has asked to stop the operation.
     */
    public boolean isCanceled();
}
