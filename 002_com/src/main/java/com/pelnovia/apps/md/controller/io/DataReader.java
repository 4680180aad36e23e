package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.controller.AccountBookWrapper;

import java.io.InputStream;

/**
 * this class is used to read accounts
 */
public interface DataReader {
  
  /**
   * read from the stream and populate the AccountBook
   */
  Account readAccounts(AccountBookWrapper book, InputStream in) throws Exception;
}
