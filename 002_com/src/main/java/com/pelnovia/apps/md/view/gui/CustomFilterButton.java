/*
 * Combines a toggle that applies a date-based transaction filter with an arrow button whose popup
 * edits that filter. One int encodes the setting: -1 means unset, values above 18000000 are read
 * as date ints, and other values are read as day counts. The per-account value is held in
 * customDateInt (the account's custom_filter_int parameter), and the last value chosen anywhere is
 * held in lastUsedCustomInt (the last_custom_filter_int preference). The filter falls back from
 * the first to the second, then to 60 days. Confirming the dialog updates both stores, reinstalls
 * the filter action on the main button, clicks it and relabels it.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.acctpanels.BankAcctPanel;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Filter button that limits the transaction list to the last N days
 * or to transactions since a given date. The filter settings are edited
 * through the dropdown arrow.
 */
public class CustomFilterButton extends JToggleButton {

  private JToggleButton mainButton;
  private JButton arrowButton;
  /**
   * This is -1 when there is no account or the account has no saved value.
   */
  private int customDateInt = -1;
  /**
   * The filter uses this only when the account has no non-negative setting of its own.
   */
  private int lastUsedCustomInt = -1;
  private Account acct;
  private PelnoviaGUI mdGUI;

  // if they click the button itself, pass it on to the main button
  public void doClick() {
    // The outer toggle's own click is followed by a click on the inner button, which carries the
    // filter action.
    super.doClick();
    mainButton.doClick();
  }

