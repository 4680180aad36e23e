/*
 * Detail view for an investment account. A row of toggle buttons in the filter panel switches a
 * card layout among four subpanels: portfolio, investment register, bank register and security
 * detail. The chosen view is saved in the account's "sel_inv_view" preference and restored by
 * setAccount. setAccount points the shared main-menu actions at this panel and registers it as an
 * account listener, and actionPerformed handles those menu commands. Leaving the panel takes two
 * calls: goingAway lets each subpanel veto the switch, and goneAway tears down the subpanels and
 * the listener.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.view.gui.txnreg.TxnFilterPanel;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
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

/**
 * Acts as the listener for its own action menu and for the main-menu actions it claims in
 * setAccount.
 */
public class InvestAccountDetailPanel extends AccountDetailPanel implements PreferencesListener, ActionListener, AccountListener {
	private MDColors colors;
	private TxnFilterPanel filterPanel;
	private Account account;

	private JButton actionButton;
	private JPopupMenu actionMenu;
	/**
	 * The view actions in the order they are handed to the filter panel to build its toggle
	 * buttons.
	 */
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
	 * The register last shown, either the investment register or the bank panel; null until one is
	 * shown. The portfolio and securities views leave it unchanged, so new-transaction and print
	 * commands go to the last register used.
	 */
	private AccountDetailPanel currentRegister;
	
	/**
	 * Builds the subpanels, actions and layout but leaves account null. The view actions write the
	 * view preference to account, so they rely on setAccount having run first.
	 */
	public InvestAccountDetailPanel(AccountPanel main) {
		super( main );
		colors = mdGUI.getColors();
		setLayout( new java.awt.BorderLayout() );
		secDetail = new SecurityDetailPanel(main, this);
		secDetail.setOpaque( true );
		secDetail.setBackground( Color.white );
		portfolio = new PortfolioPanel(main, this);
		register = new InvestRegister(main, this);
		bankPanel = new BankInvestPanel(main, this);
		
		// Clicking the right-side button reaches actionPerformed, which pops up actionMenu below
		// it.
		actionAction = new MDAction( mdGUI, "action_menu", "action_menu", this );
		actionAction.addIcon( mdGUI.getImages().getIcon( "/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png" ) );
		
		actionMenu = new JPopupMenu();
		actionMenu.add( newSecurityAction = new MDAction( mdGUI, "sec_new_security", "sec_new_security", this ));
		actionMenu.add( delSecurityAction = new MDAction( mdGUI, "sec_del_security", "sec_del_security", this ));
		actionMenu.addSeparator();
		// Shares the main menu's new-transaction action, so the popup item and the menu command
		// run the same code.
		actionMenu.add( mainPanel.mainFrame.mainMenu.newTxnAction );
		
		// Each view action shows its card and stores its own command as the account's view
		// preference; the two register views also record themselves in currentRegister.
		portfolioAction = new MDAction( mdGUI, "sec_portfolio_view" ) {
			public void actionPerformed(ActionEvent evt) {
				contentCards.show(contentPanel, "portfolio");
				account.setPreference("sel_inv_view", evt.getActionCommand());				
			}
		};
		registerAction = new MDAction( mdGUI, "sec_register_view" ) {
			public void actionPerformed(ActionEvent evt) {
				contentCards.show(contentPanel, "register");
				register.repaint();
				account.setPreference("sel_inv_view", evt.getActionCommand());
				currentRegister = register;
			}
		};
		securitiesAction = new MDAction( mdGUI, "sec_secdetail_view" ) {
			public void actionPerformed(ActionEvent evt) {
				contentCards.show(contentPanel, "securities");
				account.setPreference("sel_inv_view", evt.getActionCommand());				
			}
		};
		bankRegisterAction = new MDAction( mdGUI, "sec_bankregister_view" ) {
			public void actionPerformed(ActionEvent evt) {
				contentCards.show(contentPanel, "bank_register");
				bankPanel.repaint();
				currentRegister = bankPanel;
				account.setPreference("sel_inv_view", evt.getActionCommand());				
			}
		};
		filterPanel = new TxnFilterPanel( mdGUI );
		buttonActions.add( portfolioAction );
		buttonActions.add( registerAction );
		buttonActions.add( bankRegisterAction );
		buttonActions.add( securitiesAction );

		// Grouping the toggle buttons keeps only one view button selected at a time.
		ButtonGroup tabButtonGroup = new ButtonGroup();
		java.util.List<JToggleButton> buttonList = filterPanel.setFilterActions( buttonActions );
		for ( JToggleButton button : buttonList ) {
			tabButtonGroup.add( button );
		}
		int x = 0;
		actionButton = filterPanel.addRightSideButton( actionAction );
		contentCards = new CardLayout();
		contentPanel = new JPanel(contentCards);
		contentPanel.add(portfolio, "portfolio");
		contentPanel.add(register, "register");
		contentPanel.add(bankPanel, "bank_register");
		contentPanel.add(secDetail, "securities");

		// Replaces the BorderLayout set earlier, before any child is added, so every child below
		// is placed with GridC constraints.
		setLayout(new GridBagLayout());
		
		add( filterPanel, GridC.getc().xy(0, 0).fillx() );
		add( contentPanel, GridC.getc().xy(0, 2).wxy(1,1).fillboth() );
		// Link bar for pending downloaded transactions; its visibility is driven by
		// updateNotifications, and clicking it switches to the investment register.
		onlineTxnNotice = new JPanel(new GridBagLayout());
		JLinkLabel txns = new JLinkLabel(mdGUI.getStr("pending_txns_msg"), "pending_txns_msg", 4);
		onlineTxnNotice.add(txns, GridC.getc().xy(0, 0).wx(1).east().insets(4, 4, 4, 8));
		txns.addLinkListener(new JLinkListener() {
			public void linkActivated(Object src, InputEvent evt) {
				showOnlineTxns();					
			}
		});
		add(onlineTxnNotice, GridC.getc().xy(0, 3).wx(1).fillx());
		// Runs last because it calls preferencesUpdated on every MDAction, all of which must
		// already exist.
		preferencesUpdated();
	}
	
