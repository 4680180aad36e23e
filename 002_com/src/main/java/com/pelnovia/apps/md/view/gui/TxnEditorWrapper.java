/*
 * Holds one editor for parent transactions and one for split transactions, and shows only the one
 * that fits the transaction last set. currentTxnType records which editor is shown, null before
 * any transaction, and routes field setters, focus, saving and the close check. Setting a null
 * transaction clears the shown editor without swapping it. VAT is passed on only when a parent
 * transaction is saved.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.pelnovia.awt.ShadowBorder;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class TxnEditorWrapper extends JPanel {
	private PelnoviaGUI mdGUI;
	
	private SplitTxnEditor 
		splitTxnEditor;
	private TxnEditor 
		parentTxnEditor;
	
	private boolean applyVAT = false;
	
	/**
	 * Card keys held in currentTxnType; setCurrentTransaction compares them with != by identity,
	 * which holds because only these two constants or null are ever assigned.
	 */
	private static final String
		PARENT_TXN_CARD = "p", 
		SPLIT_TXN_CARD = "s";
	
	private String
		currentTxnType = null;
	
	public TxnEditorWrapper(PelnoviaGUI mdGUI, AccountBook book) {
		super();
		this.mdGUI = mdGUI;
		
		splitTxnEditor = new SplitTxnEditor(mdGUI, book);
		parentTxnEditor = new TxnEditor(mdGUI, book);
		setLayout(new BorderLayout());
		// The parent editor is shown at first, which matches getCurrentEditor's fallback while
		// currentTxnType is still null.
		add(parentTxnEditor, BorderLayout.CENTER);
		setUseRaisedBorder(false);
    }
	
	public void setUseRaisedBorder(boolean raisedBorder) {
		if (raisedBorder) {
			setOpaque(false);
			setBorder(new ShadowBorder()); 
		}
		else {
			setOpaque(true);
			setBorder(null);
		}
	}
	
	public void setApplyVAT(boolean applyIt) {
		// Read only by saveTransaction, and only on the parent-transaction path.
		this.applyVAT = applyIt;
    }

	public void setOnlineMode(boolean onlineMode) {
		parentTxnEditor.setOnlineMode(onlineMode);
    }

	/** Return true if such a tax can be applied or already has been */
	public boolean canApplyVAT() {
		return currentTxnType!=null
			&& currentTxnType.equals(PARENT_TXN_CARD);
    }
	
	public void requestFocus() {
		if (currentTxnType==null)
			return;
		
		if (currentTxnType.equals(SPLIT_TXN_CARD))
			splitTxnEditor.requestFocus();
		else 
			parentTxnEditor.requestFocus();
	}

	public boolean getOnlineMode() {
		return parentTxnEditor.getOnlineMode();
    }

	public AbstractTxn getCurrentTransaction() {
		if (currentTxnType==null)
			return null;
		if (currentTxnType.equals(SPLIT_TXN_CARD))
			return splitTxnEditor.getCurrentTransaction();
		else
			return parentTxnEditor.getCurrentTransaction();
    }

	public void setCurrentTransaction(AbstractTxn txn) {
		// The instanceof test already fails for null, so the extra null check changes nothing.
		if (txn!=null && txn instanceof ParentTxn) {
			parentTxnEditor.setCurrentTransaction((ParentTxn)txn);
			if (currentTxnType!=PARENT_TXN_CARD) {
				currentTxnType = PARENT_TXN_CARD;
				// The panel is rebuilt only when the kind of transaction changes; validate and
				// repaint are needed for the swapped-in editor to lay out and appear.
				removeAll();
				add(parentTxnEditor, BorderLayout.CENTER);
				validate();
				repaint();
			}
		}
		else if (txn!=null) {
			// Any other non-null transaction goes to the split editor as a SplitTxn.
			splitTxnEditor.setCurrentTransaction((SplitTxn)txn);
			if (currentTxnType!=SPLIT_TXN_CARD) {
				currentTxnType = SPLIT_TXN_CARD;
				removeAll();
				add(splitTxnEditor, BorderLayout.CENTER);
				validate();
				repaint();
			}
		}
		else if (currentTxnType==null) {
			// we had nothing before and still have nothing
		}
		else if (currentTxnType==SPLIT_TXN_CARD)  {
			splitTxnEditor.setCurrentTransaction(null);
		}
		else  {
			parentTxnEditor.setCurrentTransaction(null);
		}
    }
	
	public void setValue(long amount) {
		getCurrentEditor().setValue(amount);
    }

	public void setDate(long date) {
		getCurrentEditor().setDate(date);
	}

	public void setTaxDate(long taxDate) {
		getCurrentEditor().setTaxDate(taxDate);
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

	/** Return the editor that is currently being shown, of some sort */
	private TxnEditorInterface getCurrentEditor() {
		// Before any transaction is set, setters and the modified check go to the parent editor.
		if (currentTxnType==null || currentTxnType.equals(PARENT_TXN_CARD))
			return parentTxnEditor;
		return splitTxnEditor;
	}

	public boolean isTransactionModified() {
		return getCurrentEditor().transactionModified();
    }

	public void preferencesUpdated() {
		parentTxnEditor.preferencesUpdated();
		splitTxnEditor.preferencesUpdated();
	}

	public boolean goingAway() {
		if (currentTxnType==null)
			return true; 
		TxnEditorInterface 
			currentEditor = getCurrentEditor();
		if (currentEditor.transactionModified()) {
		    int
		    	answer = QuestionDialog.askQuestion(mdGUI.getStr("save_txn_changes?"),
                        mdGUI.getStr("save_txn_changes?"), mdGUI, true);
		    // Answer 0 saves and stops the close if saving fails, answer 2 cancels the close, and
		    // any other answer drops the changes.
		    if (answer==0) {
		    	if (!saveTransaction())
		    		return false;
		    }
		    else if (answer==2)
		    	return false;
			
		}
		// Even after the question, the shown editor gets the final say on closing.
		return currentEditor.goingAway();
	}
	
	public void goneAway() {
		// Both editors are told, not just the one on screen.
		parentTxnEditor.goneAway();
		splitTxnEditor.goneAway();
    }

	public boolean saveTransaction() {
		// With nothing loaded there is nothing to save, so this counts as success.
		if (currentTxnType==null)
			return true;
		if (currentTxnType.equals(PARENT_TXN_CARD))
			return parentTxnEditor.saveTransaction(applyVAT);
		return splitTxnEditor.saveTransaction();
    }
	
}
