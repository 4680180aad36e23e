/*
 * Keeps an open document mirrored to a Dropbox sync folder by polling it on a background timer.
 * The constructor picks a storage interface and registers the syncer for account and transaction
 * events, and every event only marks the data as changed. startSyncing schedules sync to run at
 * once and then every 30 seconds. Each run first applies the encrypted .txn logs in the folder to
 * the root account on the Swing event thread. If anything changed, it then uploads an encrypted
 * state file and a plain-text info file, and last it deletes the logs that were applied.
 * setPassword and setSyncingEnabled restart or stop this cycle through cancel and startSyncing,
 * and the lazily built cipher is shared by reading and writing.
 */
package com.pelnovia.apps.md.controller.sync;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TransactionListener;
import com.pelnovia.apps.md.model.TransactionSet;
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
 * This class handles the syncing of the document with Dropbox.
 */

public class DropboxDocumentSyncer implements TransactionListener, AccountListener {

    /**
     * Name of the encrypted full-state file in the document's sync folder; the constructor
     * compares its timestamp with the local data file.
     */
    public static final String BASE_STATE_FILENAME = "mdata-v1";

    public static final boolean DROPBOX_SYNCING_ENABLED_DEFAULT = false;

    private static final String LABEL_FILENAME = "mdsyncinfo.txt";
    /**
     * Encrypted without padding under the current key and stored as hex in the info file, giving a
     * sample tied to the key in use.
     */
    private static final String ENCRYPTION_TEST_STRING = "Hello, how are you?";

    /**
     * Period between sync runs in milliseconds: 30000 ms is 30 seconds.
     */
    private static final long POLLER_TIMEOUT = 30000;

    /**
     * Root-account parameter keys for the sync password and the enabled flag.
     */
    private static final String NETSYNC_ENCRYPT_KEY_KEY = "netsync.synckey";
    private static final String NETSYNC_DROPBOX_ENABLED_KEY = "netsync.dropbox_enabled";

    /**
     * Built lazily by getCipher and set back to null by setPassword, both under this object's
     * lock.
     */
    private MDSyncCipher cipher = null;

    protected RootAccount root;

    private SyncManager syncManager;
    /**
     * Dirty flag, raised by every listener callback and by a failed save and cleared just before
     * each push. A change made during a push therefore triggers another push on the next run.
     */
    private boolean fileWasModified = true;
    private DropboxInterface dropbox;

    private Timer syncTimer = null;
    private TimerTask timerTask = null;


    /**
     * The first push is skipped only when the remote state is newer. For example, a remote
     * timestamp of 2000 against a local 1500 gives 2000 < 1500, which is false. Any failure while
     * reading the timestamp leaves the flag true.
     */
    public DropboxDocumentSyncer(final SyncManager syncManager, final RootAccount root) {
        this.syncManager = syncManager;
        this.root = root;

        // Uses a local Dropbox folder if a writable one exists, otherwise the network interface.
        dropbox = DropboxInterface.getDropboxInterface(root, syncManager);
        syncTimer = null;
        fileWasModified = true;

        File dataFile = root.getDataFile();
        if (dropbox.isConnected()) {
            try {
                fileWasModified = (dropbox.getFileTimestamp(BASE_STATE_FILENAME) < dataFile.lastModified());
            }
            catch (Exception ex) { }
        }
        root.addAccountListener(this);
        root.getTransactionSet().addTransactionListener(this);
    }

    public DropboxInterface getDropbox() {
        return dropbox;
    }

    public RootAccount getRootAccount() {
        return root;
    }

    /**
     * May return null when no password has been stored; getCipher passes the value on unchanged.
     */
    public synchronized String getPassword() {
        return root.getParameter(NETSYNC_ENCRYPT_KEY_KEY, null);
    }

    public boolean getSyncingEnabled() {
        return isSyncingEnabledForAccount(root);
    }

