/*
 * Keeps a book and a sync folder in step. Listener callbacks set a dirty flag. Each sync pass
 * decides whether the state file needs pushing, then applies the transaction files the folder
 * lists, oldest remote timestamp first, through SyncTxnReaderX. It then writes the full book state
 * plus an unencrypted label file when needed, and finally deletes the transaction files that
 * applied without error. The dirty flag is shared by both folders in a pass: once the primary push
 * clears it, the secondary folder is pushed only if its own timestamp check finds it behind the
 * book.
 */
package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.TransactionListener;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okio.Buffer;
import okio.BufferedSource;

/**
 * This handles the logic of syncing changes to a book into a folder.
 */
public class DocumentFolderSyncer implements TransactionListener, AccountListener {
    /**
     * Name of the full-state file in the folder; its remote timestamp is compared with the book's
     * last-modified time to decide whether a push is needed.
     */
    private static final String BASE_STATE_FILENAME = "mdata-v1";

    public static final String ENCRYPTION_TEST_STRING = "Hello, how are you?";
    /**
     * Written unencrypted beside the state file, holding the book name, wrapper description and
     * time, the hex test cipher, and the build.
     */
    public static final String LABEL_FILENAME = "mdsyncinfo.txt";

    protected AccountBookWrapper wrapper;
    protected AccountBook book;

    /**
     * Set by any listener event and cleared just before a state-file push; a failed push sets it
     * again, so it is retried on the next sync.
     */
    private volatile boolean fileWasModified = false;
    /**
     * Local time of our last push to each folder, used as a floor when that folder's remote
     * timestamp lags behind what we just wrote.
     */
    private final Map<AbstractSyncFolder, Long> knownBaseWriteTimes = new HashMap<>();

    /**
     * Construction does not register this object as a transaction or account listener, so the
     * dirty flag only follows edits once it has been added to the book's listeners.
     */
    public DocumentFolderSyncer(AccountBookWrapper wrapper) {
        this.wrapper = wrapper;
        this.book = wrapper.getBook();
    }

