/*
 * Loads, saves, exports and backs up account-book data. Reading peeks at the first 20 bytes
 * through a pushback stream to pick the XML, V8 or encrypted V8 reader. Otherwise it falls back to
 * an older layout: a writeUTF header, an optional encrypted body, and a version 4 to 7 reader.
 * Writing goes through the writeAccountsToStream overloads, which choose the XML or V8 writer and
 * report progress through the private status monitor. File saves share one lock, back up first,
 * write to a temporary file and then move it into place. Backups are zip archives named by book
 * name and date, pruned by modification time to a count set in the preferences.
 */
package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.pelnovia.model.TxnFilter;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.MDException;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.StatusMonitor;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.PelnoviaUI;
import com.pelnovia.security.KeyUtil;
import com.pelnovia.security.SecretKeyCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.ZipOutputStream;

/**
 * Has a bunch of static utilities for writing and reading the binary
 * formats.  Also includes support for encryption and decryption.
 */
public class FileUtils {

  /**
   * Header strings that start the older layouts, written with writeUTF; the encrypted one is
   * followed by a plain metadata string and then the cipher stream.
   */
  public static final String PELNOVIA_ID = "PelnoVia DaTaStReAm";
  public static final String ENC_PELNOVIA_ID = "PelnoVia EnCrYpTeD DaTaStReAm";

  /**
   * Format selectors for writeAccountsToStream; any value other than FORMAT_XML selects the V8
   * writer.
   */
  public static final int  FORMAT_MDNATIVE = 0;
  public static final int  FORMAT_XML = 1;

  /**
   * 256 KiB, used both for buffering data file reads and as the copy buffer in copyFile.
   */
  private static final int    BUFFER_SIZE = 256 * 1024;

	
	/**
	 * Returns null without importing when there is no book or its local storage fails to load. The
	 * book is then marked as the master sync node and put into initial-load mode before the legacy
	 * file is read. A false result from the legacy load becomes an exception rather than a null
	 * return.
	 */
	public static AccountBookWrapper loadFileIntoNewAccountBook(AccountBookWrapper currentBook, File fileToImport,
	                                                            String docName, SecretKeyCallback secretKeyCallback) throws Exception {
	  if(currentBook==null) {
      return null;
    }
    if(!currentBook.loadLocalStorage(secretKeyCallback)) {
      return null;
    }

    currentBook.setIsMasterSyncNode(true);
    currentBook.getBook().doInitialLoad(true);
    {
      if(!currentBook.loadLegacyFile(fileToImport, new FileOpeningContext(currentBook, secretKeyCallback))) {
        throw new Exception("Unable to load legacy data into new account book");
      }
      return currentBook;
    }
	}
	
	/**
	 * Writes an accounts to an outputstream with the mdnative format.
	 */
	public static void writeAccountsToStream(AccountBookWrapper book, OutputStream out)
	 throws Exception
	{
	  writeAccountsToStream(book, out, FORMAT_MDNATIVE, null);
	}
	
	
	/**
	 * Writes an accounts to an outputstream with the mdnative format.
	 */
	public static void writeAccountsToStream(AccountBookWrapper book, OutputStream out, PelnoviaUI mdUI)
	 throws Exception
	{
	  // Uses the native format with no transaction filter, and isExporting false, so the UI shows
	  // the saving texts rather than the export texts.
	  writeAccountsToStream(book, out, FORMAT_MDNATIVE, null, mdUI, false);
	}
	
	/**
	 * Writes an accounts to an outputstream in the given format,
	 * applying a transaction filter to the data.  Only transactions
	 * that match the filter will be written (the rest will be excluded
	 * from the output).
	 */
	public static void writeAccountsToStream(AccountBookWrapper book, OutputStream out,
	                                         int format, TxnFilter filter)
	 throws Exception
	{
	  writeAccountsToStream(book, out, format, filter, null, false);
	}

