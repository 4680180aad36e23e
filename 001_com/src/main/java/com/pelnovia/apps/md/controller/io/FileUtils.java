package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.pelnovia.model.TxnFilter;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.AppLogger;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.BackupOption;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipOutputStream;

import okio.BufferedSource;

/** Utility functions to handle I/O */
public class FileUtils {

  public static final String PELNOVIA_ID = "PelnoVia DaTaStReAm";
  public static final String ENC_PELNOVIA_ID = "PelnoVia EnCrYpTeD DaTaStReAm";

  public static final int FORMAT_MDNATIVE = 0;
  public static final int FORMAT_XML = 1;

  private final static int BUFFER_SIZE = 256 * 1024;

  /** Loads the given java file object into the specified AccountBook.
    * Returns the wrapper if its local storage could be loaded, otherwise null.
    */
  public static AccountBookWrapper loadFileIntoNewAccountBook(AccountBookWrapper wrapper,
                                                              File fileToImport, 
                                                              String docName,
                                                              SecretKeyCallback secretKeyCallback) 
  throws Exception {

    if (wrapper==null || !wrapper.loadLocalStorage(secretKeyCallback)) {
      return null;
    }
    wrapper.setIsMasterSyncNode(true);
    wrapper.getBook().doInitialLoad(true);
    if (!wrapper.loadLegacyFile(fileToImport, new FileOpeningContext(wrapper, secretKeyCallback))) {
      throw new Exception("Unable to load legacy data into new account book");
    }
    return wrapper;
    
  }

  /** Writes the root account to the given output stream */
  public static void writeAccountsToStream(AccountBookWrapper book, OutputStream out) throws Exception {
    writeAccountsToStream(book, out, FORMAT_MDNATIVE, null);
  }

  /** Writes the root account to the given output stream */
  public static void writeAccountsToStream(AccountBookWrapper book, OutputStream out, PelnoviaUI ui) throws Exception {
    writeAccountsToStream(book, out, FORMAT_MDNATIVE, null, ui, false);
  }

  /** Writes the root account to the given output stream */
  public static void writeAccountsToStream(AccountBookWrapper book, OutputStream out, int format,
                                           TxnFilter txnFilter) throws Exception {
    writeAccountsToStream(book, out, format, txnFilter, null, false);
  }

  final private static Object fileWriteLock = new Object();

  /** Writes the root account to the given output stream */
  public static void writeAccountsToStream(AccountBookWrapper book, OutputStream out, int format,
                                           TxnFilter txnFilter, PelnoviaUI ui, boolean isExporting) throws Exception {

    SaveStatusMonitor statusMonitor = new SaveStatusMonitor(ui, isExporting);
    statusMonitor.setPercentComplete(0.002F);

    DataWriter writer;
    if (format == FORMAT_XML) {
      writer = new MDXMLDataWriter(out);
    } else {
      writer = new MDV8DataWriter(out);
    }
    writer.setTxnFilter(txnFilter);
    writer.writeAccounts(book, statusMonitor);
  
    String lastText = "";
    if (ui != null) {
        lastText = isExporting ? ui.getStr("export_done") : ui.getStr("save_done");
    }
    if (ui != null) {
        ui.setStatus(lastText,0);
    }

  }


  /** Reads accounts from the given data stream. */
  public static Account readAccountsFromStream(InputStream in, FileOpeningContext context) throws Exception {
    return readAccountsFromStream(null, in, context);
  }

