/*
 * Loads and saves account books and manages their backups. Reading peeks at the first 20 bytes of
 * a stream to choose a reader: XML, V8, encrypted V8, or else an older header written with
 * writeUTF, plain or encrypted, followed by a version int from 4 to 7. Writing picks an XML or V8
 * writer and reports progress through SaveStatusMonitor. writeAccountsToFile runs each save under
 * one lock: it archives the existing file into a zip backup, writes an underscore-prefixed
 * temporary file, then moves it over the target. Helpers also sort files by modification time,
 * test a book's encryption settings and compare byte array prefixes.
 */
package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.TxnFilter;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamTable;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.MDException;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.StatusMonitor;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.PelnoviaUI;
import com.pelnovia.security.KeyUtil;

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
 * This class serves as a container for methods we use to load and save data
 */

public class FileUtils {

  /**
   * the magic string we place at the beginning of our data files to identify them authoratively 
   */
  public static final String PELNOVIA_ID="PelnoVia DaTaStReAm";
  
  /**
   * if we encrypt the data, this is the way the data file begins
   */
  public static final String ENC_PELNOVIA_ID="PelnoVia EnCrYpTeD DaTaStReAm";
  
  /**
   * Format codes for writeAccountsToStream; any value other than FORMAT_XML is written by the
   * native V8 writer.
   */
  public static final int FORMAT_MDNATIVE = 0;
  public static final int FORMAT_XML = 1;
  
  /**
   * A 256 KB buffer, used both for reading data files and for copyFile.
   */
  private static final int BUFFER_SIZE = 1024*256;

  /**
   * main write method to write out the accounts to a stream
   * @param book
   * @param os
   * @throws Exception
   */
  public static void writeAccountsToStream(AccountBookWrapper book, OutputStream os) throws Exception { writeAccountsToStream(book, os, FORMAT_MDNATIVE, null); }
  /**
   * Uses the native format with no filter and reports save progress, not export progress, to mdui.
   */
  public static void writeAccountsToStream( AccountBookWrapper book, OutputStream os, PelnoviaUI mdui) throws Exception { writeAccountsToStream (book, os, FORMAT_MDNATIVE, null, mdui, false); }
  
  public static void writeAccountsToStream(AccountBookWrapper book, OutputStream os, int format, TxnFilter filter) throws Exception {
    writeAccountsToStream(book, os, format, filter, null, false);
  }
  /**
   * Held for the whole of writeAccountsToFile, so two saves cannot interleave their backup,
   * temp-file and rename steps.
   */
  private static final Object fileWriteLock = new Object();
  /**
   * The writer reports progress to the monitor. When mdui is present, the status is then reset to
   * a done message at 0 percent. The stream is not closed here; the caller closes it.
   */
  public static void writeAccountsToStream(AccountBookWrapper book, OutputStream os, int format, TxnFilter filter, PelnoviaUI mdui, boolean exporting) throws Exception {
    SaveStatusMonitor statusMonitor = new SaveStatusMonitor(mdui, exporting);
    // A small non-zero value so the status line shows that writing has started.
    statusMonitor.setPercentComplete((float ) .002);
    DataWriter dw;
    if(format == FORMAT_XML) {
      dw = new MDXMLDataWriter(os);
    } else { // FORMAT_MDNATIVE
      dw = new MDV8DataWriter(os);
    }
    dw.setTxnFilter(filter);
    dw.writeAccounts(book, statusMonitor);
    String lastText = "";
    if(mdui != null) {
      lastText = exporting? mdui.getStr("export_done") : mdui.getStr("save_done");
    } 
    if(mdui != null) mdui.setStatus(lastText, 0);
  }