  /**
   * Held by the fullest writeAccountsToFile overload for its whole backup, temp-write, rename and
   * autosave-cleanup sequence, so two saves in this process cannot interleave; writeExportFile
   * does not take it.
   */
  private final static Object fileWriteLock = new Object();
	
	/**
	 * Writes an accounts to an outputstream in the given format,
	 * applying a transaction filter to the data.  Only transactions
	 * that match the filter will be written (the rest will be excluded
	 * from the output).
	 */
	public static void writeAccountsToStream(AccountBookWrapper book, OutputStream out,
	                                         int format, TxnFilter filter, PelnoviaUI ui,
	                                         boolean isExporting)
	 throws Exception {
    // Constructing the monitor already pushes the initial saving or exporting text to the UI,
    // before any data is written.
    SaveStatusMonitor statusMonitor = new SaveStatusMonitor(ui, isExporting);

    // A small nonzero fraction, so progress shows as started before the writer reports its own.
    statusMonitor.setPercentComplete(.002f);

    DataWriter writer;

    if(format==FORMAT_XML) {
      writer = new MDXMLDataWriter(out);
    } else {
      writer = new MDV8DataWriter(out);
    }
	  
	  writer.setTxnFilter(filter);

	  writer.writeAccounts(book, statusMonitor);

	  // After the write, the status is set to the done text with 0.0 progress; with no UI, nothing
	  // is reported at all.
	  String lastText;
    if(ui!=null) {
      lastText = isExporting ? ui.getStr("export_done") : ui.getStr("save_done");
    } else {
      lastText = "";
    }
    if(ui!=null) {
      ui.setStatus(lastText, 0.0d);
    }
	}
	
	public static Account readAccountsFromStream(InputStream in, FileOpeningContext fileContext)
	 throws Exception 
	{
    // The null file name is passed on to getPassphrase and to the encrypted V8 reader.
    return readAccountsFromStream(null, in, fileContext);
	}
	