	/**
	 * Binds the key stroke to the same key in both the input map and the action map so the key
	 * triggers the action. The accelerator value lets menus display the shortcut.
	 */
	private MDAction addAction(String key, KeyStroke keyStroke, int whenInFocused) {
		MDAction action = new MDAction( mdGUI, key, key, this );
		if (keyStroke != null) {
			getInputMap(whenInFocused).put(keyStroke, key);
			action.putValue( Action.ACCELERATOR_KEY, keyStroke );
		}
		getActionMap().put(key, action);
		return action;
	}

	public void preferencesUpdated() {
		super.preferencesUpdated();
		portfolioAction.preferencesUpdated();
		registerAction.preferencesUpdated();
		bankRegisterAction.preferencesUpdated();
		securitiesAction.preferencesUpdated();
		newSecurityAction.preferencesUpdated();
		delSecurityAction.preferencesUpdated();
		mainPanel.updateBalanceLabel();
	}
	
	public Account getAccount() { return account; }
	
	/**
	 * A security account is swapped for its parent investment account, and the security is then
	 * selected in the securities view. Any other account restores its saved view, with portfolio
	 * as the default.
	 */
	public synchronized void setAccount(Account acct) {
		Account security = null;
		if (acct.getAccountType()==Account.AccountType.SECURITY) {
			security = acct;
			acct = security.getParentAccount();
		}
		this.account = acct;
		// add account listener
		book.addAccountListener(this);
		this.secDetail.setAccount(acct);
		this.portfolio.setAccount(acct);
		this.register.setAccount(acct);
		this.bankPanel.setAccount(acct);
		mainPanel.resetSearchField("", true);		
		// Points the shared main-menu actions at this panel, so their commands arrive in
		// actionPerformed.
		mainPanel.mainFrame.mainMenu.newTxnAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.printTxnsAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.reconcileAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.openWebsiteAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.setupOnlineAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.setupOnlineBPAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.showOnlineBPAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.sendOnlineBPAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.downloadTxnsAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.forgetPasswdsAction.setCallback(this);
		if (security!=null) {
			showSecurities();
			this.secDetail.setSelectedSecurity(security);
		} else {
			String viewPref = acct.getPreference("sel_inv_view", portfolioAction.getCommand());
			filterPanel.selectFilter(viewPref);
		}
		updateOnlineStatus();
}