    /**
     * Static so the storage interfaces, which hold only the root account, can read the flag; an
     * absent parameter counts as false.
     */
    public static boolean isSyncingEnabledForAccount(RootAccount rootAccount) {
        return rootAccount.getBooleanParameter(NETSYNC_DROPBOX_ENABLED_KEY, false);
    }

    /**
     * The flag is persisted before acting on it. Disabling stops the timer and the listeners, and
     * enabling schedules a fresh timer. Errors from cancel are logged and not thrown.
     */
    public void setSyncingEnabled(boolean enabled) {
        root.setParameter(NETSYNC_DROPBOX_ENABLED_KEY, enabled);
        if (!enabled) {
            // then cancel syncing
            try {
                this.cancel();
            }
            catch (Exception ex) {
                System.err.println("There was an error resetting dropbox document syncer: " + ex);
                ex.printStackTrace(System.err);
            }
        } else {
            // start a new syncing session now
            this.startSyncing();
        }
    }

    /**
     * The cached cipher is cleared here, so getCipher() builds a new one from the new password.
     */
    public void setPassword(String newPassword) {
        root.setParameter(NETSYNC_ENCRYPT_KEY_KEY, newPassword);
        synchronized (this) { cipher = null; }
        // now restart syncing with the new password
        resetSyncing();
    }