	/**
	 * Reads an account tree from a stream.  Detects the XML, V8, encrypted V8
	 * and older regular or encrypted formats.
	 */
	public static Account readAccountsFromStream(String fileName, InputStream in, FileOpeningContext fileContext) 
	 throws Exception {
    // Stays empty unless the older encrypted header supplies metadata, so unencrypted older files
    // store an empty table as their public meta info.
    StreamTable meta = new StreamTable();

    AccountBookWrapper creatingBook = fileContext.getBook();
    creatingBook.getBook().doInitialLoad(true);

    DataInputStream fin = null;

    String passphrase = null;

    try {
      // The pushback capacity equals the 20-byte lookahead, so every peeked byte can be unread and
      // each reader sees the stream from its first byte.
      PushbackInputStream pin = new PushbackInputStream(in, 20);
      byte[] firstBytes = new byte[20];
      int n=0, r;
      // A single read may return fewer bytes than asked, so this loops until 20 bytes are
      // collected or the stream ends (read returns -1).
      while(n<20 && (r = pin.read(firstBytes, n, firstBytes.length-n))>=0) {
        if (Main.DEBUG) System.err.println("read "+r+"  bytes ahead");
        n+= r;
      }
      pin.unread(firstBytes, 0, n);

      // At least 11 bytes are required; a 10-byte stream is rejected before any format check.
      if (n <= 10) {
        throw new Exception("Data file is too short!");
      }

      if (Main.DEBUG) System.err.println("reading data, first bytes: "+new String(firstBytes, 0, n));

      // Signatures are tried in this order and the first match wins; only if none matches does the
      // older writeUTF header path below run.
      if (MDXMLDataReader.fileStartsWith(firstBytes, n)) {
        MDXMLDataReader xmlReader = new MDXMLDataReader();
        BufferedInputStream bufferedIn = new BufferedInputStream(pin);
        Account rootAccount = xmlReader.readAccounts(fileContext.getBook(), bufferedIn);
        return rootAccount;
      } else if (MDV8DataReader.fileStartsWith(firstBytes, n)) {
        return new MDV8DataReader().readAccounts(fileContext.getBook(), pin);
      } else if (MDV8EncryptedDataReader.fileStartsWith(firstBytes, n)) {
        return new MDV8EncryptedDataReader(fileName, fileContext).readAccounts(fileContext.getBook(), pin);
      }

      fin = new DataInputStream(new BufferedInputStream(pin));

      // Older formats begin with a writeUTF string: either ENC_PELNOVIA_ID followed by a
      // metadata string and an encrypted body, or PELNOVIA_ID followed directly by an int
      // version.
      String fileID = fin.readUTF();
      int version = -1;
      if (fileID.equals(ENC_PELNOVIA_ID)) {
        // read the public metadata
        String metaStr = fin.readUTF();
        meta.readFrom(metaStr);
        if (Main.DEBUG) System.err.println("file metadata: "+meta);
        // The passphrase is requested with the hint from the plain metadata, if any. A null answer
        // ends the read with a null account, which readAccountsFromFile passes back unchanged.
        passphrase = fileContext.getPassphrase(fileName, meta.getStr("hint", null));
        if (passphrase == null) {
          return null;
        }
        // Everything after the metadata string is read through the decryption stream, so the
        // version int and the whole body are decrypted.
        fin = new DataInputStream(KeyUtil.getDecryptionStream(passphrase, fin));
        try {
          // A wrong key can produce bytes that cannot even be read as an int; that failure is
          // reported as error 1004 with the cause text.
          version = fin.readInt();
        }catch(Exception exc) {
          // it is very rare to get here.  this probably happens when a
          // user specifies a passphrase that doesn't match but also
          // can't be checked because there's no check digit saved to 
          // verify against
          throw new MDException(1004, String.valueOf(exc));
        }

        // After decryption, a version outside 4 to 7 is taken as a wrong passphrase (error 1004).
        // An unencrypted file with such a version instead reaches the generic invalid-version
        // exception further down.
        if (version != 4 && version != 5 && version != 6 && version != 7) {
          // there is a high probability that the user entered a wrong passphrase
          throw new MDException(1004);
        }
        creatingBook.setEncryptionKey(passphrase, meta.getStr("hint", null));
      } else if (fileID.equals(PELNOVIA_ID)) {
        // unencrypted data
        version = fin.readInt();
      } else {
        throw new Exception("Invalid data format or file corrupted");
      }

      // Each version branch does the same thing: it reads with that version's reader, then stores
      // the metadata and key. For unencrypted files both the passphrase and the hint are null.
      if (version == 4) {
        MDV4DataReader reader = new MDV4DataReader();
        Account rootAccount = reader.readAccounts(fileContext.getBook(), fin);
        creatingBook.setPublicMetaInfo(meta);
        creatingBook.setEncryptionKey(passphrase, meta.getStr("hint", null));
        return rootAccount;
      } else if (version == 5) {
        // migration version
        MDV5DataReader reader = new MDV5DataReader();
        Account rootAccount = reader.readAccounts(fileContext.getBook(), fin);
        creatingBook.setPublicMetaInfo(meta);
        creatingBook.setEncryptionKey(passphrase, meta.getStr("hint", null));
        return rootAccount;
      } else if(version == 6) {
        MDV6DataReader reader = new MDV6DataReader();
        Account rootAccount = reader.readAccounts(fileContext.getBook(), fin);
        creatingBook.setPublicMetaInfo(meta);
        creatingBook.setEncryptionKey(passphrase, meta.getStr("hint", null));
        return rootAccount;
      } else if (version == 7) {
        MDV7DataReader reader = new MDV7DataReader();
        Account rootAccount = reader.readAccounts(fileContext.getBook(), fin);
        creatingBook.setPublicMetaInfo(meta);
        creatingBook.setEncryptionKey(passphrase, meta.getStr("hint", null));
        return rootAccount;
      }else {
        throw new Exception("Invalid data version number: " + version);
      }
    } finally {
      // The caller's stream is closed on every exit, including the early returns and thrown
      // exceptions, so callers must not reuse it afterwards.
      if (in != null) {
        try {
          in.close();
        } catch (Exception exc) {}
      }
    }
}	

	
	/**
	 * Read a file from disk and create a root account.
	 */
	public static Account readAccountsFromFile(File in, FileOpeningContext fileContext) throws Exception 
	{
	  String fileName = null;
	  try {
	    fileName = in.getName();
      // Overwrites the name set just above, so the full path is what gets passed on as the file
      // name.
      fileName = in.getPath();
	  } catch (Exception ignored) {}
    // No close is needed here because readAccountsFromStream always closes the stream it is given.
    BufferedInputStream fin = new BufferedInputStream(new FileInputStream(in), BUFFER_SIZE);
    Account acct  = readAccountsFromStream(fileName, fin, fileContext);
    // A null account means the passphrase prompt was declined; sorting and balance recalculation
    // run only for a loaded tree.
    if (acct != null) {
      acct.sortAccounts();
      acct.getBook().setRecalcBalances(true);
    }
    return acct;
	}

