/*
 * Wraps another SecretKeyCallback so passphrase prompts carry a name for the data being opened,
 * and keeps the last key returned. The constructor picks that name: the book's name when it lies
 * in internal storage, its absolute root-folder path otherwise, or the string given. Both
 * getPassphrase methods forward to the wrapped callback.
 */
package com.pelnovia.apps.md.controller.io;

import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.security.SecretKeyCallback;
import com.pelnovia.security.SecretKeyVerifier;

public class FileOpeningContext implements SecretKeyCallback {

	private AccountBookWrapper book;

	private String dataName;

	private SecretKeyCallback callback;

	@SuppressWarnings("unused")
	private String secretKey = null;

	/**
	 * A null book leaves dataName null, so the two-argument getPassphrase falls back to the
	 * caller's name.
	 */
	public FileOpeningContext(AccountBookWrapper book, SecretKeyCallback callback) {
		this.dataName = null;
		this.book = book;
		this.callback = callback;

		if (book == null) {
			this.dataName = null;
		} else {
			// The internal check uses AccountBookUtil's container list, so which name the prompt
			// shows depends on where the book folder sits.
			if (AccountBookUtil.isWithinInternalStorage(book.getBook())) {
				this.dataName = book.getBook().getName();
			} else {
				this.dataName = book.getBook().getRootFolder().getAbsolutePath();
			}
		}
	}

	public FileOpeningContext(String newDataName, SecretKeyCallback callback) {
		this.book = null;

		this.dataName = newDataName;
		this.callback = callback;
	}

	public AccountBookWrapper getBook() {
		return this.book;
	}

	public void setVerifier(SecretKeyVerifier verifier) {
	}

	/**
	 * The hint is forwarded unchanged; dataName plays no part in this variant.
	 */
	public String getPassphrase(String hint) {
		String key = this.callback.getPassphrase(hint);

		this.secretKey = key;
		return key;
	}

	public String getPassphrase(String previousDataName, String prompt) {
		// A name set at construction takes precedence over the one the caller passes.
		String key = this.callback.getPassphrase(this.dataName == null ? previousDataName: this.dataName, prompt);
		this.secretKey = key;
		return key;
	}
}