	/**
	 * Forwards writer progress and text to the UI status line; with a null UI, every update is
	 * dropped.
	 */
	private static class SaveStatusMonitor implements StatusMonitor {
		private final PelnoviaUI _mdUI;
		private String _text;
		/**
		 * Shown until the first progress report; the constructor pushes it out at once through
		 * update.
		 */
		private double _percent = 0.001;
		SaveStatusMonitor( PelnoviaUI mdUI, boolean isExporting )
		{
			_mdUI = mdUI;
			if( isExporting )
			_text = mdUI != null ? mdUI.getStr( "exporting_file" ) : "";
			else
			_text = mdUI != null ? mdUI.getStr( "saving_file" ) : "";
			
			update();
		}
		public void setPercentComplete( float percentComplete )
		{
			_percent = percentComplete;
			update();
		}
		public void setStatus( String descriptiveText )
		{
			_text = descriptiveText;
			update();
		}      
		private void update()
		{
			if( _mdUI != null ) _mdUI.setStatus( _text, _percent );
		}
	}

  /**
   * main method to read our account data in from a stream
   * @param in
   * @param context
   * @throws Exception
   */
  public static Account readAccountsFromStream(InputStream in, FileOpeningContext context) throws Exception {
    // With no filename, the encrypted readers and the passphrase prompt receive null.
    return readAccountsFromStream(null, in, context);
  }
  