	/** checks to see if the encryption passphrase is ok to save. */
	public static final boolean checkEncryptionOK(AccountBookWrapper book) {
		String encKeyStr = book.getEncryptionKey();
		if(encKeyStr == null) return true;
		byte[] encKey = KeyUtil.getPassphraseFromString(encKeyStr);

		String cryptoLevel = book.getEncryptionLevel();
		if(encKey==null) {
		  return true;
		}
		try {
			// just test writing a little data ... 
			DataOutputStream testOut = new DataOutputStream(new ByteArrayOutputStream());
			testOut.writeUTF(ENC_PELNOVIA_ID);
			testOut.writeUTF(book.getPublicMetaInfo().writeToString());

			if (cryptoLevel.equals("3des"))
				testOut = new DataOutputStream(KeyUtil.getHarderEncryptionStream(encKey, testOut));
			else if (cryptoLevel.equals("aes128"))
				testOut =  new DataOutputStream(KeyUtil.getAES128EncryptionStream(encKey, testOut));
			else
				testOut = new DataOutputStream(KeyUtil.getEncryptionStream(encKey, testOut));

			testOut.writeUTF(book.getPublicMetaInfo().writeToString());
			testOut.close();
			return true;
		} catch (Exception exc) {
			if (Main.DEBUG) {
			System.err
					.println("Error testing encryption: " + exc);
			exc.printStackTrace(System.err);
			}
			return false;
		}
	}

	

  /**
   * Sorts in place so the oldest lastModified comes first. Afterwards every adjacent pair is
   * checked, and an out-of-order pair is only printed to stderr, not thrown. An empty array makes
   * quicksort see first 0 and last -1, so it does nothing.
   */
  public static final void sortByDateModified(File[] files) {
    quicksortAscending(files, 0, files.length-1);
    validateSort(files);
  }

  private static void validateSort(File[] files) {
    if (files.length <= 0) return;
    for (int i=1; i<files.length; i++) {
      if (files[i-1].lastModified() > files[i].lastModified()) {
        System.err.println("Error: "+(Object)files[i-1]+" is supposed to be after "+(Object)files[i]);
      }
    }
  }

	/**
	 * Recurses on [first, p] and [p+1, last], where p comes from the partition; a side with fewer
	 * than two elements is skipped.
	 */
	private static void quicksortAscending(File[] files, int first, int last) { 
		// Ranges of one element are not partitioned.
		if (first < last) { 
			int p = partitionAscending(files, first, last);
			if (first < p) 
				quicksortAscending(files, first, p);
			if (p+1 < last) 
				quicksortAscending(files, p+1, last);
		}
	}

