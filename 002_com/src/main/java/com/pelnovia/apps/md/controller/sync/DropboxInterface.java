/*
 * Base for the sync storage back ends. It gives each document a stable random identifier kept in
 * the root account's parameters and builds that document's sync paths from it. It also declares
 * the operations that DropboxDocumentSyncer calls. The static factory prefers a writable local
 * Dropbox folder and otherwise returns the network interface.
 */
package com.pelnovia.apps.md.controller.sync;

import com.pelnovia.apps.md.model.RootAccount;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

public abstract class DropboxInterface {

    private String pelnoviaSyncFileBase;
    protected RootAccount rootAccount;
    protected SyncManager syncManager;

    DropboxInterface(RootAccount rootAccount, SyncManager syncManager) {
        this.rootAccount = rootAccount;
        this.syncManager = syncManager;
        // A new random UUID is generated and stored only when the parameter is absent, so later
        // runs map the document to the same sync folder.
        String fileUUID = rootAccount.getParameter("netsync.dropbox.fileid");
        if (fileUUID == null) {
            fileUUID = UUID.randomUUID().toString();
            this.rootAccount.setParameter("netsync.dropbox.fileid", fileUUID);
        }
        pelnoviaSyncFileBase = "/.moneydancesync/" + fileUUID;
    }

    /**
     * With null this returns the document's folder path, and with "a.txn" it returns that path
     * plus "/a.txn".
     */
    final protected String getPathToDocFile(String filename) {
        if (filename == null) return pelnoviaSyncFileBase;
        return pelnoviaSyncFileBase + "/" + filename;
    }

    public abstract boolean isConnected();

    public abstract boolean getConnected() throws Exception;

    public abstract boolean canDisconnect();

    public abstract void disconnect();

    public abstract String[] listTxnFiles() throws Exception;

    public abstract InputStream readFile(String filename) throws Exception;

    public abstract void writeFile(String filename, InputStream fileStream) throws Exception;

    public abstract void writeFile(String filename, File sourceFile) throws Exception;

    public abstract long getFileTimestamp(String filename) throws Exception;

    public abstract void deleteFile(String filename) throws Exception;

    public abstract String getAccountName();

    public abstract void syncingStopped();

    public static DropboxInterface getDropboxInterface(RootAccount rootAccount, SyncManager syncManager) {
        // The folder interface is always constructed first, which may create the document folder,
        // and is returned only if connected.
        DropboxInterface db = new DropboxFSInterface(rootAccount, syncManager);
        if (db.isConnected()) {
            return db;
        } else {
            return new com.pelnovia.apps.md.controller.sync.DropboxNetInterface(rootAccount, syncManager);
        }
    }

}
