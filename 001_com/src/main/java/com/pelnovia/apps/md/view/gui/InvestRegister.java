/*
 * Hosts an investment account's transaction register inside an account detail panel, stacking a
 * filter bar, the register and a slot for downloaded transactions in one grid column. setAccount
 * binds the register to an account, loads column preferences chosen by account type and closes any
 * downloaded view. Showing downloaded transactions puts a DownloadedTxnsView in the bottom panel
 * and makes the register read-only; hiding them undoes this only when the view agrees to close.
 * Search text and the chosen named filter are combined into the register's secondary filter.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.txnreg.DefaultPostEditTxnModifier;
import com.pelnovia.apps.md.view.gui.txnreg.DownloadedTxnsView;
import com.pelnovia.apps.md.view.gui.txnreg.InvestRegisterType;
import com.pelnovia.apps.md.view.gui.txnreg.OnlineTxnStatusPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnDetailsPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnFilterPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterType;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class InvestRegister extends AccountDetailPanel implements ListSelectionListener {

	private Account account;
	private TxnSearch txnSearch;

	private final TxnRegisterType registerType;
	private final TxnRegister reg;

	private final TxnFilterPanel filterPanel;
	private final RegisterFilterManager filterManager;
	private final JButton filterButton;

	private JPanel onlinePanel;
	private DownloadedTxnsView onlineTxnView = null;
	private OnlineTxnStatusPanel onlineStatus;
	private TxnSearch txnFilter;

	private String colPrefs = null;

	private final InvestAccountDetailPanel invstPanel;

	public InvestRegister(AccountPanel p, InvestAccountDetailPanel ipanel) {
		super(p);
		invstPanel = ipanel;

		GridBagLayout gridbag = new GridBagLayout();
		setLayout(gridbag);

		// The anonymous subclass turns on online reconciliation for this register type.
		registerType = new InvestRegisterType(mdGUI) {
			@Override
			public boolean enableOnlineReconcilation() {
				return true;
			}
		};
		registerType.setPostEditModifier(new DefaultPostEditTxnModifier());

		reg = new TxnRegister(mdGUI, book, registerType);
		reg.setDetailPanels(List.of(new TxnDetailsPanel(mdGUI, reg)));

		onlineStatus = new OnlineTxnStatusPanel(mdGUI, reg);

		filterPanel = new TxnFilterPanel(mdGUI);
		filterManager = new RegisterFilterManager(mdGUI);
		// When a named filter is picked, it is stored and the search is rerun with the current
		// trimmed search text, so text and filter apply together.
		filterManager.setCallback((filterName, searchFilter) -> {
			txnFilter = searchFilter;
			updateSearch(thisPanel.getMainPanel().getSearchText().trim());
		});
		// The button runs the filter manager's main action, which here opens the filter chooser
		// anchored on the button itself.
		filterButton = new JButton(filterManager.mainAction.callback(e -> showFilterMenu())) {
			@Override
			public void updateUI() {
				// look-and-feel updates are ignored for this button
			}
		};
		filterPanel.setCenterPanelButton(filterButton);
		filterPanel.addRightSideButton(mainPanel.mainFrame.mainMenu.newTxnAction);

		onlinePanel = new JPanel(new BorderLayout());

		add(filterPanel, GridC.getc(0, 0).wx(1f).fillboth());
		add(reg, GridC.getc().xy(0, 1).wxy(1f, 1f).fillboth());
		add(onlinePanel, GridC.getc().xy(0, 2).fillx());

		// Called only after every component is built and added.
		preferencesUpdated();
	}

	public void printRegister() {
		reg.printRegister(account.getFullAccountName());
	}

	/**
	 * True while the downloaded-transactions view is open.
	 */
	boolean showingDownloadedTxns () { return onlineTxnView!=null; }

	private void showFilterMenu () {
		filterManager.chooseFilter(filterButton);
	}

	/**
	 * Returns true if the view is already open or becomes open, and false with no account, no
	 * downloaded transactions, or when pending register edits could not be saved. Edits are saved,
	 * then cancelled, and the register is locked so that only the downloaded view edits while it
	 * is shown.
	 */
	public synchronized boolean showOnlineTxns() {

		if (onlineTxnView != null) {
			return true;
		}
		if (account == null) {
			return false;
		}
		OnlineTxnList txns = account.getDownloadedTxns();
		if ((txns != null) && (txns.getTxnCount() > 0)) {
			if (!reg.saveEditsIfDifferentFrom(null)) {
				return false;
			}
			reg.cancelEdits();
			reg.setEditable(false);
			onlineTxnView = new DownloadedTxnsView(
					mdGUI,
					this,
					reg,
					txns,
					account,
					mdGUI.getOnlineManager());
			onlinePanel.removeAll();
			onlinePanel.add(onlineTxnView.getComponent());
			// While the view is shown, its default button takes Enter for the whole window.
			getRootPane().setDefaultButton(onlineTxnView.getDefaultButton());
			invstPanel.updateNotifications();
			validate();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With no view open it only clears the panel and returns true. Otherwise the view can refuse
	 * through goingAway, leaving everything unchanged and returning false; on success the default
	 * button, extra transaction and read-only state set by showOnlineTxns are reset.
	 */
	public synchronized boolean hideOnlineTxns() {
		if (onlineTxnView == null) {
			onlinePanel.removeAll();
			invstPanel.updateNotifications();
			return true;
		}
		if (!onlineTxnView.goingAway()) {
			return false;
		}
		getRootPane().setDefaultButton(null);
		onlinePanel.removeAll();
		onlineTxnView = null;
		reg.setExtraTxn(null);
		reg.setEditable(true);
		invstPanel.updateNotifications();
		validate();
		return true;
	}

	public Account getAccount() {
		return account;
	}

	public void activate() {
		reg.scrollToLogicalPosition();
		reg.addSelectionListener(this);
	}

	/**
	 * colPrefs names the column preference set; "none" remains for account types the switch does
	 * not match. Example: a LOAN account loads the "loan" column preferences, and ASSET,
	 * LIABILITY, EXPENSE and INCOME all share "misc".
	 */
	public synchronized void setAccount(Account newAccount) {
		account = newAccount;
		txnSearch = new TxnAccountSearch(newAccount);
		colPrefs = "none";
		switch(account.getAccountType()) {
			case BANK:       colPrefs = "bank"; break;
			case CREDIT_CARD:colPrefs = "cc"; break;
			case INVESTMENT: colPrefs = "invest"; break;
			case SECURITY:   colPrefs = "security"; break;
			case LOAN: colPrefs = "loan"; break;
			case ASSET:
			case LIABILITY:
			case EXPENSE:
			case INCOME:     colPrefs = "misc"; break;
		}

		reg.setTxnSearch(txnSearch);
		filterManager.setAcct(account);
		reg.loadPreferences(newAccount, colPrefs);
		reg.setStartBalance(newAccount.getStartBalance(), newAccount.balanceIsNegated());
		hideOnlineTxns();
		invstPanel.updateNotifications();
	}

	/**
	 * The argument is not used; the start balance is re-read from the current account.
	 */
	public void accountBalanceChanged(Account ignoredAcct) {
		reg.setStartBalance(account.getStartBalance(), account.balanceIsNegated());
	}
	
	/**
	 * Preferences are saved before either check, so they are saved even when leaving is refused.
	 * Returns false if the downloaded view will not close or the register will not drop its
	 * current transaction.
	 */
	public boolean goingAway() {
		if ((account != null) && (colPrefs!=null)) {
			reg.savePreferences();
		}
		if (!hideOnlineTxns()) {
			return false;
		}
		return reg.setCurrentTxn(null);
	}

	public TxnRegister getRegister() {
		return reg;
	}

	public void goneAway() {
		reg.goneAway();
		cleanUp();
	}

	/**
	 * searchFromString builds the secondary filter from the text, the account search and the
	 * chosen named filter; any non-empty text then sets the model's filtered-balance flag to false
	 * after the balance label is updated.
	 */
	public void updateSearch(String searchStr) {
		reg.setSecondaryFilter(searchFromString(searchStr, txnSearch, txnFilter));
		mainPanel.updateBalanceLabel();
		if (searchStr.length() > 0) {
			reg.getTxnModel().setFilteredBal(false);
		}
	}

	public boolean setCurrentTransaction (AbstractTxn txn) {
		return reg.setCurrentTxn(txn);
	}

	public void reconcileAccount() {
	}

	public synchronized void createNewTransaction() {
		createNewTransaction(null);
	}

	/**
	 * Builds a blank parent transaction dated lastTxnDate and opens it for editing. With a
	 * security given, it becomes a BUY holding one zero-amount split on that security, at the raw
	 * rate between the account and security currencies on that date, tagged as the security part.
	 */
	public synchronized void createNewTransaction(Account security) {
		ParentTxn ptxn = ParentTxn.makeParentTxn(
				book, lastTxnDate, lastTxnDate, 
				System.currentTimeMillis(), "", account, "", "", -1, (byte)40);
		if (security != null) {
			ptxn.setInvestTxnType(InvestTxnType.BUY);
			SplitTxn split = SplitTxn.makeSplitTxn(ptxn,0,0,1,security,"",-1,(byte)40);
			split.setAmount(0,CurrencyUtil.getRawRate(account.getCurrencyType(),security.getCurrencyType(),lastTxnDate),0);
			ptxn.addSplit(split);
			TxnUtil.setSecurityPart(split);
		}
		reg.beginEditing(ptxn);
	}

	/**
	 * Focus goes to the register when it exists; the message goes to standard error on every call.
	 */
	public void requestFocus() {
		System.err.println("register requesting focus...");
		if (reg!=null) {
			reg.requestFocus();
		} else {
			super.requestFocus();
		}
	}

	/**
	 * Each selection change in the register refreshes the balance label; this listener is added in
	 * activate.
	 */
	public void valueChanged(ListSelectionEvent e) {
		mainPanel.updateBalanceLabel();
	}
}