	/**
	 * A Hoare-style partition with the middle element as pivot. Example with times [3,1,2]: the
	 * pivot is 1, last moves to 1, elements 0 and 1 swap to give [1,3,2], and 0 is returned. The
	 * range [1,2] then gets pivot 3, swaps to [1,2,3] and returns 1, which ends the recursion.
	 */
	private static final int partitionAscending(File[] a, int first, int last) { 
		File pivot = a[(last+first)/2];
		File temp;
		while (first < last) {
			while (pivot.lastModified() < a[last].lastModified()) last = last - 1;
			while (pivot.lastModified() > a[first].lastModified()) first = first + 1;
			if (first < last) {
				temp = a[first];
				a[first] = a[last];
				a[last] = temp;
				first = first + 1; 
				last = last - 1;
			}
		}
		// An element where the scans met after a swap is still unchecked; if newer, it goes right.
		if (first == last && pivot.lastModified() < a[last].lastModified()) last = last - 1;
		// Elements up to this index are the left side and the rest the right side for the next
		// recursion.
		return last;
	}
	
	public static void writeAccountsToFile(AccountBookWrapper account, File f, int format, 
                                         UserPreferences prefs) throws Exception {
    writeAccountsToFile(account, f, format, prefs, null);
  }
	
	public static void writeAccountsToFile(AccountBookWrapper account, File f, int format,
	                                      UserPreferences prefs, 
	                                      TxnFilter filter) throws Exception {
	  writeAccountsToFile(account, f, format, prefs, filter, null);
	}
	
	/**
	 * Writes straight to the target with export status texts. It makes no backup, uses no
	 * temporary file and does not take fileWriteLock.
	 */
	public static void writeExportFile(AccountBookWrapper account, File f, int format, 
	                                    UserPreferences prefs, 
	                                    TxnFilter filter, PelnoviaUI ui) throws Exception {
	  BufferedOutputStream out = null;
	  out = new BufferedOutputStream(new FileOutputStream(f));
	  writeAccountsToStream(account, out, format, filter, ui, true);
	}

	public static void writeAccountsToFile(AccountBookWrapper account, File f, int format, 
	                                      UserPreferences prefs, 
	                                      TxnFilter filter,
	                                      PelnoviaUI ui) throws Exception {

	  synchronized (fileWriteLock) {
      try {
        // A failed backup is reported but does not stop the save; with a null UI, the resulting
        // exception is swallowed by the Throwable catch.
        backupFileIfNecessary(f, prefs);
      } catch (Exception exc) {
        try {
          ui.showErrorMessage("Error making backup: "+exc);
        } catch (Throwable ignored){}
      }

      // The temp file sits next to the target with an underscore prefix (for "book.md" it is
      // "_book.md"), so the existing file stays intact until the new data is completely written.
      File tmpFile = new File(f.getParent(), "_"+f.getName());
      BufferedOutputStream out = null;
      out = new BufferedOutputStream(new FileOutputStream(tmpFile));

      writeAccountsToStream(account, out, format, filter, ui, false);
      out.close();

      // If the rename fails, the bytes are copied over the target and the temp file is removed.
      if (!tmpFile.renameTo(f)) {
        copyFile(tmpFile, f);
        tmpFile.delete();
      }
      // Dirty flags are cleared only after the data has reached the target file.
      account.resetDirtyFlags();

      // The autosave copy is superseded by this save, so it is deleted.
      File autoSaveFile = FileUtils.getAutoSaveFile(f);
      if (autoSaveFile.exists()) {
        autoSaveFile.delete();
      }
    }

	}	
	
	public static File getAutoSaveFile(File dataFile) {
	 // The data file name plus "^", e.g. "root.mdinternal" gives "checkpt/root.mdinternal^" beside
	 // it, any other file gives a sibling.
	 return new File(getBackupDir(dataFile), dataFile.getName()+"^");
	}

  /**
   * Shared static formatter that supplies the date part of backup archive names.
   */
  private static CustomDateFormat backupDateFormat = new CustomDateFormat("yyyy-mm-dd");


