/*
 * Wraps another sync folder so that file contents are encrypted on write and decrypted on read
 * through an MDSyncCipher. Listing, timestamps, existence checks, deletion and folder creation
 * pass straight to the wrapped folder. These operations therefore see the stored ciphertext files
 * under their plain names. The unencrypted read and write calls skip the cipher. The subpath lives
 * in the wrapped folder, and setSubpath sets both copies.
 */
package com.pelnovia.apps.md.controller.sync;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * wrapper class to encrypt or decrypt writing to the wrapped SyncFolder
 */
public class EncryptedSyncFolder extends AbstractSyncFolder
{
	  /**
	   * Both fields are checked for null in the constructor and never reassigned afterwards.
	   */
	  private MDSyncCipher cipher;
	  private AbstractSyncFolder wrappedSyncFolder;

	  public EncryptedSyncFolder(AbstractSyncFolder wrappedSyncFolder, MDSyncCipher cipher) {
	      if (wrappedSyncFolder == null) {
	          throw new NullPointerException("attempt to create EncryptedSyncFolder without a wrapped folder");
	      }

	      if (cipher == null) {
	          throw new NullPointerException("attempt to create EncryptedSyncFolder without a cipher");
	      }

	      this.wrappedSyncFolder = wrappedSyncFolder;
	      this.cipher = cipher;
	  }

	  @Override
	  protected AbstractSyncFolder createClonedFolder() {
		    // Clones both the wrapped folder and the cipher. cloneSyncFolder then sets the subpath
		    // on the new wrapper, and the setSubpath override passes it down to the cloned inner
		    // folder.
		    return new EncryptedSyncFolder(wrappedSyncFolder.cloneSyncFolder(), cipher.cloneCipher());
		  }

		  @Override
		  public byte[] encryptBytes(byte[] bytesToEncrypt) throws Exception {
		      // Encrypts the whole array in one doFinal call, replacing the base class's identity
		      // version.
		      return cipher.getEncryptCipher().doFinal(bytesToEncrypt);
		  }

		  @Override
		  public String getSubpath() {
		      // The wrapped folder's value is the one reported. The inherited field is only kept
		      // as a copy by setSubpath.
		      return wrappedSyncFolder.getSubpath();
		  }

		  @Override
		  public void setSubpath(String subpath) {
		      super.setSubpath(subpath);
		      this.wrappedSyncFolder.setSubpath(subpath);
		  }

		  @Override
		  public String getSyncTypeID() {
		      return this.wrappedSyncFolder.getSyncTypeID();
		  }

		  @Override
		  public String[] listTxnFiles() throws Exception {
		      return wrappedSyncFolder.listTxnFiles();
		  }

		  @Override
		  public InputStream readUnencrypted(String fileToRead) throws Exception {
		      // Reads raw stored bytes through the wrapped readFile, with no decryption.
		      return wrappedSyncFolder.readFile(fileToRead);
		  }

		  @Override
		  public void writeUnencryptedFile(String fileToWrite, InputStream streamToWrite) throws Exception {
		      wrappedSyncFolder.writeUnencryptedFile(fileToWrite, streamToWrite);
		  }

		  @Override
		  public InputStream readFile(String filename) throws Exception {
		      return cipher.getDecryptStream(wrappedSyncFolder.readFile(filename));
		  }

		@Override
		public Date getModified(String path) throws Exception {
			return wrappedSyncFolder.getModified(path);
		}

		@Override
		public void writeFile(String filename, InputStream fileStream) throws Exception {
		      // The encrypting stream wraps the input, so bytes are encrypted as the wrapped
		      // folder reads them. A Dropbox folder spools that ciphertext to its temporary file.
		      wrappedSyncFolder.writeFile(filename, cipher.getEncryptStream(fileStream));
		  }

		@Override
		public List<String> listFiles(String path) throws Exception {
		      return wrappedSyncFolder.listFiles(path);
		  }

		@Override
		public void writeFile(String filename, File sourceFile) throws Exception {
			// Goes through the wrapped folder's stream overload rather than its File overload,
			// because the file's plain bytes must pass through the cipher first.
			wrappedSyncFolder.writeFile(filename, cipher.getEncryptStream(new FileInputStream(sourceFile)));
		}

		  @Override
		  public long getFileTimestamp(String filename) throws Exception {
		      // The time belongs to the stored ciphertext file, so encryption does not change it.
		      return wrappedSyncFolder.getFileTimestamp(filename);
		  }

		  @Override
		  public void delete(String filename) throws Exception {
		      wrappedSyncFolder.delete(filename);
		  }

		  @Override
		  public void createParents() {
		      this.wrappedSyncFolder.createParents();
		  }

		  @Override
		  public boolean exists(String filename) throws Exception {
			  return wrappedSyncFolder.exists(filename);
		  }

		  @Override
		  public List<String> listSubfolders(String dirPath) throws Exception {
		      return wrappedSyncFolder.listSubfolders(dirPath);
		  }

		  @Override
		  public String toString() {
		      return "encryptedFS(" + wrappedSyncFolder + ")";
		  }

}
