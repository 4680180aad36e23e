/*
 * Keeps an account book in step with one or two remote sync folders. Listener callbacks only mark
 * the data dirty. Each performSyncing pass then works through the folders one at a time. For each
 * folder it decides whether the remote state file is older than the book, applies the incoming
 * ".txn" delta files, pushes a fresh state file and a plain label file when needed, and finally
 * deletes the deltas that applied. The dirty flag and the per-folder record of push times persist
 * across passes and are shared by both folders; the flag starts true, so the first pass always
 * writes state.
 */
package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.TransactionListener;
import com.zaltaria.tiksync.SyncStorage;
import com.zaltaria.tiksync.Syncer;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.util.StringUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * implements syncing via any SyncFolder implementation
 */
public class DocumentFolderSyncer implements TransactionListener, AccountListener {

  public static final String        BASE_STATE_FILENAME = "mdata-v1";
  public static final String        LABEL_FILENAME="mdsyncinfo.txt";
  /**
   * The bytes of this string, run through the folder's encryptBytes, are stored as hex on the
   * third line of the label file.
   */
  public static final String ENCRYPTION_TEST_STRING = "Hello, how are you?";

  private static final long POLLER_TIMEOUT = 1000L * 30;

  protected AccountBookWrapper wrapper;
  protected AccountBook        book;


  /**
   * Set by every listener callback and by any failed staleness check or push, and cleared just
   * before a push. Because one flag serves both folders, a successful push to the primary clears
   * it, so the secondary then relies only on its own timestamp check.
   */
  private boolean fileWasModified = false;

  private boolean isSyncing = false;

  /**
   * Local clock time of the last state push to each folder. It is combined with that folder's
   * remote file time so that a state file this instance just wrote is not seen as older than the
   * book.
   */
  private final Map<AbstractSyncFolder, Long> knownBaseWriteTimes = new HashMap<AbstractSyncFolder, Long>();

  public DocumentFolderSyncer(AccountBookWrapper wrapper) {
    this.wrapper = wrapper;
    this.book = wrapper.getBook();

    // set this flag to have the state file written when the first sync completes
    fileWasModified = true;
  }

  /**
   * Only raises the flag. Nothing is written until the next syncBetweenFolders call sees it.
   */
  private void dataWasChanged() {
    this.fileWasModified = true;
  }

  @Override
  public void transactionAdded(AbstractTxn txn) {
    dataWasChanged();
  }

  @Override
  public void transactionModified(AbstractTxn txn) {
    dataWasChanged();
  }

  @Override
  public void transactionRemoved(AbstractTxn txn) {
    dataWasChanged();
  }

  @Override
  public void accountAdded(Account parent, Account child) {
    dataWasChanged();
  }

  @Override
  public void accountBalanceChanged(Account account) {
    dataWasChanged();
  }

  @Override
  public void accountDeleted(Account parent, Account victim) {
    dataWasChanged();
  }

  @Override
  public void accountModified(Account account) {
    dataWasChanged();
  }

  /**
   * A null primary folder means nothing is synced, even when a secondary folder is given. The two
   * folders are handled one after the other, each through the full check, apply, push and delete
   * sequence.
   */
  public void performSyncing(SyncStorage syncStorage, AbstractSyncFolder folder, AbstractSyncFolder secondarySyncFolder) {
    if (folder == null) {
      if (Syncer.DEBUG) {
        System.err.println("Not connected to syncFolder; not attempting to sync");
      }
      return;
    }

    syncBetweenFolders(syncStorage, folder);

    if (secondarySyncFolder != null) {
      syncBetweenFolders(syncStorage, secondarySyncFolder);
    }
  }

