/*
 * Offers a fixed list of register filters in a popup, remembers which one is current, stores that
 * choice per account as a preference and reports every change to a RegisterFilterCallback. Each
 * choice is a FilterAction wrapping a TxnSearch; selecting one runs setFilter, which writes the
 * preference, relabels the main action and fires the callback. The custom filter keeps a single
 * int that means either a number of days back or a starting date int, held both per account and as
 * a global last-used value, and edited through CustomFilterPanel. setAcct loads an account's
 * stored choice and ends by applying it, so the callback fires once per account change.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.SimpleTxnSearch;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/** Manages register filters */
public class RegisterFilterManager {
  /**
   * filterID is the search's toString, used as label key, command and the value saved in
   * preferences; setAcct matches saved values against it, so two searches with the same toString
   * could not be told apart.
   */
  private class FilterAction extends MDAction
  {
    final TxnSearch search;
    final String     filterID;
    final String     preferenceValue;

    FilterAction(TxnSearch search, String preferenceValue)
    {
      this.mdGUI           = RegisterFilterManager.this.mdGUI;
      this.search          = search;
      this.filterID        = search.toString();
      this.preferenceValue = preferenceValue;
      setLabelKey(filterID);
      command(filterID);
    }

    public void actionPerformed(ActionEvent evt) {
      RegisterFilterManager.this.setFilter(this);
    }
  }

  private final PelnoviaGUI         mdGUI;
  private final MDStrings             strings;
  private final List<MDAction>        extraActions    = new ArrayList<MDAction>();
  public  final MDAction              mainAction;
  private final MDAction              editCustomAction;
  private final FilterAction          customAction;
  /**
   * Rules checked on every match, so changing the ints changes the filter without replacing it:
   * with both values negative, the last 60 days; otherwise customDateInt wins if set, else
   * lastUsedCustomInt. A value above 18000000 keeps transactions on or after that date; a smaller
   * one, e.g. 30, keeps those at most 30 days before today.
   */
  private final TxnSearch             customFilter    =
    new SimpleTxnSearch() {
      public boolean matches(Txn txn) {
        if( customDateInt < 0 && lastUsedCustomInt < 0 ) {
          // default to 60 days if nothing
          return Util.calculateDaysBetween(txn.getDateInt(), Util.getStrippedDateInt()) <= 60;
        }
        if(customDateInt > -1) {
          // if date is set in the current date panel, use that
          if(customDateInt > 18000000)
            return txn.getDateInt() >= customDateInt;
          // not a date, so assume number of days
          else
            return Util.calculateDaysBetween(txn.getDateInt(), Util.getStrippedDateInt()) <= customDateInt;
        }
        // otherwise, use the last used custom value
        else {
          if(lastUsedCustomInt > 18000000)
            return txn.getDateInt() >= lastUsedCustomInt;
          else
            return Util.calculateDaysBetween(txn.getDateInt(), Util.getStrippedDateInt()) <= lastUsedCustomInt;
        }
      }
      
      public String toString() {
        return "custom";
      }
    };
  private final ArrayList<FilterAction> filterActions   = new ArrayList<FilterAction>();
  private final FilterAction          filterAllAction;
  private       FilterAction          currentFilterAction = null; 
  private       String                filterPreferencesKey = "sel_reg_filter";
  // if less than 18,000,000, then a number of days; otherwise, a date int
  private       int                   customDateInt   = -1;
  /**
   * Global last-used custom value from the "last_custom_filter_int" setting, in the same encoding
   * as customDateInt; -1 until loaded.
   */
  private       int                   lastUsedCustomInt = -1;
  /**
   * Held weakly so this manager does not keep the account alive; every use checks get() and skips
   * preference writes when it is gone.
   */
  private       WeakReference<Account> account        = null;
  private       RegisterFilterCallback callback       = null;

