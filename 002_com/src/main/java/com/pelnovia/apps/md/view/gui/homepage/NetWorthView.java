/*
 * Sums the current balances of accounts that are not income, expense or root, and that are not
 * inactive themselves or through a parent. The balances are converted to the base currency, and
 * the total is shown in a single clickable row on the home page. The outer view creates the
 * ViewPanel lazily and forwards setActive, refresh and reset; an active panel listens to account
 * and currency table events. Those events call refresh, which goes through the refresher to
 * reallyRefresh; that resets the total, walks the account tree from the root and updates the row's
 * text and colour. Clicking the row opens the net worth report.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.CurrencyListener;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** Displays a summary of your net worth. */

public class NetWorthView implements HomePageView {
    
  /** Unique identifier for this view */
  public static final String ID = "internal.networth";
  
  protected PelnoviaGUI mdGUI;
  private ViewPanel view = null;
  private boolean active = false;
  private NetWorthView thisView;
  /**
   * Decimal separator, reread from preferences whenever a ViewPanel is built and used to format
   * the total.
   */
  private char dec = '.';
  
  /** Creates a new NetWorthView */
  public NetWorthView(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    thisView = this;
  }
  
  public String getID() {
    return ID;
  }

  /** Returns the name of this view */
  public String toString() {
    return mdGUI.getStr("net_worth");
  }
  
  /** Returns the GUI component of this view */
  public JComponent getGUIView(AccountBook book) {
    // Returns an existing panel without locking and rechecks under the lock before building; the
    // book is used only for the first build.
    if (view!=null)
      return view;

    synchronized(this) {
      if (view==null) {
        view = new ViewPanel(book);
      }
      return view;
    }
  }
  
  /** This view can override this method to do something useful
      when it is made active */
  public void setActive(boolean active) {
    // Without a panel only the flag is stored, and the panel constructor reads it.
    this.active = active;
    if (view!=null) {
      if (active)
        view.activate();
      else
        view.deactivate();
    }
  }

  /** This method can be overridden to do something useful when the view
      is refreshed */
  public void refresh() {
    if (view!=null)
      view.refresh();
  }
  
  /** This method ensures that everything is drawn fresh if the gui needs to
      be reset for some reason */
  public synchronized void reset() {
    // Unsubscribes before the panel is dropped, so the old panel stops getting account and
    // currency events.
    setActive(false);
    view = null;
  }
  
  
  private class ViewPanel extends JPanel implements AccountListener, CurrencyListener {
    private static final String REPORT_URL = "pelnovia:showreport:networthrpt";
    private AccountBook book;
    private AccountRow netWorthRow;
    /**
     * Base currency for the total, reread on every recalculation so a change of base type is
     * picked up.
     */
    CurrencyType baseCurr;
    /**
     * Running total in the base currency, reset to zero at the start of each reallyRefresh.
     */
    private long netWorth = 0;
    
    ViewPanel(AccountBook book) {
      super(new GridBagLayout());
      this.book = book;
      setBorder(BorderFactory.createCompoundBorder(PelnoviaLAF.homePageBorder,
                                                   BorderFactory.createEmptyBorder(0,10,0,10)));
      setOpaque(false);
      
      dec = mdGUI.getMain().getPreferences().getDecimalChar();
      // The row starts with a zero amount and blank text; reallyRefresh fills in the formatted
      // total, and the row's action opens REPORT_URL.
      netWorthRow =
        new AccountRow(mdGUI,mdGUI.getStr("net_worth"), 0,
                       "",
                       " ",
                       0L,
                       REPORT_URL,
                       null,
                       new MDAction(mdGUI,null) {
                         public void actionPerformed(ActionEvent evt) {
                           mdGUI.getMain().showURL(REPORT_URL);
                         }
                       });
      add(netWorthRow, GridC.getc(0,0).wx(1).fillboth());
      
      // Subscribes and computes at once if the view was activated before this panel existed.
      if (active)
        activate();
    }
    
    private void getAccountBalance(Account acct) {
      // Returning here skips the account's whole subtree, not just its own balance.
      if (acct.getAccountOrParentIsInactive()) {
          return;
      }
      Account.AccountType acctType = acct.getAccountType();
      // Income, expense and root accounts add nothing themselves, but their subaccounts are still
      // visited. For example, balances of 500, 300 and -200 in the base currency give a total of
      // 600.
      if((acctType != Account.AccountType.EXPENSE) &&
         (acctType != Account.AccountType.INCOME) &&
         (acctType != Account.AccountType.ROOT)) {
        netWorth += CurrencyTable.convertValue(acct.getCurrentBalance(),
                                               acct.getCurrencyType(),
                                               baseCurr);
      }
      // Subaccounts are visited from last to first; the order does not change the sum.
      for (int i=acct.getSubAccountCount()-1; i>=0; i--)
        getAccountBalance(acct.getSubAccount(i));
    }
    
    void activate() {
      book.addAccountListener(this);
      book.getCurrencies().addCurrencyListener(this);
      refresh();
    }
    
    void deactivate() {
      book.removeAccountListener(this);
      book.getCurrencies().removeCurrencyListener(this);
    }

    private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable(){
        public void run() {
            reallyRefresh();
        }
    });
    void refresh() {
      if(mdGUI.getSuspendRefreshes()) {
          return;
      }
      refresher.enqueueRefresh();
    }

    void reallyRefresh(){
      // Checked again because a request queued before refreshes were suspended can still reach
      // this point.
      if(mdGUI.getSuspendRefreshes()) {
        return;
      }
      // Reset first so totals from earlier runs are not added in again.
      netWorth = 0;
      baseCurr = book.getCurrencies().getBaseType();
      getAccountBalance(book.getRootAccount());
      netWorthRow.setRightText(baseCurr.formatFancy(netWorth,dec));
      // A negative total uses the negative balance colour, and any other total the default text
      // colour.
      netWorthRow.setForeground(netWorth<0 ? mdGUI.getColors().negativeBalFG : mdGUI.getColors().defaultTextForeground);
      repaint();
    }

    /**
     * Changes to an account's details trigger no refresh; balance changes, additions, deletions
     * and currency table changes do.
     */
    public void accountModified(Account acct) {}
    public void currencyTableModified(CurrencyTable ctable) {
      refresh();
    }
    public void accountBalanceChanged(Account acct) {
      refresh();
    }
    public void accountDeleted(Account pacct, Account cacct) {
      refresh();
    }
    public void accountAdded(Account pacct, Account nacct) {
      refresh();
    }
  }
}
