package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.resources.Resources;
import com.zaltaria.util.IOUtils;
import com.pelnovia.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * A single Pelnovia account book. These include all the main data files and
 * immediately supporting files (calculated from a root file name) used by the
 * Pelnovia file model. This class's purpose is to abstract the notion that
 * Pelnovia data must be stored in a directory structure, and does not
 * provide means whereby one could design an alternative file format.
 * <p>
 * The client should not take the existence of any particular file in this
 * structure for granted.
 */
public class AccountBook {
    private final int majorVersion = 1;
    private final int minorVersion = 0;

    private String name = null;
    private RootAccount rootAccount = null;

    // AccountBook as folder design
    private File rootDir;
    private ArrayList<String> attachmentFilesToDelete;
    
    /**
     * Retrieves a file that does not already exist
     * that can be used as the home of an account book.
     * 
     * @return  the file
     */
    public static File getUnusedFriendlyFile() {
    	// Candidate names come from the resource string "default_account_book_names", split on
    	// '|'; a missing or empty list falls back to a single built-in name.
    	UserPreferences prefs = UserPreferences.getInstance();
    	Resources resources = prefs.getResources();
    	
    	String defaultFileNamesStr = resources.getString("default_account_book_names");
    	String[] defaultBookNames = StringUtils.split(defaultFileNamesStr, '|');
    	if (defaultBookNames == null || defaultBookNames.length < 1) {
    		defaultBookNames = new String[] {"Personal Finances"};
    	}

        String defaultName = null;
    	// Each candidate is tried as a whole name before any numbering, so the first unused name
    	// in the list wins.
    	for (String possibleName : defaultBookNames) {
    		File possibleFile = getBookFileForName(possibleName);
    		if (!possibleFile.exists()) {
    			return possibleFile;
    		}
    	}
    	// If every candidate is taken, numbered variants of the first candidate are used instead,
    	// such as "Personal Finances 2".
    	return getUnusedFileNameWithBase(Common.getDocumentsDirectory(), defaultBookNames[0]);
    }


    /**
     * Retrieves a file that does not already exist
     * that can be used as the home of an account book.
     * 
     * @param baseName      the base of the file name that should be used
     * @return              the file
     */
    public static File getUnusedFileNameWithBase(String baseName) {
    	return getUnusedFileNameWithBase(Common.getDocumentsDirectory(), baseName);
    }

    
    /**
     * Retrieves a file that does not already exist
     * that can be used as the home of an account book.
     * 
     * @param containerFolder   the folder in which the file is to be created
     * @param baseName          the base of the file name that should be used
     * @return                  the file
     */
    public static File getUnusedFileNameWithBase(File containerFolder, String baseName) {
    	// just in case
    	if (StringUtils.isEmpty(baseName)) { 
    		baseName = "Finances"; 
    	}

    	// The bare base name is tried first, and numbering starts at 2, so the sequence is
    	// "Finances", "Finances 2", "Finances 3", and so on.
    	File possibleFile = getBookFileForName(containerFolder, baseName);
        if (!possibleFile.exists()) {
            return possibleFile;
        }
        
        // we have to check for duplicates by number
    	for (int i = 2; i <= REPLICATION_ATTEMPTS; i++) {
    		String possibleName = baseName + " " + i;
    		possibleFile = getBookFileForName(containerFolder, possibleName);
    		
    		if (!possibleFile.exists()) {
    			return possibleFile;
    		}
    	}
    	
    	// After REPLICATION_ATTEMPTS names, the current time in milliseconds is appended instead,
    	// which gives a name with no existence check.
    	System.err.println("Warning: we seem to have run out of file names starting with " + baseName + " in " + containerFolder.getAbsolutePath());
    	return getBookFileForName(containerFolder, baseName + "-" + System.currentTimeMillis());
    }


    /**
     * This bounds the number of numbered suffixes tried: 2 through 400, so 399 probes after the
     * bare name.
     */
    private static final int REPLICATION_ATTEMPTS = 400;
    

    /**
     * Calls getBookFileForName(File, String) with the documents directory.
     * 
     * @param bookName
     * @return  the book folder
     */
    public static File getBookFileForName(String bookName) {
    	return getBookFileForName(Common.getDocumentsDirectory(), bookName);
    }


    /**
     * Calculates the folder of an {@link AccountBook} given a containing folder
     * and a name. The name is stripped of non-filename-safe characters and the
     * ".pelnovia" extension is appended.
     *
     * @param containerFolder
     * @param bookName
     * @return  the book folder
     */
    private static File getBookFileForName(File containerFolder, String bookName) {
    	// Sanitizing happens before the extension is appended, so the "." in ".pelnovia" is kept
    	// while any dot in the name becomes "_".
    	bookName = stripNonFilenameSafeCharacters(bookName);

        String accountBookFolder = bookName + ".pelnovia";
        return new File(containerFolder, accountBookFolder);
    }

    
    // characters that are replaced with "_" in file names
    private static final String[] UNSAFE_CHARS = "* . \" / \\ [ ] : ; | = ,".split(" ");

