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

import static com.pelnovia.util.StringUtils.isBlank;

/**
 * Used to import data from QuickenEssentials v15.x SQL Lite database.
 */
public class QEMConverter15	implements IQemConvert {
	public static final String NEWLINE = System.getProperty("line.separator", "\n");

	private final AccountBook book;
	private final Map<Long, AccountType> _accountTypeMap = new HashMap<Long, AccountType>();
	private final Map<Integer, QemAccount> _accountMap = new HashMap<Integer, QemAccount>();
	private final Map<Integer, Account> _categoryMap = new HashMap<Integer, Account>();
	private final Map<Integer, String> _userTagMap = new HashMap<Integer, String>();
	private final Map<Integer, String> _payeeMap = new HashMap<Integer, String>();
	private final Map<Integer, String> _actionMap = new HashMap<Integer, String>();
	private final Map<Integer, QemTag> _tagList = new HashMap<Integer, QemTag>();
	private final Map<Long, QemSplit> _splits = new HashMap<Long, QemSplit>();
	private final Map<Long, QemSplit> _splitMap = new HashMap<Long, QemSplit>();
	private Account _defaultCategory = null;

	private static final int TAG_TYPE_CAT15 = 37;
	private static final int TAG_TYPE_TAG15 = 39;
	private static final int TXN_TYPE_REMINDER15 = 45;
	private static final int TXN_STATUS_RECONCILING15 = 1;
	private static final int TXN_STATUS_CLEARED15 = 2;

	/**
	 * Constructor.
	 *
	 * @param b The MD account book.
	 */
	public QEMConverter15(final AccountBook b) {
		book = b;
		// Balance recalculation stays off for the whole import. doPostImportTasks turns it back on
		// after the transactions are sorted.
		book.setRecalcBalances(false);
	}

	/**
	 * Imports account types from the database.
	 *
	 * @param conn The database connection.
	 * @throws SQLException When there is a problem reading from the database.
	 */
	@Override
	public void importAccountTypes(final Connection conn) throws SQLException {
		final Statement stat = conn.createStatement();
		final ResultSet rs = stat.executeQuery("select * from ZACCOUNTTYPE;");

		try {
			while(rs.next()) {
				if(isDeleted(rs)) {
					continue;
				}

				final Long key = rs.getLong("Z_PK");
				final String name = rs.getString("ZNAME").toUpperCase();
				final AccountType value;

				if("ASSET".equals(name)) {
					value = AccountType.ASSET;
				} else if("BROKERAGE".equals(name)) {
					value = AccountType.INVESTMENT;
				} else if("BROKERAGEEDUCATIONSAVINGS".equals(name)) {
					value = AccountType.INVESTMENT;
				} else if("BROKERAGENORMAL".equals(name)) {
					value = AccountType.INVESTMENT;
				} else if("BROKERAGEOTHER".equals(name)) {
					value = AccountType.INVESTMENT;
				} else if("BROKERAGETRUST".equals(name)) {
					value = AccountType.INVESTMENT;
				} else if("BROKERAGEUGMA".equals(name)) {
					value = AccountType.INVESTMENT;
				} else if("CASH".equals(name)) {
					value = AccountType.BANK;
				} else if("CHECKING".equals(name)) {
					value = AccountType.BANK;
				} else if("CREDITCARD".equals(name)) {
					value = AccountType.CREDIT_CARD;
				} else if("CREDITLINE".equals(name)) {
					value = AccountType.CREDIT_CARD;
				} else if("DEFERREDCOMPRETIREMENT401K".equals(name)) {
					value = AccountType.INVESTMENT;
				} else if("DEFERREDCOMPRETIREMENT403B".equals(name)) {
					value = AccountType.INVESTMENT;
				} else if("LIABILITY".equals(name)) {
					value = AccountType.LIABILITY;
				} else if("LOAN".equals(name)) {
					value = AccountType.LOAN;
				} else if("MONEYMRKT".equals(name)) {
					value = AccountType.INVESTMENT;
				} else if("RETIREMENT".equals(name)) {
					value = AccountType.INVESTMENT;
				} else if("RETIREMENTIRA".equals(name)) {
					value = AccountType.INVESTMENT;
				} else if("RETIREMENTKEOGH".equals(name)) {
					value = AccountType.INVESTMENT;
				} else if("RETIREMENTSEP".equals(name)) {
					value = AccountType.INVESTMENT;
				} else if("RETIREMENTSIMPLE".equals(name)) {
					value = AccountType.INVESTMENT;
				} else if("SAVINGS".equals(name)) {
					value = AccountType.BANK;
				} else {
					// One unrecognised type name aborts the whole type import. Names are compared
					// in upper case.
					throw new SQLException("Unknown account type: " + name);
				}

				_accountTypeMap.put(key, value);
			}
		} finally {
			rs.close();
		}
	}