	/**
	 * Distinct from the public preference-based getBackupDir: this one only resolves where the
	 * autosave file lives.
	 */
	private static File getBackupDir(File dataFile) {
    File parentDir = dataFile.getParentFile();
    if (dataFile.getName().equals("root.mdinternal")) {
      parentDir = new File(parentDir, "checkpt");
    }
    return parentDir;
	}


	public static File getBackupDir(UserPreferences prefs) {
	  // The default directory is used when the location was not selected or when the stored
	  // location is blank.
	  if(!prefs.getBoolSetting("backup.location_selected", true)) {
      return getDefaultBackupDir();
    }
    String backupLocation = prefs.getSetting("backup.location", "");
    if (StringUtils.isBlank(backupLocation)) {
      backupLocation = getDefaultBackupDir().getAbsolutePath();
    }
		return new File(backupLocation);
	}

  public static File getDefaultBackupDir() {
  	return new File(Common.getArchiveDirectory().getAbsolutePath()+ File.separator + "backups");        	
  }

	/**
	 * Returns null only for "no_backup"; every other type, including the default "every_x_days",
	 * yields a file here without checking any interval. The book name is everything before the
	 * first dot, so the file name must contain a dot.
	 */
	private static File getBackupFile(File fromFile, UserPreferences prefs) {
    String backupType = prefs.getSetting("backup.backup_type", "every_x_days");
    if (backupType.equals("no_backup")) {
      return null;
    }

    Calendar cal = Calendar.getInstance();
    String bookName = fromFile.getName().substring(0, fromFile.getName().indexOf("."));

    String fileName = bookName + "." + backupDateFormat.format(cal.getTime()) + ".moneydancearchive";

    File backupDir = getBackupDir(prefs);
    try {
      if (!backupDir.exists()) {
        backupDir.mkdirs();
      }
    } catch (Exception exc) {
      System.err.println("Error creating backup directory.");
      return null;
    }

    File backupFile = new File(backupDir, fileName);
  	return backupFile;
	}

	/**
	 * Lists the backup directory for archives whose names start with the book name and a dot,
	 * ignoring case, and sorts them oldest first. It deletes the oldest ones beyond
	 * "backup.destroy_number" (default 5); a count of zero or less keeps all of them. Example: 8
	 * matches with a limit of 5 delete the 3 oldest. Errors are printed, never thrown.
	 */
	private static void destroyOldBackups(File accountFile, UserPreferences prefs) {
  	try {
  		File backupLocation = getBackupDir(prefs);
      String[] allFiles = backupLocation.list();
    	ArrayList backups = new ArrayList();
    	String bookName = accountFile.getName().substring(0, accountFile.getName().indexOf("."));
    	for (int count=0; allFiles!=null && count < allFiles.length; count++) {
    	  // Matching is a case-insensitive prefix on the book name and the dot before the date.
    	  if (allFiles[count].toUpperCase().startsWith(bookName.toUpperCase()+".") &&
          allFiles[count].endsWith(".moneydancearchive"))
    	  {
    	    backups.add(new File(backupLocation, allFiles[count]));
    	  }
      }

      int maxSizeInt = prefs.getIntSetting("backup.destroy_number", 5);

      // oldest backups first
  		Collections.sort(backups, new Comparator() {
  		  // Compares modification times explicitly instead of subtracting longs; a failing lookup
  		  // counts the two files as equal.
  		  public int compare(Object o1, Object o2) {
  		    try {
  		      long f1mod = ((File)o1).lastModified();
  		      long f2mod = ((File)o2).lastModified();
  		      if(f1mod < f2mod) return -1;
  		      else if(f1mod > f2mod) return 1;
  		      else return 0;
  		    }catch(Throwable t) {return 0;}
  		  };

        public boolean equals(Object o1, Object o2) {
          return o1.equals(o2);
        };
  		});
  		if (maxSizeInt <= 0 || maxSizeInt >= backups.size()) {
  		  return;
  		}

      int numExtra = backups.size() - maxSizeInt;
      for(int i=0; i<numExtra; i++) {
        ((File)backups.get(i)).delete();
      }
		
		} catch (Throwable t) {t.printStackTrace(System.err);
      System.err.println("Backup error: "+t); }
	
	}


