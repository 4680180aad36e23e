package com.zaltaria.tiksync

/**
 * A delegate for receiving updates from a document that relate to the state of the sync operation itself.
 *
 *
 * For example, this delegate can be used to inform the user that they need to supply a password to begin
 * syncing a particular file.
 *
 *
 * Change notifications for the actual contents of the document will NOT be sent to this object, they are sent
 * to the document delegate instead (see the [SyncableDoc] class for more details.
 *
 *
 * Methods on this delegate will typically be called on a background thread.  If you plan to update the UI in
 * response to the delegate being called then you must dispatch back over to the main thread to do so.
 */

interface DocSyncDelegate {

    /**
     *
     * In some cases, unless a password is provided, the document will not be able to be opened.  This can happen if the file to
     * sync is encrypted in a way that isn't related to the transport sync encryption (i.e. the data content is encrypted, not just
     * the file at rest).
     *
     * Implementors can find a a suitable password from wherever they see fit.
     *
     * @param syncer        the syncer object that is performing the sync
     * @param doc           the SyncableDoc that is trying to begin syncing
     */
    fun passwordIsNeeded(syncer: Syncer, doc: SyncableDoc)

    /**
     * Called when updates have been received by the syncer.
     *
     * @param syncer        the syncer object that is performing the sync
     */
    fun updatesReceived(syncer: Syncer)

}
