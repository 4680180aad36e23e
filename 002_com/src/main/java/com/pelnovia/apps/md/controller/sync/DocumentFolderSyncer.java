package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.TransactionListener;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.util.StringUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

/**
 * Transfers updates to/from a sync folder.
 */
public class DocumentFolderSyncer implements TransactionListener, AccountListener {

    /** Filename for the state file that we write to the dropbox folder */
    public static final String BASE_STATE_FILENAME = "mdata-v1";

    /**
     * Syncing starts off unless explicitly turned on.
     */
    public static final boolean DROPBOX_SYNCING_ENABLED_DEFAULT = false;

    private static final String LABEL_FILENAME = "mdsyncinfo.txt";
    
    /** Filename for the text file that holds metadata about the sync */
    public static final String INFO_FILENAME = "pelnovia_sync_info.txt";

    /** Known text whose encrypted form is written to the label file */
    public static final String ENCRYPTION_TEST_STRING = "Hello, how are you?";
    
    /** Polling interval (in ms) */
    private static final long POLLER_TIMEOUT = 1000 * 30L;
    
    private MDSyncCipher cipher = null;
    
    
    /** Indicates that our file has been modified and we should save next time we get a change */
    private volatile boolean fileWasModified = false;
    
    /** dropbox interface */
    private AbstractSyncFolder syncFolder = null;
    
    /** Timer used when sync'ing folders with Dropbox */
    private java.util.Timer syncTimer = null;

    /** Last task used when syncing with dropbox */
    private java.util.TimerTask timerTask = null;
    
    private boolean isSyncing = false;

    /** The book that we're currently syncing.  Note: can be null at certain times! */
    protected AccountBookWrapper wrapper;
    protected AccountBook book;
    
    public DocumentFolderSyncer(AccountBookWrapper wrapper) {
        this.wrapper = wrapper;
        this.book = wrapper.getBook();
        
        syncTimer = null;
    }
    
    /**
     * Wraps any real folder in encryption, so every later read and write goes through the cipher;
     * a null folder or type "none" disables syncing.
     */
    public synchronized void setSyncFolder(AbstractSyncFolder newSyncFolder) throws Exception {
        System.err.println("Setting sync folder to: " + newSyncFolder);
        boolean syncingEnabled = newSyncFolder != null && ! newSyncFolder.getSyncTypeID().equals("none");
        if (syncingEnabled) {
        	newSyncFolder = new EncryptedSyncFolder(newSyncFolder, getCipher());
        }
        syncFolder = newSyncFolder;
        String newSyncTypeID = syncingEnabled ? newSyncFolder.getSyncTypeID() : "none";
        
    	// this may be a new base file
    	fileWasModified = true;
    	if (syncingEnabled) {
    		// if the book has been modified, set it so that we can push an updated state file to the new syncFolder
            try {
    			// Push only when the remote state file is older than the book's last change; any
    			// failure reading its timestamp leaves the flag true.
    			fileWasModified = syncFolder.getFileTimestamp(BASE_STATE_FILENAME) < book.getLastModified();
    		} catch (Exception e) {
    			// the state file doesn't exist?  Fall back to saving now
    		}
    	}
    	
        // stop syncing if there is no folder to sync with
        if (! syncingEnabled) {
            setSyncingEnabled(syncingEnabled);
        }
    }
    

    /**
     * Gets the account book wrapper that we're using when handling incoming records
     */
    public AccountBookWrapper getData() {
        return wrapper;
    }
    
    /**
     * Returns the encryption password (stored in local storage under <tt>netsync.synckey</tt>)
     */
    public synchronized String getEncryptionPassword() {
        return book.getLocalStorage().getString("netsync.synckey", null);
    }
    
    /**
     * Returns true if we are enabled and syncing
     */
    
    public boolean isSyncingEnabled() {
        return syncFolder != null && ! syncFolder.getSyncTypeID().equals("none");
    }

