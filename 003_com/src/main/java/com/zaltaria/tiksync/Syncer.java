/*
 * Keeps a local document in step with a shared sync folder by logging every local change as a
 * transaction record, batching those records into uploaded files and applying transaction files
 * fetched from the folder. Local changes enter through addTxn/addTxns, which append to a temporary
 * log under tiksync/out and apply the record to the document; syncTxnLogToStorage closes and
 * renames that log so pushOutgoingTxns can concatenate and upload it. A background SyncThread
 * repeats a cycle every 30 seconds, or sooner when notified: it handles forced resyncs, pushes,
 * pulls, rewrites the local trunk snapshot, and pushes sync info and attachments.
 * processedTxnFiles records which transaction files have been applied and is saved with each
 * trunk, while pushLock serialises writes to the outgoing log and the transaction folders.
 */
package com.zaltaria.tiksync;

import com.zaltaria.util.DateUtil;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Syncer {

    /**
     * When true, applyTxnsFromStream sets a file's modified time to the smallest "ts" it read;
     * minTS is only tracked in DEBUG mode, so this takes effect only when both flags are true.
     */
    private static boolean FIX_FILE_TIMESTAMPS = false;
    /**
     * Turns on verbose logging and dumps of pushed and pulled transaction data, and makes
     * compressLocalStorage return without archiving.
     */
    public static boolean DEBUG = false;

	private static SimpleDateFormat txnLogDateFormat = new SimpleDateFormat("yyyyMMdd");

	public static final String UPLOAD_FILE_NAME = "txns.upload";
	/**
	 * pushOutgoingTxns concatenates the outgoing logs here, uploads the result, then moves it into
	 * the incoming folder under the uploaded name so the local copy counts as already received.
	 */
	public static final String UPLOAD_BUFFER_FILE_NAME = "tiksync/uploadbuf";
	/**
	 * The log being appended carries this extension; syncTxnLogToStorage swaps it for
	 * TXN_FILE_EXTENSION on close, and only ".txn" names are picked for upload, so a log still
	 * open is never pushed.
	 */
	public static final String TEMPORARY_TXN_FILE_EXTENSION = "txn-tmp"; 
	public static final String TXN_FILE_EXTENSION = "txn"; 

	/**
	 * Remote folder for current transaction files and attachments; on the master, an existing sync
	 * folder lacking it triggers a full resync.
	 */
	private static final String SYNC_FILE_TXN_PATH_PREFIX = "v3"; 
	/**
	 * Older remote folder that the sync thread deletes at the end of each successful cycle.
	 */
	private static final String OLD_SYNC_FILE_TXN_PATH_PREFIX = "v2"; 
	/**
	 * Holds the serialised processedTxnFiles table; read by the constructor and rewritten by
	 * saveNewTrunkFile.
	 */
	private static final String PROCESSED_TXN_FILES_FILENAME = "tiksync/processed.dct";
	
	private static final String ONLINE_OLD_TRUNK_FILENAME = "mdata-v1"; 
	/**
	 * Added to each record read in DEBUG mode so the record carries the name of the file it came
	 * from.
	 */
	private static final String SYNCER_ORIG_FILE_KEY = "_txnfile"; 
	
	/**
	 * Only remote names ending in ".mdtxn" are pulled; uploads use a random UUID name or
	 * "trunk-<timestamp>" with this extension.
	 */
	public static final String OUTGOING_TXN_FILE_EXTENSION = "mdtxn"; 
	/**
	 * Written unencrypted by pushUpdatedInfo; its absence in the sync folder makes the next cycle
	 * push the sync info again.
	 */
	public static final String SYNC_INFO_FILE = "tiksync_info.txt"; 
	/**
	 * Holds a record with the fixed test value under key "test", written through the folder's
	 * normal writeFile path as the key-is-correct indicator.
	 */
	public static final String SYNC_KEY_TEST_FILE = "key_test"; 
	public static final String SYNC_KEY_TEST_VALUE = "Hello, how are you?"; 
	public static final String SYNC_KEY_TEST_KEY = "test"; 
	
	public static final String OUTGOING_PATH = "tiksync/out";
	/**
	 * While present, the master's next cycle uploads a fresh trunk and deletes the other remote
	 * transaction files; it is removed only after that succeeds.
	 */
	public static final String FORCE_PUSH_RESYNC_FILE = "tiksync/force_push_resync"; 
	/**
	 * Marker written after sync info is pushed; while it exists, info is re-pushed only if the
	 * remote info or key test file is missing, so deleting it forces a push.
	 */
	public static final String DELETE_TO_PUSH_NEW_SYNC_INFO_FILE = "tiksync/delete_to_push_sync_info";
    /**
     * While present, doInitialLoad skips loading and a non-master's next cycle wipes the local
     * trunk and transaction folders before pulling; removed after a successful cycle.
     */
    public static final String FORCE_PULL_RESYNC_FILE = "tiksync/force_pull_resync"; 
    public static final String INCOMING_PATH = "tiksync/in";
	/**
	 * Download and save targets are written in full first and then moved over TRUNK_FILE_NAME, so
	 * the trunk is only replaced by a finished file.
	 */
	public static final String TRUNK_DOWNLOAD_FILE_NAME = "tiksync/trunk_dl";
	public static final String TRUNK_SAVE_FILE_NAME = "tiksync/trunk_sv";
	public static final String TRUNK_FILE_NAME = "tiksync/trunk";
	public static final String HISTORY_PATH = "tiksync/archive";
	
	/**
	 * Same folder name is used locally and under the remote "v3" folder, so relative attachment
	 * paths line up on both sides.
	 */
	public static final String ATTACHMENTS_FOLDER = "attach";
	
    /**
     * Captured once from the document in the constructor; some methods call doc.getLocalStorage()
     * again instead of using this field.
     */
    private final SyncStorage storage;
	private SyncableDoc doc;
	private SyncFolder syncFolder;
	
	private SyncDelegate syncCallback;
	
	/**
	 * Serialises applyTxn so document updates from the sync thread and from addTxn callers do not
	 * interleave.
	 */
	private final Object docLock = new Object();
	/**
	 * Guards the outgoing log fields and every step that lists, writes or deletes files in the
	 * transaction folders.
	 */
	private final Object pushLock = new Object();
	/**
	 * Monitor for the paused flag; SyncThread waits on it at the top of each cycle while paused.
	 */
	private final Object pauseLock = new Object();
	/**
	 * Loop condition of SyncThread; cleared by stopSyncing and goneAway, set again by
	 * setSyncFolder and runInBackground.
	 */
	private boolean keepSyncing = true;	
    private boolean isSyncing = false;
	/**
	 * Lazily opened by getOutgoingTxnFile and closed by syncTxnLogToStorage; null means no log is
	 * currently open.
	 */
	private OutputStream outgoingTxnFile = null;
	private String outgoingTxnFilePath = null;
	/**
	 * Maps an item ID to the timestamp of the transaction that deleted it, so applyTxn still
	 * rejects older updates after the item itself is gone.
	 */
	private HashMap<String, Long> deletedItems = new HashMap<String, Long>();
	/**
	 * Maps a transaction file name to the time it was applied; listed files are skipped on load
	 * and pull, and the times decide archiving periods.
	 */
	private StreamTable processedTxnFiles = new StreamTable();
	private SyncThread syncThread;
	private boolean paused = false;
	/**
	 * GMT with milliseconds so outgoing log names do not depend on the local time zone and rarely
	 * collide.
	 */
	private DateFormat logFileDateFormat = null;
	
	/**
	 * Requires a non-null document; any error while reading the saved processed table is logged
	 * and the table keeps whatever was read, possibly nothing.
	 */
	public Syncer(SyncableDoc doc_) {
        if(doc_ == null) {
            throw new NullPointerException();
        }
        
        doc = doc_;
        storage = doc.getLocalStorage();
		
		logFileDateFormat = new SimpleDateFormat("yyyyMMddHHmmss_SSS");
		logFileDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		//pull out the processed-txns table:
        InputStream processedIn = null;
        try {
            if(storage.exists(PROCESSED_TXN_FILES_FILENAME)) {
                processedIn = storage.openFileForReading(PROCESSED_TXN_FILES_FILENAME);
            }

            if(processedIn != null) {
                processedTxnFiles.readFrom(processedIn);
            }
        } catch(Exception ex) {
            System.err.println("Error reading processed transaction file state");
            //ignore
        } finally {
            if(processedIn != null) {
                try { processedIn.close(); } catch (IOException e) {}
            }
        }
        
    }
	
	
	
	@SuppressWarnings("unused")
    void revertAllArchives() {
	    try {
    	    for(String archiveFile : storage.listFiles("archive")) {
    	        uncompressArchive("archive/" + archiveFile, INCOMING_PATH + "/");
    	        storage.delete("archive/" + archiveFile);
    	    }
	    } catch(Exception ex) {
	        ex.printStackTrace(System.err);
	    }
	}
	
	public SyncableDoc getSyncedDocument() {
		return doc;
	}
	
	public void setCallback(SyncDelegate callback) {
		syncCallback = callback;
	}
	
	/**
	 * Also re-enables keepSyncing, so a syncer that was stopped can be restarted by the next
	 * runInBackground.
	 */
	public void setSyncFolder(SyncFolder folder) {
		syncFolder = folder;
		keepSyncing = true;
	}

	/**
	 * Skipped while the pull-resync marker exists; otherwise the trunk is rewritten only when
	 * loading reported a change.
	 */
	public void doInitialLoad() throws Exception {
	    if(!storage.exists(FORCE_PULL_RESYNC_FILE)) {
    		boolean didUpdates = loadAllSyncedItems();
    		if(didUpdates) {
    		    saveNewTrunkFile(false);
    		}
    	}
	}
	
	/**
	 * Applies the trunk with allNewTxns true, so each record is treated as a new item without
	 * lookup, then every unprocessed log in tiksync/out and tiksync/in. The finished-initial-load
	 * flag is false throughout and restored in finally even on failure. Returns true if any
	 * applyTxn call returned true; new processed entries are only persisted by a later
	 * saveNewTrunkFile.
	 */
	boolean loadAllSyncedItems() throws Exception {
        doc.setFinishedInitialLoad(false);
        boolean needsCleanup = false;
	    try {
    		SyncStorage storage = doc.getLocalStorage();
    		
            long startTime = System.currentTimeMillis();
    		if(storage.exists(TRUNK_FILE_NAME)) {
    			System.err.println("reading trunk data " + TRUNK_FILE_NAME);
    			needsCleanup = applyTxnsFromStream(TRUNK_FILE_NAME, true);
            }
    		
            System.err.println("trunk data loaded (" + (((float)(System.currentTimeMillis() - startTime) / 1000)) + " seconds), checking for incremental updates");
    
            
            System.err.println("loading un-synced txn files...");
            //  TODO  parallelize this across multiple threads in a streaming pipeline
            for(String filename : storage.listFiles(OUTGOING_PATH)) {
                // Accepts "txns.out", ".txns", ".txn" and names starting "._"; an open "x.txn-tmp"
                // log fails the ".txn" test and is skipped, and unlike the incoming scan ".mdtxn"
                // is not accepted here.
                if(!filename.equals("txns.out") && !filename.endsWith(".txns") && !filename.endsWith(".txn") && !filename.startsWith("._")) {
                    continue;
                }
                if(processedTxnFiles.containsKey(filename)) {
                    continue;
                }
                
                // A failing file is logged and left unmarked, so it is retried on the next load
                // instead of stopping the remaining files.
                try {
                    if(applyTxnsFromStream(OUTGOING_PATH + "/" + filename, false)) {
                        needsCleanup = true;
                    }
                    processedTxnFiles.put(filename, System.currentTimeMillis()); //later maybe this can come from the file (or a legacy update marker) 
                } catch(Exception ex) {
                    System.err.println("error loading txn file " + OUTGOING_PATH + "/" + filename + "; continuing. error: " + ex);
                }
            }
            
    		System.err.println("loading synced txn files...");
    		//TODO  parallelize this across multiple threads in a streaming pipeline
    		for(String filename : storage.listFiles(INCOMING_PATH)) {
    			if(!filename.equals("txns.out") && !filename.endsWith(".txns") && !filename.endsWith(".txn") && !filename.endsWith(".mdtxn") && !filename.startsWith("._")) {
    				continue;
    			}
    			if(processedTxnFiles.containsKey(filename)) {
    			    continue;
    			}
                try {
                    if(applyTxnsFromStream(INCOMING_PATH + "/" + filename, false)) {
                        needsCleanup = true;
                    }
                    processedTxnFiles.put(filename, System.currentTimeMillis()); //later maybe this can come from the file (or a legacy update marker) 
                } catch(Exception ex) {
                    System.err.println("error loading txn file " + INCOMING_PATH + "/" + filename + "; continuing. error: " + ex);
                }
    		}
	    } finally {
            doc.setFinishedInitialLoad(true);
        }
	    
		return needsCleanup;
	}
	
	/** Replaces all local data with the synced data */
	public void replaceLocalDataWithSynced() throws Exception {
		// Unlike doInitialLoad, this ignores the pull-resync marker and never rewrites the trunk
		// afterwards.
		doc.resetLocalData();
		loadAllSyncedItems();
	}
	
	/**
	 * Writes every document item as a "mod.<type>" record to a temporary file, then moves it over
	 * the trunk. The processed table is serialised before pushLock is taken and saved atomically
	 * after it is released. With clearOldTxns true, ".mdtxn" files listed before the write are
	 * deleted from both transaction folders, while ".txn" logs in tiksync/out stay for upload.
	 */
	public void saveNewTrunkFile(boolean clearOldTxns) throws Exception {
	    
        long startTime = System.currentTimeMillis();
        
	    SyncStorage storage = doc.getLocalStorage();
	    ByteArrayOutputStream bout = new ByteArrayOutputStream();
	    
        //snapshot the processed txn table before writing the trunk
        processedTxnFiles.writeTo(bout);
	    
	    synchronized(pushLock) {
            //build the copy of the full data set
            List<String> txnOutFiles = storage.listFiles(OUTGOING_PATH);
            List<String> txnInFiles = storage.listFiles(INCOMING_PATH);

            // Closes the open outgoing log so later addTxn calls start a new file instead of
            // appending to one that predates this trunk.
            syncTxnLogToStorage();
            
            Writer wout;
            wout = new BufferedWriter(new OutputStreamWriter(storage.openFileForWriting(TRUNK_SAVE_FILE_NAME), "UTF8"));

            try {
                SyncRecord info = new SyncRecord();
                for(SyncableItem item : doc.allItems()) {
                    // One record object is reused for all items, so it is cleared each time to
                    // keep fields of the previous item out of the next.
                    info.clear();

                    item.itemWillSync(info);
                    
                    String itemType = item.getSyncItemType();
                    info.setLabel("mod." + itemType);
                    
                    info.writeSet(wout);
                }
            } finally {
                wout.close();
            }
        
            if(DEBUG) {
                System.err.println("DATA: finished writing in " + ((System.currentTimeMillis() - startTime) / 1000.0) + " seconds");
            }
            startTime = System.currentTimeMillis();
            
            //rename the file
            doc.getLocalStorage().moveFile(TRUNK_SAVE_FILE_NAME, TRUNK_FILE_NAME);

            //delete all local txn files	  
            //   (we've now written out the newest trunk file, so these are obsolete) 
            if(clearOldTxns) {
                for(String  outFilePath : txnOutFiles) {
                    if(outFilePath.endsWith(".mdtxn")) {
                        try { storage.delete(OUTGOING_PATH + "/" + outFilePath); } catch(Exception ex) {
                            System.err.println("error deleting outgoing transaction files (" + ex + "). It's ok, timestamp conflict resolution will take care of it.  It'll just waste a bit of disk space and RAM/CPU");
                        }
                    }
                }
            }
            if(clearOldTxns) {
                for(String inFilePath : txnInFiles) {
                    if(inFilePath.endsWith(".mdtxn")) {
                        try { storage.delete(INCOMING_PATH + "/" + inFilePath); } catch (Exception ex) {
                            System.err.println("error deleting incoming transaction file (" + inFilePath + "): " + ex + "\nIt's ok, timestamp conflict resolution will take care of it.  It'll just waste a bit of disk space and RAM/CPU");
                        }
                    }
                }
            }
        }

        if(DEBUG) {
            System.err.println("DATA: renaming/pushing from temp file took an additional " + ((System.currentTimeMillis() - startTime) / 1000.0) + " seconds");
        }
        
        //write out the processed txns table
	    try {
            // A failure here is only logged, leaving the previously saved table on disk.
            doc.getLocalStorage().writeToFileAtomically(bout.toByteArray(), PROCESSED_TXN_FILES_FILENAME);
	    } catch(Exception ex) {
	        System.err.println("Error saving processed transaction log state");
	    }
	}
	
	/**
	 * DateUtil gives an int in yyyymmdd form; dividing by 100 drops the two day digits, so all
	 * files processed in the same month share one period name.
	 */
	private String periodNameForDate(long fileTimestamp) {
	    int date = DateUtil.convertLongDateToInt(fileTimestamp);
	    date = date / 100;  //put into year-month chunks in the format yyyymm
       return String.valueOf(date);
	}
	
	/**
	 * With the marker present, SyncThread pushes sync info only if the remote info or key test
	 * file is missing.
	 */
	public void initializeAsNewSecondary() throws Exception {
	    //mark the sync info as already pushed so this secondary doesn't push its own
        storage.writeToFileAtomically(new byte[0], DELETE_TO_PUSH_NEW_SYNC_INFO_FILE);
	}
	
	/**
	 * Counters for archiving reports; toString shows savings as archived bytes minus archive
	 * bytes, e.g. 1000 -> 300 reports 700 saved.
	 */
	private class CompressionStats {
	    long filesArchived = 0;
	    long bytesArchived = 0;
	    long bytesInArchives = 0;
	    
	    public String toString() {
	        return filesArchived + " files archived " + bytesArchived + " -> " + bytesInArchives + " bytes (" + (bytesArchived - bytesInArchives) + " saved)";
	    }
	}
	
	/**
	 * Deletes only files in tiksync/in that appear in processedTxnFiles; their names stay in the
	 * table, so they are not downloaded and applied again. The sync thread calls this unless the
	 * callback asks to keep transaction files.
	 */
	public void deleteLocalHistory() {
	    CompressionStats stats = new CompressionStats();
	    
	    synchronized(pushLock) {
            System.err.println("Gathering a list of deleteable txn files");
            List<String> txnFiles = storage.listFiles(INCOMING_PATH);

            for(String txnFilename : txnFiles) {
                //delete all that are safely ingested
                if(processedTxnFiles.containsKey(txnFilename)) {
                    try {
                        System.err.println("removing ingested txn file: '" + txnFilename + "'");
                        storage.delete(INCOMING_PATH + "/" + txnFilename);
                    } catch(Exception ex) {
                        System.err.println("warning: unable to removed ingested txn file '" + txnFilename + "': " + ex);
                    }
                }
            }
	    }
	}
	
   /**
    * Archives transaction files whose processing date is on or before a cutoff, grouped by
    * processing month, into zip files under "archive".
    */
   public void compressLocalStorage() {
        if(DEBUG) {
            System.err.println("debug mode; suppressing storage compression/archiving");
            return;
        }

        Map<String, List<String>> filesToArchiveByPeriod = new HashMap<String, List<String>>();
        CompressionStats stats = new CompressionStats();

        //only archive transactions from completed periods
       int archiveDate = DateUtil.firstDayInMonth(DateUtil.getStrippedDateInt());
       //go back one more month to not archive in case transactions from last month have not sync'd yet.
       archiveDate = DateUtil.incrementDate(archiveDate, 0, -1, 0);
       //go back one day to not do the day boundary case of previous month's last day...
       archiveDate = DateUtil.incrementDate(archiveDate, 0, 0, -1);

       synchronized(pushLock) {
            System.err.println("Compacting old transaction logs");
            // Grouping uses the time a file was processed, taken from processedTxnFiles, not the
            // timestamps inside it.
            categorizeTxnsForArchiving(INCOMING_PATH, filesToArchiveByPeriod, archiveDate);
            //outgoing transactions are only archived when no sync folder is in use
            boolean syncingEnabled = syncFolder != null;
            // Outgoing logs are archived only when no sync folder is set; with a sync folder they
            // may still need uploading.
            if(!syncingEnabled) {
                categorizeTxnsForArchiving(OUTGOING_PATH, filesToArchiveByPeriod, archiveDate);
            }
            if(filesToArchiveByPeriod.size() > 0) {
                System.err.println("Archiving transaction logs in " + filesToArchiveByPeriod.keySet().size() + " period(s)");
                
                for(String periodName : filesToArchiveByPeriod.keySet()) {
                    compressTxnFilesToArchive(periodName, filesToArchiveByPeriod.get(periodName));
                }
            }
        }
        
    }
   
   /**
    * Entry names are full storage paths such as "tiksync/in/<name>" as written by
    * compressTxnFilesToArchive, so each entry is restored to its original location.
    */
   private void uncompressArchive(String archiveFile, String destFolder) throws Exception {
       System.err.println("restoring archive: " + archiveFile);
       try(ZipInputStream in = new ZipInputStream(storage.openFileForReading(archiveFile))) {
           ZipEntry entry;

           while((entry = in.getNextEntry()) != null) {
               String name = entry.getName();
               // Entries with a ".." segment are skipped rather than written.
               if(!staysInsideBase(name)) {
                   System.err.println(" skipping archive entry with invalid path: " + name);
                   continue;
               }
               System.err.println(" extracting file: " + name);
               storage.writeFile(entry.getName(), in);
           }
           in.closeEntry();
           in.close();
       }
   }
   
   /**
    * Copies the given files into a new zip and deletes the originals only after the zip is closed.
    * On any failure the partial archive is deleted and every original is kept. Deleted files keep
    * their processedTxnFiles entries, so they still count as applied.
    */
   private void compressTxnFilesToArchive(String periodName, List<String> txnFiles) {
        if(periodName == null || txnFiles == null) {
            System.err.println("compressTxnFilesToArchive: missing period name and/or txn file list");
            return;
        }
        
        //pick an archive file name that doesn't exist yet so existing archives are never overwritten
        int periodNameIdx = 0;
        String archiveFile = "<uninitialized>";
        try {
            // Tries "<period>.mdtxnarchive", then "<period>-1", "<period>-2" and so on until a
            // name is free, so an existing archive is never overwritten.
            do {
                String periodSuffix = periodNameIdx == 0 ? "" : "-" + periodNameIdx;
                archiveFile = "archive/" + periodName + periodSuffix + ".mdtxnarchive";
                periodNameIdx++;
            } while(storage.exists(archiveFile));
        } catch(Exception ex) {
            System.err.println("Error determining existence of archive file '" + archiveFile + "'");
            return;
        }

        long startTime = System.currentTimeMillis();
        System.err.println("Compressing " + txnFiles.size() + " txn file(s) to '" + archiveFile + "'");
        try {
            BufferedOutputStream bout = new BufferedOutputStream(storage.openFileForWriting(archiveFile), 1024 * 32);
            ZipOutputStream zout = new ZipOutputStream(bout);

            for(String txnFile : txnFiles) {
                ZipEntry zipEntry = new ZipEntry(txnFile);
                // Each entry keeps the source file's modified time when storage reports one.
                Date modDate = storage.getModified(txnFile);
                if(modDate != null) {
                    zipEntry.setTime(modDate.getTime());
                }
                zout.putNextEntry(zipEntry);
                
                InputStream txnIn = new BufferedInputStream(storage.openFileForReading(txnFile), 512);
                IOUtils.copyStream(txnIn, zout);
                txnIn.close();
                
                zout.closeEntry();
            }

            zout.close();
        } catch(Throwable t) {
            System.err.println("Error archiving transaction log files: " + t);
            t.printStackTrace(System.err);

            //clean up partial archive file if possible
            try { storage.delete(archiveFile); } catch(Exception ex) { System.err.println("Unable to clean up incomplete archive file '" + archiveFile + "': " + ex); }
            return;
        }
        
        for(String txnFile : txnFiles) {
            try {
                System.err.println("removing archived txn file: '" + txnFile + "'");
                storage.delete(txnFile);
            } catch(Exception ex) {
                System.err.println("warning: unable to removed archived txn file '" + txnFile + "': " + ex);
            }
        }
        
        System.err.println("archived and removed " + txnFiles.size() + " file(s) in " + (System.currentTimeMillis() - startTime) + " ms");
    }
    
    /**
     * Adds "<storagePath>/<name>" to the list for its period; that full path becomes the zip entry
     * name. Files absent from processedTxnFiles have timestamp 0 and are never archived.
     */
    private void categorizeTxnsForArchiving(String storagePath, Map<String, List<String>> filesToArchiveByPeriod, int archiveDate) {
        List<String> txnFiles = storage.listFiles(storagePath);

        for(String txnFilename : txnFiles) {
            
            //group processed files that are old enough by period
            long txnFileTimestamp = processedTxnFiles.getLong(txnFilename, 0L);
            int txnFileDate = (txnFileTimestamp == 0 ? 0 : DateUtil.convertLongDateToInt(txnFileTimestamp)); 
            
            // A date after the cutoff is too recent; a date equal to the cutoff is archived.
            if(txnFileDate == 0 || txnFileDate > archiveDate) {
                //not processed yet, or too recent to archive
                continue;
            }
            
            String periodName = periodNameForDate(txnFileTimestamp);
            List<String> files = filesToArchiveByPeriod.get(periodName);
            if(files == null) {
                files = new ArrayList<String>();
                filesToArchiveByPeriod.put(periodName, files);
            }
            files.add(storagePath + "/" + txnFilename);
        }
        
    }
    
	/**
	 * Needs a sync folder to be set; the download goes to a temporary file that is then moved over
	 * the trunk, and the trunk path is returned.
	 */
	public synchronized String downloadTrunkFile() throws Exception {
		InputStream in = syncFolder.readFile(ONLINE_OLD_TRUNK_FILENAME);
		try {
		    doc.getLocalStorage().writeFile(TRUNK_DOWNLOAD_FILE_NAME, in);
		    doc.getLocalStorage().moveFile(TRUNK_DOWNLOAD_FILE_NAME, TRUNK_FILE_NAME);
		} finally { 
		    in.close();
		}
		return TRUNK_FILE_NAME;
	}
	
	
    /**
     * A Thread cannot be restarted, so a new SyncThread is created whenever the previous one is
     * missing or finished; a live thread makes this a no-op.
     */
    public synchronized void runInBackground() {
        if(syncThread != null && syncThread.isAlive()) {
            return;
        }
        syncThread = new SyncThread();
        keepSyncing = true;
		syncThread.start();    		
    }
	
	/**
	 * Tells the document, flushes the open log to a ".txn" file, then clears keepSyncing. If the
	 * thread is alive, pending logs are pushed here, the thread is woken from its wait and given
	 * up to 20 seconds to end.
	 */
	public synchronized void stopSyncing() {
		doc.syncingStopping();
		
        try { 
            //* sync outgoing txn file to tiksync/out so we know what needs pushing 
			syncTxnLogToStorage();
		} catch(IOException ex) {
			System.err.println("Error syncing transaction log to storage: " + ex);
			ex.printStackTrace(System.err);
		}
	
		// Cleared before the push so the thread returns at its next keepSyncing check instead of
		// starting another cycle.
		keepSyncing = false;
		
		if(syncThread == null || !syncThread.isAlive()) {
			return;
		}
		
		//* push final changes
		//* if we block on push, we need to unblock on keep-alive.
		synchronized(pushLock) {
            try {
                pushOutgoingTxns();
            } catch(Exception ex) {
                System.err.println("Error pushing changes when stopping syncing: " + ex);
                ex.printStackTrace(System.err);
            }
            SyncThread thread = syncThread;
            if(thread != null && thread.isAlive()) {
                System.err.println("Shutting down syncing for file");
                keepSyncing = false;
                try { 
                    synchronized(thread) {
                        thread.notifyAll();
                    }
                    // If the thread does not end within 20 seconds it is left running; the join is
                    // not retried.
                    thread.join(20000);
                } catch(Exception ex) {
                    System.err.println("Error waiting for syncing thread to finish.  Will interrupt it and let it resume later");
                    interruptSyncThread();
                    ex.printStackTrace(System.err);
                }
            }
		}
	}
	
	/**
	 * Wakes the 30-second wait in SyncThread by notifying the thread object it waits on, so the
	 * next cycle starts early; Thread.interrupt is not called.
	 */
	public void interruptSyncThread() {
        if(DEBUG) {
            System.err.println("giving the sync thread a kick");
        }
	    Thread thread = syncThread;
        if(thread != null) {
            synchronized(thread) {
                thread.notifyAll();
            }
        }	    
	}
	
	/**
	 * The thread reads this flag only at the top of a cycle, so a cycle in progress runs to its
	 * end.
	 */
	public boolean isPausing() {
	    return paused;
	}
	
	public void pauseThread() {
	    synchronized(pauseLock) {
	        paused = true;
	    }
	}

    public void resumeThread() {
        synchronized(pauseLock) {
            paused = false;
            // The paused thread also rechecks the flag every 30 seconds, so it resumes even
            // without this notify.
            pauseLock.notify();
        }
    }
    
    public boolean isRunningInBackground() {
        // True only while the thread is alive and has not been asked to stop.
        return syncThread != null && keepSyncing && syncThread.isAlive();
    }
    
    public boolean isSyncing() {
        return isSyncing;
    }
	
    /**
     * Copy-on-write so listeners can be added or removed while another thread iterates the list.
     */
    private CopyOnWriteArrayList<SyncListener> syncListeners = new CopyOnWriteArrayList<SyncListener>();

    public void addSyncListener(SyncListener syncListener) {
        syncListeners.add(syncListener);
    }
    
    public void removeSyncListener(SyncListener syncListener) {
        syncListeners.remove(syncListener);
    }	
    
    /**
     * Rewrites the trunk, deleting local ".mdtxn" files, then sets the push marker so the master's
     * next cycle uploads that trunk; only master cycles check the marker.
     */
    public void forceResyncFromLocal() throws Exception {
        saveNewTrunkFile(true);
        storage.writeToFileAtomically(new byte[0], FORCE_PUSH_RESYNC_FILE);
    }
    
    /**
     * Starts the thread and polls every 500 ms until the pull marker is gone or syncing stops;
     * returns true once the marker no longer exists and false if it remains or cannot be checked.
     */
    public boolean waitForRemoteData() {
        runInBackground();
        
        try {
            while(storage.exists(FORCE_PULL_RESYNC_FILE) && keepSyncing) {
                Thread.sleep(500);
            }
        } catch(Exception ex) {
            System.err.println("Error waiting on initial sync: " + ex);
            ex.printStackTrace(System.err);
        }
        
        try {
            return (!storage.exists(FORCE_PULL_RESYNC_FILE));
        } catch(Exception e) {
            System.err.println("Unable to determine if we've restored from initial sync (ie cannot determine if " + FORCE_PULL_RESYNC_FILE + " exists): " + e);
            return false;
        }
    }
    
    /**
     * Sets the pull marker, starts the thread and polls every 500 ms. Returns whether the marker
     * still exists, so true means the reset had not completed when syncing stopped.
     */
    public boolean resetSyncingAndWaitForRemoteData() throws Exception {
        storage.writeToFileAtomically(new byte[0], FORCE_PULL_RESYNC_FILE);
        runInBackground();
        
        while(storage.exists(FORCE_PULL_RESYNC_FILE) && keepSyncing) {
            Thread.sleep(500);
        }
        return storage.exists(FORCE_PULL_RESYNC_FILE);
    }
	
	/**
	 * Runs sync cycles until keepSyncing is cleared; each cycle ends with the document notified of
	 * updates and then a wait of up to 30 seconds on this thread object.
	 */
	private class SyncThread extends Thread {
		

		public SyncThread(){
		    super("TIKSync async thread");
		}
		
		public void run() {
			while(keepSyncing) {

			    // Blocks in 30-second waits while paused; an interrupt is printed and the wait is
			    // repeated.
			    synchronized(pauseLock) {
			        while(paused) {
			            try {
                            pauseLock.wait(30000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
			        }
			    }
			    
			    // Rechecked after a pause because stopSyncing or goneAway may have run meanwhile.
			    if(!keepSyncing) {
			        break;
			    }

			    boolean shouldPushInfo = false;
			    //push the sync info unless it has already been pushed and is still present online
			    try {
			        // Push is needed whenever the local marker is missing; if checking it throws,
			        // the flag stays false and the remote check below decides.
			        shouldPushInfo = (!storage.exists(DELETE_TO_PUSH_NEW_SYNC_INFO_FILE));
			    } catch(Exception e) {
			        System.err.println("warning: unable to check for existence of " + DELETE_TO_PUSH_NEW_SYNC_INFO_FILE + " in local storage; not a good sign");
			        e.printStackTrace();
			    }
			    if(!shouldPushInfo) {
                    try {
                        // With the marker present, info is still pushed if either remote file is
                        // missing; an error here leaves the flag false.
                        shouldPushInfo = (!syncFolder.exists(SYNC_KEY_TEST_FILE) || !syncFolder.exists(SYNC_INFO_FILE));
                    } catch(Exception e) {
                        System.err.println("warning: unable to check for existence of " + DELETE_TO_PUSH_NEW_SYNC_INFO_FILE + " in local storage; not a good sign");
                        e.printStackTrace();
                    }
			    }
			    
				SyncStorage storage = doc.getLocalStorage();
                boolean trunkDataReset = false;
				try {
        			isSyncing = true;
        			doc.syncingBegan();
        			
        			boolean resetLocalData = false;
				    
			        // The master decides on a full resync: the push marker, or a sync folder root
			        // without "v3", or no remote "trunk-*.mdtxn" file. An error on the "v3" check
			        // is treated as offline and the listing below still runs; if that throws, the
			        // cycle fails.
			        if(doc.isSyncMaster()) {

                        boolean needToFullyResync = storage.exists(FORCE_PUSH_RESYNC_FILE);
                        if(!needToFullyResync) {
                            try {
                                //a sync folder without the current txn folder needs a full resync
                                needToFullyResync = (syncFolder.exists("") && !syncFolder.exists(SYNC_FILE_TXN_PATH_PREFIX));
                            } catch(Exception e) {
                                System.err.println("Unable to check existence of " + SYNC_FILE_TXN_PATH_PREFIX + " sync folder: " + e + "; perhaps we're offline?");
                                //ignore
                            }
    
                            if(!needToFullyResync) {
                                //check if there's no trunk file in the sync folder
                                List<String> incomingTxnFiles = syncFolder.listFiles(SYNC_FILE_TXN_PATH_PREFIX);
                                boolean haveTrunkFile = false;
                                for(String filename : incomingTxnFiles) {
                                    if(!filename.endsWith("." + OUTGOING_TXN_FILE_EXTENSION)) {
                                        continue;
                                    }
                                    String localPath = INCOMING_PATH + "/" + filename;
                                    String remotePath = SYNC_FILE_TXN_PATH_PREFIX + "/" + filename;
                                    TxnFileInfo txnFileInfo = new TxnFileInfo(filename, localPath, remotePath); 

                                    if(txnFileInfo.isTrunkFile()) {
                                        haveTrunkFile = true;
                                        break;
                                    }
                                }
                                if(!haveTrunkFile) {
                                    needToFullyResync = true;
                                }
                            }
                        }
                        
                        // A full resync saves a trunk that clears local ".mdtxn" files, uploads it
                        // as a new trunk file and deletes the ".mdtxn" files listed beforehand.
                        // The info is pushed as well, since a fresh remote folder may lack it.
                        if(needToFullyResync) {
                            shouldPushInfo = true;
                            saveNewTrunkFile(true);

                            List<String> oldMasterTxnFiles = new ArrayList<String>();

                            if(syncFolder.exists(SYNC_FILE_TXN_PATH_PREFIX)) {
                                oldMasterTxnFiles = syncFolder.listFiles(SYNC_FILE_TXN_PATH_PREFIX);
                            }

                            // yyyyMMddHHmm sorts lexicographically in time order, which
                            // pullIncomingTxns relies on when choosing the most recent trunk.
                            String txnFileName = "trunk-" + (new SimpleDateFormat("yyyyMMddHHmm")).format(new Date()) + ".mdtxn";
                            String outgoingTxnFile = SYNC_FILE_TXN_PATH_PREFIX + "/" + txnFileName;

                            System.err.println("uploading new trunk file " + outgoingTxnFile + " to syncFolder");
                            
                            InputStream in = storage.openFileForReading(TRUNK_FILE_NAME);
                            // Marked processed before upload so the pull step of this cycle does
                            // not download the trunk it just sent.
                            processedTxnFiles.put(txnFileName, System.currentTimeMillis()); //later maybe this can come from the file (or a legacy update marker) 
                            try {
                                syncFolder.writeFile(outgoingTxnFile, in);
                            } finally {
                                in.close();
                            }

                            for(String oldFile : oldMasterTxnFiles) {
                                if(!oldFile.endsWith(".mdtxn")) {
                                    continue;
                                }
                                System.err.println("deleting stale sync log file: " + SYNC_FILE_TXN_PATH_PREFIX + "/" + oldFile);
                                syncFolder.delete(SYNC_FILE_TXN_PATH_PREFIX + "/" + oldFile);
                            }
                            
                            // Removed only after upload and cleanup succeeded; any exception above
                            // leaves it so the next cycle tries again.
                            storage.delete(FORCE_PUSH_RESYNC_FILE);
                        }
			        } else {
	                    // On a non-master, the pull marker closes the open log and deletes the
	                    // trunk and both transaction folders, so local logs not yet pushed are
	                    // discarded. It then resets the document and empties the processed table
	                    // so everything is pulled again.
	                    resetLocalData = storage.exists(FORCE_PULL_RESYNC_FILE);
                        if(resetLocalData) {
                            //delete tiksync/out and tiksync/in
                            syncTxnLogToStorage();
                            
                            if(storage.exists(TRUNK_FILE_NAME)) {
                                storage.delete(TRUNK_FILE_NAME);
                            }
                            if(storage.exists(INCOMING_PATH)) {
                                storage.delete(INCOMING_PATH);
                            }
                            if(storage.exists(OUTGOING_PATH)) {
                                storage.delete(OUTGOING_PATH);
                            }
                            //TODO  consider backing up the tiksync local folder just in case...
                            doc.resetLocalData();
                            processedTxnFiles.clear();
                            doc.notifyDataReplaced();
	                    }
			        }
                    
					// Returning ends run() entirely; the finally below still notifies the
					// document, but the post-sync callback and the wait are skipped.
					if(!keepSyncing) {
					    return;
					}
					
					//push local items
					boolean haveLocalChanges = pushOutgoingTxns();
                    if(!keepSyncing) {
                        return; //skip post-sync delegate callback
                    }
					
                    // Only the pull's result decides the trunk rewrite; pullIncomingTxns returns
                    // true whenever it applied at least one file or reset from a new trunk.
                    haveLocalChanges = pullIncomingTxns();
                    if(haveLocalChanges) {      //new txn files were applied
                        saveNewTrunkFile(false);
                    }
                    
					// History is deleted only when a callback exists and asks not to keep
					// transaction files; without a callback it is kept.
					if(syncCallback != null && !syncCallback.shouldKeepTxnFiles()) {
					    deleteLocalHistory();
					}
					
					if(shouldPushInfo) {
					    pushUpdatedInfo();
					}
					
					// Attachments are synced when there is no callback or the callback allows it.
					if(syncCallback == null || syncCallback.shouldSyncAttachments()) {
						syncAttachments();
					}
						
					isSyncing = false;

					//sync finished
					doc.syncingFinished(true, null);

					// Reaching this point means the whole cycle succeeded, so the pull reset
					// counts as done and waitForRemoteData can return.
					if(resetLocalData) {
					    storage.delete(FORCE_PULL_RESYNC_FILE);
					}
					if(syncFolder.exists(OLD_SYNC_FILE_TXN_PATH_PREFIX)) {
					    syncFolder.delete(OLD_SYNC_FILE_TXN_PATH_PREFIX);
					}
					
				} catch(Exception ex) {
    				// Any exception ends the cycle as failed with its message; the loop continues
    				// and retries after the wait.
    				System.err.println("Syncing error; full sync likely not performed: " + ex);
					isSyncing = false;
					if(DEBUG) {
						ex.printStackTrace(System.err);
					}
					
					doc.syncingFinished(false, ex.getLocalizedMessage());
					
				} finally {
				    // Runs after every cycle, failed or returning early, so the document always
				    // hears that data may have changed.
				    if(trunkDataReset) {
				        doc.notifyDataReplaced();
				    } else {
				        doc.notifyDataUpdated();
				    }
				}				

				// Runs after every cycle that did not return early; failures are only logged.
				try {
					if(syncCallback != null) {
						syncCallback.performPostSyncProcessing(storage, syncFolder);
					}
				} catch(Throwable ex) {
					System.err.println("Error syncing legacy mobile data: " + ex);
					if(DEBUG) {
						ex.printStackTrace(System.err);
					}
				}
				
				//wait for 30 seconds before doing the next sync, but if the object is notified, then it will end its sleep immediately
				if(keepSyncing) {
					// Woken early by interruptSyncThread, stopSyncing or goneAway, which notify
					// this same thread object.
					try {
						synchronized(syncThread) {
							syncThread.wait(30000);
						}
					} catch(InterruptedException ex) {
						if(!keepSyncing && DEBUG) {
							System.err.println("interrupted while sleeping after syncing");
							ex.printStackTrace();
						}
						//ignore
					}
				}
			}
		}
	}
	
    /**
     * Pairs a remote file name with its local path in tiksync/in and its remote path under "v3";
     * names starting "trunk-" mark trunk files.
     */
    private class TxnFileInfo {
        String filename;
        String localPath;
        String remotePath;
        
        TxnFileInfo(String filename, String localPath, String remotePath) {
            this.filename = filename;
            this.localPath = localPath;
            this.remotePath = remotePath;
        }
        
        public boolean isTrunkFile() {
            return this.filename.startsWith("trunk-");
        }
        
        @Override
        public String toString() {
            return filename;
        }
    }
    
    /**
     * Downloads and applies every remote ".mdtxn" file not yet processed, handling new trunk files
     * first. Returns true if anything was applied or reset. Any exception is wrapped in a
     * RuntimeException so the sync cycle fails; files applied before it stay marked processed.
     */
    private boolean pullIncomingTxns() {
        SyncStorage storage = doc.getLocalStorage();
        
        ArrayList<TxnFileInfo> txnFiles = new ArrayList<TxnFileInfo>();
        try {
            boolean needsCleanup = false;
            List<String> incomingTxnFiles = syncFolder.listFiles(SYNC_FILE_TXN_PATH_PREFIX);
            
            for(String filename : incomingTxnFiles) {
                if(!filename.endsWith("." + OUTGOING_TXN_FILE_EXTENSION)) {
                    continue;
                }
                String localPath = INCOMING_PATH + "/" + filename;
                String remotePath = SYNC_FILE_TXN_PATH_PREFIX + "/" + filename;
                txnFiles.add(new TxnFileInfo(filename, localPath, remotePath));
            }
            
            //if there are any "trunk" files that have appeared, that have
            //      a filename that is AFTER all the current "trunk" files,
            //      then empty out the current file, and forget about it, and
            //      apply only that last trunk file.
            //      (this potentially deletes some transactions, but conflict
            //      resolution should fix it)
            
            List<TxnFileInfo> newTrunkFiles = new ArrayList<TxnFileInfo>();
            // Only trunk files not yet processed count as new.
            for(TxnFileInfo txnFile : txnFiles) {
                if(!txnFile.isTrunkFile()) { continue; }
                if(processedTxnFiles.containsKey(txnFile.filename)) { continue; }
                //processedTxnFiles wouldn't contain this if we haven't seen it yet.
                newTrunkFiles.add(txnFile);
            }
            // The lexicographically greatest name among new and already-processed trunks wins.
            // Example: processed "trunk-b", new "trunk-a" and "trunk-c" gives "trunk-c", and
            // "trunk-a" is marked processed and dropped. If a processed trunk is greatest, every
            // new trunk is dropped.
            if(newTrunkFiles != null && newTrunkFiles.size() > 0) {
                //find the biggest, then set all to "processed"
                List<String> allKnownTrunkFiles = new ArrayList<String>();
                for(TxnFileInfo txnFileInfo : newTrunkFiles) {
                    allKnownTrunkFiles.add(txnFileInfo.filename);
                }
                for(String processedFilename : processedTxnFiles.getKeyArray()) {
                    if(processedFilename.startsWith("trunk-")) {
                        allKnownTrunkFiles.add(processedFilename);
                    }
                }
                Collections.sort(allKnownTrunkFiles);
                String mostRecentTrunkFileName = allKnownTrunkFiles.get(allKnownTrunkFiles.size() - 1);
                
                System.err.println("tiksync: found new trunk file: " + mostRecentTrunkFileName + " out of all known trunk files: " + newTrunkFiles);
                //we need to remove all other trunks from the 'txns' that we'll pull
                //    and also mark them all as processed, so they aren't downloaded again.
                for(int i = newTrunkFiles.size() - 1; i >= 0; i--) {
                    TxnFileInfo txnFileInfo = newTrunkFiles.get(i);
                    if(!txnFileInfo.filename.equals(mostRecentTrunkFileName)) {
                        System.err.println("tiksync: ignoring trunk file '" + txnFileInfo.filename + " because it's obsoleted by " + mostRecentTrunkFileName);
                        processedTxnFiles.put(txnFileInfo.filename, System.currentTimeMillis()); //later maybe this can come from the file (or a legacy update marker)
                        txnFiles.remove(txnFileInfo);
                        newTrunkFiles.remove(i);
                    }
                }
            }
            
            // A non-master with a surviving new trunk moves it to the front, unmarks every remote
            // non-trunk file so they are reapplied on top of it, and resets the document. A master
            // applies a new trunk like any other file, without a reset.
            boolean resetDataFromNewTrunk = !doc.isSyncMaster() && newTrunkFiles != null && newTrunkFiles.size() > 0;
            if(resetDataFromNewTrunk) {
                needsCleanup = true;
                TxnFileInfo trunkFile = newTrunkFiles.get(0);
                txnFiles.remove(trunkFile);
                txnFiles.add(0, trunkFile); //put this at the beginning
                
                //re-apply all non-trunk txn files on top of the new trunk
                for(TxnFileInfo txnFileInfo : txnFiles) {
                    if(!txnFileInfo.isTrunkFile()) {
                        processedTxnFiles.remove(txnFileInfo.filename);
                    }
                }
                
                doc.resetLocalData();
            }
            
            // Files are applied in listing order under the document's sync lock; each is first
            // copied into tiksync/in so the local copy is what gets applied.
            synchronized(doc.getSyncLockObject()) {
                long startTime = System.currentTimeMillis();
                int filesProcessed = 0;
                for(TxnFileInfo txnFileInfo : txnFiles) {
                    if(processedTxnFiles.containsKey(txnFileInfo.filename)) {
                        //already applied
                        continue;
                    }
                    filesProcessed++;
                    if(Syncer.DEBUG) {
                        System.err.println("tiksync: retrieving and re-encrypting txn file: " + txnFileInfo);
                    }
                    InputStream in = syncFolder.readFile(txnFileInfo.remotePath);
                    try {
                        storage.writeFile(txnFileInfo.localPath, in);
                    } finally {
                        in.close();
                    }
                    
                    if(Syncer.DEBUG) {
                        System.err.println("tiksync: pulling transactions from " + txnFileInfo);
                        IOUtils.copyStream(storage.openFileForReading(txnFileInfo.localPath), System.err);
                        System.err.println("tiksync: finished reading txns from " + txnFileInfo);
                    }
                    if(applyTxnsFromStream(txnFileInfo.localPath, false)) {
                        needsCleanup = true;
                    }
                    // Every applied file marks the pass as changed, so the caller rewrites the
                    // trunk after any download.
                    needsCleanup = true; //for now, clean up after every pass
                    processedTxnFiles.put(txnFileInfo.filename, System.currentTimeMillis()); //later maybe this can come from the file (or a legacy update marker)
                }   

                if(DEBUG && filesProcessed > 0) {
                    System.err.println("SYNC: applied " + filesProcessed + " new txn files (of " + txnFiles.size() + " total) in " + (System.currentTimeMillis() - startTime) + " ms");
                }
                
                return needsCleanup;
            }
        } catch(Exception ex) {
            System.err.println("error retrieving txn files: " + ex);
            ex.printStackTrace(System.err);
            // passed on, so the sync cycle is reported as failed
            throw new RuntimeException(ex);
        } finally {
            try {
                // Runs even after a failure, following the willApplyUpdates call made by each
                // applyTxnsFromStream.
                doc.didApplyUpdates();
            } catch(Throwable t) {
                System.err.println("error doing post-update processing: " + t);
                t.printStackTrace(System.err);
            }
        }
    }

	/**
	 * Opens the log lazily as "tiksync/out/<GMT timestamp>.txn-tmp", or with "-1", "-2" and so on
	 * appended if that name exists. The same stream is returned until syncTxnLogToStorage closes
	 * it.
	 */
	private OutputStream getOutgoingTxnFile() throws Exception {
		synchronized(pushLock) {
			if(outgoingTxnFile == null) {
				int counter = 0;
				String dateTimeStr = logFileDateFormat.format(new Date());
				do {
				    String counterStr = (counter > 0 ? "-" + counter : "");
					String newFilePath = OUTGOING_PATH + "/" + dateTimeStr + counterStr + "." + TEMPORARY_TXN_FILE_EXTENSION;
                    if(!storage.exists(newFilePath)) {
						outgoingTxnFile = storage.openFileForWriting(newFilePath);
						outgoingTxnFilePath = newFilePath;
						break;
                    }
					counter++;
				} while(true);
			}
			return outgoingTxnFile;
		}
	}
	
	/**
	 * Reads records one by one from a storage file and applies each; a record that throws is
	 * logged and skipped, while read errors propagate. Returns true if any applyTxn call returned
	 * true. With allNewTxns, items are not looked up first.
	 */
	public boolean applyTxnsFromStream(String filename, boolean allNewTxns) throws Exception {
	    long startTime = System.currentTimeMillis();
	    boolean hasDeletion = false;

		SyncRecord txn = new SyncRecord();
		doc.willApplyUpdates();

		int txns = 0;
		long firstTS = 0;
		long lastTS = 0;
		long maxTS = 0;
		long minTS = 0;
		try(InputStream in = this.storage.openFileForReading(filename)) {
    		while(txn.readSet(in)) {
    		    if(DEBUG) {
    				txn.put(SYNCER_ORIG_FILE_KEY, filename);
    				
    				lastTS = txn.getLong("ts", 0);
    				if(txns == 0) {
    					firstTS = lastTS;
    					maxTS = lastTS;
    					minTS = lastTS;
    				} else {
    					maxTS = Math.max(lastTS, maxTS);
    					minTS = Math.min(lastTS, minTS);
    				}
    		    }
    
    			try {
    	    		if(applyTxn(txn, allNewTxns)) {
    	    		    hasDeletion = true;
    	    		}
    			} catch(Exception ex) {
    	    		System.err.println("warning: encountered error applying transaction: " + txn);
    				ex.printStackTrace();
    			}
		    
    			txns++;
    			
    			// A fresh record is allocated after each one so the record just passed to applyTxn
    			// is never refilled by the next readSet.
    			txn = new SyncRecord();
    		}
		} finally {
		    if(DEBUG) {
    			System.err.println("DATA: read " + txns + " entries; mintime=" + new Date(minTS) + " maxtime=" + new Date(maxTS));
		    }
		}
				
		if(minTS != 0 && FIX_FILE_TIMESTAMPS) {
			storage.setModified(filename, minTS);
		}		
		
		return hasDeletion;
	}
	
	/**
	 * Closes the open log and renames it by swapping the suffix, e.g. "x.txn-tmp" loses "txn-tmp"
	 * to become "x." and gains "txn" to become "x.txn". Returns true if a log was open.
	 */
	public boolean syncTxnLogToStorage() throws IOException {
		synchronized(pushLock) {
			if(outgoingTxnFile != null) {
				outgoingTxnFile.close();

				//rename the temp file to non temp file, now it's ready to be synced
				if(outgoingTxnFilePath != null) {
				    if(outgoingTxnFilePath.endsWith(TEMPORARY_TXN_FILE_EXTENSION)) {
				        String finalTxnFilePath = outgoingTxnFilePath.substring(0, outgoingTxnFilePath.length() - TEMPORARY_TXN_FILE_EXTENSION.length()) + TXN_FILE_EXTENSION;
				        if(!finalTxnFilePath.equals(outgoingTxnFilePath)) {
				            storage.moveFile(outgoingTxnFilePath, finalTxnFilePath);
				        }
				    }
				}
				
				outgoingTxnFile = null;
				outgoingTxnFilePath = null;
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Uploads the public sync info unencrypted and the key test record through writeFile, then
	 * writes the local marker last; a failure before that leaves the marker absent and the push is
	 * retried next cycle.
	 */
	private void pushUpdatedInfo() throws Exception {
        //upload the public sync info unencrypted
	    syncFolder.writeUnencryptedFile(SYNC_INFO_FILE, new ByteArrayInputStream(doc.getPublicSyncInfo().writeToBytes()));
	    
	    //upload key-is-correct indicator
	    SyncRecord encryptionTestInfo = new SyncRecord();
	    // A random UUID cut to at most 12 characters becomes the label, so each key test file
	    // differs.
	    encryptionTestInfo.setLabel(StringUtils.shortenStringIfLongerThan(UUID.randomUUID().toString(), 12, ""));    //fill in one of the fields so it's not "{}" when encrypted
	    encryptionTestInfo.put(SYNC_KEY_TEST_KEY, SYNC_KEY_TEST_VALUE);
	    syncFolder.writeFile(SYNC_KEY_TEST_FILE, new ByteArrayInputStream(encryptionTestInfo.writeToBytes()));

	    //mark the sync info as pushed
	    storage.writeToFileAtomically(new byte[0], DELETE_TO_PUSH_NEW_SYNC_INFO_FILE);
	}
	
	/**
	 * Collects relative file paths under the local and remote attachment folders and compares them
	 * as strings. Remote files missing locally are downloaded only if the document wants all
	 * attachments; local files missing remotely are uploaded. A path present on both sides is
	 * never re-sent, even if its contents differ. A scan error aborts the whole step; per-file
	 * errors are logged.
	 */
	private void syncAttachments() {
		SyncStorage localStorage = doc.getLocalStorage();
		SyncFolder remoteStorage = syncFolder;
		
		List<String> localAttachments = new ArrayList<String>();
		List<String> remoteAttachments = new ArrayList<String>();

		try {
			if(localStorage.exists(ATTACHMENTS_FOLDER)) {
				walkStorage(localStorage, ATTACHMENTS_FOLDER, "", true, false, localAttachments);
			}
		} catch(Exception ex) {
			System.err.println("Syncing: error scanning local attachments: " + ex);
			if(DEBUG) {
				ex.printStackTrace();
			}
			return;
		}
		try {
			if(remoteStorage.exists(SYNC_FILE_TXN_PATH_PREFIX + "/" + ATTACHMENTS_FOLDER)) {
				walkStorage(remoteStorage, SYNC_FILE_TXN_PATH_PREFIX + "/" + ATTACHMENTS_FOLDER, "", true, false, remoteAttachments);
			}
		} catch(Exception ex) {
			System.err.println("Syncing: error scanning remote attachments: " + ex);
			if(DEBUG) {
				ex.printStackTrace();
			}
			return;
		}

		boolean downloadAttachments = doc.getShouldDownloadAllAttachments();
		if(downloadAttachments) {
    		for(String remotePath : remoteAttachments) {
    			// Skips paths already present locally and any ".ds_store" file regardless of case.
    			if(localAttachments.contains(remotePath) || remotePath.toLowerCase().endsWith(".ds_store")) {
    				continue;
    			}
    			if(!staysInsideBase(remotePath)) {
    				System.err.println("Warning: ignoring attachment file with invalid path: " + remotePath);
    				continue;
    			}
    			try {
    				InputStream in = remoteStorage.readFile(SYNC_FILE_TXN_PATH_PREFIX + "/" + ATTACHMENTS_FOLDER + "/" + remotePath);
    				try {
    					localStorage.writeFile(ATTACHMENTS_FOLDER + "/" + remotePath, in);
    				} finally {
    					in.close();
    				}
    			} catch(Exception ex) {
    				System.err.println("Warning: error trying to retrieve attachment file: " + ATTACHMENTS_FOLDER + "/" + remotePath + ": " + ex);
    			}
    		}
		}
		for(String localPath : localAttachments) {
			if(remoteAttachments.contains(localPath)) {
				continue;
			}
			try {
				InputStream in = localStorage.readFile(ATTACHMENTS_FOLDER + "/" + localPath);
				try {
					remoteStorage.writeFile(SYNC_FILE_TXN_PATH_PREFIX + "/" + ATTACHMENTS_FOLDER + "/" + localPath, in);
				} finally {
					in.close();
				}
			} catch(Exception ex) {
				System.err.println("Warning: error trying to push attachment file: " + ATTACHMENTS_FOLDER + "/" + localPath + ": " + ex);
			}
		}
	}

	/**
	 * Splits on "/" or "\" and rejects any ".." segment or null; "a/../b" fails while "a..b"
	 * passes.
	 */
	private static boolean staysInsideBase(String relativePath) {
	    if(relativePath == null) {
	        return false;
	    }
	    for(String part : relativePath.split("[/\\\\]")) {
	        if(part.equals("..")) {
	            return false;
	        }
	    }
	    return true;
	}

	/**
	 * Depth-first walk that appends paths relative to basePath to allPaths. Because a local
	 * storage is passed in, SyncStorage must be usable as a SyncFolder. Files are added as
	 * subfolder + "/" + name, so base "attach" gives "/a.png" at the top level and "x/a.png" in
	 * subfolder "x". Errors are logged and the walk continues.
	 */
	private void walkStorage(SyncFolder storage, String basePath, String subfolder, boolean includeFiles, boolean includeFolders, List<String> allPaths) {
        // The slash is added only when descending into a subfolder; recursive calls receive a
        // basePath that already ends in "/".
        if(basePath.length() > 0 && !basePath.endsWith("/") && subfolder.length() > 0) {
            basePath += "/";
        }
	    String folderToWalk = basePath + subfolder;

	    if(includeFiles) {
	        try {
		        if(storage.exists(folderToWalk)) {
            		for(String filename : storage.listFiles(folderToWalk)) {
            			allPaths.add(subfolder + "/" + filename);
            		}
		        }
	        } catch(Exception ex) {
	            System.err.println("Error when scanning for attachment files under folder '" + folderToWalk + "': " + ex);
	            //continue walking
	        }
	    }

        try {
            for(String dirname : storage.listSubfolders(basePath + subfolder)) {
                String dirpath = subfolder + (subfolder.length() > 0 ? "/" : "") + dirname;
                if(includeFolders) {
                    allPaths.add(dirpath);
                }
                walkStorage(storage, basePath, dirpath, includeFiles, includeFolders, allPaths);
            }
        } catch(Exception ex) {
            System.err.println("Error when scanning for attachment subfolders: " + ex);
            //continue
        }
	}
	
	/**
	 * Under pushLock, closes the open log, concatenates every ".txn" file in tiksync/out into the
	 * upload buffer and uploads it as "v3/<UUID>.mdtxn". It then marks that name processed and
	 * moves the buffer into tiksync/in, so the pull step neither downloads it nor reapplies it.
	 * Sources are deleted only after a successful upload. Returns true when something was
	 * uploaded.
	 */
	private boolean pushOutgoingTxns() throws Exception {
		synchronized(pushLock) {
			boolean hasOutgoingBuffer = false;
			
			long totalBytesToUpload = 0;
		    ArrayList<String> filesToUpload = new ArrayList<String>();

	        syncTxnLogToStorage();
            for(String outFilePath : storage.listFiles(OUTGOING_PATH)) {
                if(outFilePath.endsWith("." + TXN_FILE_EXTENSION)) {
                    filesToUpload.add(OUTGOING_PATH + "/" + outFilePath);
                }
            }

            if(filesToUpload.size() > 0) {
                hasOutgoingBuffer = true;
    		    OutputStream out = storage.openFileForWriting(UPLOAD_BUFFER_FILE_NAME); 
    			try {
    				//concatenate all outgoing txn files into the upload buffer file
    				for(String txnFileName : filesToUpload) {
    				    if(Syncer.DEBUG) {
    				        System.err.println("adding local txn file to upload buffer: " + txnFileName);
    				    }
    					InputStream in = null;
    					try {
	    					in = storage.openFileForReading(txnFileName);
	    					totalBytesToUpload += IOUtils.copyStream(in, out);
	    				} catch(IOException ioe) { //for example if file corruption occurs
	    				    Throwable cause = ioe.getCause();
	    				    if(cause != null) {
        				        // A cause whose class name ends in "BadPaddingException" skips
        				        // that file; bytes already copied stay in the buffer, and any
        				        // other IOException aborts the push.
        				        if(cause.getClass().getName().endsWith("BadPaddingException")) {
        				            System.err.println("warning: txn file '" + txnFileName + "' may have been corrupted. Skipping the remainder, but it may be best to delete it");
        				            continue;
        				        }
	    				    }
	    				    throw ioe;
	    				} finally {
	    				    //add a newline to the stream to make reading easier
	    				    out.write('\n');
	    				    if(in != null) {
	    				        in.close();
	    				    }
	    				}
    				}
    			} finally {
    				out.close();
    			}
                if(Syncer.DEBUG) {
                    System.err.println("pushing transactions: >>>>>");
                    IOUtils.copyStream(storage.openFileForReading(UPLOAD_BUFFER_FILE_NAME), System.err);
                    System.err.println("<<<< pushing transactions");
                }
            }
			if(!hasOutgoingBuffer) {
				return false;
			}
			if(Syncer.DEBUG) {
			    System.err.println("there are txns to buffer in the outgoing file (numbytes:" + totalBytesToUpload + ")");
			}
			try {
			    String txnFileName = StringUtils.stripNonFilenameSafeCharacters(UUID.randomUUID().toString()) + "." + OUTGOING_TXN_FILE_EXTENSION;
			    String outgoingTxnFile = SYNC_FILE_TXN_PATH_PREFIX + "/" + txnFileName;
				//upload that file
                if(Syncer.DEBUG) {
                    System.err.println("uploading buffer file to syncFolder");
                }
				InputStream in = storage.openFileForReading(UPLOAD_BUFFER_FILE_NAME);
				try {
					syncFolder.writeFile(outgoingTxnFile, in);
				} finally {
					in.close();
				}

                processedTxnFiles.put(txnFileName, System.currentTimeMillis());
                storage.moveFile(UPLOAD_BUFFER_FILE_NAME, INCOMING_PATH + "/" + txnFileName);
                
				for(String txnFileToDelete : filesToUpload) {
				    storage.delete(txnFileToDelete);
				}
				
				return true;
			} catch(Exception ex) {
				//the outgoing txn files are kept, so they can be re-uploaded later
				System.err.println("Error uploading outgoing transactions: " + ex);
				ex.printStackTrace(System.err);
			    // On upload failure the ".txn" sources are kept, so the next cycle rebuilds the
			    // buffer and retries.
			    return false;
			}
		}		
	}
	
	/**
	 * Stops the loop and wakes the thread without flushing or pushing the log; does nothing if
	 * syncing is already stopped.
	 */
	public synchronized void goneAway() {
		if(!keepSyncing) {
			return;
		}
		keepSyncing = false;
		SyncThread thread = syncThread;
		if(thread != null) {
			synchronized(thread) {
				thread.notify();
			}
		}
	}
	
	/**
	 * Overwrites "ts" with the current time, appends the record to the open log and flushes it
	 * under pushLock, then applies it outside pushLock; applyTxn takes docLock itself.
	 */
	public void addTxn(SyncRecord txn) throws Exception {
		txn.put("ts", System.currentTimeMillis());
		
		synchronized(pushLock) {
			byte[] buf;
			String txnString = txn.writeToString();
			try {
				buf = txnString.getBytes("UTF8");
			} catch(UnsupportedEncodingException ex) {
				buf = txnString.getBytes();
			}
			
			OutputStream out = getOutgoingTxnFile();
			out.write(buf);
			out.flush();
			
			pushLock.notifyAll();
		}
		
		applyTxn(txn, false);
	}
	
	/**
	 * Each record gets the current time as "ts", or its existing "ts" plus one if that is in the
	 * future. Example: existing 5000 with now 4000 gives 5001, while existing 3000 gives 4000.
	 * Each record is applied before it is written, all under pushLock, and the stream is not
	 * flushed here.
	 */
	public void addTxns(List<SyncRecord> txns) throws Exception {
        synchronized(pushLock) {
            byte[] buf;
            OutputStream out = getOutgoingTxnFile();
            for(SyncRecord txn : txns) {
                //make sure that the timestamp is greater than all previous ones,
                //slightly farther in the future, if necessary.
                long lastModTime = txn.getLong("ts", 0);
                long txnTimestamp = System.currentTimeMillis();
                if(lastModTime > txnTimestamp) {
                    txnTimestamp = lastModTime + 1;
                }
                txn.put("ts", txnTimestamp);

                applyTxn(txn, false);
                
                String txnString = txn.writeToString();
                try {
                    buf = txnString.getBytes("UTF8");
                } catch(UnsupportedEncodingException ex) {
                    buf = txnString.getBytes();
                }
                
                out.write(buf);
            }
            pushLock.notifyAll();
        }
	}
	
	/**
	 * Returns false for a record without "id" and for a new item; returns true for an obsolete
	 * record, a deletion or an update of an existing item. Without allNewTxn, the item is looked
	 * up by "id", then by "netsync.guid", and is stored under "id".
	 */
	boolean applyTxn(SyncRecord txnDict, boolean allNewTxn) {
		synchronized(docLock) {
			String itemID = txnDict.get("id");
			if(itemID == null) {
				return false;
			}
			
			boolean special = false;
			
			SyncableItem item = (allNewTxn ? null : doc.itemForID(itemID)); //retrieve the item
            if(!allNewTxn && item == null) {
                item = doc.itemForID(txnDict.get("netsync.guid"));  //support legacy or alternate id
            }
			String txnType = txnDict.getLabel();
			Long deletedTime = deletedItems.get(itemID);
			// The newer of the item's timestamp and any recorded deletion time counts as existing,
			// so an update older than a deletion is rejected.
			long existingTimestamp = Math.max((item == null ? 0 : item.getSyncTimestamp()), (deletedTime == null ? 0 : deletedTime));
			// A record without "ts" gets Long.MAX_VALUE and therefore always wins.
			long newTimestamp = txnDict.getLong("ts", Long.MAX_VALUE);
			
			// Only a strictly older record is dropped; equal timestamps are applied. Example:
			// existing 100 with record 90 is skipped, while record 100 updates.
			if(newTimestamp < existingTimestamp) {
			    if(special) {
	    			System.err.println("SPECIAL: NOT updating (obsoleted): " + txnType + " from " + new Date(newTimestamp) + " because it's older than " + new Date(existingTimestamp));
			    }
				return true; //have updated version
			}

            if(special) {
                System.err.println("SPECIAL: applying " + txnType + " with date: " + new Date(newTimestamp) + " (previous update: " + new Date(existingTimestamp) + ")");
            }
			
			// "del" matches in any case, while the "del." prefix is case-sensitive.
			if(txnType.equalsIgnoreCase("del") || txnType.startsWith("del.")) {
				// the item is to be deleted
				if(Syncer.DEBUG && doc.getIsFinishedInitialLoad()) {
    				System.err.println("removing: " + itemID);
				}
				doc.handleItemRemoved(itemID);
				deletedItems.put(itemID, newTimestamp);
				doc.allSyncableItems.remove(itemID);
			
				return true;
			} else if(item != null) {
                //existing item, update
    			doc.handleItemUpdated(item, txnDict);
    			doc.allSyncableItems.put(itemID, item);
    			return true;
			} else {
    			SyncableItem newItem = doc.handleNewItem(txnDict); // new item
				if(newItem != null) {
	    			doc.allSyncableItems.put(itemID, newItem);
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Same labels that applyTxn tests as literals.
	 */
	public static final String TXN_TYPE_DEL = "del";
	public static final String TXN_TYPE_DEL_PREFIX = "del."; 
    

}
