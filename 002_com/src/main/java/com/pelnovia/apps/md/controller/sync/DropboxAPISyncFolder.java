package com.pelnovia.apps.md.controller.sync;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.WebAuthSession;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements a Sync folder using the Dropbox API
 */
public class DropboxAPISyncFolder extends AbstractSyncFolder {
    
    /** id for the dropbox sync type */
    public static final String SYNC_TYPE = "dropbox_api";

    /** the dropbox session */
    private WebAuthSession session = null;
    
    /** an instance of the dropbox API class */
    private DropboxAPI dropbox = null;
    
    /**
     * Files live under /.moneydancesync, plus the subpath when one is given.
     */
    public DropboxAPISyncFolder(DropboxAPI dropbox, String subpath) {
        this.dropbox = dropbox;
        setSubpath(subpath);
    }
    
    public String getSyncTypeID() {
        return SYNC_TYPE;
    }

    public String toString() {
        return "DropboxAPI:" + getPathToDocFile(null);
    }
    
    /** 
     * Returns the path to which the given file should be read from/written to.
     * A null value indicates the directory itself.  Note that files are read from/written
     * to a subpath underneath /.moneydancesync (if setSubpath was called with a non-null argument)
     */
    public final String getPathToDocFile(String filename) {
        String subpath = getSubpath();
        String basePath = "/.moneydancesync" + (StringUtils.isBlank(subpath) ? "" : ("/" + subpath));
        if (filename == null) {
            return basePath;
        }
        return basePath + "/" + filename;
    }
    
    public Date getModified(String filename) throws Exception {
        // Uses a file limit of 0 and list true; a missing path makes the Dropbox call throw rather
        // than return null.
        DropboxAPI.Entry fileInfo = dropbox.metadata(getPathToDocFile(filename), 0, null, true, null);
        if (fileInfo == null) {
            return null;
        }
        return RESTUtility.parseDate(fileInfo.modified);
    }

    /**
     * Looks for the name in its parent's listing; trailing slashes are stripped first, and an
     * empty path checks the sync root.
     */
    public boolean exists(String filePath) throws Exception {
    	while (filePath.endsWith("/")) {
    		filePath = filePath.substring(0, filePath.length()-1);
    	}
    	if (StringUtils.isEmpty(filePath)) {
    		return getModified("/") != null;
    	}
    	int slashIdx = filePath.lastIndexOf('/');
    	String parentPath = slashIdx<0 ? "" : filePath.substring(0, slashIdx);
    	String fileName = slashIdx<0 ? filePath : filePath.substring(slashIdx+1);
    	
        if (Main.DEBUG) System.err.println("Listing folder: " + getPathToDocFile(parentPath) + ", looking for the existence of " + filePath);
        DropboxAPI.Entry syncFolderInfo;
        try {
            syncFolderInfo = dropbox.metadata(getPathToDocFile(parentPath), 0, null, true, null);
        } catch (DropboxServerException e) {
            // a parent folder that is not there (404) holds no such file either
            if (e.error == DropboxServerException._404_NOT_FOUND) return false;
            throw e;
        }
        for (DropboxAPI.Entry entry : syncFolderInfo.contents) {
            if (entry.fileName().equals(fileName)) {
            	return true;
            }
        }
        if (Main.DEBUG) System.err.println("done listing");
        return false;
    }

    public long getFileTimestamp(String filename) throws Exception {
        Date dt = getModified(filename);
        // A missing timestamp yields 0, which any book change time beats.
        return dt == null ? 0 : dt.getTime();
    }

    public void deleteFile(String filename) throws Exception {
        dropbox.delete(getPathToDocFile(filename));
    }