    /**
     * Every listener callback below funnels here; the flag only records that something changed,
     * not what, since each push rewrites the whole state file.
     */
    private void dataWasChanged() {
        fileWasModified = true;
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
     * A null primary folder skips the whole pass, including the secondary folder; otherwise the
     * primary is fully synced (check, apply, push, delete) before the secondary starts.
     */
    public void performSyncing(AbstractSyncFolder folder, AbstractSyncFolder secondarySyncFolder) {
        if (folder == null) {
            AppDebug.SYNC.log("Not connected to syncFolder; not attempting to sync");
            return;
        }
        syncBetweenFolders(folder);

        if (secondarySyncFolder != null)
            syncBetweenFolders(secondarySyncFolder);
    }

    /**
     * Pairs a transaction file name with its remote timestamp so files can be applied oldest
     * first; a file whose timestamp could not be read carries 0 and sorts ahead of any with a
     * positive timestamp.
     */
    private static class TimestampedFile implements Comparable<TimestampedFile> {
        private final long timestamp;
        private final String name;

        private TimestampedFile(String name, long timestamp) {
            this.name = name;
            this.timestamp = timestamp;
        }

        @Override
        public int compareTo(TimestampedFile other) {
            if (other == null) return 1;
            if (this.timestamp < other.timestamp) return -1;
            if (this.timestamp > other.timestamp) return 1;
            return 0;
        }
    }

    /**
     * Runs one pass against one folder in a fixed order: decide whether the state needs pushing,
     * apply incoming transaction files, push the state if dirty, then delete the files that were
     * applied.
     */
    private void syncBetweenFolders(AbstractSyncFolder folder) {
        // see if we've written the base file
        try {
            // When the flag is already set, no remote lookup is needed.
            if (!fileWasModified) {
                long localModification = book.getLastModified();
                // The remote time is the later of our own recorded write time and the folder's
                // timestamp: for example, the book was modified at 5000 and the folder reports
                // 3000, but we wrote at 6000, so 6000 is used and no push happens.
                long remoteModification = Math.max(knownBaseWriteTimes.getOrDefault(folder, 0L), folder.getFileTimestamp(BASE_STATE_FILENAME));
                fileWasModified = (remoteModification < localModification);
                AppDebug.SYNC.log(() -> BASE_STATE_FILENAME + " sync status. Local modified: " + new Date(localModification) + ";  Remote modification: "
                        + new Date(remoteModification) + ";  needsPush: " + fileWasModified);
            }
        } catch (Exception e) {
            AppDebug.ALL.log("error checking file modification status: " + e);
            // A failure reading timestamps is treated as dirty, so an unknown remote state is
            // overwritten by a push rather than left as it is.
            fileWasModified = true;
        }

        // look for dropbox updates
        ArrayList<String> processedFiles = new ArrayList<>();
        try {

            try {
                // A missing folder is created before listing; failures here are only logged, and a
                // listing failure below is then caught by the outer handler.
                if (!folder.exists("")) {
                    folder.createParents();
                }
            } catch (Exception e) {
                System.err.println("Unable to check if sync folder (" + folder + ") exists: " + e);
            }

            AppDebug.SYNC.log(() -> "  checking for txn logs...");
            String[] txnFiles = folder.listTxnFiles();

            // A null listing counts as no files, so the pass still goes on to the push step.
            if (txnFiles == null) {
                txnFiles = new String[0];
            }

            //note: it's not sufficient to have a general logical timestamp for all files - its possible that some
            //files have been delivered by some mechanism and not others - they can't be considered a batch by ordering.
            List<String> timestampSortedFilenames = Arrays.stream(txnFiles)
                    .map(filename -> {
                        // A file whose timestamp lookup throws still takes part in the pass, with
                        // timestamp 0.
                        long timestamp = 0;
                        try {
                            timestamp = folder.getFileTimestamp(filename);
                        } catch (Exception ignored) {
                        }
                        return new TimestampedFile(filename, timestamp);
                    }).sorted().map(tsFile -> tsFile.name).collect(Collectors.toList());

            for (String txnFile : timestampSortedFilenames) {
                AppDebug.SYNC.log(() -> "  processing mobile txn file: " + txnFile);
                // Only files that applied without error are queued for deletion; a failing file
                // stays in the folder and is tried again on every later pass.
                if (applyTransactionFile(folder, txnFile)) {
                    processedFiles.add(txnFile);
                }
            }

            // Counts every listed file, including any that failed to apply.
            if (txnFiles.length > 0) {
                AppDebug.SYNC.log("MDSYNC retrieved and applied " + txnFiles.length + " updates from mobile sync");
            }

        } catch (Exception e) {
            // Listing or applying errors do not stop the pass; the state push and the deletion of
            // already applied files still run.
            System.err.println("Syncing error with syncFolder " + folder + ": " + e);
            e.printStackTrace(System.err);
        }

        // update our state file
        if (fileWasModified) {
            try {
                long startTime = System.currentTimeMillis();
                // Cleared before the save so changes arriving during it are pushed next sync;
                // saveStateFileToDropbox rethrows its errors, so a failed write sets it again.
                fileWasModified = false;
                saveStateFileToDropbox(folder);
                AppDebug.SYNC.log(() -> "mobile sync completed in " + (System.currentTimeMillis() - startTime) + " ms");
                // Recorded after a successful write so the next timestamp check uses this time as
                // a floor even if the folder still reports an older time for the state file.
                knownBaseWriteTimes.put(folder, System.currentTimeMillis()); // since it's just been written...
            } catch (Exception e) {
                // Restores the flag so the next pass retries the push.
                fileWasModified = true;
                AppDebug.ALL.log("  error pushing state to syncFolder: " + folder + ": " + e);
                e.printStackTrace(System.err);
            }
        }

        // delete any txn files we processed
        if (processedFiles.size() > 0) {
            // Delete failures are logged per file and the remaining deletions still run; a file
            // left behind is listed and applied again on a later pass.
            for (String processedFile : processedFiles) {
                AppDebug.SYNC.log(() -> "  deleting processed txn file: " + processedFile);
                try {
                    folder.delete(processedFile);
                } catch (Exception e) {
                    System.err.println("syncFolder sync: error deleting processed txn file (" + processedFile + "): " + e);
                }
            }
        }
    }

    /**
     * Streams one file through SyncTxnReaderX, which reports failure through its error field
     * rather than by throwing; that error and any read exception both yield false, so the caller
     * keeps the file. The resources close whether or not reading succeeds.
     */
    private boolean applyTransactionFile(AbstractSyncFolder folder, String filename) {
        try {
            try (BufferedSource source = folder.readFile(filename);
                    InputStream inputStream = source.inputStream()) {
                SyncTxnReaderX syncer = new SyncTxnReaderX(wrapper, inputStream);
                syncer.run();
                if (syncer.error != null) {
                    System.err.println("Error reading synced transactions from file " + filename + ": " + syncer.error);
                    syncer.error.printStackTrace(System.err);
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            System.err.println("Error processing synced transaction file (" + filename + "): " + e);
            return false;
        }
    }

    /**
     * Writes the full book state first, then the label file, so a freshly timestamped label only
     * appears after the state write has returned. Any failure is rethrown so the caller restores
     * the dirty flag.
     */
    private void saveStateFileToDropbox(AbstractSyncFolder folder) {
        try {
            AppDebug.SYNC.log(() -> "dropboxsync: saving state to sync folder: " + BASE_STATE_FILENAME);

            // write the current state of the book to the base state file
            Buffer buffer = new Buffer();
            // The whole state is serialised into an in-memory buffer before anything is sent to
            // the folder.
            new SyncStateWriter(wrapper).writeTo(buffer);
            folder.writeFile(BASE_STATE_FILENAME, buffer);
            // also write an encrypted test string into an unencrypted label file so that we can check
            // if the current password/key is correct
            byte[] cipherTestBytes = folder.encryptBytes(ENCRYPTION_TEST_STRING.getBytes(StandardCharsets.UTF_8));
            // Hex text keeps the binary cipher readable inside the plain-text label file.
            String cipherHexString = StringUtils.encodeHex(cipherTestBytes, false);
            Date timestamp = new Date();
            String humanTimestamp = new SimpleDateFormat("EEE, MMM d, yyyy h:mm a").format(timestamp);
            Buffer labelBuffer = new Buffer();
            // Four newline-terminated lines: book name, wrapper description with the formatted
            // time, the test cipher hex, and the build.
            labelBuffer.writeUtf8(book.getName() + "\n" + wrapper.toString()
                    + " (" + humanTimestamp + ")\n" + cipherHexString + "\n" +
                    Main.mainObj.getBuild() + "\n");
            folder.writeUnencryptedFile(LABEL_FILENAME, labelBuffer);

        } catch (Exception e) {
            System.err.println("Error writing current state: " + e);
            e.printStackTrace(System.err);
            // Wrapped as unchecked so the caller's catch sees it and marks the data dirty again.
            throw new RuntimeException(e);
        }
    }
}