	/**
	 * While the account has no securities and the "gen.asked_to_add_security" flag is false, asks
	 * whether to add one. The flag is set only when the user declines, so accepting and then
	 * cancelling the dialog means the question comes back on the next activation.
	 */
	public void activate() {
		register.activate();
		portfolio.activate();
		secDetail.activate();
		bankPanel.activate();
		updateOnlineStatus();
		mainPanel.updateBalanceLabel();
		if ( account!=null && account.getSubAccountCount()<=0 ) {
			if ( account.getBooleanParameter("gen.asked_to_add_security", false )==false ) {
				boolean addSecurity = mdGUI.askQuestion(mdGUI.getStr("no_security_q"));
				if ( addSecurity ) { 
					createNewSecurity();
				} else {
					account.setParameter("gen.asked_to_add_security", true);
				}
			}
		}
	}

	public void createNewTransaction() {
		createNewTxn();
	}
	
	public boolean showOnlineTxns(){
		showRegister();
		return true;
	}
	
	/**
	 * Returns whether the transaction's account is this account or one of its descendants; a null
	 * transaction returns false.
	 */
	public boolean setCurrentTransaction(AbstractTxn txn) {
		if (txn==null)
			return false;
		editTxn( txn );
		showRegister();
		return txn.getAccount().isDescendantOf(account);
	}
	
	/**
	 * Asks the register, security detail, portfolio and bank panel in that order; the first veto
	 * stops the check and later panels are not asked. The selected view is saved only when all
	 * four agree.
	 */
	public boolean goingAway() {
		if (!register.goingAway())
			return false;
		if (!secDetail.goingAway())
			return false;
		if (!portfolio.goingAway())
			return false;
		if (!bankPanel.goingAway())
			return false;
		if ( account!=null )
			account.setPreference("sel_inv_view", filterPanel.getSelectedFilter());
		return true;
	}
	
	/**
	 * Cancels any open reconciliation before the subpanels go away, then stops listening to the
	 * book.
	 */
	public void goneAway() {
		if (reconcilerWindow != null) {
			reconcilerWindow.cancelReconciling();
		}
		secDetail.goneAway();
		portfolio.goneAway();
		register.goneAway();
		bankPanel.goneAway();
		book.removeAccountListener( this );		
	}
	
	/**
	 * A non-blank search switches to the investment register. A blank one is still passed on so
	 * the register can clear its filter.
	 */
	public void updateSearch( final String str ) {
		String searchStr = str.trim();
		if ( searchStr.length()>0 ) {
			showRegister();
		}
		register.updateSearch(searchStr);
		mainPanel.updateBalanceLabel();
	}
	
	public void accountInfoUpdated() { }
	
	/**
	 * Creates a security account under this account in the book's base currency before showing the
	 * info dialog. Returns null when the dialog reports a cancel, and otherwise refreshes whether
	 * new transactions are allowed.
	 */
	Account createNewSecurity() {
		Account newSecurityAcct = Legacy.makeAccount(book, "", 
				-1,
				Account.AccountType.SECURITY, book.getCurrencies().getBaseType(),
				null, null, account, 0);
		AccountInfoWindow aiw = new AccountInfoWindow(mdGUI, newSecurityAcct,
				AwtUtil.getFrame(this), true);
		aiw.setVisible(true);
		if (aiw.wasCanceled()) {
			return null;
		}
		securityModified( this.account );
		return newSecurityAcct;
	}
	
	/**
	 * Beeps instead of opening the dialog when the account has no securities to delete.
	 */
	void deleteSecurity() {
		if (account.getSubAccountCount() < 1) {
			mdGUI.beep();
			return;
		}
		DeleteSecurityWindow dsw = new DeleteSecurityWindow(
				AwtUtil.getFrame(this),
				this.account, mdGUI);
		dsw.setVisible(true);
		securityModified( this.account );
	}
	
