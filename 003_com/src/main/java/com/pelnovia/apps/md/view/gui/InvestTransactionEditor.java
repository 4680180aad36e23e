/*
 * Hosts one investment-transaction editor panel, chosen by transaction type, above a row holding a
 * type combo box and record, cancel and delete buttons. Choosing a type runs txnTypeSelected,
 * which gets a type-specific editor from InvestTxnUtil.getTxnEditor, puts it in txnPanel and loads
 * the current transaction into it. createNewTxn builds a fresh ParentTxn and editTxn stores an
 * existing one; both then pick the matching combo index, and that selection rebuilds the editor.
 * recordTxn checks and commits through that editor, and goAwayNow reports the finished transaction
 * to the listener and clears it. The combo item order must match txnTypeForIndex and
 * indexForTxnType.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.awt.AwtUtil;
import com.zaltaria.util.StreamTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * The transaction editor for editing investment transactions.
 *
 */
public class InvestTransactionEditor extends JPanel implements ActionListener {
	
	private PelnoviaGUI mdGUI;
	private Account investAccount;
	/**
	 * Receives doneEditing from goAwayNow; may be null, in which case nobody is told when editing
	 * ends.
	 */
	private EditInvestTxnListener txnListener = null;
	private JPanel txnPanel;
	/**
	 * Null until the combo's listener first fires after construction; on each type change it is
	 * passed back to InvestTxnUtil.getTxnEditor along with the new type.
	 */
	private InvestTxnEditInterface txnEditor = null;
	private Color bgColor = Color.white;
	private InvestTxnWindow txnWindow = null;
	
	private JComboBox txnTypeChoice;
    private JLabel acctLabel;
    private JLabel txnTypeLabel;
	
	private JButton recordButton;
    private JButton cancelButton;
    private JButton deleteButton;
	
	/**
	 * The transaction being created or edited; goAwayNow clears it to null.
	 */
	private AbstractTxn txn = null;
	
	private Component parent;
	private UserPreferences prefs;

	private StreamTable st = null;
	private boolean cancelled = false;
	/**
	 * When true, the record, cancel and delete buttons are not added to the panel, and a
	 * successful record does not start a new transaction.
	 */
	private boolean onlineMode = false;
	
	/**
	 * Construct a transaction editor.
	 *
	 * @param mdGUI The Pelnovia GUI to which to attach this editor.
	 * @param investAccount The parent investment account that this transaction will belong to.
	 * @param parent The parent component (used for modal dialogs)
	 *
	 *
	 */
	public InvestTransactionEditor(PelnoviaGUI mdGUI, Account investAccount, 
			Component parent) {
		// No listener and online mode off.
		this(mdGUI, investAccount, parent, null, false);
	}
	
	/**
	 * Construct a transaction editor.
	 *
	 * @param mdGUI The Pelnovia GUI to which to attach this editor.
	 * @param investAccount The parent investment account that this transaction will belong to.
	 *
	 *
	 */
	public InvestTransactionEditor(PelnoviaGUI mdGUI, Account investAccount, 
			Component parent, EditInvestTxnListener txnListener) {
		this(mdGUI, investAccount, parent, txnListener, false);
	}	
	
