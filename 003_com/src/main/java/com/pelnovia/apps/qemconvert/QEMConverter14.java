/*
 * Converts a database of Z-prefixed tables, read over JDBC, into an AccountBook: account types and
 * accounts, payees, tags, split transactions, reminders and budgets. Each import method fills
 * private maps keyed by the source rows' primary keys, and later steps read those maps. So account
 * types must be imported before accounts, accounts and tags before transactions, and transactions
 * before budgets, because category accounts are only built while transactions are imported.
 * Transaction import loads every split into memory first, then builds one parent transaction per
 * source row with its splits, and sends rows tied to a schedule to reminders instead. The
 * constructor turns balance recalculation off and doPostImportTasks turns it back on after sorting
 * accounts and transactions, while isCompatible probes the expected tables and columns and reports
 * false on any SQLException.
 */
package com.pelnovia.apps.qemconvert;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Account.AccountType;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItem;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.util.StringUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The maps are filled during the import steps and never cleared, so each instance serves a single
 * import into its book.
 */
public class QEMConverter14 implements IQemConvert {

  /**
   * Line separator of the running platform, falling back to "\n" when the property is missing;
   * used to put a blank line between an account's description and its notes.
   */
  public static final String               NEWLINE                    = java.lang.System.getProperty("line.separator", "\n");

  private final AccountBook                          book;

  /**
   * Maps ZACCOUNTTYPE keys to model account types; filled by importAccountTypes and read by
   * importAccounts. Keys are Long, so lookups must pass a Long, not an Integer.
   */
  private final Map<Long, AccountType>               _accountTypeMap = new HashMap<Long, AccountType>();
  /**
   * Maps ZACCOUNT keys to the created account plus its earliest known date; read when resolving
   * source, target and transfer accounts of transactions.
   */
  private final Map<Integer, QemAccount>             _accountMap = new HashMap<Integer, QemAccount>();
  /**
   * Maps ZTAG keys of category tags to the income or expense accounts built in
   * divideCategoriesIntoIncomeAndExpense; it stays empty until then, so earlier lookups fall back
   * to the default category or null.
   */
  private final Map<Integer, Account>                _categoryMap = new HashMap<Integer, Account>();
  /**
   * Maps ZTAG keys of tags of the TAG_TYPE_TAG14 kind to their names, which become split keywords.
   */
  private final Map<Integer, String>                 _userTagMap = new HashMap<Integer, String>();
  /**
   * Maps ZUSERPAYEE keys to payee names, with null names stored as empty strings.
   */
  private final Map<Integer, String>                 _payeeMap = new HashMap<Integer, String>();
  /**
   * Maps ZCASHFLOWACTION keys to their names, which become check numbers.
   */
  private final Map<Integer, String>                 _actionMap = new HashMap<Integer, String>();
  /**
   * Every non-deleted ZTAG row keyed by primary key, whatever its type; parent links are followed
   * through this map.
   */
  private final Map<Integer, QemTag>                 _tagList = new HashMap<Integer, QemTag>();
  /**
   * Splits keyed by ZQUICKENID; a split's ZTRANSFER value is looked up here to find the other side
   * of a transfer. A later row with the same quickenId replaces an earlier one.
   */
  private final Map<Long, QemSplit>                  _splits = new HashMap<Long, QemSplit>();
  /**
   * The same split objects keyed by Z_PK, used to attach user tags from the Z_9USERTAGS join
   * table.
   */
  private final Map<Long, QemSplit>                  _splitMap = new HashMap<Long, QemSplit>();

  /**
   * Blank-named expense account that receives splits with no usable category; set at the end of
   * importAccounts.
   */
  private Account                          _defaultCategory = null;

  /**
   * Compared with the Z_ENT value of ZTAG rows: tags of the first kind become income or expense
   * accounts, tags of the second kind become keywords.
   */
  private static final int TAG_TYPE_CAT14 = 31;
  private static final int TAG_TYPE_TAG14 = 33;

  /**
   * Compared with Z_ENT of ZTRANSACTION rows to mark rows that are imported as reminders.
   */
  private static final int TXN_TYPE_REMINDER14 = 39;

  /**
   * ZRECONCILESTATUS values recognised by convertReconcileStatus; any other value maps to its
   * default code.
   */
  private static final int TXN_STATUS_RECONCILING14 = 1;
  private static final int TXN_STATUS_CLEARED14 = 2;

  public QEMConverter14(AccountBook book) {
    this.book = book;
    // Recalculation is only switched back on in doPostImportTasks, so that method has to run after
    // the last import step.
    book.setRecalcBalances(false);
  }

  /**
   * Reads every non-deleted ZACCOUNTTYPE row and maps its upper-cased name onto the model's
   * smaller set of account types, so many source kinds collapse into INVESTMENT or BANK. A name
   * outside the list throws and stops the import; a null name fails with a NullPointerException at
   * the upper-casing.
   */
  @Override
  public void importAccountTypes(Connection connection) throws SQLException {
    AccountType value = null;
    Statement stat = connection.createStatement();
    ResultSet rs = stat.executeQuery("select * from ZACCOUNTTYPE;");
    try {
      while (rs.next()) {
        if (isDeleted(rs)) {
          continue;
        }
        Long key = rs.getLong("Z_PK");
        String name = rs.getString("ZNAME").toUpperCase();
        if ("ASSET".equals(name)) {
          value = AccountType.ASSET;
        } else if ("BROKERAGE".equals(name)) {
          value = AccountType.INVESTMENT;
        } else if ("BROKERAGEEDUCATIONSAVINGS".equals(name)) {
          value = AccountType.INVESTMENT;
        } else if ("BROKERAGENORMAL".equals(name)) {
          value = AccountType.INVESTMENT;
        } else if ("BROKERAGEOTHER".equals(name)) {
          value = AccountType.INVESTMENT;
        } else if ("BROKERAGETRUST".equals(name)) {
          value = AccountType.INVESTMENT;
        } else if ("BROKERAGEUGMA".equals(name)) {
          value = AccountType.INVESTMENT;
        } else if ("CASH".equals(name)) {
          value = AccountType.BANK;
        } else if ("CHECKING".equals(name)) {
          value = AccountType.BANK;
        } else if ("CREDITCARD".equals(name)) {
          value = AccountType.CREDIT_CARD;
        } else if ("CREDITLINE".equals(name)) {
          value = AccountType.CREDIT_CARD;
        } else if ("DEFERREDCOMPRETIREMENT401K".equals(name)) {
          value = AccountType.INVESTMENT;
        } else if ("DEFERREDCOMPRETIREMENT403B".equals(name)) {
          value = AccountType.INVESTMENT;
        } else if ("LIABILITY".equals(name)) {
          value = AccountType.LIABILITY;
        } else if ("LOAN".equals(name)) {
          value = AccountType.LOAN;
        } else if ("MONEYMRKT".equals(name)) {
          value = AccountType.INVESTMENT;
        } else if ("RETIREMENT".equals(name)) {
          value = AccountType.INVESTMENT;
        } else if ("RETIREMENTIRA".equals(name)) {
          value = AccountType.INVESTMENT;
        } else if ("RETIREMENTKEOGH".equals(name)) {
          value = AccountType.INVESTMENT;
        } else if ("RETIREMENTSEP".equals(name)) {
          value = AccountType.INVESTMENT;
        } else if ("RETIREMENTSIMPLE".equals(name)) {
          value = AccountType.INVESTMENT;
        } else if ("SAVINGS".equals(name)) {
          value = AccountType.BANK;
        } else {
          throw new SQLException("Unknown account type: " + name);
        }
        _accountTypeMap.put(key, value);
      }
    } finally {
      rs.close();
    }
  }