    public String[] listTxnFiles() throws Exception {

        if (Main.DEBUG) System.err.println("listing txn files.  we are connected to dropbox");

        // first, get a list of all of the files in the dropbox folder
        DropboxAPI.Entry syncFolderInfo = dropbox.metadata(getPathToDocFile(null), 0, null, true, null);
        
        ArrayList<String> txnFiles = new ArrayList<String>();
        if (Main.DEBUG) {
	        System.err.println("Listing folder: " + getPathToDocFile(null));
        }
        for (DropboxAPI.Entry entry : syncFolderInfo.contents) {
            String filename = entry.fileName();
            if (Main.DEBUG) System.err.println(" entry:" + filename);
            // Only names ending in ".txn" count as transaction logs; folders with that suffix are
            // included too.
            if (filename.endsWith(".txn")) {
            	txnFiles.add(filename);
            }
        }
        if (Main.DEBUG) System.err.println("done listing");

        return txnFiles.toArray(new String[txnFiles.size()]);
    }
    /**
     * Lists all of the files (not folders) within a particular path
     */
    public List<String> listFiles(String path) throws Exception {

        if (Main.DEBUG) System.err.println("listing txn files.  we are connected to dropbox");

        // first, get a list of all of the files in the dropbox folder
        DropboxAPI.Entry syncFolderInfo = dropbox.metadata(getPathToDocFile(path), 0, null, true, null);
        
        ArrayList<String> txnFiles = new ArrayList<String>();
        if (Main.DEBUG) {
	        System.err.println("Listing folder: " + getPathToDocFile(path));
        }
        for (DropboxAPI.Entry entry : syncFolderInfo.contents) {
            String filename = entry.fileName();
            if (Main.DEBUG) System.err.println(" entry:" + filename);
            if (!entry.isDir) {
            	txnFiles.add(entry.fileName());
            }
        }
        if (Main.DEBUG) System.err.println("done listing");
        return txnFiles;
    }
    /**
     * Lists all folders within a particular path
     */
    public List<String> listFolders(String path) throws Exception {

        if (Main.DEBUG) System.err.println("listing dropbox subfolders");

        // first, get a list of all of the files in the dropbox folder
        DropboxAPI.Entry syncFolderInfo = dropbox.metadata(getPathToDocFile(path), 0, null, true, null);
        
        ArrayList<String> txnFiles = new ArrayList<String>();
        if (Main.DEBUG) {
	        System.err.println("listing folder: " + getPathToDocFile(path));
        }
        for (DropboxAPI.Entry entry : syncFolderInfo.contents) {
            String filename = entry.fileName();
            if (Main.DEBUG) System.err.println(" entry:" + filename);
            if ((entry.isDir)) {
            	txnFiles.add(entry.fileName());
            }
        }
        if (Main.DEBUG) System.err.println("done listing");

        return txnFiles;
    }

    public InputStream readFile(String filename) throws Exception {
        return dropbox.getFileStream(getPathToDocFile(filename), null);
    }

    /**
     * The stream is copied to a temp file because the upload call needs a known length; the
     * caller's stream is not closed here.
     */
    public void writeFile(String filename, InputStream in) throws Exception {
        // write the stream to a temp file (since we only support uploading a file, not a stream)
        File tmpFileName = File.createTempFile("pelnovia_db_sync", "");
        if (Main.DEBUG) System.err.println("uploading file " + filename + " to path " + getPathToDocFile(filename));

        FileOutputStream fout = new FileOutputStream(tmpFileName);
        long fileSize = 0;
        byte[] buf = new byte[2048]; int r;
        while ((r=in.read(buf))>=0) {
            fout.write(buf,0,r);
            fileSize += r;
        }
        // Flushes to disk before the length is read for the upload.
        fout.getFD().sync();
        fout.close();
        try {
            writeFile(filename, tmpFileName);
        } finally {
            try {
                // and make sure we delete our temp file
                tmpFileName.delete();
            } catch (Exception e) {
                System.err.println("error deleting tmp file " + tmpFileName.getAbsolutePath() + " after dropbox upload: " + e);
            }
        }
    }

    /**
     * Uploads an entire file to the dropbox
     */
    public void writeFile(String filename, File sourceFile) throws Exception {
        if (Main.DEBUG) System.err.println("uploading file " + sourceFile.getAbsolutePath() + " to dropbox path " + filename);
        long fileLength = sourceFile.length();
        // Overwrites any existing file at that path; the input stream opened here is closed
        // afterwards.
        FileInputStream fin = new FileInputStream(sourceFile);
        try {
            dropbox.putFileOverwrite(getPathToDocFile(filename), fin, fileLength, null);
        } finally {
            fin.close();
        }
        if (Main.DEBUG) System.err.println(" ...uploaded file to dropbox path " + filename + " with length " + fileLength);
    }


}