  /**
   * Returns null if the context supplies no passphrase for an encrypted older file. For older
   * formats, the public metadata and the key are stored on the book; for plain files these are an
   * empty table and a null passphrase. The input stream is closed in the finally block whether
   * reading succeeds or fails.
   */
  public static Account readAccountsFromStream(String filename, InputStream in, FileOpeningContext context) throws Exception {
    StreamTable metaInfo = new StreamTable();
    AccountBookWrapper book = context.getBook();
    String passPhrase= null;
    try {
      // The pushback capacity of 20 equals bytesBuf's size, so every sniffed byte can be unread.
      PushbackInputStream fin = new PushbackInputStream(in, 20);
      byte[] bytesBuf = new byte[20];
      
      int totalRead = 0;
      int r=0;
      // Loops because one read may return fewer bytes than asked; it stops at 20 bytes or when
      // read returns -1 at end of stream.
      for(; totalRead<bytesBuf.length && (r=fin.read(bytesBuf, totalRead, bytesBuf.length-totalRead))>=0; totalRead += r) {
        if(Main.DEBUG) System.err.println("read "+r+"  bytes ahead");
      }
      // Puts the sniffed bytes back so each reader, and readUTF below, starts at byte zero.
      fin.unread(bytesBuf,0,totalRead);
      
      // Ten bytes or fewer cannot hold a recognized header; an empty file gives totalRead 0 and
      // fails here.
      if(totalRead<=10) throw new Exception("Data file is too short!");
      
      if(Main.DEBUG) System.err.println("reading data, first bytes: "+new String(bytesBuf, 0, totalRead));
      
      // The prefix checks run in this order, and the first match wins.
      if(MDXMLDataReader.fileStartsWith(bytesBuf, totalRead)) {
        return new MDXMLDataReader().readAccounts(context.getBook(), new BufferedInputStream(fin));
      } else if(MDV8DataReader.fileStartsWith(bytesBuf, totalRead)) {
        return new MDV8DataReader().readAccounts(context.getBook(), fin);
      } else if(MDV8EncryptedDataReader.fileStartsWith(bytesBuf, totalRead)) {
        return new MDV8EncryptedDataReader(filename, context).readAccounts(context.getBook(), fin);
      }
      
      // Older files start with a writeUTF string (two-byte length, then the text), which must
      // equal PELNOVIA_ID or ENC_PELNOVIA_ID.
      DataInputStream fin2 = new DataInputStream(new BufferedInputStream(fin));
      String fileID = fin2.readUTF();
      
      // -1 means no version has been read yet; only the two header branches below set it.
      int versionNumber = -1;
      
      if(fileID.equals(ENC_PELNOVIA_ID)) {
        // Encrypted older files keep a metadata string in clear text before the ciphertext. Its
        // "hint" entry is passed to the passphrase prompt.
        String metaString = fin2.readUTF();
        metaInfo.readFrom(metaString);
        if(Main.DEBUG) System.err.println("file metadata: "+metaInfo);

        passPhrase = context.getPassphrase(filename, metaInfo.getStr("hint", null));
        if(passPhrase==null) {
          // Without a passphrase, nothing is decrypted and the caller gets null instead of an
          // account.
          return null;
        }
        // Everything after the metadata is read through the decryption stream, starting with the
        // version int.
        fin2 = new DataInputStream(KeyUtil.getDecryptionStream(passPhrase, fin2));
        try {
          versionNumber = fin2.readInt();
        } catch(Exception e) {
          // Any failure reading the first decrypted int is reported as error 1004.
          throw new MDException(1004, String.valueOf(e));
        }
       
        // After decryption, only versions 4 to 7 are accepted; any other value raises error 1004
        // before a reader is chosen.
        if (versionNumber == 4 || versionNumber == 5 || versionNumber == 6 || versionNumber==7) {
          // encrypted formats
          // right version number; this one is good
          book.setEncryptionKey(passPhrase, metaInfo.getStr("hint", null));
        } else {
          throw new MDException(1004);
          
        }
        
      } else if(fileID.equals(PELNOVIA_ID)) {
        // Plain older files go straight to the version int; passPhrase stays null and metaInfo
        // stays empty.
        versionNumber = fin2.readInt();
      } else{
        throw new Exception("Invalid data format or file corrupted");
      }
      
      // Each version branch reads the accounts first, then stores the metadata and key on the
      // book.
      if (versionNumber == 4) {
        Account account=new MDV4DataReader().readAccounts(context.getBook(), fin2);
        book.setPublicMetaInfo(metaInfo);
        book.setEncryptionKey(passPhrase, metaInfo.getStr("hint", null));
        
        return account;
        
      } else if (versionNumber == 5) {
        Account account = new MDV5DataReader().readAccounts(context.getBook(), fin2);
        book.setPublicMetaInfo(metaInfo);
        book.setEncryptionKey(passPhrase, metaInfo.getStr("hint", null));
        
        return account;
        
      } else if (versionNumber == 6) {
        
        Account account=new MDV6DataReader().readAccounts(context.getBook(), fin2);
        book.setPublicMetaInfo(metaInfo);
        book.setEncryptionKey(passPhrase, metaInfo.getStr("hint", null));
        
        return account;
      } else if (versionNumber == 7) {
        
        Account account = new MDV7DataReader().readAccounts(context.getBook(), fin2);
        book.setPublicMetaInfo(metaInfo);
        book.setEncryptionKey(passPhrase, metaInfo.getStr("hint", null));
        
        return account;
      } else {
        throw new Exception("Invalid data version number: "+versionNumber);
      }
    } finally {
      // Closing here closes the caller's stream even on error; any failure while closing is
      // ignored.
      if (in != null) try { in.close(); } catch (Exception e2) { }
    }
  }

  /**
   * read in accounts from file
   * @param accountFile
   * @param context
   * @return
   * @throws Exception
   */
  public static Account readAccountsFromFile(File accountFile, FileOpeningContext context) throws Exception {
    String filename = null;
    try {
      filename = accountFile.getName();
      // The full path replaces the bare name, so the readers and the passphrase prompt see the
      // path. If both calls fail, filename stays null.
      filename = accountFile.getPath();
    } catch(Exception e) {
    }
    // readAccountsFromStream closes this stream.
    BufferedInputStream fin = new BufferedInputStream(new FileInputStream(accountFile), BUFFER_SIZE);
    Account acct = readAccountsFromStream(filename, fin, context);
    // A null result means no passphrase was given. Otherwise the accounts are sorted and balances
    // are flagged for recalculation.
    if(acct!=null) {
      acct.sortAccounts();
      acct.getBook().setRecalcBalances(true);
    }
    return acct;
  }
  