	/**
     * Construct a transaction editor.
     *
     * @param mdGUI The Pelnovia GUI to which to attach this editor.
     * @param investAccount The parent investment account that this transaction will belong to.
     *
     *
     */
	public InvestTransactionEditor(PelnoviaGUI mdGUI, Account investAccount, 
	                               Component parent, 
	                               EditInvestTxnListener txnListener,
	                               boolean onlineMode
	) {
		this.investAccount = investAccount;
		this.mdGUI = mdGUI;
		this.parent = parent;
		this.txnListener = txnListener;
		this.onlineMode = onlineMode;
	
		prefs = mdGUI.getMain().getPreferences();
		char dec = prefs.getDecimalChar();
		char com = (dec == ',') ? '.' : ',';
		st = new StreamTable();
		
		GridBagLayout gridbag = new GridBagLayout();
		setLayout(gridbag);
		
		recordButton = new JButton(" ");
		cancelButton = new JButton(" ");
		deleteButton = new JButton(" ");
		
		txnPanel = new JPanel(new BorderLayout());
		
		JPanel btnPanel = new JPanel(gridbag);
		
        txnTypeChoice = new JComboBox();
		
		// The order here fixes the indexes: 0 is buy and 10 is transfer, and txnTypeForIndex and
		// indexForTxnType must follow the same order.
		txnTypeChoice.addItem(mdGUI.getStr("sec_buy_txn"));
		txnTypeChoice.addItem(mdGUI.getStr("sec_sell_txn"));
		txnTypeChoice.addItem(mdGUI.getStr("sec_xfrbuy_txn"));
		txnTypeChoice.addItem(mdGUI.getStr("sec_xfrsell_txn"));
		txnTypeChoice.addItem(mdGUI.getStr("sec_short_txn"));
		txnTypeChoice.addItem(mdGUI.getStr("sec_cover_txn"));
		txnTypeChoice.addItem(mdGUI.getStr("sec_divdnd_txn"));
		txnTypeChoice.addItem(mdGUI.getStr("sec_xfrdivdnd_txn"));
		txnTypeChoice.addItem(mdGUI.getStr("sec_miscinc_txn"));
		txnTypeChoice.addItem(mdGUI.getStr("sec_miscexp_txn"));
		txnTypeChoice.addItem(mdGUI.getStr("sec_transfer_txn"));
		// Lets the drop-down show all eleven types without scrolling.
		txnTypeChoice.setMaximumRowCount(txnTypeChoice.getItemCount());
		
		txnTypeLabel = new JLabel(" ", SwingConstants.RIGHT);
		
		add(txnPanel, AwtUtil.getConstraints(0,1,1,1,1,1,true,true));
		add(btnPanel, AwtUtil.getConstraints(0,2,0,0,1,1,true,true));
		
		int x = 0;
		
		btnPanel.setBorder(new EmptyBorder(0, 10, 10, 10));
		btnPanel.add(txnTypeLabel, AwtUtil.getConstraints(x++,0,0,0,1,1,true,true));
		btnPanel.add(txnTypeChoice, AwtUtil.getConstraints(x++,0,0,0,1,1,true,true));
		btnPanel.add(new JLabel(" "), AwtUtil.getConstraints(x++,0,1,0,1,1,false,false));
        if(!onlineMode) {
            btnPanel.add(deleteButton, AwtUtil.getConstraints(x++,0,0,0,1,1,true,true));
            btnPanel.add(cancelButton, AwtUtil.getConstraints(x++,0,0,0,1,1,true,true));
            btnPanel.add(recordButton, AwtUtil.getConstraints(x++,0,0,0,1,1,true,true));
        }
		
		recordButton.addActionListener(this);
		recordButton.setMnemonic('r');
		// The accelerator mask plus R works anywhere in the focused window; the event's source is
		// recordButton, so actionPerformed treats it like a click.
		recordButton.registerKeyboardAction(this, "record_transaction",
				KeyStroke.getKeyStroke(KeyEvent.VK_R, PelnoviaGUI.ACCELERATOR_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);			
		
		cancelButton.addActionListener(this);
        // Escape with no modifiers, routed to cancelEdits through actionPerformed.
        cancelButton.registerKeyboardAction(this, "cancel_transaction",
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		deleteButton.addActionListener(this);
		deleteButton.setMnemonic('d');
		deleteButton.registerKeyboardAction(this, "delete_transaction",
				KeyStroke.getKeyStroke(KeyEvent.VK_D, PelnoviaGUI.ACCELERATOR_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);			
		
		// Sets button labels and the background colour before any type editor exists.
		preferencesUpdated();
		
		// Added after the items, so the first item being auto-selected by addItem does not build
		// an editor; txnEditor stays null until a later selection.
		txnTypeChoice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				txnTypeSelected();
			}
		});
	}
	
	/**
	 * The recommended size for this editor frame.
	 *
	 * @return The preferred size.
	 */
	public Dimension getPreferredSize() {
		Dimension dim = super.getPreferredSize();
		// Only the height is fixed; the width still comes from the layout.
		dim.height = 200;
		return dim;
	}
	
	/**
	 * The minimum size for this editor frame.
	 *
	 * @return The minimum size.
	 */
	public Dimension getMinimumSize() {
		Dimension dim = super.getMinimumSize();
		dim.height = 200;
		return dim;
	}

    InvestTxnType getSelectedTxnType() {
        // With nothing selected the index is -1, which falls to the default and gives BANK.
        return txnTypeForIndex(txnTypeChoice.getSelectedIndex());
    }

