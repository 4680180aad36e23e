package com.zaltaria.tiksync;

/**
 * Callbacks that let the owner act around a sync and decide what the sync carries.
 */
public interface SyncDelegate
{
    /** A callback for performing actions immediately before the sync takes place.
     * WARNING: do not modify any accounts in this listener, as any changes you make
     * will be backed out by the sync process!
     */
    public void performPreSyncProcessing(SyncStorage store, SyncFolder dataFolder);

    /** A callback for performing actions immediately after the sync takes place.
     * WARNING: do not modify any accounts in this listener, as any changes you make
     * will be backed out by the sync process!
     */
    public void performPostSyncProcessing(SyncStorage store, SyncFolder dataFolder);

    /**
     * Decides whether attachments take part in the sync.
     */
    public boolean shouldSyncAttachments();

    /**
     * Decides whether the sync keeps transaction files.
     */
    public boolean shouldKeepTxnFiles();
}