    /**
     * Each character in UNSAFE_CHARS becomes "_"; for example "My.Book:1" becomes "My_Book_1". A
     * null filename throws.
     */
    public static String stripNonFilenameSafeCharacters(String filename) {
    	StringBuilder sb = new StringBuilder(filename);
    	
    	for (String unsafe : UNSAFE_CHARS) {
    		if (filename.contains(unsafe)) {
    			filename = filename.replace(unsafe, "_");
    		}
    	}
    	
    	return filename;
    }
    
    /**
     * Constructs a new AccountBook object for the given folder.
     *
     * @param folder    the root folder
     *
     */
    AccountBook(File folder) {
    	// A null folder is only tolerated by this log line; the next use of folder will throw.
    	System.err.println("opening file from folder: " + (folder == null ? "null" : folder.getAbsolutePath()));

        attachmentFilesToDelete = new ArrayList<String>();
        
        // The display name is the folder name without its extension, so "Home.pelnovia" gives
        // "Home".
        this.name = StringUtils.stripExtension(folder.getName());
        this.rootDir = folder;
        
        // Nothing is created here for a new folder; the structure is made only by the
        // initializeAccounts methods.
        if (!this.rootDir.exists()) {
    		System.err.println("Initialized new account book at " + this.rootDir.getAbsolutePath());
        } else {
        	// migrating mdinternal
            if (this.getOldAccountFile().exists()) {
            	if (!this.getRootAccountFile().exists()) {
            		// An old file named after the book is renamed to root.mdinternal, but only
            		// when root.mdinternal is absent, so an existing root file is never
            		// overwritten.
            		this.getOldAccountFile().renameTo(this.getRootAccountFile());
            	}
            }
        }
    }
    
    
    public boolean isWithinInternalStorage() {
    	File internalFolder = Common.getDocumentsDirectory();
    	File parentFolder = this.getRootFolder().getParentFile();
    	
    	// Absolute files are compared, so a relative root folder still matches the documents
    	// directory.
    	return parentFolder.getAbsoluteFile().equals(internalFolder.getAbsoluteFile());
    }


    public void initializeAccounts(CurrencyTable currencyTable, String fileType) {
        createAccountBookStructure();
        // The folders are created before the root account is built and attached to this book.
        setRootAccount(new RootAccount(this, currencyTable, fileType));
    }


    /**
     * Initialize a new account book
     */
    public void initializeNewEmptyAccounts(String defaultCurrencyID) {
        createAccountBookStructure();
        CurrencyTable ctable = CurrencyTable.createDefaultTable(defaultCurrencyID);
        setRootAccount(new RootAccount(this, ctable.getBaseType(), ctable));
    }


    public void initializeAccounts(RootAccount rootAccount) {
        createAccountBookStructure();
        setRootAccount(rootAccount);
    }


    /**
     * Retrieve the user-friendly name of this account book. This may not be
     * the same as the file name.
     *
     * @return the user-friendly name.
     *
     */
    public String getName() {
    	return this.name;
    }


    /**
     * Retrieve the old-style account file, named after the book, which is
     * renamed to the root account file when found.
     *
     * @return the old account file.
     *
     */
    private File getOldAccountFile() {
    	return new File(this.rootDir, this.getName() + ".mdinternal");
    }

    
    /**
     * Retrieve the main account file used by this account book,
     * root.mdinternal within the root folder.
     *
     * @return the root account file.
     *
     */
    public File getRootAccountFile() {
    	return new File(this.rootDir, "root.mdinternal");
    }


    /**
     * Retrieve the folder where attachments should be stored.
     *
     * @return the attachments folder.
     *
     */
    public File getAttachmentsFolder() {
        return new File(getRootFolder(), "attach");
    }


    public File getCheckpointsFolder() {
        return new File(getRootFolder(), "checkpt");
    }


    /**
     * Retrieves the Files that appear within the checkpoints folder within this
     * AccountBook.
     *
     * @return List<File>
     */
    public List<File> getCheckpointFiles() {
        // This FileFilter returns true for all files and directories and symlinks.
        FileFilter checkpointFileFilter = new FileFilter() {public boolean accept(File file) {return true;} };
        ArrayList<File> files = new ArrayList<File>();
        // listFiles returns null when the checkpoints folder is missing or unreadable, and this
        // loop then throws.
        for (File f : getCheckpointsFolder().listFiles(checkpointFileFilter)) {
        	files.add(f);
        }
        return files;
    }