    /**
     * Enables/disables syncing as specified
     */
    private void setSyncingEnabled(boolean enabled) {
        System.err.println("Setting syncing enabled: " + enabled);

        if (enabled) {
            startSyncing();
        } else {
            try {
                cancel();
            } catch (Exception e) {
                System.err.println("There was an error resetting syncFolder document syncer: " + e);
                e.printStackTrace(System.err);
            }
        }
    }

    /**
     * Changes the sync password for the book.
     * The password is stored in the book's local storage and syncing is restarted.
     */
    public void setPassword(String newPassword) {
        book.getLocalStorage().put("netsync.synckey", newPassword);
        book.getLocalStorage().save();
        synchronized(this) {
            cipher = null;
        }
        
        // reset sync'ing
        resetSyncing();
    }
    
    /**
     * Does nothing when not syncing, so changing the password never starts syncing by itself.
     */
    private synchronized void resetSyncing() {
        if (!isSyncing) {
            return;
        }
        try {
            cancel();
            startSyncing();
        } catch (Exception e) {
            System.err.println("There was an error resetting syncFolder document syncer: " + e);
            e.printStackTrace(System.err);
        }
    }

    
    /**
     * Any model change marks the state file for upload on the next poll; the flag is not
     * synchronized.
     */
    private void dataWasChanged() {
        fileWasModified = true;
    }

    public void transactionAdded(AbstractTxn txn) {
        dataWasChanged();
    }

    public void transactionModified(AbstractTxn txn) {
        dataWasChanged();
    }

    public void transactionRemoved(AbstractTxn txn) {
        dataWasChanged();
    }

    public void accountAdded(Account parent, Account child) {
        dataWasChanged();
    }

    public void accountBalanceChanged(Account account) {
        dataWasChanged();
    }

    public void accountDeleted(Account parent, Account victim) {
        dataWasChanged();
    }

    public void accountModified(Account account) {
        dataWasChanged();
    }

    /**
     * Starts asynchronously syncing the book if a sync folder is set
     */
    public synchronized void startSyncing() {
        AbstractSyncFolder folder = syncFolder;
        if (folder == null) {
            return;
        }
        AccountBookWrapper data = getData();
        if (data == null) {
            return;
        }
        AccountBook book = data.getBook();
        if (isSyncing) {
            return;
        }
        
        try {
            // If the book refuses to start, no timer or listeners are set up and isSyncing stays
            // false.
            book.startSyncing(folder, wrapper.isMasterSyncNode());
        } catch (Exception e) {
            e.printStackTrace(System.err);
            System.err.println("Unable to start syncing on folder " + folder + ": " + e);
            return;
        }
        timerTask = new java.util.TimerTask() {
            public void run() {
                sync();
            }
        };
        syncTimer = new java.util.Timer();
        // First poll runs at once, then every 30 seconds on the timer's own thread.
        syncTimer.schedule(timerTask, new Date(), POLLER_TIMEOUT);
        isSyncing = true;
        book.addAccountListener(this);
        book.getTransactionSet().addTransactionListener(this);
    }
    
    /**
     * Stops the book syncing, the timer and the listeners; returns the result of TimerTask.cancel,
     * or true when no task was scheduled.
     */
    public boolean cancel() {
        getData().getBook().stopSyncing();

    	AbstractSyncFolder folder = syncFolder;
        if (syncTimer != null) {
            try {
                syncTimer.cancel();
            } catch (Exception e) { /* nothing */ }
        }
        
        if (book != null) {
            book.removeAccountListener(this);
            TransactionSet txns = book.getTransactionSet();
            if (txns != null) {
                txns.removeTransactionListener(this);
            }
        }
        // Only flag and task changes are locked; listener removal runs outside the lock.
        synchronized(this) {
            isSyncing = false;
            if (timerTask != null) {
                TimerTask theTask = timerTask;
                timerTask = null;
                return theTask.cancel();
            }
            return true;
        }
    }
    