	/**
	 * Overwrites destFile with srcFile's bytes in BUFFER_SIZE chunks until read returns -1; the
	 * second close of the input in finally is ignored.
	 */
	public static void copyFile(File srcFile, File destFile)
	 throws Exception {

		FileInputStream fin = null;
    try {
  		fin = new FileInputStream(srcFile);
  		byte[] buf = new byte[BUFFER_SIZE];
  		FileOutputStream fout = new FileOutputStream(destFile);
  		int r;
  		while( (r=fin.read(buf))>=0 ) fout.write(buf, 0, r);
  		fout.close();
  		fin.close();
    }finally {
      try {fin.close();} catch (Throwable exc) {}
    }
	}


  /**
   * Hands dataFile to IOUtils.zipRecursively inside a new zip at backupFile. Failures are printed
   * and rethrown, and the zip stream is closed in every case.
   */
  public static void archiveFile(File dataFile, File backupFile)
   throws Exception
  {
    System.err.println("saving automatic backup file: "+backupFile.getAbsolutePath());
    ZipOutputStream zipOut = null;
    try {
      zipOut = new ZipOutputStream(new FileOutputStream(backupFile));
      IOUtils.zipRecursively(zipOut, dataFile, null);
      zipOut.close();
    } catch (Exception exc) {
      exc.printStackTrace(System.err);
      throw exc;
    } finally {
      if (zipOut != null) try { zipOut.close(); } catch (Exception e2) { }
    }
  }

 	/**
 	 * Does nothing when the data file does not exist or backups are turned off. It refuses when
 	 * the backup path equals the data path, with canonical paths compared ignoring case, so the
 	 * archive can never overwrite its source. Otherwise it archives and then prunes old backups.
 	 */
 	public static void backupFileIfNecessary(File dataFile, UserPreferences prefs)
 	 throws Exception
 	{
    if(!dataFile.exists()) {
      return;
    }

	  File backupFile = getBackupFile(dataFile, prefs);
	  if (backupFile == null) { return; }
	  if (backupFile.equals(dataFile) || 
	   backupFile.getCanonicalPath().equalsIgnoreCase(dataFile.getCanonicalPath()))
    {
	    throw new Exception("Data file and backup file are the same: "+
        backupFile.getCanonicalPath());
    }

    System.err.println("backing up file...");
    archiveFile(dataFile, backupFile);
    System.err.println("finished backing up file; now to remove expired backups...");

    destroyOldBackups(dataFile, prefs);
    System.err.println("completed removal of expired backups");

  }
	
	/**
	 * Forwards every text or progress change straight to the UI status line, does nothing without
	 * a UI, and never reports cancellation.
	 */
	private static class SaveStatusMonitor implements StatusMonitor {

    private final PelnoviaUI _mdUI;

    private String _text;
    /**
     * Starting value, shown by the constructor's first update before setPercentComplete is called.
     */
    private double _percent = .001d;

    SaveStatusMonitor(PelnoviaUI mdUI, boolean isExporting) {
      _mdUI = mdUI;
      if(isExporting) {
        _text = mdUI!=null ? mdUI.getStr("exporting_file") : "";
      } else {
        _text = mdUI!=null ? mdUI.getStr("saving_file") : "";
      }
      update();
    }

    public void setPercentComplete(float percentComplete) {
      _percent = percentComplete;
      update();
    }

    public void setStatus(String descriptiveText) {
      _text = descriptiveText;
      update();
    }

    public boolean isCanceled() {
      return false;
    }

    private void update() {
      if(_mdUI!=null) {
        _mdUI.setStatus(_text, _percent);
      }
    }

  }

