/*
 * Swing action that edits one field across the transactions selected in a register, with the field
 * chosen by the batchType key given at construction. actionPerformed works out a shared starting
 * value among the selection and shows it in a modal OK/Cancel dialog through showField. On OK it
 * copies each affected parent twice with buildTransactionCopies, writes the new value into the
 * second copies, and records the old/new pairs with the book's undo manager. The live transactions
 * are not edited directly, because buildTransactionCopies swaps each list entry for its
 * counterpart in the second copy. Category and account changes also ask for confirmation in some
 * cases, depending on transaction status.
 */
package com.pelnovia.apps.md.view.gui.batch;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * The class that performs the "Batch Change..." action.
 *
 */
public class BatchChangeAction extends MDAction {
	// Class members

        public static final String CHANGE_PAYEE = "table_column_description";
        /**
         * Each constant serves both as the batchType value compared in actionPerformed and as the
         * resource key showField passes to getStr for the dialog label.
         */
        public static final String CHANGE_CATEGORY = "category";
    
        public static final String CHANGE_CHECKNUM = "table_column_checknum";
    
        public static final String CHANGE_MEMO = "memo";
        
        public static final String CHANGE_ACCOUNT = "account";

        public static final String CHANGE_TAGS = "table_column_tags";

	public static final String CHANGE_DATE = "table_column_date";

	// Private member variables
	private TxnRegister register;
	private String batchType;
	/**
	 * Source of the undo manager that receives every completed batch edit.
	 */
	private AccountBook book;

	/** 
	 * Creates a new instance of BatchChangeAction.
	 */
	public BatchChangeAction(PelnoviaGUI mdGUI, AccountBook book, TxnRegister register, String batchType) {
		// batchType doubles as the key the parent action uses for its own text.
		super(mdGUI, batchType);

		this.book = book;
		this.register = register;
		this.batchType = batchType;
	}

	private boolean confirmChangeClearedTxn() {
		String question = mdGUI.getStr("question");
		String msg = mdGUI.getStr("ask_save_cleared_txn");
		return mdGUI.askQuestion(question, msg);
	}

