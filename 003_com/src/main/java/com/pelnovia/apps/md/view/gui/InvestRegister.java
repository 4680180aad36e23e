/*
 * Shows one account's transactions in a register, with a row of filter toggle buttons above it and
 * a slot below it for downloaded online transactions. setAccount points the register at a new
 * account, picks a column-preference key from the account type, restores the saved filter and
 * start balance, and closes any downloaded view. The filter buttons and the main search box both
 * lead to updateSearch, which merges the account search, the chosen filter and the search text
 * into the register's secondary filter. showOnlineTxns and hideOnlineTxns switch between an
 * editable register and a locked register with the downloaded view beneath it. goingAway saves
 * preferences and closes that view before the panel may leave.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.pelnovia.apps.md.view.gui.txnreg.DefaultPostEditTxnModifier;
import com.pelnovia.apps.md.view.gui.txnreg.DownloadedTxnsView;
import com.pelnovia.apps.md.view.gui.txnreg.InvestRegisterType;
import com.pelnovia.apps.md.view.gui.txnreg.OnlineTxnStatusPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnDetailsPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnFilterPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnInfoPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterType;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class InvestRegister extends AccountDetailPanel {
   private Account account;
   private TxnSearch txnSearch;
   private TxnRegisterType registerType;
   private TxnRegister reg;
   private TxnFilterPanel filterPanel;
   private ButtonGroup filterButtonGroup;
   private JPanel onlinePanel;
   private DownloadedTxnsView onlineTxnView = null;
   private OnlineTxnStatusPanel onlineStatus;
   private TxnSearch txnFilter;
   private String colPrefs = null;
   private InvestAccountDetailPanel invstPanel;

   /**
    * Lays out three grid rows: the filter panel in row 0 stretches across, the register in row 1
    * takes all extra space, and the online panel in row 2 only fills across. preferencesUpdated
    * runs last, once every component exists.
    */
   public InvestRegister(AccountPanel panel, InvestAccountDetailPanel invstPanel) {
      super(panel);
      this.invstPanel = invstPanel;
      GridBagLayout gridbag = new GridBagLayout();
      this.setLayout(gridbag);
      // The anonymous subclass makes enableOnlineReconcilation return true for this register type.
      this.registerType = new InvestRegisterType(this.mdGUI) {
         public boolean enableOnlineReconcilation() {
            return true;
         }
      };
      this.registerType.setPostEditModifier(new DefaultPostEditTxnModifier());
      this.reg = new TxnRegister(this.mdGUI, this.book, this.registerType);
      this.reg.setDetailPanels(Arrays.asList(new TxnInfoPanel[]{new TxnDetailsPanel(this.mdGUI, this.reg)}));
      this.onlineStatus = new OnlineTxnStatusPanel(this.mdGUI, this.reg);
      this.filterPanel = new TxnFilterPanel(this.mdGUI);
      this.filterButtonGroup = new ButtonGroup();
      // Seven filters are offered. The saved-filter default "all" used in setAccount matches the
      // first action's command.
      ArrayList<Action> filterActions = new ArrayList<>();
      filterActions.add(this.makeFilterAction(TxnRegister.allTxnFilter, "all"));
      filterActions.add(this.makeFilterAction(TxnRegister.newTxnFilter, "new"));
      filterActions.add(this.makeFilterAction(TxnRegister.unclearedTxnFilter, "uncleared"));
      filterActions.add(this.makeFilterAction(TxnRegister.lastThirtyTxnFilter, "last30"));
      filterActions.add(this.makeFilterAction(TxnRegister.lastSixtyTxnFilter, "last60"));
      filterActions.add(this.makeFilterAction(TxnRegister.thisMonthTxnFilter, "thismonth"));
      filterActions.add(this.makeFilterAction(TxnRegister.thisYearTxnFilter, "thisyear"));
      this.filterPanel.addRightSideButton(this.mainPanel.mainFrame.mainMenu.newTxnAction);
      // setFilterActions returns the created buttons. Putting them all in one ButtonGroup keeps a
      // single toggle selected at a time. The cast expects every returned button to be a
      // JToggleButton.
      Iterator buttonIter = this.filterPanel.setFilterActions(filterActions).iterator();

      while(buttonIter.hasNext()) {
         JToggleButton button = (JToggleButton)buttonIter.next();
         this.filterButtonGroup.add(button);
      }

      this.onlinePanel = new JPanel(new BorderLayout());
      this.add(this.filterPanel, GridC.getc(0, 0).wx(1.0F).fillboth());
      this.add(this.reg, GridC.getc().xy(0, 1).wxy(1.0F, 1.0F).fillboth());
      this.add(this.onlinePanel, GridC.getc().xy(0, 2).fillx());
      this.preferencesUpdated();
   }

   public void printRegister() {
      this.reg.printRegister(this.account.getFullAccountName());
   }

   boolean showingDownloadedTxns() {
      return this.onlineTxnView != null;
   }

   /**
    * Each action captures its own filter. On click it stores that filter and re-runs updateSearch
    * with the current trimmed search text, so the filter and the text apply together.
    */
   private MDAction makeFilterAction(final TxnSearch filter, String actionCommand) {
      MDAction filterAction = new MDAction(this.mdGUI, filter.toString(), actionCommand, null) {
         public void actionPerformed(ActionEvent evt) {
            InvestRegister.this.txnFilter = filter;
            InvestRegister.this.updateSearch(InvestRegister.this.thisPanel.getMainPanel().getSearchText().trim());
         }
      };
      return filterAction;
   }

   /**
    * Returns true if the view was already open or has just opened. It returns false when no
    * account is set, there are no downloaded transactions, or pending register edits could not be
    * saved. Edits are saved before cancelEdits, so the user's typing is not thrown away.
    */
   public synchronized boolean showOnlineTxns() {
      if(this.onlineTxnView != null) {
         return true;
      } else if(this.account == null) {
         return false;
      } else {
         OnlineTxnList txns = this.account.getDownloadedTxns();
         if(txns != null && txns.getTxnCount() > 0) {
            if(!this.reg.saveEditsIfDifferentFrom(null)) {
               return false;
            } else {
               this.reg.cancelEdits();
               // The register stays read-only while downloaded transactions are shown. Pressing
               // Enter triggers the view's default button.
               this.reg.setEditable(false);
               this.onlineTxnView = new DownloadedTxnsView(this.mdGUI, this, this.reg, txns, this.account, this.mdGUI.getOnlineManager());
               this.onlinePanel.removeAll();
               this.onlinePanel.add(this.onlineTxnView.getComponent());
               this.getRootPane().setDefaultButton(this.onlineTxnView.getDefaultButton());
               this.invstPanel.updateNotifications();
               this.validate();
               return true;
            }
         } else {
            return false;
         }
      }
   }

   /**
    * With no view open, it still clears the online panel, refreshes notifications and returns
    * true. With a view open, the view's goingAway can veto the close. After a close it clears the
    * extra transaction and makes the register editable again.
    */
   public synchronized boolean hideOnlineTxns() {
      if(this.onlineTxnView == null) {
         this.onlinePanel.removeAll();
         this.invstPanel.updateNotifications();
         return true;
      } else if(!this.onlineTxnView.goingAway()) {
         return false;
      } else {
         this.getRootPane().setDefaultButton(null);
         this.onlinePanel.removeAll();
         this.onlineTxnView = null;
         this.reg.setExtraTxn(null);
         this.reg.setEditable(true);
         this.invstPanel.updateNotifications();
         this.validate();
         return true;
      }
   }

   public Account getAccount() {
      return this.account;
   }

   public void activate() {
      this.reg.scrollToLogicalPosition();
   }

   /**
    * newAccount must not be null, since its account type is read at once. colPrefs stays "none"
    * for any account type not listed in the switch.
    */
   public synchronized void setAccount(Account newAccount) {
      this.account = newAccount;
      this.txnSearch = new TxnAccountSearch(newAccount);
      // column preferences are stored per kind of account
      this.colPrefs = "none";
      switch(this.account.getAccountType()) {
      case BANK:
         this.colPrefs = "bank";
         break;
      case CREDIT_CARD:
         this.colPrefs = "cc";
         break;
      case INVESTMENT:
         this.colPrefs = "invest";
         break;
      case SECURITY:
         this.colPrefs = "security";
         break;
      case LOAN:
         this.colPrefs = "loan";
         break;
      case ASSET:
      case LIABILITY:
      case EXPENSE:
      case INCOME:
         this.colPrefs = "misc";
      }

      this.reg.setTxnSearch(this.txnSearch);
      this.filterPanel.selectFilter(this.account.getPreference("sel_invreg_filter", "all"));
      this.reg.loadPreferences(newAccount, this.colPrefs);
      this.reg.setStartBalance(newAccount.getStartBalance(), newAccount.balanceIsNegated());
      // Closes a downloaded view left from the previous account. The result is ignored, so a veto
      // leaves that view open.
      this.hideOnlineTxns();
      this.invstPanel.updateNotifications();
   }

   /**
    * The acct argument is not used. The balance is always reloaded from the current account, which
    * must already be set.
    */
   public void accountBalanceChanged(Account acct) {
      this.reg.setStartBalance(this.account.getStartBalance(), this.account.balanceIsNegated());
   }

   /**
    * colPrefs is only non-null after setAccount, so preferences are saved only once an account has
    * been shown. The method returns false if the downloaded view will not close; otherwise it
    * returns the result of clearing the register's current transaction.
    */
   public boolean goingAway() {
      if(this.account != null && this.colPrefs != null) {
         this.reg.savePreferences();
         this.account.setPreference("sel_invreg_filter", this.filterPanel.getSelectedFilter());
      }

      return !this.hideOnlineTxns()?false:this.reg.setCurrentTxn(null);
   }

   public TxnRegister getRegister() {
      return this.reg;
   }

   public void goneAway() {
      this.reg.goneAway();
   }

   /**
    * txnFilter is null until a filter action fires. Any non-empty search text turns off the
    * filtered balance on the model. Empty text leaves that setting unchanged.
    */
   public void updateSearch(String searchStr) {
      this.reg.setSecondaryFilter(searchFromString(searchStr, this.txnSearch, this.txnFilter));
      this.mainPanel.updateBalanceLabel();
      if(searchStr.length() > 0) {
         this.reg.getTxnModel().setFilteredBal(false);
      }

   }

   public boolean setCurrentTransaction(AbstractTxn txn) {
      return this.reg.setCurrentTxn(txn);
   }

   /**
    * Starts editing a new parent transaction that uses lastTxnDate for both dates and is stamped
    * with the current time.
    */
   public synchronized void createNewTransaction() {
      this.reg.beginEditing(ParentTxn.makeParentTxn(this.book, this.lastTxnDate, this.lastTxnDate, System.currentTimeMillis(), "", this.account, "", "", -1L, (byte)40));
   }

   /**
    * Passes focus to the register once it exists; before that, the superclass handles focus.
    */
   public void requestFocus() {
      System.err.println("register requesting focus...");
      if(this.reg != null) {
         this.reg.requestFocus();
      } else {
         super.requestFocus();
      }

   }
}