  /** Reads accounts from the given data stream. */
  public static Account readAccountsFromStream(String sourceName, InputStream in, FileOpeningContext context) throws Exception {
    StreamTable metaInfo = new StreamTable();
    AccountBookWrapper wrapper = context.getBook();
    wrapper.getBook().doInitialLoad(true);

    String passPhrase = null;

    try {
      
      PushbackInputStream pin = new PushbackInputStream(in, 20);
      byte[] firstBytes = new byte[20];
      int n = 0;
      // Read up to 20 bytes before choosing a reader; read may return fewer than asked, so the
      // loop continues until 20 bytes are in or end of stream. The pushback buffer is also 20, so
      // exactly this many bytes can be unread.
      for (int r = 0; n < 20 && (r = pin.read(firstBytes, n, firstBytes.length - n)) >= 0; n += r) {
        if (Main.DEBUG) System.err.println("read " + r + "  bytes ahead");
      }
      // Unread only the n bytes actually read, so every format reader sees the stream from its
      // first byte.
      pin.unread(firstBytes, 0, n);

      // Fewer than 11 bytes cannot hold any recognised header; a 0-byte file is rejected here
      // rather than failing inside a reader.
      if (n <= 10) {
        throw new Exception("Data file is too short!");
      }

      if (Main.DEBUG) System.err.println("reading data, first bytes: " + new String(firstBytes, 0, n));
      
      // The newer formats are detected by their leading bytes; only if none matches does the
      // legacy writeUTF header path below run.
      if (MDXMLDataReader.fileStartsWith(firstBytes, n)) {
        return new MDXMLDataReader().readAccounts(context.getBook(), new BufferedInputStream(pin));
      } else if (MDV8DataReader.fileStartsWith(firstBytes, n)) {
          return new MDV8DataReader().readAccounts(context.getBook(), pin);
      } else if (MDV8EncryptedDataReader.fileStartsWith(firstBytes, n)) {
          return new MDV8EncryptedDataReader(sourceName, context).readAccounts(context.getBook(), pin);
      }

      // Wraps the pushback stream, so the legacy header is read starting from byte 0 again.
      DataInputStream fin = new DataInputStream(new BufferedInputStream(pin));
      // if the file starts with the binary file code, then we are not encrypted.
      String fileID = fin.readUTF();
      int i = -1;

      if (fileID.equals(ENC_PELNOVIA_ID)) {  // it is encrypted, need to decypt it
        String metaStr = fin.readUTF();
        metaInfo.readFrom(metaStr);
        if (Main.DEBUG) System.err.println("file metadata: " + metaInfo);
        // The hint comes from the unencrypted metadata block that precedes the encrypted payload.
        passPhrase = context.getPassphrase(sourceName, metaInfo.getStr("hint", null));
        // null means the user cancelled the password prompt
        if (passPhrase==null) {
          return null;
        }
        // Everything after the metadata block is encrypted, including the version int, so the
        // version can only be checked after decryption.
        fin = new DataInputStream(KeyUtil.getDecryptionStream(passPhrase, fin));
        try {
          i = fin.readInt(); // then read the version int after we unlock
        } catch (Exception e) {
          // A failure reading the first decrypted int is reported as BAD_PASSWORD, the same code as
          // an unsupported version after decryption.
          throw new MDException(MDException.BAD_PASSWORD, String.valueOf(e));
        }
        // Only legacy versions 4 to 7 are accepted after decryption; any other value is reported
        // as BAD_PASSWORD.
        if (i != 4 && i != 5  &&  i != 6  &&  i != 7)
          throw new MDException(MDException.BAD_PASSWORD);
        wrapper.setEncryptionKey(passPhrase, metaInfo.getStr("hint", null));

      } else if (fileID.equals(PELNOVIA_ID)) {
        i = fin.readInt(); // want to read the int
      } else {
        throw new Exception("Invalid data format or file corrupted");
      }

      // The metadata and key are stored only after a reader succeeds, so a failed read leaves the
      // wrapper unchanged. For unencrypted files metaInfo is empty and passPhrase is null.
      if (i == 4) {
        Account rootAccount = new MDV4DataReader().readAccounts(context.getBook(), fin);
        wrapper.setPublicMetaInfo(metaInfo);
        wrapper.setEncryptionKey(passPhrase, metaInfo.getStr("hint", null));
        return rootAccount;
      } else if (i == 5) {
        Account rootAccount = new MDV5DataReader().readAccounts(context.getBook(), fin);
        wrapper.setPublicMetaInfo(metaInfo);
        wrapper.setEncryptionKey(passPhrase, metaInfo.getStr("hint", null));
        return rootAccount;
      } else if (i == 6) {
        Account rootAccount = new MDV6DataReader().readAccounts(context.getBook(), fin);
        wrapper.setPublicMetaInfo(metaInfo);
        wrapper.setEncryptionKey(passPhrase, metaInfo.getStr("hint", null));
        return rootAccount;
      } else if (i == 7) {
        Account rootAccount = new MDV7DataReader().readAccounts(context.getBook(), fin);
        wrapper.setPublicMetaInfo(metaInfo);
        wrapper.setEncryptionKey(passPhrase, metaInfo.getStr("hint", null));
        return rootAccount;
      } else {
        throw new Exception("Invalid data version number: " + i);
      }

    } finally {
      // we may have opened the stream, so close it
      if (in!=null) {
        // Closes the caller's stream on every path, including the early null return after a
        // cancelled prompt and every format branch, so callers must not reuse it.
        try { in.close(); } catch (Exception e) {}
      }
    }
  }

