/*
 * Shows one account's transactions in a register, with a bar of filter toggle buttons, a free-text
 * search, and a split view that separates new transactions from confirmed ones. Nothing is tied to
 * an account until setAccount runs. That call builds the account-bound searches, picks a
 * column-preferences key from the account type and restores the saved filter. It also registers
 * the panel as an account listener and installs it as the callback for main-menu actions, which
 * then reach actionPerformed. The filter buttons, updateSearch and setSplitView all end in
 * reg.setSecondaryFilter. goingAway saves column widths and the selected filter, and goneAway
 * detaches the register and the listener.
 */
package com.pelnovia.apps.md.view.gui.acctpanels;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.pelnovia.apps.md.view.gui.AccountDetailPanel;
import com.pelnovia.apps.md.view.gui.AccountPanel;
import com.pelnovia.apps.md.view.gui.AggregateTxnSearch;
import com.pelnovia.apps.md.view.gui.CustomFilterButton;
import com.pelnovia.apps.md.view.gui.FlatButtonUI;
import com.pelnovia.apps.md.view.gui.GenericTxnSearch;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDURLUtil;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.OKButtonWindow;
import com.pelnovia.apps.md.view.gui.PreReconcilerWindow;
import com.pelnovia.apps.md.view.gui.ReconcilerWindow;
import com.pelnovia.apps.md.view.gui.ToolbarLabel;
import com.pelnovia.apps.md.view.gui.ofxbills.PaymentPane;
import com.pelnovia.apps.md.view.gui.txnreg.OnlineTxnStatusPanel2;
import com.pelnovia.apps.md.view.gui.txnreg.TxnDetailsPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnFilterPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnInfoPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterType;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Acts as the ActionListener for the main-menu actions that setAccount points at it, and as an
 * AccountListener on the book so that balance changes trigger a refresh.
 */