	/**
	 * Uses the bank register only if it was the last register shown; otherwise, including the
	 * first call when currentRegister is null, it uses the investment register. Either show method
	 * sets currentRegister, so it is non-null at the call below.
	 */
	void createNewTxn() {
		if ( currentRegister !=null && !currentRegister.equals(register)) {
			showBankRegister();
		}	else {
			showRegister();
		}
		currentRegister.createNewTransaction();
	}
	
	/**
	 * Chooses the register from the invest type of the parent transaction: BANK goes to the bank
	 * panel and every other type goes to the investment register.
	 */
	void editTxn(AbstractTxn txn) {
		if ( txn==null )
			return;
		if ( TxnUtil.getInvestTxnType(txn.getParentTxn()).equals(InvestTxnType.BANK) ) {
			showBankRegister();
			bankPanel.setCurrentTransaction(txn);
		} else {
			showRegister();
			register.setCurrentTransaction(txn);
		}
	}

	/**
	 * Selects the security first, then switches the filter to the securities view.
	 */
	void gotoSecurity( Account acct ) {
		secDetail.setSelectedSecurity( acct );
		filterPanel.selectFilter(securitiesAction.getCommand());
	}
	
	public void transactionRemoved(AbstractTxn txn) { }
	
	public void transactionAdded(AbstractTxn txn) { }
	
	public void transactionModified(AbstractTxn txn) { }
	
	/**
	 * The notice is visible only when an account is set, the register is not already showing
	 * downloaded transactions, and the downloaded list is non-null and non-empty.
	 */
	void updateNotifications() {
		if ( account!=null && !register.showingDownloadedTxns() ) {
			OnlineTxnList txns = account.getDownloadedTxns();
			onlineTxnNotice.setVisible( txns!=null && txns.getTxnCount()>0 );
		}
		else {
			onlineTxnNotice.setVisible( false );
		}
	}
	
	/**
	 * Ignored while refreshes are suspended and for any account other than this panel's own
	 * account.
	 */
	public void accountModified(Account acct) {
		if (mdGUI.getSuspendRefreshes())
			return;
		if (Main.DEBUG) {
			System.err.println("account modified: "+acct);
		}
		if ( acct==null || account==null || !acct.equals(account) )
			return;
		securityModified(acct);
		updateOnlineStatus();
	}
	
	public void accountDeleted(Account parent, Account deletedAccount) { }
	
	public void accountAdded(Account parent, Account addedAccount) { }
	
	/**
	 * New transactions are enabled only while the account has at least one security. For example,
	 * 0 sub-accounts disables them and 1 enables them.
	 */
	public void securityModified(Account acc) {
		if ( acc != null ) {
			mainPanel.mainFrame.mainMenu.newTxnAction.setEnabled(acc.getSubAccountCount()>0);
		}
	}
	
	public void accountBalanceChanged( Account acct ) {
		mainPanel.updateBalanceLabel();
		register.accountBalanceChanged(acct);
		bankPanel.accountBalanceChanged(acct);
	}
	
	/**
	 * Runs the view action directly with its own command, which updates the card, the preference
	 * and currentRegister, and then syncs the toggle button to match.
	 */
	public void showPortfolio() {
		portfolioAction.actionPerformed( new ActionEvent(this, 0, portfolioAction.getCommand()) );
		filterPanel.selectFilter(portfolioAction.getCommand());
	}

	public void showRegister() {
		registerAction.actionPerformed( new ActionEvent(this, 0, registerAction.getCommand()) );
		filterPanel.selectFilter(registerAction.getCommand());
	}

	public void showBankRegister() {
		bankRegisterAction.actionPerformed( new ActionEvent(this, 0, bankRegisterAction.getCommand()) );
		filterPanel.selectFilter(bankRegisterAction.getCommand());
	}

