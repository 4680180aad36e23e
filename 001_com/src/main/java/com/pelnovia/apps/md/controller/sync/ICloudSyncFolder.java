/*
 * Maps the sync-folder operations onto the shared ICloudContainer by placing every file under
 * /Documents/sync, plus the folder's subpath when one is set. Each method builds that relative
 * path and delegates, and the container turns it into an absolute location in iCloud Drive.
 * Transaction files are found by listing the folder and keeping names that end in .txn.
 */
package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.util.AppDebug;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Main;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okio.BufferedSource;
import okio.Okio;

import org.jetbrains.annotations.Nullable;

/**
 * An Mobile Sync folder stored in iCloud Drive (via the native methods provided by an external library)
 */
public class ICloudSyncFolder extends AbstractSyncFolder {

	public static final String SYNC_TYPE = "icloud";

	private final ICloudContainer icloud;
	
	public ICloudSyncFolder(ICloudContainer icloud, String subpath) {
		this.icloud = icloud;
		this.setSubpath(subpath);
	}

	@Override
	protected AbstractSyncFolder createClonedFolder() {
		// The clone shares the same container; only the subpath is copied.
		return new ICloudSyncFolder(icloud, getSubpath());
	}

	@Override
	public String getSyncTypeID() {
		return SYNC_TYPE;
	}

	@Override
	public String toString() {
		return "iCloud:" + getPathToDocFile(null);
	}

	/**
	 * With subpath "a" and file "x.txn" this gives "/Documents/sync/a/x.txn"; a blank subpath
	 * gives "/Documents/sync/x.txn", and a blank file name returns just the folder path.
	 */
	private String getPathToDocFile(String filename) {
		String subpath = getSubpath();
		String basePath = "/Documents/sync" + (StringUtils.isBlank(subpath)?"":"/"+subpath);
		if (StringUtils.isBlank(filename)) {
			return basePath;
		}
		return basePath + "/" + filename;
	}

	@Override
	public Date getModified(String filename) throws Exception {
		return icloud.getModified(getPathToDocFile(filename));
	}

	@Override
	public boolean exists(String filePath) throws Exception {
		return icloud.exists(this.getPathToDocFile(filePath));
	}
	
	@Override
	public Long getFileTimestamp(String filename) throws Exception {
		// Milliseconds since the epoch; when no time is available, getModified throws instead,
		// which DocumentFolderSyncer treats as needing a push.
		Date dt = getModified(filename);
		return dt == null ? null : dt.getTime();
	}

	@Override
	public void delete(String filename) throws Exception {
		icloud.delete(getPathToDocFile(filename));
	}

	/**
	 * Errors are logged and swallowed, so a failure here shows up later when listing or writing.
	 */
	@Override
	public void createParents() {
		try {
			AppDebug.DEBUG.log(() -> "jcloud: creating parents of base folder: " + getPathToDocFile(null));
			icloud.createParents(getPathToDocFile(null)); // could just do this on the first write
		} catch(Exception e) {
			AppDebug.ALL.log("jcloud: error creating base folder", e);
		}
	}


	/**
	 * Lists the base folder only, not its subfolders, and filters by the .txn suffix; names are
	 * returned as the native listing gives them.
	 */
	@Override
	public String[] listTxnFiles() throws Exception {
		ArrayList<String> txnFiles = new ArrayList<String>();
		String folderPath = getPathToDocFile(null);

		String[] results = icloud.listFiles(folderPath);
		for (String filename : results) {
			if (filename.endsWith(".txn")) {
				txnFiles.add(filename);
			}
		}
		AppDebug.SYNC_DATA.log("Found " +txnFiles.size()+ " txn files in folder: " + folderPath);
		return txnFiles.toArray(new String[0]);
	}

	@Override
	public List<String> listFiles(String path) throws Exception {
		String folderPath = getPathToDocFile(path);
		// List.of gives an unmodifiable list and throws if the native listing is null or contains
		// null.
		return List.of(icloud.listFiles(folderPath));
	}

	@Override
	public List<String> listSubfolders(String path) throws Exception {
		String folderPath = getPathToDocFile(path);
		return List.of(icloud.listSubfolders(folderPath));
	}

	@Override
	public BufferedSource readFile(String filename) throws Exception {
		return Okio.buffer(Okio.source(icloud.readFile(this.getPathToDocFile(filename))));
	}

	@Override
	public void writeFile(String filename, BufferedSource source) throws Exception {
		icloud.writeFile(this.getPathToDocFile(filename), source);
	}

	@Override
	public void writeFile(String filename, File sourceFile) throws Exception {
		if (Main.DEBUG)
			System.err.println("uploading file "+ sourceFile.getAbsolutePath() +" to dropbox path "+ filename);
		// The file is streamed into the container's write, which copies it through a local temp
		// file like a buffered write.
		icloud.writeFile(this.getPathToDocFile(filename), Okio.buffer(Okio.source(sourceFile)));
		if (Main.DEBUG)
			System.err.println(" ...uploaded file to icloud path "+ filename);
	}

    /**
     * Absolute iCloud Drive location of this folder, or null when the base folder is unknown or
     * the native library did not load.
     */
    @Override
    public @Nullable String getUnderlyingPathOrURL() {
		try {
			return this.icloud.convertToBasePath(getPathToDocFile(null));
		} catch(Throwable e) {
			AppDebug.ALL.log("Unable to get iCloud base path", e);
		}
		return null;
    }
}
