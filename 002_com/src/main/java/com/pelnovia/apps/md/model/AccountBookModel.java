/*
 * Builds the list of account books the app can open. It scans the documents directory for
 * ".pelnovia" entries, then reads the absolute paths stored in the "external_files" preference,
 * and keeps only books whose isValid check passes. registerExternalAccountBook appends to that
 * same preference, so a registered book shows up in later getAccountBooks calls.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.util.StreamVector;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages a collection of different account books.
 */
public class AccountBookModel {
    /**
     * Matches on the name suffix only, so a plain file ending in ".pelnovia" gets through here and
     * is rejected afterwards by isValid.
     */
    private static FilenameFilter fileFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return name.endsWith(".pelnovia");
		}
    };

    
    public static List<AccountBook> getAccountBooks() {
    	
    	ArrayList<AccountBook> books = new ArrayList<AccountBook>();
    	
		for (File document : Common.getDocumentsDirectory().listFiles(fileFilter)) {
            AccountBook book = AccountBook.accountBookForFolder(document);
			if (book.isValid()) {
				books.add(book);
			}
		}
		
		UserPreferences prefs = UserPreferences.getInstance();
		StreamVector externalFiles = prefs.getVectorSetting("external_files", new StreamVector());
		for (Object externalFileObj : externalFiles) {
			// The cast and the checks for each stored entry sit inside this try, so a bad entry is
			// logged and skipped and the remaining entries are still scanned.
			try {
				String externalFilename = (String) externalFileObj;
				
				if (externalFilename.endsWith(".pelnovia")) {
		            AccountBook book = AccountBook.accountBookForFolder(new File(externalFilename));
					if (book.isValid()) {
						books.add(book);
					}
				}
			} catch (Exception e) {
				System.err.println("Error checking external file ('" + externalFileObj + "')status: " + e);
				e.printStackTrace(System.err);
			}
		}
    	
    	return books;
    }
    
    
    public static void registerExternalAccountBook(AccountBook book) {
		UserPreferences prefs = UserPreferences.getInstance();
		StreamVector externalFiles = prefs.getVectorSetting("external_files", new StreamVector());
		
		File file = book.getRootFolder();
		String absPath = file.getAbsolutePath();
		// Compares absolute path strings, so registering the same book twice leaves one entry, and
		// the preference is only written when it changes.
		if (!externalFiles.contains(absPath)) {
			System.err.println("adding file " + book.getRootFolder().getAbsolutePath() + " to external account list");
			externalFiles.add(absPath);
			prefs.setSetting("external_files", externalFiles);
		}
    }
    
    
    /**
     * Builds and validates the whole list just to count it, so this costs as much as
     * getAccountBooks.
     */
    public static int getAccountBooksCount() {
    	List<AccountBook> books = getAccountBooks();
    	return books != null ? books.size() : 0;
    }
}