    /**
     * Cancel comes first, so the new timer from startSyncing replaces the old one. Errors from
     * either step are only logged.
     */
    private void resetSyncing() {
        try {
            this.cancel();
            this.startSyncing();
        }
        catch (Exception ex) {
            System.err.println("There was an error resetting dropbox document syncer: " + ex);
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Only raises the flag; the next timer run does the upload, so many edits within one 30-second
     * period lead to a single push.
     */
    private void dataWasChanged() {
        fileWasModified = true;
    }

    /**
     * Every transaction and account callback below funnels into dataWasChanged.
     */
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
    public void accountAdded(Account parent, Account newAccount) {
        dataWasChanged();
    }

    @Override
    public void accountBalanceChanged(Account changed) {
        dataWasChanged();
    }

    @Override
    public void accountDeleted(Account parent, Account oldAccount) {
        dataWasChanged();
    }

    @Override
    public void accountModified(Account modified) {
        dataWasChanged();
    }


    /**
     * cancel removes the listeners, so they are re-added here; removing first keeps them from
     * being added twice while still registered. Each call creates a new Timer thread whose first
     * run starts immediately.
     */
    public synchronized void startSyncing() {
        root.removeAccountListener(this);
        root.addAccountListener(this);
        root.getTransactionSet().removeTransactionListener(this);
        root.getTransactionSet().addTransactionListener(this);
        timerTask = new TimerTask() {
            @Override
            public void run() {
                sync();
            }
        };
        syncTimer = new Timer();
        syncTimer.schedule(timerTask, new Date(), POLLER_TIMEOUT);
    }

    /**
     * Returns the result of TimerTask.cancel for the current task, or true if none was scheduled.
     * Failures while stopping the timer are swallowed.
     */
    public boolean cancel() {
        if (syncTimer != null) {
            try { syncTimer.cancel(); } catch (Exception ex) { }
        }
        if (root != null) {
            root.removeAccountListener(this);
            TransactionSet txns = root.getTransactionSet();
            if (txns != null) {
                txns.removeTransactionListener(this);
            }
        }
        // Lets the interface drop any per-session state; the local-folder interface does nothing
        // here.
        dropbox.syncingStopped();
        synchronized (this) {
            if (timerTask != null) {
                final TimerTask theTask = timerTask;
                timerTask = null;
                return theTask.cancel();
            } else {
                return true;
            }
        }
    }

    /**
     * Synchronized so that two first calls cannot build two ciphers.
     */
    public synchronized MDSyncCipher getCipher() throws Exception {
        if (cipher != null) return cipher;
        // Built once and reused until the password changes.
        return cipher = new MDSyncCipher(getPassword(), true);
    }


    /**
     * Reads the whole stream into a byte array and closes the stream.
     */
    private static final byte[] readFully(InputStream in) throws IOException {
        // Copies 2048-byte chunks until read returns -1.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int r;
        while ((r=in.read(buf))>=0) {
            bout.write(buf, 0, r);
        }
        in.close();
        return bout.toByteArray();
    }


    /** Performs a dropbox sync - if the dropbox file is open */
    private void sync() {

        // Runs on the timer thread. The check is by identity, so a different document, or no
        // document, stops the timer.
        RootAccount currentRoot = syncManager.mdGUI.getCurrentAccount();
        if (currentRoot == null || currentRoot != root) {
            // the file was closed or another file was opened
            System.err.println("File no longer opened; canceling syncing!");
            cancel();
            return;
        }
        // When the interface is not connected, the run is skipped and the dirty flag stays set for
        // a later run.
        if (!dropbox.isConnected()) {
            // don't try to sync, just return
            return;
        }

        // Only logs applied without error are collected, so failed ones stay in the folder and are
        // tried again on the next run.
        ArrayList<String> processedFiles = new ArrayList<String>();

        try {
            if (Main.DEBUG) System.err.println("syncing with dropbox: " + dropbox);

            if (Main.DEBUG) System.err.println("  checking for txn logs...");
            String[] txnFiles = dropbox.listTxnFiles();
            if (Main.DEBUG) {
                printTXNsToConsole(txnFiles);
            }
            // A log that fails only returns false, so the loop moves on; an exception from listing
            // skips the rest of the logs, but the push below still runs.
            for(String txnFile: txnFiles) {
                if (Main.DEBUG) System.err.println("  processing txn log: "+txnFile);
                if (applyTransactionFile(txnFile)) {
                    processedFiles.add(txnFile);
                }
            }
            if (Main.DEBUG) System.err.println("  done checking txn files");
        }
        catch (Exception ex) {
            System.err.println("Syncing error with dropbox " + dropbox + ": " + ex);
            ex.printStackTrace(System.err);
        }

        if (fileWasModified) {
            // now push the current state after the transaction files were applied
            try {
                long then = System.currentTimeMillis();
                // Cleared before the save so that edits made during it raise the flag again;
                // saveStateFileToDropbox sets it back to true on failure.
                fileWasModified = false;
                saveStateFileToDropbox();
                if (Main.DEBUG) System.err.println("  done (" + (System.currentTimeMillis() - then) + " ms)");
            }
            catch (Exception ex) {
                System.err.println("  error pushing state to dropbox: " + dropbox +": "+ex);
                ex.printStackTrace(System.err);
            }
        }

        // Deletion comes after the push, so the uploaded state already includes the applied logs.
        // A log that cannot be deleted is only reported and is applied again on the next run.
        if (processedFiles.size()>0) {
            // now we need to delete the successfully processed transaction files
            for(String processedFile: processedFiles) {
                if (Main.DEBUG) System.err.println("  deleting processed txn file: "+processedFile);
                try {
                    dropbox.deleteFile(processedFile);
                    if (Main.DEBUG) System.err.println("  deleted");
                } catch (Exception ex) {
                    System.err.println("dropbox sync: error deleting processed txn file ("+processedFile+"): "+ex);
                }
            }
        }
        if (Main.DEBUG) System.err.println("syncing finished");
    }

    private void printTXNsToConsole(String[] txnFiles) {
        if (txnFiles == null || txnFiles.length == 0) {
            System.err.println("<no transaction files in " + dropbox + ">");
        } else {
            System.err.println("Transaction files in " + dropbox + ": ");
            for (String txnFile: txnFiles) {
                System.err.println("  " + txnFile);
            }
        }
    }

    /**
     * Reads the whole encrypted log, decrypts it in memory and hands it to SyncTxnReaderX. The
     * reader runs on the Swing event thread, directly if already there and otherwise through
     * invokeAndWait, which blocks the timer thread. The cipher's lock is held throughout, so other
     * users of the same cipher cannot interleave. Returns false when the reader records an error
     * or when any step throws.
     */
    boolean applyTransactionFile(String filename) {
        InputStream in = null;
        try {
            MDSyncCipher cipher = getCipher();
            SyncTxnReaderX syncer;
            synchronized (cipher) {
                byte[] buf = readFully(dropbox.readFile(filename));
                byte[] decBuf = cipher.decryptBytes(buf);
                syncer = new SyncTxnReaderX(root, new ByteArrayInputStream(decBuf));
                if (SwingUtilities.isEventDispatchThread()) {
                    syncer.run();
                } else {
                    SwingUtilities.invokeAndWait(syncer);
                }
            }
            if (syncer.error!=null) {
                System.err.println("Error reading synced transactions: "+syncer.error);
                return false;
            }
            return true;
        }
        catch (Exception ex) {
            System.err.println("Error processing synced transaction file ("+filename+"): "+ex);
            return false;
        }
        finally {
            try { if (in!=null) in.close(); } catch (Throwable t) { }
        }
    }


    /**
     * Streams the state through the cipher into a temp file, uploads it and deletes it. It then
     * uploads a four-line info file: book name, data-file name without extension plus local time,
     * hex test ciphertext and build number. Any failure sets the dirty flag again.
     */
    void saveStateFileToDropbox() {
    
        System.err.println("Saving state file to dropbox");
    
        FileOutputStream out = null;
        try {
            SyncStateWriter stateWriter = new SyncStateWriter(syncManager, root, syncManager.getSyncHistoryInDays());

            MDSyncCipher cipher = getCipher();

            // first create the state file on the local system
            File tmpFile = File.createTempFile("pelnovia_db_sync_m", "");
            tmpFile.deleteOnExit();
            out = new FileOutputStream(tmpFile);
            if (Main.DEBUG) System.err.println("dropboxsync: saving state to temp file: " + tmpFile.getAbsolutePath());
            // Reset before each encrypted stream so that each file starts from fresh cipher state.
            cipher.resetEncryptCipher();
            OutputStream cipherOutStream = cipher.getEncryptStream(out);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(cipherOutStream, "UTF8"));
            stateWriter.writeTo(writer);
            // Closing the writer also closes the cipher stream, which writes the final encrypted
            // block before the upload.
            writer.close();

            dropbox.writeFile(BASE_STATE_FILENAME, tmpFile);
            tmpFile.delete();
        
            // now we write mdsyncinfo.txt
            byte[] cipherTestBytes = cipher.encryptBytesNoPadding(ENCRYPTION_TEST_STRING.getBytes("UTF8"));
            // Hex keeps the ciphertext printable inside the text info file.
            String cipherHexString = StringUtils.encodeHex(cipherTestBytes, false);
            // Weekday, month name, day, year and 12-hour time with AM/PM, in the default locale
            // and time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d, yyyy h:mm a");
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(bout, "UTF8"));
            writer.write(
                     "" + root.getAccountBook().getName() + "\n"
                    + StringUtils.stripExtension(root.getDataFile().getName())
                    + " (" + dateFormat.format(new Date()) + ")" + "\n"
                    + cipherHexString + "\n"
                    // build number
                    + syncManager.mdGUI.getMain().getBuild() + "\n");
            writer.flush();
            writer.close();
        
            dropbox.writeFile(LABEL_FILENAME, new ByteArrayInputStream(bout.toByteArray()));

        } catch (Exception ex) {
            // Restored so the next timer run tries the whole push again.
            fileWasModified = true;
            System.err.println("Error writing current state: " + ex);
            ex.printStackTrace(System.err);
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
            }
        }
    }

}
