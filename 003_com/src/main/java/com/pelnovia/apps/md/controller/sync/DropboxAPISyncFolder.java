/*
 * A sync folder backed by the Dropbox API v2 client. Every name is resolved through
 * getPathToDocFile under one fixed base folder plus an optional subpath. Each listing method pages
 * through list-folder results with the continue cursor until no more entries remain, keeping
 * either files, folders or ".txn" names. Timestamps are server-modified times; a folder's time is
 * the newest file directly inside it. Uploads always overwrite. A stream upload is first spooled
 * to a temporary file and then sent through the File overload.
 */
package com.pelnovia.apps.md.controller.sync;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.LookupError;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DropboxAPISyncFolder extends AbstractSyncFolder {

	/**
	 * Returned by getSyncTypeID.
	 */
	public static final String SYNC_TYPE = "dropbox_api";

	private DbxClientV2 dropbox = null;

	public DropboxAPISyncFolder(DbxClientV2 dropbox, String subpath) {
		this.dropbox = dropbox;
		setSubpath(subpath);
	}

	@Override
	protected AbstractSyncFolder createClonedFolder() {
		// The clone shares the same client object. Only the subpath is copied.
		return new DropboxAPISyncFolder(dropbox, getSubpath());
	}

	@Override
	public String getSyncTypeID() {
		return SYNC_TYPE;
	}

	@Override
	public String toString() {
		return "DropboxAPI:" + getPathToDocFile(null);
	}

	/**
	 * Example: subpath "abc" and filename "x.txn" give the base folder followed by "/abc/x.txn". A
	 * blank subpath drops that segment, and a blank filename returns the folder path itself.
	 */
	public final String getPathToDocFile(String filename) {
		String subpath = getSubpath();
		String basePath = "/.moneydancesync" + (StringUtils.isBlank(subpath) ? "" : ("/" + subpath));
		if (StringUtils.isBlank(filename)) {
			return basePath;
		}

		return basePath + "/" + filename;
	}

	@Override
	public Date getModified(String filename) throws Exception {
		// A trailing slash asks for a folder time. The folder is listed without recursion, and the
		// newest server-modified time among its files is returned. Subfolders are ignored, and a
		// folder with no files yields null.
		if (filename != null && filename.endsWith("/")) {
			// get timestamp for entire folder

            ListFolderResult resultsList = dropbox.files().listFolderBuilder(getPathToDocFile(filename.substring(0, filename.length() - 1))).start();
            Date folderDate = null;
            while (true) {
                for (Metadata metadata : resultsList.getEntries()) {
                    if (metadata instanceof FileMetadata) {
                    	Date fileDate = ((FileMetadata) metadata).getServerModified();
                        if (folderDate == null || fileDate.getTime() > folderDate.getTime()) {
                        	folderDate = fileDate;
                        }
                    }
                }

                if (!resultsList.getHasMore()) {
                	return folderDate;
                }

            	resultsList = dropbox.files().listFolderContinue(resultsList.getCursor());
            }
 		}

		try {
			// A file returns its server time. A folder re-enters this method with a slash
			// appended, so the branch above handles it. Any other metadata yields null. Every
			// exception, including a missing path, is logged and yields null rather than being
			// thrown.
			Metadata metadata = dropbox.files().getMetadata(getPathToDocFile(filename));
	        if (metadata instanceof FileMetadata) {
	        	return ((FileMetadata) metadata).getServerModified();
	    	}
	        else if (metadata instanceof FolderMetadata) {
	        	return this.getModified(filename + "/");
	        }
	        return null;
		}
		catch (Exception e) {
			System.err.println("Unable to get metadata for path " + filename + ": " + e);
			return null;
		}
	}

	@Override
	public boolean exists(String filePath) throws Exception {
		// All trailing slashes are removed, so "a/" and "a" look up the same path.
		while (filePath.endsWith("/")) {
			// chop off the trailing slash
			filePath = filePath.substring(0, filePath.length() - 1);
		}

		try {
			return dropbox.files().getMetadata(getPathToDocFile(filePath)) != null;
		}
		catch (GetMetadataErrorException e) {
			// Only a not-found lookup maps to false. Any other lookup error is logged and
			// rethrown.
			if (e.errorValue.getPathValue() == LookupError.NOT_FOUND) {
				return false;
			}
			System.err.println("GetMetadataErrorException " + e);
			throw e;
		}
	}

	@Override
	public long getFileTimestamp(String filename) throws Exception {
		Date dt = getModified(filename);
		// A missing or unreadable file gives 0. In the syncer's staleness check, that makes the
		// remote state look older than any book change.
		return (dt == null) ? 0 : dt.getTime();
	}

	@Override
	public void delete(String filename) throws Exception {
		dropbox.files().delete(getPathToDocFile(filename));
	}

	@Override
	public void createParents() {
		try {
			// Creates only the base folder, with its subpath. Any DbxException, such as the one
			// for a folder that already exists, is logged and not thrown.
			dropbox.files().createFolder(getPathToDocFile(null));

		} catch (DbxException e) {
			System.err.println("error creating base folder: " + e);
		}
	}

	@Override
	public String[] listTxnFiles() throws Exception {
		ArrayList<String> txnFiles = new ArrayList<String>();
		String folderPath = getPathToDocFile(null);

        ListFolderResult results = dropbox.files().listFolderBuilder(folderPath).start();
        while (true) {
            for (Metadata metadata : results.getEntries()) {
            	String filename = metadata.getName();
            	// Matching is by name suffix alone, whatever the entry type. Bare names are
            	// returned, not full paths, and readFile and delete resolve them again.
            	if(filename.endsWith(".txn")){
            		txnFiles.add(filename);
            	}
            }

            if (!results.getHasMore()) {
            	break;
            }

            results = dropbox.files().listFolderContinue(results.getCursor());
        }

        if (Main.DEBUG) {
        	System.err.println("Found " + txnFiles.size() + " txn files in folder: " + folderPath);
        }
        return txnFiles.toArray(new String[txnFiles.size()]);
	}

	@Override
	public List<String> listFiles(String path) throws Exception {
		ArrayList<String> fileNames = new ArrayList<String>();
		String folderPath = getPathToDocFile(path);

        ListFolderResult results = dropbox.files().listFolderBuilder(folderPath).start();
        while (true) {
            for (Metadata metadata : results.getEntries()) {
                // Folders and other entries are skipped. listSubfolders below does the opposite.
                if (metadata instanceof FileMetadata) {
                	fileNames.add(metadata.getName());
                }
            }

            if (!results.getHasMore()) {
            	break;
            }

            results = dropbox.files().listFolderContinue(results.getCursor());
        }

        if (Main.DEBUG) {
        	System.err.println("Found " + fileNames.size() + " files in folder: " + folderPath);
        }

        return fileNames;
	}

	@Override
	public List<String> listSubfolders(String path) throws Exception {
		ArrayList<String> folderNames = new ArrayList<String>();
		String folderPath = getPathToDocFile(path);

        ListFolderResult results = dropbox.files().listFolderBuilder(folderPath).start();
        while (true) {
            for (Metadata metadata : results.getEntries()) {
                if (metadata instanceof FolderMetadata) {
                	folderNames.add(metadata.getName());
                }
            }

            if (!results.getHasMore()) {
            	break;
            }

            results = dropbox.files().listFolderContinue(results.getCursor());
        }

        if (Main.DEBUG) {
        	System.err.println("Found " + folderNames.size() + " subfolders in folder: " + folderPath);
        }

        return folderNames;
	}

	@Override
	public InputStream readFile(String filename) throws Exception {
		// Downloads the file at the resolved path and returns the download's input stream, which
		// yields the file contents as stored.
		return dropbox.files().download(getPathToDocFile(filename)).getInputStream();
	}

	@Override
	public void writeFile(String filename, InputStream in) throws Exception {
	    // The input is copied in 2048-byte chunks to a temporary file. The finally block deletes
	    // that file whether or not the upload succeeds.
	    File tmpFileName = File.createTempFile("pelnovia_db_sync", "");
	    if (Main.DEBUG) {
	    	System.err.println("uploading file " + filename + " to path " + getPathToDocFile(filename));
	    }
	    FileOutputStream fout = new FileOutputStream(tmpFileName);

        long fileSize = 0;
	    byte[] buf = new byte[2048];
	    int r;
	    while ((r = in.read(buf)) >= 0) {
	    	fout.write(buf, 0, r);
	    	fileSize += r;
	    }
	    // Forces the bytes to disk before the file is closed and read back for the upload.
	    fout.getFD().sync();
	    fout.close();

	    try {
	    	writeFile(filename, tmpFileName);
	    }
	    finally {
	    	try {
	    		tmpFileName.delete();
	    	}
	    	catch (Exception e) {
	    		System.err.println("error deleting tmp file " + tmpFileName.getAbsolutePath() + " after dropbox upload: " + e);
	    	}
	    }
	}

	@Override
	public void writeFile(String filename, File sourceFile) throws Exception {
		if (Main.DEBUG) {
	    	System.err.println("uploading file " + sourceFile.getAbsolutePath() + " to dropbox path " + filename);
	    }
		long fileLength = sourceFile.length();

		boolean debugMode=Boolean.valueOf(System.getProperty("pelnovia.debug","false"));

		System.err.println("Writing file to dropbox API with debug mode="+debugMode);

		try (FileInputStream fin = new FileInputStream(sourceFile)) {
			// OVERWRITE replaces an existing file of the same name, and disabling autorename keeps
			// the exact name. Mute asks Dropbox not to notify the user about the change.
			dropbox.files().uploadBuilder(getPathToDocFile(filename)).withMute(true).withMode(WriteMode.OVERWRITE)
				.withAutorename(Boolean.FALSE).uploadAndFinish(fin);
		}

		if (Main.DEBUG) {
			System.err.println(" ...uploaded file to dropbox path " + filename + " with length " + fileLength);
	    }
	}

}
