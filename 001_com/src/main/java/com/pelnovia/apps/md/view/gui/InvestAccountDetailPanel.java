/*
 * Shows an investment account as four switchable views: portfolio, investment register, bank
 * register and security details. The views are stacked in a CardLayout and chosen through toggle
 * buttons in a filter panel. Each view action shows its card, records the choice in the account's
 * "sel_inv_view" preference and sets currentRegister, which search, new-transaction and print
 * requests use to pick a register. setAccount redirects a security account to its parent and
 * registers the panel as a book account listener, which goneAway removes. A notice row links to
 * pending downloaded transactions, and a popup menu holds the security and new-transaction
 * commands.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.view.gui.txnreg.TxnFilterPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class InvestAccountDetailPanel extends AccountDetailPanel implements
		PreferencesListener, ActionListener, AccountListener {
	private TxnFilterPanel filterPanel;
	private Account account;
	/**
	 * Kept so that a second reconcile request reuses a visible window and goneAway can cancel
	 * reconciling in progress.
	 */
	private ReconcilerWindow reconcilerWindow = null;

	private MDColors colors;

	private JButton actionButton;
	private JPopupMenu actionMenu;
	private ArrayList<Action> buttonActions = new ArrayList<Action>();

	private MDAction actionAction;
	private MDAction portfolioAction;
	private MDAction registerAction;
	private MDAction securitiesAction;

	private MDAction bankRegisterAction;

	private MDAction newSecurityAction;

	private MDAction delSecurityAction;

	private PortfolioPanel portfolio;
	private InvestRegister register;
	private SecurityDetailPanel secDetail;
	private BankInvestPanel bankPanel;
	private JPanel onlineTxnNotice;
	private JPanel contentPanel;
	private CardLayout contentCards;

	/**
	 * The register view now showing: register or bankPanel. The portfolio and securities actions
	 * set it to null.
	 */
	private AccountDetailPanel currentRegister;

	public InvestAccountDetailPanel(AccountPanel mainPanel) {
		super(mainPanel);

		this.colors = this.mdGUI.getColors();

		this.secDetail = new SecurityDetailPanel(mainPanel, this);
		this.secDetail.setOpaque(true);
		this.secDetail.setBackground(Color.white);

		this.portfolio = new PortfolioPanel(mainPanel, this);
		this.register = new InvestRegister(mainPanel, this);
		this.bankPanel = new BankInvestPanel(mainPanel, this);

		this.actionAction = new MDAction(this.mdGUI, "action_menu",
				"action_menu", this);
		this.actionAction
				.addIcon(this.mdGUI
						.getImages()
						.getIconWithColor(
								"/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png",
								this.mdGUI.getColors().defaultTextForeground));

		this.actionMenu = new JPopupMenu();
		this.actionMenu.add(this.newSecurityAction = new MDAction(this.mdGUI,
				"sec_new_security", "sec_new_security", this));
		this.actionMenu.add(this.delSecurityAction = new MDAction(this.mdGUI,
				"sec_del_security", "sec_del_security", this));
		this.actionMenu.addSeparator();
		this.actionMenu.add(this.mainPanel.mainFrame.mainMenu.newTxnAction);

		// Each view action is an anonymous MDAction. It stores the event's command as the
		// account's view preference, which setAccount later passes to selectFilter to restore the
		// same view.
		this.portfolioAction = new MDAction(this.mdGUI, "sec_portfolio_view") {
			public void actionPerformed(ActionEvent evt) {
				InvestAccountDetailPanel.this.contentCards.show(
						InvestAccountDetailPanel.this.contentPanel, "portfolio");
				InvestAccountDetailPanel.this.account.setPreference(
						"sel_inv_view", evt.getActionCommand());
				InvestAccountDetailPanel.this.currentRegister = null;
			}
		};
		this.registerAction = new MDAction(this.mdGUI, "sec_register_view") {
			public void actionPerformed(ActionEvent evt) {
				InvestAccountDetailPanel.this.contentCards.show(
						InvestAccountDetailPanel.this.contentPanel, "register");
				InvestAccountDetailPanel.this.register.repaint();
				InvestAccountDetailPanel.this.account.setPreference(
						"sel_inv_view", evt.getActionCommand());
				InvestAccountDetailPanel.this.currentRegister = InvestAccountDetailPanel.this.register;
				// On switching to a register, the main panel's current search text is reapplied to
				// that register.
				InvestAccountDetailPanel.this
						.updateSearch(InvestAccountDetailPanel.this
								.getMainPanel().getSearchText().trim());
			}

		};
		this.securitiesAction = new MDAction(this.mdGUI, "sec_secdetail_view") {
			public void actionPerformed(ActionEvent evt) {
				InvestAccountDetailPanel.this.contentCards.show(
						InvestAccountDetailPanel.this.contentPanel, "securities");
				InvestAccountDetailPanel.this.account.setPreference(
						"sel_inv_view", evt.getActionCommand());
				InvestAccountDetailPanel.this.currentRegister = null;
			}
		};
		this.bankRegisterAction = new MDAction(this.mdGUI,
				"sec_bankregister_view") {
			public void actionPerformed(ActionEvent evt) {
				InvestAccountDetailPanel.this.contentCards.show(
						InvestAccountDetailPanel.this.contentPanel,
						"bank_register");
				InvestAccountDetailPanel.this.bankPanel.repaint();
				InvestAccountDetailPanel.this.currentRegister = InvestAccountDetailPanel.this.bankPanel;
				InvestAccountDetailPanel.this.account.setPreference(
						"sel_inv_view", evt.getActionCommand());
				InvestAccountDetailPanel.this
						.updateSearch(InvestAccountDetailPanel.this
								.getMainPanel().getSearchText().trim());
			}

		};
		this.filterPanel = new TxnFilterPanel(this.mdGUI);
		this.buttonActions.add(this.portfolioAction);
		this.buttonActions.add(this.registerAction);
		this.buttonActions.add(this.bankRegisterAction);
		this.buttonActions.add(this.securitiesAction);
		this.downloadButton = this.filterPanel
				.addLeftSideButton(this.downloadAction);

		// The filter panel returns one toggle button per view action; grouping them lets only one
		// view button stay selected.
		ButtonGroup tabButtonGroup = new ButtonGroup();
		for (JToggleButton button : this.filterPanel
				.setFilterActions(this.buttonActions)) {
			tabButtonGroup.add(button);
		}

		int x = 0;

		this.actionButton = this.filterPanel
				.addRightSideButton(this.actionAction);

		// Each card change updates the main panel's balance label, so the label follows whichever
		// view is shown.
		this.contentCards = new CardLayout() {
			public void show(Container parent, String name) {
				super.show(parent, name);
				if (InvestAccountDetailPanel.this.mainPanel != null)
					InvestAccountDetailPanel.this.mainPanel.updateBalanceLabel();
			}
		};
		this.contentPanel = new JPanel(this.contentCards);
		this.contentPanel.add(this.portfolio, "portfolio");
		this.contentPanel.add(this.register, "register");
		this.contentPanel.add(this.bankPanel, "bank_register");
		this.contentPanel.add(this.secDetail, "securities");

		JPanel detailPanel = new JPanel(new GridBagLayout());
		detailPanel.add(this.filterPanel, GridC.getc().xy(0, 0).fillx());
		// The content fills grid row 2 and takes all extra space; the notice row sits below it in
		// row 3.
		detailPanel.add(this.contentPanel,
				GridC.getc().xy(0, 2).wxy(1.0F, 1.0F).fillboth());

		this.onlineTxnNotice = new JPanel(new GridBagLayout());
		JLinkLabel noticeLabel = new JLinkLabel(
				this.mdGUI.getStr("pending_txns_msg"), "pending_txns_msg", 4);
		this.onlineTxnNotice.add(noticeLabel, GridC.getc().xy(0, 0).wx(1.0F).east()
				.insets(4, 4, 4, 8));
		// Clicking the pending-transactions link opens the investment register through
		// showOnlineTxns.
		noticeLabel.addLinkListener(new JLinkListener() {
			public void linkActivated(Object link, InputEvent evt) {
				InvestAccountDetailPanel.this.showOnlineTxns();
			}
		});
		detailPanel
				.add(this.onlineTxnNotice, GridC.getc().xy(0, 3).wx(1.0F).fillx());

		setDetailPanel(detailPanel);

		// Called once at construction so the view actions and the balance label pick up the
		// current preferences.
		preferencesUpdated();
	}

	/**
	 * Registers an action under labelKey in the action map. A non-null key stroke is bound in the
	 * input map of the given focus context and set as the action's accelerator.
	 */
	private MDAction addAction(String labelKey, KeyStroke ks, int context) {
		MDAction action = new MDAction(this.mdGUI, labelKey, labelKey, this);
		if (ks != null) {
			getInputMap(context).put(ks, labelKey);
			action.putValue("AcceleratorKey", ks);
		}
		getActionMap().put(labelKey, action);
		return action;
	}

	public void preferencesUpdated() {
		super.preferencesUpdated();

		this.portfolioAction.preferencesUpdated();
		this.registerAction.preferencesUpdated();
		this.bankRegisterAction.preferencesUpdated();
		this.securitiesAction.preferencesUpdated();

		this.newSecurityAction.preferencesUpdated();
		this.delSecurityAction.preferencesUpdated();

		this.mainPanel.updateBalanceLabel();
	}

	/**
	 * Returns the showing register view's register. When portfolio or securities is showing,
	 * currentRegister is null, so the investment register's register is returned.
	 */
	public TxnRegister getRegister() {
		AccountDetailPanel currReg = this.currentRegister == null ? this.register
				: this.currentRegister;
		if ((currReg instanceof InvestRegister)
				|| (currReg instanceof BankInvestPanel)) {
			return currReg.getRegister();
		}
		return this.register.getRegister();
	}

	public Account getAccount() {
		return this.account;
	}

	public synchronized void setAccount(Account account) {
		Account selectedSecurity = null;

		// A SECURITY account is swapped for its parent investment account, and the security is
		// selected later in the securities view.
		if (account.getAccountType() == Account.AccountType.SECURITY) {
			selectedSecurity = account;
			account = selectedSecurity.getParentAccount();
		}

		this.account = account;
		// Adds this panel as a book account listener; goneAway removes it.
		this.book.addAccountListener(this);

		this.secDetail.setAccount(account);
		this.portfolio.setAccount(account);
		this.register.setAccount(account);
		this.bankPanel.setAccount(account);

		this.mainPanel.resetSearchField("", true);

		if (selectedSecurity != null) {
			showSecurities();
			this.secDetail.setSelectedSecurity(selectedSecurity);
		} else {
			// Without a security, the view saved in the account's preference is restored,
			// defaulting to the portfolio view's command.
			this.filterPanel.selectFilter(account.getPreference(
					"sel_inv_view", this.portfolioAction.getCommand()));
		}

		updateOnlineStatus();
	}

	public void activate() {
		this.register.activate();
		this.portfolio.activate();
		this.secDetail.activate();
		this.bankPanel.activate();

		updateOnlineStatus();
		this.mainPanel.updateBalanceLabel();

		// An investment account with no securities is asked once whether to add one. Declining
		// sets gen.asked_to_add_security so the question is not repeated. Accepting opens the
		// new-security window without setting the flag, so if no security results, the question
		// returns on the next activation.
		if ((this.account != null)
				&& (this.account.getSubAccountCount() <= 0)
				&& (!this.account.getBooleanParameter(
						"gen.asked_to_add_security", false))) {
			if (this.mdGUI.askQuestion(this.mdGUI.getStr("no_security_q")))
				createNewSecurity();
			else
				this.account.setParameter("gen.asked_to_add_security", true);
		}
	}

	public void createNewTransaction() {
		createNewTxn();
	}

	/**
	 * Pending downloaded transactions are reached through the investment register, so this always
	 * reports true.
	 */
	public boolean showOnlineTxns() {
		showRegister();
		return true;
	}

	/**
	 * Returns false for a null transaction. Otherwise it returns whether the transaction's account
	 * is this account or one of its descendants.
	 */
	public boolean setCurrentTransaction(AbstractTxn txn) {
		if (txn == null)
			return false;
		editTxn(txn);
		showRegister();
		return txn.getAccount().isDescendantOf(this.account);
	}

	/**
	 * Each view may veto leaving. The first false stops the check and later views are not asked.
	 * The view preference is saved only when every view agrees.
	 */
	public boolean goingAway() {
		if (!this.register.goingAway())
			return false;
		if (!this.secDetail.goingAway())
			return false;
		if (!this.portfolio.goingAway())
			return false;
		if (!this.bankPanel.goingAway())
			return false;

		if (this.account != null) {
			this.account.setPreference("sel_inv_view",
					this.filterPanel.getSelectedFilter());
		}

		return true;
	}

	/**
	 * Any reconciling in progress is canceled before the views are torn down.
	 */
	public void goneAway() {
		if (this.reconcilerWindow != null) {
			this.reconcilerWindow.cancelReconciling();
		}

		this.secDetail.goneAway();
		this.portfolio.goneAway();
		this.register.goneAway();
		this.bankPanel.goneAway();

		this.book.removeAccountListener(this);

		cleanUp();
	}

	/**
	 * A non-empty search while portfolio or securities is showing first switches to the investment
	 * register. For example, "abc" typed in the portfolio view runs showRegister, which sets
	 * currentRegister to register, and then the register is searched. An empty search goes only to
	 * the current register, if there is one.
	 */
	public void updateSearch(String searchStr) {
		searchStr = searchStr.trim();

		if ((!searchStr.isEmpty()) && (this.currentRegister != this.bankPanel)
				&& (this.currentRegister != this.register)) {
			showRegister();
		}

		if (this.currentRegister != null) {
			this.currentRegister.updateSearch(searchStr);
		}
		this.mainPanel.updateBalanceLabel();
	}

	public void accountInfoUpdated() {
	}

	/**
	 * Creates a SECURITY sub-account of this account in the book's base currency and shows its
	 * info window. Returns the new account, or null when that window is canceled.
	 */
	Account createNewSecurity() {
		Account newSecurityAcct = Legacy.makeAccount(this.book, "", -1,
				Account.AccountType.SECURITY, this.book.getCurrencies()
						.getBaseType(), null, null, this.account, 0L);

		AccountInfoWindow aiw = new AccountInfoWindow(this.mdGUI,
				newSecurityAcct, AwtUtil.getFrame(this), true);
		aiw.setVisible(true);
		if (aiw.wasCanceled()) {
			return null;
		}
		return newSecurityAcct;
	}

	void deleteSecurity() {
		// With no securities under the account, the GUI beeps instead of opening the delete
		// window.
		if (this.account.getSubAccountCount() < 1) {
			this.mdGUI.beep();
			return;
		}
		DeleteSecurityWindow dsw = new DeleteSecurityWindow(
				AwtUtil.getFrame(this), this.account, this.mdGUI);
		dsw.setVisible(true);
	}

	void createNewTxn() {
		// With the securities view selected, the new transaction goes into the investment register
		// for the selected security. From the portfolio view (currentRegister null) or the
		// investment register, it goes into the investment register. From the bank register, it
		// stays in the bank register.
		if (this.securitiesAction.getCommand().equals(
				this.filterPanel.getSelectedFilter())) {
			Account securityAccount = this.secDetail.getSelectedSecurity();
			showRegister();
			this.register.createNewTransaction(securityAccount);
		} else if ((this.currentRegister == null)
				|| (this.currentRegister.equals(this.register))) {
			showRegister();
			this.currentRegister.createNewTransaction();
		} else {
			showBankRegister();
			this.currentRegister.createNewTransaction();
		}
	}

	void editTxn(AbstractTxn txn) {
		if (txn == null)
			return;

		// A transaction whose parent is of type BANK opens in the bank register; every other type
		// opens in the investment register.
		if (txn.getParentTxn().getInvestTxnType() == InvestTxnType.BANK) {
			showBankRegister();
			this.bankPanel.setCurrentTransaction(txn);
		} else {
			showRegister();
			this.register.setCurrentTransaction(txn);
		}
	}

	/**
	 * Selects the security in the detail view and switches to the securities view through the
	 * filter panel.
	 */
	void gotoSecurity(Account acct) {
		this.secDetail.setSelectedSecurity(acct);
		this.filterPanel.selectFilter(this.securitiesAction.getCommand());
	}

	public void transactionRemoved(AbstractTxn t) {
	}

	public void transactionAdded(AbstractTxn t) {
	}

	public void transactionModified(AbstractTxn t) {
	}

	/**
	 * The notice is hidden when no account is set or the register already shows downloaded
	 * transactions. Otherwise it shows only when the account has at least one downloaded
	 * transaction.
	 */
	void updateNotifications() {
		if ((this.account == null) || (this.register.showingDownloadedTxns())) {
			this.onlineTxnNotice.setVisible(false);
		} else {
			OnlineTxnList txns = this.account.getDownloadedTxns();
			this.onlineTxnNotice
					.setVisible((txns != null) && (txns.getTxnCount() > 0));
		}
	}

	public void accountModified(Account acct) {
		// Events that arrive while refreshes are suspended, as during ImportTask's bulk import,
		// are ignored. Only a change to this panel's own account updates the online status.
		if (this.mdGUI.getSuspendRefreshes())
			return;
		if (Main.DEBUG)
			System.err.println("account modified: " + acct);
		if ((acct != null) && (this.account != null)
				&& (acct.equals(this.account))) {
			updateOnlineStatus();
		}
	}

	public void accountDeleted(Account parentAccount, Account deletedAccount) {
	}

	public void accountAdded(Account parentAccount, Account newAccount) {
	}

	/**
	 * Balance changes go to the balance label and to both registers, whichever view is showing.
	 */
	public void accountBalanceChanged(Account a) {
		this.mainPanel.updateBalanceLabel();
		this.register.accountBalanceChanged(a);
		this.bankPanel.accountBalanceChanged(a);
	}

	/**
	 * Each show method runs its view action with a synthetic event that carries that action's
	 * command, so the preference and currentRegister are updated. It then selects the matching
	 * toggle button through selectFilter.
	 */
	public void showPortfolio() {
		this.portfolioAction.actionPerformed(new ActionEvent(this, 0,
				this.portfolioAction.getCommand()));
		this.filterPanel.selectFilter(this.portfolioAction.getCommand());
	}

	public void showRegister() {
		this.registerAction.actionPerformed(new ActionEvent(this, 0,
				this.registerAction.getCommand()));
		this.filterPanel.selectFilter(this.registerAction.getCommand());
	}

	public void showBankRegister() {
		this.bankRegisterAction.actionPerformed(new ActionEvent(this, 0,
				this.bankRegisterAction.getCommand()));
		this.filterPanel.selectFilter(this.bankRegisterAction.getCommand());
	}

	public void showSecurities() {
		this.securitiesAction.actionPerformed(new ActionEvent(this, 0,
				this.securitiesAction.getCommand()));
		this.filterPanel.selectFilter(this.securitiesAction.getCommand());
	}

	private void showActionMenu() {
		this.actionButton.getLocation();
		// Opens the popup just below the action button, with its left edge aligned to the button.
		this.actionMenu.show(this.actionButton, 0, this.actionButton.getHeight());
		this.actionMenu.requestFocus();
	}

	public void reconcileAccount() {
		// An open reconciler window is reused. Otherwise the pre-reconcile window asks for the
		// end balance and date. A cancel there leaves reconcilerWindow null.
		if ((this.reconcilerWindow != null) && (this.reconcilerWindow.isVisible())) {
			this.reconcilerWindow.toFront();
			this.reconcilerWindow.requestFocus();
		} else {
			this.reconcilerWindow = null;
			PreReconcilerWindow preRecWin = new PreReconcilerWindow(this.mdGUI, this,
					this.account, false);
			preRecWin.setVisible(true);
			if (preRecWin.wasCancelled()) {
				return;
			}
			this.reconcilerWindow = new ReconcilerWindow(this.mdGUI,
					this.account, preRecWin.getEndBalance(),
					preRecWin.getRecursive(), preRecWin.getAsOfDate(), this);
			this.reconcilerWindow.setVisible(true);
			// Bringing the window forward again is queued with invokeLater, so it runs after the
			// events that are still pending from showing the window.
			SwingUtilities.invokeLater(() -> {
				InvestAccountDetailPanel.this.reconcilerWindow.toFront();
				InvestAccountDetailPanel.this.reconcilerWindow.requestFocus();
			});
		}
	}

	public void printRegister() {
		// Prints the bank register when it is showing; from any other view it switches to the
		// investment register and prints that.
		if (this.bankPanel.equals(this.currentRegister)) {
			this.bankPanel.printRegister();
		} else {
			showRegister();
			this.register.printRegister();
		}
	}

	public void actionPerformed(ActionEvent evt) {
		// Dispatches by comparing the event's command with each action in turn, and the first
		// match wins. The print command is matched against the main menu's print action.
		if (this.portfolioAction.matchesCommand(evt))
			showPortfolio();
		else if (this.bankRegisterAction.matchesCommand(evt))
			showBankRegister();
		else if (this.securitiesAction.matchesCommand(evt))
			showSecurities();
		else if (this.actionAction.matchesCommand(evt))
			showActionMenu();
		else if (this.newSecurityAction.matchesCommand(evt))
			createNewSecurity();
		else if (this.delSecurityAction.matchesCommand(evt))
			deleteSecurity();
		else if (this.mainPanel.mainFrame.mainMenu.printTxnsAction
				.matchesCommand(evt))
			printRegister();
	}
}