    private InvestTxnType txnTypeForIndex(int index)
    {
        // Index 10 and any out-of-range index both give BANK.
        switch(index) {
            case 0:
                return InvestTxnType.BUY;
            case 1:
                return InvestTxnType.SELL;
            case 2:
                return InvestTxnType.BUY_XFER;
            case 3:
                return InvestTxnType.SELL_XFER;
            case 4:
                return InvestTxnType.SHORT;
            case 5:
                return InvestTxnType.COVER;
            case 6:
                return InvestTxnType.DIVIDEND;
            case 7:
                return InvestTxnType.DIVIDENDXFR;
            case 8:
                return InvestTxnType.MISCINC;
            case 9:
                return InvestTxnType.MISCEXP;
            case 10:
                return InvestTxnType.BANK;
            default:
                return InvestTxnType.BANK;
        }
    }

    private int indexForTxnType(InvestTxnType txnType)
    {
        // BANK and any type not listed give 10, so BANK maps to 10 and back to BANK.
        switch (txnType) {
            case BUY:
                return 0;
            case SELL:
                return 1;
            case BUY_XFER:
                return 2;
            case SELL_XFER:
                return 3;
            case SHORT:
                return 4;
            case COVER:
                return 5;
            case DIVIDEND:
                return 6;
            case DIVIDENDXFR:
                return 7;
            case MISCINC:
                return 8;
            case MISCEXP:
                return 9;
            default:
                return 10;
        }
    }
	
	private void txnTypeSelected() {
		InvestTxnType selectedType = getSelectedTxnType();
		// Gets the editor for the selected type, given the editor shown until now.
		txnEditor = InvestTxnUtil.getTxnEditor(mdGUI, investAccount, selectedType, txnEditor);
		txnEditor.setOnlineMode(onlineMode);
		// Clears the old editor so txnPanel holds only the new one.
		txnPanel.removeAll();
		JComponent txnEditorComp = txnEditor.getPanel();
		// Tabbing out of the type combo moves into the editor's fields.
		txnTypeChoice.setNextFocusableComponent(txnEditorComp);
		txnEditorComp.setBackground(bgColor);
		txnPanel.add(txnEditorComp, BorderLayout.CENTER);
		// txn is set before the combo index changes in createNewTxn and editTxn, so the new editor
		// loads that transaction here.
		if (txn != null) {
			txnEditor.beginEditing(txn);
		}

		// Without validate after swapping children, the new editor would not be laid out.
		validate();
		
		Component parent = getParent();
		if (parent != null) {
			parent.validate();
		}
		
		cancelled = false;
	}	
	
	/**
	 * Create a new empty transaction.
	 *
	 */
	public void createNewTxn() {
		createNewTxn(null, getSelectedTxnType());
	}
	
	/**
	 * Create a new empty transaction of the given type and security.
	 *
	 */
	public void createNewTxn(Account secAcct, InvestTxnType txnType) {
		Util.getStrippedDate();
		// Uses TxnEditor.lastDate, which commitEdits sets, as both date and tax date, so a new
		// entry starts on the last recorded date.
		txn = ParentTxn.makeParentTxn(
		        investAccount.getBook(),
		        TxnEditor.lastDate, // the date
		        TxnEditor.lastDate, // the tax date
		        System.currentTimeMillis(), // the time
		        "", // the txn number
		        investAccount, // the account
		        "", // the description
		        "", // the memo
		        -1, // the category id
		        (byte) 40);
		
		// A new transaction may change type; editTxn and transactionUpdated disable this choice.
		txnTypeChoice.setEnabled(true);
        // Fires the combo's listener, which rebuilds the editor and calls beginEditing on the new
        // txn.
        txnTypeChoice.setSelectedIndex(indexForTxnType(txnType));
        txnTypeChoice.repaint();

		// Runs after the rebuild above, so the security goes to the editor that is now shown.
		if(txnEditor!=null && secAcct!=null) {
			txnEditor.setSecurity(secAcct);
		}
		if(txnEditor!=null) {
			txnTypeChoice.requestFocus();
		}
	}
	
	public void transactionUpdated(AbstractTxn atxn) {
		// No-op when either the update or the current edit is absent.
		if( atxn==null || txn==null ) {
			return;
		}
		ParentTxn ptxn = atxn.getParentTxn();
		// Parents are compared by identity; on a match the type is locked and synced to the stored
		// type, which rebuilds the editor.
		if( ptxn==txn.getParentTxn() ) {
			txnTypeChoice.setEnabled(false);
            txnTypeChoice.setSelectedIndex(indexForTxnType(ptxn.getInvestTxnType()));
			txnTypeChoice.repaint();
		}
	}
	
