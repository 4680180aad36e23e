package com.pelnovia.apps.md.controller;

import com.zaltaria.internal.AccountBookFileStorage;
import com.zaltaria.internal.AccountBookStorage;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.LegacyTxnTags;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.pelnovia.model.ReportSpecManager;
import com.zaltaria.tiksync.SyncDelegate;
import com.zaltaria.tiksync.SyncFolder;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.SyncStatus;
import com.zaltaria.tiksync.SyncStorage;
import com.zaltaria.tiksync.Syncer;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.io.AccountBookUtil;
import com.pelnovia.apps.md.controller.io.FileOpeningContext;
import com.pelnovia.apps.md.controller.io.FileUtils;
import com.pelnovia.apps.md.controller.sync.AbstractSyncFolder;
import com.pelnovia.apps.md.controller.sync.DocumentFolderSyncer;
import com.pelnovia.apps.md.controller.sync.EncryptedSyncFolder;
import com.pelnovia.apps.md.controller.sync.MDSyncCipher;
import com.pelnovia.security.SecretKeyCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.SecretKey;

/**
 * A wrapper object for local storage to handle local vs remote syncing, Dropbox
 * syncing, and encryption.
 */
public class AccountBookWrapper {
	
	private static final boolean COMPRESS = false;
	@Override
	public String toString() {
		return book.getName();
	}	
	private static final boolean ENCRYPT = true;
	
	private static final String DEFAULT_PASSPHRASE = "DEFAULT_PASSPHRASE_PLACEHOLDER"; //a default passphrase to use with the cipher if none is specified
	private static final String USE_USER_PASSWORD_KEY = "userpass"; //whether to use the user-specified password
	private static final String NETSYNC_ENCRYPT_KEY_KEY = "netsync.synckey"; //the password to use for netsync
	private static final String NETSYNC_MIGRATED_ENCRYPT_KEY_KEY = "migrated.netsync.synckey"; //the pre-migration secondary password to use for netsync
	private static final String NETSYNC_OVERWRITTEN_ENCRYPT_KEY_KEY = "migrated.netsync.synckey";
	
	public static final String SAFE_SUBFOLDER_NAME = "safe";
	public static final String SAFE_TMP_SUBFOLDER_NAME = SAFE_SUBFOLDER_NAME+"/tmp";
	public static final String LOCAL_SETTINGS_FILENAME = "settings";
	public static final String CRYPTO_LEVEL_KEY = "md.crypto_level";
	public static final String STORE_PINS_KEY = "store_passwords";
	public static final String PASSWD_CACHE_KEY = "gen.passwd_cache";

	public static final String STORE_PINS_PARAM = "store_passwords";
	
	private static final String IS_MASTER_NODE_KEY = "_is_master_node";
	
	private static final String USER_PASSWORD_HINT_KEY = "hint";
	private static final String ENCRYPTION_KEY_KEY = "key";
	
	private AccountBook book;
	
	private ReportSpecManager reportSpecManager = null;
	
    //level 1: source data
    private StreamTable publicMetaInfo; //general info about the source data that needs no encryption
    private SyncRecord storageInfo; //general info about a source data archive
    //level2: encrypted sync cipher
    //level3: netsync operation
	private AbstractSyncFolder syncFolder; //the folder where sync data is
	private AbstractSyncFolder secondarySyncFolder; //a secondary folder where sync data is. If null, there is no secondary sync folder
	//level4: encrypted local storage cipher
	private Object encryptionKeyLock; //a lock for operations relating to syncing or changing the encryption key
    private FileOpeningContext openingContext; //given to a thing that opens files

    private LocalStorageCipher.MDCipherLevel cipherLevel = LocalStorageCipher.MDCipherLevel.GOOD;
    private LocalStorageCipher cipher = null;
	private LocalStorageWrapper storage = null; //the local storage, which may decrypt and encrypt stuff
	private SecretKey key = null; //the main encryption key for the local storage
	private String passphrase = null; //the passphrase the encryption key is encrypted with. If the user changes their encryption passphrase, this is updated too
	private SyncRecord keyInfo; //info about the encryption key
	
	/** Whether we need to reset the sync uuid */
	private boolean needSyncUUIDReset = false;
	