  public RegisterFilterManager(PelnoviaGUI gui)
  {
    mdGUI               = gui;
    strings             = mdGUI.strings();
    mainAction          = MDAction.make().addIcon(
                              mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/chevron-circle-down.png",
                              mdGUI.getColors().filterBarFG));
    editCustomAction    = MDAction.make(strings.edit_custom_filter).callback(e->editCustomFilter());
    // While no custom value is set, choosing the custom filter opens the editor instead; saving
    // there calls this method again, which then applies the filter if the saved value is not
    // negative.
    customAction = new FilterAction(customFilter, "custom") {
      public void actionPerformed(ActionEvent evt) {
        if(customDateInt < 0) editCustomFilter();
        else
          super.actionPerformed(evt);
      };
    };
    // Matches everything and is the fallback when an account's stored filter ID is not found.
    filterAllAction     = new FilterAction(new TxnSearch() {
                            public boolean matches(Txn aTxn) {
                              return true;
                            }
                            public boolean matchesAll() {
                              return true;
                            }
                            public String toString() {
                              return "txn_filter_all";
                            }
                          }
    , "txn_filter_all");
    // List order is popup order, except that the custom action is shown after a separator.
    currentFilterAction = filterAllAction;
    filterActions.add(filterAllAction);
    filterActions.add(new FilterAction(TxnRegister.newTxnFilter, "new"));
    filterActions.add(new FilterAction(TxnRegister.unclearedTxnFilter, "uncleared"));
    filterActions.add(new FilterAction(TxnRegister.lastThirtyTxnFilter, "last30"));
    filterActions.add(new FilterAction(TxnRegister.thisMonthTxnFilter, "thismonth"));
    filterActions.add(new FilterAction(TxnRegister.thisYearTxnFilter, "thisyear"));
    filterActions.add(customAction);
    updateMainAction();
    updateCustomAction();
  }

  /**
   * A fresh popup is built on each call, so the check mark always reflects the current filter; it
   * opens just below the button.
   */
  public void chooseFilter(JButton filterButton) {
    JPopupMenu popup = new JPopupMenu();
    for (MDAction action : filterActions) {
      // the custom action is added after the separator
      if (action == customAction)
        continue;
      JMenuItem menuItem = popup.add(new JCheckBoxMenuItem(action));
      boolean sel = currentFilterAction != null && currentFilterAction.equals(action);
      menuItem.setSelected(sel);
    }
    // add separator
    popup.addSeparator();
    JMenuItem customItem = popup.add(new JCheckBoxMenuItem(customAction));
    customItem.setSelected(currentFilterAction != null && currentFilterAction.equals(customAction));
    // have the edit action added last
    popup.add(editCustomAction);
    
    popup.show(filterButton, 0, filterButton.getHeight());
  }
  
  /**
   * Steps run in order: store the choice, relabel the main action, then notify; custom_filter_int
   * is written only when the custom filter is chosen.
   */
  private void setFilter(FilterAction filterAction) {
    currentFilterAction = filterAction;
    Account acct = (account == null ? null : account.get());
    if(acct != null) {
      acct.setPreference(filterPreferencesKey, currentFilterAction.filterID);
      if(filterAction == customAction)
        acct.setPreference("custom_filter_int", customDateInt);
    }
    updateMainAction();
    
    if(callback != null)
      callback.setRegisterFilter(filterAction.getName(), filterAction.search);
  }

  /** @param callback see {@link RegisterFilterCallback} */
  public void setCallback(RegisterFilterCallback callback) {
    this.callback = callback;
  }
  
  private void updateMainAction() {
    // The main label uses the current action's name, or "??" when none is set.
    String currentLabel   = currentFilterAction == null ? null       : currentFilterAction.getCommand();
    String displayLabel   = currentFilterAction == null ? "??"       : currentFilterAction.getName();
    if(currentLabel == null) currentLabel = strings.txn_filter_all;
    mainAction.setLabelString(strings.filter_txns_x_label.replace("{x}", displayLabel));
  }
  
  public MDAction getCurrentFilterAction() { return currentFilterAction; }
  
  public TxnSearch getCurrentFilter() {
    return currentFilterAction == null ? null : currentFilterAction.search;
  }
  
  private void updateCustomAction() {
    // Three cases: a date int gives a "since" label, a negative value gives the plain custom label
    // and disables the action, and any other value, e.g. 45, gives a "last 45 days" label.
    if(customDateInt > 18000000) {
      String shortDateStr = mdGUI.getPreferences().getShortDateFormatter().format(customDateInt);
      customAction.setLabelString(StringUtils.replaceAll(strings.since_x, "{date}", shortDateStr).trim());
      customAction.setEnabled(true);
    }
    else if(customDateInt < 0) {
      customAction.setLabelString(strings.custom);
      customAction.setEnabled(false);
    }
    else {
      customAction.setLabelString(strings.last_x_days.replace("{x}", Integer.toString(customDateInt)));
      customAction.setEnabled(true);
    }
    customAction.mdGUI = mdGUI;
  }
  
  /**
   * A null account drops the old reference and returns, keeping the current filter without firing
   * the callback.
   */
  public void setAcct(Account acct) {
    this.account = new WeakReference<Account>(acct);
    if(acct == null)
      return;
    
    // Investment accounts store their choice under a separate key from other accounts.
    if(acct.getAccountType() == Account.AccountType.INVESTMENT)
      filterPreferencesKey = "sel_invreg_filter";
    else
      filterPreferencesKey = "sel_reg_filter";
    lastUsedCustomInt = mdGUI.getPreferences().getIntSetting("last_custom_filter_int", -1);
    // The account's own custom value defaults to the global last-used one.
    customDateInt = acct.getPreferenceInt("custom_filter_int", lastUsedCustomInt);

    String action = acct.getPreference(filterPreferencesKey, filterAllAction.filterID);
    // look for the filter with the stored ID
    currentFilterAction = filterActions.stream().filter(fa -> fa.filterID.equals(action)).findFirst().orElse(filterAllAction);
    // Labels are refreshed before setFilter so the callback sees the loaded state; setFilter also
    // writes the same values back.
    updateCustomAction();
    updateMainAction();
    setFilter(currentFilterAction); // this triggers the callback
  }

  private void editCustomFilter() {
    CustomFilterPanel customPanel = new CustomFilterPanel();
    // Only OK saves; cancelling leaves every value unchanged.
    int result = JOptionPane.showConfirmDialog(null, customPanel, strings.edit_custom_filter, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    if(result == JOptionPane.OK_OPTION)
      customPanel.saveSettings();
  }

  /** panel for editing the custom filter */
  class CustomFilterPanel extends JPanel {
    JRadioButton  daysButton;
    JTextField    daysText;
    JDateField    dateText;
    JRadioButton  dateButton;

    CustomFilterPanel() {
      super(new GridBagLayout());

      // fetch our preference if not set up
      if( lastUsedCustomInt == -1 ) {
        // On first use with no stored global value, the days field starts at 60.
        lastUsedCustomInt = mdGUI.getPreferences().getIntSetting("last_custom_filter_int", 60); 
      }
      Account acct = (account == null ? null : account.get());
      if(acct != null)
        customDateInt = acct.getPreferenceInt("custom_filter_int", lastUsedCustomInt);
      int customInt = customDateInt;  
      daysButton = new JRadioButton(mdGUI.getResources()
          .labelify(strings.last_x_days.replace("{x}", "X")));
      // Example: a stored 30 selects the days button with "30" in the field, while a stored date
      // int selects the date button, fills the date field and puts "60" in the days field.
      daysButton.setSelected(customInt < 18000000);
      daysText = new JTextField();
      daysText.setText(customInt > 18000000 ? "60" : String.valueOf(customInt));

      dateButton = new JRadioButton(mdGUI.getResources()
                             .labelify(strings.since_date));
      dateButton.setSelected(customInt > 18000000);
      dateText = new JDateField(mdGUI);
      if(customInt > 18000000)
        dateText.setDateInt(customInt);
      
      ButtonGroup group = new ButtonGroup();
      group.add(daysButton);
      group.add(dateButton);
      // y counts grid rows; each radio button row is followed by an 8 px spacer.
      int y=0;
      add(daysButton, GridC.getc(0, y).wx(1f).east().rightInset(8));
      add(daysText, GridC.getc(1, y++).wx(1f).fillx());
      add(Box.createVerticalStrut(8), GridC.getc(1,y++));

      add(dateButton, GridC.getc(0, y).wx(1f).east().rightInset(8));
      add(dateText, GridC.getc(1, y++).wx(1f).fillx());
      add(Box.createVerticalStrut(8), GridC.getc(1,y));      
    }
    
    void saveSettings() {
      // The int is taken from whichever radio button is selected and becomes both the account's
      // and the global value.
      if(daysButton.isSelected())
        customDateInt = Integer.parseInt(daysText.getText());
      else
        customDateInt = dateText.getDateInt();

      lastUsedCustomInt = customDateInt;  
      Account acct = (account == null ? null : account.get());
      if(acct != null)
        acct.setPreference("custom_filter_int", customDateInt);
      mdGUI.getPreferences().setSetting("last_custom_filter_int", lastUsedCustomInt);          
      updateCustomAction();
      // Applying through customAction reaches setFilter, so the new value is stored and the
      // callback fires.
      customAction.actionPerformed(null);
    }
  }
}
