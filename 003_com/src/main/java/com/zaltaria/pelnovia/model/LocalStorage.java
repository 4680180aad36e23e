package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.SyncStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclass this for any form of local storage used to 
 * back-up or archive an sync data, account data.
 */
public abstract class LocalStorage extends SyncRecord implements SyncStorage {

	AccountBook book = null;

	/**
	 * Subclasses must set this before any caching method is called, because those methods
	 * dereference it without a null check.
	 */
	protected SyncRecord authenticationCache;

	/**
	 * Attempts to store the information for this record in some persistent 
	 * storage. Returns true if the record was successfully written, false if not.
	 */
	public abstract boolean save(); 

	// files, folder methods ---------------------------------------------------------

	@Override
	public abstract boolean exists(String path) throws Exception;

	@Override
	public abstract boolean isFolder(String path) throws Exception;

	/**
	 * Returns the IDs of the files within a given folder. The returned path 
	 * values do not include the path of the folder.
	 *
	 * @param path The path to a folder, or an empty string to list the
	 * root <code>SyncStorage</code> folder.
	 */
	@Override
	public abstract List<String> listFiles(String path);

	/**
	 * Returns the IDs of the sub-folders within a given folder. The returned path 
	 * values do not include the path of the folder.
	 *
	 * @param path The path to a folder, or an empty string to list the
	 * root <code>SyncStorage</code> folder.
	 */
	@Override
	public abstract List<String> listSubfolders(String path);

	@Override
	public abstract InputStream openFileForReading(String path)  throws Exception;

	@Override
	public abstract OutputStream openFileForWriting(String path) throws Exception;

	/**
	 * Writes data from an <code>InputStream</code> the given file.
	 * 
	 * @param path The file to write to.
	 * @param source The input stream whose data will be saved to the file.
	 */
	@Override
	public abstract void writeFile(String path, InputStream source) throws Exception;

	/**
	 * Writes data from the stored file to an <code>OutputStream</code>.
	 * 
	 * @param path The file whose contents should be written.
	 * @param target The output stream to which the file contents will be written.
	 */
	@Override
	public abstract long readFile(String path, OutputStream target)  throws Exception;

	@Override
	public abstract void delete(String path) throws Exception;

	/**
	 * The path of the file to move, and destination path.
	 * 
	 * @param path The path of the file or folder that is to
	 * be moved.
	 * @param newPath The path of the file or folder that
	 * <code>path</code> should be moved to.
	 */
	@Override
	public abstract void moveFile(String path, String newPath) throws IOException;

	@Override
	public abstract void writeToFileAtomically(byte[] data, String filename) throws Exception;

	// authentication caching ----------------------------------------------------------------

	public synchronized void cacheAuthentication(String key, String authValue) {
		// A null value removes the key. Every call persists through save(), and its result is
		// ignored.
		if(authValue == null) {
			this.authenticationCache.remove(key);
		} else {
			this.authenticationCache.put(key, authValue);
		}
		this.save();
	}
	
	public synchronized String getCachedAuthentication(String key) {
		return this.authenticationCache.getString(key, null);
	}
	
	/**
	 * Keys are collected first so the cache is not changed while its key set is being iterated.
	 * This method does not call save().
	 */
	public synchronized void clearAuthenticationCache(String prefix) {
		ArrayList<String> keysToRemove = new ArrayList<String>();
		for(String key : this.authenticationCache.keySet()) {
			if(key.startsWith(prefix)) {
				keysToRemove.add(key);
			}
		}
		for(String keyToRemove : keysToRemove) {
			this.authenticationCache.remove(keyToRemove);
		}
	}
	
	// other methods

	public static String joinPath(String parent, String child) {
		// Strips every leading and trailing slash from the parent and leading slashes from the
		// child. For example, ("/a/", "/b") gives "a/b" and a null parent gives "/b". The child
		// must be non-null.
		if(parent == null) {
			parent = "";
		}
		while(parent.startsWith("/")) {
			parent = parent.substring(1);
		}
		while(parent.endsWith("/")) {
			parent = parent.substring(0, parent.length()-1);
		}
		while(child.startsWith("/")) {
			child = child.substring(1);
		}
		return parent + "/" + child;
	}


}
