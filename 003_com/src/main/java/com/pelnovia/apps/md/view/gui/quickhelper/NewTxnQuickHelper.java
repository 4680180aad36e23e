/*
 * Turns free-typed text into a draft transaction, shows its fields, and offers to record it or
 * open it for editing. Each text update builds a new FreeFormTransaction, parses it right away,
 * and shows the result in TxnView. It then starts a TxnParser worker that looks for similar
 * matches in the background. The transaction field always holds the newest draft. Workers compare
 * against it, so a worker started for older text neither searches nor refreshes the view.
 * TxnView.update sets txnToRecord, so both buttons act on the draft that is currently shown.
 */
package com.pelnovia.apps.md.view.gui.quickhelper;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.grammar.FreeFormTransaction;
import com.pelnovia.apps.md.view.HelperWindow;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

/**
 * A quick-helper window that looks for possible transactions in the things the user
 * is typing and responds with a new-transaction suggestion box.
 */
public class NewTxnQuickHelper implements QuickHelper {

	private PelnoviaGUI mdGUI;
	private UserPreferences prefs;
	private HelperWindow helperWindow;
	private AccountBook book;
	private FreeFormTransaction transaction;
	/**
	 * The draft shown in TxnView; it stays null until the first update, so both actions only beep
	 * before then.
	 */
	private ParentTxn txnToRecord = null;
	private String helperText;
	private JPanel headerPanel;
	private JPanel helperPanel;
	private TxnView txnPanel;
	private MDAction recordAction;
	private MDAction editAction;

	/**
	 * Builds a new transaction helper. 
	 */
	public NewTxnQuickHelper(PelnoviaGUI mdGUI, HelperWindow helpWindow, AccountBook book) {
		this.mdGUI = mdGUI;
		this.prefs = mdGUI.getPreferences();
		helperWindow = helpWindow;
		txnPanel = new TxnView();
		recordAction = new MDAction(mdGUI, "record_txn") {
			@Override
			public void actionPerformed(ActionEvent evt) {
				ParentTxn txn = txnToRecord;
				if (txn==null) this.mdGUI.beep();
				else {
					// post the transaction
		            book.getUndoManager().addItems(Collections.singletonList(txn));
		            // clear the search field
		            NewTxnQuickHelper.this.helperWindow.getAccountPanel().getSearchField().setText("");
					if (this.mdGUI.getMain().getPreferences().getSetting("beep_on_transaction_change", "y").equals("y")) {
						this.mdGUI.getSounds().playSound("cash_register.wav");
		            }
				}
			}
		};
		editAction = new MDAction(mdGUI, "rec_edit_txn") {
			@Override
			public void actionPerformed(ActionEvent evt) {
				ParentTxn txn = txnToRecord;
				if (txn==null) this.mdGUI.beep();
				else {
					// clear the search field
					NewTxnQuickHelper.this.helperWindow.getAccountPanel().getSearchField().setText("");
					// select the account and transaction
					NewTxnQuickHelper.this.helperWindow.getAccountPanel().mainFrame.selectAccount(txn.getAccount());
					NewTxnQuickHelper.this.helperWindow.getAccountPanel().mainFrame.getAccountPanel().setCurrentTransaction(txn);
					
				}
			}
		};
		JButton recordButton = new JButton(recordAction);
		recordButton.putClientProperty("JButton.buttonType", "roundRect");
		JButton editButton = new JButton(editAction);
		editButton.putClientProperty("JButton.buttonType", "roundRect");
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.add(editButton, GridC.getc(0, 0).insets(6, 6, 6, 6));
		buttonPanel.add(Box.createHorizontalStrut(16), GridC.getc(1, 0).wx(1.0f));
		buttonPanel.add(recordButton, GridC.getc(2, 0).insets(6, 6, 6, 6));
		helperPanel = new JPanel(new GridBagLayout());
		helperPanel.add(helperWindow.getTitlePanel(mdGUI.getStr("new_transaction")), GridC.getc(0, 0).fillboth());
		helperPanel.add(txnPanel, GridC.getc(0, 1).wx(1.0f).fillx());
		helperPanel.add(buttonPanel, GridC.getc(0, 2).wx(1.0f).fillx());
	}

	@Override
	public JComponent getHelperUI() {
		return helperPanel;
	}

	@Override
	public void goneAway() {
	}