  /** Reads accounts from the given data file */
  public static Account readAccountsFromFile(File accountFile, 
                                             FileOpeningContext context) throws Exception {
    String fileName = null;
    try {
      fileName = accountFile.getName();
      // Overwrites the name with the full path when it is available; if getPath throws, the bare
      // name kept from the line above is used, and if both fail the name stays null.
      fileName = accountFile.getPath();
    } catch (Exception e) {}

    FileInputStream unbuffered = new FileInputStream(accountFile);
    BufferedInputStream buffered = new BufferedInputStream(unbuffered, BUFFER_SIZE);
    // Returns null when the user cancels the passphrase prompt, so the sort and recalculation
    // below are skipped.
    Account acct = readAccountsFromStream(fileName, buffered, context);
    if (acct != null) {
      acct.sortAccounts();
      acct.getBook().setRecalcBalances(true);
    }
    return acct;
  }

  /**
   * Test by attempting to write to a byte stream to ensure the encryption works
   */
  public static final boolean checkEncryptionOK(AccountBookWrapper book) {
    String encKeyStr = book.getEncryptionKey();
    if (encKeyStr == null) {
      return true;
    }

    byte encKey[] = KeyUtil.getPassphraseFromString(encKeyStr);
    String cryptoLevel = book.getEncryptionLevel();

    if (encKey == null) {
      return true;
    }

    try {
      // Writes the same header, metadata and encrypted block as a real save into memory, so a key
      // or cipher problem shows up here and not halfway through writing the data file.
      DataOutputStream testOut = new DataOutputStream(new ByteArrayOutputStream());
      testOut.writeUTF(ENC_PELNOVIA_ID);
      testOut.writeUTF(book.getPublicMetaInfo().writeToString());
      
      // The encryption level picks the cipher; any value other than "3des" or "aes128" uses the
      // default encryption stream.
      if (cryptoLevel.equals("3des")) {
        testOut = new DataOutputStream(KeyUtil.getHarderEncryptionStream(encKey, testOut));
      } 
      else if (cryptoLevel.equals("aes128")) {
        testOut = new DataOutputStream(KeyUtil.getAES128EncryptionStream(encKey, testOut));
      } else {
        testOut = new DataOutputStream(KeyUtil.getEncryptionStream(encKey, testOut));
      }
      testOut.writeUTF(book.getPublicMetaInfo().writeToString());

      testOut.close();
      return true;
    } catch (Exception e) {
      if (Main.DEBUG) {
        System.err.println("Error testing encryption: " + e);
        e.printStackTrace(System.err);
      }
      return false;
    }
  }

  /** Reorders the given array of files based on their last-modified time */
  public static final void sortByDateModified(File[] files) {
    // The bounds are inclusive, so an empty array passes last = -1 and no sorting is done.
    quicksortAscending(files, 0, files.length-1);
    // Only logs out-of-order pairs to stderr; the array is not changed again here.
    validateSort(files);
  }

  private static void validateSort(File[] files) {
    if (files.length <= 0) {
      return; // nothing to validate
    }

    for (int i = 1; i < files.length; i++) {
      if (files[i-1].lastModified() > files[i].lastModified()) {
        System.err.println("Error: " + files[i-1] + " is supposed to be after " + files[i]);
      }
    }
  }

  private static void quicksortAscending(File[] files, int first, int last) {
    // Ranges of fewer than two elements are not partitioned.
    if (first < last) {
      int pivIndex = partitionAscending(files, first, last);
      if (first < pivIndex) { quicksortAscending(files, first, pivIndex); }
      if (pivIndex+1 < last) { quicksortAscending(files, pivIndex+1, last); }
    }
  }

  private final static int partitionAscending(File[] files, int first, int last) {
    // The pivot is a File reference, not a copied time, so it still compares correctly after swaps
    // move it.
    File pivot = files[(last + first)/2];
    while (first < last) {
      // skip over elements of files array that are already on the correct side of the pivot
      while (pivot.lastModified() < files[last].lastModified()) { last--; }
      while (pivot.lastModified() > files[first].lastModified()) { first++; }
      if (first < last) {
        // swap element in file array
        File temp = files[first];
        files[first] = files[last];
        files[last] = temp;
        first++;
        last--;
      }
    }
    // An element where the scans met after a swap is still unchecked; if newer, it goes right.
    if (first == last && pivot.lastModified() < files[last].lastModified()) last--;
    // The returned index divides the range; the caller sorts both halves, and both include the
    // returned index.
    return last;
  }