	/** Create a wrapper around a data file, but don't actually open anything yet, just
	 * make the in-memory objects/structures to work with it. Next steps would be calling
	 * loadLocalStorage() and loadDataModel().
	 * */
	AccountBookWrapper(AccountBook book) {
		this.book = book;
		
        this.reportSpecManager = null;
        this.publicMetaInfo = new StreamTable();
        this.storageInfo = new SyncRecord();
		this.syncFolder = null;
		this.secondarySyncFolder = null;
		this.encryptionKeyLock = new Object();
		this.openingContext = null;
	    this.cipherLevel = LocalStorageCipher.MDCipherLevel.GOOD;

	    this.cipher = null;
	    this.storage = null;
	    this.key = null;
		this.passphrase = null;
		this.keyInfo = new SyncRecord();
		this.needSyncUUIDReset = false;
	}
	
	public AccountBook getBook() {
		return this.book;
	}
	
	public boolean isMasterSyncNode() {
		// Defaults to true when never set. This needs loadLocalStorage to have created storage
		// first.
		return storage.getBoolean(IS_MASTER_NODE_KEY, true);
	}
	public void setIsMasterSyncNode(boolean isMasterSyncNode) {
		storage.put(IS_MASTER_NODE_KEY, isMasterSyncNode);
	}
	
	/** Indicates to the account book that is must perform a full re-sync from server. This
	 * is done by creating an empty file "tiksync/force_pull_resync" */
	public void setNeedsResetFromSyncFolder() throws Exception {
		// The file is empty; its presence alone is the signal. It is written through the encrypted
		// storage under the safe folder.
		storage.writeToFileAtomically("".getBytes(), "tiksync/force_pull_resync");
	}

    public synchronized ReportSpecManager getReportSpecManager() {
    	// Created lazily. synchronized ensures only one instance is made.
    	if(reportSpecManager != null) return reportSpecManager;
    	return this.reportSpecManager = new ReportSpecManager(book);
    }
	
	public AbstractSyncFolder getSyncFolder() {
		return this.syncFolder;
	}
	
	/** Set the syncFolder to a new folder and the secondarySync folder if needed. 
	 * If newSyncFolder is non-null, then the encryption wrappers are added to syncFolder
	 * and secondarySyncFolder. If secondarySyncFolder != null then encryption wrappers
	 * are added to it. (Don't try adding them on your own! See setSyncFolder(syncFolder).)*/
	public void setSyncFolder(AbstractSyncFolder newSyncFolder, AbstractSyncFolder secondarySyncFolder) throws Exception {
		// A folder of type "none" gets no encryption wrapper. Each folder is wrapped with its own
		// password: the secondary with the migration password, the primary with the current one.
		boolean syncingEnabled = newSyncFolder != null && !newSyncFolder.getSyncTypeID().equals("none");
		if (syncingEnabled) {
			if (secondarySyncFolder != null) {
				secondarySyncFolder = new EncryptedSyncFolder(secondarySyncFolder, MDSyncCipher.getSyncCipher(getSecondarySyncEncryptionPassword()));
			}
			MDSyncCipher syncCipher = MDSyncCipher.getSyncCipher(getSyncEncryptionPassword());
			newSyncFolder = new EncryptedSyncFolder(newSyncFolder, syncCipher);
			newSyncFolder.createParents();
		} 
		this.syncFolder = newSyncFolder;
		this.secondarySyncFolder = secondarySyncFolder;
		// This runs after both fields are set, because post-sync processing reads
		// secondarySyncFolder from this wrapper.
		updateSyncState(); //set sync delegate and restart syncing if needed
	}
	
	/** Set the syncFolder to a new folder, with no secondary sync folder. The encryption
	 * wrapper is added to syncFolder if needed. 
	 */
	public void setSyncFolder(AbstractSyncFolder newSyncFolder) throws Exception {
		setSyncFolder(newSyncFolder, null);
	}
	
	private void updateSyncState() throws Exception {
		AbstractSyncFolder syncFolder = this.syncFolder;
		if (syncFolder != null) {
			getBook().startSyncing(syncFolder, new DesktopBookSyncer(), isMasterSyncNode());
		} else {
			getBook().stopSyncing();
		}
	}
	
