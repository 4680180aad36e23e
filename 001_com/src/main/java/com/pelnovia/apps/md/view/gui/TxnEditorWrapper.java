/*
 * Holds one editor for parent transactions and one for split transactions, and displays whichever
 * matches the last transaction given to setCurrentTransaction. currentTxnType, which is null,
 * PARENT_TXN_CARD or SPLIT_TXN_CARD, records that choice. Field setters, save, focus and change
 * checks go to the matching editor through getCurrentEditor, which falls back to the parent editor
 * before any transaction is set. goingAway asks whether to save pending changes before letting the
 * active editor close.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.pelnovia.awt.ShadowBorder;

import java.awt.BorderLayout;

import javax.swing.JPanel;

@Deprecated()
public class TxnEditorWrapper extends JPanel {
	private PelnoviaGUI mdGUI;
	private SplitTxnEditor splitTxnEditor;
	private TxnEditor parentTxnEditor;
	/**
	 * Used only by the parent editor's save.
	 */
	private boolean applyVAT = false;

	private static final String PARENT_TXN_CARD = "p";
	private static final String SPLIT_TXN_CARD = "s";

	/**
	 * Only ever assigned null or one of the two constants, so the identity comparisons in
	 * setCurrentTransaction agree with equals.
	 */
	private String currentTxnType = null;

	public TxnEditorWrapper(PelnoviaGUI mdGUI, AccountBook book) {
		this.mdGUI = mdGUI;
		splitTxnEditor = new SplitTxnEditor(mdGUI, book);
		parentTxnEditor = new TxnEditor(mdGUI, book);

		setLayout(new BorderLayout());
		// The parent editor is shown from the start, even though no type is recorded yet.
		add(parentTxnEditor, BorderLayout.CENTER);

		setUseRaisedBorder(false);
	}

	public void setUseRaisedBorder(boolean raisedBorder) {
		if (raisedBorder) {
			setOpaque(false);
			setBorder(new ShadowBorder());
		} else {
			setOpaque(true);
			setBorder(null);
		}
	}

	public void setApplyVAT(boolean applyIt) {
		applyVAT = applyIt;
	}

	public void setOnlineMode(boolean onlineMode) {
		parentTxnEditor.setOnlineMode(onlineMode);
	}

	public boolean getOnlineMode() {
		return parentTxnEditor.getOnlineMode();
	}

	public boolean canApplyVAT() {
		return currentTxnType != null && currentTxnType.equals(PARENT_TXN_CARD);
	}

	/**
	 * Pass the focus on to the editor for the current transaction type
	 */
	@Override
	public void requestFocus() {
		if (currentTxnType == null) {
			return;
		}

		if (currentTxnType.equals(SPLIT_TXN_CARD)) {
			splitTxnEditor.requestFocus();
		} else {
			parentTxnEditor.requestFocus();
		}
	}

	/**
	 * Query the current editor for the current transaction
	 */
	public AbstractTxn getCurrentTransaction() {
		if (currentTxnType == null) {
			return null;
		}

		if (currentTxnType.equals(SPLIT_TXN_CARD)) {
			return splitTxnEditor.getCurrentTransaction();
		} else {
			return parentTxnEditor.getCurrentTransaction();
		}
	}

	public void setCurrentTransaction(AbstractTxn txn) {
		// Any other non-null transaction is cast to SplitTxn, so a different subtype would throw
		// ClassCastException.
		if (txn != null && txn instanceof ParentTxn) {
			parentTxnEditor.setCurrentTransaction((ParentTxn) txn);
			if (currentTxnType != PARENT_TXN_CARD) {
				currentTxnType = PARENT_TXN_CARD;
				// Children are swapped only when the type changes, and validate and repaint make
				// the new editor lay out and appear.
				removeAll();
				add(parentTxnEditor, BorderLayout.CENTER);
				validate();
				repaint();
			}
		} else if (txn != null) {
			splitTxnEditor.setCurrentTransaction((SplitTxn) txn);
			if (currentTxnType != SPLIT_TXN_CARD) {
				currentTxnType = SPLIT_TXN_CARD;
				removeAll();
				add(splitTxnEditor, BorderLayout.CENTER);
				validate();
				repaint();
			}
		} else {
			// A null transaction clears the active editor without switching cards; before the
			// first transaction it does nothing.
			if (currentTxnType == null) {
				return;
			} else
			if (currentTxnType == SPLIT_TXN_CARD) {
				splitTxnEditor.setCurrentTransaction(null);
			} else {
				parentTxnEditor.setCurrentTransaction(null);
			}
		}
	}

	public void setValue(long amount) {
		getCurrentEditor().setValue(amount);
	}

	public void setDate(long date) {
		getCurrentEditor().setDate(date);
	}

	public void setTaxDate(long date) {
		getCurrentEditor().setTaxDate(date);
	}

	public void setCheckNumber(String checkNum) {
		getCurrentEditor().setCheckNumber(checkNum);
	}

	public void setPayee(String payee) {
		getCurrentEditor().setPayee(payee);
	}

	public void setMemo(String memo) {
		getCurrentEditor().setMemo(memo);
	}

	private TxnEditorInterface getCurrentEditor() {
		if (currentTxnType == null) {
			// Before any transaction is set, setters and change checks go to the parent editor.
			return parentTxnEditor;
		}

		return currentTxnType.equals(PARENT_TXN_CARD) ? parentTxnEditor : splitTxnEditor;
	}

	/**
	 * Find out if there is anything in the editor that has been changed, but
	 * has not been committed yet.
	 */
	public boolean isTransactionModified() {
		return getCurrentEditor().transactionModified();
	}

	/**
	 * Notify the panel that preferences have been updated and
	 * it needs to re-format itself
	 */
	public void preferencesUpdated() {
		parentTxnEditor.preferencesUpdated();
		splitTxnEditor.preferencesUpdated();
	}

	public boolean goingAway() {
		if (currentTxnType == null) {
			return true;
		}

		TxnEditorInterface currentEditor = getCurrentEditor();
		if (currentEditor.transactionModified()) {
			int answer = GenericDialog.askQuestion(mdGUI.getStr("save_txn_changes?"), mdGUI.getStr("save_txn_changes?"),
					GenericDialog.QUESTION_YES_NO_CANCEL, this, mdGUI.getResources());
			// ANSWER_YES: save the changes, ANSWER_CANCEL: cancel
			if (answer == GenericDialog.ANSWER_YES) {
				// A failed save keeps the editor open by returning false.
				if (!saveTransaction()) {
					return false;
				}
			} else if (answer == GenericDialog.ANSWER_CANCEL) {
				return false;
			}
		}

		// Reached after No, or when nothing changed; the active editor still gets its own chance
		// to refuse.
		return currentEditor.goingAway();
	}

	public void goneAway() {
		// Both editors are notified, whichever one is shown.
		parentTxnEditor.goneAway();
		splitTxnEditor.goneAway();
	}

	public boolean saveTransaction() {
		if (currentTxnType == null) {
			return true;
		}

		if (currentTxnType.equals(PARENT_TXN_CARD)) {
			// The VAT flag is passed only to the parent editor; split saves ignore it.
			return parentTxnEditor.saveTransaction(applyVAT);
		} else {
			return splitTxnEditor.saveTransaction();
		}
	}
}