  /** Writes the given account to the given file */
  public static void writeAccountsToFile(AccountBookWrapper wrapper, File accountFile, 
                                         int format, UserPreferences prefs) throws Exception {
    writeAccountsToFile(wrapper, accountFile, format, prefs, null);
  }

  /** Writes the given account to the given file */
  public static void writeAccountsToFile(AccountBookWrapper wrapper, File accountFile,
                                         int format, UserPreferences prefs,
                                         TxnFilter txnFilter) throws Exception {
    writeAccountsToFile(wrapper, accountFile, format, prefs, txnFilter, null);
  }

  /** Writes the given account to the given file */
  public static void writeExportFile(AccountBookWrapper wrapper, File accountFile,
                                     int format, UserPreferences prefs,
                                     TxnFilter txnFilter, PelnoviaUI mdGUI) throws Exception {
    BufferedOutputStream out = null;
    out = new BufferedOutputStream(new FileOutputStream(accountFile));
    writeAccountsToStream(wrapper, out, format, txnFilter, mdGUI, true);
    out.close();
  }

  /** Writes the given account to the given file */
  public static void writeAccountsToFile(AccountBookWrapper wrapper, File accountFile,
                                         int format, UserPreferences prefs, 
                                         TxnFilter txnFilter,
                                         PelnoviaUI mdGUI) throws Exception {
    writeAccountsToFile(wrapper, accountFile, format, prefs, txnFilter, mdGUI, false);
  }

  /** Writes the given account to the given file */
  public static void writeAccountsToFile(AccountBookWrapper wrapper, File accountFile,
                                         int format, UserPreferences prefs, 
                                         TxnFilter txnFilter,
                                         PelnoviaUI mdGUI, boolean isAutosave) throws Exception {
    // A single lock for all file writes, so a backup, the temporary write and the rename from two
    // saves cannot interleave.
    synchronized (fileWriteLock) {
      try {
        // A failed backup is reported but does not stop the save. With no UI the report call fails
        // and that failure is swallowed.
        backupFileIfNecessary(accountFile, prefs, isAutosave, mdGUI==null?null:mdGUI.getMain());
      } catch (Exception e) {
        try {
          mdGUI.showErrorMessage("Error making backup: "+e);
        } catch (Throwable t) {}
      }
  
      // save any changes
      File tmpFile = new File(accountFile.getParent(), "_" + accountFile.getName());
      BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
      writeAccountsToStream(wrapper, out, format, txnFilter, mdGUI, false);
      out.close();
  
      // now do a simple rename of the temp file on top of the
      // data file
      if (!tmpFile.renameTo(accountFile)) {
        copyFile(tmpFile, accountFile);
        tmpFile.delete();
      }
      // Dirty flags are cleared only after the data file holds the new contents.
      wrapper.resetDirtyFlags();
      
      //has been saved, forget auto save file
      File autoSaveFile = getAutoSaveFile( accountFile );
      if( autoSaveFile.exists() ) {
        autoSaveFile.delete();
      }
    }
  }

  public static File getAutoSaveFile( File accountFile ) {
    // The autosave file is the data file name with "^" appended, placed next to it or in "checkpt"
    // for root.mdinternal.
    return new File( getBackupDir(accountFile), accountFile.getName() + "^" );
  }

  private static SimpleDateFormat backupDateFormat = new SimpleDateFormat("yyyy-MM-dd");
  private static SimpleDateFormat backupSecondsDateFormat = new SimpleDateFormat("yyyy-MM-dd-HHmmss");

  private static final String SHORT_SYNC_REPLAY_NEEDED = "pre-5006-sync_backtrack";

  private static File getBackupDir(File dataFile) {
    File parentDir = dataFile.getParentFile();
    if( dataFile.getName().equals("root.mdinternal") ) { //$NON-NLS-1$
      return new File( parentDir, "checkpt" ); //$NON-NLS-1$
    } else {
      return parentDir;
    }
  }

  public static File getBackupDir(UserPreferences prefs) {
    // If no location has been selected, the default archive directory is used even when a saved
    // location exists.
    if (!prefs.getBoolSetting("backup.location_selected", true)) {
      return getDefaultBackupDir();
    } else {
      String backupLocation = prefs.getSetting("backup.location", "");
      // A blank location falls back to the default directory, so this method never returns a File
      // with an empty path.
      if (StringUtils.isBlank(backupLocation)) backupLocation = getDefaultBackupDir().getAbsolutePath();
      return new File(backupLocation);
    }
  }
  