	@Override
	public boolean textWasUpdated(String text) {
		// Stored before the length check, so even rejected short text replaces the previous value.
		helperText = text;
		if (text==null || StringUtils.isEmpty(text) || text.trim().length()<3) return false;
		transaction = new FreeFormTransaction(mdGUI);
		Account acct = helperWindow.getAccountPanel().getSelectedAccount();
		// Only bank, credit card, asset and investment accounts become the base account. With any
		// other selection, or none, the parser works without one.
		if (acct!=null) {
			switch (acct.getAccountType()) {
			case BANK:
			case CREDIT_CARD:
			case ASSET:
			case INVESTMENT:
				transaction.setBaseAccount(acct);
				break;
			default:
				break;
			}
		}
		// The view is refreshed from the fast parse right away. The slower similarity search then
		// runs off the event thread, and its result may refresh the view again later.
		boolean mayBeATxn = transaction.parse(text);
		txnPanel.update();
		new TxnParser(transaction).execute();
		return mayBeATxn;
	}
	
	/**
	 * A special panel that shows the fields of the new transaction
	 */
	class TxnView extends JPanel {
		private JLabel descriptionField = new JLabel("");
		private JLabel dateField;
		private JLabel categoryField;
		private JLabel amountField = new JLabel("");
		private JLabel accountField;

		/**
		 * Lays out label column 0, a fixed 12-pixel gap in column 1 and value column 2, with one
		 * row per field from date (row 0) to category (row 4).
		 */
		TxnView() {
			super(new GridBagLayout());
			dateField = new JLabel("");
			categoryField = new JLabel("");
			accountField = new JLabel("");
			int y = 0;
			add(Box.createHorizontalStrut(12), GridC.getc(1, 0));
			addRow("date", dateField, y++);
			addRow("description", descriptionField, y++);
			addRow("amount", amountField, y++);
			addRow("account", accountField, y++);
			addRow("category", categoryField, y++);
			setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		}
		
		private void addRow(String labelString, JComponent field, int y) {
			JLabel label = new JLabel(labelString, SwingConstants.RIGHT);
			add(label, GridC.getc(0, y).label().fillboth());
			add(field, GridC.getc(2, y).field().fillboth());
		}
		
		/**
		 * Reads the draft held in the transaction field, so it must not be called before
		 * textWasUpdated has set one. A transaction with exactly one split shows that split's
		 * account as its category. Any other split count, zero included, shows the localized
		 * "split" text instead.
		 */
		public void update() {
			ParentTxn txn = transaction.getTxn();
			txnToRecord = txn;
			descriptionField.setText(txn.getDescription());
			dateField.setText(mdGUI.getPreferences().getShortDateFormatter().format(txn.getDateInt()));
			amountField.setText(txn.getAccount().getCurrencyType().formatFancy(txn.getValue(), prefs.getDecimalChar()));
			setAccountLabel(accountField, txn.getAccount());
			if (txn.getSplitCount()==1) {
				setAccountLabel(categoryField, txn.getSplit(0).getAccount());
			} else {
				setAccountLabel(categoryField, null);
			}
		}
		
		/**
		 * A null account means the category is not a single account: the label shows the "split"
		 * string and clears any icon left from an earlier draft.
		 */
		private final void setAccountLabel(JLabel label, Account account) {
			if (account!=null) {
				label.setText(account.getFullAccountName());
				label.setIcon(mdGUI.getImages().getIconForAccount(account));
			} else {
				label.setText(mdGUI.getStr("split"));
				label.setIcon(null);
			}
		}
	}
	
	/**
	 * A background worker that looks for similar matches for the transaction
	 */
	class TxnParser extends SwingWorker<FreeFormTransaction, FreeFormTransaction> {
		
		private FreeFormTransaction workingTxn;
		
		TxnParser(FreeFormTransaction txn) {
			workingTxn = txn;
		}

		@Override
		protected FreeFormTransaction doInBackground() throws Exception {
			// Skips the match search if newer text has already replaced the transaction this
			// worker was started for.
			if (workingTxn==transaction) {
				workingTxn.findSimilarMatches();
			}
			return workingTxn;
		}
		
		/**
		 * Called after the scan is complete
		 */
		@Override
		protected void done() {
			// Runs on the event thread. It refreshes the view only if this worker's draft is still
			// current, so a late finish for old text cannot overwrite newer fields.
			if (transaction==workingTxn) {
				txnPanel.update();
			}
		}
	}
	
}