  /**
   * check if the encyption settings are ok
   * @param book
   */
  public static final boolean checkEncryptionOK(AccountBookWrapper book) {
    // Returns true when the book has no key, or when its key string yields no passphrase.
    // Otherwise it returns true only if a test write through the matching cipher stream succeeds.
    String encKeyStr = book.getEncryptionKey();
    if(encKeyStr == null)
      return true; // unencrypted files are all ok
    byte[] encKey = KeyUtil.getPassphraseFromString(encKeyStr);
    String cryptoLevel = book.getEncryptionLevel();
    if(encKey == null) {
      return true;
    }

    /*
      try to encrypt the test message.  This way we'll know if the encryption key
      that was specified works with our implementation
    */
    try {
      DataOutputStream dout = new DataOutputStream(new ByteArrayOutputStream());
      dout.writeUTF(ENC_PELNOVIA_ID);
      dout.writeUTF(book.getPublicMetaInfo().writeToString());
      // "3des" and "aes128" select specific streams, and every other level uses the default. A
      // null level throws inside the try, so the method returns false.
      if(cryptoLevel.equals("3des")) {
        dout = new DataOutputStream(KeyUtil.getHarderEncryptionStream(encKey, dout));
      } else if(cryptoLevel.equals("aes128")) {
        dout = new DataOutputStream(KeyUtil.getAES128EncryptionStream(encKey, dout));
      } else {
        // any other level uses the default encryption stream
        dout = new DataOutputStream(KeyUtil.getEncryptionStream(encKey, dout));
      }
      // Writing through the cipher and closing makes the cipher run, so problems with the key show
      // up as exceptions caught below.
      dout.writeUTF(book.getPublicMetaInfo().writeToString());
      dout.close();
      return true;
    } catch(Exception e) {
      if(Main.DEBUG) {
        System.err.println("Error testing encryption: "+e);
        e.printStackTrace(System.err);
      }
      // Any failure while building or using the stream means the settings are reported as
      // unusable.
      return false;
    }
  }
  
  /**
   * Sorts in place, oldest first by lastModified, then prints any out-of-order neighbours to
   * stderr. For an empty array r is -1, so no partitioning happens.
   */
  public static final void sortByDateModified(File[] files) {
  	quicksortAscending(files,0,files.length-1);
  	validateSort(files);
  }
  
  /**
   * Only reports problems; it neither reorders nor throws.
   */
  private static void validateSort(File[] files) {
  	if (files.length<=0) return;
  	for (int i=1; i<files.length; i++) {
  		if (files[i-1].lastModified()>files[i].lastModified()) {
  			System.err.println("Error: "+files[i-1]+" is supposed to be after "+files[i]);
  		}
  	}
  }
 
  /**
   * A quicksort over the inclusive range l..r; the left part includes the split index s returned
   * by the partition.
   */
  private static void quicksortAscending(File[] files, int l, int r) {
  	// Ranges of one element are not partitioned; validateSort reports any range left unordered.
  	if (l<r) {
  		int s = partitionAscending(files,l,r); // determine pivot
  		if (l<s) quicksortAscending(files,l,s); // sort left of pivot
  		if (s+1<r) quicksortAscending(files,s+1,r); // sort right of pivot
  	}
  }
  
  private static final int partitionAscending(File[] files, int l, int r) {
  	// The middle element is the pivot; for example, l=0 and r=5 give s=2.
  	int s = (l+r)/2;
  	File pivot = files[s];
  	// Scans inward from both ends and swaps a left element no older than the pivot with a right
  	// element no newer.
  	while (l<r) {
  		while (pivot.lastModified()<files[r].lastModified()) r--;
  		while (pivot.lastModified()>files[l].lastModified()) l++;
  		if (l<r) { // swap in smaller values
  			File t = files[l];
  			files[l] = files[r];
  			files[r] = t;
  			// After a swap, both indices move past the swapped pair.
  			l++;
  			r--;
  		}
  	}
  	// An element where the scans met after a swap is still unchecked; if newer, it goes right.
  	if (l==r && pivot.lastModified()<files[r].lastModified()) r--;
  	// r is the last index of the left part.
  	return r;
  }
  