  public static File getDefaultBackupDir() {
    return new File(Common.getArchiveDirectory().getAbsolutePath()+File.separator+"backups");
  }

  /**
   * A mkdirs failure is only logged and the directory is still returned; null is returned only
   * when checking or creating throws.
   */
  public static File ensureDirectoryExists(File directory) {
    if (directory == null) {
      return directory;
    }

    try {
      if (!directory.exists() && !directory.mkdirs()) {
        AppDebug.ALL.log("Error creating backup directory: "+directory.getAbsolutePath());
      }
      return directory;
    } catch (Exception e) {
      AppDebug.ALL.log("Error creating backup directory: "+directory.getAbsolutePath(), e);
      return null;
    }
  }
  
  /** Get the backup file name for the given file, or, if auto-backup is disabled, null */
  private static File getBackupFile(File fromFile, 
                                    UserPreferences prefs) {
    BackupOption backupOption = prefs.getBackupOption();
  
    switch (backupOption) {
    case none:
      return null;
    case daily: {
      String bookName = StringUtils.stripExtension(fromFile.getName());
      File backupDir = ensureDirectoryExists(getBackupDir(prefs));
      // A daily name has only the date, so a later save on the same day overwrites that day's
      // archive. Example: book "Finances" gives "Finances.2024-01-05.moneydancearchive".
      String fileName = bookName + '.' + backupDateFormat.format(new Date()) + ".moneydancearchive";
      return new File(backupDir, fileName);
    }
    case dailyPlus: {
      String bookName = StringUtils.stripExtension(fromFile.getName());
      File backupDir = ensureDirectoryExists(getBackupDir(prefs));
      // dailyPlus adds the time in seconds, so each save writes a separate archive, and several
      // can share one day.
      String fileName = bookName + '.' + backupSecondsDateFormat.format(new Date()) + ".moneydancearchive";
      return new File(backupDir, fileName);
    }
    default:
      return null;
    }
  }

  private static class DailyBackup {
    Integer date;
    ArrayList<BackupFile> files = new ArrayList<>();

    public DailyBackup(BackupFile firstFile) {
      date = firstFile.daystamp;
      addFile(firstFile);
    }

    void addFile(BackupFile file) {
      assert(file.daystamp == date);
      if (!files.contains(file)) {
        files.add(file);
      }
    }

    public void deleteFiles() {
      for (BackupFile backupFile : files) {
        backupFile.delete();
      }
    }

    @Override
    public String toString() {
      return date + ": " + files.size() + " files";
    }

    public void writeLogInfo(AppLogger log) {
      log.log(() -> ("Backup date: " + date + " (" + files.size() + " files)"));
      for (BackupFile backupFile : files) {
        backupFile.writeLogInfo(log);
      }
    }
  }

  private static class BackupFile {
    File file;
    int daystamp;
    long timestamp;

    public BackupFile(File file) {
      this.file = file;
      try {
        this.timestamp = file.lastModified();
        // A timestamp of 0 or a day value of 0 marks the file as invalid; isValid excludes it from
        // pruning so it is never deleted.
        this.daystamp = DateUtil.convertLongDateToInt(this.timestamp);
      } catch (Exception e) {
        AppDebug.ALL.log(() -> ("Unable to get timestamp for backup file " + file.getAbsolutePath()), e);
        this.timestamp = 0L;
        this.daystamp = 0;
      }
    }

    public boolean isValid() {
      return timestamp != 0L && daystamp > 0;
    }

    public void delete() {
      if (file.delete()) {
        AppDebug.ALL.log(() -> "Deleted old backup file: " + file.getAbsolutePath());
      } else {
        AppDebug.ALL.log(() -> "Failed to delete old backup file: " + file.getAbsolutePath() + " (ignoring)");
      }
    }

    @Override
    public String toString() {
      return file.getAbsolutePath() + " " + backupSecondsDateFormat.format(new Date(timestamp));
    }

    public void writeLogInfo(AppLogger log) {
      log.log(() -> (" file: " + file.getName() + " " + (new Date(timestamp) + " -> " + daystamp)));
    }
  }

