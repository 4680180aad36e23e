package com.zaltaria.tiksync;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

/**
 * A file storage mechanism for data archives, representing a directory with subfolders
 * accessed by relative paths. The format of the relative paths should adhere to the Unix
 * convention that directories are separated with forward-slashes (/).
 */
public interface SyncStorage extends SyncFolder {

    public boolean exists(String path) throws Exception;

    /**
     * Tells a subfolder apart from a file at the same relative path.
     */
    public boolean isFolder(String path) throws Exception;

    public List<String> listFiles(String relPath);

    public List<String> listSubfolders(String relPath);

    public InputStream openFileForReading(String relPath) throws Exception; // NO_UCD

    public OutputStream openFileForWriting(String relPath) throws Exception; // NO_UCD

    public void writeFile(String relPath, InputStream in) throws Exception;

    /**
     * Copies the file at the given path into the stream and returns a long.
     */
    public long readFile(String string, OutputStream out) throws Exception;

    public void delete(String relPath) throws Exception;

    /**
     * Writes the buffer atomically, naming the backup path.
     */
    public void writeToFileAtomically(byte[] buffer, String backupPath) throws Exception;

    public void moveFile(String todayFile, String timeName) throws IOException;

    public Date getModified(String path) throws Exception;

    /**
     * The date is given as a long, unlike getModified, which returns a Date.
     */
    public void setModified(String path, long date) throws Exception;

}