  /**
   * save an account book out to a file
   * @param account the account book to save
   * @param file the file to save it to
   * @param format the format, like FORMAT_XML or FORMAT_MDNATIVE for our format
   * @throws Exception
   */
  public static void writeAccountsToFile(AccountBookWrapper account, File file, int format, UserPreferences prefs) throws Exception {
    // Saves with no transaction filter and no UI.
    writeAccountsToFile(account, file, format, prefs, null);
  }
  
  public static void writeAccountsToFile(AccountBookWrapper account, File file, int format, UserPreferences prefs, TxnFilter filter) throws Exception {
    writeAccountsToFile(account, file, format, prefs, filter, null);
  }
  
  /**
   * Unlike writeAccountsToFile, this writes straight to the target with no backup, temp file or
   * lock, and reports progress as exporting.
   */
  public static void writeExportFile(AccountBookWrapper account, File file, int format, UserPreferences prefs, TxnFilter filter, PelnoviaUI mdui) throws Exception {
    BufferedOutputStream out = null;
    out = new BufferedOutputStream(new FileOutputStream(file));
    writeAccountsToStream(account, out, format, filter, mdui, true);
    out.close();
  }

  /**
   * The existing file is backed up first; then a temp file is written and moved over the target,
   * so a failed write leaves the previous data file in place. After success, dirty flags are
   * cleared and any autosave copy is deleted.
   */
  public static void writeAccountsToFile(AccountBookWrapper account, File file, int format, UserPreferences prefs, TxnFilter filter, PelnoviaUI mdui) throws Exception {
    synchronized(fileWriteLock) {
      try {
        // A failed backup is shown to the user but never stops the save; errors while showing the
        // message, such as a null mdui, are swallowed.
        backupFileIfNecessary(file, prefs);
      } catch(Exception e) {
        try {
          mdui.showErrorMessage("Error making backup: "+e);
        } catch(Throwable ex) {
        }
      }
      File tmpFile;
      BufferedOutputStream out = null;
      // The temp file sits beside the target; for example, data.md becomes _data.md in the same
      // directory.
      tmpFile = new File(file.getParent(), "_"+file.getName());
      out = new BufferedOutputStream(new FileOutputStream(tmpFile));
      writeAccountsToStream(account, out, format, filter, mdui, false);
      out.close();
      //  rename the _datafile to datafile
      if(!tmpFile.renameTo( file )) {
        copyFile( tmpFile, file );
        tmpFile.delete();
      }
      // Cleared only once the data is on disk.
      account.resetDirtyFlags();
      File autoSaveFile = getAutoSaveFile(file);
      if(autoSaveFile.exists()) {
        autoSaveFile.delete();
      }
    }
  }
  
  public static File getAutoSaveFile(File file) {
    // The autosave copy is the file's name plus "^", in the directory chosen by getBackupDir.
    return new File(getBackupDir(file), file.getName()+"^");
  }
  
  /**
   * Formats the date part of the archive names built in getBackupFile.
   */
  private static CustomDateFormat backupDateFormat = new CustomDateFormat("yyyy-mm-dd");
  
  /**
   * A file named root.mdinternal keeps its autosave in a sibling "checkpt" directory; any other
   * file uses its own directory.
   */
  private static File getBackupDir(File dataFile) {
    File parentDir = dataFile.getParentFile();
    if(dataFile.getName().equals("root.mdinternal")) {
      return new File(parentDir, "checkpt");
    }
    return parentDir;
  }
  