	/** The desktop sync delegate, which runs the document folder syncer after each sync. */
	private class DesktopBookSyncer implements SyncDelegate {
		
		private DocumentFolderSyncer oldSyncer;
		
		DesktopBookSyncer() {
			oldSyncer = new DocumentFolderSyncer(AccountBookWrapper.this);
		}

		@Override
		public void syncStatusChanged(SyncStatus status) {
			// the book tells its listeners that syncing began or finished
			book.notifySyncingUpdated(status);
		}

		@Override
		public void performPreSyncProcessing(Syncer syncer, SyncStorage syncStorage, SyncFolder syncFolder) {

		}

		@Override
		public void performPostSyncProcessing(Syncer syncer, SyncStorage syncStorage, SyncFolder syncFolder) {
			// secondarySyncFolder is read on every sync, so a later setSyncFolder call takes
			// effect on the next pass.
			oldSyncer.performSyncing((AbstractSyncFolder) syncFolder, secondarySyncFolder);
		}

		@Override
		public boolean shouldSyncAttachments() {
			return true;
		}

		@Override
		public boolean shouldKeepTxnFiles() {
			return true;
		}
	};
	
	/** Get the encryption password to be used with the current net sync folder. This is 
	 * used to password protect TikSync documents. When such documents are uploaded, they're
	 * encrypted with the password.*/
	public synchronized String getSyncEncryptionPassword() {
		//If no password exists, fall back to the secondary (older) password
		String netSyncPass = storage.getString(NETSYNC_ENCRYPT_KEY_KEY, getSecondarySyncEncryptionPassword());
		
		return netSyncPass;
	}
	/** The secondary password for encrypting sync documents, for migration
	 * purposes. We are phasing out the use of this older password.
	 * @return the secondary encryption password or null if none is available */
	synchronized String getSecondarySyncEncryptionPassword() {
		// Lookup order is the migrated key through getStr, then through getString, then the
		// primary sync key. Returns null only when none of them has a value.
		String pass = storage.getStr(NETSYNC_MIGRATED_ENCRYPT_KEY_KEY, null);
		if (pass == null) {
			pass = storage.getString(NETSYNC_MIGRATED_ENCRYPT_KEY_KEY, null);
			if (pass == null) {
				pass = storage.getStr(NETSYNC_ENCRYPT_KEY_KEY, null);
			}
		}
		return pass;
	}
	/** Set a new password to be used with the current net sync folder. */
	public synchronized void setSyncEncryptionPassword(String newSyncPassword) {
		String oldSecondaryPass = getSecondarySyncEncryptionPassword();
		String oldPrimaryPass = getSyncEncryptionPassword();
		// When no migrated password is stored, getSecondarySyncEncryptionPassword falls back to
		// the primary value, so both match. In that case the migrated entry is dropped.
		if (oldSecondaryPass != null && oldPrimaryPass != null && oldSecondaryPass.equals(oldPrimaryPass)) {
			//we now permanently store and use this password. The older password is lost though
			storage.remove(NETSYNC_MIGRATED_ENCRYPT_KEY_KEY);
			storage.remove(NETSYNC_MIGRATED_ENCRYPT_KEY_KEY);
		}
		//set the password the user tells us to use
		storage.put(NETSYNC_ENCRYPT_KEY_KEY, newSyncPassword);
	}
	public boolean isSyncingEnabled() {
		return syncFolder != null && !syncFolder.getSyncTypeID().equals("none");
	}
	
	private FileOpeningContext getOpeningContext(SecretKeyCallback callback) {
		// The context is created once with the first callback; callbacks passed later are ignored.
		if (openingContext != null) return openingContext;
		return this.openingContext = new FileOpeningContext(this, callback);
	}
	
