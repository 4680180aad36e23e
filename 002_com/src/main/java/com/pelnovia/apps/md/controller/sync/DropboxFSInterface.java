/*
 * Stores sync files in a Dropbox folder in the user's home directory (or under the current
 * directory if that property is missing). It counts as connected only while that folder exists and
 * is writable. Each document's files sit in the sub-folder that the base class derives from the
 * document's identifier. The constructor creates that sub-folder when syncing is enabled, and
 * writeFile also creates it on demand. Reads and writes are plain file streams, and the File
 * overload of writeFile opens the file and delegates to the stream overload.
 */
package com.pelnovia.apps.md.controller.sync;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.model.RootAccount;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;

class DropboxFSInterface extends DropboxInterface {

    private File dropboxFolder;

    DropboxFSInterface(RootAccount rootAccount, SyncManager syncManager) {
        super(rootAccount, syncManager);
        dropboxFolder = new File(System.getProperty("user.home", "."), "Dropbox");
        if (dropboxFolder.exists()) {
            File docSyncFolder = getDocFolder();
            boolean dropboxEnabled = DropboxDocumentSyncer.isSyncingEnabledForAccount(rootAccount);
            // Created only when syncing is enabled, so no sub-folder appears for documents that
            // have syncing turned off.
            if (!docSyncFolder.exists() && dropboxEnabled) {
                docSyncFolder.mkdirs();
                if (Main.DEBUG) System.err.println("Document folder ("+docSyncFolder.getAbsolutePath()+") was created");
            }
        } else {
            if (Main.DEBUG) System.err.println("Document folder ("+dropboxFolder.getAbsolutePath()+") does not exist");
        }
    }

    public String toString() {
        return "Dropbox FS Interface: "+getPathToDocFile(null);
    }

    public String getAccountName() {
        return dropboxFolder.getAbsolutePath();
    }

    /**
     * File.lastModified returns 0 for a missing file, so the syncer's constructor treats a missing
     * state file as older than any data file and marks the data for upload.
     */
    public long getFileTimestamp(String filename) throws Exception {
        return new File(dropboxFolder, getPathToDocFile(filename)).lastModified();
    }

    /**
     * A missing file is ignored.
     */
    public void deleteFile(String filename) throws Exception {
        File f = new File(dropboxFolder, getPathToDocFile(filename));
        if (f.exists()) f.delete();
    }

    /**
     * Both existence and write permission are required, and the factory in DropboxInterface relies
     * on this check to choose this interface.
     */
    public boolean isConnected() {
        if (dropboxFolder.exists()) {
            if (Main.DEBUG) System.err.println("  folder exists");
            if (dropboxFolder.canWrite()) {
                if (Main.DEBUG) System.err.println("  can write");
                return true;
            } else {
                if (Main.DEBUG) System.err.println("  cannot write");
                return false;
            }
        } else {
            if (Main.DEBUG) System.err.println("  folder does not exist");
            return false;
        }
    }

    /**
     * Reports that there is nothing to disconnect; disconnect below does nothing.
     */
    public boolean canDisconnect() { return false; }

    public void disconnect() { }


    // page shown when no writable Dropbox folder is found
    private static final String DROPBOX_SIGNUP_URL = "http://dropbox.com/";

    /**
     * When no writable folder exists, this shows the sign-up page in the GUI and returns false
     * without linking anything.
     */
    public boolean getConnected() throws Exception {
        if (isConnected()) return true;
        syncManager.mdGUI.showInternetURL(DROPBOX_SIGNUP_URL);
        return false;
    }

    private File getDocFolder() {
        return new File(dropboxFolder, getPathToDocFile(null));
    }


    public String[] listTxnFiles() throws Exception {
        if (!isConnected()) throw new Exception("Dropbox folder not found");
        File docFolder = getDocFolder();
        // A missing document folder means no logs yet, so an empty array is returned rather than
        // an error.
        if (!docFolder.exists()) return new String[0];
        return docFolder.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".txn");
            }
        });
    }

    public InputStream readFile(String filename) throws Exception {
        if (!isConnected()) throw new Exception("Dropbox folder not found");
        File docFolder = getDocFolder();
        // Only the folder is checked; a missing file makes FileInputStream throw
        // FileNotFoundException.
        if (!docFolder.exists()) throw new Exception("Attempting to read non-existent sync file:"+filename);
        return new FileInputStream(new File(docFolder,filename));
    }

    /**
     * Returns quietly, without writing, when syncing is disabled for the account. The copy uses
     * 2048-byte chunks and does not close the caller's stream.
     */
    public void writeFile(String filename, InputStream fileStream) throws Exception {
        if (!DropboxDocumentSyncer.isSyncingEnabledForAccount(rootAccount)) {
            System.err.println("writeFile called but Dropbox syncing is disabled!");
            return;
        }
        if (!isConnected()) throw new Exception("Dropbox folder not found");
        File docFolder = getDocFolder();
        if (!docFolder.exists()) {
            if (!docFolder.mkdirs()) throw new Exception("Attempting to write to non-existent sync folder:"+docFolder.getAbsolutePath()+" and folder could not be created automatically");
        }
        FileOutputStream fout = new FileOutputStream(new File(docFolder,filename));
        byte[] buf = new byte[2048];
        try {
            int r;
            while ((r=fileStream.read(buf))>=0) {
                fout.write(buf, 0 , r);
            }
            fout.close();
            // Nulled after a successful close so that finally closes the file only when the copy
            // failed.
            fout = null;
        } finally {
            if (fout!=null) {
                try { fout.close(); } catch (Exception ex) { }
            }
        }
    }

    /**
     * The source stream is closed in every case, including when the delegated write throws.
     */
    public void writeFile(String filename, File sourceFile) throws Exception {
        if (!isConnected()) throw new Exception("Not linked to Dropbox");
        InputStream sourceStream = new FileInputStream(sourceFile);
        try {
            writeFile(filename, sourceStream);
        } finally {
            try { sourceStream.close(); } catch (Exception ex) { }
        }
    }

    /**
     * This interface keeps no per-session state.
     */
    public void syncingStopped() {
    }


}