  /**
   * If backup.location_selected is false, or if backup.location is empty, the default backups
   * folder is used.
   */
  private static File getBackupDir(UserPreferences prefs) {
    if(!prefs.getBoolSetting("backup.location_selected", true)) {
      return getDefaultBackupDir();
    } else {
      String backupLocation = prefs.getSetting("backup.location", "");
      if(backupLocation.equals("")) {
        backupLocation = getDefaultBackupDir().getAbsolutePath();
      }
      return new File(backupLocation);
    }
  }
  
  public static File getDefaultBackupDir() {
    return new File(Common.getArchiveDirectory().getAbsolutePath()+File.separator+"backups");
  }
  
  
  /**
   * Returns null for the type "no_backup" or if creating the directory throws. Otherwise it
   * returns a path named by book and current date, which backupFileIfNecessary creates only when
   * the file does not exist yet.
   */
  private static File getBackupFile(File fromFile, UserPreferences prefs) {
    String backupType = prefs.getSetting("backup.backup_type", "every_x_days");
    if(backupType.equals("no_backup")) {
      // no backups
      return null;
    }
    // type for everyXDays
    Calendar cal = Calendar.getInstance();
    // The book name is the text before the first dot. A name with no dot makes indexOf return -1,
    // and substring then throws.
    String bookName = fromFile.getName().substring(0, fromFile.getName().indexOf("."));
    String fileName = bookName+"."+backupDateFormat.format(cal.getTime())+".moneydancearchive";
    File backupDir = getBackupDir(prefs);
    try {
      if(!backupDir.exists())
          backupDir.mkdirs();
    }
    catch(Exception e) {
      System.err.println("Error creating backup directory.");
      return null;
    }
    return new File(backupDir, fileName);
  }   
  
  /**
   * Destroy old backups.
   * @param accountFile - the current accounts file
   * @param prefs - preferences holding the number of files to keep.  The oldest files are deleted.
   */
  private static void destroyOldBackups(File accountFile, UserPreferences prefs) {
    // Keeps the newest backup.destroy_number archives of this book (default 5) and deletes older
    // ones; zero or a negative number keeps all of them. Any error is printed and ignored.
    try {
      File backupLocation = getBackupDir(prefs);
      String[] allFiles = backupLocation.list();
      ArrayList backups = new ArrayList();
      String bookName = accountFile.getName().substring(0, accountFile.getName().indexOf("."));
      for(int i=0; allFiles != null && i < allFiles.length; i++) {
        // Matches archives by case-insensitive book-name prefix followed by the dot before the date.
        if(allFiles[i].toUpperCase().startsWith(bookName.toUpperCase()+".") && allFiles[i].endsWith(".moneydancearchive")) {
          backups.add(new File(backupLocation, allFiles[i]));
        }
      }
      int maxSizeInt = prefs.getIntSetting("backup.destroy_number", 5);
      // Sorts oldest first, so the first numExtra entries are the ones deleted.
      Collections.sort(backups, new Comparator() {
        public int compare(Object o1, Object o2) {
          try {
            long f1mod = ((File )o1).lastModified();
            long f2mod = ((File )o2).lastModified();
            if(f1mod < f2mod) return -1;
            // This is reached only when f1mod >= f2mod, so <= here holds only for equal times.
            if(f1mod <= f2mod) return 0;
            return 1;
          } catch(Throwable t) {
            return 0;
          }
        }
          
        public boolean equals(Object o1, Object o2) {
          return o1.equals(o2);
          }
        });      
      // For example, 7 archives with a limit of 5 give numExtra 2, which deletes the two oldest.
      if(maxSizeInt > 0 && maxSizeInt < backups.size()) {
        int numExtra = backups.size() - maxSizeInt;
        for(int i=0; i<numExtra; i++) {
          ((File )backups.get(i)).delete();
        }
      }
    } catch(Throwable t) {
      t.printStackTrace(System.err);
      System.err.println("Backup error: "+t);
    }
  }
  