  /**
   * Creates one model account per non-deleted ZACCOUNT row, choosing the factory by the type
   * resolved from _accountTypeMap, and records it in _accountMap with its creation date as the
   * starting earliest date. Any failure, including an unknown type key, is printed and rethrown as
   * a single SQLException, and the number of accounts created so far is printed either way.
   */
  @Override
  public void importAccounts(Connection connection) throws SQLException {
    Account account;
    Statement stat = connection.createStatement();
    ResultSet rs = stat.executeQuery("select * from ZACCOUNT;");
    int count = 0;
    try {
      while (rs.next()) {
        if (isDeleted(rs)) {
          continue;
        }
        // ZTYPE is widened to long because _accountTypeMap has Long keys; an Integer key would
        // never equal a stored Long and every lookup would miss.
        Long typeKey = (long) rs.getInt("ZTYPE");
        AccountType accountType = _accountTypeMap.get(typeKey);
        if (accountType == null) {
          throw new SQLException("Unknown account type key: " + typeKey);
        }

        String name = rs.getString("ZNAME");
        int importId = rs.getInt("Z_PK");
        // Unknown currency identifiers fall back to the base currency instead of failing.
        CurrencyType currency = getAccountCurrency(name, rs.getString("ZCURRENCY"));
        // Starting value for earliestTxnDate; transactions in this account can only lower it.
        int createDateInt = QEMDate.convertDateInt(rs.getDouble("ZCREATIONDATE"));

        switch (accountType) {
          case ASSET:
            account = importAssetAccount(name, currency);
            break;
          case BANK:
            account = importBankAccount(name, currency);
            break;
          case CREDIT_CARD:
            account = importCreditCardAccount(name, currency);
            break;
          case INVESTMENT:
            account = importInvestmentAccount(name, currency);
            break;
          case LIABILITY:
            account = importLiabilityAccount(name, currency);
            break;
          case LOAN:
            account = importLoanAccount(name, currency);
            break;
          default:
            throw new SQLException("Unknown account type id: " + accountType);
        }

        account.setParentAccount(book.getRootAccount());
        _accountMap.put(importId, new QemAccount(account, createDateInt));
        // Runs after the account is in _accountMap and may issue a separate query for the
        // account's financial institution.
        setGenericAccountProperties(connection, rs, account);
        count += 1;
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new SQLException("Unable to import accounts", e);
    } finally {
      rs.close();
      System.err.println("Accounts imported: " + count);
    }

    // Looks for a blank-named expense account under the root first and only creates one when none
    // is found.
    _defaultCategory = book.getRootAccount().getAccountByName("", AccountType.EXPENSE);
    if (_defaultCategory == null) {
      _defaultCategory = Legacy.makeExpenseAccount(book, "", -1, book
          .getCurrencies().getBaseType(), null, null, book.getRootAccount());
      _defaultCategory.syncItem();
    }
  }

  /**
   * Copies descriptive and online-banking columns onto the account. Description and notes are
   * joined with a blank line only when both are present: description "Joint" and notes "Closed"
   * give "Joint", two separators, "Closed", while either alone is used as is and both blank give
   * an empty comment. The account number goes to the field matching the account type and is
   * dropped for other types; ZACTIVE of 0 hides the account on the home page.
   */
  private static void setGenericAccountProperties(Connection connection,
      ResultSet rs, Account account) throws SQLException {
    String description = rs.getString("ZUSERDESCRIPTION");
    StringBuilder sb = new StringBuilder();
    if (!StringUtils.isBlank(description)) {
      sb.append(description);
    }
    String additionalNotes = rs.getString("ZNOTES");
    if (!StringUtils.isBlank(additionalNotes)) {
      if (sb.length() > 0) {
        sb.append(NEWLINE);
        sb.append(NEWLINE);
      }
      sb.append(additionalNotes);
    }

    String routingNbr = rs.getString("ZONLINEBANKINGROUTINGNUMBER");
    if (!StringUtils.isBlank(routingNbr)) {
      account.setOFXBankID(routingNbr);
    }

    String accountNbr = rs.getString("ZONLINEBANKINGACCOUNTNUMBER");
    if (!StringUtils.isBlank(accountNbr)) {
      if (account.getAccountType() == AccountType.BANK) {
        account.setBankAccountNumber(accountNbr);
      } else if (account.getAccountType() == AccountType.CREDIT_CARD) {
        account.setCardNumber(accountNbr);
      } else if (account.getAccountType() == AccountType.INVESTMENT) {
        account.setInvestAccountNumber(accountNbr);
      }
    }

    account.setComment(sb.toString());
    account.setTaxable(rs.getInt("ZTAXABLE") != 0);
    account.setHideOnHomePage(rs.getInt("ZACTIVE") == 0);

    int instId = rs.getInt("ZFINANCIALINSTITUTION");
    // wasNull must be checked right after getInt, since getInt returns 0 for NULL and the next
    // column read resets the flag.
    if (!rs.wasNull() && instId > 0) {
      setDownloadedAccountProperties(connection, instId, account);
    }
  }

  /**
   * Looks up the institution row by key and stores its name as the bank name for bank and credit
   * card accounts or as the institution name for investment accounts; other types, a missing row
   * or a blank name change nothing.
   */
  private static void setDownloadedAccountProperties(Connection connection,
      int instId, Account account) throws SQLException {
    StringBuilder sql = new StringBuilder(
        "select * from ZFINANCIALINSTITUTION where Z_PK=");
    sql.append(instId);
    sql.append(";");
    Statement stat = connection.createStatement();
    ResultSet rs = stat.executeQuery(sql.toString());
    try {
      if (rs.next()) {
        String name = rs.getString("ZNAME");
        if (!StringUtils.isBlank(name)) {
          if (account.getAccountType() == AccountType.BANK) {
            account.setBankName(name);
          } else if (account.getAccountType() == AccountType.CREDIT_CARD) {
            account.setBankName(name);
          } else if (account.getAccountType() == AccountType.INVESTMENT) {
            account.setInstitutionName(name);
          }
        }
      }
    } finally {
      rs.close();
    }
  }

  /**
   * Builds _payeeMap from non-deleted ZUSERPAYEE rows; a null name is stored as an empty string,
   * so a null lookup result later means the key was missing or deleted, not unnamed.
   */
  @Override
  public void importPayees(Connection connection) throws SQLException {
    Integer key;
    String name;
    Statement stat = connection.createStatement();
    ResultSet rs = stat.executeQuery("select * from ZUSERPAYEE;");
    try {
      while (rs.next()) {
        if (isDeleted(rs)) {
          continue;
        }
        key = rs.getInt("Z_PK");
        name = rs.getString("ZNAME");

        if (name == null) {
          name = "";
        }
        _payeeMap.put(key, name);
      }
    } finally {
      rs.close();
    }
  }

  /**
   * Only loads tag rows into _tagList; whether a category becomes income or expense is decided
   * later from the signs of the split amounts that use it.
   */
  @Override
  public void importCategories(Connection connection) throws SQLException {
    // Never create categories
    // _categoryMap will be filled in with accounts that duplicate the _tagList

    Statement stat = connection.createStatement();
    ResultSet rs = stat.executeQuery("select * from ZTAG;");
    int count = 0;
    try {
      while (rs.next()) {
        if (isDeleted(rs)) {
          continue;
        }
        QemTag tag = new QemTag();
        tag.id = rs.getInt("Z_PK");
        tag.type = rs.getInt("Z_ENT");
        tag.parentId = rs.getInt("ZPARENTCATEGORY");
        // A NULL parent becomes -1, and every parent test elsewhere uses parentId > 0, so such
        // tags are treated as top level.
        if (rs.wasNull()) {
          tag.parentId = -1;
        }
        tag.name = rs.getString("ZNAME");
        tag.description = rs.getString("ZUSERDESCRIPTION");
        tag.isTaxRelated = rs.getInt("ZTAXRELATED") != 0;
        _tagList.put(tag.id, tag);
        count += 1;
      }
    } finally {
      rs.close();
      System.err.println("Tags imported: " + count);
    }
  }

  /**
   * Turns each non-deleted ZTRANSACTION row into a ParentTxn holding one SplitTxn per split, after
   * loading all splits and check-number actions and building the category accounts that split
   * lookup needs. Rows whose account cannot be resolved count as errors; rows with no splits are
   * only logged. A transaction is dropped whole when it is an opening balance, or when a transfer
   * split cannot be resolved or belongs to the side of the pair that is not kept. Reminder rows go
   * to importReminderTransaction instead of the transaction set.
   */
  @Override
  public void importTransactions(Connection connection,
      ProgressWindow progressBar) throws SQLException {
    // Every parent from this run is tagged under "qif_sn" with this same value, taken from the
    // current time in milliseconds.
    String sessionID = String.valueOf(System.currentTimeMillis());

    Statement stat = connection.createStatement();
    // Both counts include deleted rows, since getRowCount reads every row.
    int splitCount = getRowCount(stat, "ZCASHFLOWTRANSACTIONENTRY");
    int total = getRowCount(stat, "ZTRANSACTION") + splitCount;
    if (total == 0) {
      return;
    }
    // Progress is reported about 200 times over the run: with 1,000 split rows and 400 transaction
    // rows, total is 1,400 and an update is sent after every 7 rows. Totals under 200 give a
    // trigger of 1.
    final int progressTrigger = Math.max(total / 200, 1);
    int progress = 0;
    // Starts at the split count because loadSplits has already reported progress for the split
    // rows.
    int currentProgress = splitCount;
    final CurrencyType baseCurrency = book.getCurrencies().getBaseType();

    loadSplits(connection, baseCurrency, progressBar, total, progressTrigger);
    loadActions(connection);
    // Must follow loadSplits, since the income or expense decision counts signed split amounts.
    divideCategoriesIntoIncomeAndExpense();

    int count = 0;
    int errors = 0;
    int transferCount = 0;
    ResultSet rs = null;
    try {
      progressBar.progressUpdate(new ProgressData(null, false, total,
          currentProgress));
      rs = stat.executeQuery("select * from ZTRANSACTION;");
      while (rs.next()) {
        if (isDeleted(rs)) {
          continue;
        }
        int date = QEMDate.convertDateInt(rs.getFloat("ZENTEREDDATE"));
        long modifiedDate = QEMDate.convertDate(
            rs.getFloat("ZMODIFICATIONDATE")).getTime();
        Long key = rs.getLong("Z_PK");
        int txnType = rs.getInt("Z_ENT");
        String memo = rs.getString("ZNOTE");
        if (memo == null) {
          memo = "";
        }
        int sourceAccount = rs.getInt("ZACCOUNT");

        boolean isReminderTransaction = txnType == TXN_TYPE_REMINDER14;
        // A ZACCOUNT of 0, which is also what NULL reads as, means no source account.
        Account source = sourceAccount == 0 ? null : getAccount(sourceAccount);
        QemAccount acct = source == null ? null : _accountMap.get(sourceAccount);
        // Reminder rows, and rows without a usable source account, fall back to ZTARGETACCOUNT;
        // only when both are missing is the row skipped as an error, and it then does not advance
        // progress.
        if (isReminderTransaction || source == null) {
          int reminderTargetAccount = rs.getInt("ZTARGETACCOUNT");
          Account reminderAccount = reminderTargetAccount == 0 ? null : getAccount(reminderTargetAccount);
          if (reminderAccount == null && source == null) {
            logImportError("No account found for transaction id: " + key
                + " missing account id: " + sourceAccount);
            ++count;
            ++errors;
            continue;
          }
          // A row resolved through the target account is treated as a reminder from here on, even
          // if its entity type was not the reminder type.
          if (reminderAccount != null) {
            isReminderTransaction = true;
            source = reminderAccount;
            acct = _accountMap.get(reminderTargetAccount);
          }
        }
        // source is non-null here, either from ZACCOUNT or replaced by the target account; split
        // amounts are converted from this currency.
        final CurrencyType parentCurrency = source.getCurrencyType();
        String payeeName = getTxnPayee(connection, rs);
        double amount = rs.getDouble("ZAMOUNT");
        byte status = convertReconcileStatus(rs.getInt("ZRECONCILESTATUS"));
        // A positive ZACTION key selects a check number from _actionMap; NULL, zero or unknown
        // keys give an empty check number.
        int actionId = rs.getInt("ZACTION");
        String checkNumber = null;
        if (!rs.wasNull() && actionId > 0) {
          checkNumber = _actionMap.get(actionId);
        }
        if (checkNumber == null) {
          checkNumber = "";
        }

        // Linear scan over all loaded splits for each transaction.
        List<QemSplit> splitList = findSplits(key);
        if (!splitList.isEmpty()) {
          boolean skipThisTxn = false;
          // The parent is built before the splits are checked; when the loop below decides to
          // skip, it is simply never added to the book, along with any splits already attached.
          final ParentTxn parent = ParentTxn.makeParentTxn(book, date, date,
              modifiedDate, checkNumber, source, payeeName, memo, -1,
              status);
          long splitTotalVal = 0;
          for (QemSplit qemSplit : splitList) {
            Account splitAcct = null;
            final boolean isTransfer = qemSplit.transferId > 0;
            // A split with neither category nor transfer is either the account's opening balance,
            // recognised by a payee of "Opening Balance" in any letter case, or goes to the
            // default category.
            if (qemSplit.categoryId <= 0 && !isTransfer) {
              if (!StringUtils.isBlank(payeeName)
                  && "Opening Balance".compareToIgnoreCase(payeeName) == 0) {
                // The whole transaction amount becomes the account's starting balance, and the
                // transaction itself is not imported.
                long startBalance = parentCurrency
                    .getLongValue(amount);
                source.setStartBalance(startBalance);
                splitTotalVal += startBalance;
                skipThisTxn = true;
              } else {
                splitAcct = _defaultCategory;
              }
            } else if (isTransfer) {
              // The parent's ZQUICKENID is compared with the other side's so that only one of the
              // two transactions of a transfer is kept.
              long parentQuickenId = rs.getLong("ZQUICKENID");
              splitAcct = getTransferAccount(qemSplit, parentQuickenId, connection);
              if (splitAcct == null) {
                skipThisTxn = true;
              } else {
                ++transferCount;
              }
            } else {
              splitAcct = getCategoryAccount(qemSplit.categoryId);
            }
            // Check again in case was just updated in previous else if
            if (skipThisTxn) {
              break;
            }
            if (splitAcct != null) {
              CurrencyType secondaryCurrency = splitAcct.getCurrencyType();
              // loadSplits converted amounts with the base currency; for a parent in any other
              // currency the long value is recomputed from the raw amount with the parent's
              // currency, updating the shared split object.
              if (!parentCurrency.equals(baseCurrency)) {
                qemSplit.parsedAmount = parentCurrency
                    .getLongValue(qemSplit.amount);
              }
              long splitAmount;
              double splitRate;
              // Split amounts carry the opposite sign of the parent. When the split account uses
              // another currency, the amount is converted at the rate for the transaction date: a
              // parsed amount of 1000 at rate 1.25 gives -1250 on the split account, while the
              // parent-side amount stays -1000.
              if (secondaryCurrency.equals(parentCurrency)) {
                splitAmount = -qemSplit.parsedAmount;
                splitRate = 1.0;
              } else {
                splitRate = CurrencyUtil.getRawRate(
                    parentCurrency, secondaryCurrency,
                    date);
                splitAmount = -Math
                    .round((double) qemSplit.parsedAmount
                        * splitRate);
              }
              splitTotalVal += splitAmount;
              getSplitDescription(qemSplit, splitList.size(),
                  isTransfer, payeeName);
              SplitTxn splitTxn = SplitTxn.makeSplitTxn(parent, -qemSplit.parsedAmount,
                  splitAmount, splitRate, splitAcct,
                  qemSplit.note, -1, status);
              // Only tag ids found in _userTagMap become keywords; category ids or unknown ids
              // from the join table are ignored.
              if (!qemSplit.tagList.isEmpty()) {
                List<String> newTags = new ArrayList<String>();
                for (Integer tagId : qemSplit.tagList) {
                  String userTag = _userTagMap.get(tagId);
                  if (userTag != null) {
                    newTags.add(userTag);
                  }
                }
                splitTxn.setKeywords(newTags);
              }
              parent.addSplit(splitTxn);
            }
          }
          if (skipThisTxn) {
            continue;
          }
          // Each split carries the negated parsed amount, so the parent amount should equal the
          // sum of parsed split amounts: splits of 30.00 and 20.00 give a split total of minus
          // 50.00 in long form, which matches a parent amount of 50.00. A mismatch is only logged
          // and the transaction is still imported.
          long parentTotalVal = parentCurrency.getLongValue(amount);
          if (parentTotalVal != -splitTotalVal) {
            logImportError("Mismatch in split totals for account: " + source
                + "  date: " + date + "  parent amount: " + parentTotalVal
                + "  split total: " + splitTotalVal);
          }

          parent.setParameter("qif_sn", sessionID);
          if (isReminderTransaction) {
            importReminderTransaction(connection, key, parent);
          } else {
            book.getTransactionSet().addNewTxn(parent);
          }

          // Only transactions that reach the book or the reminders lower the account's earliest
          // date, which doPostImportTasks turns into its creation date.
          if (acct != null) {
            acct.earliestTxnDate = Math.min(acct.earliestTxnDate, date);
          }
        } else {
          // Such rows still count toward the imported total and toward progress.
          System.err.println("***** No splits found! :" + key);
        }
        ++count;

        ++progress;
        if (progress >= progressTrigger) {
          currentProgress += progress;
          progressBar.progressUpdate(new ProgressData(null, false, total,
              currentProgress));
          progress = 0;
        }
      }
    } finally {
      if (rs != null) {
        rs.close();
      }
    }
    System.err.println("Imported " + count + " transactions with " + errors
        + " errors and " + transferCount + " transfers removed.");
  }

  // Build a split description:
  // - If the note is blank
  // - If there's only 1 split, use the payee's name as the split description.
  // - If there's more than 1 split, use the payee's name for transfers, and
  // leave blank for categories
  // - If the note is present, use it
  // Return the description
  private static String getSplitDescription(QemSplit qemSplit, int splitCount,
      boolean isTransfer, String payeeName) {
    // The note is "" rather than null after loadSplits, and isBlank treats both alike; a one-split
    // transaction with an empty note and payee "Grocer" gives "Grocer".
    if (StringUtils.isBlank(qemSplit.note)
        && (isTransfer || splitCount == 1)) {
      return payeeName;
    }
    return qemSplit.note == null ? "" : qemSplit.note;
  }

  /**
   * The user payee wins whenever ZUSERPAYEE holds a positive key, even if that key is missing from
   * _payeeMap; only a NULL or non-positive user payee falls back to the ZFIPAYEE row. The result
   * is never null, with an empty string when neither source gives a name.
   */
  private String getTxnPayee(Connection connection, ResultSet rs)
      throws SQLException {
    Integer payee = rs.getInt("ZUSERPAYEE");
    String payeeName = null;
    if (!rs.wasNull() && payee > 0) {
      payeeName = _payeeMap.get(payee);
    } else {
      Integer fiPayee = rs.getInt("ZFIPAYEE");
      if (!rs.wasNull() && fiPayee > 0) {
        payeeName = loadFIPayee(connection, fiPayee);
      }
    }
    return payeeName == null ? "" : payeeName;
  }

  /**
   * Returns null when no row has that key, otherwise the row's ZNAME, which may itself be null;
   * the row's deletion count is not checked.
   */
  private String loadFIPayee(Connection connection, Integer fiPayee)
      throws SQLException {
    StringBuilder sql = new StringBuilder("select * from ZFIPAYEE where Z_PK=");
    sql.append(fiPayee);
    sql.append(";");
    Statement stat = connection.createStatement();
    ResultSet rs = stat.executeQuery(sql.toString());
    try {
      if (!rs.next()) {
        return null;
      }
      return rs.getString("ZNAME");
    } finally {
      rs.close();
    }
  }

  /**
   * Imports each non-deleted ZGENERICCOMPONENT row whose ZTYPE equals the budget type id. A
   * failure in one budget is logged with its name and key and only that budget is skipped.
   * Categories come from _categoryMap, so this must run after importTransactions has built them;
   * before that, every line item would lack a category.
   */
  @Override
  public void importBudgets(Connection connection) throws SQLException {
    Statement stat = connection.createStatement();
    // findBudgetTypeId uses the same Statement and closes its result before the component query
    // runs on it, since executing a new query on a JDBC statement closes its previous result set.
    // Without a budget type the id is -1 and only components with ZTYPE -1 match.
    int budgetTypeId = findBudgetTypeId(stat);
    ResultSet rs = stat.executeQuery("select * from ZGENERICCOMPONENT;");
    int count = 0;
    try {
      while (rs.next()) {
        if (isDeleted(rs)) {
          continue;
        }
        int type = rs.getInt("ZTYPE");
        if (type != budgetTypeId) {
          continue;
        }
        String budgetName = "(unknown)";
        int budgetId = -1;
        try {
          budgetName = rs.getString("ZNAME");
          budgetId = rs.getInt("Z_PK");
          book.getBudgets().addBudget(
              importBudgetLineItems(connection, budgetName, budgetId));
          count += 1;
        } catch (Exception e) {
          logImportError("Unable to import budget name: " + budgetName + " id: "
              + budgetId + ", skipping");
          e.printStackTrace();
        }
      }
    } finally {
      rs.close();
      System.err.println("Budgets imported: " + count);
    }
  }

  /**
   * Reads the budget's line item keys from the Z_16LINEITEMS join table and creates one item per
   * key. Every item gets a monthly interval starting on the first day of the current year with no
   * end date, whatever the source row held.
   */
  private Budget importBudgetLineItems(Connection connection, String name,
      int key) throws SQLException {
    Budget result = new Budget(book);
    result.setName(name);
    int startDate = Util.firstDayInYear(Util.getStrippedDateInt());

    Statement stat = connection.createStatement();
    StringBuilder sql = new StringBuilder(
        "select * from Z_16LINEITEMS where Z_16BUDGET=");
    sql.append(key);
    sql.append(";");

    ResultSet rs = stat.executeQuery(sql.toString());
    try {
      while (rs.next()) {
        int lineItemId = rs.getInt("Z_5LINEITEMS");
        BudgetItem item = result.createItem();
        loadBudgetItem(connection, lineItemId, result, item);
        item.setIntervalStartDate(startDate);
        item.setIntervalEndDate(BudgetItem.INDEFINITE_END_DATE);
        item.setInterval(BudgetItem.INTERVAL_MONTHLY);
      }
    } finally {
      rs.close();
    }
    return result;
  }

  /**
   * Fills the item from its ZBUDGETLINEITEM row: the category comes from the row's tag bundle and
   * the target amount is converted with the item's own currency. When the category cannot be
   * resolved, the item is deleted and an error logged; a deleted or missing row leaves the item as
   * created.
   */
  private boolean loadBudgetItem(Connection connection, int lineItemId,
      Budget budget, BudgetItem item) throws SQLException {
    StringBuilder sql = new StringBuilder(
        "select * from ZBUDGETLINEITEM where Z_PK=");
    sql.append(lineItemId);
    sql.append(";");
    Statement stat = connection.createStatement();
    ResultSet rs = stat.executeQuery(sql.toString());
    try {
      while (rs.next()) {
        if (isDeleted(rs)) {
          continue;
        }
        double amount = rs.getFloat("ZTARGET");
        int tagBundleId = rs.getInt("ZTAGBUNDLE");
        Account category = getCategoryFromTagBundle(connection, tagBundleId);
        if (category == null) {
          logImportError("Invalid category index while importing budget "
              + budget.getName());
          item.deleteItem();
          continue;
        }
        item.setTransferAccount(category);
        long itemAmount = item.getCurrency().getLongValue(amount);
        item.setAmount(itemAmount);
      }
    } finally {
      rs.close();
    }
    return true;
  }

  /**
   * Resolves a tag bundle to its category account; returns null when the bundle row is missing or
   * its ZCATEGORYTAG has no entry in _categoryMap, as for a user tag rather than a category tag.
   */
  private Account getCategoryFromTagBundle(Connection connection, int tagBundleId)
      throws SQLException {
    StringBuilder sql = new StringBuilder(
        "select * from ZCASHFLOWTAGBUNDLE where Z_PK=");
    sql.append(tagBundleId);
    sql.append(";");
    Statement stat = connection.createStatement();
    ResultSet rs = stat.executeQuery(sql.toString());
    try {
      if (!rs.next()) {
        return null;
      }
      int categoryId = rs.getInt("ZCATEGORYTAG");
      return _categoryMap.get(categoryId);
    } finally {
      rs.close();
    }
  }

  /**
   * Returns the key of the first non-deleted ZGENERICTYPE row whose trimmed class name is "Budget"
   * in any letter case, or -1 when there is none.
   */
  private static int findBudgetTypeId(Statement stat) throws SQLException {
    ResultSet rs = stat.executeQuery("select * from ZGENERICTYPE;");
    try {
      while (rs.next()) {
        if (isDeleted(rs)) {
          continue;
        }
        String type = rs.getString("ZGENERICCOMPONENTCLASSNAME").trim();
        if ("Budget".equalsIgnoreCase(type)) {
          return rs.getInt("Z_PK");
        }
      }
      return -1;
    } finally {
      rs.close();
    }
  }

  /**
   * Finds the schedule row for the transaction and turns its ZPATTERN into reminders that wrap the
   * parent. With a BYMONTH list one reminder is made per listed month: for months 3, 6 and 9 the
   * first starts on the transaction date with the original description, the second 3 months later
   * on a copy described as the original plus " 6", the third 6 months later with " 9". A missing
   * schedule row is only logged and the transaction is not imported.
   */
  private void importReminderTransaction(Connection connection, Long key,
      ParentTxn parent) throws SQLException {
    StringBuilder sql = new StringBuilder(
        "select * from ZSCHEDULEENTRY where ZTRANSACTION=");
    sql.append(key);
    sql.append(";");
    Statement stat = connection.createStatement();
    ResultSet rs = stat.executeQuery(sql.toString());
    if (rs.next()) {
      String pattern = rs.getString("ZPATTERN");
      ScheduleData schedule = new ScheduleData();
      parseReminderPattern(pattern, schedule);
      // The schedule starts on the transaction's date; the pattern itself sets no start date.
      schedule.startDate = parent.getDateInt();

      String originalDesc = parent.getDescription();
      if (originalDesc == null) {
        originalDesc = "";
      }

      if (!(schedule.months == null || schedule.months.length <= 0)) {
        ParentTxn thisTxn = parent;
        String desc = originalDesc;
        for (int month = 0; month < schedule.months.length; ++month) {
          int startDate = schedule.startDate;
          if (month > 0) {
            // Offsets count from the first listed month, not from the previous one.
            int numMonths = schedule.months[month]
                - schedule.months[0];
            startDate = Util.incrementDate(startDate,
                0, numMonths, 0);
          }
          Reminder reminder = buildReminder(schedule, thisTxn,
              startDate, desc);
          book.getReminders().addReminder(reminder);
          if (month < schedule.months.length - 1) {
            // Each further reminder needs its own transaction, so the parent is copied as a new
            // transaction before its description is changed.
            thisTxn = parent.duplicateAsNew();
            desc = originalDesc + " "
                + Integer.toString(schedule.months[month + 1]);
            thisTxn.setDescription(desc);
          }
        }
      } else {
        Reminder reminder = buildReminder(schedule, parent,
            schedule.startDate, originalDesc);
        book.getReminders().addReminder(reminder);
      }
    } else {
      logImportError("Unable to find schedule for reminder transaction id: " + key);
    }
  }

  /**
   * Creates the reminder from the schedule fields, then sets its repeat rule: yearly for YEARLY,
   * monthly for MONTHLY (everyNDays 30), weekly for WEEKLY (everyNDays 7), and otherwise daily
   * with everyNDays, which stays -1 when FREQ was absent or unrecognised. INTERVAL values with no
   * listed case give modifier 0, and weekly intervals above 5 all give modifier 6.
   */
  private Reminder buildReminder(ScheduleData schedule, ParentTxn thisTxn,
      int startDate, String desc) {
    Reminder reminder = Legacy
        .makeTransactionReminder(book, -1, desc, startDate,
            schedule.ackDate,
            schedule.lastDate,
            schedule.daysOfWeek, schedule.weeklyMod,
            schedule.daysOfMonth, schedule.everyNDays,
            schedule.everyYear, thisTxn);
    if (schedule.everyYear) {
      reminder.setRepeatYearly(true);
    } else if (schedule.everyNDays == 30) {
      int modifier;
      if (schedule.interval == 2) {
        modifier = 1; // every 2 months
      } else if (schedule.interval == 3) {
        modifier = 2; // every quarter
      } else if (schedule.interval == 4) {
        modifier = 3; // every 4 months
      } else if (schedule.interval == 6) {
        modifier = 4; // twice a year
      } else {
        modifier = 0;
      }
      reminder.setRepeatMonthly(modifier, schedule.daysOfMonth);
    } else if (schedule.everyNDays == 7) {
      int modifier;
      if (schedule.interval == 2) {
        modifier = 2; // every 2 weeks
      } else if (schedule.interval == 3) {
        modifier = 3; // every 3 weeks
      } else if (schedule.interval == 4) {
        modifier = 4; // every 4 weeks
      } else if (schedule.interval == 5) {
        modifier = 5; // every 5 weeks
      } else if (schedule.interval > 5) {
        modifier = 6;
      } else {
        modifier = 0;
      }
      reminder.setRepeatWeekly(modifier, schedule.daysOfWeek);
    } else {
      reminder.setRepeatDaily(schedule.everyNDays);
    }
    return reminder;
  }

  /**
   * Reads key=value pairs separated by semicolons into the schedule and leaves unseen fields at
   * their defaults; "FREQ=MONTHLY;INTERVAL=3;BYMONTHDAY=15" sets everyNDays 30, interval 3 and
   * daysOfMonth [15]. Unknown keys and values, blank pairs and pairs without "=" are ignored, and
   * only the text between the first and second "=" is taken as the value.
   */
  private void parseReminderPattern(String pattern, ScheduleData schedule) {
    if (StringUtils.isBlank(pattern)) {
      return;
    }
    // Has the format "<TYPE>=<DATA>;..." with commas separating data for each
    // type.
    String[] typePairs = pattern.split(";");
    for (String typePair : typePairs) {
      if (StringUtils.isBlank(typePair)) {
        continue;
      }
      String[] parts = typePair.split("=");
      if (parts == null || parts.length < 2) {
        continue;
      }
      String type = parts[0];
      String data = parts[1];
      if (StringUtils.isBlank(type) || StringUtils.isBlank(data)) {
        continue;
      }
      if ("FREQ".equals(type)) {
        if ("WEEKLY".equals(data)) {
          schedule.everyNDays = 7;
        } else if ("MONTHLY".equals(data)) {
          schedule.everyNDays = 30;
        } else if ("YEARLY".equals(data)) {
          schedule.everyYear = true;
        }
      } else if ("BYMONTHDAY".equals(type)) {
        schedule.daysOfMonth = stringToIntArray(data);
      } else if ("BYMONTH".equals(type)) {
        schedule.months = stringToIntArray(data);
      } else if ("BYDAY".equals(type)) {
        // A single leading digit is read as an ordinal, so "2TU" gives dayInterval 2 and TUESDAY.
        // Only one day is kept, and text that is not a bare two-letter code, such as "MO,WE" or
        // "-1MO", becomes -1.
        String day = data;
        if (Character.isDigit(data.charAt(0))) {
          schedule.dayInterval = Integer.parseInt(data.substring(0, 1));
          day = data.substring(1);
        }
        schedule.daysOfWeek = new int[1];
        schedule.daysOfWeek[0] = getDayOfWeek(day);
      } else if ("WKST".equals(type)) {
        schedule.weekStartOnDay = getDayOfWeek(data);
      } else if ("INTERVAL".equals(type)) {
        // A non-numeric INTERVAL throws NumberFormatException, which is not caught here.
        schedule.interval = Integer.parseInt(data);
      }
    }
  }

  /**
   * Maps upper-case two-letter day codes to Calendar day constants; anything else, lower case
   * included, gives -1.
   */
  private static int getDayOfWeek(String value) {
    if ("MO".equals(value)) return Calendar.MONDAY;
    if ("TU".equals(value)) return Calendar.TUESDAY;
    if ("WE".equals(value)) return Calendar.WEDNESDAY;
    if ("TH".equals(value)) return Calendar.THURSDAY;
    if ("FR".equals(value)) return Calendar.FRIDAY;
    if ("SA".equals(value)) return Calendar.SATURDAY;
    if ("SU".equals(value)) return Calendar.SUNDAY;
    return -1;
  }

  /**
   * Splits a comma list into ints: blank entries become 0 and unparseable ones -1 with a logged
   * error, so "4,,x" gives [4, 0, -1]. String.split drops trailing empty entries, so "4,5," gives
   * [4, 5].
   */
  private static int[] stringToIntArray(String data) {
    if (StringUtils.isBlank(data)) {
      return new int[0];
    }
    String[] numbers = data.split(",");
    int[] result = new int[numbers.length];
    int ii = 0;
    for (String num : numbers) {
      try {
        if (StringUtils.isBlank(num)) {
          result[ii] = 0;
        } else {
          result[ii] = Integer.parseInt(num);
        }
      } catch (NumberFormatException nfex) {
        logImportError("Could not read integer value: " + num);
        result[ii] = -1;
      }
      ++ii;
    }
    return result;
  }

  /**
   * Finds the account on the other side of a transfer: the split whose quickenId equals this
   * split's transferId, then that split's parent ZTRANSACTION row, then its ZACCOUNT or, when that
   * is 0 or NULL, its ZTARGETACCOUNT. Returns null, which makes the caller drop the whole
   * transaction, when a link is missing or when the other row's ZQUICKENID is lower. For two rows
   * with ZQUICKENID 10 and 12 that transfer to each other, the one with 10 is imported; equal ids
   * drop neither.
   */
  private Account getTransferAccount(QemSplit qemSplit, long parentQuickenId,
      Connection connection) throws SQLException {
    QemSplit other = _splits.get(qemSplit.transferId);
    if (other == null) {
      logImportError("Unable to find other side of transfer transaction split id: "
          + qemSplit.id);
      return null;
    }

    StringBuilder sql = new StringBuilder(
        "select * from ZTRANSACTION where Z_PK=");
    sql.append(Long.toString(other.parentTxnId));
    sql.append(";");
    Statement stat = connection.createStatement();
    ResultSet rs = stat.executeQuery(sql.toString());
    if (rs.next()) {
      Long targetTxnId = rs.getLong("Z_PK");
      int targetAccount = rs.getInt("ZACCOUNT");
      if (rs.wasNull() || targetAccount == 0) {
        targetAccount = rs.getInt("ZTARGETACCOUNT");
      }
      if (targetAccount == 0) {
        logImportError("Unable to find target account transfer transaction split id: "
            + qemSplit.id + " target transaction id: " + targetTxnId);
        return null;
      }

      // Only import one transaction with quicken id = other quicken id
      // We'll always import the transaction with the zquickenid which is less
      // than the other
      long targetQuickenId = rs.getLong("ZQUICKENID");
      if (targetQuickenId < parentQuickenId) {
        return null;
      }

      return getAccount(targetAccount);
    }
    logImportError("Unable to find other parent of transfer split txn id: "
        + qemSplit.id + "  other parent txn: " + other.parentTxnId);
    return null;
  }

  /**
   * Returns null for keys not in _accountMap, which includes deleted accounts and unknown keys.
   */
  private Account getAccount(int accountId) {
    QemAccount acct = _accountMap.get(accountId);
    if (acct == null) {
      return null;
    }
    return acct.account;
  }

  /**
   * Negative ids and ids not in _categoryMap both give _defaultCategory instead of null; during
   * category building, a parent not yet created therefore places its child under the default
   * category.
   */
  private Account getCategoryAccount(int categoryId) {
    if (categoryId < 0) {
      return _defaultCategory;
    }
    Account result = _categoryMap.get(categoryId);
    if (result == null) {
      return _defaultCategory;
    }
    return result;
  }

  /**
   * Maps the source reconcile status onto the byte codes passed to the ParentTxn and SplitTxn
   * factories: the reconciling and cleared values each have their own code and every other value,
   * 0 included, gets the third.
   */
  private static byte convertReconcileStatus(int qemStatus) {
    if (qemStatus == TXN_STATUS_RECONCILING14) {
      return 30;
    }
    if (qemStatus == TXN_STATUS_CLEARED14) {
      return 20;
    }
    return 40;
  }

  /**
   * Counts rows by reading the whole table, so deleted rows are included. It runs on the caller's
   * statement, which closes any result set the caller still had open on it.
   */
  private static int getRowCount(Statement stat, String tableName)
      throws SQLException {
    int count = 0;
    ResultSet rs = null;
    try {
      rs = stat.executeQuery("SELECT * FROM " + tableName + ";");
      while (rs.next()) {
        ++count;
      }
    } finally {
      if (rs != null) {
        rs.close();
      }
    }
    return count;
  }

  /**
   * Sorts every level of the account tree, sets each imported account's creation date just before
   * its earliest date, sorts all transactions, and re-enables balance recalculation last, once the
   * book's contents are final.
   */
  @Override
  public void doPostImportTasks() {
    recurseSortTreeOfAccounts(book.getRootAccount());
    for (QemAccount acct : _accountMap.values()) {
      // earliestTxnDate starts at the account's own creation date, so an account without
      // transactions is also moved back.
      int startDate = Util.incrementDate(acct.earliestTxnDate, 0, 0, -1);
      acct.account.setCreationDateInt(startDate);
    }
    AccountUtil.sortTransactions(book.getTransactionSet().getAllTxns(), 0);
    book.setRecalcBalances(true);
  }

  /**
   * Probes each table and column the importer reads by touching the first row of each table; the
   * values are discarded and only serve to make the driver resolve the column names. Any
   * SQLException, such as a missing table or column, means the database does not fit this
   * converter, and tables with no rows pass without their columns being checked.
   */
  @Override
  public boolean isCompatible(Connection connection) {
    ResultSet rs;
    try {
      Statement stat = connection.createStatement();
      rs = stat.executeQuery("select * from ZACCOUNTTYPE;");
      if (rs.next()) {
        isDeleted(rs);
        rs.getLong("Z_PK");
        rs.getString("ZNAME").toUpperCase();
      }
      rs = stat.executeQuery("select * from Z_16LINEITEMS;");
      if (rs.next()) {
        rs.getInt("Z_5LINEITEMS");
      }
      rs = stat.executeQuery("select * from ZACCOUNT;");
      if (rs.next()) {
        isDeleted(rs);
        rs.getLong("Z_PK");
        String text = rs.getString("ZNAME").toUpperCase();
        int ii = rs.getInt("ZTYPE");
        text = rs.getString("ZCURRENCY");
        double number = rs.getDouble("ZCREATIONDATE");
        text = rs.getString("ZUSERDESCRIPTION");
        text = rs.getString("ZNOTES");
        text = rs.getString("ZONLINEBANKINGROUTINGNUMBER");
        text = rs.getString("ZONLINEBANKINGACCOUNTNUMBER");
        ii = rs.getInt("ZTAXABLE");
        ii = rs.getInt("ZACTIVE");
        ii = rs.getInt("ZFINANCIALINSTITUTION");
      }
      rs = stat.executeQuery("select * from ZFINANCIALINSTITUTION;");
      if (rs.next()) {
        rs.getString("ZNAME");
      }
      rs = stat.executeQuery("select * from ZUSERPAYEE;");
      if (rs.next()) {
        isDeleted(rs);
        rs.getLong("Z_PK");
        rs.getString("ZNAME");
      }
      rs = stat.executeQuery("select * from ZFIPAYEE;");
      if (rs.next()) {
        isDeleted(rs);
        rs.getLong("Z_PK");
        rs.getString("ZNAME");
      }
      rs = stat.executeQuery("select * from ZTAG;");
      if (rs.next()) {
        isDeleted(rs);
        rs.getLong("Z_PK");
        int ii = rs.getInt("Z_ENT");
        ii = rs.getInt("ZPARENTCATEGORY");
        String text = rs.getString("ZNAME");
        text = rs.getString("ZUSERDESCRIPTION");
        ii = rs.getInt("ZTAXRELATED");
      }
      rs = stat.executeQuery("select * from ZCASHFLOWTRANSACTIONENTRY;");
      if (rs.next()) {
        isDeleted(rs);
        long number = rs.getLong("ZPARENT");
        number = rs.getLong("Z_PK");
        double ii2 = rs.getDouble("ZAMOUNT");
        int ii = rs.getInt("ZCATEGORYTAG");
        String text = rs.getString("ZNOTE");
        number = rs.getLong("ZQUICKENID");
        ii = rs.getInt("ZSEQUENCENUMBER");
        number = rs.getLong("ZTRANSFER");
      }
      rs = stat.executeQuery("select * from ZCASHFLOWACTION;");
      if (rs.next()) {
        isDeleted(rs);
        rs.getLong("Z_PK");
        rs.getString("ZNAME");
      }
      rs = stat.executeQuery("select * from ZTRANSACTION;");
      if (rs.next()) {
        isDeleted(rs);
        float f = rs.getFloat("ZENTEREDDATE");
        f = rs.getFloat("ZMODIFICATIONDATE");
        long number = rs.getLong("Z_PK");
        int ii = rs.getInt("Z_ENT");
        String text = rs.getString("ZNOTE");
        ii = rs.getInt("ZACCOUNT");
        ii = rs.getInt("ZTARGETACCOUNT");
        ii = rs.getInt("ZUSERPAYEE");
        ii = rs.getInt("ZFIPAYEE");
        f = rs.getFloat("ZAMOUNT");
        ii = rs.getInt("ZRECONCILESTATUS");
        ii = rs.getInt("ZACTION");
        number = rs.getLong("ZQUICKENID");
      }
      rs = stat.executeQuery("select * from ZGENERICCOMPONENT;");
      if (rs.next()) {
        isDeleted(rs);
        int ii = rs.getInt("Z_PK");
        String text = rs.getString("ZNAME");
        ii = rs.getInt("ZTYPE");
      }
      rs = stat.executeQuery("select * from ZGENERICTYPE;");
      if (rs.next()) {
        int ii = rs.getInt("Z_PK");
        String text = rs.getString("ZGENERICCOMPONENTCLASSNAME");
      }
      rs = stat.executeQuery("select * from Z_9USERTAGS;");
      if (rs.next()) {
        long number = rs.getLong("Z_9CASHFLOWTRANSACTIONENTRIES");
        int ii = rs.getInt("Z_33USERTAGS1");
      }
      rs = stat.executeQuery("select * from ZBUDGETLINEITEM;");
      if (rs.next()) {
        int ii = rs.getInt("Z_PK");
        float f = rs.getFloat("ZTARGET");
        ii = rs.getInt("ZTAGBUNDLE");
      }
    } catch (SQLException ex) {
      return false;
    }
    return true;
  }

  /**
   * Sorts depth first: every subtree is sorted before its parent sorts its own direct children.
   */
  private static void recurseSortTreeOfAccounts(Account parentAccount) {
    for (int child = 0; child < parentAccount.getSubAccountCount(); ++child) {
      recurseSortTreeOfAccounts(parentAccount.getSubAccount(child));
    }
    parentAccount.sortAccounts();
  }

  /**
   * Creates an income or expense account for each category tag and records user tag names. A split
   * counts as income when its parsed amount is positive and as expense when negative, zero
   * counting as neither, and counts roll up to every ancestor. A category is expense when its
   * expense count is larger, so 3 income and 1 expense give income; on a tie a child follows its
   * parent (expense unless the parent is an income account) and a top-level tag, unused ones
   * included, becomes expense.
   */
  private void divideCategoriesIntoIncomeAndExpense() {
    List<QemTag> sortedTagList = new ArrayList<QemTag>(_tagList.values());
    setTagDepth(sortedTagList);
    // Sorting by depth puts each parent before its children, so the parent's account is already in
    // _categoryMap when a child looks it up.
    Collections.sort(sortedTagList, new CategoryComparator());
    // Amounts here are the base-currency values from loadSplits, since this runs before any
    // per-transaction currency conversion.
    for (QemSplit split : _splits.values()) {
      if (split.categoryId <= 0) {
        continue;
      }
      for (QemTag tag : sortedTagList) {
        if (split.categoryId == tag.id) {
          if (split.parsedAmount > 0) {
            ++tag.numIncomeTransactions;
          } else if (split.parsedAmount < 0) {
            ++tag.numExpenseTransactions;
          }
        }
      }
    }
    setTagRollUpCounts(sortedTagList);

    CurrencyType currency = book.getCurrencies().getBaseType();
    for (QemTag tag : sortedTagList) {
      if (tag.type == TAG_TYPE_CAT14) { // income/expense category
        boolean isExpense = tag.numExpenseTransactions > tag.numIncomeTransactions;
        if (tag.numIncomeTransactions == tag.numExpenseTransactions) {
          if (tag.parentId > 0) {
            Account parentCat = getCategoryAccount(tag.parentId);
            if (parentCat != null) {
              isExpense = parentCat.getAccountType() != AccountType.INCOME;
            }
          } else {
            isExpense = true;
          }
        }
        if (isExpense) {
          Account parentCategory = tag.parentId > 0 ? getCategoryAccount(tag.parentId) : book.getRootAccount();
          Account expenseAccount = Legacy.makeExpenseAccount(book, tag.name, -1, currency, null, null, parentCategory);
          expenseAccount.syncItem();
          expenseAccount.setTaxRelated(tag.isTaxRelated);
          _categoryMap.put(tag.id, expenseAccount);

        } else {
          Account parentCategory = tag.parentId > 0 ? getCategoryAccount(tag.parentId) : book.getRootAccount();
          Account incomeAccount = Legacy.makeIncomeAccount(book, tag.name, -1, currency, null, null, parentCategory);
          incomeAccount.syncItem();
          incomeAccount.setTaxRelated(tag.isTaxRelated);
          _categoryMap.put(tag.id, incomeAccount);
        }
      } else if (tag.type == TAG_TYPE_TAG14) {
        _userTagMap.put(tag.id, tag.name);
      }
    }
  }

  /**
   * Sets each tag's depth to the number of parent links above it and writes the matching smaller
   * depths onto each ancestor found: C under B under A gives C 2, B 1 and A 0. Logs when an
   * ancestor has a different Z_ENT type than the tag.
   */
  private void setTagDepth(List<QemTag> tagList) {
    for (QemTag tag : tagList) {
      if (tag == null) {
        continue;
      }
      int depth = 0;
      QemTag thisTag = tag;
      while (thisTag != null && thisTag.parentId > 0) {
        ++depth;
        thisTag = _tagList.get(thisTag.parentId);
        if (thisTag != null) {
          if (tag.type != thisTag.type) {
            logImportError("Incompatible tag '" + tag.name
                + "' is a child of tag '" + thisTag.name
                + "', errors are likely.");
          }
        }
      }
      tag.depth = depth;

      // Set the depth on the parents
      thisTag = tag;
      while (thisTag != null && thisTag.parentId > 0) {
        thisTag = _tagList.get(thisTag.parentId);
        if (thisTag != null) {
          --depth;
          thisTag.depth = depth;
        }
      }
    }
  }

  /**
   * Adds each tag's own counts to all its ancestors. The list arrives in ascending depth, so a
   * tag's counts are read before any descendant adds to them: for A over B over C with own expense
   * counts 1, 2 and 4, B ends at 6 and A at 7, each descendant counted once.
   */
  private void setTagRollUpCounts(List<QemTag> tagList) {
    for (QemTag tag : tagList) {
      if (tag == null) {
        continue;
      }
      int incomeCount = tag.numIncomeTransactions;
      int expenseCount = tag.numExpenseTransactions;
      QemTag thisTag = tag;
      while (thisTag != null && thisTag.parentId > 0) {
        thisTag = _tagList.get(thisTag.parentId);
        if (thisTag != null) {
          thisTag.numIncomeTransactions += incomeCount;
          thisTag.numExpenseTransactions += expenseCount;
        }
      }
    }
  }

  /**
   * Reads the column as a string only to check wasNull, because getInt and getLong return 0 for
   * NULL and cannot tell it apart from a real 0.
   */
  private static boolean isNull(ResultSet rs, String field)
      throws SQLException {
    rs.getString(field);
    return rs.wasNull();
  }

  /**
   * A positive ZDELETIONCOUNT marks a row as deleted; 0, or NULL which reads as 0, keeps it.
   */
  private static boolean isDeleted(ResultSet rs) throws SQLException {
    return rs.getInt("ZDELETIONCOUNT") > 0;
  }

  /**
   * Loads every non-deleted ZCASHFLOWTRANSACTIONENTRY row into both split maps, converting amounts
   * to long values with the base currency, then attaches user tags. NULL amounts become 0, NULL
   * category and transfer become -1, and a NULL note becomes empty; the progress reported here is
   * picked up by importTransactions.
   */
  private void loadSplits(Connection connection, CurrencyType baseCurrency,
      ProgressWindow progressBar, int total, int progressTrigger)
      throws SQLException {
    Statement stat = connection.createStatement();
    ResultSet rs = stat.executeQuery("select * from ZCASHFLOWTRANSACTIONENTRY;");
    int progress = 0;
    int currentProgress = 0;
    try {
      while (rs.next()) {
        if (isDeleted(rs)) {
          continue;
        }
        long parentId = rs.getLong("ZPARENT");
        long key = rs.getLong("Z_PK");
        QemSplit split = new QemSplit();
        split.parentTxnId = parentId;
        split.id = key;
        split.amount = rs.getDouble("ZAMOUNT");
        if (rs.wasNull()) {
          split.amount = 0;
        }
        split.parsedAmount = baseCurrency
            .getLongValue(split.amount);
        split.categoryId = isNull(rs, "ZCATEGORYTAG") ? -1 : rs
            .getInt("ZCATEGORYTAG");
        split.note = rs.getString("ZNOTE");
        if (split.note == null) {
          split.note = "";
        }
        split.quickenId = rs.getLong("ZQUICKENID");
        split.sequenceNumber = rs.getInt("ZSEQUENCENUMBER");
        split.transferId = isNull(rs, "ZTRANSFER") ? -1 : rs
            .getLong("ZTRANSFER");
        _splits.put(split.quickenId, split);
        _splitMap.put(split.id, split);
        ++progress;
        if (progress >= progressTrigger) {
          currentProgress += progress;
          progressBar.progressUpdate(new ProgressData(null, false, total,
              currentProgress));
          progress = 0;
        }
      }
    } finally {
      rs.close();
    }
    // Runs after the split maps are complete, since tags are matched to splits by Z_PK through
    // _splitMap.
    loadTagsForSplits(stat);
  }

  /**
   * Reads the join table linking split keys to tag keys, skipping rows whose split was not loaded
   * or whose tag column is NULL. All tag ids are kept here; only user tags later become keywords.
   */
  private void loadTagsForSplits(Statement stat) throws SQLException {
    ResultSet rs = stat.executeQuery("select * from Z_9USERTAGS;");
    try {
      while (rs.next()) {
        Long splitId = rs.getLong("Z_9CASHFLOWTRANSACTIONENTRIES");
        QemSplit split = _splitMap.get(splitId);
        int tag = rs.getInt("Z_33USERTAGS1");
        Integer tagId = rs.wasNull() ? null : tag;
        if (split != null && tagId != null) {
          split.tagList.add(tagId);
        }
      }
    } finally {
      rs.close();
    }
  }

  /**
   * Builds _actionMap from non-deleted ZCASHFLOWACTION rows, storing null names as empty strings.
   */
  private void loadActions(Connection connection) throws SQLException {
    Statement stat = connection.createStatement();
    ResultSet rs = stat.executeQuery("select * from ZCASHFLOWACTION;");
    try {
      while (rs.next()) {
        if (isDeleted(rs)) {
          continue;
        }
        int key = rs.getInt("Z_PK");
        String checkNum = rs.getString("ZNAME");
        if (checkNum == null) {
          checkNum = "";
        }
        _actionMap.put(key, checkNum);
      }
    } finally {
      rs.close();
    }
  }

  /**
   * Returns the splits of one transaction in the hash map's iteration order, not by sequence
   * number; an empty list makes the caller log the transaction as having no splits.
   */
  private List<QemSplit> findSplits(long parentId) {
    List<QemSplit> result = new ArrayList<QemSplit>();
    for (QemSplit split : _splits.values()) {
      if (split.parentTxnId == parentId) {
        result.add(split);
      }
    }
    return result;
  }

  /**
   * Errors go to standard error only; nothing is collected or returned to the caller.
   */
  private static void logImportError(String message) {
    System.err.println(message);
  }

  /**
   * Each account factory below attaches the new account to the root and passes the same fixed
   * numeric arguments; importAccounts then sets the parent again and fills in the remaining
   * properties.
   */
  private Account importAssetAccount(String name, CurrencyType currency) {
    return Legacy.makeAccount(book, name, -1, AccountType.ASSET,
        currency, null, null, book.getRootAccount(), 0);
  }

  private Account importBankAccount(String name, CurrencyType currency) {
    return Legacy.makeBankAccount(book, name, -1, currency, null, null,
        book.getRootAccount(), 0);
  }

  /**
   * An unknown currency ID string is logged and replaced by the book's base currency.
   */
  private CurrencyType getAccountCurrency(String name, String currencyId) {
    CurrencyType currency = book.getCurrencies().getCurrencyByIDString(currencyId);
    if (currency == null) {
      logImportError("Unknown currency identifier " + currencyId
          + " for account " + name + ", switching to base currency.");
      currency = book.getCurrencies().getBaseType();
    }
    return currency;
  }

  private Account importCreditCardAccount(String name, CurrencyType currency) {
    return Legacy.makeAccount(book, name, -1, AccountType.CREDIT_CARD,
        currency, null, null, book.getRootAccount(), 0);
  }

  private Account importInvestmentAccount(String name, CurrencyType currency) {
    return Legacy.makeInvestmentAccount(book, name, -1,
        currency, null, null, book.getRootAccount(), 0);
  }

  private Account importLiabilityAccount(String name, CurrencyType currency) {
    return Legacy.makeAccount(book, name, -1, AccountType.LIABILITY,
        currency, null, null, book.getRootAccount(), 0);
  }

  private Account importLoanAccount(String name, CurrencyType currency) {
    return Legacy.makeAccount(book, name, -1, AccountType.LOAN,
        currency, null, null, book.getRootAccount(), 0);
  }

  /**
   * Orders tags by depth, shallowest first, then by name; the depth order is what lets parent
   * categories be created before their children.
   */
  private static class CategoryComparator implements Comparator<QemTag> {

    @Override
    public int compare(QemTag lhs, QemTag rhs) {
      if (lhs.depth < rhs.depth) {
        return -1;
      }
      if (lhs.depth > rhs.depth) {
        return 1;
      }
      return lhs.name.compareTo(rhs.name);
    }

  }

  /**
   * In-memory copy of one split row, shared by both split maps, so a change made through one map
   * is seen through the other.
   */
  private static class QemSplit {
    long id;
    long parentTxnId;
    String note;
    public int categoryId;
    int sequenceNumber;
    /**
     * Key into _splits, and the value another split's transferId points at.
     */
    long quickenId;
    double amount;
    /**
     * Long value of amount, first in base currency, then recomputed in the parent's currency
     * during transaction import when that differs.
     */
    public long parsedAmount;
    /**
     * -1 when the row had no transfer; only positive values mark a transfer.
     */
    long transferId;
    List<Integer> tagList = new ArrayList<Integer>();
  }

  /**
   * One tag row plus the depth and usage counts worked out while category accounts are built.
   */
  private static class QemTag {
    int id;
    /**
     * -1 for top-level tags.
     */
    int parentId;
    /**
     * -1 until setTagDepth runs.
     */
    public int depth = -1;
    int type;
    String name;
    String description;
    boolean isTaxRelated;
    // These are not loaded at import time.
    int numIncomeTransactions = 0;
    int numExpenseTransactions = 0;
  }

  /**
   * Reminder settings parsed from a schedule pattern; -1 and null mean the pattern did not set the
   * field, and such values are passed to the reminder factory as they are.
   */
  private static class ScheduleData {
    public int startDate = -1;
    public int ackDate = -1;
    public int lastDate = -1;
    public int[] daysOfWeek = null;
    public int weeklyMod = -1;
    public int[] daysOfMonth = null;
    public int everyNDays = -1;
    public boolean everyYear = false;
    public int[] months = null;

    public int weekStartOnDay = Calendar.SUNDAY;
    public int dayInterval = 1;
    public int interval = 1;
  }

  /**
   * Pairs a created account with the earliest date seen for it, starting from its creation date
   * and lowered by each imported transaction.
   */
  private static class QemAccount {

    public Account account;
    int earliestTxnDate;

    QemAccount(Account acct, int date) {
      this.account = acct;
      this.earliestTxnDate = date;
    }
  }
}