	/**
	 * Imports account from the database.
	 *
	 * @param conn The database connection.
	 * @throws SQLException When there is a problem reading from the database.
	 */
	@Override
	public void importAccounts(final Connection conn) throws SQLException {
		final Statement stat = conn.createStatement();
		final ResultSet rs = stat.executeQuery("select * from ZACCOUNT;");

		int count = 0;
		try {
			while(rs.next()) {
				if(isDeleted(rs)) {
					continue;
				}

				// The type map is keyed by Long, so the int column is widened. An Integer key
				// would never match.
				final Long typeKey = (long)rs.getInt("ZTYPE");
				final AccountType accountType = _accountTypeMap.get(typeKey);

				if(accountType == null) {
					// importAccountTypes must run first. Without it every account fails here.
					throw new SQLException("Unknown account type key: " + typeKey);
				}

				final String name = rs.getString("ZNAME");
				final int importId = rs.getInt("Z_PK");
				final CurrencyType currency = getAccountCurrency(name, rs.getString("ZCURRENCY"));
				final int createDateInt = QEMDate.convertDateInt(rs.getDouble("ZCREATIONDATE"));
				final Account account;

				switch(accountType) {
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
				account.syncItem();

				// earliestTxnDate starts at the creation date. Imported transactions can only
				// lower it.
				_accountMap.put(importId, new QemAccount(account, createDateInt));
				// This runs a nested query on the same connection while rs is still open. It uses
				// its own Statement, so rs stays valid.
				setGenericAccountProperties(conn, rs, account);
				count++;
			}
		} catch(final Exception ex) {
			ex.printStackTrace();
			throw new SQLException("Unable to import accounts", ex);
		} finally {
			rs.close();
			System.err.println("Accounts imported: " + count);
		}

		// default category for splits without a category
		_defaultCategory = book.getRootAccount().getAccountByName("", AccountType.EXPENSE);
		if(_defaultCategory == null) {
			_defaultCategory = Legacy.makeExpenseAccount(
					book, "", -1, book.getCurrencies().getBaseType(), null, null, book.getRootAccount());

			_defaultCategory.syncItem();
		}
	}

	/**
	 * Sets common account properties on a newly created account.
	 *
	 * @param conn    The database connection.
	 * @param rs      The result set to read from.
	 * @param account The account to update.
	 * @throws SQLException If error reading from result set.
	 */
	private static void setGenericAccountProperties(final Connection conn, final ResultSet rs, final Account account)
			throws SQLException {
		final String description = rs.getString("ZUSERDESCRIPTION");
		final StringBuilder sb = new StringBuilder();

		if(!isBlank(description)) {
			sb.append(description);
		}

		final String additionalNotes = rs.getString("ZNOTES");

		if(!isBlank(additionalNotes)) {
			// Description and notes are separated by a blank line. For example, "Desc" and "N"
			// become "Desc", an empty line, then "N".
			if(sb.length() > 0) {
				sb.append(NEWLINE);
				sb.append(NEWLINE);
			}

			sb.append(additionalNotes);
		}

		final String routingNbr = rs.getString("ZONLINEBANKINGROUTINGNUMBER");

		if(!isBlank(routingNbr)) {
			account.setOFXBankID(routingNbr);
		}

		final String accountNbr = rs.getString("ZONLINEBANKINGACCOUNTNUMBER");

		if(!isBlank(accountNbr)) {
			if(account.getAccountType() == AccountType.BANK) {
				account.setBankAccountNumber(accountNbr);
			} else if(account.getAccountType() == AccountType.CREDIT_CARD) {
				account.setCardNumber(accountNbr);
			} else if(account.getAccountType() == AccountType.INVESTMENT) {
				account.setInvestAccountNumber(accountNbr);
			}
		}

		account.setComment(sb.toString());
		account.setTaxable(rs.getInt("ZTAXABLE") != 0);
		// Inactive accounts stay in the book but are hidden from the home page.
		account.setHideOnHomePage(rs.getInt("ZACTIVE") == 0);

		final int instId = rs.getInt("ZFINANCIALINSTITUTION");

		// wasNull refers to ZFINANCIALINSTITUTION. A null or non-positive id skips the institution
		// lookup.
		if(!rs.wasNull() && instId > 0) {
			setDownloadedAccountProperties(conn, instId, account);
		}
	}

	private static void setDownloadedAccountProperties(final Connection conn, final int instId, final Account account)
			throws SQLException {
		final StringBuilder sql = new StringBuilder("select * from ZFINANCIALINSTITUTION where Z_PK=");
		sql.append(instId);
		sql.append(";");

		final Statement stat = conn.createStatement();
		final ResultSet rs = stat.executeQuery(sql.toString());

		try {
			if(rs.next()) {
				final String name = rs.getString("ZNAME");

				if(!isBlank(name)) {
					if(account.getAccountType() == AccountType.BANK) {
						account.setBankName(name);
					} else if(account.getAccountType() == AccountType.CREDIT_CARD) {
						account.setBankName(name);
					} else if(account.getAccountType() == AccountType.INVESTMENT) {
						account.setInstitutionName(name);
					}
				}
			}
		} finally {
			rs.close();
		}
	}

	/**
	 * Imports payees from the database.
	 *
	 * @param conn The database connection.
	 * @throws SQLException When there is a problem reading from the database.
	 */
	@Override
	public void importPayees(final Connection conn) throws SQLException {
		final Statement stat = conn.createStatement();
		final ResultSet rs = stat.executeQuery("select * from ZUSERPAYEE;");

		try {
			while(rs.next()) {
				if(isDeleted(rs)) {
					continue;
				}

				final Integer key = rs.getInt("Z_PK");
				String name = rs.getString("ZNAME");

				if(name == null) {
					name = "";
				}

				_payeeMap.put(key, name);
			}
		} finally {
			rs.close();
		}
	}

	/**
	 * Import categories and tags.
	 *
	 * @param conn The database connection.
	 * @throws SQLException When there is a problem reading from the database.
	 */
	@Override
	public void importCategories(final Connection conn) throws SQLException {
		final Statement stat = conn.createStatement();
		final ResultSet rs = stat.executeQuery("select * from ZTAG;");

		int count = 0;
		try {
			while(rs.next()) {
				if(isDeleted(rs)) {
					continue;
				}

				final QemTag tag = new QemTag();
				tag.id = rs.getInt("Z_PK");
				tag.type = rs.getInt("Z_ENT");
				tag.parentId = rs.getInt("ZPARENTCATEGORY");

				// A null parent becomes -1. Every parentId check uses > 0, so 0 also counts as top
				// level.
				if(rs.wasNull()) {
					tag.parentId = -1;
				}

				tag.name = rs.getString("ZNAME");
				tag.description = rs.getString("ZUSERDESCRIPTION");
				tag.isTaxRelated = rs.getInt("ZTAXRELATED") != 0;
				_tagList.put(tag.id, tag);
				count++;
			}
		} finally {
			rs.close();
			System.err.println("Tags imported: " + count);
		}
	}

	/**
	 * Imports transactions. Assumes accounts and categories are already imported.
	 *
	 * @param conn        The database connection.
	 * @param progressBar Used to report progress.
	 * @throws SQLException When there is a problem reading from the database.
	 */
	@Override
	public void importTransactions(final Connection conn, final ProgressWindow progressBar) throws SQLException {
		final String sessionID = String.valueOf(System.currentTimeMillis());
		final Statement stat = conn.createStatement();
		// getRowCount includes rows marked deleted, so the reported progress can stay below the
		// total.
		final int splitCount = getRowCount(stat, "ZCASHFLOWTRANSACTIONENTRY");
		final int total = getRowCount(stat, "ZTRANSACTION") + splitCount;

		if(total == 0) {
			return;
		}

		// About 200 progress updates are sent in all. For example, a total of 1000 updates every 5
		// rows, and any total under 400 updates every 1 or 2 rows.
		final int progressTrigger = Math.max((total) / 200, 1);
		int progress = 0;
		final CurrencyType baseCurrency = book.getCurrencies().getBaseType();

		// The calls below must run in this order. loadSplits fills _splits for the category
		// income/expense counts. divideCategoriesIntoIncomeAndExpense fills _categoryMap and
		// _userTagMap, which the transaction loop reads.
		loadSplits(conn, baseCurrency, progressBar, total, progressTrigger);

		// loadSplits reported progress through the split rows, so transaction progress continues
		// from the split count.
		int currentProgress = splitCount;

		// load actions before processing transactions. Action labels are
		// used as the check number
		loadActions(conn);

		// divide the categories into income and expense tags
		divideCategoriesIntoIncomeAndExpense();

		int count = 0;
		int errors = 0;
		int transferCount = 0;
		ResultSet rs = null;
		try {
			progressBar.progressUpdate(new ProgressData(null, false, total, currentProgress));

			rs = stat.executeQuery("select * from ZTRANSACTION;");
			while(rs.next()) {
				if(isDeleted(rs)) {
					continue;
				}

				final int date = QEMDate.convertDateInt(rs.getFloat("ZENTEREDDATE"));
				final long modifiedDate = QEMDate.convertDate(rs.getFloat("ZMODIFICATIONDATE")).getTime();
				final Long key = rs.getLong("Z_PK");
				final int txnType = rs.getInt("Z_ENT");
				String memo = rs.getString("ZNOTE");

				if(memo == null) {
					memo = "";
				}

				final int sourceAccount = rs.getInt("ZACCOUNT");
				// Rows whose Z_ENT equals this value become reminders instead of register
				// transactions.
				boolean isReminderTransaction = txnType == TXN_TYPE_REMINDER15;
				Account source = sourceAccount == 0 ? null : getAccount(sourceAccount);
				QemAccount acct = source == null ? null : _accountMap.get(sourceAccount);

				// Reminder rows, and rows whose ZACCOUNT does not resolve, take their account from
				// ZTARGETACCOUNT. When that also fails, the row counts as both imported and an
				// error.
				if(isReminderTransaction || source == null) {
					// scheduled transactions sometimes hide the account
					// field and use the target account field
					final int reminderTargetAccount = rs.getInt("ZTARGETACCOUNT");
					final Account reminderAccount = reminderTargetAccount == 0 ? null : getAccount(reminderTargetAccount);

					if(reminderAccount == null && source == null) {
						logImportError("No account found for transaction id: " + key + " missing account id: "
									   + sourceAccount);
						count++;
						errors++;
						continue;
					} else if(reminderAccount != null) {
						isReminderTransaction = true;
						source = reminderAccount;
						acct = _accountMap.get(reminderTargetAccount);
					}
				}

				final CurrencyType parentCurrency = source.getCurrencyType();
				final String payeeName = getTxnPayee(conn, rs);
				final double amount = rs.getDouble("ZAMOUNT");
				final byte status = convertReconcileStatus(rs.getInt("ZRECONCILESTATUS"));
				final int actionId = rs.getInt("ZACTION");
				String checkNumber = rs.getString("ZCHECKNUMBER");

				// wasNull here reports on ZCHECKNUMBER, the last column read, not on ZACTION. So
				// the action label is used only when the check number column holds a blank but
				// non-null value. Reordering the reads above changes this.
				if(StringUtils.isBlank(checkNumber) && !rs.wasNull() && (actionId > 0)) {
					// use the action label as the check number
					checkNumber = _actionMap.get(Integer.valueOf(actionId));
				}

				if(checkNumber == null) {
					checkNumber = "";
				}

				// This scans every split for each transaction. Split order follows HashMap
				// iteration, not ZSEQUENCENUMBER.
				final List<QemSplit> splitList = findSplits(key);
				final ParentTxn parent;

				if(!splitList.isEmpty()) {
					long splitTotalVal = 0;
					boolean skipThisTxn = false;

					parent = ParentTxn.makeParentTxn(
							book, date, date, modifiedDate, checkNumber, source, payeeName, memo, -1, status);

					for(final QemSplit qemSplit : splitList) {
						Account splitAcct = null;
						final boolean isTransfer = qemSplit.transferId > 0;

						// A split without a category that is not a transfer is either an opening
						// balance or an uncategorised entry.
						if(qemSplit.categoryId <= 0 && !isTransfer) {
							// no category: an opening balance becomes the account's start
							// balance, anything else goes to the default category
							if(!isBlank(payeeName) && ("Opening Balance".compareToIgnoreCase(payeeName) == 0)) {
								// The parent amount, in the account's currency, becomes the start
								// balance. skipThisTxn then keeps the transaction itself out of
								// the book.
								final long startBalance = parentCurrency.getLongValue(amount);
								source.setStartBalance(startBalance);
								splitTotalVal += startBalance;
								skipThisTxn = true;
							} else {
								splitAcct = _defaultCategory;
							}
						} else if(isTransfer) {
							// need to find the other split in the transfer.
							final long parentQuickenId = rs.getLong("ZQUICKENID");

							splitAcct = getTransferAccount(qemSplit, parentQuickenId, conn);
							// A null transfer account drops the entire parent transaction. The
							// loop breaks, and the later continue bypasses count and the progress
							// counter.
							skipThisTxn = splitAcct == null;

							if(!skipThisTxn) {
								transferCount++;
							}
						} else {
							splitAcct = getCategoryAccount(qemSplit.categoryId);
						}

						if(skipThisTxn) {
							break;
						}

						if(splitAcct != null) {
							final CurrencyType secondaryCurrency = splitAcct.getCurrencyType();
							final long splitAmount;
							double splitRate;

							if(!parentCurrency.equals(baseCurrency)) {
								// This overwrites the base-currency value computed in loadSplits,
								// using the account's own currency. The income/expense counts were
								// taken earlier from the base-currency values, and only their sign
								// was used.
								qemSplit.parsedAmount = parentCurrency.getLongValue(qemSplit.amount);
							}

							if(secondaryCurrency.equals(parentCurrency)) {
								// parent and secondary currencies are same
								splitAmount = -qemSplit.parsedAmount;
								splitRate = 1.0;
							} else {
								// get the rate and see if we can calculate from there
								splitRate = CurrencyUtil.getRawRate(parentCurrency, secondaryCurrency, date);
								// The split's amount is converted into the category's currency.
								// For example, parsedAmount 1000 with rate 0.5 gives splitAmount
								// -500, and the split still records -1000 as the parent-side
								// amount.
								splitAmount = -Math.round(qemSplit.parsedAmount * splitRate);
							}

							splitTotalVal += splitAmount;

							final String splitDescription = getSplitDescription(qemSplit, splitList.size(), isTransfer, payeeName);
							final SplitTxn splitTxn = SplitTxn.makeSplitTxn(
									parent, -qemSplit.parsedAmount, splitAmount, splitRate,
									splitAcct, splitDescription, -1, status);

							if(!qemSplit.tagList.isEmpty()) {
								final List<String> newTags = new ArrayList<String>();

								for(final Integer tagId : qemSplit.tagList) {
									final String userTag = _userTagMap.get(tagId);

									if(userTag != null) {
										newTags.add(userTag);
									}
								}

								splitTxn.setKeywords(newTags);
							}

							parent.addSplit(splitTxn);
						}
					}

					if(skipThisTxn) {
						continue;
					}

					final long parentTotalVal = parentCurrency.getLongValue(amount);

					// sanity check
					if(parentTotalVal != -splitTotalVal) {
						logImportError("Mismatch in split totals for account: " + source + "  date: " + date
									   + "  parent amount: " + parentTotalVal + "  split total: " + splitTotalVal);
					}

					// tag the transaction with the import session id
					parent.setParameter("qif_sn", sessionID);

					if(isReminderTransaction) {
						importReminderTransaction(conn, key, parent);
					} else {
						book.getTransactionSet().addNewTxn(parent);
					}

					// Only transactions that were actually added can move the account's start date
					// earlier.
					if(acct != null) {
						acct.earliestTxnDate = Math.min(acct.earliestTxnDate, date);
					}
				} else {
					// A transaction with no splits is logged but not added, and it still counts as
					// imported.
					System.err.println("***** No splits found! :" + key);
				}

				count++;

				if(++progress >= progressTrigger) {
					currentProgress += progress;
					progressBar.progressUpdate(new ProgressData(null, false, total, currentProgress));
					progress = 0;
				}
			}
		} finally {
			if(rs != null) {
				rs.close();
			}
		}

		System.err.println("Imported " + count + " transactions with " + errors + " errors and " + transferCount
						   + " transfers removed.");
	}

	/**
	 * Returns the description for a split.
	 *
	 * @param qemSplit   The split.
	 * @param splitCount The number of splits in the parent transaction.
	 * @param isTransfer Indicates whether the split is part of a transfer.
	 * @param payeeName The payee from the parent transaction.
	 * @return The description for the split.
	 */
	private static String getSplitDescription(final QemSplit qemSplit, final int splitCount, final boolean isTransfer,
											  final String payeeName) {
		// a blank note on a transfer or a single-split txn falls back to the payee
		if(StringUtils.isBlank(qemSplit.note) && (isTransfer || (splitCount == 1))) {
			// For example, a single split with no note in a payment to "Grocer" is described as
			// "Grocer".
			return payeeName;
		} else {
			return qemSplit.note == null ? "" : qemSplit.note;
		}
	}

	/**
	 * Returns the payee name for a transaction.
	 *
	 * @param conn The database connection.
	 * @param rs   The result set, pointing to a transaction.
	 * @return The payee name.
	 * @throws SQLException When there is a problem reading from the database.
	 */
	private String getTxnPayee(final Connection conn, final ResultSet rs) throws SQLException {
		final Integer payee = rs.getInt("ZUSERPAYEE");
		String payeeName = null;

		// The FI payee is consulted only when ZUSERPAYEE is null or not positive. A user payee id
		// missing from _payeeMap yields an empty name, without falling back.
		if(!rs.wasNull() && payee > 0) {
			payeeName = _payeeMap.get(payee);
		} else {
			final Integer fiPayee = rs.getInt("ZFIPAYEE");

			if(!rs.wasNull() && fiPayee > 0) {
				payeeName = loadFIPayee(conn, fiPayee);
			}
		}

		return payeeName == null ? "" : payeeName;
	}

	/**
	 * Load a payee that is not a user payee.
	 *
	 * @param conn     The database connection.
	 * @param fiPayeeId The payee id.
	 * @return The name, or null.
	 * @throws SQLException If error reading from database.
	 */
	private String loadFIPayee(final Connection conn, final Integer fiPayeeId) throws SQLException {
		final StringBuilder sql = new StringBuilder("select * from ZFIPAYEE where Z_PK=");
		sql.append(fiPayeeId);
		sql.append(";");

		final Statement stat = conn.createStatement();
		final ResultSet rs = stat.executeQuery(sql.toString());

		try {
			if(!rs.next()) {
				return null;
			}

			return rs.getString("ZNAME");
		} finally {
			rs.close();
		}
	}

	/**
	 * Imports budgets.
	 *
	 * @param conn The database connection.
	 * @throws SQLException When there is a problem reading from the database.
	 */
	@Override
	public void importBudgets(final Connection conn) throws SQLException {
		final Statement stat = conn.createStatement();
		// The type lookup must finish before the same Statement runs the next query. A new query
		// on a Statement closes its open ResultSet.
		final int budgetTypeId = findBudgetTypeId(stat);

		final ResultSet rs = stat.executeQuery("select * from ZGENERICCOMPONENT;");

		int count = 0;
		try {
			while(rs.next()) {
				if(isDeleted(rs)) {
					continue;
				}

				final int type = rs.getInt("ZTYPE");

				// only components of the 'Budget' type
				if(type != budgetTypeId) {
					continue;
				}

				String budgetName = "(unknown)";
				int budgetId = -1;

				try {
					budgetName = rs.getString("ZNAME");
					budgetId = rs.getInt("Z_PK");
					book.getBudgets().addBudget(importBudgetLineItems(conn, budgetName, budgetId));
					count++;
				} catch(final Exception ex) {
					logImportError("Unable to import budget name: " + budgetName + " id: " + budgetId + ", skipping");
					ex.printStackTrace();
				}
			}
		} finally {
			rs.close();
			System.err.println("Budgets imported: " + count);
		}
	}

	/**
	 * Import budget line items.
	 *
	 * @param conn The database connection.
	 * @param name The budget name.
	 * @param key  The budget key.
	 * @return The budget.
	 * @throws SQLException When there is a problem reading from the database.
	 */
	private Budget importBudgetLineItems(final Connection conn, final String name, final int key)
			throws SQLException {
		final Budget result = new Budget(book);
		result.setName(name);

		// Every line item starts on the first day of the current year.
		final int startDate = Util.firstDayInYear(Util.getStrippedDateInt());

		// get budget line items
		final Statement stat = conn.createStatement();
		final StringBuilder sql = new StringBuilder("select * from ZBUDGETLINEITEM where ZBUDGET=");
		sql.append(key);
		sql.append(";");

		final ResultSet rs = stat.executeQuery(sql.toString());

		try {
			while(rs.next()) {
				if(isDeleted(rs)) {
					continue;
				}

				// create budget item
				final BudgetItem item = result.createItem();

				// get target amount
				final int lineItemId = rs.getInt("Z_PK");
				final double amount = getBudgetTarget(conn, lineItemId);

				// get category index
				final int tagBundleId = rs.getInt("ZTAGBUNDLE");

				// find category index
				final Account category = getCategoryFromTagBundle(conn, tagBundleId);

				if(category == null) {
					// bad category
					logImportError("Invalid category index while importing budget " + result.getName());
					item.deleteItem();
				} else {
					// update budget
					item.setTransferAccount(category);

					final long itemAmount = item.getCurrency().getLongValue(amount);
					item.setAmount(itemAmount);
				}

				// settings that should be true for all budget transactions
				item.setIntervalStartDate(startDate);
				item.setIntervalEndDate(BudgetItem.INDEFINITE_END_DATE); // effectively never ends
				item.setInterval(BudgetItem.INTERVAL_MONTHLY);
			}
		} finally {
			rs.close();
		}

		return result;
	}

	/**
	 * Import budget target value.
	 *
	 * @param conn       The database connection.
	 * @param lineItemId The budget line item id.
	 * @return The amount.
	 * @throws SQLException When there is a problem reading from the database.
	 */
	private double getBudgetTarget(final Connection conn, final int lineItemId) throws SQLException {
		final StringBuilder sql = new StringBuilder("select * from ZBUDGETTARGET where ZLINEITEM=");
		sql.append(lineItemId);
		sql.append(";");

		final Statement stat = conn.createStatement();
		final ResultSet rs = stat.executeQuery(sql.toString());

		try {
			while(rs.next()) {
				if(isDeleted(rs)) {
					continue;
				}

				// only the first target amount is used
				return rs.getDouble("ZAMOUNT");
			}
		} finally {
			rs.close();
		}

		return 0;
	}

	/**
	 * Returns the category for a budget line item.
	 * @param conn The SQL connection.
	 * @param tagBundleId The tag bundle id to use in the lookup.
	 * @return The category account.
	 * @throws SQLException When there is a problem reading from the database.
	 */
	private Account getCategoryFromTagBundle(final Connection conn, final int tagBundleId) throws SQLException {
		final StringBuilder sql = new StringBuilder("select * from ZCASHFLOWTAGBUNDLE where Z_PK=");
		sql.append(tagBundleId);
		sql.append(";");

		final Statement stat = conn.createStatement();
		final ResultSet rs = stat.executeQuery(sql.toString());

		try {
			// Returns null both when the bundle row is absent and when its category was never
			// created.
			if(!rs.next()) {
				return null;
			}

			final int categoryId = rs.getInt("ZCATEGORYTAG");
			return _categoryMap.get(categoryId);
		} finally {
			rs.close();
		}
	}

	/**
	 * Searches for GenericType that represents budget.
	 * @param stat The database statement.
	 * @return The key, or -1 if not found.
	 * @throws SQLException If error reading from database.
	 */
	private static int findBudgetTypeId(final Statement stat) throws SQLException {
		final ResultSet rs = stat.executeQuery("select * from ZGENERICTYPE;");

		try {
			while(rs.next()) {
				if(isDeleted(rs)) {
					continue;
				}

				final String type = rs.getString("ZGENERICCOMPONENTCLASSNAME").trim();

				if("Budget".equalsIgnoreCase(type)) {
					return rs.getInt("Z_PK");
				}
			}
		} finally {
			rs.close();
		}

		return -1;
	}

	/**
	 * Imports a reminder transaction.
	 *
	 * @param conn   The database connection.
	 * @param txnKey The database id for the transaction.
	 * @param parent The imported parent transaction.
	 * @throws SQLException When there is a problem reading from the database.
	 */
	@SuppressWarnings("MagicConstant")
	private void importReminderTransaction(final Connection conn, final Long txnKey, final ParentTxn parent)
			throws SQLException {
		final StringBuilder sql = new StringBuilder("select * from ZSCHEDULEENTRY where ZTRANSACTION=");
		sql.append(txnKey);
		sql.append(";");

		final Statement stat = conn.createStatement();
		final ResultSet rs = stat.executeQuery(sql.toString());

		if(rs.next()) {
			final String pattern = rs.getString("ZPATTERN");
			final ScheduleData schedule = new ScheduleData();
			parseReminderPattern(pattern, schedule);

			// The pattern carries no start date, so the transaction's own date is used.
			schedule.startDate = parent.getDateInt();

			String originalDesc = parent.getDescription();
			if(originalDesc == null) {
				originalDesc = "";
			}

			if((schedule.months != null) && (schedule.months.length > 0)) {
				// create one reminder for each month integer, increment date to track month
				ParentTxn thisTxn = parent;
				String desc = originalDesc;

				for(int month = 0; month < schedule.months.length; month++) {
					int startDate = schedule.startDate;

					if(month > 0) {
						// shift the start date by the months between the first
						// month in the list and this one
						final int numMonths = schedule.months[month] - schedule.months[0];
						startDate = Util.incrementDate(startDate, 0, numMonths, 0);
					}

					final Reminder reminder = buildReminder(schedule, thisTxn, startDate, desc);

					// add to the reminder list
					book.getReminders().addReminder(reminder);

					if(month < schedule.months.length - 1) {
						// copy of the transaction for the next month's reminder
						thisTxn = parent.duplicateAsNew();

						// original description with the month number appended
						desc = originalDesc + " " + Integer.toString(schedule.months[month + 1]);
						thisTxn.setDescription(desc);
					}
				}
			} else {
				final Reminder reminder = buildReminder(schedule, parent, schedule.startDate, originalDesc);

				// add to the reminder list
				book.getReminders().addReminder(reminder);
			}
		} else {
			logImportError("Unable to find schedule for reminder transaction id: " + txnKey);
		}
	}

	@SuppressWarnings("MagicConstant")
	private Reminder buildReminder(final ScheduleData schedule, final ParentTxn thisTxn, final int startDate,
								   final String desc) {
		final Reminder reminder = Legacy.makeTransactionReminder(
				book,
				-1,
				desc,
				startDate,
				schedule.ackDate,
				schedule.lastDate,
				schedule.daysOfWeek,
				schedule.weeklyMod,
				schedule.daysOfMonth,
				schedule.everyNDays,
				schedule.everyYear,
				thisTxn);

		// The yearly flag takes precedence over everyNDays. When FREQ is absent, everyNDays stays
		// -1 and reaches setRepeatDaily.
		if(schedule.everyYear) {
			reminder.setRepeatYearly(true);
		} else if(schedule.everyNDays == 30) {
			final int modifier;

			// Maps the monthly interval onto the repeat modifier. Interval 2 gives 1, 3 gives 2, 4
			// gives 3 and 6 gives 4. Any other value gives 0.
			if(schedule.interval == 2) {
				modifier = 1;
			} else if(schedule.interval == 3) {
				modifier = 2;
			} else if(schedule.interval == 4) {
				modifier = 3;
			} else if(schedule.interval == 6) {
				modifier = 4;
			} else {
				modifier = 0;
			}

			reminder.setRepeatMonthly(modifier, schedule.daysOfMonth);
		} else if(schedule.everyNDays == 7) {
			final int modifier;

			// Weekly intervals 2 to 5 pass through unchanged. Anything above 5 gives 6, and 1 or
			// less gives 0.
			if(schedule.interval == 2) {
				modifier = 2;
			} else if(schedule.interval == 3) {
				modifier = 3;
			} else if(schedule.interval == 4) {
				modifier = 4;
			} else if(schedule.interval == 5) {
				modifier = 5;
			} else if(schedule.interval > 5) {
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
	 * Parses the reminder pattern and sets data on the schedule object.
	 *
	 * @param pattern  The pattern to parse.
	 * @param schedule The data object.
	 */
	private void parseReminderPattern(final String pattern, final ScheduleData schedule) {
		if(isBlank(pattern)) {
			return;
		}

		// The pattern is a list of KEY=VALUE pairs joined by semicolons. For example,
		// "FREQ=MONTHLY;INTERVAL=2;BYMONTHDAY=15" gives everyNDays 30, interval 2 and daysOfMonth
		// {15}.
		final String[] typePairs = pattern.split(";");

		for(final String typePair : typePairs) {
			if(isBlank(typePair)) {
				continue;
			}

			final String[] parts = typePair.split("=");

			// Text after a second '=' in a pair is ignored.
			if((parts == null) || (parts.length < 2)) {
				continue;
			}

			final String type = parts[0];
			final String data = parts[1];

			if(isBlank(type) || isBlank(data)) {
				continue;
			}

			if("FREQ".equals(type)) {
				if("WEEKLY".equals(data)) {
					schedule.everyNDays = 7;
				} else if("MONTHLY".equals(data)) {
					schedule.everyNDays = 30;
				} else if("YEARLY".equals(data)) {
					schedule.everyYear = true;
				}
			} else if("BYMONTHDAY".equals(type)) {
				schedule.daysOfMonth = stringToIntArray(data);
			} else if("BYMONTH".equals(type)) {
				schedule.months = stringToIntArray(data);
			} else if("BYDAY".equals(type)) {
				String day = data;
				// Only one leading digit is taken as the week-in-month number. For example, "2TU"
				// gives dayInterval 2 and TUESDAY. Only one day is kept, and an unknown day
				// becomes -1.
				if(Character.isDigit(data.charAt(0))) {
					// something like 3MO
					schedule.dayInterval = Integer.parseInt(data.substring(0, 1));
					day = data.substring(1);
				}

				schedule.daysOfWeek = new int[1];
				schedule.daysOfWeek[0] = getDayOfWeek(day);
			} else if("WKST".equals(type)) {
				schedule.weekStartOnDay = getDayOfWeek(data);
			} else if("INTERVAL".equals(type)) {
				// A non-numeric INTERVAL throws NumberFormatException. It is unchecked, so it
				// leaves importTransactions.
				schedule.interval = Integer.parseInt(data);
			}
		}
	}

	@SuppressWarnings("MagicConstant")
	private static int getDayOfWeek(final String value) {
		if("MO".equals(value)) {
			return Calendar.MONDAY;
		}

		if("TU".equals(value)) {
			return Calendar.TUESDAY;
		}

		if("WE".equals(value)) {
			return Calendar.WEDNESDAY;
		}

		if("TH".equals(value)) {
			return Calendar.THURSDAY;
		}

		if("FR".equals(value)) {
			return Calendar.FRIDAY;
		}

		if("SA".equals(value)) {
			return Calendar.SATURDAY;
		}

		if("SU".equals(value)) {
			return Calendar.SUNDAY;
		}

		// Returns a java.util.Calendar day constant, or -1 for an unrecognised code.
		return -1;
	}

	/**
	 * Given a string of numbers like "1,2,3" turns it into an int array.
	 *
	 * @param data The data to break down.
	 * @return The int array.
	 */
	private static int[] stringToIntArray(final String data) {
		if(isBlank(data)) {
			return new int[0];
		}

		// Blank entries become 0 and unparsable ones become -1. For example, "1,,x" gives {1, 0,
		// -1}, and "1, 2" gives {1, -1} because of the space.
		final String[] numbers = data.split(",");
		final int[] result = new int[numbers.length];
		int index = 0;

		for(final String num : numbers) {
			try {
				if(isBlank(num)) {
					result[index] = 0;
				} else {
					result[index] = Integer.parseInt(num);
				}
			} catch(final NumberFormatException nfex) {
				logImportError("Could not read integer value: " + num);
				result[index] = -1;
			}

			index++;
		}

		return result;
	}

	/**
	 * Finds the transfer account for a split in a transfer transaction.
	 *
	 * @param qemSplit      The split.
	 * @param parentQuickenId The parent transaction's quicken id.
	 * @param conn          The database connection.
	 * @return The other account or null.
	 * @throws SQLException When there is a problem reading from the database.
	 */
	private Account getTransferAccount(final QemSplit qemSplit, final long parentQuickenId, final Connection conn)
			throws SQLException {
		// ZTRANSFER is matched against the quicken-id keys of _splits, not against Z_PK. A null
		// ZTRANSFER was stored as -1, so such a split never reaches this method.
		final QemSplit other = _splits.get(qemSplit.transferId);

		if(other == null) {
			logImportError("Unable to find other side of transfer transaction split id: " + qemSplit.id);
			return null;
		}

		final StringBuilder sql = new StringBuilder("select * from ZTRANSACTION where Z_PK=");
		sql.append(Long.toString(other.parentTxnId));
		sql.append(";");

		final Statement stat = conn.createStatement();
		final ResultSet rs = stat.executeQuery(sql.toString());

		if(rs.next()) {
			final Long targetTxnId = rs.getLong("Z_PK");
			int targetAccount = rs.getInt("ZACCOUNT");

			// wasNull refers to ZACCOUNT. ZTARGETACCOUNT is used when ZACCOUNT is SQL null or
			// zero.
			if(rs.wasNull() || (targetAccount == 0)) {
				targetAccount = rs.getInt("ZTARGETACCOUNT");
			}

			if(targetAccount == 0) {
				logImportError("Unable to find target account transfer transaction split id: " + qemSplit.id
							   + " target transaction id: " + targetTxnId);
				return null;
			}

			// only one side of a transfer is imported: skip this side when the
			// other side has the lower quicken id
			final long targetQuickenId = rs.getLong("ZQUICKENID");

			// Only one side of a transfer is kept. Returning null makes the caller skip the whole
			// parent transaction, including its other splits. When both quicken ids are equal, the
			// transaction is kept.
			if(targetQuickenId < parentQuickenId) {
				return null;
			}

			return getAccount(targetAccount);
		} else {
			logImportError("Unable to find other parent of transfer split txn id: " + qemSplit.id + "  other parent txn: "
						   + other.parentTxnId);
			return null;
		}
	}

	/**
	 * Returns the account for an id.
	 *
	 * @param accountId The account id.
	 * @return The account or null.
	 */
	private Account getAccount(final int accountId) {
		final QemAccount acct = _accountMap.get(accountId);
		return acct == null ? null : acct.account;
	}

	/**
	 * Returns a category for an id.
	 *
	 * @param categoryId The category id.
	 * @return The category account, or the default category if not found.
	 */
	private Account getCategoryAccount(final int categoryId) {
		// Any negative id, including the -1 used for SQL null, resolves to the default category.
		if(categoryId < 0) {
			return _defaultCategory;
		}

		final Account result = _categoryMap.get(categoryId);

		if(result == null) {
			return _defaultCategory;
		} else {
			return result;
		}
	}

	/**
	 * Converts reconcile status from QEM value to MD value.
	 *
	 * @param qemStatus QEM value.
	 * @return MD value.
	 */
	private static byte convertReconcileStatus(final int qemStatus) {
		// Status 1 maps to 30 and 2 maps to 20. Every other value, including 0 and negatives, maps
		// to 40.
		if(qemStatus == TXN_STATUS_RECONCILING15) {
			return 30;
		}

		if(qemStatus == TXN_STATUS_CLEARED15) {
			return 20;
		}

		return 40;
	}

	/**
	 * Returns the number of rows in a database for a given table name.
	 *
	 * @param stat The object to read from.
	 * @param tableName The table to read.
	 * @return The number of records found.
	 * @throws SQLException If error encountered reading table.
	 */
	private static int getRowCount(final Statement stat, final String tableName) throws SQLException {
		int count = 0;
		ResultSet rs = null;

		try {
			rs = stat.executeQuery("SELECT * FROM " + tableName + ";");

			while(rs.next()) {
				count++;
			}
		} finally {
			if(rs != null) {
				rs.close();
			}
		}

		return count;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doPostImportTasks() {
		// Child accounts are sorted before their parent, so the whole tree is sorted bottom-up.
		recurseSortTreeOfAccounts(book.getRootAccount());

		for(final QemAccount acct : _accountMap.values()) {
			// start the account one day before its earliest transaction
			final int startDate = Util.incrementDate(acct.earliestTxnDate, 0, 0, -1);
			acct.account.setCreationDateInt(startDate);
		}

		AccountUtil.sortTransactions(book.getTransactionSet().getAllTxns(), 0);
		book.setRecalcBalances(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isCompatible(final Connection conn) {
		try {
			final Statement stat = conn.createStatement();
			ResultSet rs = stat.executeQuery("select * from ZACCOUNTTYPE;");

			// Each probe reads every column the import uses from the first row. A missing column
			// raises SQLException and the result is false. An empty table proves nothing about its
			// columns.
			if(rs.next()) {
				final boolean isDeleted = isDeleted(rs);
				final long dbKey = rs.getLong("Z_PK");
				final String accountTypeName = rs.getString("ZNAME");
			}

			// make sure we can fetch the columns read during import
			rs = stat.executeQuery("select * from ZACCOUNT;");

			if(rs.next()) {
				final boolean isDeleted = isDeleted(rs);
				final long dbKey = rs.getLong("Z_PK");
				// A null name here throws NullPointerException, which the catch below does not
				// handle.
				final String name = rs.getString("ZNAME").toUpperCase();
				final int type = rs.getInt("ZTYPE");
				String textField = rs.getString("ZCURRENCY");
				final double date = rs.getDouble("ZCREATIONDATE");
				textField = rs.getString("ZUSERDESCRIPTION");
				textField = rs.getString("ZNOTES");
				textField = rs.getString("ZONLINEBANKINGROUTINGNUMBER");
				textField = rs.getString("ZONLINEBANKINGACCOUNTNUMBER");
				int intField = rs.getInt("ZTAXABLE");
				intField = rs.getInt("ZACTIVE");
				intField = rs.getInt("ZFINANCIALINSTITUTION");
			}

			// make sure we can fetch the columns read during import
			rs = stat.executeQuery("select * from ZFINANCIALINSTITUTION;");

			if(rs.next()) {
				final String name = rs.getString("ZNAME");
			}

			// make sure we can fetch the columns read during import
			rs = stat.executeQuery("select * from ZUSERPAYEE;");

			if(rs.next()) {
				final boolean isDeleted = isDeleted(rs);
				final long dbKey = rs.getLong("Z_PK");
				final String name = rs.getString("ZNAME");
			}

			// make sure we can fetch the columns read during import
			rs = stat.executeQuery("select * from ZFIPAYEE;");

			if(rs.next()) {
				final boolean isDeleted = isDeleted(rs);
				final long dbKey = rs.getLong("Z_PK");
				final String name = rs.getString("ZNAME");
			}

			// make sure we can fetch the columns read during import
			rs = stat.executeQuery("select * from ZTAG;");

			if(rs.next()) {
				final boolean isDeleted = isDeleted(rs);
				final long dbKey = rs.getLong("Z_PK");
				int intField = rs.getInt("Z_ENT");
				intField = rs.getInt("ZPARENTCATEGORY");
				String textField = rs.getString("ZNAME");
				textField = rs.getString("ZUSERDESCRIPTION");
				intField = rs.getInt("ZTAXRELATED");
			}

			// make sure we can fetch the columns read during import
			rs = stat.executeQuery("select * from ZCASHFLOWTRANSACTIONENTRY;");

			if(rs.next()) {
				final boolean isDeleted = isDeleted(rs);
				long longField = rs.getLong("ZPARENT");
				longField = rs.getLong("Z_PK");
				final double amount = rs.getDouble("ZAMOUNT");
				int intField = rs.getInt("ZCATEGORYTAG");
				final String note = rs.getString("ZNOTE");
				longField = rs.getLong("ZQUICKENID");
				intField = rs.getInt("ZSEQUENCENUMBER");
				longField = rs.getLong("ZTRANSFER");
			}

			// make sure we can fetch the columns read during import
			rs = stat.executeQuery("select * from ZCASHFLOWACTION;");

			if(rs.next()) {
				final boolean isDeleted = isDeleted(rs);
				final long dbKey = rs.getLong("Z_PK");
				final String name = rs.getString("ZNAME");
			}

			// make sure we can fetch the columns read during import
			rs = stat.executeQuery("select * from ZTRANSACTION;");

			if(rs.next()) {
				final boolean isDeleted = isDeleted(rs);
				float floatField = rs.getFloat("ZENTEREDDATE");
				floatField = rs.getFloat("ZMODIFICATIONDATE");
				long longField = rs.getLong("Z_PK");
				int intField = rs.getInt("Z_ENT");
				final String note = rs.getString("ZNOTE");
				intField = rs.getInt("ZACCOUNT");
				intField = rs.getInt("ZTARGETACCOUNT");
				intField = rs.getInt("ZUSERPAYEE");
				intField = rs.getInt("ZFIPAYEE");
				floatField = rs.getFloat("ZAMOUNT");
				intField = rs.getInt("ZRECONCILESTATUS");
				intField = rs.getInt("ZACTION");
				longField = rs.getLong("ZQUICKENID");
			}

			// make sure we can fetch the columns read during import
			rs = stat.executeQuery("select * from ZGENERICCOMPONENT;");

			if(rs.next()) {
				final boolean isDeleted = isDeleted(rs);
				int dbKey = rs.getInt("Z_PK");
				final String name = rs.getString("ZNAME");
				final int type = rs.getInt("ZTYPE");
			}

			// make sure we can fetch the columns read during import
			rs = stat.executeQuery("select * from ZGENERICTYPE;");

			if(rs.next()) {
				final int dbKey = rs.getInt("Z_PK");
				final String name = rs.getString("ZGENERICCOMPONENTCLASSNAME");
			}

			// make sure we can fetch the columns read during import
			rs = stat.executeQuery("select * from Z_9USERTAGS;");

			if(rs.next()) {
				final long dbKey = rs.getLong("Z_9CASHFLOWTRANSACTIONENTRIES");
				final int tagKey = rs.getInt("Z_39USERTAGS1");
			}

			// make sure we can fetch the columns read during import
			rs = stat.executeQuery("select * from ZBUDGETLINEITEM;");

			if(rs.next()) {
				int intField = rs.getInt("Z_PK");
				intField = rs.getInt("ZTAGBUNDLE");
			}

			// make sure we can fetch the columns read during import
			rs = stat.executeQuery("select * from ZBUDGETTARGET;");

			if(rs.next()) {
				int intField = rs.getInt("ZLINEITEM");
				final double amount = rs.getInt("ZAMOUNT");
			}

			return true;
		} catch(final SQLException ignored) {
			return false;
		}
	}

	/**
	 * Recursive method for sorting the child accounts under a parent account.
	 *
	 * @param parentAccount The parent account.
	 */
	private static void recurseSortTreeOfAccounts(final Account parentAccount) {
		for(int child = 0; child < parentAccount.getSubAccountCount(); child++) {
			recurseSortTreeOfAccounts(parentAccount.getSubAccount(child));
		}

		parentAccount.sortAccounts();
	}

	/**
	 * Splits categories into income and expense categories.
	 */
	private void divideCategoriesIntoIncomeAndExpense() {
		// put the categories / tags into a list
		final List<QemTag> sortedTagList = new ArrayList<QemTag>(_tagList.values());

		// get tag depth and warn about incompatible indirect parent/child relationships
		setTagDepth(sortedTagList);

		// sort the categories so that parent categories are created before their children
		Collections.sort(sortedTagList, new CategoryComparator());

		// count the number of transactions by tag. we use this to decide whether to
		// make a tag income or expense category
		for(final QemSplit split : _splits.values()) {
			// Splits with amount 0 count toward neither income nor expense.
			if(split.categoryId > 0) {
				for(final QemTag tag : sortedTagList) {
					if(split.categoryId == tag.id) {
						if(split.parsedAmount > 0) {
							tag.numIncomeTransactions++;
						} else if(split.parsedAmount < 0) {
							tag.numExpenseTransactions++;
						}
					}
				}
			}
		}

		// roll-up counts
		setTagRollUpCounts(sortedTagList);

		// create the income/expense categories
		final CurrencyType currency = book.getCurrencies().getBaseType();

		for(final QemTag tag : sortedTagList) {
			if(tag.type == TAG_TYPE_CAT15) {
				// More expense than income splits makes an expense category. For example, 2 income
				// against 3 expense gives expense.
				boolean isExpense = tag.numExpenseTransactions > tag.numIncomeTransactions;

				// In a tie, including 0 against 0, a child follows its parent. For example, 3
				// against 3 under an income parent becomes income.
				if(tag.numIncomeTransactions == tag.numExpenseTransactions) {
					// categories referenced by the same number of inc/exp splits
					// follow their parent category.
					if(tag.parentId > 0) {
						final Account parentCat = getCategoryAccount(tag.parentId);

						if(parentCat != null) {
							// An unknown parent resolves to the default category, which is an
							// expense, so the child becomes an expense.
							isExpense = parentCat.getAccountType() != AccountType.INCOME;
						}
					} else {
						// no parent category: default to expense
						isExpense = true;
					}
				}

				if(isExpense) {
					final Account parentCategory = (tag.parentId > 0) ? getCategoryAccount(tag.parentId)
																	  : book.getRootAccount();
					final Account expenseAccount = Legacy.makeExpenseAccount(
							book, tag.name, -1, currency, null, null, parentCategory);

					expenseAccount.syncItem();
					expenseAccount.setTaxRelated(tag.isTaxRelated);
					_categoryMap.put(tag.id, expenseAccount);
				} else {
					final Account parentCategory = (tag.parentId > 0) ? getCategoryAccount(tag.parentId)
																	  : book.getRootAccount();
					final Account incomeAccount = Legacy.makeIncomeAccount(
							book, tag.name, -1, currency, null, null, parentCategory);

					incomeAccount.syncItem();
					incomeAccount.setTaxRelated(tag.isTaxRelated);
					_categoryMap.put(tag.id, incomeAccount);
				}
			} else if(tag.type == TAG_TYPE_TAG15) {
				// User tags do not become accounts. Their names are attached to splits as
				// keywords.
				_userTagMap.put(tag.id, tag.name);
			}
		}
	}

	/**
	 * Depth is the number of ancestors. For example, in A <- B <- C, C gets 2, B gets 1 and A gets
	 * 0. The second loop rewrites the ancestors' depths counting down from the child.
	 */
	private void setTagDepth(final List<QemTag> tagList) {
		for(final QemTag tag : tagList) {
			if(tag == null) {
				continue;
			}

			int depth = 0;
			QemTag thisTag = tag;

			while((thisTag != null) && (thisTag.parentId > 0)) {
				depth++;
				thisTag = _tagList.get(thisTag.parentId);

				// Every ancestor is checked against the starting tag's type. A category under a
				// user tag, or the reverse, is logged once per mismatched ancestor.
				if((thisTag != null) && (tag.type != thisTag.type)) {
					logImportError("Incompatible tag '" + tag.name + "' is a child of tag '" + thisTag.name
								   + "', errors are likely.");
				}
			}

			tag.depth = depth;
			thisTag = tag;

			// assign depth in reverse, all the way back to top.
			while((thisTag != null) && (thisTag.parentId > 0)) {
				thisTag = _tagList.get(thisTag.parentId);

				if(thisTag != null) {
					depth--;
					thisTag.depth = depth;
				}
			}
		}
	}

	/**
	 * Each tag's own counts are added once to every ancestor. This relies on the depth-ascending
	 * order: when a tag is read, none of its descendants have rolled up into it yet. For example,
	 * with C at 2 expense, B at 1 and A at 0, the result is B 3 and A 3.
	 */
	private void setTagRollUpCounts(final List<QemTag> tagList) {
		for(final QemTag tag : tagList) {
			if(tag == null) {
				continue;
			}

			// The counts are captured before the walk, so adding to ancestors cannot feed back
			// into this tag.
			final int incomeCount = tag.numIncomeTransactions;
			final int expenseCount = tag.numExpenseTransactions;
			QemTag thisTag = tag;

			while((thisTag != null) && (thisTag.parentId > 0)) {
				thisTag = _tagList.get(thisTag.parentId);

				if(thisTag != null) {
					thisTag.numIncomeTransactions += incomeCount;
					thisTag.numExpenseTransactions += expenseCount;
				}
			}
		}
	}

	/**
	 * Returns whether the value in the column is null. Assumes ResultSet is
	 * pointing to a row.
	 *
	 * @param rs    The set to read from.
	 * @param field The field-name.
	 * @return True if the value is null.
	 * @throws SQLException When there is a problem reading from the database.
	 */
	private static boolean isNull(final ResultSet rs, final String field) throws SQLException {
		// The column is read only for the wasNull side effect. The string value is discarded.
		rs.getString(field);
		return rs.wasNull();
	}

	/**
	 * Returns whether a record was marked as deleted. Assumes ResultSet is
	 * pointing to a row.
	 *
	 * @param rs The set to read from.
	 * @return True if the record was marked for deletion.
	 * @throws SQLException When there is a problem reading from the database.
	 */
	private static boolean isDeleted(final ResultSet rs) throws SQLException {
		// A null deletion count reads as 0, so the row counts as live.
		return rs.getInt("ZDELETIONCOUNT") > 0;
	}

	/**
	 * Load the splits.
	 *
	 * @param conn         The database connection.
	 * @param baseCurrency The base currency.
	 * @param progressBar  Used to update progress.
	 * @param total        The total items to import.
	 * @param progressTrigger The progress bar trigger value.
	 * @throws SQLException When there is a problem reading from the database.
	 */
	private void loadSplits(final Connection conn, final CurrencyType baseCurrency, final ProgressWindow progressBar,
							final int total, final int progressTrigger) throws SQLException {
		final Statement stat = conn.createStatement();
		final ResultSet rs = stat.executeQuery("select * from ZCASHFLOWTRANSACTIONENTRY;");
		int progress = 0;
		int currentProgress = 0;

		try {
			while(rs.next()) {
				if(isDeleted(rs)) {
					continue;
				}

				final long parentId = rs.getLong("ZPARENT");
				final long key = rs.getLong("Z_PK");
				final QemSplit split = new QemSplit();
				split.parentTxnId = parentId;
				split.id = key;
				split.amount = rs.getDouble("ZAMOUNT");

				if(rs.wasNull()) {
					split.amount = 0;
				}

				split.parsedAmount = baseCurrency.getLongValue(split.amount);
				// getInt returns 0 for SQL null, so null is tested first through a string read.
				// The marker -1 means no category, and it sends the split to the default category
				// or the opening-balance path.
				split.categoryId = isNull(rs, "ZCATEGORYTAG") ? -1 : rs.getInt("ZCATEGORYTAG");

				split.note = rs.getString("ZNOTE");

				if(split.note == null) {
					split.note = "";
				}

				split.quickenId = rs.getLong("ZQUICKENID");
				split.sequenceNumber = rs.getInt("ZSEQUENCENUMBER");
				split.transferId = isNull(rs, "ZTRANSFER") ? -1 : rs.getLong("ZTRANSFER");

				// Splits are stored twice: _splits is keyed by ZQUICKENID and _splitMap by Z_PK.
				// Transfer lookups and findSplits go through _splits, and tag rows go through
				// _splitMap. If two splits share a quicken id, the later row replaces the earlier
				// one in _splits.
				_splits.put(split.quickenId, split);
				_splitMap.put(split.id, split);

				if(++progress >= progressTrigger) {
					currentProgress += progress;
					progressBar.progressUpdate(new ProgressData(null, false, total, currentProgress));
					progress = 0;
				}
			}
		} finally {
			rs.close();
		}

		// This needs _splitMap filled, so it must follow the split loop. The Statement is reused
		// after its result set was closed.
		loadTagsForSplits(stat);
	}

	/**
	 * Imports the tags associated with splits.
	 * @param stat The SQL statement
	 * @throws SQLException When there is a problem reading from the database.
	 */
	private void loadTagsForSplits(final Statement stat) throws SQLException {
		final ResultSet rs = stat.executeQuery("select * from Z_9USERTAGS;");

		try {
			while(rs.next()) {
				final Long splitId = rs.getLong("Z_9CASHFLOWTRANSACTIONENTRIES");
				final QemSplit split = _splitMap.get(splitId);
				final int tag = rs.getInt("Z_39USERTAGS1");
				// wasNull refers to the tag column. Rows with a null tag, or with an unknown split
				// id, are dropped.
				final Integer tagId = rs.wasNull() ? null : tag;

				if((split != null) && (tagId != null)) {
					split.tagList.add(tagId);
				}
			}
		} finally {
			rs.close();
		}
	}

	/**
	 * Converts the action labels out of db into a map of labels.
	 *
	 * @param conn the database connection.
	 * @throws SQLException When there is a problem reading from the database.
	 */
	private void loadActions(final Connection conn) throws SQLException {
		final Statement stat = conn.createStatement();
		final ResultSet rs = stat.executeQuery("select * from ZCASHFLOWACTION;");

		try {
			while(rs.next()) {
				if(isDeleted(rs)) {
					continue;
				}

				final int key = rs.getInt("Z_PK");
				String checkNum = rs.getString("ZNAME");

				if(checkNum == null) {
					checkNum = "";
				}

				_actionMap.put(key, checkNum);
			}
		} finally {
			rs.close();
		}
	}

	/**
	 * Returns a list of splits associated with a parent transaction.
	 *
	 * @param txnKey The parent transaction key.
	 * @return The list of splits, or an empty list.
	 */
	private List<QemSplit> findSplits(final long txnKey) {
		final List<QemSplit> result = new ArrayList<QemSplit>();

		for(final QemSplit split : _splits.values()) {
			if(split.parentTxnId == txnKey) {
				result.add(split);
			}
		}

		return result;
	}

	/**
	 * Writes an import error to standard error.
	 *
	 * @param errorMessage An error message.
	 */
	private static void logImportError(final String errorMessage) {
		System.err.println(errorMessage);
	}

	/**
	 * Creates an account for a database entry.
	 *
	 * @param name     The account name.
	 * @param currency The account currency.
	 * @return The account.
	 */
	private Account importAssetAccount(final String name, final CurrencyType currency) {
		final Account acct = Legacy.makeAccount(
				book, name, -1, AccountType.ASSET, currency, null, null, book.getRootAccount(), 0L);
		acct.syncItem();
		return acct;
	}

	/**
	 * Import data into a bank account.
	 *
	 * @param name     The account name.
	 * @param currency The currency.
	 * @return The account.
	 */
	private Account importBankAccount(final String name, final CurrencyType currency) {
		final Account acct = Legacy.makeAccount(
				book, name, -1, AccountType.BANK, currency, null, null, book.getRootAccount(), 0L);
		acct.syncItem();
		return acct;
	}

	/**
	 * Returns the currency for an account, or the base currency if unknown.
	 *
	 * @param accountName The account name being imported.
	 * @param currencyId  The currency identifier.
	 * @return The currency.
	 */
	private CurrencyType getAccountCurrency(final String accountName, final String currencyId) {
		// An unknown or null currency id falls back to the base currency, and the fallback is
		// logged.
		CurrencyType currency = book.getCurrencies().getCurrencyByIDString(currencyId);

		if(currency == null) {
			logImportError(
					"Unknown currency identifier " + currencyId + " for account " + accountName + ", switching to base currency.");
			currency = book.getCurrencies().getBaseType();
		}

		return currency;
	}

	/**
	 * Import a credit card account.
	 *
	 * @param name     The account name.
	 * @param currency The account currency.
	 * @return The account.
	 */
	private Account importCreditCardAccount(final String name, final CurrencyType currency) {
		final Account acct = Legacy.makeAccount(
				book, name, -1, AccountType.CREDIT_CARD, currency, null, null, book.getRootAccount(), 0L);
		acct.syncItem();
		return acct;
	}

	/**
	 * Import an investment account.
	 *
	 * @param name     The account name.
	 * @param currency The account currency.
	 * @return The account.
	 */
	private Account importInvestmentAccount(final String name, final CurrencyType currency) {
		final Account acct = Legacy.makeAccount(
				book, name, -1, AccountType.INVESTMENT, currency, null, null, book.getRootAccount(), 0L);
		acct.syncItem();
		return acct;
	}

	private Account importLiabilityAccount(final String name, final CurrencyType currency) {
		final Account acct = Legacy.makeAccount(
				book, name, -1, AccountType.LIABILITY, currency, null, null, book.getRootAccount(), 0L);
		acct.syncItem();
		return acct;
	}

	private Account importLoanAccount(final String name, final CurrencyType currency) {
		final Account acct = Legacy.makeAccount(
				book, name, -1, AccountType.LOAN, currency, null, null, book.getRootAccount(), 0L);
		acct.syncItem();
		return acct;
	}

	// STRUCTURAL CLASSES
	private static class ScheduleData {
		int startDate = -1;
		int ackDate = -1;
		int lastDate = -1;
		int[] daysOfWeek = null;
		int weeklyMod = -1;
		int[] daysOfMonth = null;
		int everyNDays = -1;
		boolean everyYear = false;
		int[] months = null;
		int weekStartOnDay = Calendar.SUNDAY;
		int dayInterval = 1; // which week in month
		int interval = 1; // every N years, months, weeks, etc.
	}

	private static class QemAccount {
		Account account;
		int earliestTxnDate;

		QemAccount(final Account acct, final int date) {
			account = acct;
			earliestTxnDate = date;
		}
	}

	private static class QemSplit {
		long id;
		long parentTxnId;
		String note;
		int categoryId;
		int sequenceNumber;
		long quickenId;
		double amount;
		/**
		 * The amount in the smallest currency unit. It holds the base currency until the
		 * transaction loop recomputes it with the account's currency.
		 */
		long parsedAmount;
		/**
		 * The other side's quicken id, or -1 when the row has none.
		 */
		long transferId;
		List<Integer> tagList = new ArrayList<Integer>();
	}

	private static class QemTag {
		int id;
		int parentId;
		/**
		 * Stays -1 until setTagDepth runs. The comparator depends on it.
		 */
		int depth = -1;
		int type;
		String name;
		String description;
		boolean isTaxRelated;
		int numIncomeTransactions = 0;
		int numExpenseTransactions = 0;
	}

	private static class CategoryComparator implements Comparator<QemTag> {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int compare(final QemTag lhs, final QemTag rhs) {
			// Ascending depth puts parents before children. Equal depths are ordered by name.
			if(lhs.depth < rhs.depth) {
				return -1;
			}

			if(lhs.depth > rhs.depth) {
				return 1;
			}

			return lhs.name.compareTo(rhs.name);
		}
	}
}
