/*
 * Builds one home-page section that lists the accounts of a single account type, with their
 * balances and a total in the base currency. Subclasses supply the account type and the preference
 * keys for the balance type and the expanded state. getGUIView creates one ViewPanel on first
 * call. setActive attaches or detaches that panel's book and currency listeners, and reset
 * discards the panel so the next getGUIView builds a new one. Listener events go through refresh
 * into a CollapsibleRefresher, which runs reallyRefresh; that method rebuilds every row by walking
 * the account tree from the root.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.CurrencyListener;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.pelnovia.apps.md.controller.BalanceType;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDFonts;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkListener;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Implements a Home Page View that shows all accounts with matching AccountType
 */
public abstract class AccountView implements HomePageView {
	/**
	 * Supplies preferences, colors, fonts, images, localized strings and account navigation to the
	 * panel.
	 */
	protected PelnoviaGUI mdGUI;
	/**
	 * Null until the first getGUIView call and again after reset.
	 */
	private ViewPanel view = null;
	/**
	 * Recorded even while no panel exists, so the ViewPanel constructor can start listening at
	 * once if the view is already active.
	 */
	private boolean active = false;
	
	//shared borders used on all views
	public static final Border nameBorder = new EmptyBorder(3,8,3,0);
	public static final Border amountBorder = new EmptyBorder(3,0,3,6);

	public AccountView(PelnoviaGUI mdGUI) {
		this.mdGUI = mdGUI;
    }

    /**
     * The three hooks below fix which top-level accounts are listed and which preference keys hold
     * the balance-type ordinal and the expanded flag.
     */
    protected abstract Account.AccountType getAccountType();
    protected abstract String getBalanceTypePref();
    protected abstract String getSectionExpandedPref();

	@Override
	public JComponent getGUIView(AccountBook book) {
		// Unlocked fast path. The synchronized recheck below stops two callers from both building
		// a panel. The book argument only matters for the first call after construction or reset.
		if(this.view != null) return view;
		synchronized(this) {
			if(this.view == null) {
				this.view = new ViewPanel(book, this.getAccountType());
			}
			return view;
		}
	}
	
	@Override
	public void setActive(boolean active) {
		// Before the panel exists this only records the flag; activation is then done by the
		// ViewPanel constructor.
		this.active = active;
		if(this.view != null) {
			if(active) this.view.activate(); else this.view.deactivate();
		}
	}

	@Override
	public void refresh() {
		if(this.view != null) this.view.refresh();
	}
	
    /**
     * Maps the stored ordinal back to a BalanceType and looks up its localized label for the
     * selector.
     */
    private String getBalStr(int balType) {
    	BalanceType type = BalanceType.fromInt(balType);
    	return this.mdGUI.getStr(type.getResourceKey());
    }

	@Override
	public synchronized void reset() {
		// Deactivates first so the old panel's listeners are removed from the book before the
		// panel is dropped.
		this.setActive(false);
		this.view = null;
	}
	
	/**
	 * An account that is inactive, or has an inactive parent, counts as 0. CURRENT_BALANCE and
	 * CLEARED_BALANCE use their own getters, and every other type falls through to getUserBalance.
	 */
	public static long getBalance(int balType, Account acct) {
    	if(acct.getAccountOrParentIsInactive()) return 0;
		BalanceType type = BalanceType.fromInt(balType);
		switch(type) {
			case CURRENT_BALANCE:
				return acct.getUserCurrentBalance();
			case CLEARED_BALANCE:
				return acct.getUserClearedBalance();
			default:
				return acct.getUserBalance();
		}
	}	

