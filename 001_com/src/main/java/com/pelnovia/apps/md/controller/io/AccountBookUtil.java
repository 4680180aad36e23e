/*
 * Lists account books from two sources and records new external ones. getInternalAccountBooks
 * scans each folder in INTERNAL_FOLDER_CONTAINERS for entries ending in ".pelnovia" and keeps the
 * ones that load as valid books. getExternalAccountBooks loads the absolute paths stored in the
 * "external_files" preference vector, which registerExternalAccountBook appends to. Each list is
 * sorted by lowercased name, and getAccountBooks joins them internal first.
 * isWithinInternalStorage reads the same shared container list, so adding a container changes both
 * scanning and that check.
 */
package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.util.StreamVector;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.UserPreferences;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Finds account books stored as ".pelnovia" folders in the internal containers, and books
 * registered by path under the "external_files" preference.
 */
public class AccountBookUtil {

	/**
	 * Mutable and public, so other code may add containers. A null entry is skipped.
	 */
	public static List<File> INTERNAL_FOLDER_CONTAINERS = new ArrayList<File>();

	/**
	 * The static block below adds this as the first entry of INTERNAL_FOLDER_CONTAINERS when the
	 * class loads.
	 */
	public static final File DEFAULT_FOLDER_CONTAINER = Common
			.getDocumentsDirectory();

	static {
		INTERNAL_FOLDER_CONTAINERS.add(DEFAULT_FOLDER_CONTAINER);
	}

	/**
	 * Same lowercased-name ordering as BOOK_COMPARATOR, applied through each wrapper's book.
	 */
	public static final Comparator<AccountBookWrapper> WRAPPER_COMPARATOR = new Comparator<AccountBookWrapper>() {
		public int compare(AccountBookWrapper wrapper1,
				AccountBookWrapper wrapper2) {
			return wrapper1.getBook().getName()
					.toLowerCase().compareTo(
							wrapper2.getBook().getName()
									.toLowerCase());
		}
	};

	/**
	 * Lowercasing both names makes the order ignore case: "bank" and "Budget" compare as "bank"
	 * and "budget", so "bank" comes first, whereas a plain compareTo would put "Budget" first
	 * because 'B' sorts before 'b'.
	 */
	public static final Comparator<AccountBook> BOOK_COMPARATOR = new Comparator<AccountBook>() {
		public int compare(AccountBook book1, AccountBook book2) {
			return book1.getName().toLowerCase().compareTo(
					book2.getName().toLowerCase());
		}
	};

	/**
	 * Matches names by suffix only and is case sensitive, so "x.PELNOVIA" is not picked up.
	 */
	private static FilenameFilter fileFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return name.endsWith(".pelnovia");
		}
	};

	public static List<AccountBook> getInternalAccountBooks() {
		ArrayList<AccountBook> internalBooks = new ArrayList<AccountBook>();
		Iterator<File> folderIt = INTERNAL_FOLDER_CONTAINERS.iterator();
		while (folderIt.hasNext()) {
			File folder = folderIt.next();
			if (folder == null) {
				continue;
			}
			// listFiles returns null when the container is not a readable directory, so that
			// container is skipped rather than ending the scan.
			File[] bookList = folder.listFiles(fileFilter);
			if (bookList == null) {
				continue;
			}
			for (File document : bookList) {
				AccountBook book = AccountBook.accountBookForFolder(document);
				// A folder that yields no book or an invalid one is logged and left out, and the
				// scan goes on.
				if ((book != null) && (book.isValid())) {
					internalBooks.add(book);
				} else {
					System.err.println("no valid wrapper/book found at "
							+ document.getAbsolutePath());
				}
			}
		}
		// Sorting runs once after all containers, so books from different containers are
		// interleaved by name.
		Collections.sort(internalBooks, BOOK_COMPARATOR);
		return internalBooks;
	}

	public static List<AccountBook> getExternalAccountBooks() {
		UserPreferences prefs = UserPreferences.getInstance();
		ArrayList<AccountBook> externalBooks = new ArrayList<AccountBook>();
		for (Object externalFileObj : prefs.getVectorSetting(
				"external_files", new StreamVector())) {
			try {
				// A non-String entry throws ClassCastException here; the catch logs it and the
				// loop moves on to the next entry.
				String externalFilename = (String) externalFileObj;
				// Paths without the suffix, and books that fail to load or are invalid, are
				// skipped silently, unlike the logged failures of the internal scan.
				if (externalFilename.endsWith(".pelnovia")) {
					AccountBook book = AccountBook
							.accountBookForFolder(new File(externalFilename));

					if ((book == null) || (!book.isValid())) {
						continue;
					}
					externalBooks.add(book);
				}
			} catch (Exception e) {
				System.err.println("Error checking external file ('"
						+ externalFileObj + "')status: " + e);
				e.printStackTrace(System.err);
			}
		}
		Collections.sort(externalBooks, BOOK_COMPARATOR);
		return externalBooks;
	}

	public static List<AccountBook> getAccountBooks() {
		ArrayList<AccountBook> books = new ArrayList<AccountBook>();
		books.addAll(getInternalAccountBooks());
		// Each half is sorted only within itself, e.g. internal [b] and external [a] give [b, a].
		books.addAll(getExternalAccountBooks());
		return books;
	}

	public static void registerExternalAccountBook(AccountBook book) {
		UserPreferences prefs = UserPreferences.getInstance();
		StreamVector externalFiles = prefs.getVectorSetting("external_files",
				new StreamVector());
		File file = book.getRootFolder();
		String absPath = file.getAbsolutePath();
		// Duplicates are detected by exact absolute-path string, and the preference is only
		// written back when a new path is added.
		if (!externalFiles.contains(absPath)) {
			System.err.println("adding file "
					+ book.getRootFolder().getAbsolutePath()
					+ " to external account list");
			externalFiles.add(absPath);
			prefs.setSetting("external_files", externalFiles);
		}
	}

	public static boolean isWithinInternalStorage(AccountBook book) {
		Iterator<File> folderIt = INTERNAL_FOLDER_CONTAINERS.iterator();
		while (folderIt.hasNext()) {
			File internalFolder = folderIt.next();
			if (internalFolder == null) {
				continue; // no documents folder yet (the program's folders are not set up, as in FITester)
			}
			// A book counts as internal only if its root folder sits directly in a container; a
			// book one folder deeper returns false.
			File parentFolder = book.getRootFolder().getParentFile();
			// Absolute forms let a relative and an absolute path to the same place match, but
			// File.equals compares paths as text, so a path written with ".." does not.
			if (parentFolder.getAbsoluteFile().equals(
					internalFolder.getAbsoluteFile())) {
				return true;
			}
		}
		return false;
	}

	public static int getAccountBooksCount() {
		// Loads every internal and external book just to count them.
		List<AccountBook> books = getAccountBooks();
		return books == null ? 0 : books.size();
	}
}
