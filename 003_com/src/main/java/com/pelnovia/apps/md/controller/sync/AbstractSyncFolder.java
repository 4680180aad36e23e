package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.tiksync.SyncFolder;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * provides the little extra functionality that Pelnovia needs for SyncFolder
 * implementations
 */
public abstract class AbstractSyncFolder implements SyncFolder {

	/**
	 * get the ID for this sync type
	 */
	public abstract String getSyncTypeID();

	public abstract String[] listTxnFiles() throws Exception;

	@Override
	public abstract InputStream readFile(String filename) throws Exception;
	
	@Override
	public abstract void writeFile(String filename, InputStream stream) throws Exception;
	
	public abstract void writeFile(String filename, File file) throws Exception;

	public abstract long getFileTimestamp(String filename) throws Exception;
	
	@Override
	public abstract void delete(String filename) throws Exception;
	
	/**
	 * Base folders store bytes as given; encrypting subclasses override this. The label file's
	 * test string goes through here, so it stays plain for unencrypted folders.
	 */
	@Override
	public byte[] encryptBytes(byte[] bytesToEncrypt) throws Exception {
		return bytesToEncrypt;
	}
	
	/**
	 * Plain folders read and write unencrypted files the same way as regular ones. A subclass
	 * whose readFile or writeFile encrypts must override both of these, as EncryptedSyncFolder
	 * does.
	 */
	@Override
	public InputStream readUnencrypted(String fileToRead) throws Exception {
		return readFile(fileToRead);
	}

	@Override
	public void writeUnencryptedFile(String fileToWrite, InputStream streamToWrite) throws Exception {
		writeFile(fileToWrite, streamToWrite);
	}
	
	/**
	 * list the names of the folders in the folder at dirPath.  if dirPath is null or empty,
	 * use the sync base path
	 */
	@Override
	public abstract List<String> listSubfolders(String dirPath) throws Exception;
	
	/**
	 * get the base path or sub-path for this sync folder
	 * might be null
	 */
	public String getSubpath() {
		return subpath;
	}

	/**
	 * set the base path or sub-path for this sync folder
	 */
	public void setSubpath(String subpath) {
		this.subpath = subpath;
	}

	  /**
	   * Returns a fresh folder of the same kind. cloneSyncFolder then copies the sub-path,
	   * replacing whatever the factory set.
	   */
	  protected abstract AbstractSyncFolder createClonedFolder();

	    /**
	     * make a copy of this sync folder with the same sub-path
	     */
	    public AbstractSyncFolder cloneSyncFolder() {
	    	AbstractSyncFolder clone = createClonedFolder();
	        clone.setSubpath(getSubpath());
	        return clone;
	    }

	/**
	 * Null means the base path alone is used.
	 */
	private String subpath = null;
}