	/**
	 * Lays out the label in column 0 and the field in column 1 of one row, then blocks on a modal
	 * dialog; returns true only for OK.
	 */
	private boolean showField(JComponent field) {
		final JPanel p = new JPanel(new GridBagLayout());
		String msg = mdGUI.getStr("batch_msg");
		String fieldName = mdGUI.getStr(batchType);
		msg = StringUtils.replaceAll(msg, "{field}", fieldName);
		p.add(new JLabel(UiUtil.addLabelSuffix(mdGUI, msg)), GridC.getc(0, 0));
		p.add(field, GridC.getc(1, 0).wx(1f).fillx());
		p.add(Box.createHorizontalStrut(200), GridC.getc(1, 0));
		field.addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				final Component c = e.getComponent();
				if (c.isShowing() && (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
					Window toplevel = SwingUtilities.getWindowAncestor(c);
					toplevel.addWindowFocusListener(new WindowAdapter() {
						public void windowGainedFocus(WindowEvent e) {
							c.requestFocusInWindow();
							if (c instanceof JTextComponent) ((JTextComponent)c).selectAll();
						}
					});
				}
			}
		});
		// The register is the dialog's parent, so the dialog is placed relative to it.
		int result = JOptionPane.showConfirmDialog(register, p, mdGUI.getStr("batch_change"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"));
		return (result == JOptionPane.OK_OPTION);
	}

	/**
	 * Changes txns (or splits).
	 */
	public void actionPerformed(ActionEvent evt) {
		JTextField payeeField;
		JTextField memoField;
		JComboBox checkNumField;

		// The returned list must accept set, since buildTransactionCopies replaces its entries
		// with duplicates later.
		List<AbstractTxn> txns = register.getSelectedTxnList();
		// If no transactions selected
		if (txns == null || txns.size() < 1) {
			mdGUI.showErrorMessage(register, mdGUI.getStr("no_txns_selected"));
			return;
		}
		// Used only to pick the check-number suggestions, taken from the first selected
		// transaction's account.
		Account defaultAccount = txns.get(0).getAccount();

		if (batchType.equals(CHANGE_PAYEE)) {
			ParentTxn ptxn;
			String payee;
			List<PelnoviaSyncableItem> oldTxns;
			List<PelnoviaSyncableItem> newTxns;

			// Prefills the shared description, or an empty field if any differs; for example
			// "A","A","B" gives "".
			payee = txns.get(0).getDescription();
			for (int i=1; i<txns.size(); i++) {
				if (!txns.get(i).getDescription().equals(payee)) {
					payee = "";
					break;
				}
			}
			payeeField = new JTextField(payee, 20);
			if (!showField(payeeField)) return;
			payee = payeeField.getText();
			// Undo related
			oldTxns = new ArrayList<PelnoviaSyncableItem>();
			newTxns = new ArrayList<PelnoviaSyncableItem>();
			buildTransactionCopies(txns, oldTxns, newTxns);
			for (AbstractTxn txn : txns) {
				ptxn = txn.getParentTxn();
				// For a parent with one split, both the parent and its split get the payee,
				// keeping them in agreement; otherwise only the selected item changes.
				if (ptxn.getSplitCount() == 1) {
					ptxn.setDescription(payee);
					ptxn.getSplit(0).setDescription(payee);
				} else {
					txn.setDescription(payee);
				}
			}
			book.getUndoManager().modifyItems(oldTxns, newTxns);
		} else if (batchType.equals(CHANGE_DATE)) {
			// A single shared date is kept; any mismatch falls back to the current stripped date
			// int.
			int date = txns.get(0).getDateInt();
			for (int i=1; i<txns.size(); i++) {
				if (txns.get(i).getDateInt() != date) {
					date = DateUtil.getStrippedDateInt();
					break;
				}
			}
			// The field is given the computed date.
			JDateField dateField = new JDateField(mdGUI);
			dateField.setDateInt(date);
			if (!showField(dateField)) return;
			date = dateField.getDateInt();
			// Undo related
			List<PelnoviaSyncableItem> oldTxns = new ArrayList<PelnoviaSyncableItem>();
			List<PelnoviaSyncableItem> newTxns = new ArrayList<PelnoviaSyncableItem>();
			buildTransactionCopies(txns, oldTxns, newTxns);
			for (AbstractTxn txn : txns) {
				// The date is always set on the parent copy, so selecting a split changes its
				// whole transaction.
				txn.getParentTxn().setDateInt(date);
			}
			book.getUndoManager().modifyItems(oldTxns, newTxns);
		} else if (batchType.equals(CHANGE_MEMO)) {
			String memo = null;
			AbstractTxn txn;
			ParentTxn ptxn;
			for (int i=0; i<txns.size(); i++) {
				txn = txns.get(i);
				// Only parents take part in the memo, both when finding the shared value and when
				// writing it; memo stays null if no parent is selected.
				if (!(txn instanceof ParentTxn)) continue;
				ptxn = (ParentTxn)txn;
				if (memo == null) {
					memo = ptxn.getMemo();
				} else {
					if (!ptxn.getMemo().equals(memo)) {
						memo = "";
						break;
					}
				}
			}
			memoField = new JTextField(memo, 20);
			if (!showField(memoField)) return;
			memo = memoField.getText();
			// Undo related
			List<PelnoviaSyncableItem> oldTxns = new ArrayList<PelnoviaSyncableItem>();
			List<PelnoviaSyncableItem> newTxns = new ArrayList<PelnoviaSyncableItem>();
			buildTransactionCopies(txns, oldTxns, newTxns);
			for (AbstractTxn txn2 : txns) {
				if (txn2 instanceof ParentTxn) {
					((ParentTxn)txn2).setMemo(memo);
				}
			}
			book.getUndoManager().modifyItems(oldTxns, newTxns);
		} else if (batchType.equals(CHANGE_CHECKNUM)) {
			String checknum = null;
			AbstractTxn txn;
			ParentTxn ptxn;
			// Same scheme as the memo: a shared check number from parents only, or "" on the first
			// mismatch.
			for (int i=0; i<txns.size(); i++) {
				txn = txns.get(i);
				if (!(txn instanceof ParentTxn)) continue;
				ptxn = (ParentTxn)txn;
				if (checknum == null) {
					checknum = ptxn.getCheckNumber();
				} else {
					if (!ptxn.getCheckNumber().equals(checknum)) {
						checknum = "";
						break;
					}
				}
			}
			List<String> checkNumTags = mdGUI.getResources().getCheckNumberList(defaultAccount);
			checkNumField = new JComboBox(checkNumTags.toArray(new String[checkNumTags.size()]));
			// Editable, so any number can be typed beyond the suggested list.
			checkNumField.setEditable(true);
			if (checknum != null) checkNumField.setSelectedItem(checknum);
			if (!showField(checkNumField)) return;
			checknum = String.valueOf(checkNumField.getSelectedItem());
			// Undo related
			List<PelnoviaSyncableItem> oldTxns = new ArrayList<PelnoviaSyncableItem>();
			List<PelnoviaSyncableItem> newTxns = new ArrayList<PelnoviaSyncableItem>();
			buildTransactionCopies(txns, oldTxns, newTxns);
			for (AbstractTxn txn2 : txns) {
				if (txn2 instanceof ParentTxn) {
					((ParentTxn)txn2).setCheckNumber(checknum);
				}
			}
			book.getUndoManager().modifyItems(oldTxns, newTxns);
		} else if (batchType.equals(CHANGE_CATEGORY)) {
			boolean hasClearedTxns = false;
			AccountSelector acctChoice;
			// The selector starts on the account of the first selected transaction's first other
			// side.
			Account cat = txns.get(0).getOtherTxn(0).getAccount();
			acctChoice = new AccountSelector(mdGUI, cat.getBook(), new AcctFilter() {
						public String format(Account acct) {
							return acct.getIndentedName();
						}
						public boolean matches(Account acct) {
							if(acct==null)
								return false; //a null account is unacceptable
							if(acct.getAccountOrParentIsInactive())
								return false; //all inactive accounts are unacceptable
							switch (acct.getAccountType()) {
								case BANK:
								case INVESTMENT:
								case CREDIT_CARD:
								case ASSET:
								case LIABILITY:
								case LOAN:
								case EXPENSE:
								case INCOME:
									return true;
							}
							return false;
						}
					}, cat);
			// Typeable lets the user enter a category by name as well as by picking it.
			acctChoice.setTypeable(true);
			if (!showField(acctChoice)) return;
			cat = acctChoice.getSelectedAccount();
			InvestFields fields = new InvestFields();
			// Scan stops at the first hit: any bank-type transaction whose status isn't 40 and
			// with an other side not already in the new category triggers the confirmation.
			for (int i = 0; !hasClearedTxns && i<txns.size(); i++) {
				AbstractTxn txn = txns.get(i);
				fields.setFieldStatus(txn);
				if (fields.txnType == InvestTxnType.BANK) {
					for (int m = 0; !hasClearedTxns && m<txn.getOtherTxnCount(); ++m) {
						if ((txn.getOtherTxn(m).getAccount() != cat) && (txn.getStatus() != 40)) {
							hasClearedTxns = true;
						}
					}
				}
			}
			if (hasClearedTxns && !this.confirmChangeClearedTxn()) {
				return;
			}
			// Undo related
			List<PelnoviaSyncableItem> oldTxns = new ArrayList<PelnoviaSyncableItem>();
			List<PelnoviaSyncableItem> newTxns = new ArrayList<PelnoviaSyncableItem>();
			buildTransactionCopies(txns, oldTxns, newTxns);
			// Modify txns
			for (AbstractTxn txn : txns) {
				fields.setFieldStatus(txn);
				if (fields.txnType == InvestTxnType.BANK) {
					for (int i=0; i<txn.getOtherTxnCount(); i++) {
						Account oldCat = txn.getOtherTxn(i).getAccount();
						// Each other side is moved, and if its currency differs from the new
						// category's, the amounts are recomputed at the transaction's date.
						txn.getOtherTxn(i).setAccount(cat);
						// Convert txn amount to new cat currency (if different).. So if
						// user moves a transaction from a USD expense cat to a CAD
						// expense cat, the system should automatically convert to
						// the proper amount.
						if (!oldCat.getCurrencyType().equals(cat.getCurrencyType())) {
							// Only handling the case of a single other txn... This is
							// handling the typical case: Income/Expense to Bank with a
							// difference in currency.
							AbstractTxn otherTxn = txn.getOtherTxn(i);
							// Here the split's amount is rebuilt from the negated parent amount,
							// converted from the transaction account's currency into the
							// category's currency, with the parent amount left as is.
							if (otherTxn instanceof SplitTxn) {
								SplitTxn split = (SplitTxn)otherTxn;
								long newAmt = CurrencyUtil.convertValue(-split.getParentAmount(),
										txn.getAccount().getCurrencyType(),
										cat.getCurrencyType(), txn.getDateInt());
								split.setAmount(newAmt, -split.getParentAmount());
							} else {
								// Multi-split transaction: This is the case where you have
								// a bank txn with multiple other txns. Each of the other
								// txns are in a different currency so we must update all
								// other split amounts since the bank part is fixed and
								// cannot easily be converted.
								ParentTxn parentTxn = txn.getParentTxn();
								// When the other side isn't a SplitTxn, every split of the parent
								// keeps its own value and gets a parent amount converted from its
								// account's currency into the parent account's currency.
								for (int j = 0; j < parentTxn.getSplitCount(); j++) {
									SplitTxn split = parentTxn.getSplit(j);
									long newAmt = CurrencyUtil.convertValue(split.getValue(),
											split.getAccount().getCurrencyType(),
											parentTxn.getAccount().getCurrencyType(), txn.getDateInt());
									split.setAmount(split.getValue(), newAmt);
								}
							}
						}
					}
				} else if ((txn.getAccount().getAccountType() == Account.AccountType.INVESTMENT) &&
						(txn instanceof ParentTxn) &&
						fields.hasCategory) {
					// Investment parents keep their category inside InvestFields, so it is
					// rewritten through storeFields, and only when it actually differs.
					if (fields.category != cat) {
						fields.category = cat;
						fields.storeFields((ParentTxn)txn);
					}
				}
			}
			book.getUndoManager().modifyItems(oldTxns, newTxns);
		} else if (batchType.equals(CHANGE_ACCOUNT)) {
			Account acct = txns.get(0).getAccount();
			CurrencyType origCurr = acct.getCurrencyType();
			// The filter limits choices to active accounts of the listed types in the first
			// transaction's currency, so a move never crosses currencies.
			AccountSelector acctChoice = new AccountSelector(mdGUI, acct.getBook(), new CurrAcctSearch(origCurr), acct);
			acctChoice.setSelectedAccount(acct);
			acctChoice.setTypeable(false);
			if (!showField(acctChoice)) return;
			acct = acctChoice.getSelectedAccount();
			boolean hasClearedTxns = false;
			InvestFields fields = new InvestFields();
			for (AbstractTxn txn : txns) {
				// Transactions whose account currency isn't the same object as origCurr are
				// skipped, both here and when editing below.
				if (txn.getAccount().getCurrencyType() != origCurr) continue;
				fields.setFieldStatus(txn);
				// The confirmation is only needed for a bank-type transaction that would actually
				// move and whose status isn't 40.
				if (fields.txnType == InvestTxnType.BANK && txn.getAccount() != acct && txn.getStatus() != 40) {
					hasClearedTxns = true;
					break;
				}
			}
			if (hasClearedTxns && !confirmChangeClearedTxn()) {
				return;
			}
			
			// Undo related
			List<PelnoviaSyncableItem> oldTxns = new ArrayList<PelnoviaSyncableItem>();
			List<PelnoviaSyncableItem> newTxns = new ArrayList<PelnoviaSyncableItem>();
			buildTransactionCopies(txns, oldTxns, newTxns);
			
			// Modify txns
			for (AbstractTxn txn : txns) {
				if (txn.getAccount().getCurrencyType() != origCurr) continue;
				fields.setFieldStatus(txn);
				// Non-bank investment entries are left in place, and only bank-type items get the
				// new account.
				if (fields.txnType != InvestTxnType.BANK) continue;
				txn.setAccount(acct);
			}
			
			book.getUndoManager().modifyItems(oldTxns, newTxns);
		} else if (batchType.equals(CHANGE_TAGS)) {
			List<String> tags = null;
			boolean allSplitsHaveSameTags = true;
			// Takes the first split's tags, then requires every later split of each selected
			// parent to contain all of them; for example [a,b] then [a,b,c] still matches, but a
			// later [a] resets tags to null.
			for (int ii = 0; ii < txns.size() && allSplitsHaveSameTags; ii++) {
				AbstractTxn txn = txns.get(ii);
				if (txn instanceof ParentTxn) {
					ParentTxn ptxn = (ParentTxn) txn;
					for (int split = 0; split<ptxn.getSplitCount(); split++) {
						SplitTxn splitTxn = ptxn.getSplit(split);
						if (tags == null) {
							tags = splitTxn.getKeywords();
						} else {
							if (!splitHasSameTags(splitTxn, tags)) {
								tags = null;
								allSplitsHaveSameTags = false;
								break;
							}
						}
					}
				}
			}
			TxnTagsField tagField = new TxnTagsField(mdGUI, mdGUI.getCurrentBook());
			// null leaves the field empty when the splits disagree.
			tagField.setSelectedTags(tags == null ? null : tags.toArray(new String[tags.size()]));
			if (!showField(tagField)) return;
			// The dialog result replaces tags entirely, so it no longer holds the prefill.
			tags = new ArrayList<String>();
			for (String tag : tagField.getSelectedTags()) {
				tags.add(tag);
			}
			// Undo related
			List<PelnoviaSyncableItem> oldTxns = new ArrayList<PelnoviaSyncableItem>();
			List<PelnoviaSyncableItem> newTxns = new ArrayList<PelnoviaSyncableItem>();
			buildTransactionCopies(txns, oldTxns, newTxns);
			for (AbstractTxn txn : txns) {
				// Only parents are handled, and every one of their splits gets the same chosen
				// tags, replacing any it had.
				if (!(txn instanceof ParentTxn)) continue;
				ParentTxn ptxn = (ParentTxn)txn;
				for (int split = 0; split < ptxn.getSplitCount(); split++) {
					ptxn.getSplit(split).setKeywords(tags);
				}
			}
			book.getUndoManager().modifyItems(oldTxns, newTxns);
		}
	}

	/**
	 * Builds one old and one new duplicate of each selected item's parent, so index i of both
	 * lists matches txns; two items from the same parent yield two separate pairs. This must run
	 * before any edit, or the edits would hit the live transactions instead of the new copies.
	 */
	private static void buildTransactionCopies(List<AbstractTxn> txns, List<PelnoviaSyncableItem> oldTxns, List<PelnoviaSyncableItem> newTxns) {
		for (int index = 0 ; index < txns.size(); index++) {
			oldTxns.add(txns.get(index).getParentTxn().duplicate());
			newTxns.add(txns.get(index).getParentTxn().duplicate());
			// Replaces the selection with its counterpart inside the new copy, so all later
			// setters change the copy.
			txns.set(index, TxnUtil.getCorrespondingDuplicate((ParentTxn) newTxns.get(index), txns.get(index)));
		}
	}

	// Returns true if the split has ALL the tags specified by the parameter
	private boolean splitHasSameTags(SplitTxn splitTxn, List<String> tags) {
		// Extra keywords on the split are ignored, and order doesn't matter, so this is a subset
		// test rather than equality.
		List<String> keywords = splitTxn.getKeywords();
		for (String tag : tags) {
			if (!keywords.contains(tag)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same acceptance rules as the category filter, plus a requirement that the account's currency
	 * is the very same CurrencyType object.
	 */
	private static class CurrAcctSearch implements AcctFilter {
		private CurrencyType curr;	
		CurrAcctSearch(CurrencyType curr) {
			this.curr = curr;
		}
		public String format(Account acct) {
			return acct.getIndentedName();
		}
		public boolean matches(Account acct) {
			if (acct==null)
				return false; //a null account is unacceptable
			if (acct.getAccountOrParentIsInactive())
				return false; //all inactive accounts are unacceptable
			switch (acct.getAccountType()) {
				case BANK:
				case INVESTMENT:
				case CREDIT_CARD:
				case ASSET:
				case LIABILITY:
				case LOAN:
				case EXPENSE:
				case INCOME:
					return acct.getCurrencyType() == curr;
			}
			return false;
		}
	};

}