	/**
	 * Show this editor with an existing transaction.
	 *
	 * @param atxn The transaction to be edited.
	 */
	public void editTxn(AbstractTxn atxn) {
		// atxn must not be null; its parent is compared by identity with the one already being
		// edited.
		ParentTxn ptxn = atxn.getParentTxn();
		// if same transaction, don't re-do everything yet again
		if( txn==null || ptxn!=txn.getParentTxn() ) {
			// Stored before the index changes so that txnTypeSelected loads this transaction into
			// the editor.
			txn = atxn;
			txnTypeChoice.setEnabled(false);
            txnTypeChoice.setSelectedIndex(indexForTxnType(ptxn.getInvestTxnType()));
			txnTypeChoice.repaint();
			Component parent = getParent();
			if (parent != null) {
				parent.validate();
			}			
		}
	}
	
	/**
	 * Get the current transaction being edited.
	 *
	 * @return The current transaction.
	 */
	public AbstractTxn getCurrentTxn() {
		return txn;
	}
	
	/**
	 * Tell this field editor that user preferences have been updated.
	 *
	 */
	public void preferencesUpdated() {
		recordButton.setLabel(mdGUI.getStr("record_txn"));
		cancelButton.setLabel(mdGUI.getStr("cancel_txn"));
		deleteButton.setLabel(mdGUI.getStr("delete_txn"));
		txnTypeLabel.setText(mdGUI.getStr("sec_txn_type") + ":  ");
		// The default 0xffccffff applies when the setting is absent; Color(int) keeps only the low
		// 24 bits, 0xccffff.
		bgColor = new Color(prefs.getIntSetting("gui.txn_edit_bg", 0xffccffff));
		if (txnEditor != null) {
			txnEditor.getPanel().setBackground(bgColor);
		}
	}
	
	/**
	 * Is it ok to dismiss or edit a different transaction?
	 *
	 * @return true if the current editor allows it.
	 */
	public boolean goingAway() {
		// The current editor can veto switching away; with no editor, leaving is always allowed.
		if (txnEditor != null) {
			boolean ok = txnEditor.goingAway();
			if (!ok) return false;
		}
		return true;
	}
	
	/**
	 * Releases the editor's resources and closes any window.
	 */
	public void goneAway() {
		if (txnEditor != null) {
			txnEditor.goneAway();
		}
		if (txnWindow != null) {
			txnWindow.goAwayNow();
			txnWindow = null;
		}
	}
	
	/**
	 * Removes the parent transaction, not just the given split, from the book; with no txn it only
	 * closes.
	 */
	private void deleteTransaction() {
        if (txn != null) {
            investAccount.getBook().getTransactionSet().removeTxn(txn.getParentTxn());
        }
        goAwayNow();
	}
	
	public void cancelEdits() {
		goAwayNow();
	}
	
	/**
	 * The listener is told before txn is cleared, so it gets the edited transaction rather than
	 * null.
	 */
	private void goAwayNow() {
		if (txnWindow != null) {
			txnWindow.setVisible(false);
		}
		
		if (txnListener != null) {
			txnListener.doneEditing(this, txn);
		}
		
		txn = null;

		cancelled = true;
	}
	
	public boolean recordTxn() {
		try {
			
			// A failed check leaves the editor open and returns false; an exception from the check
			// or the commit is shown as a message, printed, and also returns false.
			if( !txnEditor.inputCheck() ) {
				return false;
			}
			
			txnEditor.commitEdits();
			
		} catch (Exception e) {
			mdGUI.showInfoMessage(String.valueOf(e));
			e.printStackTrace(System.err);
			return false;
		}

		// After a commit, an open window is closed; otherwise, unless in online mode, a blank
		// transaction of the selected type replaces the recorded one.
		if (txnWindow != null) {
			goAwayNow();
		} else if(!onlineMode) {
			createNewTxn();
		}
			
		return true;		
	}
	
	/**
	 * Respond to button clicks.
	 *
	 * @param evt The event to be handled.
	 */
	public void actionPerformed(ActionEvent evt) {
		// Dispatches on the source, which is the same for clicks and for the keyboard shortcuts
		// registered on each button.
		if (evt.getSource() == recordButton) {
			recordTxn();
		} else if (evt.getSource() == cancelButton) {
			cancelEdits();
		} else if (evt.getSource() == deleteButton) {
			deleteTransaction();
		}
	}
}