    private boolean loadedLocal = false;
    public synchronized boolean loadLocalStorage(final SecretKeyCallback callback) throws Exception {
		AppDebug.SYNC.setEnabled(Main.DEBUG, false);
        // Repeated calls return true without reading the key file or prompting again.
        if (loadedLocal) return true;
        System.err.println("loading dataset: "+book.getRootFolder().getAbsolutePath());

		File keyFile = new File(book.getRootFolder(), ENCRYPTION_KEY_KEY);
		if (keyFile.exists()) {
			FileInputStream fin = new FileInputStream(keyFile);
			keyInfo.readSet(fin);
			fin.close();
			//If an old key file exists, that indicates we had stopped mid-crypto migration
			//since this flow is only occurring when we first open the file.
			File prevKeyFile = new File(book.getRootFolder(), ENCRYPTION_KEY_KEY+".previous");
			// saveKeyInfo creates the ".previous" copy before replacing the key file and deletes
			// it afterwards, so a leftover copy means a save stopped partway. The key file just
			// read is the one kept.
			if (prevKeyFile.exists()) {
				prevKeyFile.delete();
			}
		}
		boolean needsPostCryptoMigration = false;
		String keyString = keyInfo.getString(ENCRYPTION_KEY_KEY, null);
		if (keyString == null) {
			//default encryption with hardcoded passwords and strong keys
			SecretKey newKey = LocalStorageCipher.generateNewMainKey(cipherLevel);
			String newPassphrase = DEFAULT_PASSPHRASE;
			SecretKey metaKey = LocalStorageCipher.keyFromPassword(newPassphrase.toCharArray(), cipherLevel);
			LocalStorageCipher metaCipher = new LocalStorageCipher(metaKey, cipherLevel);
			SyncRecord newKeyInfo = new SyncRecord();
			newKeyInfo.putAll(keyInfo);
			newKeyInfo.put(ENCRYPTION_KEY_KEY, StringUtils.encodeHex(metaCipher.encryptBytes(newKey.getEncoded()), false));
			newKeyInfo.put(USE_USER_PASSWORD_KEY, false);
			// The new key info is written to disk before any field is assigned, so a failed write
			// leaves the wrapper unchanged. The main key is stored wrapped by a key derived from
			// the default passphrase, so opening needs no prompt.
			IOUtils.writeAtomically(newKeyInfo.writeToString(), keyFile);
			this.cipher = new LocalStorageCipher(newKey, cipherLevel);
			this.keyInfo = newKeyInfo;
			this.passphrase = newPassphrase;
			this.key = newKey;
			// A fresh key was just created here.
			needsPostCryptoMigration = true;
		} else {
			byte[] encryptedKeyBytes = StringUtils.decodeHex(keyString);
			String newPassphrase = DEFAULT_PASSPHRASE;
			if (keyInfo.getBoolean(USE_USER_PASSWORD_KEY, false)) {
				//the key is protected by a user password, so ask for it
				String dataName = AccountBookUtil.isWithinInternalStorage(book) ? book.getName() : book.getRootFolder().getAbsolutePath(); 
				newPassphrase = callback.getPassphrase(dataName, keyInfo.getString(USER_PASSWORD_HINT_KEY, null));										
				// Returning false leaves storage null and loadedLocal false, so a later call
				// prompts again.
				if (newPassphrase == null) {
					//user cancelled the unlock attempt
					return false;
				}
			}
			try {
				key = LocalStorageCipher.encryptionKeyFromBytesAndPassword(encryptedKeyBytes, newPassphrase.toCharArray(), cipherLevel);
				cipher = new LocalStorageCipher(key, cipherLevel);
			} catch (Exception e) {
				// Any failure to unwrap the key, including a wrong passphrase, is reported as
				// MDException code BAD_PASSWORD.
				throw new MDException(MDException.BAD_PASSWORD, String.valueOf(e));
			}
			//stash the passphrase as it was entered here
			this.passphrase = newPassphrase;
		}
		// The storage is built only after cipher is set, because its constructor calls reload(),
		// which reads the settings file through cipher.getDecryptStream.
		this.storage = new LocalStorageWrapper(book, callback);
		// Temporary folders are emptied and recreated on each open.
		storage.cleanTemporaryFiles();
		book.setLocalStorage(storage);
		this.loadedLocal = true;
        return true;
    }
    