	public void showSecurities() {
		securitiesAction.actionPerformed( new ActionEvent(this, 0, securitiesAction.getCommand()) );
		filterPanel.selectFilter(securitiesAction.getCommand());
	}
	
	/**
	 * Pops the menu up directly under the action button, using the button's height as the vertical
	 * offset.
	 */
	private void showActionMenu() {
		actionButton.getLocation();
		actionMenu.show(actionButton, 0, actionButton.getHeight());
		actionMenu.requestFocus();
	}

	/**
	 * Kept so that a second reconcile request brings the active window to the front instead of
	 * opening another.
	 */
	private ReconcilerWindow reconcilerWindow = null;
	
	/**
	 * The pre-reconcile dialog collects the end balance, recursive flag and as-of date. Cancelling
	 * it leaves reconcilerWindow null.
	 */
	private void reconcileAccount() {
		if (reconcilerWindow != null && reconcilerWindow.isActive()) {
			reconcilerWindow.toFront();
			reconcilerWindow.requestFocus();
			return;
		}
		reconcilerWindow = null;
		PreReconcilerWindow preRecWin = new PreReconcilerWindow(
				mdGUI, this, account, false);
		preRecWin.setVisible(true);
		if (preRecWin.wasCancelled()) {
			return;
		}
		reconcilerWindow = new ReconcilerWindow(mdGUI, account,
				preRecWin.getEndBalance(),
				preRecWin.getRecursive(),
				preRecWin.getAsOfDate(),
				this);
		reconcilerWindow.setVisible( true );
	}
	
	public void actionPerformed(ActionEvent evt) {
		if ( portfolioAction.matchesCommand(evt) ) {
			showPortfolio();
		}
		else if ( bankRegisterAction.matchesCommand(evt) ) {
			showBankRegister();
		}
		else if ( securitiesAction.matchesCommand(evt) ) {
			showSecurities();
		}
		else if ( mainPanel.mainFrame.mainMenu.newTxnAction.matchesCommand(evt) ) {
			// Deferred with invokeLater so the new transaction is created after the current event
			// has finished processing.
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					createNewTransaction();
				}
			});
		}
		else if ( actionAction.matchesCommand(evt) ) {
			showActionMenu();
		}
		else if ( newSecurityAction.matchesCommand(evt) ) {
			createNewSecurity();
		}
		else if ( delSecurityAction.matchesCommand(evt) ) {
			deleteSecurity();
		}
		else if (mainPanel.mainFrame.mainMenu.reconcileAction.matchesCommand(evt)) {
			reconcileAccount();
		}
		else if (mainPanel.mainFrame.mainMenu.openWebsiteAction.matchesCommand(evt)) {
			mdGUI.showAccountWebsite(this);
		}
		else if (mainPanel.mainFrame.mainMenu.setupOnlineAction.matchesCommand(evt)) {
			mdGUI.setupOnlineBanking(this);
		}
		else if (mainPanel.mainFrame.mainMenu.downloadTxnsAction.matchesCommand(evt)) {
			// The download runs on the background thread so the UI stays responsive.
			mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(new DLTxnsRunnable(account));			
		}
		else if (mainPanel.mainFrame.mainMenu.forgetPasswdsAction.matchesCommand(evt)) {
			mdGUI.getOnlineManager().clearAuthenticationCache();
		}
		else if (mainPanel.mainFrame.mainMenu.printTxnsAction.matchesCommand(evt)) {
			// Prints the bank register only if it was the last register shown; otherwise switches
			// to the investment register and prints that.
			if ( currentRegister != null && currentRegister.equals( bankPanel ) ) {
				bankPanel.printRegister();
			} else {
				showRegister();
				register.printRegister();
			}
		}
	}
	
	/**
	 * Captures the account when the command fires, so a later setAccount does not change which
	 * account is downloaded.
	 */
	private class DLTxnsRunnable implements Runnable {
		private Account acct;
		
		DLTxnsRunnable(Account acct) {
			this.acct = acct;
		}
		public void run() {		
			mdGUI.getOnlineManager().downloadTransactions(mainPanel, acct);
		}		
	}
	
}
