package com.zaltaria.tiksync;

import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Syncer {
	
    public static final String TXN_TYPE_DEL = "del";
    public static final String TXN_TYPE_DEL_PREFIX = TXN_TYPE_DEL + ".";

    public static final String UPLOAD_FILE_NAME = "txns.upload";

    /** directory of files containing txns that should be pushed to outgoing/ repo */
    public static final String OUTGOING_PATH = "tiksync" + "/" + "out";
    /** if a file with this path exists, we forcefully push our entire data resync to the sync folder */
    public static final String FORCE_PUSH_RESYNC_FILE = "tiksync/force_push_resync";
    /** if a file with this path exists, we forcefully pull an entire resync from the sync folder */
    public static final String FORCE_PULL_RESYNC_FILE = "tiksync/force_pull_resync";
    /** directory to put txn files into after pulling them from sync folder */
    public static final String INCOMING_PATH = "tiksync" + "/in";

    public static final String TRUNK_DOWNLOAD_FILE_NAME = "tiksync" + "/trunk_dl";
    public static final String TRUNK_SAVE_FILE_NAME     = "tiksync" + "/trunk_sv";
    /** trunk file stored locally, latest state of the data file */
    public static final String TRUNK_FILE_NAME          = "tiksync" + "/trunk";

    private static final String PROCESSED_TXN_FILES_FILENAME = "tiksync/processed.dct";

    public static final String UPLOAD_BUFFER_FILE_NAME = "tiksync/uploadbuf";

    public static final String TEMPORARY_TXN_FILE_EXTENSION = "txn-tmp";
    public static final String TXN_FILE_EXTENSION = "txn";
	    // remote sync folder paths and extensions
	    private static final String SYNC_FILE_TXN_PATH_PREFIX = "v3";
	    private static final String ONLINE_OLD_TRUNK_FILENAME = "mdata-v1";
	    public static final String OUTGOING_TXN_FILE_EXTENSION = "mdtxn";
	
	public static final String SYNC_INFO_FILE = "tiksync_info.txt";
	public static final String SYNC_KEY_TEST_FILE = "key_test";
	public static final String SYNC_KEY_TEST_VALUE = "Hello, how are you?";
	public static final String SYNC_KEY_TEST_KEY = "test";
	
    final private SyncStorage storage;

    static public boolean DEBUG = false;
    
    private static SimpleDateFormat txnLogDateFormat = new SimpleDateFormat("yyyyMMdd");

    private SyncableDoc doc;
    private SyncFolder syncFolder;
    private final Object docLock = new Object();

    private boolean keepSyncing = true;
    private boolean isSyncing = false;

    private Object pushLock = new Object();
    private OutputStream outgoingTxnFile = null;
    private String outgoingTxnFilePath = null;
    private HashMap<String, Long> deletedItems = new HashMap<String, Long>();
    private StreamTable processedTxnFiles = new StreamTable();

    private Syncer thisSyncer;
	private SyncThread syncThread;
	private boolean paused = false;
	private Object pauseLock = new Object();
    private DateFormat logFileDateFormat = null;
	
	public Syncer(SyncableDoc doc) {
        if (doc==null) throw new NullPointerException();
        thisSyncer = this;
        this.doc = doc;
        this.storage = doc.getLocalStorage();
		
        logFileDateFormat = new SimpleDateFormat("yyyyMMddHHmmss_SSS");
        logFileDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

	    InputStream processedIn = null;
		try {
	        SyncStorage storage = doc.getLocalStorage();
	        if (storage.exists(PROCESSED_TXN_FILES_FILENAME))
	            processedIn = storage.openFileForReading(PROCESSED_TXN_FILES_FILENAME);
	        if (processedIn != null) processedTxnFiles.readFrom(processedIn);
		} catch (Exception e) {
		    System.err.println("Error reading processed transaction file state");
		} finally {
		    if (processedIn != null) {
		        try {
		            processedIn.close();
		        } catch (IOException e) {
		        }
		    }
		}
	}
	
	public SyncableDoc getSyncedDocument() {
	    return doc;
	}
	
	public void setSyncFolder(SyncFolder syncFolder) {
	    this.syncFolder = syncFolder;
		keepSyncing = true;
	}
	
	public void doInitialLoad() throws Exception {
		// A trunk is rewritten only when the load found deletions or updates.
		if(loadAllSyncedItems()) {
			// if there were cleanups or records deleted, we write the trunk file out so we don't have to repeat this operation next time:
			saveNewTrunkFile(false);
		}			
	}

	/** loads the local trunk file and any unprocessed local txn files; returns whether cleanups or deletions occurred */
    boolean loadAllSyncedItems() throws Exception {
	    doc.setFinishedInitialLoad(false);

		boolean needsCleanup = false;
        
        try {
            SyncStorage storage = doc.getLocalStorage();
            long startTime = System.currentTimeMillis();
            
            // load the trunk data file
            if(storage.exists(TRUNK_FILE_NAME)) {
                System.err.println("reading trunk data " + TRUNK_FILE_NAME);
                needsCleanup = applyTxnsFromStream(storage.openFileForReading(TRUNK_FILE_NAME), true); // new trunk file!
            }
            System.err.println("trunk data loaded (" + ((System.currentTimeMillis() - startTime)/1000.00F) + " seconds), checking for incremental updates");
            
            // check the /out and /in folders for log files which may not have been processed/included in the txn log file:
            String fileList[] = storage.listFiles(OUTGOING_PATH);
            for(String filename : fileList) {
                // Names matching "txns.out", ".txns", ".txn" or a "._" prefix are read; ".txn-tmp"
                // and ".mdtxn" files are not.
                if(filename.equals("txns.out") || filename.endsWith(".txns") || filename.endsWith(".txn") || filename.startsWith("._")) {
                    // Files are matched by bare name, so one with the same name in /out and /in is
                    // read only once.
                    if(processedTxnFiles.containsKey(filename)) continue; // skip files that we've already applied transactions from
                    try {
                        System.err.println(" reading txn file " + filename);
                        if(applyTxnsFromStream(storage.openFileForReading(OUTGOING_PATH + "/" + filename), false)) needsCleanup = true;
                        // A file is marked processed only if it loaded without error, so a failed
                        // file is tried again on the next load.
                        processedTxnFiles.put(filename, System.currentTimeMillis());
                    } catch (Exception e) {
                        System.err.println("error loading txn file " + OUTGOING_PATH + "/" + filename + "; continuing. error: " + e);
                    }
                }
            }
            
            fileList = storage.listFiles(INCOMING_PATH);
            for(String filename : fileList) {
                if(filename.equals("txns.out") || filename.endsWith(".txns") || filename.endsWith(".txn") || filename.endsWith("." + OUTGOING_TXN_FILE_EXTENSION) || filename.startsWith("._")) {
                    if(processedTxnFiles.containsKey(filename)) continue; // skip files that we've already applied transactions from
                    try {
                        System.err.println(" reading txn file " + filename);
                        if(applyTxnsFromStream(storage.openFileForReading(INCOMING_PATH + "/" + filename), false)) needsCleanup = true;
                        processedTxnFiles.put(filename, System.currentTimeMillis());
                    } catch (Exception e) {
                        System.err.println("error loading txn file " + INCOMING_PATH + "/" + filename + "; continuing. error: " + e);
                    }
                }
            }
            
        }
        
        finally {
            // The flag is reset even on failure so later deletes are still logged and callers
            // don't stay in loading state.
            doc.setFinishedInitialLoad(true);
        }
		return needsCleanup;
	}
	
	/**
	 * Clears local items first, then rebuilds them from the trunk and any unprocessed local logs.
	 */
	public void replaceLocalDataWithSynced() throws Exception {
        doc.resetLocalData();
        loadAllSyncedItems();
    }
	
	public void saveNewTrunkFile(boolean resetSyncState) throws Exception {
        long startTime = System.currentTimeMillis();
        SyncStorage storage = doc.getLocalStorage();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // The processed-file state is captured before the lock and saved only after the trunk has
        // been moved into place. If the save stops part-way, the older processed list is kept and
        // files get replayed, which timestamp checks absorb.
        processedTxnFiles.writeTo(bout); // will write this out at the end, after the files are actually deleted
        
        synchronized(pushLock) {
            // [Note: needs to be in same pushlock synchronized block so nobody tries to push between lines below]
            String txnOutFiles[] = storage.listFiles(OUTGOING_PATH);
            String txnInFiles[] = storage.listFiles(INCOMING_PATH);
            
            // first write our current state out to a temporary location
            syncTxnLogToStorage(); // push any outstanding information into storage, and then write everything out to disk:
            // The trunk is written to a separate file and then moved over, so a crash during the
            // write leaves the previous trunk intact.
            Writer wout = new BufferedWriter(new OutputStreamWriter(storage.openFileForWriting(TRUNK_SAVE_FILE_NAME), "UTF8"));
            try {
                SyncRecord info = new SyncRecord();
                for(SyncableItem item : doc.allItems()) {
                    info.clear();
                    item.itemWillSync(info);
                    String itemType = item.getSyncItemType();
                    // Each item is written as a "mod.<type>" record, so loading the trunk replays
                    // it as a create or an update.
                    info.setLabel("mod." + itemType);
                    info.writeSet(wout);
    		    }
            }
            finally {
                wout.close();
            }
            if (DEBUG)
                System.err.println("DATA: finished writing in " + ((System.currentTimeMillis() - startTime)/1000.0) + " seconds");

            startTime = System.currentTimeMillis();
            doc.getLocalStorage().moveFile(TRUNK_SAVE_FILE_NAME, TRUNK_FILE_NAME);

            if (resetSyncState) {
                // we do a hard reset of the syncing state, going back to an empty state pending re-initiation of sync.
                
                // delete any outgoing transaction files from the out / in directories
                for(String outFilePath : txnOutFiles) {
                    if(!outFilePath.endsWith(".mdtxn")) continue; // only sync log files are removed
                    try {
                        storage.delete(OUTGOING_PATH + "/" + outFilePath);
                    }
                    
                    catch (Exception e) {
                        System.err.println("error deleting outgoing transaction files (" + e + "). It's ok, timestamp conflict resolution will take care of it.  It'll just waste a bit of disk space and RAM/CPU");
                    }
                }
                for(String inFilePath : txnInFiles) {
                    if(!inFilePath.endsWith(".mdtxn")) continue; // only sync log files are removed
                    try {
                        storage.delete(INCOMING_PATH + "/" + inFilePath);
                    }
                    
                    catch (Exception e) {
                        System.err.println("error deleting incoming transaction file (" + inFilePath + "): " + e + "\nIt's ok, timestamp conflict resolution will take care of it.  It'll just waste a bit of disk space and RAM/CPU");
                    }
                }
            }
        }
        
        if (DEBUG)
            System.err.println("DATA: renaming/pushing from temp file took an additional " + ((System.currentTimeMillis() - startTime)/1000.0) + " seconds");
        
        try {
            doc.getLocalStorage().writeToFileAtomically(bout.toByteArray(), PROCESSED_TXN_FILES_FILENAME);
        } catch (Exception e) {
            System.err.println("Error saving processed transaction log state");
        }
    }
	
	public synchronized String downloadTrunkFile() throws Exception {
        
        // The stream is closed in finally even if writing or moving the local copy fails.
        InputStream in = syncFolder.readFile(ONLINE_OLD_TRUNK_FILENAME);
        try {
            doc.getLocalStorage().writeToFile(TRUNK_DOWNLOAD_FILE_NAME, in);
            doc.getLocalStorage().moveFile(TRUNK_DOWNLOAD_FILE_NAME, TRUNK_FILE_NAME);
        }
        finally {
            in.close();
        }
        
        return TRUNK_FILE_NAME;
    }

	/**
	 * A dead thread is replaced, so calling this again restarts syncing after stopSyncing.
	 */
	public synchronized void runInBackground() {
        // OK to call multiple times (we won't recreate syncthread if it already exists)
        if(syncThread != null && syncThread.isAlive())
            return;
        
        syncThread = new SyncThread();
        keepSyncing = true;
        syncThread.start();
    }

	public synchronized void stopSyncing() {
	    keepSyncing = false;
	    if(syncThread == null || !syncThread.isAlive())
	        return;
	
	    // Holding pushLock blocks new addTxn writes while the outgoing log is flushed and closed.
	    synchronized(pushLock) {
	        // wait here until finish writing outgoing transactions
	        
	        try {
	            syncTxnLogToStorage();
	        } catch (IOException e) {
	            System.err.println("Error syncing transaction log to storage: " + e);
	            e.printStackTrace(System.err);
	        }
	
	        // check for null again in case it changed since assignment
	        if(syncThread != null && syncThread.isAlive()) {
	            System.err.println("Shutting down syncing for file");
	            keepSyncing = false;
	            
	            try {
	                synchronized (syncThread) {
	                    syncThread.notifyAll();
	                }
	                // Waits at most 20 seconds; a thread still running after that is left to
	                // finish on its own.
	                syncThread.join(20 * 1000);
	            }
	            catch (Exception e) {
	                System.err.println("Error waiting for syncing thread to finish.  Will interrupt it and let it resume later");
	                syncThread.interruptSyncing();
	                e.printStackTrace(System.err);
	            }
	        }
	    }
	}
	
	public boolean isPausing() {
	    return paused;
	}
	
	public void pauseThread() {
	    synchronized (pauseLock) {
	        paused = true;
	    }
	}
	
	public void resumeThread() {
	    synchronized (pauseLock) {
	        paused = false;
	        // Only the sync thread waits on pauseLock, so waking one waiter is enough.
	        pauseLock.notify();
	    }
	}
	
	public boolean isRunningInBackground() {
	    return syncThread != null && keepSyncing && syncThread.isAlive();
	}
	
	public boolean isSyncing() {
	    return isSyncing;
	}
	
	// Sync Listeners
	
	private CopyOnWriteArrayList<SyncListener> syncListeners = new CopyOnWriteArrayList<SyncListener>();
	
	public void addSyncListener(SyncListener syncListener) {
	    syncListeners.add(syncListener);
	}
	
	public void removeSyncListener(SyncListener syncListener) {
	    syncListeners.remove(syncListener);
	}

    public void forceResyncFromLocal() throws Exception {
        saveNewTrunkFile(true);
        // The marker is written after the local dump, so the next master cycle uploads that dump
        // as the new trunk.
        storage.writeToFileAtomically(new byte[0], FORCE_PUSH_RESYNC_FILE);
    }

    public boolean resetSyncingAndWaitForRemoteData() throws Exception {
        storage.writeToFileAtomically(new byte[0], FORCE_PULL_RESYNC_FILE);
        runInBackground();
        // This returns once the sync thread removes the marker, or once syncing is stopped; true
        // means the reset did not finish.
        while (storage.exists(FORCE_PULL_RESYNC_FILE) && keepSyncing) {
            Thread.sleep(500);
        }
        return storage.exists(FORCE_PULL_RESYNC_FILE);
    }

    private class SyncThread extends Thread {
		
		public SyncThread() {
			super("TIKSync async thread");
		}
		
		public void interruptSyncing() {
		    if(DEBUG) System.err.println("supposed to interrupt syncing!");
		    interrupt();
		}
		
		@Override
		public void run() {
		    while(keepSyncing) {
		        if(DEBUG) System.err.println("in syncer loop");
		        
                // wait until we are not paused
		        synchronized (pauseLock) {
		            while (paused) {
                        try {
                            pauseLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
		        }
		        
                if (!keepSyncing)
                    return;
                
                SyncStorage storage = doc.getLocalStorage();
		        
		        boolean trunkDataReset = false;
		        
		        try {
		            isSyncing = true;
		            doc.syncingBegan();
		            
		            boolean resetLocalData = false;
		            String downloadedTrunkFile = null;
		            
		            if (doc.isSyncMaster()) {
		                
		                // A force-push marker, or a sync folder with no v3 directory, makes the
		                // master upload its full state as a new trunk.
		                boolean needToFullyResync = storage.exists(FORCE_PUSH_RESYNC_FILE);
		                if (!needToFullyResync) {
                            try {
                                needToFullyResync = !syncFolder.exists(SYNC_FILE_TXN_PATH_PREFIX); // no sign of a v3 sync folder, so we need to resync
                            }
                            catch (Exception e) {
                                System.err.println("Unable to check existence of v3 sync folder: " + e + "; perhaps we're offline?");
                            }
                        }
		                
		                if (needToFullyResync) {
		                    // upload local data to a new master txn file
		                    saveNewTrunkFile(true); // reset local syncing state along with the fresh dump
        		            
                            // The remote listing is taken before the upload, so the cleanup below
                            // cannot delete the trunk that was just written.
                            List<String> oldSyncLogs = syncFolder.exists(SYNC_FILE_TXN_PATH_PREFIX) ? syncFolder.listFiles(SYNC_FILE_TXN_PATH_PREFIX) : new ArrayList<String>(); // to clean up after we save the new one

                            String txnFileName = "trunk-" + new SimpleDateFormat("yyyyMMddHHmm").format(new Date()) + "." + OUTGOING_TXN_FILE_EXTENSION;
                            String outgoingTxnFile = SYNC_FILE_TXN_PATH_PREFIX + "/" + txnFileName;
                            if (DEBUG)
                                System.err.println("uploading new trunk file " + outgoingTxnFile + " to syncFolder");
                            InputStream in = storage.openFileForReading(TRUNK_FILE_NAME);
                            try {
                                syncFolder.writeFile(outgoingTxnFile, in);
                            }
                            finally {
                                in.close();
                            }

                            // The master marks its own trunk as processed so its next pull does
                            // not reset local data from it.
                            processedTxnFiles.put(txnFileName, System.currentTimeMillis());
                            
                            // delete any old txn files (we don't need them now that the sync-master has dumped its local state/data)
                            for (String oldFile : oldSyncLogs) {
                                if (!oldFile.endsWith(".mdtxn"))
                                    continue;
                                
                                System.err.println("deleting stale sync log file: " + SYNC_FILE_TXN_PATH_PREFIX + "/" + oldFile);
                                syncFolder.deleteFile(SYNC_FILE_TXN_PATH_PREFIX + "/" + oldFile);
                            }
                            // The marker is removed only after the upload and cleanup succeed, so
                            // a failure retries the full push next cycle.
                            storage.delete(FORCE_PUSH_RESYNC_FILE);
		                }
		            }
		            else {
		                // check for force local resync:
		                resetLocalData = storage.exists(FORCE_PULL_RESYNC_FILE);
		                if (resetLocalData) {
		                    // flush any pending outgoing transactions first
		                    syncTxnLogToStorage();
		                    storage.delete(TRUNK_FILE_NAME);
		                    // replace ALL local sync state with fresh (empty) state; we will replay everything from the sync folder
                            storage.delete(INCOMING_PATH);
                            storage.delete(OUTGOING_PATH);
                            doc.resetLocalData();
                            processedTxnFiles.clear();
                            doc.notifyDataReplaced();
		                }
		            }
                    
		            // keepSyncing may be cleared by stopSyncing or goneAway at any point, so it is
		            // checked around the push to exit quickly.
		            if (keepSyncing)
		                pushOutgoingTxns();
		            if (!keepSyncing)
		                return;
		            
    		        // sync with cloud and pull any incoming txns:
    		        if(pullIncomingTxns(downloadedTrunkFile)) saveNewTrunkFile(false);
                    isSyncing = false;

                    pushUpdatedInfo();
    		        doc.syncingFinished(true, null);
    		        // done syncing, clean up state:
    		        if (resetLocalData) {
    		            // The pull-resync marker is removed only after a successful cycle;
    		            // resetSyncingAndWaitForRemoteData polls for this.
    		            storage.delete(FORCE_PULL_RESYNC_FILE);
    		        }
		        }
		        catch (Exception e) {
		            System.err.println("Error receiving and/or processing incoming txns: " + e);
		            isSyncing = false;
		            doc.syncingFinished(false, e.getLocalizedMessage());
		            if(DEBUG) e.printStackTrace(System.err);
		        }
		        finally {
		            if(trunkDataReset)
		                doc.notifyDataReplaced();
		            else
		                doc.notifyDataUpdated();
		        }
		        
		        // now just wait until we want to sync again!
		        if(keepSyncing) {
		            try {
		                // This locks syncThread but waits on the inner thread instance itself,
		                // which is the same object only when this thread is the current
		                // syncThread.
		                synchronized (syncThread) {
		                    wait(30 * 1000); // sleep up to 30 seconds, or until notified or interrupted
		                }
		            } catch (InterruptedException e) {
		                // it's ok if we're woken up early and keepSyncing is still true -- just continue syncing
		                if(!keepSyncing) {
		                    if(DEBUG) {
		                        System.err.println("interrupted while sleeping after syncing");
		                        e.printStackTrace();
		                    }
		                }
		            }
		        }
		    }
		}
	}

    private class TxnFileInfo {
        String filename;
        String localPath;
        String remotePath;
        TxnFileInfo(String filename, String localPath, String remotePath) {
            this.filename = filename;
            this.localPath = localPath;
            this.remotePath = remotePath;
        }
        /** @return true if the filename starts with "trunk-" */
        public boolean isTrunkFile() {
            return filename.startsWith("trunk-");
        }
        @Override
        public String toString() {
            return filename;
        }
    }

    /**
     * Pulls and applies any pending remote transaction files and returns whether the trunk file should be re-saved
     * because cleanups or deletions occurred.
     */
    
    private boolean pullIncomingTxns(String downloadedTrunkFile) {
        SyncStorage storage = doc.getLocalStorage();
        
        ArrayList<TxnFileInfo> txnFiles = new ArrayList<TxnFileInfo>();
        try {
            
            if(downloadedTrunkFile != null) {
                // if we downloaded the trunk, we delete /in files from here since they're now irrelevant
                
                for(String filename : storage.listFiles(INCOMING_PATH)) {
                    // The message prints when delete returns true, which does not match its
                    // wording; leave it to the maintainer to check what that return value means.
                    if(storage.delete(INCOMING_PATH + "/" + filename)) {
                        if(DEBUG) System.err.println("SYNC: unable to delete cached txn file: " + INCOMING_PATH + "/" + filename);
                    }
                }
            }
            
            boolean needsCleanup = false;
            
            List<String> incomingTxnFiles = syncFolder.listFiles(SYNC_FILE_TXN_PATH_PREFIX);
            
            for(String filename : incomingTxnFiles) {
                if(!filename.endsWith(".mdtxn")) continue; // we only care about txn files; ignore everything else
                
                String localPath = INCOMING_PATH + "/" + filename;
                String remotePath = SYNC_FILE_TXN_PATH_PREFIX + "/" + filename;
                txnFiles.add(new TxnFileInfo(filename, localPath, remotePath));
            }
            
            // check to see if there are any new, unprocessed "trunk" files
            List<TxnFileInfo> newTrunkFiles = txnFiles.stream().filter(TxnFileInfo::isTrunkFile).filter(fileInfo -> !processedTxnFiles.containsKey(fileInfo.filename)).collect(Collectors.toList());
            
            if(newTrunkFiles != null && newTrunkFiles.size() > 0) {
                // find the most recent trunk file by name, among the new and the already processed ones
                
                String mostRecentTrunkFileName = Stream.concat(newTrunkFiles.stream().map(txnFileInfo -> txnFileInfo.filename), Arrays.asList(processedTxnFiles.getKeyArray()).stream()).filter(filename -> filename.startsWith("trunk-")).max(String::compareTo).get();

                System.err.println("found new trunk file: " + mostRecentTrunkFileName + " out of all known trunk files: " + newTrunkFiles);
                if(mostRecentTrunkFileName != null) {
                    // now walk through the trunk files again and ignore all trunk files which are older than the most recent
                    for(int i = newTrunkFiles.size() - 1; i >= 0; i--) {
                        TxnFileInfo txnFileInfo = newTrunkFiles.get(i);
                        // If the newest name is an already processed trunk, every new trunk is
                        // dropped here, and newTrunkFiles ends up empty.
                        if(!txnFileInfo.filename.equals(mostRecentTrunkFileName)) {
                            System.err.println("tiksync: ignoring trunk file '" + txnFileInfo.filename + " because it's older than " + mostRecentTrunkFileName);
                            processedTxnFiles.put(txnFileInfo.filename, System.currentTimeMillis());
                            txnFiles.remove(txnFileInfo);
                            newTrunkFiles.remove(i);
                        }
                    }
                }
            }

            // The sync master is the source of trunks, so only non-master copies throw away local
            // data for a new trunk.
            boolean resetDataFromNewTrunk = !doc.isSyncMaster() && newTrunkFiles != null && newTrunkFiles.size() > 0;
            if (resetDataFromNewTrunk) {
                needsCleanup = true;
                // move the trunk file to be first in the list of txn files
                TxnFileInfo trunkFile = newTrunkFiles.get(0);
                txnFiles.remove(trunkFile);
                // The trunk must be applied first so the incremental files replay on top of it and
                // not under it.
                txnFiles.add(0, trunkFile);
                
                // and now, clear our processedTxnFiles list of everything that isn't a trunk file, so it will be processed again:
                for (TxnFileInfo txnFileInfo : txnFiles) {
                    if (!txnFileInfo.isTrunkFile())
                        processedTxnFiles.remove(txnFileInfo.filename); // reset processed state so it gets applied again on top of the new trunk
                }
                
                doc.resetLocalData();
            }
            
            synchronized(doc.getSyncLockObject()) {
                long startTime = System.currentTimeMillis();
                
                // downloadedTrunkFile is always passed as null from the sync thread, so only the
                // else branch runs there.
                if(downloadedTrunkFile != null) {
                    // first: load all data from the downloaded trunk file and transaction files in /out and /in
                    replaceLocalDataWithSynced();
                    if(DEBUG) System.err.println("SYNC: replaced data file and applied " + txnFiles.size() + " txn files in " + (System.currentTimeMillis() - startTime) + " ms");
                }
                else {
                    // now, walk through all known txn files (including trunk files) and see which aren't in the processedTxnFiles list -- those ones we need to process
                    int filesProcessed = 0;
                    for (TxnFileInfo txnFileInfo : txnFiles) {
                        // Files this device uploaded itself are already marked as processed when
                        // pushed, so they are not applied a second time.
                        if(processedTxnFiles.containsKey(txnFileInfo.filename)) continue;
                        ++filesProcessed;
                        
                        InputStream in = syncFolder.readFile(txnFileInfo.remotePath);
                        try {
                            storage.writeToFile(txnFileInfo.localPath, in);
                        }
                        finally {
                            in.close();
                        }

                        if (DEBUG) {
                            System.err.println("pulling transactions: >>>>>");
                            IOUtils.copyStream(storage.openFileForReading(txnFileInfo.localPath), System.err);
                            System.err.println("<<<< pulling transactions");
                        }
                        
                        if(applyTxnsFromStream(storage.openFileForReading(txnFileInfo.localPath), false)) needsCleanup = true;
                        processedTxnFiles.put(txnFileInfo.filename, System.currentTimeMillis());
                    }

                    if(DEBUG) System.err.println("SYNC: applied " + txnFiles.size() + " txn files in " + (System.currentTimeMillis() - startTime) + " ms");
                }

                return needsCleanup; // if cleanups or deletions occurred, trunk must be re-exported in whole
            }
        }
        catch (Exception e) {
            System.err.println("error retrieving txn files: " + e);
            e.printStackTrace(System.err);
            // Any error is passed on, so the sync cycle is reported as failed.
            throw new RuntimeException(e);
        }
    }
	
	/** gets the current in-progress buffer for transaction logs.  note, these files can be rotated periodically, so obtain
	 * a reference only within a synchronized block to guarantee it is non-null.
	 * @return active outgoing txn text stream
	 */
    private OutputStream getOutgoingTxnFile() throws Exception {
        synchronized (pushLock) { // synchronize so we don't change this file one thread is in the process of using it in addTxns (e.g. close/rotate it)
            if(outgoingTxnFile == null) {
                
                // Names are GMT timestamps to the millisecond; a counter suffix such as "-1" is
                // added only if that name already exists.
                int counter = 0;
                String dateTimeStr = logFileDateFormat.format(new Date());
                String newFilePath;
                do {
                    String counterStr = counter > 0 ? ("-" + counter) : "";
                    // The ".txn-tmp" extension keeps a log that is still open out of
                    // pushOutgoingTxns and the initial load, which look for ".txn".
                    newFilePath = OUTGOING_PATH + "/" + dateTimeStr + counterStr + "." + TEMPORARY_TXN_FILE_EXTENSION;
                    ++counter;
                } while(storage.exists(newFilePath));
                
                // pick a file name that doesn't exist yet and open it
                System.err.println("opening txns log file for writing: " + newFilePath);
                outgoingTxnFile = storage.openFileForWriting(newFilePath);
                outgoingTxnFilePath = newFilePath;
            }
            
            return outgoingTxnFile;
        }
    }

	public boolean applyTxnsFromStream(InputStream in, boolean allNewTxns) throws IOException {
       if (DEBUG)
            System.err.println("SYNC: reading txns from stream");
        long startTime = System.currentTimeMillis();
        
        boolean hasDeletion = false;
        
        SyncRecord txn = new SyncRecord();
        int txns = 0;
        try {
            while (txn.readSet(in)) {
                try {
                    if (applyTxn(txn, allNewTxns)) {
                        hasDeletion = true;
                    }
                }
                catch (Exception e) {
                    System.err.println("warning: encountered error applying transaction: " + txn);
                    e.printStackTrace();
                }
                txn = new SyncRecord();
                txns++;
            }
        }
        finally {
            in.close();
        }
        
        if (DEBUG)
            System.err.println("DATA: read " + txns + " entries in " + ((System.currentTimeMillis() - startTime)/1000.0) + " seconds");
        
        return hasDeletion;
    }
    
    public boolean syncTxnLogToStorage() throws IOException {
        synchronized (pushLock) {
            if (outgoingTxnFile != null) {
                outgoingTxnFile.close();
                if (outgoingTxnFilePath != null && outgoingTxnFilePath.endsWith(TEMPORARY_TXN_FILE_EXTENSION)) {
                    // Example: "x.txn-tmp" becomes "x.txn" by replacing the final 7 characters
                    // with "txn".
                    String finalTxnFilePath = outgoingTxnFilePath.substring(0, outgoingTxnFilePath.length()-TEMPORARY_TXN_FILE_EXTENSION.length()) + TXN_FILE_EXTENSION;
                    if (!finalTxnFilePath.equals(outgoingTxnFilePath))
                        storage.moveFile(outgoingTxnFilePath, finalTxnFilePath); // rename temporary outgoing sync log target file from *.txn-tmp to *.txn
                }
                // Returns true only if an open log was closed; the next write then opens a new
                // file.
                outgoingTxnFile = null; // forget it so subsequent addTxn calls create a new file
                outgoingTxnFilePath = null;
                return true;
            }
        }
        return false;
    }
    
    private void pushUpdatedInfo() throws Exception {
        // The info file is written unencrypted; only the master writes the key-test record with a
        // fixed value, which lets other devices check their key.
        syncFolder.writeUnencryptedFile(SYNC_INFO_FILE, new ByteArrayInputStream(doc.getPublicSyncInfo().writeToBytes()));
        
        if (doc.isSyncMaster()) {
            SyncRecord encryptionTestInfo = new SyncRecord();
            // random label, shortened to at most 12 characters
            encryptionTestInfo.setLabel(StringUtils.shortenStringIfLongerThan(UUID.randomUUID().toString(), 12, ""));
            // known value used to verify the encryption key
            encryptionTestInfo.put(SYNC_KEY_TEST_KEY, SYNC_KEY_TEST_VALUE);
            syncFolder.writeFile(SYNC_KEY_TEST_FILE, new ByteArrayInputStream(encryptionTestInfo.writeToBytes()));
        }
    }

    private boolean pushOutgoingTxns() throws Exception {
        if (DEBUG)
            System.err.println("in pushOutgoingTxns()");
		boolean hasOutgoingBuffer = false;

        long totalBytesToUpload = 0;
        ArrayList<String> filesToUpload = new ArrayList<String>();
        synchronized(pushLock) {
			syncTxnLogToStorage();
            // merge partial txn log files into a single txn blob, and upload that
            String[] txnFiles = storage.listFiles(OUTGOING_PATH);
            for (String outFilePath : txnFiles) {
                // Only closed logs are merged; each one is followed by a newline so records from
                // adjacent files never join on one line.
                if(!outFilePath.endsWith(".txn")) continue; // only completed local txn log files
                filesToUpload.add(OUTGOING_PATH + "/" + outFilePath);
            }
            if (filesToUpload.size() > 0) {
                hasOutgoingBuffer = true;
                OutputStream out = storage.openFileForWriting(UPLOAD_BUFFER_FILE_NAME);
				try {
                    for (String txnFileName : filesToUpload) {
                        InputStream in = storage.openFileForReading(txnFileName);
                        try {
                            totalBytesToUpload += IOUtils.copyStream(in, out);
                            out.write('\n'); // in case there wasn't a newline at the end
                        }
                        finally {
                            in.close();
                        }
                    }
				}
				finally {
					out.close();
				}
                if (DEBUG) {
                    System.err.println("pushing transactions: >>>>>");
                    IOUtils.copyStream(storage.openFileForReading(UPLOAD_BUFFER_FILE_NAME), System.err);
                    System.err.println("<<<< pushing transactions");
                }
            }
		}
		
		if(!hasOutgoingBuffer) {
			return false;
		}
		
		if(DEBUG) 
			System.err.println("there are txns to buffer in the outgoing file (numbytes:" + totalBytesToUpload + ")");
		
		try {
			// A random name keeps uploads from different devices from colliding in the shared
			// folder.
			String txnFileName = StringUtils.stripNonFilenameSafeCharacters(UUID.randomUUID().toString()) + "." + OUTGOING_TXN_FILE_EXTENSION;
			String outgoingTxnFile = SYNC_FILE_TXN_PATH_PREFIX + "/" + txnFileName;
            if(DEBUG) System.err.println("uploading buffer file to syncFolder");
            InputStream in = storage.openFileForReading(UPLOAD_BUFFER_FILE_NAME);
            try {
                syncFolder.writeFile(outgoingTxnFile, in);
            }
            finally {
                in.close();
            }
			// The upload is marked processed before the local files are changed, so the next pull
			// skips this device's own blob.
			processedTxnFiles.put(txnFileName, System.currentTimeMillis());
			
			// keep the uploaded buffer locally as an incoming txn file, then delete the merged log files
			storage.moveFile(UPLOAD_BUFFER_FILE_NAME, INCOMING_PATH + "/" + txnFileName);
			for(String txnFileToDelete : filesToUpload) {
			    storage.delete(txnFileToDelete);
			}
			
		} 
		catch (Exception e) {
			System.err.println("Error uploading outgoing transactions: " + e);
			e.printStackTrace(System.err);
			return false;
		}
		
		return true;
	}
	
	public synchronized void goneAway() {
		if(!keepSyncing) return;

		keepSyncing = false;
		if(syncThread != null) syncThread.interruptSyncing();
	}
	
	public void addTxn(SyncRecord txn) throws Exception {
        // The timestamp is set before serialising so the stored record and the applied record
        // carry the same "ts".
        txn.put("ts", System.currentTimeMillis());
		
		synchronized (pushLock) {
			String txnString = txn.writeToString();

			byte[] buf;
			try {
				buf = txnString.getBytes("UTF8");
			}
			catch (UnsupportedEncodingException e) {
				buf = txnString.getBytes(); // use platform default if UTF8 fails (should never happen...)
			}
            OutputStream out = getOutgoingTxnFile(); // get inbox; this will automatically reopen the file if it gets rotated out
            out.write(buf);
            // Flushed on each record so a crash loses as little as possible; addTxns flushes only
            // when the log is closed.
            out.flush(); // make sure it gets written to the file system right away
            pushLock.notifyAll();
        }
		
		// The record is applied after the lock is released, so another thread's record may be
		// written to the log first.
		applyTxn(txn, false);
	}

	public void addTxns(List<SyncRecord> txns) throws Exception {
		synchronized (pushLock) {
			OutputStream out = getOutgoingTxnFile(); // get inbox; this will automatically reopen the file if it gets rotated out
			for(SyncRecord txn : txns) {
                // if incoming last modification is more recent than "now" (could be, clocks can be "out of sync"), then use the last mod time from the incoming record: we want the most recent modification
			    long lastModTime = txn.getLong("ts", 0);
				long txnTimestamp = System.currentTimeMillis();
				// Example: local clock 1000, incoming "ts" 1500 gives 1501, so this write still
				// sorts after the record it came from even when the clocks disagree.
				if(lastModTime > txnTimestamp) txnTimestamp = lastModTime + 1; // don't use duplicate timestamps: we won't be able to determine which txn was more "recent" then incoming vs. existing
				txn.put("ts", txnTimestamp);
				// addTxns applies each record before writing it to the log, the reverse of addTxn.
				applyTxn(txn, false);

				String txnString = txn.writeToString();
				byte[] buf;
				try {
					buf = txnString.getBytes("UTF8");
				}
				catch (UnsupportedEncodingException e) {
					buf = txnString.getBytes(); // use platform default if UTF8 fails (should never happen...)
				}
				out.write(buf); // write to our buffer
			}
			
			pushLock.notifyAll();
		}
	}
	
	boolean applyTxn(SyncRecord txnDict, boolean allNewTxn) {
	    synchronized (docLock) {
            String itemID = txnDict.get("id");
            if(itemID == null) return false;
            
            boolean special = false;
    		// When loading a brand new trunk every record is assumed new, which skips the item
    		// lookup; duplicate ids within one trunk then reach handleNewItem more than once.
    		SyncableItem item = allNewTxn ? null : doc.itemForID(itemID);
    		if (!allNewTxn && item == null)
    		    item = doc.itemForID(txnDict.get("netsync.guid")); // check again, for GUID-based backwards-compatible shim
            
    		String txnType = txnDict.getLabel();

    		Long deletedTime = deletedItems.get(itemID);
    		// An item's effective timestamp is the later of its own sync timestamp and any
    		// recorded deletion time, so a deleted item stays deleted against any update stamped
    		// earlier than the delete; an item never seen before counts as 0.
    		long existingTimestamp = Math.max((item == null ? 0 : item.getSyncTimestamp()), (deletedTime == null ? 0 : deletedTime));
    		// A record with no "ts" is treated as newest (Long.MAX_VALUE), so it always wins over
    		// existing state.
    		long newTimestamp = txnDict.getLong("ts", Long.MAX_VALUE);
    		// An equal timestamp is not older, so a replayed record with the same "ts" is applied
    		// again rather than skipped.
    		if(newTimestamp < existingTimestamp) {
    		    // ignore old updates!
                if(special) {
    				System.err.println("SPECIAL: NOT updating (obsoleted): " + txnType + " from "
    						+ (new Date(newTimestamp)) + " because it's older than " + (new Date(existingTimestamp)));
    		    }

    		    // Returning true here asks callers to re-save the trunk, even though nothing was
    		    // applied.
    		    return true;
    		}
    		
    		if(special) {
                System.err.println("SPECIAL: applying " + txnType + " with date: "
                        + (new Date(newTimestamp)) + " (previous update: " + (new Date(existingTimestamp)) + ")");
    		}
    		
    		if(txnType.equalsIgnoreCase(TXN_TYPE_DEL) || txnType.startsWith(TXN_TYPE_DEL_PREFIX)) {
    			if(doc.getIsFinishedInitialLoad()) {
    			    System.err.println("removing: " + itemID);
    			}

                doc.handleItemRemoved(itemID);
    			// Deletion times are kept only in memory, so after a restart a stale update can
    			// only be rejected by timestamps carried in the trunk.
    			deletedItems.put(itemID, newTimestamp); // to avoid messing with already deleted items.
    			doc.allSyncableItems.remove(itemID);

    			return true;
    		}
    		else if(item == null) {
    			// create item if it doesn't exist yet.
                doc.allSyncableItems.put(itemID, doc.handleNewItem(txnDict));

    			// Only a creation returns false; deletions, updates and skipped records all report
    			// that a cleanup may be needed.
    			return false;
    		}
    		else {
    			// just update the entry
                doc.handleItemUpdated(item, txnDict);
                doc.allSyncableItems.put(itemID, item);

                return true;
    		}
	    }
	}
}
