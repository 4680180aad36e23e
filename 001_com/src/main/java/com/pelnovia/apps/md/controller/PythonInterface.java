/*
 * Bridges Jython scripts to the account book. get_field resolves a setting or password from the
 * book's local storage or from a syncable item. accountsWithType and get_account_for_id turn
 * accounts into Python dictionaries with "name", "id" and "type" keys.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;

import org.python.core.PyArray;
import org.python.core.PyDictionary;
import org.python.core.PyObject;
import org.python.core.PyString;

public class PythonInterface {
  /**
   * Prepended to each field ID to form storage keys, e.g. "host" becomes "mnynet.host".
   */
  private static final String FIELD_PREFIX = "mnynet.";
  private Main main;
  private AccountBook book;

  PythonInterface(Main main, AccountBook book) {
    this.main = main;
    this.book = book;
  }

  /**
   * The object may be a Java or Python string ID, a syncable item, a dictionary with an "id"
   * entry, or null for a global setting; defaultValue is returned when fieldID is null or nothing
   * is stored.
   */
  public String get_field(Object object, String fieldID, String fieldLabel,
          String fieldDescription, String defaultValue, boolean isPassword) {
    String cachedKey = fieldID == null ? null : FIELD_PREFIX + fieldID;
    String objectID = null;
    PelnoviaSyncableItem objectMD = null;
    if(object != null) {
      if (object instanceof String) {
        objectID = (String) object;
      } else if (object instanceof PyString) {
        PyString objStr = (PyString) object;
        objectID = objStr.getString();
      } else if (object instanceof PelnoviaSyncableItem) {
        objectMD = (PelnoviaSyncableItem) object;
        objectID = objectMD.getUUID();
      } else if (object instanceof PyDictionary) {
        PyDictionary pyDict = (PyDictionary) object;
        PyObject pyObjectID = pyDict.get(PyString.fromInterned("id"));
        if (pyObjectID != null) {
          objectID = pyObjectID.asString();
        }
      } else {
        // Unrecognized objects are only reported, then treated as null, so the unsuffixed key is
        // used.
        System.err.println("tikmoneynet: unrecognized object type " + object +
                " getting field " + fieldID);
      }
    }
    LocalStorage storage = book.getLocalStorage();
    String resultValue = null;
    if (fieldID != null) {
      String cachedVal = null;
      if (isPassword) {
        // Passwords are keyed per object whenever an ID is known, even for syncable items, e.g.
        // field "pin" and object "abc" read "mnynet.pin.abc".
        cachedKey = objectID == null ? cachedKey : cachedKey + "." + objectID;
        resultValue = storage.getCachedAuthentication(cachedKey);
      } else {
        if (objectMD != null) {
          // A syncable item keeps the value as its own parameter under the plain prefixed key,
          // with no ID suffix.
          resultValue = objectMD.getParameter(cachedKey);
        } else {
          // Otherwise the ID suffix keeps values per object in shared storage; with no ID the key
          // stays global.
          cachedKey = objectID == null ? cachedKey : cachedKey + "." + objectID;
          resultValue = storage.getString(cachedKey, null);
        }
      }
    }

    if (resultValue != null) {
      return resultValue;
    }

    if (cachedKey != null && resultValue != null) {
      if (isPassword) {
        resultValue = book.getLocalStorage().getCachedAuthentication(cachedKey);
        book.getLocalStorage().cacheAuthentication(cachedKey, resultValue);
      } else {
        if (objectMD != null) {
          objectMD.setParameter(cachedKey, resultValue);
          objectMD.syncItem();
        } else {
          storage.put(cachedKey, resultValue);
          storage.save();
        }
      }
    }
    return resultValue == null ? defaultValue : resultValue;
  }

  public PyArray accountsWithType(String accountTypeStr) {
    PyArray accountList = new PyArray(PyObject.class, 0);
    // An unrecognized sync ID falls back to bank accounts.
    Account.AccountType accountType = Account.AccountType.typeForSyncID(accountTypeStr);
    if(accountType == null) {
      accountType = Account.AccountType.BANK;
    }
    for (Account account : AccountUtil.allMatchesForSearch(book, AccountUtil.getFilterForType(accountType))) {
      PyDictionary pyDict = new PyDictionary();
      pyDict.put("name", account.getFullAccountName());
      pyDict.put("id", account.getUUID());
      pyDict.put("type", account.getAccountType().syncID());
      accountList.append(pyDict);
    }
    return accountList;
  }

  public PyDictionary get_account_for_id(String accountID) {
    Account acct = book.getAccountByUUID(accountID);
    // Returns null for an unknown UUID.
    if(acct == null) {
      // no match!
      return null;
    }
    PyDictionary pyDict = new PyDictionary();
    pyDict.put("name", acct.getFullAccountName());
    pyDict.put("id", acct.getUUID());
    pyDict.put("type", acct.getAccountType().syncID());
    return pyDict;
  }
}