  public CustomFilterButton(final BankAcctPanel acctPanel, final PelnoviaGUI mdGUI) {
    acct = acctPanel.getAccount();
    this.mdGUI = mdGUI;
    lastUsedCustomInt = mdGUI.getPreferences().getIntSetting("last_custom_filter_int", -1);
    customDateInt = (acct == null) ? -1 : acct.getIntParameter("custom_filter_int", -1);

    // this is the dropdown
    final JPopupMenu menu = new JPopupMenu();

    menu.add(new JMenuItem(new AbstractAction(mdGUI.getStr("edit_custom_filter")) {
      public void actionPerformed(ActionEvent e) {
        // The constructor read the preference with a default of -1; re-reading it with a default
        // of 60 gives the dialog a starting day count when nothing was ever saved.
        if (lastUsedCustomInt == -1) {
          lastUsedCustomInt = mdGUI.getPreferences().getIntSetting("last_custom_filter_int", 60);
        }

        JPanel p = new JPanel(new GridBagLayout());
        final JRadioButton daysButton = new JRadioButton(mdGUI.getStr("last_x_days"));
        // The stored int chooses the starting radio button: a day count selects daysButton, and a
        // date int selects dateButton and fills the date field.
        daysButton.setSelected(lastUsedCustomInt < 18000000);

        final JTextField daysText = new JTextField();
        daysText.setText( lastUsedCustomInt > 18000000 ? "60" : Integer.toString(lastUsedCustomInt) );

        final JRadioButton dateButton = new JRadioButton(mdGUI.getStr("since_date"));
        dateButton.setSelected(lastUsedCustomInt > 18000000);
        final JDateField dateText = new JDateField(mdGUI);
        if ( lastUsedCustomInt > 18000000 ) {
          dateText.setDateInt(lastUsedCustomInt);
        }

        ButtonGroup group = new ButtonGroup();
        group.add(daysButton);
        group.add(dateButton);

        p.add(daysButton, GridC.getc(0,0).wx(1f).fillx());
        p.add(daysText, GridC.getc(1,0).wx(1f).fillx());
        p.add(dateButton, GridC.getc(0,1).wx(1f).fillx());
        p.add(dateText, GridC.getc(1,1).wx(1f).fillx());

        int result = JOptionPane.showConfirmDialog(
            arrowButton,
            p,
            mdGUI.getStr("edit_custom_filter"),
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png")
            );

        // 0 is JOptionPane.OK_OPTION; cancelling or closing the dialog leaves everything
        // unchanged.
        if (result == 0) {

          if (daysButton.isSelected()) {
            // A day count that is not a number leaves the filter as it was.
            try {
              customDateInt = Integer.parseInt(daysText.getText().trim());
            } catch (NumberFormatException ex) {
              return;
            }
          } else {
            customDateInt = dateText.getDateInt();
          }

          // The new value becomes both the account's setting and the global last-used one; with no
          // account, only the preference is written.
          lastUsedCustomInt = customDateInt;

          if (acct != null) acct.setParameter("custom_filter_int", customDateInt);
          mdGUI.getPreferences().setSetting("last_custom_filter_int", lastUsedCustomInt);

          // A fresh action is installed and clicked so the filter applies at once. The label is
          // set afterwards because setAction can replace the button text with the action's own.
          CustomFilterButton.this.mainButton.setAction(
              createCustomFilterAndAction(acctPanel));
          CustomFilterButton.this.mainButton.doClick();

          updateButtonText();
        }
      }
    }));

    // The action is installed before updateButtonText for the same reason as in the dialog.
    mainButton = new JToggleButton(createCustomFilterAndAction(acctPanel));
    mdGUI.applyFilterBarProperties(mainButton, FlatButtonUI.FlatButtonType.MIDDLE);
    mainButton.setFocusable(false);
    mainButton.setActionCommand("custom");
    mainButton.setName("custom");
    updateButtonText();

    // arrow
    arrowButton = new JButton();
    arrowButton.setIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png"));
    arrowButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The popup opens three quarters of the way into the arrow, for example at (15, 15) for a
        // 20 by 20 button.
        menu.show(arrowButton, (arrowButton.getWidth() * 3) / 4, (arrowButton.getHeight() * 3) / 4);
      }
    });
    mdGUI.applyFilterBarProperties(arrowButton, FlatButtonUI.FlatButtonType.RIGHT);
    arrowButton.setUI(PelnoviaLAF.filterBarButtonUIRight);
    // Only the width is forced to 20; the preferred height is kept.
    Dimension sz = arrowButton.getPreferredSize();
    sz.width = 20;

    arrowButton.setPreferredSize(sz);
    arrowButton.setFocusable(false);

    setBorderPainted(false);
    arrowButton.setBorderPainted(false);
    mainButton.setBorderPainted(false);

    setLayout(new BorderLayout());
    setMargin(new Insets(0, -6, 0, -6));
    add(mainButton, BorderLayout.CENTER);
    add(arrowButton, BorderLayout.EAST);
  }

  // update the main button text: Custom if no filter set, else the chosen date or number of days
  private void updateButtonText() {
    String buttonText;

    // For a date int, X in since_x is replaced by the short date and each space becomes a line
    // break. For a day count, "Last X" in last_x_days is replaced by the number, for example 30.
    if ( customDateInt > 18000000 ) {
      DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
      Date d = Util.convertIntDateToLong(customDateInt);
      buttonText = mdGUI.getStr("since_x").replaceAll("X", formatter.format(d)).replaceAll(" ", "\n");
    } else if ( customDateInt == -1 ) {
      buttonText = mdGUI.getStr("custom");
    } else {
      buttonText = mdGUI.getStr("last_x_days").replaceAll("Last X", Integer.toString(customDateInt));
    }

    mainButton.setText(buttonText);
  }

  private Action createCustomFilterAndAction(final BankAcctPanel acctPanel) {
    // This is our "custom" filter and we create an action that will apply it
    final TxnSearch customTxnFilter = new TxnSearch() {
      @Override
      public boolean matches(Txn txn) {
        // When both values are negative, the last 60 days are kept; otherwise a non-negative
        // account value wins, or else the last-used value applies. For example, customDateInt 30
        // keeps transactions at most 30 days before today's stripped date, and a date int keeps
        // those on or after that date.
        if (customDateInt < 0 && lastUsedCustomInt < 0) {
          // default to show only last 60 days
          return Util.calculateDaysBetween(txn.getDateInt(), Util.getStrippedDateInt()) <= 60;
        } else if ( customDateInt > -1 ) {
          if (customDateInt > 18000000) {
            // looks like they set a date, not an int
            return txn.getDateInt() >= customDateInt;
          } else {
            return Util.calculateDaysBetween(txn.getDateInt(), Util.getStrippedDateInt()) <= customDateInt;
          }
        } else {
          if (lastUsedCustomInt > 18000000) {
            // looks like they set a date, not an int
            return txn.getDateInt() >= lastUsedCustomInt;
          } else {
            return Util.calculateDaysBetween(txn.getDateInt(), Util.getStrippedDateInt()) <= lastUsedCustomInt;
          }
        }
      }

      @Override
      public boolean matchesAll() {
        // Returning false marks the filter as one that does not match every transaction.
        return false;
      }

      @Override
      public String toString() {
        // "custom" is also the name passed to makeFilterAction and the main button's action
        // command.
        return "custom";
      }
    };
    return acctPanel.makeFilterAction(customTxnFilter, "custom");
  }

  public JToggleButton getMainButton() {
    return mainButton;
  }

  public void setAcct(Account acct) {
    this.acct = acct;
    // Only the value and the label change; the installed filter picks up the new value when it
    // next runs.
    customDateInt = (acct == null) ? -1 : acct.getIntParameter("custom_filter_int", -1);
    updateButtonText();
  }
}
