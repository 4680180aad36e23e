/*
 * Applies one field change (payee, memo, check number, category, account or tags) to every
 * transaction selected in a register as a single undoable edit. actionPerformed branches on
 * batchType, seeds an input field with the value the selections share (blank when they differ) and
 * shows it through showField, returning on cancel. buildTransactionCopies then duplicates each
 * parent transaction twice and points the txns entries at the matching parts of the second copy,
 * so the edits land on copies. The undo manager receives the before and after lists. Category and
 * account changes ask first when a non-unreconciled bank transaction would move.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.awt.GridC;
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
 * The batch action that modifies a field of all selected transactions.
 */
public class BatchTxnChange
		extends MDAction {
	/**
	 * Each constant is both the batch type compared in actionPerformed and the key for the field's
	 * localized name shown in the dialog.
	 */
	public static final String CHANGE_PAYEE = "table_column_description";
	public static final String CHANGE_CATEGORY = "category";
	public static final String CHANGE_CHECKNUM = "table_column_checknum";
	public static final String CHANGE_MEMO = "memo";
	public static final String CHANGE_ACCOUNT = "account";
	public static final String CHANGE_TAGS = "table_column_tags";
	private TxnRegister register;
	private String batchType;

	public BatchTxnChange(PelnoviaGUI mdGUI, TxnRegister register, String batchType) {
		super(mdGUI, batchType);
		this.register = register;
		this.batchType = batchType;
	}

	/**
	 * Returns true only if the user agrees to change transactions whose status is not
	 * unreconciled.
	 */
	private boolean confirmChangeClearedTxn() {
		return mdGUI.askQuestion(mdGUI.getStr("question"), mdGUI.getStr("ask_save_cleared_txn"));
	}

	/**
	 * Puts the message, with "{field}" replaced by the field's localized name, to the left of the
	 * field. A 200-pixel strut in the same cell keeps the field wide. Returns true only when OK is
	 * pressed.
	 */
	private boolean showField(JComponent field) {
		JPanel p = new JPanel(new GridBagLayout());
		String msg = mdGUI.getStr("batch_msg");
		String fieldName = mdGUI.getStr(batchType);
		msg = StringUtils.replaceAll(msg, "{field}", fieldName);
		p.add(new JLabel(UiUtil.addLabelSuffix(mdGUI, msg)), GridC.getc(0, 0));
		p.add(field, GridC.getc(1, 0).wx(1).fillx());
		p.add(Box.createHorizontalStrut(200), GridC.getc(1, 0));
		// Once the field is showing, a focus listener on its window refocuses the field and
		// selects its text each time the window gains focus, so typing replaces the prefilled
		// value.
		field.addHierarchyListener(new HierarchyListener() {
			@Override
			public void hierarchyChanged(final HierarchyEvent e) {
				final Component c = e.getComponent();

				//  We're interested in seeing when the field becomes showing
				if (c.isShowing() && ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)) {
					//  Now, get the toplevel window for the component
					Window toplevel = SwingUtilities.getWindowAncestor(c);

					//  And add a focuse listener to it so we can know when the window
					//  becomes active again...
					toplevel.addWindowFocusListener(new WindowAdapter() {
						public void windowGainedFocus(WindowEvent e) {
							//  Focus the field and select its text
							c.requestFocusInWindow();
							if (c instanceof JTextComponent) {
								((JTextComponent) c).selectAll();
							}
						}
					});
				}
			}
		});

		int result = JOptionPane.showConfirmDialog(
				register,
				p,
				mdGUI.getStr("batch_change"),
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"));
		return (result == JOptionPane.OK_OPTION);
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		AbstractTxn[] txns = register.getSelectedTxns();
		// Every branch below reads txns[0], so a null or empty selection is rejected here.
		if (txns == null || txns.length < 1) {
			mdGUI.showErrorMessage(register, mdGUI.getStr("no_txns_selected"));
			return; // nothing selected
		}

		// Prefills with the common description, or "" if any differ; e.g. "Rent", "Rent", "Gas"
		// gives "".
		if (batchType.equals(CHANGE_PAYEE)) {
			String payee = txns[0].getDescription();
			for (int i = 1; i < txns.length; i++) {
				if (!txns[i].getDescription().equals(payee)) {
					payee = "";
					break;
				}
			}
			JTextField payeeField = new JTextField(payee, 20);
			if (!showField(payeeField)) {
				return;
			}
			payee = payeeField.getText();
			// Copies are made only after OK, so cancelling builds nothing. After the call, txns[i]
			// refers into newTxns, so the edits below change the copies, not the stored
			// transactions.
			ParentTxn[] oldTxns = new ParentTxn[txns.length];
			ParentTxn[] newTxns = new ParentTxn[txns.length];
			buildTransactionCopies(txns, oldTxns, newTxns);
			for (int i = 0; i < txns.length; i++) {
				ParentTxn ptxn = txns[i].getParentTxn();
				// modifying the parent's description when there's exactly one split
				if (txns[i].getParentTxn().getSplitCount() == 1) {
					ptxn.setDescription(payee);
					ptxn.getSplit(0).setDescription(payee);
				} else {
					// DO NOT MODIFY ptxn HERE
					txns[i].setDescription(payee);
				}
			}
			mdGUI.getUndoManager().modifyItems(java.util.Arrays.asList(oldTxns), java.util.Arrays.asList(newTxns));
			return;
		}
		if (batchType.equals(CHANGE_MEMO)) {
			// Only parent transactions count here and in the update loop, so selected splits keep
			// their memo. If no parent is selected, memo stays null and the field starts empty.
			String memo = null;
			for (int i = 0; i < txns.length; i++) {
				AbstractTxn txn = txns[i];
				if (txn instanceof ParentTxn) {
					ParentTxn ptxn = (ParentTxn) txn;
					if (memo == null) {
						memo = ptxn.getMemo();
					} else if (!ptxn.getMemo().equals(memo)) {
						memo = "";
						break;
					}
				}
			}
			JTextField memoField = new JTextField(memo, 20);
			if (!showField(memoField)) {
				return;
			}
			memo = memoField.getText();
			ParentTxn[] oldTxns = new ParentTxn[txns.length];
			ParentTxn[] newTxns = new ParentTxn[txns.length];
			buildTransactionCopies(txns, oldTxns, newTxns);
			for (int i = 0; i < txns.length; i++) {
				AbstractTxn txn = txns[i];
				if (txn instanceof ParentTxn) {
					((ParentTxn) txn).setMemo(memo);
				}
			}
			mdGUI.getUndoManager().modifyItems(java.util.Arrays.asList(oldTxns), java.util.Arrays.asList(newTxns));
			return;
		}
		if (batchType.equals(CHANGE_CHECKNUM)) {
			String checknum = null;
			for (int i = 0; i < txns.length; i++) {
				AbstractTxn txn = txns[i];
				if (txn instanceof ParentTxn) {
					ParentTxn ptxn = (ParentTxn) txn;
					if (checknum == null) {
						checknum = ptxn.getCheckNumber();
					} else if (!ptxn.getCheckNumber().equals(checknum)) {
						checknum = "";
						break;
					}
				}
			}
			// get the list of check numbers for num field
			Account root = txns[0].getAccount().getRootAccount();
			// The drop-down offers the root account's check number list, built with the localized
			// default list.
			String[] checkNumTags = root.getCheckNumTags(mdGUI.getStr("deflt_chknum_list"));
			JComboBox checkNumField = new JComboBox(checkNumTags);
			checkNumField.setEditable(true);
			// checknum is null only when no parent transaction was selected; then the combo box
			// keeps its own initial selection.
			if (checknum != null) {
				checkNumField.setSelectedItem(checknum);
			}
			if (!showField(checkNumField)) {
				return;
			}
			// The combo box is editable, so the item may be typed text that is not in the list.
			checknum = String.valueOf(checkNumField.getSelectedItem());
			ParentTxn[] oldTxns = new ParentTxn[txns.length];
			ParentTxn[] newTxns = new ParentTxn[txns.length];
			buildTransactionCopies(txns, oldTxns, newTxns);
			for (int i = 0; i < txns.length; i++) {
				if (txns[i] instanceof ParentTxn) {
					((ParentTxn) txns[i]).setCheckNumber(checknum);
				}
			}
			mdGUI.getUndoManager().modifyItems(java.util.Arrays.asList(oldTxns), java.util.Arrays.asList(newTxns));
			return;
		}
		if (batchType.equals(CHANGE_CATEGORY)) {
			// Prefills with the account on the other side of the first selected transaction.
			Account cat = txns[0].getOtherTxn(0).getAccount();
			Account root = txns[0].getAccount().getRootAccount();
			AccountSelector acctChoice = new AccountSelector(mdGUI, root,
					new AcctFilter() {
						@Override
						public String format(Account acct) {
							return acct.getIndentedName();
						}

						@Override
						public boolean matches(Account acct) {
							// Only the listed account types can be chosen; any other type is
							// filtered out.
							if (acct == null) {
								return false;
							}
							switch (acct.getAccountType()) {
								case INCOME:
								case EXPENSE:
								case ASSET:
								case LIABILITY:
								case LOAN:
								case BANK:
								case CREDIT_CARD:
								case INVESTMENT:
									return true;
							}
							return false;
						}
					}, cat);
			acctChoice.setTypeable(true);
			if (!showField(acctChoice)) {
				return;
			}
			cat = acctChoice.getSelectedAccount();
			boolean hasClearedTxns = false;
			InvestFields fields = new InvestFields();
			// Asks for confirmation if any bank-type transaction that is not unreconciled has
			// another side outside the new category; both loops stop at the first such case.
			for (int i = 0; !hasClearedTxns && i < txns.length; i++) {
				AbstractTxn txn = txns[i];
				fields.setFieldStatus(txn);
				if (fields.txnType.equals(InvestTxnType.BANK)) {
					for (int splitIdx = 0; !hasClearedTxns && splitIdx < txn.getOtherTxnCount(); splitIdx++) {
						if (txn.getOtherTxn(splitIdx).getAccount() != cat && txn.getStatus() != AbstractTxn.STATUS_UNRECONCILED) {
							hasClearedTxns = true;
						}
					}
				}
			}
			if (hasClearedTxns && !confirmChangeClearedTxn()) {
				return;
			}
			ParentTxn[] oldTxns = new ParentTxn[txns.length];
			ParentTxn[] newTxns = new ParentTxn[txns.length];
			buildTransactionCopies(txns, oldTxns, newTxns);
			for (int i = 0; i < txns.length; i++) {
				AbstractTxn txn = txns[i];
				// Read before the loop below moves every other side, because the currency check
				// further down compares against the old category.
				Account firstOldCat = txn.getOtherTxnCount() > 0 ? txn.getOtherTxn(0).getAccount() : null;
				if (txn.getAccount().getAccountType() != Account.AccountType.INVESTMENT) {
					for (int j = 0; j < txn.getOtherTxnCount(); j++) {
						// modifying the other account
						AbstractTxn splitTxn = txn.getOtherTxn(j);
						splitTxn.setAccount(cat);
					}
				}

				fields.setFieldStatus(txn);
				// Investment parents change their category through InvestFields, and are written
				// back only when they have a category that differs from the new one.
				if (txn.getAccount().getAccountType() == Account.AccountType.INVESTMENT
						&& txn instanceof ParentTxn) {
					if (fields.hasCategory && fields.category != cat) {
						fields.category = cat;
						fields.storeFields((ParentTxn) txn);
					}
				} else {
					if (fields.txnType == InvestTxnType.BANK) {
						// Only the first other side (sIdx < 1) is reassigned and checked for a
						// currency change against firstOldCat.
						for (int sIdx = 0; sIdx < 1 && sIdx < txn.getOtherTxnCount(); sIdx++) {
							Account oldCat = firstOldCat;
							txn.getOtherTxn(sIdx).setAccount(cat);
							// if currency types have changed, we need to
							// change the other split
							if (!oldCat.getCurrencyType().equals(cat.getCurrencyType())) {
								AbstractTxn otherTxn = txn.getOtherTxn(sIdx);
								// When the other side is a split, its amount is rebuilt from the
								// negated parent amount, converted from the register account's
								// currency into the new category's currency as of the transaction
								// date.
								if (otherTxn instanceof SplitTxn) {
									SplitTxn split = (SplitTxn) otherTxn;
									split.setAmount(CurrencyUtil.convertValue(
											-split.getParentAmount(),
											txn.getAccount().getCurrencyType(),
											cat.getCurrencyType(),
											txn.getDateInt()
									), -split.getParentAmount());
								}
								else {
									// Otherwise the selected part is itself a split, so every
									// split of its parent gets its value converted from the split
									// account's currency into the parent account's currency.
									ParentTxn parentTxn = txn.getParentTxn();
									for (int si = 0; si < parentTxn.getSplitCount(); si++) {
										SplitTxn split = parentTxn.getSplit(si);
										split.setAmount(
												split.getValue(),
												CurrencyUtil.convertValue(split.getValue(),
														split.getAccount().getCurrencyType(),
														parentTxn.getAccount().getCurrencyType(),
														txn.getDateInt())
										);
									}
								}
							}
						}
					}
				}
			}
			mdGUI.getUndoManager().modifyItems(java.util.Arrays.asList(oldTxns), java.util.Arrays.asList(newTxns));
			return;
		}

		if (batchType.equals(CHANGE_ACCOUNT)) {
			Account acct = txns[0].getAccount();
			CurrencyType origCurr = acct.getCurrencyType();
			Account root = txns[0].getAccount().getRootAccount();
			// CurrAcctSearch offers only accounts in the first selection's currency, and the
			// selector is not typeable, so the choice must come from that list.
			AccountSelector acctChoice = new AccountSelector(mdGUI, root,
					new CurrAcctSearch(origCurr), acct);
			acctChoice.setSelectedAccount(acct);
			acctChoice.setTypeable(false);
			if (!showField(acctChoice)) {
				return;
			}
			acct = acctChoice.getSelectedAccount();
			boolean hasClearedTxns = false;
			InvestFields fields = new InvestFields();
			for (AbstractTxn txn : txns) {
				// Selections in another currency are skipped in both the check and the move, since
				// the target was offered only in origCurr.
				if (txn.getAccount().getCurrencyType() != origCurr) {
					continue;
				}
				fields.setFieldStatus(txn);
				if (fields.txnType == InvestTxnType.BANK) {
					if (txn.getAccount() != acct && txn.getStatus() != AbstractTxn.STATUS_UNRECONCILED) {
						hasClearedTxns = true;
						break;
					}
				}
			}
			if (hasClearedTxns && !confirmChangeClearedTxn()) {
				return;
			}
			ParentTxn[] oldTxns = new ParentTxn[txns.length];
			ParentTxn[] newTxns = new ParentTxn[txns.length];
			buildTransactionCopies(txns, oldTxns, newTxns);
			for (AbstractTxn txn : txns) {
				if (txn.getAccount().getCurrencyType() != origCurr) {
					continue;
				}
				fields.setFieldStatus(txn);
				if (fields.txnType == InvestTxnType.BANK) {
					// Only bank-type transactions are moved; the selected part is reassigned, and
					// its other side stays where it was.
					txn.setAccount(acct);
				}
			}
			mdGUI.getUndoManager().modifyItems(java.util.Arrays.asList(oldTxns), java.util.Arrays.asList(newTxns));
			return;
		}

		if (batchType.equals(CHANGE_TAGS)) {
			List<String> tags = null;
			// Prefills only if every split of every selected parent carries the first split's
			// tags. The test is one-way: first [a] then [a, b] still matches, but first [a, b]
			// then [a] clears the prefill.
			boolean allSplitsHaveSameTags = true;
			for (int ii = 0; ii < txns.length && allSplitsHaveSameTags; ii++) {
				AbstractTxn txn = txns[ii];
				if (txn instanceof ParentTxn) {
					ParentTxn ptxn = (ParentTxn) txn;
					for (int split = 0; split < ptxn.getSplitCount(); split++) {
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
			tagField.setSelectedTags(tags == null ? new String[0] : tags.toArray(new String[tags.size()]));
			if (!showField(tagField)) {
				return;
			}
			// The chosen tags replace the tags on every split of each selected parent; splits
			// selected on their own are not changed.
			tags = new ArrayList<String>();
			for (String tag : tagField.getSelectedTags()) {
				tags.add(tag);
			}
			ParentTxn[] oldTxns = new ParentTxn[txns.length];
			ParentTxn[] newTxns = new ParentTxn[txns.length];
			buildTransactionCopies(txns, oldTxns, newTxns);
			for (AbstractTxn txn : txns) {
				if (txn instanceof ParentTxn) {
					ParentTxn ptxn = (ParentTxn) txn;
					for (int split = 0; split < ptxn.getSplitCount(); split++) {
						ptxn.getSplit(split).setKeywords(tags);
					}
				}
			}
			mdGUI.getUndoManager().modifyItems(java.util.Arrays.asList(oldTxns), java.util.Arrays.asList(newTxns));
			return;
		}
	}

	/**
	 * When we batch modify a grouping of transactions, we need to create copies of the originals and of the versions to be modified.
	 *
	 * @param txns    array of transactions that will be modified
	 * @param oldTxns copy of each transaction (before it's modified) - modified by this method
	 * @param newTxns copy of each transaction (after it's modified) - modified by this method
	 */
	private static void buildTransactionCopies(AbstractTxn[] txns, ParentTxn[] oldTxns, ParentTxn[] newTxns) {
		// Each parent is duplicated twice: one copy is the undo snapshot and one is edited. The
		// caller's txns entry is replaced by its counterpart in the edited copy.
		for (int index = 0; index < txns.length; index++) {
			oldTxns[index] = txns[index].getParentTxn().duplicate();
			newTxns[index] = txns[index].getParentTxn().duplicate();
			txns[index] = TxnUtil.getCorrespondingDuplicate(newTxns[index], txns[index]);
		}
	}

	/**
	 * True when every entry of tags is among the split's keywords; order and extra keywords are
	 * ignored.
	 */
	private boolean splitHasSameTags(SplitTxn splitTxn, List<String> tags) {
		List<String> keywords = splitTxn.getKeywords();
		for (String tag : tags) {
			if (!keywords.contains(tag)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Offers the same account types as the category filter, limited to those whose currency is the
	 * very object given, compared with ==.
	 */
	private class CurrAcctSearch
			implements AcctFilter {
		private CurrencyType curr;

		CurrAcctSearch(CurrencyType curr) {
			this.curr = curr;
		}

		@Override
		public String format(Account acct) {
			return acct.getIndentedName();
		}

		@Override
		public boolean matches(Account acct) {
			if (acct == null) return false;
			switch (acct.getAccountType()) {
				case INCOME:
				case EXPENSE:
				case ASSET:
				case LIABILITY:
				case LOAN:
				case BANK:
				case CREDIT_CARD:
				case INVESTMENT:
					return (acct.getCurrencyType() == curr);
			}
			return false;
		}
	}
}
