package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.tiksync.SyncFolder;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Base for sync folder back ends; subclasses supply listing, reading, writing and deleting, while
 * subpath handling and the unencrypted defaults live here.
 */
public abstract class AbstractSyncFolder implements SyncFolder {
    /** subpath */
    private String subpath = null;


    public abstract String getSyncTypeID();
    
    public abstract String[] listTxnFiles() throws Exception;

    public abstract InputStream readFile(String filename) throws Exception;
    
    public abstract void writeFile(String filename, InputStream stream) throws Exception;

    /**
     * Reads a file that is unencrypted.  By default, just use the regular file-read.
     */
    public InputStream readUnencrypted(String fileToRead) throws Exception {
        return readFile(fileToRead);
    }
    
    /**
     * Writes a file that should be unencrypted.  By default, just use the regular file-upload.
     */
    public void writeUnencryptedFile(String fileToWrite, InputStream streamToWrite) throws Exception {
        writeFile(fileToWrite, streamToWrite);
    }


    public abstract void writeFile(String filename, File sourceFile) throws Exception;

    public abstract long getFileTimestamp(String filename) throws Exception;
    
    public abstract void deleteFile(String filename) throws Exception;
    
    /**
     * Lists all folders within a particular path
     */
    public abstract List<String> listFolders(String path) throws Exception;

    /**
     * Gets the subpath to use for this sync folder.  If subpath is not-null, then files are read/written to
     * a subfolder according to this path (subfolders are separated by slashes)
     */
    public String getSubpath() {
        return subpath;
    }

    /**
     * Sets the subpath to use for this sync folder.  If subpath is not-null, then files are read/written to
     * a subfolder according to this path (subfolders are separated by slashes)
     */
    public void setSubpath(String subpath) {
        this.subpath = subpath;
    }
}
