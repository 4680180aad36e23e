/*
 * Declares path-based file access for a sync folder: reading, writing, listing, deleting,
 * existence and modification-time checks, with separate unencrypted read and write methods and a
 * byte-encryption call.
 */
package com.zaltaria.tiksync;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

public interface SyncFolder
{
    public InputStream readUnencrypted(String path) throws Exception;

    public void writeUnencryptedFile(String path, InputStream data) throws Exception;

    public byte[] encryptBytes(byte[] data) throws Exception;

    public InputStream readFile(String path) throws Exception;

    public Date getModified(String path) throws Exception;

    public void writeFile(String path, InputStream data) throws Exception;

    public List<String> listFiles(String path) throws Exception;

    public List<String> listSubfolders(String path) throws Exception;
    
    public void delete(String path) throws Exception;

    /**
     * This is the only method here declared without throws Exception.
     */
    public void createParents();

    public boolean exists(String path) throws Exception;

}
