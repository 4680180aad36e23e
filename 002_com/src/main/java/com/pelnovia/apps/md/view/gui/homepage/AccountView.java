/*
 * Builds one home-page section that lists the accounts of a single account type, with a clickable
 * header, a balance-type selector, one row per account and a total in the book's base currency.
 * Subclasses supply the account type and the two preference keys that store the chosen balance
 * type and the expanded state. getGUIView creates one ViewPanel lazily, and setActive attaches it
 * to or detaches it from book and currency events. Those events and refresh() go through a
 * CollapsibleRefresher into reallyRefresh. reallyRefresh rebuilds every row by walking the account
 * tree recursively in addAccounts and adds up the total in an AmountWrapper.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Account.AccountType;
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
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public abstract class AccountView implements HomePageView {
  protected PelnoviaGUI mdGUI;
  private ViewPanel view = null;
  private boolean active = false;
  /**
   * Kept so the inner panel can use this view's toString() as the header text.
   */
  private AccountView thisView;
  
  public static final Border nameBorder = new EmptyBorder(3,6,3,0);
  public static final Border amountBorder = new EmptyBorder(3,0,3,6);

  public AccountView(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    thisView = this;
  }
  
  /**
   * Subclass hooks: the top-level account type to list, and the preference keys under which the
   * balance type and the section's expanded flag are saved.
   */
  protected abstract AccountType getAccountType();
  protected abstract String getBalanceTypePref();
  protected abstract String getSectionExpandedPref();
  
  /**
   * The book only matters on the call that creates the panel; later calls return the cached panel
   * whatever book is passed, until reset() clears it.
   */
  public javax.swing.JComponent getGUIView(AccountBook book) {
    if(this.view!=null) return this.view;
    synchronized (this) {
      if(this.view==null) this.view = new ViewPanel(book, getAccountType());
      return this.view;
    }
  }

  /**
   * The flag is stored even when no panel exists yet, so a panel built later sees it in its
   * constructor and attaches its listeners then.
   */
  public void setActive(boolean active) {
    this.active = active;
    if(view!=null) {
      if(active) view.activate();
      else view.deactivate();
    }
  }

  public void refresh() {
    if(view!=null) view.refresh();
  }

  private String getBalStr(int balType) {
    BalanceType type = BalanceType.fromInt(balType);
    return mdGUI.getStr(type.getResourceKey());
  }

  /**
   * Deactivating first removes the old panel's listeners before the reference is dropped; the next
   * getGUIView call then builds a fresh panel.
   */
  public synchronized void reset() {
    setActive(false);
    view = null;
  }
  
  /**
   * An account that is inactive, or whose parent is, counts as 0. CURRENT_BALANCE and
   * CLEARED_BALANCE pick their own getters, and every other type, such as BALANCE, falls through
   * to getUserBalance.
   */
  public static long getBalance(int balType, Account acct) {
    if(acct.getAccountOrParentIsInactive())
        return 0L;

	BalanceType type = BalanceType.fromInt(balType);

	switch(type) {
	case CURRENT_BALANCE:
	  return acct.getUserCurrentBalance();
	case CLEARED_BALANCE:
	  return acct.getUserClearedBalance();
	}

	return acct.getUserBalance();
  }
  
  /**
   * A single panel acts as the link, currency, account and mouse listener for the section, so
   * activate and deactivate register and unregister this same object.
   */
  private class ViewPanel extends JPanel implements JLinkListener, CurrencyListener, AccountListener, MouseListener {
    private final String TOGGLE_BAL_TYPE = "TB";
    
    private AccountBook book ;
    private CurrencyTable currencyTable;
    private JPanel listPanel;
    private JLabel headerLabel, balTypeLabel, totalValLabel;
    /**
     * Holds a BalanceType ordinal rather than the enum, because that int is what gets saved in
     * preferences and passed to getBalance.
     */
    private int balanceType = BalanceType.CURRENT_BALANCE.ordinal();    
    private int currentRow = 0;  // this gets incremented by addAccounts() and addAcctRow()
    private boolean expanded = true;
    /**
     * Decimal separator used for formatting; it is read again from preferences on each rebuild.
     */
    private char dec = '.';
    private UserPreferences prefs;
    private MDColors colors;
    private MDFonts fonts;
    private MDAction toggleAccountAction, selectAccountAction;  

    ViewPanel(AccountBook book, AccountType acctType) {
      this.prefs = mdGUI.getPreferences();
      
      this.book = book;
      colors = mdGUI.getColors();
      fonts = mdGUI.getFonts();
      
      if(book==null) { 
        System.err.println("Constructing new ViewPanel with null Account");
        Thread.dumpStack();
      }

      currencyTable = book.getCurrencies();
      
      balanceType = prefs.getIntSetting(getBalanceTypePref(), balanceType);
      expanded = prefs.getBoolSetting(getSectionExpandedPref(), true);
      
      GridBagLayout gridbag = new GridBagLayout();
      setLayout(gridbag);
      this.setOpaque(false);
      
      listPanel = new JPanel(gridbag);

      JPanel headerPanel = new JPanel(new GridBagLayout());
      headerPanel.setOpaque(false);
      headerLabel = new JLabel(" ", JLabel.LEFT);
      headerLabel.setHorizontalTextPosition(JLabel.RIGHT);
      headerLabel.setFont(fonts.header);
      headerLabel.setForeground(colors.secondaryTextFG);

      balTypeLabel = new JLabel(" ", JLabel.RIGHT);
      balTypeLabel.setFont(fonts.defaultText);
      balTypeLabel.setHorizontalTextPosition(JLabel.RIGHT);
      balTypeLabel.setIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", colors.secondaryTextFG));  
      balTypeLabel.setForeground(colors.secondaryTextFG);
      
      JPanel totalPanel = new JPanel(new GridBagLayout());
      totalPanel.setOpaque(false);
      totalValLabel = new JLabel(" ", JLabel.RIGHT);
      totalValLabel.setForeground(colors.defaultTextForeground);

      totalValLabel.setFont(fonts.mono);  
      
      // Grid rows: header at 0, account list at 1 spanning two columns, total at 3, and a strut at
      // 4 whose vertical weight takes up the spare height so the content stays at the top.
      add(headerPanel, GridC.getc().xy(0,0).wx(1.0f).fillx());
      headerPanel.add(headerLabel, GridC.getc().xy(0,0).wx(1.0f).fillx().west());
      headerPanel.add(balTypeLabel, GridC.getc().xy(1,0));
            
      add(listPanel, GridC.getc().xy(0,1).wx(1.0f).colspan(2).fillboth().insets(9,2,0,2));
      add(totalPanel, GridC.getc().xy(0,3).wx(1.0f).fillx());
      totalPanel.add(totalValLabel, GridC.getc().xy(1,0).wx(1.0f).fillx());      
      add(Box.createVerticalStrut(2), GridC.getc().xy(0,4).wy(1.0f));      
                  
      setBorder(BorderFactory.createCompoundBorder(
          PelnoviaLAF.homePageBorder, BorderFactory.createEmptyBorder(0, 10, 0, 10)));
      
      listPanel.setOpaque(false); 

      // The event source is the Account itself; holding the accelerator modifier opens the account
      // in a new window instead of the current one.
      selectAccountAction = new MDAction(mdGUI, null) {
        public void actionPerformed(ActionEvent evt) {
          Object target = evt.getSource();
          if(target instanceof Account) {
            if((evt.getModifiers() & PelnoviaGUI.ACCELERATOR_MASK)!=0) mdGUI.selectAccountNewWindow((Account)target);
            else mdGUI.selectAccount((Account)target);
            
          }
        }
      };
      // Flips the account's own gui_expand_subaccts preference (true by default), saves the book's
      // local storage, and then queues a refresh so the subtree appears or disappears.
      toggleAccountAction = new MDAction(mdGUI, null) {
        public void actionPerformed(ActionEvent evt) {
        	Object target = evt.getSource();
        	if (target == null || !(target instanceof Account))
        		return;
        	Account acct = (Account)target;
        	if (acct.getPreferenceBoolean("gui_expand_subaccts", true)) {
        		acct.setPreference("gui_expand_subaccts", false);
        	}
        	else {
        		acct.setPreference("gui_expand_subaccts", true);
        	}
        	acct.getBook().getLocalStorage().save();
            ViewPanel.this.refresh();
        }
      };
      
      // Covers setActive(true) having been called before this panel was built.
      if (active) activate();

      headerLabel.addMouseListener(this);
      balTypeLabel.addMouseListener(this);
    }

    /**
     * Registers with the book and its currency table, then refreshes so the panel catches up with
     * changes made while it was inactive.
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

    private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() {
      public void run() { reallyRefresh(); } 
    });
      
    /**
     * While the GUI suspends refreshes the request is dropped rather than queued; otherwise the
     * actual rebuild happens later in reallyRefresh.
     */
    void refresh() {
      if (mdGUI.getSuspendRefreshes()) return;

      refresher.enqueueRefresh();
    }
    
    /**
     * Rebuilds the list from scratch on every call: clears the rows, resets the row counter and
     * the overflow flag, walks the tree, and then updates visibility, header, selector text and
     * total.
     */
    void reallyRefresh() {
      listPanel.removeAll();
      if (book==null) return;
      dec = mdGUI.getMain().getPreferences().getDecimalChar();
      CurrencyType baseCurr = book.getCurrencies().getBaseType();
      // Running total in the base currency, starting at zero; addAccounts adds each scanned
      // account's own balance to it.
      AmountWrapper aw = new AmountWrapper(baseCurr, 0);
      currentRow = 0;            
      if(expanded) {
        headerLabel.setIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png", headerLabel.getForeground()));
      } else {
        headerLabel.setIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_right.png", headerLabel.getForeground()));
      }
      tooManyAccounts = false;
      // Filtering is on only at the root, so only top-level accounts of this section's type are
      // taken, while their descendants are taken whatever their type.
      addAccounts(book.getRootAccount(), aw, getAccountType(), true, expanded);
      
      if (tooManyAccounts) {
    	  JLabel tooManyLabel = new JLabel(mdGUI.getStr("too_many_accts_wtype"));
    	  tooManyLabel.setFont(fonts.defaultText);
    	  tooManyLabel.setForeground(colors.defaultTextForeground);
          listPanel.add(tooManyLabel, 
            GridC.getc(0, currentRow++).wx(1.0f).fillboth());
      }

      // hide the whole section when there are no accounts worth showing
      if (!aw.hasValidAccts) {
        setVisible(false);
      } else {
        setVisible(true);
        headerLabel.setText(thisView.toString());
        balTypeLabel.setText(getBalStr(balanceType));
        if (expanded) {
          // A spacer under the last row, added only when the rows are shown.
          listPanel.add(Box.createVerticalStrut(10), GridC.getc().xy(0, currentRow));
        }
        // A zero total gets the positive colour; only a strictly negative total uses the negative
        // one.
        totalValLabel.setText(baseCurr.formatFancy(aw.amount, dec));
        if (aw.amount<0) 
            totalValLabel.setForeground(mdGUI.getColors().negativeBalFG);
        else
            totalValLabel.setForeground(mdGUI.getColors().positiveBalFG);
      }
      // revalidate from the parent container so the new rows get laid out
      Container child = this;
      Container parent = getParent();
      int counter = 0;
      // The loop stops after one step, so it validates the direct parent, or this panel itself
      // when it has no parent.
      while (counter++ < 1 && parent != null) {
        child = parent;
        parent = child.getParent();
      }
      child.validate();
      repaint();
    }
    
    /**
     * Places the row at currentRow and advances it; addAccounts compares currentRow before and
     * after its recursion to learn whether any child rows were added.
     */
    private AccountRow addAcctRow 
    		(String acctLabel, 
    		 String sharesLabel, 
    		 String balLabel, 
    		 long amt, int level, Object target) {
    	AccountRow row = new AccountRow(mdGUI, acctLabel, level, sharesLabel, balLabel, amt, target, toggleAccountAction, selectAccountAction);
    	listPanel.add(row, GridC.getc(0, currentRow++).fillboth().wx(1.0f));
    	return row;
    }
    
    private boolean tooManyAccounts = false;
    /**
     * Recurses over parentAcct's children. filter limits the children to acctType, and showIt says
     * whether rows may be drawn at this level. Totals and scanning continue even where nothing is
     * drawn.
     */
    private final void addAccounts(Account parentAcct, AmountWrapper aw, AccountType acctType, boolean filter, boolean showIt) {    	
      // Investment accounts show their own cash balance as a separate row when it is non-zero
      long parentBalance = getBalance(balanceType, parentAcct);
      // The cash row is placed at the parent's depth, which is one step deeper than the parent's
      // own row (drawn at depth minus one), so it lines up with the holdings.
      if(showIt && parentAcct.getAccountType() == AccountType.INVESTMENT && parentBalance != 0L)
    	  addAcctRow(
    		mdGUI.getStr("invst_cash_balance"), 
    		null, // No Shares label
    		parentAcct.getCurrencyType().formatFancy(parentBalance, dec),
    		parentBalance, 
    		parentAcct.getDepth(), 
    		parentAcct);
      ArrayList<AccountRow> accountRows = new ArrayList<AccountRow>(); 
      for (Account account : parentAcct.getSubAccounts()) {
        boolean showAccount = showIt;
        if(filter && account.getAccountType()!=acctType) {
          continue;
        }

        CurrencyType currency = account.getCurrencyType();
        // totalBal is the account plus all its descendants, converted into the account's own
        // currency, and it is shown on the row. The running total gets only the account's own
        // balance in the base currency, because the recursion below adds each descendant's own
        // balance separately, so every account is counted once.
        long totalBal = getAccountValue(account, currency);
        if (aw != null) {
          aw.amount += currencyTable.convertValue(getBalance(balanceType, account), currency, aw.currency);
          aw.scannedAccount(account);
        }

        // Once more than 150 rows exist the flag stays set for the rest of the walk: no more rows
        // are added, but totals and scanning go on.
        tooManyAccounts = tooManyAccounts || currentRow > 150;
                
        // Hidden accounts are dropped only when their total is zero. Children are still visited
        // using showIt, not showAccount, so the children of a hidden account may still show.
        if ((totalBal == 0 && account.getHideOnHomePage()) || account.getAccountOrParentIsInactive())
          showAccount = false;
        AccountRow thisAccountRow = null;
        if (showAccount && !tooManyAccounts) {
        	String sharesStr = null;
        	String amtStr = currency.formatFancy(totalBal, this.dec);
        	// For a security, the formatted holding becomes the shares text, and the amount is its
        	// value in the security's relative_to_currid currency. When that currency is absent or
        	// cannot be found, the parent account's currency is used instead.
        	if(currency.getCurrencyType()==CurrencyType.Type.SECURITY) {
        		sharesStr = amtStr;
        		String relCurrID = currency.getParameter("relative_to_currid");
        		CurrencyType relCurr = null;
        		if (relCurrID != null) {
        			relCurr = currency.getTable().getCurrencyByIDString(relCurrID);
        		}
        		if (relCurr == null) relCurr = parentAcct.getCurrencyType();
        		long value = CurrencyUtil.convertValue(totalBal, currency, relCurr);
        		amtStr = relCurr.formatFancy(value, this.dec);
        	}
        	thisAccountRow = addAcctRow(
        		account.getAccountName(), 
        		sharesStr, 
        		amtStr,
                totalBal, 
                account.getDepth() - 1, 
                account);
          accountRows.add(thisAccountRow);
        }

        // A collapsed account still has its subtree walked so the total stays complete; showIt &&
        // showSubAccounts only stops rows from being drawn.
        int origRow = currentRow;
        boolean showSubAccounts = account.getPreferenceBoolean("gui_expand_subaccts", true);
        addAccounts(account, aw, acctType, false, showIt && showSubAccounts);
        // Expanded: MINUS only when the recursion added rows, so a leaf gets no prefix. Collapsed:
        // PLUS whether or not there are children.
        if (showSubAccounts) {
          if (showAccount && (currentRow != origRow) && !tooManyAccounts) {
            thisAccountRow.setPrefix(AccountRow.AccountRowPrefix.MINUS);        	
          }
        } 
        else {
          if (showAccount && !tooManyAccounts) {
            thisAccountRow.setPrefix(AccountRow.AccountRowPrefix.PLUS);                  
          }
        }
      }
      // If any sibling row at this level carries a prefix, siblings without one get EMPTY, so the
      // names in that group line up.
      boolean prefixShown = false;
      for (AccountRow row : accountRows) 
        prefixShown = prefixShown || (row.getPrefix() != AccountRow.AccountRowPrefix.NONE);
      if (prefixShown) {
        for (AccountRow row : accountRows) 
          if (row.getPrefix() == AccountRow.AccountRowPrefix.NONE)
        	  row.setPrefix(AccountRow.AccountRowPrefix.EMPTY);
      }
    }

    private final long getAccountValue(Account account) {
      return getAccountValue(account, account.getCurrencyType());
    }

    /**
     * Sums the account's own balance and, recursively, those of all its descendants, each
     * converted into the given currency. For example, a parent holding 100 with two children
     * holding 20 and 30 in the same currency gives 150.
     */
    private final long getAccountValue(Account account, CurrencyType currency) {
      long realBalance;
      CurrencyType currency2 = account.getCurrencyType();
      realBalance = currencyTable.convertValue(getBalance(balanceType, account), currency2, currency);
      for (int i=0; i<account.getSubAccountCount(); i++) 
        realBalance += getAccountValue(account.getSubAccount(i), currency);
      return realBalance;
    }
    
    /**
     * Same selection rule as selectAccountAction: the accelerator modifier opens a new window.
     */
    public void linkActivated(Object link, InputEvent evt) {
      if(link instanceof Account) {
        if((evt.getModifiers() & PelnoviaGUI.ACCELERATOR_MASK)!=0) mdGUI.selectAccountNewWindow((Account)link);
        else mdGUI.selectAccount((Account)link);
      }
    }
    
    /**
     * The selector menu opens on press, while header expansion waits for a full click in
     * mouseClicked.
     */
    public void mousePressed(java.awt.event.MouseEvent evt) {
      if(evt.getSource()==balTypeLabel) {
        showBalanceTypePopup();
      }
    }
    
    public void mouseReleased(java.awt.event.MouseEvent evt) {
    }
    public void mouseExited(java.awt.event.MouseEvent evt) {
    }
    public void mouseEntered(java.awt.event.MouseEvent evt) {
    }

    public void mouseClicked(java.awt.event.MouseEvent evt) {
      Object src = evt.getSource();
      if(src==headerLabel) {
        toggleSectionExpanded();
      } 
    }

    /**
     * Each item saves its ordinal even if it was already selected, but rebuilds, immediately and
     * without the queue, only when the value changed.
     */
    private void showBalanceTypePopup() {
      JPopupMenu btMenu = new JPopupMenu();
      
      btMenu.add(new MDAction(mdGUI, BalanceType.CURRENT_BALANCE.getResourceKey()) {
        public void actionPerformed(ActionEvent evt) {
          final int newBalance = BalanceType.CURRENT_BALANCE.ordinal();

		  boolean different = (newBalance != balanceType);
          balanceType = newBalance;
          prefs.setSetting(getBalanceTypePref(), balanceType);
          if(different) reallyRefresh();
        }});
      
      btMenu.add(new MDAction(mdGUI, BalanceType.BALANCE.getResourceKey()) {
        public void actionPerformed(ActionEvent evt) {
          final int newBalance = BalanceType.BALANCE.ordinal();
          
          boolean different = (newBalance != balanceType);
          balanceType = newBalance;
          prefs.setSetting(getBalanceTypePref(), balanceType);
          if(different) reallyRefresh();
        }});
      
      btMenu.add(new MDAction(mdGUI, BalanceType.CLEARED_BALANCE.getResourceKey()) {
        public void actionPerformed(ActionEvent evt) {
          final int newBalance = BalanceType.CLEARED_BALANCE.ordinal();

          boolean different = (newBalance != balanceType);
          balanceType = newBalance;
          prefs.setSetting(getBalanceTypePref(), balanceType);
          if(different) reallyRefresh();
        }});

      balTypeLabel.getLocation();
      // Opens the menu under the balance-type label, offset by the header label's height.
      btMenu.show(balTypeLabel, 0, headerLabel.getHeight());
    }
    
    /**
     * Saves the new state and rebuilds at once, so the triangle icon and the rows change together.
     */
    private void toggleSectionExpanded() {
      expanded = !expanded;
      prefs.setSetting(getSectionExpandedPref(), expanded);
      reallyRefresh();
    }

    public void currencyTableModified(CurrencyTable ct) {
      refresh();
    }
    /**
     * Only accounts of this section's type trigger a refresh; for additions and deletions, a match
     * on either the parent or the child is enough.
     */
    public void accountModified(Account acct) {
      if(acct.getAccountType()== getAccountType()) refresh();
    }
    public void accountBalanceChanged(Account acct) {
      if(acct.getAccountType()== getAccountType()) refresh();
    }
    public void accountDeleted(Account parent, Account acct) {
      AccountType acctType = getAccountType();
      if (parent.getAccountType()==acctType || acct.getAccountType()==acctType) {
        refresh();
      }
    }
    public void accountAdded(Account parent, Account acct) {
      AccountType acctType = getAccountType();
      if(parent.getAccountType()==acctType || acct.getAccountType()==acctType) refresh();
    }
  } // ViewPanel
  
  /**
   * Mutable accumulator passed down the whole recursion: the base-currency total plus whether any
   * scanned account deserves a visible section.
   */
  class AmountWrapper {
    CurrencyType currency;
    long amount;
    // becomes true once a scanned account is worth showing on the home page
    boolean hasValidAccts = false;
    
    AmountWrapper(CurrencyType currType, long amount) {
      this.currency = currType; 
      this.amount = amount;
    }
    
    void scannedAccount(Account acct) {
      // Once set, the flag stays true, so later accounts are not checked.
      if (hasValidAccts) return;
 
      // Inactive accounts, or those with an inactive parent, never make the section visible.
      if (acct.getAccountOrParentIsInactive()) return;

      // first we look to see if it is a visible account
      if (!acct.getHideOnHomePage()) hasValidAccts=true;
      
      // hidden accounts still count if they have any balance
      else if (acct.getUserCurrentBalance()!=0 
                || acct.getUserClearedBalance()!=0
                || acct.getUserBalance()!=0)
        hasValidAccts=true;
    }
  }
} // AccountView