    /**
     * Built lazily from the stored password and reused after that.
     */
    public synchronized MDSyncCipher getCipher() throws Exception {
    	if (cipher != null) {
    		return cipher;
    	}
    	return cipher = new MDSyncCipher(getEncryptionPassword(), true);
    }
    
    /**
     * Reads the stream to its end and closes it, even though the caller opened it.
     */
    private static final byte[] readFully(InputStream in) throws IOException {
    	ByteArrayOutputStream bout = new ByteArrayOutputStream();
    	byte[] buf = new byte[2048]; int r;
    	while ((r=in.read(buf))>=0) {
    		bout.write(buf, 0, r);
    	}
    	in.close();
    	return bout.toByteArray();
    }
    
    /**
     * Runs synching code for this dropbox -- checks for new txns and then saves the base state file
     */
    private void sync() {
        AbstractSyncFolder folder = syncFolder;
        if (folder == null) {
            if (Main.DEBUG) System.err.println("Not connected to syncFolder; not attempting to sync");
            return;
        }

        // the files that we need to tell dropbox to delete at the end
        ArrayList<String> processedFiles = new ArrayList<String>();
        
        // first, get a list of all of the files in the dropbox folder
        try {
            System.err.println("syncing with " + folder);
            if (Main.DEBUG) System.err.println("  checking for txn logs...");
            String[] txnFiles = folder.listTxnFiles();
            if (Main.DEBUG) printTXNsToConsole(txnFiles);
            
            for (String txnFile : txnFiles) {
                if (Main.DEBUG) System.err.println("  processing txn log: " + txnFile);
                // Files that fail to apply are kept and retried on the next poll.
                if (applyTransactionFile(txnFile)) {
                    processedFiles.add(txnFile);
                }
            }
            if (Main.DEBUG) System.err.println("  done checking txn files");
        } catch(Exception e) {
            System.err.println("Syncing error with syncFolder " + folder + ": " + e);
            e.printStackTrace(System.err);
        }
        
        // save our state file if needed
        if (fileWasModified) {
            try {
                long startTime = System.currentTimeMillis();
                // Cleared before the save so changes arriving during it are uploaded next poll;
                // a failed save sets it again.
                fileWasModified = false;
                saveStateFileToDropbox();

                if (Main.DEBUG) System.err.println("  done ("+(System.currentTimeMillis() - startTime)+ " ms)");
            } catch (Exception e) {
                fileWasModified = true;
                System.err.println("  error pushing state to syncFolder: " + folder + ": " + e);
                e.printStackTrace(System.err);
            }
        }
        
        // go through all of the files that we processed and remove them
        if (processedFiles.size() > 0) {
            for (String processedFile : processedFiles) {
                if (Main.DEBUG) System.err.println("  deleting processed txn file: " + processedFile);
                try {
                    // A failed delete leaves the file, so it is applied again next poll.
                    folder.deleteFile(processedFile);
                    if (Main.DEBUG) System.err.println("  deleted");
                } catch (Exception e) {
                    System.err.println("syncFolder sync: error deleting processed txn file ("
                            + processedFile + "): " + e);
                }
            }
        }
        if (Main.DEBUG) System.err.println("syncing finished");
    }

    /**
     * Prints a list of all files in the syncFolder to the console (for debugging)
     */
    private void printTXNsToConsole(String[] txnFiles) {
        if (txnFiles != null && txnFiles.length > 0) {
            System.err.println("Transaction files in " + syncFolder + ": ");
            for (String txnFile : txnFiles) {
                System.err.println("  " + txnFile);
            }
        } else {
            System.err.println("<no transaction files in " + syncFolder + ">");
        }
    }

