/*
 * Wraps a SecretKeyCallback while a book is opened, forwarding passphrase requests and keeping the
 * last passphrase returned in secretKey. The two-argument request reports the name fixed at
 * construction in place of the caller's, whenever one was set.
 */
package com.pelnovia.apps.md.controller.io;

import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.security.SecretKeyCallback;

/*
 * FileOpeningContext - used to store the central passkey and the book being opened
 */
public class FileOpeningContext implements SecretKeyCallback{
  private AccountBookWrapper book;
  private SecretKeyCallback callback;
  private String secretKey = null;
  private String dataName = null;
    
  public FileOpeningContext(AccountBookWrapper book, SecretKeyCallback callback) {
    this.book = book;
    this.callback = callback;
    // For a book directly inside an internal container, the name shown with the prompt is the
    // book's name; otherwise it is the full root-folder path. With no book it stays null, so the
    // caller's name is passed through.
    if (book == null) {
      this.dataName = null;
    } else if(AccountBookUtil.isWithinInternalStorage(book.getBook())) {
      this.dataName = book.getBook().getName();
    } else {
      this.dataName = book.getBook().getRootFolder().getAbsolutePath();
    }
  }

  public FileOpeningContext(String dataName, SecretKeyCallback callback) {
    this.book = null;
    this.dataName = dataName;
    this.callback = callback;
  }
    
  public AccountBookWrapper getBook() {return book;}

  /**
   * Forwards only the hint, so dataName plays no part in this variant.
   */
  public String getPassphrase(String hint) {
    secretKey = callback.getPassphrase(hint);
    return secretKey;
  }

  public String getPassphrase(String theDataName, String hint) {
    // report the "dataName" we received in the constructor if one was supplied
    secretKey = callback.getPassphrase(this.dataName == null ? theDataName : this.dataName, hint);
    return secretKey;
  }
}