    /**
     * Retrieve the root folder of this account book.
     *
     * @return the root folder.
     *
     */
    public File getRootFolder() {
    	return this.rootDir;
    }


    void setRootAccount(RootAccount rootAccount) {
        // The root account is pointed back at this book before it is stored here.
        rootAccount.setAccountBook(this);
        this.rootAccount = rootAccount;
    }

    public RootAccount getRootAccount() {
        return this.rootAccount;
    }


    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof AccountBook))
            return false;

        // Two books are equal when their root folders are equal. hashCode is not overridden to
        // match.
        return ((AccountBook) obj).getRootFolder().equals(this.getRootFolder());
    }


    /**
     * Creates the skeletal structure of this AccountBook, creating the root
     * folder, the attachments subfolder, and the checkpoints subfolder, and
     * all necessary parent folders as necessary.
     *
     * @return   true if the structure was created or already exists, false
     *           otherwise
     */
    protected boolean createAccountBookStructure() {
        File rootFolder = this.getRootFolder();
        
        // if root/name/ doesn't exist, create it
        if (!rootFolder.exists()) {
            // mkdirs also creates any missing parent folders. A false result stops the method, so
            // later subfolders are not attempted.
            if (!rootFolder.mkdirs()) {
                // failed to create the structure
                return false;
            }
        }


        // if root/name/attach/ doesn't exist, create it
        File attachFolder = this.getAttachmentsFolder();
        if (!attachFolder.exists()) {
            if (!attachFolder.mkdirs()) {
                // failed to create the structure
                return false;
            }
        }

        // if root/name/checkpt/ doesn't exist, create it
        File checkptFolder = this.getCheckpointsFolder();
        if (!checkptFolder.exists()) {
            if (!checkptFolder.mkdirs()) {
                // failed to create the structure
                return false;
            }
        }
        
        return true;
    }
    
    
    public String toString() {
    	return this.getName();
    }
    
    
    /**
     * Checks whether this account book's folder looks like a valid
     * account book.
     * 
     * @return  true if the sanity check passes
     */
    public boolean isValid() {
        return sanityCheck();
    }
    
 
    /**
     * Checks to see if the provided account book is valid.
     * 
     * @param book
     * @return  true if the book is valid
     */
    public static boolean isValid(AccountBook book) {
    	return book.isValid();
    }
    
    
    public static AccountBook accountBookForFolder(File folder) {
    	return new AccountBook(folder);
    }
    
    
    public static AccountBook fakeAccountBook() {
    	// This book lives in a temporary folder with a default "USD" currency table.
    	AccountBook book = accountBookForFolder(IOUtils.createTempFolder());
    	book.initializeNewEmptyAccounts("USD");
    	return book;
    }
    
    
    public static boolean isValidBookName(String bookName) {
    	File f = getBookFileForName(bookName);
    	return (f.exists() && f.isDirectory() && f.canRead());
    }
    
    
    /**
     * The check is on the raw path string, so a trailing separator after ".pelnovia" fails it.
     */
    public static boolean isValidBookFile(String filename) {
    	return filename.endsWith(".pelnovia")
    			&& new File(filename).isDirectory()
    			&& new File(filename).canRead();    		
    }


    /**
     * Performs a basic sanity check on a folder to see if it seems to be a 
     * *.pelnovia folder.
     */
    private boolean sanityCheck() {
    	File book = this.getRootFolder();
    	File rootAccountFile = this.getRootAccountFile();
    	
    	// A folder only counts as a book when it ends in ".pelnovia" and holds a regular
    	// root.mdinternal file.
    	return book.exists() && book.isDirectory() && book.getName().endsWith(".pelnovia") &&
    			rootAccountFile.exists() && rootAccountFile.isFile() && rootAccountFile.getName().equals("root.mdinternal");
    }


    public void registerAttachmentForDeletion(String attachmentPath) {
        // Duplicates are allowed here; unregistering removes every copy.
        this.attachmentFilesToDelete.add(attachmentPath);
    }
    
    
    public void unregisterAttachmentForDeletion(String attachmentPath) {
        // remove takes out only one match per call, so the loop runs until every copy of the path
        // is gone.
        while (this.attachmentFilesToDelete.remove(attachmentPath)) {
        }
    }
    

    public void cleanupDeletedAttachments() {
    	File baseAttachFolder = this.getAttachmentsFolder();

    	// Paths are resolved relative to the attachments folder. The list is not cleared
    	// afterward, and failed deletes are ignored.
    	for (String attachmentToDelete : this.attachmentFilesToDelete) {
    		File f = new File(baseAttachFolder, attachmentToDelete);
    		if (f.exists()) {
    			f.delete();
    		}
    	}
    }
}