    /**
     * Applies a remote transaction file to the local book.  Caller will decide whether to delete
     * the file (or to drop it, if the return value is false).  If false is returned, the file will not be deleted.
     * If true is returned, then the caller may delete or leave the file as it sees fit.
     */
    boolean applyTransactionFile(String filename) {
        InputStream in = null;
        try {
            // set up our cipher stream
            MDSyncCipher cipher = getCipher();

            // lock the cipher so no other thread uses it to read a different file meanwhile,
            // and run the reader on Swing's event dispatch thread
            SyncTxnReaderX syncer;
            synchronized(cipher) {
                byte[] buf = readFully(syncFolder.readFile(filename));
                
                // read a byte array, and then decrypt it in one go
                byte[] decBuf = cipher.decryptBytes(buf);
                syncer = new SyncTxnReaderX(wrapper, new ByteArrayInputStream(decBuf));
                if (SwingUtilities.isEventDispatchThread()) {
                    syncer.run();
                } else {
                    SwingUtilities.invokeAndWait(syncer);
                }
            }
            // The reader records its failure instead of throwing, since it may run on another
            // thread.
            if (syncer.error != null) {
                System.err.println("Error reading synced transactions: " + syncer.error);
                syncer.error.printStackTrace(System.err);
                return false;
            }
        } catch(Exception e) {
            System.err.println("Error processing synced transaction file ("+filename+"): " + e);
            return false;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Throwable e) {}
        }
        return true;
    }

    /**
     * Saves the current state as the base file on the dropobx syncFolder, and also updates the timestamp
     * on the label file.
     */
    void saveStateFileToDropbox() {
        System.err.println("Saving state file to syncFolder");
        FileOutputStream out = null;
        try {
            SyncStateWriter stateWriter = new SyncStateWriter(wrapper);
            // write the state file into a temporary file, and then upload it as the base file
            MDSyncCipher cipher  = getCipher();
            File tmpFile = File.createTempFile("pelnovia_db_sync_m", "");
            tmpFile.deleteOnExit();
            out = new FileOutputStream(tmpFile);
            if (Main.DEBUG) System.err.println("dropboxsync: saving state to temp file: " + tmpFile.getAbsolutePath());
            // Reset so each state file is encrypted from a fresh cipher state.
            cipher.resetEncryptCipher();
            OutputStream cipherOutStream = cipher.getEncryptStream(out);
            BufferedWriter writer = 
                new BufferedWriter(new OutputStreamWriter(cipherOutStream, "UTF8"));
            stateWriter.writeTo(writer);
            writer.close();
            
            // put the file up on dropbox
            syncFolder.writeFile(BASE_STATE_FILENAME, tmpFile);
            
            // delete our tmp file
            tmpFile.delete();
            
            // now re-write the label file
            {
                // get an encrypted version of the test string
                byte[] cipherTestBytes = cipher.encryptBytesNoPadding(ENCRYPTION_TEST_STRING.getBytes("UTF8"));
                String cipherHexString = StringUtils.encodeHex(cipherTestBytes, false);

                java.util.Date timestamp = new Date();
                String humanTimestamp = 
                    new java.text.SimpleDateFormat("EEE, MMM d, yyyy h:mm a").format(timestamp);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                writer = new BufferedWriter(new OutputStreamWriter(bout, "UTF8"));
                writer.write(book.getName() + "\n" +
                        wrapper.toString()+ " (" + humanTimestamp + ")" + 
                        "\n" + cipherHexString + "\n" +
                        Main.mainObj.getBuild() + "\n");
                writer.flush();
                writer.close();
                syncFolder.writeUnencryptedFile(LABEL_FILENAME, new ByteArrayInputStream(bout.toByteArray()));
            }
        } catch (Exception e) {
            fileWasModified = true;
            System.err.println("Error writing current state: " + e);
            e.printStackTrace(System.err);
        } finally {
            try {
                // If creating the temp file failed, out is still null and this throws a
                // NullPointerException, which is caught and printed.
                out.close();
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }
    }
    
    
}
