package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.util.StreamVector;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.UserPreferences;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**	helper methods for finding account books on the local system */
public class AccountBookUtil {

	/** INTERNAL_FOLDER_CONTAINERS stores absolute paths of locations where single account book is saved. 
	All account data folder will be placed under these folders internally, searching for account books in these folder is allowed */
    public static List<File> INTERNAL_FOLDER_CONTAINERS = new ArrayList<File>();
    
	/** DEFAULT_FOLDER_CONTAINER is absolute path of default location where account books will be kept if no path is provided when creating new account book */
    public static final File DEFAULT_FOLDER_CONTAINER;
    
    static {
        // use the platform location of Documents
    	DEFAULT_FOLDER_CONTAINER = Common.getDocumentsDirectory();
    	// add Documents as internal folder containers
        INTERNAL_FOLDER_CONTAINERS.add(DEFAULT_FOLDER_CONTAINER);
    }
	
	/** used to sort AccountBookWrappers by name */ 
	public static final Comparator<AccountBookWrapper> BOOK_COMPARATOR =
			new Comparator<AccountBookWrapper>()  {
				// Comparison ignores case, so "budget" and "Budget" sort together; a book with a
				// null name would throw here.
				public int compare(AccountBookWrapper b1, AccountBookWrapper b2)  {
					return b1.getBook().getName().toLowerCase().compareTo(b2.getBook().getName().toLowerCase());
		}
	};
	
	/**
	 * Matches on the name suffix only, so both files and folders ending in ".pelnovia" are
	 * returned.
	 */
	private static FilenameFilter fileFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return name.endsWith(".pelnovia");
		}
	};
	
	public static List<AccountBookWrapper> getInternalAccountBooks() {
        ArrayList<AccountBookWrapper> internalBooks = new ArrayList<AccountBookWrapper>();

        // absolute folder container paths that stores one account book folder per book
        for(File folder : INTERNAL_FOLDER_CONTAINERS) {
            if (folder == null) continue;
        	// list all account book folders under the folder container
            File[] docs = folder.listFiles(fileFilter);
            // the container may be missing or unreadable
            if (docs == null) continue;

    		// add account book wrappers for all folders in the directory
    		for(File doc : docs) {
                AccountBookWrapper wrapper = AccountBookWrapper.wrapperForFolder(doc);
                // Folders without a wrapper or with an invalid book are logged and left out
                // instead of failing the whole scan.
                if (wrapper != null && wrapper.getBook().isValid())
                    internalBooks.add(wrapper);
                else
                    System.err.println("no valid wrapper/book found at " + doc.getAbsolutePath());
            }
        }
        
		// sort by name
		internalBooks.sort(BOOK_COMPARATOR);

		return internalBooks;
	}
	
	public static List<AccountBookWrapper> getExternalAccountBooks() {
		// get the preferences
		UserPreferences prefs = UserPreferences.getInstance();
		// add external/arbitrary account book wrappers
		ArrayList<AccountBookWrapper> externalBooks = new ArrayList<AccountBookWrapper>();
		// Entries are expected to be path strings; a non-String entry fails the cast and is logged
		// and skipped by the catch below, as is any other failure for that entry.
		for(Object externalFileObj : prefs.getVectorSetting("external_files", new StreamVector())) {
		    try {
		        String externalFilename = (String)externalFileObj;
                // Only paths ending in ".pelnovia" are considered; other entries stay in the
                // preference but are ignored here.
                if (    externalFilename.endsWith(".pelnovia")) {
                    AccountBookWrapper wrapper = AccountBookWrapper.wrapperForFolder(new File((String)externalFileObj));
                    if (wrapper != null && wrapper.getBook().isValid()) externalBooks.add(wrapper);
                }
            }
            catch(Exception e) {
                System.err.println("Error checking external file ('"+externalFileObj+"')status: "+e);
                e.printStackTrace(System.err);
            }
		}
		externalBooks.sort(BOOK_COMPARATOR);
		return externalBooks;
	}
	
	public static List<AccountBookWrapper> getAccountBooks() {
		// build the list from these and return it
		ArrayList<AccountBookWrapper> books = new ArrayList<AccountBookWrapper>();
		// Internal books come first, then external ones, each sorted by name separately; the
		// combined list is not re-sorted.
		books.addAll(getInternalAccountBooks());
		books.addAll(getExternalAccountBooks());
		return books;
	}
	
	public static void registerExternalAccountBook(AccountBook book) {
        // get the preferences
        UserPreferences prefs = UserPreferences.getInstance();
        StreamVector externalFiles = prefs.getVectorSetting("external_files", new StreamVector());
		File file = book.getRootFolder();
		String absPath = file.getAbsolutePath();
		// The list is kept free of duplicate absolute paths, so registering the same book twice
		// leaves the preference unchanged.
		if (!externalFiles.contains(absPath)) {
		    System.err.println("adding file " + book.getRootFolder().getAbsolutePath() + " to external account list");
		    externalFiles.add(absPath);
		    prefs.setSetting("external_files", externalFiles);
		}
	}
	
	public static boolean isWithinInternalStorage(AccountBook book) {
		for (File internalFolder : INTERNAL_FOLDER_CONTAINERS) {
			File parentFolder = book.getRootFolder().getParentFile();
			// A book counts as internal only when its folder sits directly inside a container;
			// deeper nesting returns false. Both sides are made absolute so relative and absolute
			// forms compare equal.
			if (parentFolder.getAbsoluteFile().equals(internalFolder.getAbsoluteFile())) {
				return true;
			}
		}
		return false;
	}
	
	public static int getAccountBooksCount() {
	    List<AccountBookWrapper> books = getAccountBooks();
	    // Scans the disk and preferences on every call, since it builds the full list just to
	    // count it.
	    return books!=null ? books.size() : 0;
	}

}