  public static final void main(String[] argv) throws Exception {

    // Expects a file path and a passphrase. The decrypted body is written behind a plain
    // PELNOVIA_ID header to decrypted.md in the working directory.
    String file = argv[0];
    String password = argv[1];

    DataInputStream fin = new DataInputStream(new FileInputStream(file));
    // The leading header string is skipped without checking it; the next string is the plain
    // metadata.
    fin.readUTF();
    StreamTable meta = new StreamTable();
    meta.readFrom(fin.readUTF());
    System.err.println("file metadata: "+meta);

    fin = new DataInputStream(KeyUtil.getDecryptionStream(password, fin));

    DataOutputStream fout = new DataOutputStream(new FileOutputStream("decrypted.md"));
    fout.writeUTF(PELNOVIA_ID);
    byte[] buf = new byte[10000];
    int r;
    while( (r=fin.read(buf))>=0 ) fout.write(buf, 0, r);
    fout.close();
  }

	/**
	 * returns true if these two byte arrays match upto a certain length
	 */
	public static final boolean byteArraysMatch(byte[] b1, byte[] b2, int upToLength) {
		if(b1==null && b2==null) return true;
		if(b1==null || b2==null) return false;
		if(Math.min(b1.length, upToLength)!=Math.min(b2.length, upToLength)) return false;
		for(int i=Math.min(upToLength, Math.min(b1.length, b2.length))-1; i>=0; i--) {
			if(b1[i] != b2[i]) return false;
		}
		return true;
	}

  /**
   * Uses the larger of the last build numbers stored in local storage and in the root account.
   * Below the threshold, and only when the root's "netsync.dropbox_enabled" flag is set, it copies
   * root "netsync." and "ext.netsync." parameters into local storage.
   */
  public static void performValidityChecks(AccountBookWrapper wrapper) {
    int lastBuildNum = wrapper.getBook().getLocalStorage().getInt("internal.last_build_num", 0);
    lastBuildNum = Math.max(lastBuildNum,
                            wrapper.getBook().getRootAccount().getIntParameter("internal.last_build_num", 0));
    if(lastBuildNum < 1594) {
      final Account root = wrapper.getBook().getRootAccount();
      final LocalStorage storage = wrapper.getBook().getLocalStorage();
      boolean newSyncingEnabled = !storage.getStr("netsync.sync_type", "none").equals("none");
      final boolean oldSyncingEnabled = root.getBooleanParameter("netsync.dropbox_enabled", false);
    	if(oldSyncingEnabled) {
    		// New sync is on when local "netsync.sync_type" is anything but "none". Keys missing
    		// locally are copied, and clashes are stored under "migrated." plus the key, so
    		// existing local values win.
    		if(newSyncingEnabled) {
    			// conflicting settings, preserve both: keep existing local settings and store old ones under a migrated key
				for(String setting : root.getParameterKeys()) {
					String rootVal = root.getParameter(setting, null);
					if(rootVal == null) {
						continue;
					}
					if(setting.startsWith("netsync.") || setting.startsWith("ext.netsync.")) {
						if(!storage.containsKey(setting)) {
							storage.put(setting, rootVal);
						}else {
							storage.put("migrated."+setting, rootVal);
						}
					}
				}    			
    		}else {
    			// replace the new with the old, complete migration
				for(String setting : root.getParameterKeys()) {
					String rootVal = root.getParameter(setting, null);
					if(rootVal == null) {
						continue;
					}
					// Root values overwrite local ones, and a replaced value that differs is kept.
					// Example: local "netsync.x"=a and root b give "netsync.x"=b and
					// "migrated_overwritten.netsync.x"=a.
					if(setting.startsWith("netsync.") || setting.startsWith("ext.netsync.")) {
						String oldVal = storage.getStr(setting, null);
						storage.put(setting, rootVal);
						if(!(oldVal==null || oldVal.equals(rootVal))) {
							// overwrote an existing one
							storage.put("migrated_overwritten."+setting, oldVal);
						}
					}
				}
				// Set after the loop, so it overrides any "netsync.sync_type" copied from the root
				// parameters.
				storage.put("netsync.sync_type", "best_dropbox");
    		}
    	}
    }
  }


}