	/**
	 * Panel with a clickable header (section name and balance-type selector), a list of
	 * AccountRows and a total line.
	 */
	private class ViewPanel extends JPanel 
						implements JLinkListener, CurrencyListener, AccountListener, MouseListener {
		private final String TOGGLE_BAL_TYPE = "TB";
		private AccountBook book;
		private CurrencyTable currencyTable;
		private JPanel listPanel;
		private JLabel headerLabel;
		private JLabel balTypeLabel;
		private JLabel totalValLabel;

		/**
		 * Holds a BalanceType ordinal. The constructor replaces it with the saved preference,
		 * using the current balance as the default.
		 */
		private int balanceType = BalanceType.CURRENT_BALANCE.ordinal();
		/**
		 * Next free grid row in listPanel. Reset on each rebuild, and also compared before and
		 * after recursion to tell whether any subaccount rows were added.
		 */
		private int currentRow = 0;
		private boolean expanded = true;
		
		/**
		 * Decimal separator, reread from the main preferences on every rebuild.
		 */
		private char dec = '.';
		private UserPreferences prefs;
		private MDColors colors;
		private MDFonts fonts;

		private MDAction toggleAccountAction, selectAccountAction;

		private int maxBaseline = 0;

		ViewPanel(AccountBook book, Account.AccountType acctType) {
			prefs = mdGUI.getPreferences();
			this.book = book;
			colors = mdGUI.getColors();
			fonts = mdGUI.getFonts();
	        // debugging aid for a missing book
	        if(book==null) {
	        	System.err.println("Constructing new ViewPanel with null Account");
	        	Thread.dumpStack();
	        }
			this.currencyTable = book.getCurrencies();
	        
	        this.balanceType = prefs.getIntSetting(getBalanceTypePref(), balanceType);
	        this.expanded = prefs.getBoolSetting(getSectionExpandedPref(), true);		
			
	        // create the GUI		        
	        GridBagLayout gridbag = new GridBagLayout();
	        this.setLayout(gridbag);
	        this.setOpaque(false);
	        
	        this.listPanel = new JPanel(gridbag);
	        
	        // build the header
	        JPanel headerPanel = new JPanel(new GridBagLayout());
	        headerPanel.setOpaque(false);
	        
	        this.headerLabel = new JLabel(" ", SwingConstants.LEFT);
	        this.headerLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
	        this.headerLabel.setFont(fonts.header);
	        
   
	        this.balTypeLabel = new JLabel(" ", SwingConstants.RIGHT);
	        this.balTypeLabel.setFont(fonts.defaultText);
	        this.balTypeLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
	        // Selector icon tinted with the secondary text color so it matches the header label.
	        this.balTypeLabel.setIcon(
	        		mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", colors.secondaryTextFG));
	        
	        JPanel totalPanel = new JPanel(new GridBagLayout());
	        totalPanel.setOpaque(false);
	        
	        this.totalValLabel = new JLabel(" ", SwingConstants.RIGHT);
	        this.totalValLabel.setForeground(colors.defaultTextForeground);
	        this.totalValLabel.setFont(fonts.defaultText);	        
	        
	        //add components
	        //header with type and balance selector
	        this.add(headerPanel, GridC.getc().xy(0,0).wx(1.0f).fillx().leftInset(8).rightInset(8));
	        headerPanel.add(headerLabel, GridC.getc().xy(0,0).wx(1.0f).fillx().west());		
	        headerPanel.add(balTypeLabel, GridC.getc().xy(1,0));
	        
	        //list panel with each account row
			this.add(listPanel, GridC.getc().xy(0,1).wx(1.0f).colspan(2).fillboth().insets(9,0,0,0));			    
			
			//total label and field
			this.add(totalPanel, GridC.getc().xy(0,3).wx(1.0f).fillx());
			totalPanel.add(totalValLabel, GridC.getc().xy(1,0).wx(1.0f).fillx().rightInset(8));

			this.add(Box.createVerticalStrut(2), GridC.getc().xy(0,4).wy(1.0f));

			this.setBorder(PelnoviaLAF.homePageBorder);
			listPanel.setOpaque(false);
			
			// Row clicks deliver the Account as the event source. With the accelerator modifier
			// held, the account opens in a new window instead of the current one.
			this.selectAccountAction = new MDAction(mdGUI, null) {
				public void actionPerformed(ActionEvent evt) {
					 Object target = evt.getSource();
					 if (target instanceof Account) {
					    if ((evt.getModifiers() & PelnoviaGUI.ACCELERATOR_MASK)!=0)
					    	mdGUI.selectAccountNewWindow((Account)target);
					    else
					    	mdGUI.selectAccount((Account)target);
					 }
				}				
			};

			// Flips the per-account "gui_expand_subaccts" flag (default true) and rebuilds at once
			// instead of through the refresher. It then saves the book's local storage so the
			// collapsed or expanded state persists.
			this.toggleAccountAction = new MDAction(mdGUI, null) {
				public void actionPerformed(ActionEvent evt) {
					Object target = evt.getSource();
					 if (target!= null && target instanceof Account) {
						 Account acct = (Account) target;
						 if(acct.getPreferenceBoolean("gui_expand_subaccts", true)) {
							 acct.setPreference("gui_expand_subaccts", false);
						 } else {
							 acct.setPreference("gui_expand_subaccts", true);
						 }
						 
						 reallyRefresh();
						 acct.getBook().getLocalStorage().save();
					 }
					
				}
			};
						
	        // Covers setActive(true) called before the panel existed, which had nothing to
	        // activate then.
	        if(AccountView.this.active) {
	        	this.activate();
	        }
	        // Both labels share this panel's mouse handler, which tells them apart by event
	        // source.
	        headerLabel.addMouseListener(this);
	        balTypeLabel.addMouseListener(this);
		}
		/**
		 * Registers for account and currency changes and queues a first refresh. deactivate must
		 * remove the same two listeners, or a discarded panel keeps receiving events.
		 */
		void activate() {
			book.addAccountListener(this);
			book.getCurrencies().addCurrencyListener(this);
			refresh();
		}
		void deactivate() {
			book.removeAccountListener(this);
			book.getCurrencies().removeCurrencyListener(this);
		}
		
		/**
		 * As a field initializer, this runs before the constructor body, so refresher is set
		 * before activate() can call refresh.
		 */
		private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() {
			public void run() {
				reallyRefresh();
			}
		});

		void refresh() {
			// While refreshes are suspended the request is dropped, not deferred.
			if (mdGUI.getSuspendRefreshes())
				return;
			if (refresher!=null)
				refresher.enqueueRefresh();
		}
		/**
		 * Rebuilds the whole list from scratch. Rows are removed before the null-book check, so a
		 * missing book leaves the list empty.
		 */
		void reallyRefresh() {
			listPanel.removeAll();
			if(book == null) return;

			this.dec = AccountView.this.mdGUI.getMain().getPreferences().getDecimalChar();
			final CurrencyType baseCurr = book.getCurrencies().getBaseType();
			//total is kept in base currency
			AmountWrapper amountWrapper = new AmountWrapper(baseCurr, 0);
			// Rows restart at 0. The total starts at 0 in base currency, and each account's own
			// balance is converted into it during the walk.
			currentRow = 0;
			
			//set expanded icon and highlight header
			if(expanded) {
				headerLabel.setIcon(
						AccountView.this.mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png", headerLabel.getForeground()));
			} else {
				headerLabel.setIcon(
						AccountView.this.mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_right.png", headerLabel.getForeground()));
			}
			
			headerLabel.setForeground(colors.secondaryTextFG);
			balTypeLabel.setForeground(colors.secondaryTextFG);

			
			// The row-limit flag is sticky inside one walk, so it must be cleared before each
			// rebuild.
			tooManyAccounts = false;
			//recurse thru root to find and add all matching accounts with balances
			addAccounts(book.getRootAccount(), amountWrapper, AccountView.this.getAccountType(), true, expanded);
				
			// When the limit was hit, one notice row is added after the rows already placed.
			if(tooManyAccounts) {
 				final JLabel tooManyLabel = new JLabel(AccountView.this.mdGUI.getStr("too_many_accts_wtype"));
 				tooManyLabel.setFont(fonts.defaultText);
 				tooManyLabel.setForeground(colors.defaultTextForeground);
 				listPanel.add(tooManyLabel, GridC.getc(0, currentRow++).wx(1.0f).fillboth());
			}
			
			//check for no accounts -- probably all accounts are hidden
			if(!amountWrapper.hasValidAccts) {
				// The whole section hides when no scanned account is active and either shown or
				// non-zero.
				this.setVisible(false);
			} else {
				this.setVisible(true);
				//populate header and total
				headerLabel.setText(AccountView.this.toString());
		        balTypeLabel.setText(AccountView.this.getBalStr(balanceType));
	
				if(expanded) {
					// The bottom spacer is added only when expanded. When collapsed no account
					// rows are added, but the total is still computed.
					listPanel.add(Box.createVerticalStrut(10), GridC.getc().xy(0, currentRow));
				}
				// A zero total is colored as positive; only amounts below zero use negativeBalFG.
				totalValLabel.setText(baseCurr.formatFancy(amountWrapper.amount, this.dec));
				if(amountWrapper.amount < 0) totalValLabel.setForeground(AccountView.this.mdGUI.getColors().negativeBalFG);
				else totalValLabel.setForeground(AccountView.this.mdGUI.getColors().positiveBalFG);
			}
            //invalidate & recurse thru parent chain
            Container parent = this.getParent();
            // Rows were added or removed, so this panel and every ancestor up to the top are
            // revalidated and repainted to recompute layout.
            this.invalidate();
            while (parent!=null) {
            	parent.repaint();
            	parent.validate();
            	parent = parent.getParent();
            }			
		}

		/**
		 * Adds an AccountRow to the list panel
		 */
		private AccountRow addAcctRow(String acctLabel, String sharesLabel, String balLabel, long amt, int indentDepth, Object target) {
			// Each row gets both shared actions and takes the next grid row, which advances
			// currentRow.
			AccountRow accountRow = new AccountRow(AccountView.this.mdGUI, 
					 acctLabel, indentDepth, sharesLabel, balLabel, amt, target,
					 toggleAccountAction, selectAccountAction);
			
			this.listPanel.add(accountRow, GridC.getc(0, this.currentRow++).fillboth().wx(1.0f).leftInset(8).rightInset(8));

			return accountRow;
		}
		
		private boolean tooManyAccounts = false;

		/**
		 * Recurse the account tree, adding account balance to an AmountWrapper, and adding the account to UI
		 */
		private final void addAccounts(Account parentAcct, AmountWrapper aw, Account.AccountType acctType, 
									   boolean filter, boolean showIt) {
			//special handling of parentAcct, which is the root acct when initiated
			long parentBalance = getBalance(balanceType, parentAcct);

			//if investment, add cash account for uncategorized cash
			if(showIt && parentAcct.getAccountType() == Account.AccountType.INVESTMENT 
					&& parentBalance != 0) {
				// An investment account's own non-zero balance gets an extra row at the parent's
				// depth, labelled with the invst_cash_balance string. Its target is the investment
				// account itself.
				addAcctRow(
						AccountView.this.mdGUI.getStr("invst_cash_balance"), 
						null, 						
						parentAcct.getCurrencyType().formatFancy(parentBalance, this.dec), 
						parentBalance, 
						parentAcct.getDepth(),
						parentAcct);
			}

			// Holds only the rows created at this level, so sibling prefixes can be aligned after
			// the loop.
			ArrayList<AccountRow> accountRows = new ArrayList<AccountRow>();
			//recurse subaccounts, add all that match, set up recursion to add all sub-accounts too
			for(Account account : parentAcct.getSubAccounts()) {		
				// Starts from the inherited visibility. Hidden, inactive or over-limit accounts
				// still add to the total and are still recursed.
				boolean showAccount = showIt;

				// skip account if not of given type and filter is set
				if(filter && account.getAccountType() != acctType) continue;


				//get currency and amount, convert amount into desired currency
				CurrencyType currency = account.getCurrencyType();
				// Display value: the account plus all descendants, in the account's own currency.
				// The total below adds only the account's own balance, because descendants add
				// theirs when recursed. Example: a parent of 100 with a child of 50 shows 150, and
				// the total gains 100 then 50, not 300.
				long totalBal = getAccountValue(account, currency);
				
				//add amount
				if(aw!=null) { 
					aw.amount += CurrencyTable.convertValue(getBalance(balanceType, account), currency, aw.currency);
					aw.scannedAccount(account);
				}

				// Once more than 150 rows exist, no further rows are added in this walk, although
				// totals keep accumulating.
				tooManyAccounts = tooManyAccounts || currentRow>150;
				
				// A hide-on-home-page account is hidden only if its balance including subaccounts
				// is zero.
				if((totalBal==0) && account.getHideOnHomePage()) showAccount = false;

				//check for inactive accounts
				if(account.getAccountOrParentIsInactive()) showAccount = false;
				
				//add account details unless can't display
				AccountRow thisAccountRow = null;
				if(showAccount && !this.tooManyAccounts) {
					//If account is a security, display shares and value in the relative currency
					String sharesStr = null;
					String amtStr = currency.formatFancy(totalBal, this.dec);
					// For a security, the formatted amount is a share count. It moves to the
					// shares column, and the value column shows it converted into the currency
					// named by "relative_to_currid", falling back to the parent's currency.
					if(currency.getCurrencyType() == CurrencyType.Type.SECURITY) {
						sharesStr = amtStr;
						CurrencyType relCurr = currency.getCurrencyParameter(
								null, null, "relative_to_currid", parentAcct.getCurrencyType());
						long value = CurrencyUtil.convertValue(totalBal, currency, relCurr);
						amtStr = relCurr.formatFancy(value, this.dec);
					}
					
					// Rows for top-level accounts start at indent depth 0.
					thisAccountRow = this.addAcctRow(
						account.getAccountName(),
						sharesStr,
						amtStr,
						totalBal,
						account.getDepth() - 1,	//depth: subtract one so root shows at 0 for indent purposes
						account
					);
					
					accountRows.add(thisAccountRow);

				}
			
				// recurse into subaccounts
				int origRow = this.currentRow;
				boolean showSubAccounts = account.getPreferenceBoolean("gui_expand_subaccts", true);
				// filter is false below the top level, so descendants are listed whatever their
				// type. A collapsed account passes showIt false down, which hides its subtree but
				// still counts it in the total.
				addAccounts(account, aw, acctType, false, showIt && showSubAccounts);
				
				// thisAccountRow is non-null here whenever showAccount is true and tooManyAccounts
				// is still false. The flag never resets mid-walk, so a false flag now means it was
				// false when the row was created.
				if(showSubAccounts) {
					//if any subaccounts (not filtered etc), display minus prefix:
					if(showAccount && (this.currentRow != origRow) && !tooManyAccounts)
						thisAccountRow.setPrefix(AccountRow.AccountRowPrefix.MINUS);
				} else {
					// A collapsed account always shows PLUS, even when it has no subaccounts.
					if(showAccount && !tooManyAccounts) thisAccountRow.setPrefix(AccountRow.AccountRowPrefix.PLUS);					
				}				
								
			}//account loop
			
			// If any sibling shows a prefix, the rest get EMPTY so their names line up in the same
			// column.
			boolean prefixShown = false;
			for(AccountRow row : accountRows) {
				prefixShown = prefixShown || (row.getPrefix() != AccountRow.AccountRowPrefix.NONE);
			}
			
			if(prefixShown) {
				for(AccountRow row : accountRows) {
					if(row.getPrefix() == AccountRow.AccountRowPrefix.NONE) {
						row.setPrefix(AccountRow.AccountRowPrefix.EMPTY);						
					}
				}
			}
		}
		
		private final long getAccountValue(Account account) {
			return getAccountValue(account, account.getCurrencyType());
		}

		/**
		 * Recursively sums the account and every descendant, each converted from its own currency
		 * into the requested one. Inactive accounts contribute 0 through getBalance.
		 */
		private final long getAccountValue(Account account, CurrencyType currency) {
			CurrencyType currency2 = account.getCurrencyType();
			//summary value is amount of account plus summary of subaccount
			long realBalance = CurrencyTable.convertValue(getBalance(balanceType, account), currency2, currency);
			for(int i=0;i<account.getSubAccountCount();i++) {
				realBalance += getAccountValue(account.getSubAccount(i),currency);
			}
			return realBalance;
		}
		
        /**
         * Same navigation rule as selectAccountAction: the accelerator modifier opens a new
         * window.
         */
        public void linkActivated(Object link, InputEvent evt) {
           if (link instanceof Account) {
              if((evt.getModifiers() & PelnoviaGUI.ACCELERATOR_MASK)!=0)
            	  AccountView.this.mdGUI.selectAccountNewWindow((Account) link);
              else
            	  AccountView.this.mdGUI.selectAccount((Account) link);
           }
        }

    	/**
    	 * The balance selector reacts on press, while the header toggles only on a full click.
    	 */
    	public void mousePressed(MouseEvent evt) { 
    		if(evt.getSource() == balTypeLabel) {
    			showBalanceTypePopup();
    		}
    		
    	}
    	public void mouseReleased(MouseEvent evt) {}
    	public void mouseExited(MouseEvent evt) {}
    	public void mouseEntered(MouseEvent evt) {}
    	public void mouseClicked(MouseEvent evt) {
    		Object src = evt.getSource();
    		if(src == headerLabel) toggleSectionExpanded();
    	}

    	/**
    	 * Each entry saves its ordinal to the preference even when it is unchanged, but rebuilds
    	 * only when the selection actually changed.
    	 */
    	private void showBalanceTypePopup() {
    		JPopupMenu btMenu = new JPopupMenu();
    		
    		btMenu.add(new MDAction(AccountView.this.mdGUI, BalanceType.CURRENT_BALANCE.getResourceKey()) {
				@Override
				public void actionPerformed(ActionEvent evt) {
					int newBalance = BalanceType.CURRENT_BALANCE.ordinal();
					boolean different = newBalance != balanceType;
					balanceType = newBalance;
					
		    		prefs.setSetting(getBalanceTypePref(), balanceType);
		    		 if(different) reallyRefresh();
				}
			});
    		btMenu.add(new MDAction(AccountView.this.mdGUI, BalanceType.BALANCE.getResourceKey()) {
				@Override
				public void actionPerformed(ActionEvent evt) {
					int newBalance = BalanceType.BALANCE.ordinal();
					boolean different = newBalance != balanceType;
					balanceType = newBalance;
					
		    		prefs.setSetting(getBalanceTypePref(), balanceType);
		    		 if(different) reallyRefresh();
				}
			});
    		btMenu.add(new MDAction(AccountView.this.mdGUI, BalanceType.CLEARED_BALANCE.getResourceKey()) {
				@Override
				public void actionPerformed(ActionEvent evt) {
					int newBalance = BalanceType.CLEARED_BALANCE.ordinal();
					boolean different = newBalance != balanceType;
					balanceType = newBalance;
					
		    		prefs.setSetting(getBalanceTypePref(), balanceType);
		    		 if(different) reallyRefresh();
				}
			});
    		
    		balTypeLabel.getLocation();
    		// Opens at the selector's left edge, one header-label height down, so the menu appears
    		// just under the header.
    		btMenu.show(balTypeLabel, 0, headerLabel.getHeight());
    	}
    	
    	
    	/**
    	 * Saves the new state and rebuilds at once instead of going through the refresher.
    	 */
    	private void toggleSectionExpanded() {
    		expanded = !expanded;
    		prefs.setSetting(getSectionExpandedPref(), expanded);
    		reallyRefresh();
    	}

		/**
		 * Any currency table change can alter converted values and the base currency, so the list
		 * is always refreshed.
		 */
		public void currencyTableModified(CurrencyTable table) {
			refresh();
		}

		/**
		 * Only changes to accounts of this view's type trigger a refresh; subaccounts of other
		 * types do not.
		 */
		public void accountModified(Account acct) {
			if (acct.getAccountType() == AccountView.this.getAccountType())
				refresh();
		}
		
		public void accountBalanceChanged(Account acct) {
			if (acct.getAccountType() == AccountView.this.getAccountType())
				refresh();
		}
		
		public void accountDeleted(Account parent, Account acct) {				
			Account.AccountType acctType = AccountView.this.getAccountType();
			// Refreshes when either the parent or the removed account is of this view's type.
			if (parent.getAccountType() == acctType || acct.getAccountType() == acctType)
				refresh();
		}

		public void accountAdded(Account parent, Account acct) {				
			Account.AccountType acctType = AccountView.this.getAccountType();
			// Same rule as deletion, applied to newly added accounts.
			if (parent.getAccountType() == acctType || acct.getAccountType() == acctType)
				refresh();
		}

	}//ViewPanel


	/**
	 * 	Utility for holding values during recursive operations.
	 */
	class AmountWrapper {
		/**
		 * Currency the running total is kept in; each account's balance is converted into it
		 * before being added.
		 */
		CurrencyType currency;
		long amount;
		/**
		 * Set once any scanned account would justify showing the section.
		 */
		boolean hasValidAccts = false;
		
		AmountWrapper(CurrencyType currType, long amount) {
			this.currency = currType;
			this.amount = amount;
		}
		
		/**
		 * Stops checking after the first qualifying account. An inactive account never qualifies.
		 * A hidden account qualifies if any of its current, cleared or full balances is non-zero,
		 * whichever balance type is selected.
		 */
		void scannedAccount(Account acct) {
			if(hasValidAccts) {
				//once we find one valid account, we're done, since we are only using this 
				//as a "is any account visible" indicator
				return;
			}
			
			if(acct.getAccountOrParentIsInactive()) return;
			
			if(!acct.getHideOnHomePage()) {
				//if not hidden, then we have at least one account
				hasValidAccts = true;
			} else {
				//account is hidden; it still counts if it has any balance
				if((acct.getUserCurrentBalance() != 0) ||
					(acct.getUserClearedBalance() != 0) ||
					(acct.getUserBalance() != 0)) {
					hasValidAccts = true;
				}
			}
		}
	}
}