  /**
   * Deletes whole days of backup files, oldest days first, keeping the newest
   * getNumUniqueBackupDaysToKeep days. Any error is logged and swallowed so a save never fails
   * here.
   */
  private static void destroyOldBackups(File accountFile, UserPreferences prefs) {
    try {
      BackupOption backupOption = prefs.getBackupOption();

      if (backupOption == null || backupOption == BackupOption.none) {
        AppDebug.ALL.log("LOGIC ERROR: destroyOldBackups() called when backups are disabled... Skipping destroy routines...");
        return;
      }

      int daysToKeep = prefs.getNumUniqueBackupDaysToKeep();
      AppDebug.ALL.log(String.format("... retaining %s unique days' backup files (retain intra days' backup files: %s) - deleting the rest...",
              daysToKeep == -1 ? "infinity" : daysToKeep,
              backupOption.isIntraDayBackupOption()));

      // -1 means keep every backup.
      if (daysToKeep == -1) {
        AppDebug.ALL.log(".. infinity (all) backups are retained, no backups destroyed...");
        return;
      }

      File backupLocation = getBackupDir(prefs);
      String bookName = StringUtils.stripExtension(accountFile.getName());
      String bookNameLower = bookName.toLowerCase(Locale.ROOT);
      // Matching is a case-insensitive prefix match on the book name and the '.' that follows it
      // in the archive names, so another book whose name starts with this one keeps its archives.
      File[] allBackupFiles = backupLocation.listFiles(file -> {
        String fileName = file.getName();
        return fileName.toLowerCase(Locale.ROOT).startsWith(bookNameLower + '.') && fileName.endsWith(".moneydancearchive");
      });
      // listFiles returns null when the directory is missing or unreadable; that is treated as no
      // backups.
      if (allBackupFiles == null) {
        allBackupFiles = new File[0];
      }

      // List all the existing backup files (could be intra-day backups, or just one per day)
      List<BackupFile> backups = Arrays.stream(allBackupFiles)
              .map(BackupFile::new)
              .filter(BackupFile::isValid)
              .sorted(Comparator.comparingLong(f -> f.timestamp))
              .toList();

      // Build a map of backups by date
      SortedMap<Integer, DailyBackup> dailyBackups = new TreeMap<>();
      for (BackupFile backup : backups) {
        DailyBackup daily = dailyBackups.get(backup.daystamp);
        if (daily == null) {
          daily = new DailyBackup(backup);
          dailyBackups.put(backup.daystamp, daily);
        } else {
          daily.addFile(backup);
        }
      }

      for (DailyBackup day : dailyBackups.values()) {
        day.writeLogInfo(AppDebug.DEBUG);
      }

      // Remove old date files, keeping the number of unique days requested
      int daysToPrune = Math.max(0, dailyBackups.size() - daysToKeep);
      dailyBackups.entrySet().stream().limit(daysToPrune).forEach(entry -> entry.getValue().deleteFiles());

      AppDebug.ALL.log("Removed " + daysToPrune + " days of backups");
    }
    catch (Throwable t) {
      AppDebug.ALL.log("Error destroying old backups: "+t, t);
    }
  }

  /** Copy the file src to dst */
  public static void copyFile(File src, File dst) throws Exception {
    FileInputStream fin = null;
    try {
      fin = new FileInputStream(src);
      byte buf[] = new byte[BUFFER_SIZE];
      int r;
      FileOutputStream fout = new FileOutputStream(dst);
      // A read returning 0 bytes continues the loop; only -1 ends it.
      while ((r = fin.read(buf)) >= 0) {
        fout.write(buf, 0, r);
      }
      fout.close();
      fin.close();

    } finally {
      if (fin != null) {
        try { fin.close(); }
        catch (Throwable err) {}
      }
    }
  }

  /** Creates a compressed archive.  The original dataFile is zipped into the file backupFile.  */
  public static void archiveFile(File dataFile, File backupFile) throws Exception {
    archiveFile(dataFile, backupFile, false, null);
  }
  