  /**
   * Copies in BUFFER_SIZE chunks until read returns -1. The output stream is closed only on normal
   * completion; the input stream is closed again in finally, with errors ignored.
   */
  public static void copyFile( File srcFile, File destFile ) 
    throws Exception 
  {
    FileInputStream fin = null;
    try {
      fin = new FileInputStream( srcFile );
      byte[] buf = new byte[BUFFER_SIZE];
      int r;
      FileOutputStream fout = new FileOutputStream( destFile );
      while((r = fin.read( buf )) >= 0) {
        fout.write( buf, 0, r );
      }
      fout.close();
      fin.close();
    } finally {
      try { fin.close(); } catch (Throwable t) {}
    }
  } 
  
  /**
   * Zips dataFile through IOUtils.zipRecursively; errors are printed, then rethrown to the caller.
   */
  public static void archiveFile(File dataFile, File backupFile) throws Exception {
    System.err.println("saving automatic backup file: "+backupFile.getAbsolutePath());
    ZipOutputStream zipOut = null;
    try {
      zipOut = new ZipOutputStream(new FileOutputStream(backupFile));
      IOUtils.zipRecursively(zipOut, dataFile, null);
      zipOut.close();
    } catch(Exception e) {
      e.printStackTrace(System.err);
      throw e;
    } finally {
      if(zipOut != null) try { zipOut.close(); } catch (Exception e2) { }
    }
  }
  
  /**
   * Returns without doing anything when the data file is missing, backups are off, or an archive
   * with the computed name already exists. A backup path equal to the data file, even one
   * differing only in case, throws instead of overwriting the data.
   */
  public static void backupFileIfNecessary(File dataFile, UserPreferences prefs) throws Exception {
    if(!dataFile.exists()) return;
    File backupFile = getBackupFile(dataFile, prefs);
    
    if(backupFile==null) return;
    
    if(!backupFile.equals(dataFile) && !backupFile.getCanonicalPath().equalsIgnoreCase(dataFile.getCanonicalPath())) {
      if(!backupFile.exists()) {
        archiveFile(dataFile, backupFile);
        destroyOldBackups(dataFile, prefs);
      }
    } else {
      throw new Exception("Data file and backup file are the same: "+backupFile.getCanonicalPath());
    }
  }
  
  /**
   * Takes a file path and passphrase; writes the decrypted payload, behind a plain PELNOVIA_ID
   * header, to "decrypted.md" in the working directory.
   */
  public final static void main(String[] argv) throws Exception {
    String file = argv[0];
    String password = argv[1];
    
    DataInputStream fin = new DataInputStream(new FileInputStream(file));
    fin.readUTF(); // read file ID
    StreamTable metaInfo = new StreamTable();
    metaInfo.readFrom(fin.readUTF());
    System.err.println("file metadata: "+metaInfo);
    // The remaining bytes are copied as decrypted, so the output is PELNOVIA_ID followed by the
    // version int and the data. readAccountsFromStream opens that as a plain older file.
    fin = new DataInputStream(KeyUtil.getDecryptionStream(password, fin));
    DataOutputStream fout = new DataOutputStream(new FileOutputStream("decrypted.md"));
    fout.writeUTF(PELNOVIA_ID); // header
    byte[] buf = new byte[10000];
    int r;
    while((r=fin.read(buf)) >= 0) {
      fout.write(buf, 0, r);
    }
    fout.close();
  }

  /**
   * True when both arrays are null, or when both agree on their first length bytes; an array
   * shorter than length must match the other's length. For example, {1,2,3} and {1,2,9} match with
   * length 2 but not with length 3.
   */
  public final static boolean byteArraysMatch(byte[] b1, byte[] b2, int length) {
    if(b1 == null && b2 == null) return true;
    if(b1 == null) return false;
    if(b2 == null) return false;
    if(Math.min(b1.length, length) != Math.min(b2.length, length)) return false;
    for(int i=Math.min(length, Math.min(b1.length, b2.length))-1; i>=0; i--) {
      if(b1[i] != b2[i]) return false;
    }
    return true;
  }
  

}
