package com.pelnovia.apps.md.view.resources;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StreamVector;
import com.pelnovia.apps.md.view.gui.MDStrings;

import java.util.Iterator;

public class InitialAccountsLoader {

  /**
   * Reads a chart of accounts from the given table entries into the book,
   * creating the root account first if no parent is given.
   */
  public static void readAccountsFromTable(
      AccountBook file,
      MDStrings strings,
      CurrencyTable currencyTable,
      Account parent,
      StreamVector children,
      CurrencyType baseCurr) throws Exception {
    
    // if there are no entries return
    if(children == null) {
      return;
    }
    // check if this is the root and make it as such
    if(parent == null) {
      // The root account takes the book's name and base currency and has no parent.
      parent = makeAccount(file, file.getName(), Account.AccountType.ROOT, baseCurr, null);
      parent.ensureAccountStructure();
      // The root must be registered on the book before any children are created under it.
      file.setRootAccount(parent);
    }
    // now go through all the accounts in this level of the chart of accounts
    Iterator it = children.iterator();
    while(it.hasNext()) {
      StreamTable acctTable = (StreamTable) it.next();
      // Each entry is a table with acct_name, acct_type and currency_type, optional tax_cat and
      // optional sub_accounts.
      String acctName = (String)acctTable.get("acct_name");
      String acctType = (String)acctTable.get("acct_type");
      String currType = (String)acctTable.get("currency_type");
      String acctTaxC = (String)acctTable.get("tax_cat", null);
      
      // make sure that we can at least get the name
      if(acctName == null) {
        throw new Exception(strings.new_file_inv_acct_name+": "+acctName);
      }
      CurrencyType curr = null;
      // "*DEFAULT*", a missing currency or an unknown currency ID all fall back to the base
      // currency, never to null.
      if(currType!= null && !currType.equals("*DEFAULT*")) {
        curr =  currencyTable.getCurrencyByIDString(currType);
        if(curr == null) {
          curr =  baseCurr;
        }
      } else {
        curr = baseCurr;
      }
      Account theAccount = null;
      // Only BANK, INCOME and EXPENSE are accepted here; any other type, or none, throws.
      if(acctType != null && acctType.equals("BANK")) {
        theAccount = makeAccount(file, acctName, Account.AccountType.BANK, curr, parent);
      }
      else if(acctType != null && acctType.equals("INCOME")) {
        theAccount = makeAccount(file, acctName, Account.AccountType.INCOME, curr, parent);
      }
      else if(acctType != null && acctType.equals("EXPENSE")) {
        theAccount = makeAccount(file, acctName, Account.AccountType.EXPENSE, curr, parent);
      }
      else {
        throw new Exception(strings.new_file_inv_acct_type+": "+acctType);
      }
      // now set the tax category
      if(acctTaxC != null) {
        theAccount.setTaxCategory(acctTaxC);
      }
      
      // ensure that it is properly structured
      theAccount.ensureAccountStructure();
      // The account is saved before recursing so its children can refer to it as their parent.
      theAccount.syncItem();

      // if there are sub accounts under this one read them
      InitialAccountsLoader.readAccountsFromTable(file, strings, currencyTable,
              theAccount, (StreamVector)acctTable.get("sub_accounts"), baseCurr);
    } 
  }

  private static Account makeAccount(AccountBook book, String accountName, Account.AccountType type,
                                     CurrencyType currency, Account parentAccount) {
    Account acct = new Account(book);
    // Properties are set while in editing mode and committed together by syncItem.
    acct.setEditingMode();
    acct.setAccountType(type);
    acct.setCurrencyType(currency);
    acct.setAccountName(accountName);
    acct.setStartBalance(0);
    // A root account never gets a parent.
    if(type != Account.AccountType.ROOT) {
      acct.setParentAccount(parentAccount);
    }
    acct.syncItem();
    return acct;
  }
}