public class BankAcctPanel extends AccountDetailPanel
implements ActionListener,
AccountListener
{

	// the account who's transactions are being displayed
	protected Account acct;
	// the register that will show the transactions in this account
	protected TxnRegister reg;
	// a search used to find txns for this account
	protected TxnSearch txnSearch;
	// the prefs that we use to store the column widths and visible columns
	protected String colPrefs = null;
	// the filter panel which is displayed at the top of the screen
	protected TxnFilterPanel filterPanel;
	// a panel where we may want to put online banking related controls
	protected JPanel onlinePanel;
	// label for online tranasctions
	private JLabel showOnlineTxnsLabel;
	// label for dividing points
	private JLabel dividerLabel;

	/**
	 * Holds the six preset filter toggles plus the custom filter's main button, so only one of
	 * them is selected at a time.
	 */
	private ButtonGroup filterButtonGroup;
	private CustomFilterButton customButton;
	protected TxnRegisterType registerType;
	/**
	 * The filter last picked on the filter bar, starting as the all-filter. updateSearch ANDs it
	 * with the search terms, and setSplitView reapplies it after swapping searches.
	 */
	protected TxnSearch txnFilter;
	/**
	 * This and the next two searches are rebuilt on each setAccount call, and each compares
	 * transactions against that call's account by reference.
	 */
	private TxnSearch confirmedTxnsSearch;
	private TxnSearch unconfirmedTxnsSearch;
	private TxnSearch acctTxnsSearch;
	private MDAction toggleSplitViewAction;
	private MDAction showOnlineTxnsAction;
	/**
	 * Set to true for the whole of setAccount; setLoading lets subclasses set it directly.
	 */
	private final AtomicBoolean _loading = new AtomicBoolean(false);

	public BankAcctPanel(AccountPanel parent) {
		super(parent);

		setOpaque(false);
		onlinePanel = new JPanel(new BorderLayout());

		setLayout(new GridBagLayout());
		registerType = new TxnRegisterType(mdGUI);
		reg = new TxnRegister(mdGUI, book, registerType);
		// Two detail panels go under the register, in this order: online status first, then
		// transaction details.
		reg.setDetailPanels(Arrays.asList(new TxnInfoPanel[]{
				new OnlineTxnStatusPanel2(mdGUI, mainPanel.mainFrame, reg),
				new TxnDetailsPanel(mdGUI, reg)}));
		// Flips between split and combined views, based on whether the register's secondary list
		// is visible right now.
		toggleSplitViewAction = new MDAction(mdGUI, null, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				setSplitView(!reg.isSecondaryListVisible());
			}
		});
		// Sets the starting icon from the register's initial secondary-list visibility, before any
		// account is bound.
		updateSplitViewButton();
		dividerLabel = new JLabel(" ", JLabel.CENTER);
		// Placed between the register's lists; updateNotifications writes the
		// unconfirmed-transaction count into it.
		reg.setDividerComponent(dividerLabel);

		txnFilter = TxnRegister.allTxnFilter;
		filterPanel = new TxnFilterPanel(mdGUI);

		filterButtonGroup = new ButtonGroup();


		// The buttons follow the order of this list, and the custom filter button is inserted at
		// index filterActions.size(), which is 6, after the presets. The default that setAccount
		// passes to selectFilter, "txn_filter_all", is the first action's command.
		ArrayList<Action> filterActions = new ArrayList<Action>();
		filterActions.add(makeFilterAction(TxnRegister.allTxnFilter, "txn_filter_all"));
		filterActions.add(makeFilterAction(TxnRegister.newTxnFilter, "new"));
		filterActions.add(makeFilterAction(TxnRegister.unclearedTxnFilter, "uncleared"));
		filterActions.add(makeFilterAction(TxnRegister.lastThirtyTxnFilter, "last30"));
		filterActions.add(makeFilterAction(TxnRegister.thisMonthTxnFilter, "thismonth"));
		filterActions.add(makeFilterAction(TxnRegister.thisYearTxnFilter, "thisyear"));
		JToggleButton lastButton = null;
		for (JToggleButton button : filterPanel.setFilterActions(filterActions)) {
			filterButtonGroup.add(button);
			lastButton = button;
		}
		// Only the last preset button returned is restyled as a MIDDLE flat button, and the custom
		// filter button is placed after it; if no buttons come back, nothing is restyled.
		if (lastButton != null) {
			mdGUI.applyFilterBarProperties(lastButton, FlatButtonUI.FlatButtonType.MIDDLE);
		}
		customButton = new CustomFilterButton(this, mdGUI);
		filterButtonGroup.add(customButton.getMainButton());
		filterPanel.addCenterPanelButton(customButton, filterActions.size());
		filterPanel.addRightSideButton(mainPanel.mainFrame.mainMenu.newTxnAction);
		filterPanel.addRightSideButton(toggleSplitViewAction).setBorder(PelnoviaLAF.emptyBorder);


		// construct and add the register panel
		add(filterPanel, GridC.getc(0, 0).wx(1).colspan(2).fillboth());
		add(onlinePanel, GridC.getc(0, 1).fillx());
		add(reg, GridC.getc().xy(0, 3).wxy(1, 1).fillboth());
		showOnlineTxnsLabel = MDURLUtil.makeLink(
				new ToolbarLabel(mdGUI, mdGUI.getStr("pending_txns_msg")),
				showOnlineTxnsAction);

		// Runs last, once every component it may touch has been created.
		preferencesUpdated();
	}


	/**
	 * Stores the filter in txnFilter before anything else, so later searches and split toggles
	 * reuse it. If the search box has non-blank text, updateSearch combines the filter with those
	 * terms. Otherwise the filter becomes the secondary filter directly and the filtered balance
	 * is switched off.
	 */
	public MDAction makeFilterAction(final TxnSearch filter, String actionCommand) {
		final MDAction filterAction = new MDAction(mdGUI, filter.toString(), actionCommand, null) {
			public void actionPerformed(ActionEvent evt) {
				txnFilter = filter;
				String search = thisPanel.getMainPanel().getSearchText().trim();
				if (search.length() > 0) {
					updateSearch(search);
				} else {
					reg.setSecondaryFilter(filter);
					reg.getTxnModel().setFilteredBal(false);
				}
			}
		};
		return filterAction;
	}

	private void updateSplitViewButton() {
		// While the split view is showing, the icon is the combined one, matching the view a click
		// would switch to.
		final String imageID = reg.isSecondaryListVisible() ?
				"/com/pelnovia/apps/md/view/gui/icons/reg_combined.png" :
				"/com/pelnovia/apps/md/view/gui/icons/reg_split.png";
		toggleSplitViewAction.putValue(MDAction.SMALL_ICON, mdGUI.getImages().getIcon(imageID));
	}


	/**
	 * Selected transactions are captured first and restored after the swap, so the same rows stay
	 * selected. The split view puts confirmed transactions in the main list and new ones in the
	 * secondary list. The combined view shows every account transaction and pairs it with
	 * noTxnFilter. In both views the stored txnFilter replaces any search filter set by
	 * updateSearch.
	 */
	private void setSplitView(boolean splitView) {
		AbstractTxn[] selectedTxns = reg.getSelectedTxns();
		if (splitView) {
			reg.setTxnSearch(confirmedTxnsSearch, unconfirmedTxnsSearch);
			reg.setSecondaryFilter(txnFilter);
			reg.setSecondaryListVisible(true);
		} else {
			reg.setTxnSearch(acctTxnsSearch, TxnRegister.noTxnFilter);
			reg.setSecondaryFilter(txnFilter);
			reg.setSecondaryListVisible(false);
		}
		reg.setSelectedTransactions(selectedTxns);
		updateSplitViewButton();
	}

	// while searching, shows the total of the matching transactions
	public String getBalanceString() {
		if (acct == null) {
			return null;
		}
		if (mainPanel.getSearchText().length() > 0) {
			// Keeps the sign consistent with the account's balance. For example, with a negated
			// balance, a register value of 12500 is formatted as -12500 after "total: ".
			final int mult = acct.balanceIsNegated() ? -1 : 1;
			final CurrencyType curr = acct.getCurrencyType();
			return mdGUI.getStr("total") + ": " + curr.formatFancy(mult *reg.getTxnValue(), prefs.getDecimalChar());
		}
		return super.getBalanceString();
	}


	/**
	 * Builds an AND of the current bar filter and one criterion per whitespace-separated word. For
	 * example, "rent 1200" yields txnFilter, a text criterion for "rent", and a numeric criterion
	 * for "1200" that uses the preferred decimal character. Blank input falls back to txnFilter
	 * alone. In both cases the balance label is refreshed, so getBalanceString switches between
	 * the search total and the normal balance.
	 */
	public void updateSearch(String searchStr) {

		searchStr = searchStr.trim();
		if (searchStr.length() > 0) {
			AggregateTxnSearch newSearch = new AggregateTxnSearch();
			// AND all of the terms
			newSearch.setGrouping((byte) 2);

			// break up the search into words, removing white space
			StringTokenizer tokenizer = new StringTokenizer(searchStr);

			// Added first, so the search only narrows whatever filter button is selected.
			newSearch.addCriteria(txnFilter);

			// go through each word, breaking it up into a number or string search
			while (tokenizer.hasMoreTokens()) {
				String str = tokenizer.nextToken();
				if (str == null) {
					break;
				}
				str = str.trim();
				if (str.length() <= 0) {
					continue;
				}

				// convert the string to a number if we can ( using the generic locale )
				if (StringUtils.isNumeric(str)) {
					// add a generic number search
					newSearch.addCriteria(new GenericTxnSearch(70,
							str, prefs.getDecimalChar()));
				} else {
					// add a text search
					newSearch.addCriteria(new GenericTxnSearch(
							50, str));
				}
			}
			reg.setSecondaryFilter(newSearch);

		} else {
			// use the default filter
			reg.setSecondaryFilter(txnFilter);
		}
		// update the balance label
		mainPanel.updateBalanceLabel();
	}

	protected void setLoading(boolean value) {
		_loading.set(value);
	}

	/**
	 * Rebinds the whole panel to a new account. Searches, the preference key, the filter
	 * selection, the view and the menu callbacks are all reset in order, and _loading stays true
	 * until the end.
	 */
	public synchronized void setAccount(final Account acct) {
		_loading.set(true);

		this.acct = acct;

		// Confirmed and unconfirmed split the account's transactions by isNew. All three searches
		// report matchesAll as false, so matching goes through matches.
		confirmedTxnsSearch = new TxnSearch() {
			public boolean matches(Txn txn) {
				return (txn.getAccount() == acct) && !txn.isNew();
			}

			public boolean matchesAll() {
				return false;
			}
		};
		unconfirmedTxnsSearch = new TxnSearch() {
			public boolean matches(Txn txn) {
				return (txn.getAccount() == acct) && txn.isNew();
			}

			public boolean matchesAll() {
				return false;
			}
		};
		acctTxnsSearch = new TxnSearch() {
			public boolean matches(Txn txn) {
				return (txn.getAccount() == acct);
			}

			public boolean matchesAll() {
				return false;
			}
		};
		txnSearch = acctTxnsSearch;


		registerType.setColumnIDsForAcct(acct);

		// Chooses the key used in goingAway as "col_widths." plus the key. For example, a credit
		// card account saves under "col_widths.cc". Asset, liability, expense and income accounts
		// share "misc", and any other type keeps "none".
		colPrefs = "none";
		switch (acct.getAccountType()) {
			case CREDIT_CARD:
				colPrefs = "cc";
				break;
			case INVESTMENT:
				colPrefs = "invest";
				break;
			case SECURITY:
				colPrefs = "security";
				break;
			case BANK:
				colPrefs = "bank";
				break;
			case ASSET:
				colPrefs = "misc";
				break;
			case LIABILITY:
				colPrefs = "misc";
				break;
			case EXPENSE:
				colPrefs = "misc";
				break;
			case INCOME:
				colPrefs = "misc";
				break;
			default:
				break;
		}

		// Added on each bind; goneAway removes it.
		book.addAccountListener(this);

		// set the initial balance
		reg.setStartBalance(acct.getStartBalance(), acct.balanceIsNegated());
		
		customButton.setAcct(acct);
		// Restores the filter that goingAway saved for this account, defaulting to the all-filter.
		filterPanel.selectFilter(acct.getPreference("sel_reg_filter", "txn_filter_all"));


		reg.setPreferencesKey(colPrefs);
		
		// Passes the current visibility, so the register gets searches for the new account while
		// the view the user had stays the same.
		setSplitView(reg.isSecondaryListVisible());

		// Empties the search field, so a search from the previous account does not carry over.
		mainPanel.resetSearchField("", true);

		// the next batch of items installs the callbacks
		mainPanel.mainFrame.mainMenu.newTxnAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.reconcileAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.printChecksAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.printTxnsAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.openWebsiteAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.setupOnlineAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.setupOnlineBPAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.showOnlineBPAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.sendOnlineBPAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.downloadTxnsAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.forgetPasswdsAction.setCallback(this);

		// Runs after the start balance and callbacks are in place, so the label reflects the new
		// account.
		mainPanel.updateBalanceLabel();

		updateNotifications();

		_loading.set(false);
	}

	// in an account, the account is what we've set
	public Account getAccount() {
		return acct;
	}

	/**
	 * Returns false when no show-online action is set; otherwise it runs the action with a null
	 * event and returns true.
	 */
	public boolean showOnlineTxns() {
		if (showOnlineTxnsAction != null) {
			showOnlineTxnsAction.actionPerformed(null);
			return true;
		}
		return false;
	}

	/**
	 * Reacts only to changes to this panel's own account, compared with equals; a null on either
	 * side is ignored.
	 */
	public void accountModified(Account account) {
		if (account != null && acct != null && acct.equals(account)) {
			updateOnlineStatus();
		}
	}

	/**
	 * Both refresh and accountBalanceChanged enqueue work here, and it ends in reallyRefresh.
	 */
	private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() {
			public void run() {
				reallyRefresh();
			}
		});

	/**
	 * Skips the refresh entirely while the GUI suspends refreshes.
	 */
	void refresh() {
		if (mdGUI.getSuspendRefreshes()) {
			return;
		}
		refresher.enqueueRefresh();
	}

	/**
	 * The parameter shadows the field, so a balance change in any account enqueues a refresh, and
	 * the suspend check in refresh is bypassed.
	 */
	public void accountBalanceChanged(Account acct) {
		refresher.enqueueRefresh();
	}

	/**
	 * Reads the bound account field; it rereads the start balance and then updates the label and
	 * notifications.
	 */
	void reallyRefresh() {
		reg.setStartBalance(acct.getStartBalance(), acct.balanceIsNegated());

		mainPanel.updateBalanceLabel();
		updateNotifications();
	}


	public void accountDeleted(Account parentAcct, Account acct) {
	}

	public void accountAdded(Account parentAcct, Account acct) {
	}


	/**
	 * Picks the singular message only for a count of exactly 1, then replaces {count}. For
	 * example, 3 uses "n_unconfirmed_txns" with "3" substituted, and 0 also uses the plural
	 * message.
	 */
	protected void updateNotifications() {
		// new transactions
		int numUnconfirmedTxns = acct.getUnconfirmedTxnCount();
		// get the message text from the resource
		String newTxnsText = mdGUI.getStr(numUnconfirmedTxns == 1
				? "1_unconfirmed_txn"
				: "n_unconfirmed_txns");
		newTxnsText = StringUtils.replaceAll(newTxnsText,
				"{count}", String.valueOf(numUnconfirmedTxns));


		dividerLabel.setText(newTxnsText);
	}


	/**
	 * Saves only once an account is bound. Column widths are stored both as a global setting under
	 * the type key and on the account, along with the selected filter name that setAccount
	 * restores. It returns true in every case.
	 */
	public boolean goingAway() {
		if (acct != null && colPrefs != null) {
			String colWidthStr = reg.getColumnPreferences();
			prefs.setSetting("col_widths." + colPrefs, colWidthStr);
			acct.setPreference("gui.col_widths", colWidthStr);
			acct.setPreference("sel_reg_filter", filterPanel.getSelectedFilter());
		}
		return true;
	}


	/**
	 * Undoes the listener registration made in setAccount, after letting the register release its
	 * own resources.
	 */
	public void goneAway() {
		reg.goneAway();
		book.removeAccountListener(this);
	}


	/**
	 * Starts editing an empty parent transaction in this account, using lastTxnDate for both date
	 * arguments and the current time as the third.
	 */
	public void createNewTransaction() {
		reg.beginEditing(ParentTxn.makeParentTxn(book,
				lastTxnDate, lastTxnDate, System.currentTimeMillis(),
				"", acct, "", "", -1, (byte) 40));
	}

	/**
	 * The parent transaction belongs to this panel's account, while its single split moves the
	 * amount to the given account. Both carry the description, and editing starts before the
	 * transaction is returned.
	 */
	public ParentTxn createNewTransaction(Account account, int date,
										  String description, long amount) {

		ParentTxn txn = ParentTxn.makeParentTxn(book,
				date, date, System.currentTimeMillis(),
				"", acct, description, "", -1, (byte) 40);
		SplitTxn splitTxn = SplitTxn.makeSplitTxn(txn,
				amount, amount, -1, account, description, -1, (byte) 40);
		txn.addSplit(splitTxn);
		reg.beginEditing(txn);

		return txn;
	}

	/**
	 * A transaction whose parent has a negative old ID is opened for editing; any other is just
	 * made current.
	 */
	public boolean setCurrentTransaction(AbstractTxn txn) {
		if (txn.getParentTxn().getOldTxnID() < 0) {
			return reg.beginEditing(txn);
		}
		return reg.setCurrentTxn(txn);
	}

	/**
	 * Scrolls the register back to its logical position and refreshes the online status each time
	 * the panel is activated.
	 */
	public void activate() {
		reg.scrollToLogicalPosition();
		updateOnlineStatus();
	}

	ReconcilerWindow reconcilerWindow = null;

	/**
	 * An active reconciler window is brought to the front and focused. Otherwise the pre-reconcile
	 * dialog collects the end balance, recursive flag and as-of date, and cancelling it leaves
	 * reconcilerWindow null.
	 */
	private void reconcileAccount() {
		if (reconcilerWindow == null ||
				!reconcilerWindow.isActive()) {
			reconcilerWindow = null;
			PreReconcilerWindow preRecWin =
					new PreReconcilerWindow(mdGUI, mainPanel.mainFrame, acct, true);
			preRecWin.setVisible(true);
			if (preRecWin.wasCancelled()) {
				return;
			}
			reconcilerWindow = new ReconcilerWindow(mdGUI, acct,
					preRecWin.getEndBalance(), preRecWin.getRecursive(),
					preRecWin.getAsOfDate(),
					this);
			reconcilerWindow.setVisible(true);
		} else {
			reconcilerWindow.toFront();
			reconcilerWindow.requestFocus();
		}
	}

	/**
	 * Dispatches by matching the event against each menu action that setAccount registered.
	 * Sending bill payments and downloading transactions run on the background thread, and an
	 * unmatched event is printed to standard error.
	 */
	public void actionPerformed(ActionEvent evt) {
		// if we have a new transaction menu item command then bring it on
		if (mainPanel.mainFrame.mainMenu.newTxnAction.matchesCommand(evt)) {
			createNewTransaction();
		} else if (mainPanel.mainFrame.mainMenu.reconcileAction.matchesCommand(evt)) {
			reconcileAccount();
		} else if (mainPanel.mainFrame.mainMenu.printChecksAction.matchesCommand(evt)) {
			mdGUI.showPrintChecksWindow(mainPanel.mainFrame, acct);
		} else if (mainPanel.mainFrame.mainMenu.printTxnsAction.matchesCommand(evt)) {
			reg.printRegister(acct.getFullAccountName());
		} else if (mainPanel.mainFrame.mainMenu.openWebsiteAction.matchesCommand(evt)) {
			mdGUI.showAccountWebsite(this);
		} else if (mainPanel.mainFrame.mainMenu.setupOnlineAction.matchesCommand(evt)) {
			mdGUI.setupOnlineBanking(this);
		} else if (mainPanel.mainFrame.mainMenu.setupOnlineBPAction.matchesCommand(evt)) {
			mdGUI.setupOnlineBillpay(this);
		} else if (mainPanel.mainFrame.mainMenu.showOnlineBPAction.matchesCommand(evt)) {
			mdGUI.showOnlineBills(this);
		} else if (mainPanel.mainFrame.mainMenu.forgetPasswdsAction.matchesCommand(evt)) {
			mdGUI.getOnlineManager().clearAuthenticationCache();
		} else if (mainPanel.mainFrame.mainMenu.sendOnlineBPAction.matchesCommand(evt)) {
			mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(new SendBPRunnable(getAccount()));
		} else if (mainPanel.mainFrame.mainMenu.downloadTxnsAction.matchesCommand(evt)) {
			mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(new DLTxnsRunnable(getAccount()));
		} else {
			System.err.println(String.valueOf(evt));
		}
	}


	/**
	 * Captures the account when it is queued, so a later setAccount does not change which account
	 * gets downloaded.
	 */
	private class DLTxnsRunnable implements Runnable {

		private Account acct;

		DLTxnsRunnable(Account acct) {
			this.acct = acct;
		}

		public void run() {
			BankAcctPanel.this.mdGUI.getOnlineManager().downloadTransactions(BankAcctPanel.this.mainPanel, acct);
		}
	}



	private class SendBPRunnable implements Runnable {

		private Account acct;

		SendBPRunnable(Account acct) {
			this.acct = acct;
		}

		/**
		 * Stops early when there is no account or no bill-pay service supporting message set 9.
		 * Payment syncing runs on the calling background thread, and the payment dialog is then
		 * built on the Swing event thread.
		 */
		public void run() {
			Account account = acct;
			if (account == null) {
				return;
			}
			final OnlineService bpSvc = account.getBillPayFI();
			// 9 is the bill payment message set
			if (bpSvc == null || !bpSvc.supportsMsgSet(9)) {
				return;
			}
			final MDAccountProxy onlineAccount = new MDAccountProxy(account, true);
			BankAcctPanel.this.mdGUI.getOnlineManager().syncPayments(bpSvc, onlineAccount);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					final PaymentPane pmtPane = new PaymentPane(BankAcctPanel.this.mdGUI, onlineAccount,
							BankAcctPanel.this.mdGUI.getOnlineManager(), bpSvc);
					OKButtonWindow win = new OKButtonWindow(BankAcctPanel.this.mdGUI, BankAcctPanel.this.mainPanel.mainFrame,
							BankAcctPanel.this.mainPanel.mainFrame.mainMenu.sendOnlineBPAction.getName(), null,
							3);
					win.getButtonPanel().getOKButton().setText(BankAcctPanel.this.mdGUI.getStr("send_payment"));
					ParentTxn btxn;
					// keep showing the dialog until a payment is made or it is cancelled
					while (true) {
						// A result of 2 exits without touching the register. If doPayment returns
						// null, the loop shows the same dialog again.
						int result = win.showDialog(pmtPane.getPanel());
						if (result == 2) {
							return;
						}
						btxn = pmtPane.doPayment();
						if (btxn != null) {
							break;
						}
					}
					// Runs only after a payment transaction was created, scrolling the register to
					// it.
					BankAcctPanel.this.reg.ensureTxnIsVisible(btxn);
				}
			});
		}
	}

}
