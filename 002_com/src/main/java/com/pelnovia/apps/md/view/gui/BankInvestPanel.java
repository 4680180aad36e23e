/*
 * Shows the bank-side register of an investment account: a filter bar, a TxnRegister, and a slot
 * for downloaded transactions, stacked in one GridBag column. setAccount points the register at
 * the account's transactions and restores the saved filter. Each filter button combines its
 * register filter with bankTxnsFilter, so only BANK-type parent transactions and every split entry
 * remain. showOnlineTxns and hideOnlineTxns swap the downloaded view in and out, locking the
 * register while it shows and telling invstPanel to update notifications. goingAway saves column
 * widths and the filter choice, then closes the view.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.txnreg.DownloadedTxnsView;
import com.pelnovia.apps.md.view.gui.txnreg.OnlineTxnStatusPanel;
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

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 *  Panel that lets the user view and edit the register for the currently-selected account, and
 * for the Investment Panel, the Bank Available for Transfers view. 
 */

public class BankInvestPanel
   extends AccountDetailPanel
{
   private Account account;

   private TxnSearch txnSearch;

   private TxnRegisterType registerType;
   private TxnRegister reg;
   private TxnFilterPanel filterPanel;
   private ButtonGroup filterButtonGroup;
   private JPanel onlinePanel;  // holds the downloaded transactions view
   /**
    * Non-null exactly while the downloaded-transactions view is shown; showingDownloadedTxns and
    * both show/hide methods test it.
    */
   private DownloadedTxnsView onlineTxnView = null;
   private OnlineTxnStatusPanel onlineStatus;

   /**
    * Set to "bank" by setAccount; until then goingAway skips saving preferences.
    */
   private String colPrefs=null;

   /**
    * The owning investment panel, told to update its notifications after every change to the
    * downloaded view or the account.
    */
   private InvestAccountDetailPanel invstPanel;
   
   private TxnSearch bankTxnsFilter = new TxnSearch() {
       
        @Override
        public boolean matches(Txn txn) {
            // A transaction that is its own parent passes only if its invest type is BANK; a split
            // entry, whose parent is another transaction, always passes.
            if (txn.getParentTxn()==txn) {
                return TxnUtil.getInvestTxnType(txn.getParentTxn()).equals(InvestTxnType.BANK);
            }
            return true;
        }

        @Override
        public boolean matchesAll() {
            return false;
        }
       
   };
   /** Creates a new instance of BankInvestPanel */
   public BankInvestPanel(AccountPanel panel, InvestAccountDetailPanel invstPanel)
   {
      super(panel);
      this.invstPanel = invstPanel;
      GridBagLayout gridbag = new GridBagLayout();
      setLayout(gridbag);

      registerType = new TxnRegisterType(mdGUI);
      reg = new TxnRegister(mdGUI, book, registerType);
      // The register gets a single details panel.
      reg.setDetailPanels(Arrays.asList((TxnInfoPanel)new TxnDetailsPanel(mdGUI, reg) ));
      onlineStatus = new OnlineTxnStatusPanel(mdGUI, reg);
      
      filterPanel = new TxnFilterPanel(mdGUI);
      filterButtonGroup = new ButtonGroup();

      ArrayList<Action> filterActions = new ArrayList<Action>();
      filterActions.add(makeFilterAction(TxnRegister.allTxnFilter,        "all"));
      filterActions.add(makeFilterAction(TxnRegister.newTxnFilter,        "new"));
      filterActions.add(makeFilterAction(TxnRegister.unclearedTxnFilter,  "uncleared"));
      filterActions.add(makeFilterAction(TxnRegister.lastThirtyTxnFilter, "last30"));
      filterActions.add(makeFilterAction(TxnRegister.lastSixtyTxnFilter,  "last60"));
      filterActions.add(makeFilterAction(TxnRegister.thisMonthTxnFilter,  "thismonth"));
      filterActions.add(makeFilterAction(TxnRegister.thisYearTxnFilter,   "thisyear"));
      
      // Grouping the returned toggle buttons lets only one filter appear selected at a time.
      for (JToggleButton button : filterPanel.setFilterActions(filterActions)) {
          filterButtonGroup.add(button);
      }
      
      filterPanel.addRightSideButton(mainPanel.mainFrame.mainMenu.newTxnAction);
      
      onlinePanel = new JPanel(new BorderLayout());

      // Row 0 holds the filter bar, stretched sideways; row 1 holds the register, which takes all
      // extra height; row 2 holds the online panel, which only fills its width.
      add(filterPanel, GridC.getc(0,0).wx(1).fillboth());
      add(reg, GridC.getc().xy(0,1).wxy(1,1).fillboth());
      add(onlinePanel, GridC.getc().xy(0,2).fillx());

      preferencesUpdated();
   }

   public void printRegister()
   {
      reg.printRegister(account.getFullAccountName());
   }


   //----------------------------------------------------------------
   // downloaded online transactions

   boolean showingDownloadedTxns()
   {
      return (onlineTxnView!=null);
   }

   
   private MDAction makeFilterAction(final TxnSearch filter, String actionCommand) {
        // The combined search is built once, when the action is made, and reused on every click.
        // It holds the chosen register filter and bankTxnsFilter as criteria, with grouping 2, the
        // same grouping updateSearch uses.
        final AggregateTxnSearch compoundFilter = new AggregateTxnSearch();
        compoundFilter.setGrouping((byte) 2);
        compoundFilter.addCriteria(filter);
        compoundFilter.addCriteria(bankTxnsFilter);
        MDAction filterAction = new MDAction(mdGUI, filter.toString(), actionCommand, null) {
            @Override
            public void actionPerformed(ActionEvent evt) {
                reg.setSecondaryFilter(compoundFilter);
            }
        };
        return filterAction;
    }

   
   /**
    * Returns true at once if the view is already showing. It returns false when there is no
    * account, when the downloaded list is missing or empty, or when the register's pending edits
    * cannot be saved. Only after those checks is the register made read-only and the view
    * installed.
    */
   public synchronized boolean showOnlineTxns()
   {
      if (onlineTxnView!=null) {
         return true;
      }

      if (account == null) {
         return false;
      }

      OnlineTxnList txns = account.getDownloadedTxns();
      if (txns == null || txns.getTxnCount() <= 0) {
         return false;
      }

      // Pending edits are saved, and any remaining edit state is then cancelled, so the register
      // is idle before it becomes read-only.
      if (!reg.saveEditsIfDifferentFrom(null)) {
         return false;
      }
      reg.cancelEdits();

      reg.setEditable(false);

      onlineTxnView = new DownloadedTxnsView(mdGUI,
                                             this, reg,
                                             txns,
                                             account,
                                             mdGUI.getOnlineManager());
      onlinePanel.removeAll();
      onlinePanel.add(onlineTxnView.getComponent());
      // While the view shows, its default button answers Enter in this window; hideOnlineTxns
      // resets the default button to null.
      this.getRootPane().setDefaultButton(onlineTxnView.getDefaultButton());
      invstPanel.updateNotifications();
      validate();

      return true;
   }

   public synchronized boolean hideOnlineTxns()
   {
      // With no view showing, the slot is still emptied and notifications refreshed, so setAccount
      // can call this unconditionally as a reset.
      if (onlineTxnView==null) {
         onlinePanel.removeAll();
         invstPanel.updateNotifications();
         return true;
      }

      // The view may refuse to close; the register then stays read-only and false is returned.
      if (!onlineTxnView.goingAway()) {
         return false;
      }

      this.getRootPane().setDefaultButton(null);
      onlinePanel.removeAll();
      onlineTxnView = null;
      // Clears the register's extra transaction before making the register editable again.
      reg.setExtraTxn(null);
      reg.setEditable(true);
      invstPanel.updateNotifications();
      validate();
      return true;
   }


   //----------------------------------------------------------------
   // AccountDetailPanel overrides

   public Account getAccount() {
      return account;
   }

   public void activate() {
      reg.scrollToLogicalPosition();
   }

   public synchronized void setAccount(final Account newAccount)
   {
            // Re-targets the register in this order: preference key, account search, saved filter
            // (default "all"), and starting balance. It then rebinds the print-checks menu action
            // to this account and closes any downloaded view.
            account = newAccount;

            txnSearch = new TxnAccountSearch(newAccount);

            colPrefs = "bank";
            
            reg.setPreferencesKey(colPrefs);

            reg.setTxnSearch(txnSearch);
            
            // Restores the filter name that goingAway stored under sel_reg_filter.
            filterPanel.selectFilter(account.getPreference("sel_reg_filter", "all"));

            reg.setStartBalance(newAccount.getStartBalance(),
                                newAccount.balanceIsNegated());

            mainPanel.mainFrame.mainMenu.printChecksAction.setCallback(
               new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                     mdGUI.showPrintChecksWindow(mainPanel.mainFrame, newAccount);
                  }
               }
            );
            
            hideOnlineTxns();

            invstPanel.updateNotifications();
   }

   /**
    * refresh and accountBalanceChanged both only enqueue work here; each queued run calls
    * reallyRefresh.
    */
   private CollapsibleRefresher refresher=new CollapsibleRefresher(
                  new Runnable() {
                     public void run() {
                        reallyRefresh();
                     }
                  });

   /** queue a refresh unless refreshes are suspended */
   void refresh()
   {
      if (mdGUI.getSuspendRefreshes()) return;
      refresher.enqueueRefresh();
   }
   
   public void accountBalanceChanged(Account acct) {
       // Unlike refresh, this enqueues even while refreshes are suspended.
       refresher.enqueueRefresh(); 
   }

   void reallyRefresh()
   {
      // Only the starting balance is pushed again; account must already have been set by
      // setAccount.
      reg.setStartBalance(account.getStartBalance(),
                          account.balanceIsNegated());
   }

   /** called when moving away from this page, to clean up and save prefs */
   public boolean goingAway()
   {
      // Saving happens only once setAccount has run. Clean-up then relies on && short-circuiting:
      // if the downloaded view refuses to close, the current transaction is left alone and false
      // is returned.
      if (account!=null && colPrefs!=null) {
         // remember the column widths
         String colWidthStr=reg.getColumnPreferences();
         // Widths are stored under two keys, one per account and one per register type; for
         // example, account number 12 writes both col_widths.12 and col_widths.bank.
         prefs.setSetting("col_widths."+account.getAccountNum(), colWidthStr);

         // remember the widths of the columns for this type of register
         prefs.setSetting("col_widths."+colPrefs, colWidthStr);

         account.setPreference("sel_reg_filter", filterPanel.getSelectedFilter());
      }

      // clean up
      return hideOnlineTxns() && reg.setCurrentTxn(null);
   }

   public TxnRegister getRegister() {
      return reg;
   }

   public void goneAway() {
       reg.goneAway();
   }
   
   //-----------------------------------------------------------------
   // search

   public void updateSearch(String searchStr) {
       // A blank or all-space string restores the plain account search.
       searchStr = searchStr.trim();
       if (searchStr.length() > 0) {    
        // Each whitespace-separated token adds one criterion next to the account search; for
        // example, "rent 500" gives the account search, a text criterion for "rent" and a numeric
        // one for "500".
        AggregateTxnSearch newSearch = new AggregateTxnSearch();
        newSearch.setGrouping((byte) 2);
        newSearch.addCriteria(txnSearch);

        String token;
        StringTokenizer tokenizer = new StringTokenizer(searchStr);        
        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            
            if (token==null) {
                break;
            }
            
            token = token.trim();

            if (token.length() <= 0) {
                continue;
            }

            // Numeric tokens are matched with code 70 and the user's decimal character; all other
            // tokens use code 50.
            if (StringUtils.isNumeric(token)) {
                newSearch.addCriteria(new GenericTxnSearch(70, token, prefs.getDecimalChar()));
            } else {
                newSearch.addCriteria(new GenericTxnSearch(50, token));
            }
            
        }
        reg.setTxnSearch(newSearch);
       } else {
           reg.setTxnSearch(txnSearch);
       }
   }

   //----------------------------------------------------------------

   public boolean setCurrentTransaction(AbstractTxn txn)
   {
      // A transaction whose parent has a negative old ID is opened for editing; any other only
      // becomes the register's current transaction.
      if (txn.getParentTxn().getOldTxnID()<0) {
         return reg.beginEditing(txn);
      } else {
         return reg.setCurrentTxn(txn);
      }
   }


   public synchronized void createNewTransaction()
   {
      // Uses lastTxnDate for the first two date arguments and the current time for the third, with
      // this account and empty text fields; the new transaction opens straight into editing.
      ParentTxn newTxn = ParentTxn.makeParentTxn(book,
                                                 lastTxnDate,
                                                 lastTxnDate,
                                                 System.currentTimeMillis(),
                                                 "",
                                                 account,
                                                 "",
                                                 "",
                                                 -1,
                                                 (byte) 40);
      reg.beginEditing(newTxn);
   }

   public void requestFocus() {
        if (this.reg != null) {
            this.reg.requestFocus();
        } else {
            super.requestFocus();
        }
   }
   
}