  private void syncBetweenFolders(SyncStorage syncStorage, AbstractSyncFolder folder) {
    // first, check to see if there's data in the storage that's out of date
    // and if so, push an update
    try {
      // The check runs only when the data is not already dirty. It takes the later of this
      // instance's remembered push time and the remote file time. Example: remembered push 1000,
      // remote time 900, book modified 950 gives max 1000, which is not below 950, so no rewrite
      // happens. Without the remembered time, 900 < 950 would force one.
      if (!fileWasModified) {
        long lastStateFileWriteTime = Math.max(knownBaseWriteTimes.containsKey(folder) ? knownBaseWriteTimes.get(folder) : 0L, folder.getFileTimestamp(BASE_STATE_FILENAME));
        fileWasModified = lastStateFileWriteTime < this.book.getLastModified();

        if (fileWasModified) {
          System.err.println("local file is newer than sync file.  local=" + new Date(this.book.getLastModified()) + "   synced=" + new Date(folder.getFileTimestamp(BASE_STATE_FILENAME)));
        }
      }
    } catch (Exception e) {
      System.err.println("error checking file modification status: " + e);
      // If the timestamp cannot be read, the state is treated as stale and is rewritten in this
      // pass.
      fileWasModified = true;
    }


    // now, check for transaction deltas in the sync folder
    // and process them
    ArrayList<String> processedFiles = new ArrayList<String>();

    // then check for transaction logs
    try {
      if (Syncer.DEBUG) {
        System.err.println("  checking for txn logs...");
      }

    	// A null listing is treated the same as an empty folder.
    	String[] txnFiles=folder.listTxnFiles();
        if (txnFiles == null) {
          txnFiles = new String[0];
        }
        for (String txnFile : txnFiles) {
          if (Syncer.DEBUG) {
            System.err.println("  processing txn log: " + txnFile);
          }

          // Only deltas whose apply returned true are queued for deletion. A failed one stays in
          // the folder and is listed again on the next pass.
          if (applyTransactionFile(folder, txnFile)) {
            processedFiles.add(txnFile);
          }
        }
        if (Syncer.DEBUG && txnFiles.length > 0) {
          System.err.println("MDSYNC retrieved and applied " + txnFiles.length + " updates from mobile sync");
        }
    } catch (Exception e) {
      // An exception here stops the remaining deltas for this pass. Deltas already applied are
      // still deleted below.
      System.err.println("Syncing error with syncFolder " + folder + ": " + e);
      e.printStackTrace(System.err);
    }

	// now, update the info in the sync folder:
    // write out the state file, etc
    if (fileWasModified) {
      try {
        long startTime = System.currentTimeMillis();
        // The flag is cleared before the push so that saveStateFileToDropbox can set it back on
        // failure. The check that follows then records the push time only when the push succeeded.
        fileWasModified = false;
        saveStateFileToDropbox(folder);
        if (Syncer.DEBUG) {
          System.err.println("mobile sync completed in " + (System.currentTimeMillis() - startTime) + " ms");
        }
        if (!fileWasModified) {
          // Local time after the upload. The staleness check later compares it with the book's
          // last-modified time.
          knownBaseWriteTimes.put(folder, System.currentTimeMillis());
        }
      } catch (Exception e) {
        System.err.println("  error pushing state to syncFolder: " + folder + ": " + e);
        e.printStackTrace(System.err);
      }
    }

    // delete the successfully applied deltas from the sync folder
    if (processedFiles.size() > 0) {
      for(String processedFile : processedFiles) {
        if (Syncer.DEBUG) {
          System.err.println("  deleting processed txn file: " + processedFile);
        }
        try {
        	// A failed delete is only logged. The file remains in the folder and is listed again
        	// on the next pass.
        	folder.delete(processedFile);
        } catch (Exception dbe) {
          System.err.println("syncFolder sync: error deleting processed txn file (" + processedFile + "): " + dbe);
        }
      }
    }
  }

  /**
   * Reads the file through the folder, so an encrypted folder decrypts it, and runs SyncTxnReaderX
   * synchronously on the calling thread. Returns true only when no exception was thrown and the
   * reader's error field is null.
   */
  boolean applyTransactionFile(AbstractSyncFolder folder, String filename) {
    InputStream in = null;
    try {
      SyncTxnReaderX syncer = new SyncTxnReaderX(wrapper, folder.readFile(filename));
      syncer.run();

      if (syncer.error != null) {
        System.err.println("Error reading synced transactions: " + syncer.error);
        syncer.error.printStackTrace(System.err);
        return false;
      }
      return true;
    } catch (Exception e) {
      System.err.println("Error processing synced transaction file ("+ filename + "): " + e);
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (Throwable e) {
      }
    }
    return false;
  }

  /**
   * Serialises the book state into memory with SyncStateWriter and uploads it as
   * BASE_STATE_FILENAME. It then writes the label file, which has four lines: the book name, the
   * wrapper text with a timestamp, the hex test cipher and the build. Any exception sets the flag
   * again, so the caller skips recording the push time and the next pass retries. This includes a
   * failure on the label file after the state file has already uploaded.
   */
  void saveStateFileToDropbox(AbstractSyncFolder folder) {
    FileOutputStream out = null;
    try {
      if (Syncer.DEBUG) {
        System.err.println("dropboxsync: saving state to sync folder: " + BASE_STATE_FILENAME);
      }

      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      Writer writer = new OutputStreamWriter(bout);
      SyncStateWriter stateWriter = new SyncStateWriter(wrapper);
      stateWriter.writeTo(writer);
      // The writer is closed before toByteArray so that characters it still holds are flushed into
      // the byte buffer.
      writer.close();

      folder.writeFile(BASE_STATE_FILENAME, new ByteArrayInputStream(bout.toByteArray()));

      // encrypt a known string so that the encryption password can be checked
      byte[] cipherTestBytes = folder.encryptBytes(ENCRYPTION_TEST_STRING.getBytes("UTF8"));
      String cipherHexString = StringUtils.encodeHex(cipherTestBytes, false);
      
      // also, write out unencrypted file with some info about the sync
      Date timestamp = new Date();
      String humanTimestamp = new SimpleDateFormat("EEE, MMM d, yyyy h:mm a").format(timestamp);
      
      ByteArrayOutputStream bout1 = new ByteArrayOutputStream();
      BufferedWriter writer1 = new BufferedWriter(new OutputStreamWriter(bout1, "UTF8"));
      writer1.write(book.getName() + "\n" +
          wrapper.toString() + " (" + humanTimestamp + ")\n" +
          cipherHexString + "\n" +
          Main.mainObj.getBuild() + "\n");
      writer1.flush();
      writer1.close();

      // unencrypted file with a label
      folder.writeUnencryptedFile(LABEL_FILENAME, new ByteArrayInputStream(bout1.toByteArray()));
    }
    catch (Exception e) {
      System.err.println("Error writing current state: " + e);
      fileWasModified = true;
      e.printStackTrace(System.err);
    }
    finally {
      if (out != null) {
        try { out.close(); }
        catch (Exception e) { e.printStackTrace(System.err); }
      }
    }
  }

}