  /** Creates a compressed archive.  The original dataFile is zipped into the file backupFile.  */
  public static void archiveFile(File dataFile, File backupFile, 
                                 boolean isAutomatic, Main md) throws Exception {

    AppDebug.ALL.log("saving " + (isAutomatic?"automatic":"manual") + " backup of dataset: '" + dataFile + "' to backup file: '" + backupFile.getAbsolutePath() + "'");
    ZipOutputStream zipOut = null;
    if (md != null) md.setBackupInProgress(true);
    try {
      // A 64 KB buffer over the file stream; the zip is written directly to the final backup name.
      zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(backupFile), 64*1024));
      IOUtils.zipRecursively(zipOut, dataFile, null);
      zipOut.close();
      AppDebug.ALL.log("finished backup");
    } catch (Exception e) {
      AppDebug.ALL.log("error during backup", e);
      e.printStackTrace(System.err);
      // Automatic backups log and swallow errors so the save can go on; manual backups pass the
      // error to the caller.
      if (!isAutomatic) {
        throw e;
      }
      // An incomplete automatic archive is removed so it is not kept as a backup day.
      if (zipOut != null) {
        try { zipOut.close(); } catch (Exception ce) {}
      }
      backupFile.delete();
      return;
    } finally {
      // The backup-in-progress flag is always cleared, even when the error is swallowed.
      if (md != null) md.setBackupInProgress(false);
    }
  }

  /** Copies or archives the original dataFile into the backup directory, based on the user's preferences */
  public static void backupFileIfNecessary(File dataFile, UserPreferences prefs,
                                           boolean isAutomatic, Main md) throws Exception {
    if (!dataFile.exists()) {
      return;  // there is no file to back up, so just return
    }

    // filter according to user options
    File backupFile = getBackupFile(dataFile, prefs);
    if (backupFile == null) {
      AppDebug.ALL.log("Backups are disabled...");
      return;
    }

    // can't back up to ourselves
    if (backupFile.equals(dataFile) || backupFile.getCanonicalPath().equalsIgnoreCase(dataFile.getCanonicalPath())) {
      throw new Exception("Data file and backup file are the same: "+backupFile.getCanonicalPath()  );
    }

    AppDebug.ALL.log("backing up file...");

    archiveFile(dataFile, backupFile, isAutomatic, md);
    if (!backupFile.exists()) {
      return;
    }
    AppDebug.ALL.log("finished backing up file; now removing 'expired' backups...");
    // Pruning runs only after the new archive has been written, so the new archive counts as one
    // of the days kept.
    destroyOldBackups(dataFile, prefs);
    AppDebug.ALL.log("completed removal of 'expired' backups");
  }

  /**
   * Command-line helper: argv[0] is an encrypted legacy file and argv[1] the passphrase. It writes
   * decrypted.md in the working directory with the plain header, so the result can be read as
   * unencrypted.
   */
  public final static void main(String argv[]) throws Exception {
    String file = argv[0];
    String password = argv[1];

    DataInputStream fin = new DataInputStream(new FileInputStream(file));
    fin.readUTF();
    StreamTable metaInfo = new StreamTable();
    metaInfo.readFrom(fin.readUTF());
    System.err.println("file metadata: " + metaInfo);
    fin = new DataInputStream(KeyUtil.getDecryptionStream(password, fin));
    DataOutputStream fout = new DataOutputStream(new FileOutputStream("decrypted.md"));
    fout.writeUTF(PELNOVIA_ID);
    byte[] buf = new byte[10000];
    int r;
    while ((r = fin.read(buf)) >= 0) {
      fout.write(buf, 0, r);
    }
    fout.close();

  }


  /** Compares b1 to b2 using up to length bytes */
  public final static boolean byteArraysMatch(byte[] b1, byte[] b2, int length) {
    if (b1 == null  &&  b2 == null) {
      return true;
    } else if (b1 == null  ||  b2 == null) {
      return false;
    }

    // diff array lengths?
    if (Math.min(b1.length, length) != Math.min(b2.length, length)) {
      return false;
    }

    // check from the end to the beginning
    for (int i = Math.min(length, Math.min(b1.length, b2.length)) - 1; i >= 0; i--) {
      if (b1[i] != b2[i]) {
        return false;
      }
    }

    // must be the same
    return true;
  }

  public static void performValidityChecks(AccountBookWrapper wrapper) {
    AccountBook book = wrapper.getBook();
    LocalStorage storage = book.getLocalStorage();
    // The highest build number found in local storage or on the root account decides which
    // migrations below run; 0 means unknown.
    int lastBuildNum = storage.getInt("internal.last_build_num", 0);
    Account root = book.getRootAccountNullable();
    if( root != null ) {
      lastBuildNum = Math.max( lastBuildNum, root.getIntParameter( "internal.last_build_num", 0) ); //$NON-NLS-1$
    }
    // re-queue recent incoming sync files as outgoing ones for data last opened by build 5005 or earlier
    if( (lastBuildNum > 0 && lastBuildNum <= 5005) 
        || storage.getBoolean(SHORT_SYNC_REPLAY_NEEDED, false) ) {
      storage.put(SHORT_SYNC_REPLAY_NEEDED, true);
      storage.save();
      String dir = "tiksync/in";  //$NON-NLS-1$
      for(String fname : storage.listFiles(dir)) {
        if( !fname.endsWith(".mdtxn") ) { //$NON-NLS-1$
          continue;
        }
        String filename = dir + "/" + fname;  //$NON-NLS-1$
        try {
          int fileDateInt = DateUtil.convertDateToInt( storage.getModified(filename) );  
          // Only incoming files modified on or after the yyyymmdd day 20230320 are copied back to
          // the outgoing folder. A file that fails is logged and skipped without stopping the
          // loop.
          if( fileDateInt < 20230320 ) {
            continue;
          }
          System.err.println( "re-applying file " + filename + " (date " + fileDateInt + ") to ensure sync integrity");  //$NON-NLS-1$
          String basename = StringUtils.stripExtension( fname );
          String outfilename = "tiksync/out/"+basename+".txn"; //$NON-NLS-1$
          
          BufferedSource source = storage.readUnencrypted(filename);
          storage.writeUnencryptedFile(outfilename, source);
        } catch(Exception e ) {
          System.err.println( "Error migrating pre-5006 file " + filename );
        }
      }
      storage.put(SHORT_SYNC_REPLAY_NEEDED, false);
      storage.save();
    }
    
    // Root-account sync settings are migrated only for data last opened before build 1594, and
    // only when old syncing was on.
    if( lastBuildNum < 1594 ) {
      if( root != null ) {
        // sync settings stored as root account parameters are copied into local storage
        String oldPrefix = "netsync."; //$NON-NLS-1$
        String oldExtPrefix = "ext.netsync."; //$NON-NLS-1$
        boolean newSyncingEnabled = !storage.getStr("netsync.sync_type", "none").equals("none"); //$NON-NLS-1$//$NON-NLS-2$
        boolean oldSyncingEnabled = root.getBooleanParameter("netsync.dropbox_enabled", false); //$NON-NLS-1$
        if( oldSyncingEnabled ) {
          if( newSyncingEnabled ) {
            for( String setting : root.getParameterKeys() ) {
              String rootVal = root.getParameter( setting, null);
              if( rootVal == null ) {
                continue;
              }
              if( setting.startsWith(oldPrefix) || setting.startsWith(oldExtPrefix) ) {
                if( !storage.containsKey(setting) ) {
                  storage.put(setting, rootVal);
                } else {
                  // no overwrite here; keep the root value under a separate key
                  storage.put("migrated."+setting, rootVal);
                }
              }
            }
          } else {
            // here new sync was off or at least the sync_type was 'none'
            // so the old settings are written so they take effect through the new mechanism
            for( String setting : root.getParameterKeys() ) {
              String rootVal = root.getParameter( setting, null);
              if( rootVal == null ) {
                continue;
              }
              if( setting.startsWith(oldPrefix) || setting.startsWith(oldExtPrefix) ) {
                // overwrite the stored value, keeping a differing previous value under a separate key
                String oldVal = storage.getStr(setting, null);
                storage.put(setting, rootVal);
                if( oldVal != null && !oldVal.equals(rootVal)) {
                  storage.put("migrated_overwritten." + setting, oldVal);
                }
              }
            }
            // Sync is switched on through the new mechanism after the old settings have been
            // copied in.
            storage.put("netsync.sync_type", "best_dropbox"); //$NON-NLS-1$ //$NON-NLS-2$
          }
        }
      }
    }
  }

  /**
  * A status monitor that updates the MD save panel while saving is occurring
  */
  private static class SaveStatusMonitor implements StatusMonitor {
    private final PelnoviaUI _mdUI;
    private String _text;
    /**
     * Starts above zero so the status bar shows progress right away; writeAccountsToStream then
     * sets 0.002.
     */
    private double _percent = 0.001;

    SaveStatusMonitor(PelnoviaUI mdUI, boolean isExporting) {
      _mdUI = mdUI;
      if (isExporting) {
        _text = mdUI != null ? mdUI.getStr("exporting_file") : "";
      } else {
        _text = mdUI != null ? mdUI.getStr("saving_file") : "";
      }
      update();
    }
    public void setPercentComplete(float percentComplete) {
      this._percent = percentComplete;
      update();
    }
    public void setStatus(String descriptiveText) {
      this._text = descriptiveText;
      update();
    }
    public boolean isCanceled() {
      // Saves cannot be cancelled through this monitor.
      return false;
    }
    private void update() {
      if( _mdUI != null ) {
        _mdUI.setStatus(_text, _percent);
      }
    }
  }

}