    void resetSyncInfoIfNecessary() {
    	if (needSyncUUIDReset) {
    		System.err.println("loading archive file. resetting sync uuid");
			//set a random dropbox uuid so we don't sync with the same data file from before
			storage.put("netsync.dropbox.fileid", UUID.randomUUID());
			//erase dropbox settings
			storage.remove("netsync.sync_type");
			storage.remove("netsync.subpath");
			storage.remove("netsync.dropbox_enabled");
			storage.remove(NETSYNC_ENCRYPT_KEY_KEY);
			storage.remove("ext.netsync.settings");
			storage.remove("netsync.guid");
			storage.remove("migrated.netsync.dropbox.fileid");
			// The storage is saved before the root account parameters are cleared. The same keys
			// are removed from both places.
			storage.save();
			Account root = book.getRootAccount();
			if (root != null) {
				root.removeParameter("netsync.dropbox.fileid");
				root.removeParameter("netsync.sync_type");
				root.removeParameter("netsync.subpath");
				root.removeParameter("netsync.dropbox_enabled");
				root.removeParameter("netsync.synckey");
				root.removeParameter("ext.netsync.settings");
				root.removeParameter("netsync.guid");
				root.removeParameter("migrated.netsync.dropbox.fileid");
			}
    	}
    }
	
	private boolean loadedModel = false; //whether we've finished loading the data model
	/**
	 * Loads the data model from disk. Do this after calling loadLocalStorage() once
	 * the wrapper is created. This will block until the data is loaded.
	 * 
	 * @param callback An interface for getting a password from the user if necessary
	 * @return whether the load was successful
	 */
    public synchronized boolean loadDataModel(final SecretKeyCallback callback) throws Exception {
        if (loadedModel) return true;
        
		loadLocalStorage(callback);

		// storage stays null when the user cancelled the passphrase prompt, because the result of
		// loadLocalStorage above is ignored.
		if (storage == null) throw new IllegalStateException("Attempting to load Pelnovia data model before local storage initialised");

		File legacyFile = new File(book.getRootFolder(), book.getRootAccountFile());
		if (legacyFile.exists()) {
			//The old format still exists. We'll load that file.
			//Backup the old data first as an archive file.
			setIsMasterSyncNode(true); //assume it's the master sync node, but this can be changed
			// An unused name is picked, so repeated migrations never overwrite an earlier archive.
			File archiveFile = IOUtils.getUnusedFileNameWithBaseAndExtension(Common.getArchiveDirectory(), book.getName(), ".pelnovia.zip");
			archiveFile.getParentFile().mkdirs();
			ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(archiveFile));
			try {
				// The filter matches on the bare name, so the key file and local settings stay out
				// of the archive.
				IOUtils.zipRecursively(zout, book.getRootFolder(), new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						//don't archive the encryption key or the local settings
						if (name.equals(ENCRYPTION_KEY_KEY)) return false;
						if (name.equals(LOCAL_SETTINGS_FILENAME)) return false;
						return true;
					}
				});
			} catch (IOException e) {
				e.printStackTrace(System.err);
				throw new MDException("Unable to archive existing data");
			} finally {
				zout.close();
			}
			//migrate attachments to encrypted storage.
			migrateFilesIntoProtection(storage);
			
			storage.save();
			//delete tiksync data
			IOUtils.deleteFolder(new File(getSafeFolder(), "tiksync"));
			
	        book.doInitialLoad(isMasterSyncNode());
			// On failure the legacy file and old folders are not deleted, so the next open tries
			// the migration again.
			if (!loadLegacyFile(legacyFile, getOpeningContext(callback))) {
				//there was a problem
				System.err.println("there was a problem loading the legacy data file.  bailing out");
				return false;
			}
	        book.performPostLoadVerification();

	        //delete all the old files and contents
	        System.err.println("removing old format files and attachments (don't worry, they're zipped up in the archive folder)");
	        legacyFile.delete();
	        IOUtils.deleteFolder(new File(book.getRootFolder(), "attach"));
	        IOUtils.deleteFolder(new File(book.getRootFolder(), "checkpt"));
	        IOUtils.deleteFolder(new File(book.getRootFolder(), "data"));
	        
	        File[] furtherFilesToDelete = book.getRootFolder().listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					//leftover internal files from the old format
					return name.indexOf(".mdinternal") > 0;
				}
	        });
	        for (File f : furtherFilesToDelete) {
	        	f.delete();
	        }
            
		} else {
			//load new format
	        book.doInitialLoad(isMasterSyncNode());
	        book.performPostLoadVerification();
		}
		this.loadedModel = true;
		return true;
    }

    public boolean loadLegacyFile(File legacyFile, FileOpeningContext callback) throws Exception {
		loadLocalStorage(callback);
        //here's where we do the file I/O to load up an old file. No transfer required.
        book.setFinishedInitialLoad(false); //this is false while we're still making the initial load
        try {
            Account newRoot = FileUtils.readAccountsFromFile(legacyFile, callback);
            if (newRoot == null) {
                return false;
            }
            book.performPostLoadVerification();
            updateLegacyData();
            book.getSyncer().forceResyncFromLocal();
			} finally {
				book.setFinishedInitialLoad(true);
        }
				return true;
    }

    private void migrateFilesIntoProtection(LocalStorageWrapper storage) throws Exception {
		String[] thingsToProtect = new String[]{
				"attach",
		};
		System.err.println("migrating files into protected storage");
		for (String toProtect : thingsToProtect) {
			File f = new File(book.getRootFolder(), toProtect);
			migrateIntoProtection(f, storage, toProtect);
		}
	}
	private void migrateIntoProtection(File f, LocalStorageWrapper storage, String thingToProtect) throws Exception {
		if (!f.exists()) return;
		if (f.isDirectory()) {
			System.err.println("migrating folder "+thingToProtect+" into protected storage");
			for (String s : f.list()) {
				// The relative path is carried along, so the layout inside storage mirrors the old
				// folder.
				migrateIntoProtection(new File(f, s), storage, thingToProtect+"/"+s);
				f.delete();
			}
		} else {
			System.err.print("migrating "+thingToProtect+" into protected storage... ");
			InputStream in = new FileInputStream(f);
			OutputStream out = storage.openFileForWriting(thingToProtect).outputStream();
			long bytes = 0;
			try {
				bytes = IOUtils.copyStream(in, out);
				f.delete();
			} finally {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			}
			
			System.err.println("moved "+bytes+" bytes.");
		}
	}

	public StreamTable getPublicMetaInfo() {
		return this.publicMetaInfo;
	}
	
	public void setPublicMetaInfo(StreamTable newMetaInfo) {
		// A null table is replaced with an empty one, so getPublicMetaInfo never returns null.
		if (newMetaInfo == null) newMetaInfo = new StreamTable();
		this.publicMetaInfo = newMetaInfo;
	}

	public boolean getUUIDResetFlag() {
		return this.needSyncUUIDReset;
	}
	
	public void setUUIDResetFlag(boolean flag) {
		this.needSyncUUIDReset = flag;
	}

	public void setEncryptionHint(String hint) throws IOException {
		SyncRecord newKeyInfo = new SyncRecord();
		newKeyInfo.putAll(keyInfo);
		if (hint == null) {
			newKeyInfo.remove(USER_PASSWORD_HINT_KEY);
		} else {
			newKeyInfo.put(USER_PASSWORD_HINT_KEY, hint);
		}
		saveKeyInfo(newKeyInfo);
	}
	
	public String getEncryptionHint() {
		return keyInfo.getStr(USER_PASSWORD_HINT_KEY, null);
	}
	
	public String getEncryptionKey() {
		//we only expose the passphrase if the user has specifically set a passphrase
		return keyInfo.getBoolean(USE_USER_PASSWORD_KEY, false) ? passphrase : null;
	}

	public String getEncryptionLevel() {
		// Returns "des" when CRYPTO_LEVEL_KEY is absent.
		return storageInfo.getString(CRYPTO_LEVEL_KEY, "des");
	}
	
	public void setEncryptionKey(String newPassphrase, String passphraseHint) throws Exception {
		synchronized(encryptionKeyLock) {
			// This local shadows the passphrase field; the field is set separately below.
			String passphrase = newPassphrase;
			boolean userPassphrase = newPassphrase != null;
			if (passphrase == null) {
				passphrase = DEFAULT_PASSPHRASE;
			}
			
			SecretKey metaKey = LocalStorageCipher.keyFromPassword(passphrase.toCharArray(), cipherLevel);
			LocalStorageCipher metaCipher = new LocalStorageCipher(metaKey, cipherLevel);
			SyncRecord newKeyInfo = new SyncRecord();
			newKeyInfo.putAll(keyInfo);
			
			// Only the wrapping of the existing main key changes. key itself stays the same, so
			// files already encrypted under it need no re-encryption.
			newKeyInfo.put(ENCRYPTION_KEY_KEY, StringUtils.encodeHex(metaCipher.encryptBytes(key.getEncoded()), false));
			newKeyInfo.put(USER_PASSWORD_HINT_KEY, passphraseHint);
			// A null newPassphrase wraps the key with the default passphrase and stores false
			// here, so the next open does not prompt.
			newKeyInfo.put(USE_USER_PASSWORD_KEY, userPassphrase);
			saveKeyInfo(newKeyInfo);
			
			//set passphrase
			this.passphrase = newPassphrase;
		}
	}
	
	private void saveKeyInfo(SyncRecord newKeyInfo) throws IOException {
		synchronized(encryptionKeyLock) {
			File keyFile = new File(book.getRootFolder(), ENCRYPTION_KEY_KEY);
			File previousKeyFile = new File(book.getRootFolder(), ENCRYPTION_KEY_KEY+".previous");
			// Only a non-empty key file is copied to the backup, so an empty or truncated file
			// never replaces a usable ".previous" copy.
			if (keyFile.exists() && keyFile.length() > 0) {
				IOUtils.copyFile(keyFile, previousKeyFile);
			}
			IOUtils.writeAtomically(newKeyInfo.writeToString(), keyFile);
			if (previousKeyFile.exists()) {
				previousKeyFile.delete();
			}
			// keyInfo is replaced only after writeAtomically returns. If the write throws, the
			// in-memory key info still matches what is on disk.
			keyInfo = newKeyInfo; //since the write was successful, set it to be the current keyInfo
		}
	}
	
	public static AccountBookWrapper createProvisionalWrapper(File baseFolder) throws Exception {
		// A random name with a ".tempmoneydance" extension avoids clashes.
		// promoteFromProvisionalFile later moves the book to a permanent name.
		String newFileName = StringUtils.stripNonFilenameSafeCharacters(UUID.randomUUID().toString())+".tempmoneydance";
		File tmpBookFolder = new File(baseFolder, newFileName);
		tmpBookFolder.mkdirs();
		return AccountBookWrapper.createWrapperForNewFolder(tmpBookFolder);
	}
	
	public static AccountBookWrapper wrapperForFolder(File file) {
		AccountBook book = AccountBook.accountBookForFolder(file);
		if (book.isValid()) {
			return new AccountBookWrapper(book);
		}
		return null;
	}
	
	public static AccountBookWrapper createWrapperForNewFolder(File file) {
		AccountBook book = AccountBook.accountBookForFolder(file);
		// Returns null when a valid book already exists there, so existing data is never wrapped
		// as new.
		if (book.isValid()) return null;
		book.getRootFolder().mkdirs();
		return new AccountBookWrapper(book);
	}
	
	public static AccountBookWrapper wrapperForName(String accountBookStr) {
		for (File f : AccountBookUtil.INTERNAL_FOLDER_CONTAINERS) {
			//If a file with this name is within a valid book container, make the account book.
			if (!AccountBook.isValidBookName(f, accountBookStr)) {
				continue;
			}
			
			AccountBook book = AccountBook.accountBookForFolder(AccountBook.getBookFileForName(f, accountBookStr));
			if (book.isValid()) {
				return new AccountBookWrapper(book);
			}
		}
		return null;
	}

	public static AccountBookWrapper wrapperForName(File containerFolder, String accountBookStr) {
		if (AccountBook.isValidBookName(containerFolder, accountBookStr)) {
			AccountBook book = AccountBook.accountBookForFolder(AccountBook.getBookFileForName(containerFolder, accountBookStr));
			if (book != null) {
				return new AccountBookWrapper(book);
			}
		}
		return null;
	}

	private void updateLegacyData() {
		System.err.println("updating from legacy data");
		AccountBook book = getBook();
		
		System.err.println("  migrating address book");
		book.getAddresses().loadFromLegacyData();
		System.err.println("  migrating reports/graphs");
		Legacy.updateLegacyReports(book);
		System.err.println("  migrating budgets");
		Legacy.updateLegacyBudgets(book);
		System.err.println("  migrating tags");
		new LegacyTxnTags(getBook()).upgradeFromLegacyData();
		System.err.println("  migrating settings");
		// Settings kept in the root account's sync info are copied into local storage.
		book.getLocalStorage().putAll(book.getRootAccount().getSyncInfo());
		
		System.err.println("  migrating cached authentication");
		LocalStorage storage = book.getLocalStorage();
    	String oldPasswdCache = book.getRootAccount().getParameter(PASSWD_CACHE_KEY);
    	if(oldPasswdCache != null) {
    		try {
	    		StreamTable passwdCache = new StreamTable();
	    		passwdCache.readFrom(oldPasswdCache);
	    		for (String key : passwdCache.getKeyArray()) {
	    			storage.cacheAuthentication(key, passwdCache.getStr(key, null));
	    		}
	    		//remove data after successful translation
	    		book.getRootAccount().removeParameter(PASSWD_CACHE_KEY);
	    	} catch (Exception e) {
	    		System.err.println("Error migrating password cache from pre-MD2015 storage: "+e);
	    	}
	    }

		storage.save();
	}
	
	public void resetDirtyFlags() {
		System.err.println("un-setting dirty flags");
	}

	public void promoteFromProvisionalFile(String name) throws IOException {
		File permFolder = AccountBook.getUnusedFileNameWithBase(book.getRootFolder().getParentFile(), name);
		book.moveToFolder(permFolder);
	}
	
	
	private File getSafeFolder() {
		return new File(book.getRootFolder(), SAFE_SUBFOLDER_NAME);
	}

	/** A root storage file for encrypted data */
	private class LocalStorageWrapper extends AccountBookStorage {
		private Runnable wrapperSaver;
		
		LocalStorageWrapper(final AccountBook book, SecretKeyCallback callback) throws Exception {
			// the files of the safe folder are read and written through the book's cipher
			super(book, new AccountBookFileStorage(book, "", COMPRESS, cipher));
			wrapperSaver = new Runnable() {
				public void run() {
					save();
				}
			};
			
			getSafeFolder().mkdirs();
			reload();
			
		}
		@Override
		public synchronized void put(String key, Object value) {
			// Values are stored as strings. Every put schedules a background save, and without
			// Main.mainObj nothing is saved until save() is called.
			super.put(key, String.valueOf(value));
			//save the storage on the background thread
			if (Main.mainObj != null) Main.mainObj.getBackgroundThread().runOnBackgroundThread(wrapperSaver);
		}
		@Override
		public synchronized void reload() throws Exception {
			File localFile = new File(getSafeFolder(), LOCAL_SETTINGS_FILENAME);
			if (localFile.exists() && localFile.canRead()) {
				try (okio.BufferedSource in = this.openFileForReading(LOCAL_SETTINGS_FILENAME)) {
					this.readSet(in);
				}
			}
			//store any cached password info
			this.authenticationCache = getSubset("_authentication");
		}
		/** Save to disk. Return true if the save succeeded, false otherwise */
		@Override
		public synchronized boolean save() {
			// Saving works on a copy, so removing the authentication subset does not touch the
			// live table.
			SyncRecord settingsCopy = new SyncRecord();
			settingsCopy.putAll(LocalStorageWrapper.this);
			//cached authentication is only stored when the data is protected by a user
			//password and storing passwords is enabled
			if (AccountBookWrapper.this.keyInfo.getBoolean(USE_USER_PASSWORD_KEY, false)
					&& getBoolean(STORE_PINS_KEY, false)) {
				settingsCopy.put("_authentication", authenticationCache);
			} else {
				settingsCopy.removeSubset("_authentication");
			}
			try {
				// The settings text is saved as UTF-8 and encrypted by writeToFileAtomically.
				writeToFileAtomically(settingsCopy.writeToString().getBytes("UTF8"), LOCAL_SETTINGS_FILENAME);
				return true;
			} catch (Exception e) {
				System.err.println("Unable to write local storage info: "+e);
				e.printStackTrace(System.err);
			}
			return false;
		}
	}
}
