/*
 * Modal dialog that edits a stored reminder. The constructor builds the form and fills it from the
 * reminder, and OK writes the description, schedule, auto-commit days and transaction back.
 * okButtonPressed saves the transaction panel first and checks the description second, and either
 * failure leaves the dialog open with the reminder untouched. After both succeed it updates the
 * reminder, closes, syncs it, and queues the GUI's autocommit pass on the event thread; Cancel
 * just closes.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Allows the user to modify the basic reminder information.
 */

public class TxnReminderInfoWindow extends SecondaryDialog implements OKButtonListener {

  private Reminder reminder;
  private ReminderSet reminderSet;
  private ScheduleInfoPanel scheduleInfoPanel;
  private ReminderTxnEditPanel txnPanel;

  private JTextField descField;
  private JComboBox autoCommitDaysChoice;
  private JCheckBox autoCommitCheckbox;

  /**
   * Creates an edit window for the given reminder.
   */
  public TxnReminderInfoWindow(PelnoviaGUI mdGUI,
                               Frame parent, Reminder r, AccountBook book) {
    super(mdGUI, parent, mdGUI.getStr("r_txn_editwin"), true);
    reminder = r;
    reminderSet = book.getReminders();

    getContentPane().setLayout(new BorderLayout());
    JPanel mainPanel = new JPanel(new GridBagLayout());

    scheduleInfoPanel = new ScheduleInfoPanel(mdGUI);
    txnPanel = new ReminderTxnEditPanel(mdGUI, book, false);

    descField = new JTextField();

    autoCommitCheckbox
            = new JCheckBox(mdGUI.getStr("r_auto_commit_1"));
    // Item i is the string of i, so the selected index equals the day count. For example, item "7"
    // sits at index 7, and okButtonPressed relies on this when it stores getSelectedIndex.
    String[] choices = new String[366];
    for (int i = 0; i < choices.length; i++) {
      choices[i] = String.valueOf(i);
    }
    autoCommitDaysChoice = new JComboBox<>(choices);

    JPanel autoCommitPanel = new JPanel();
    autoCommitPanel.add(autoCommitCheckbox);
    autoCommitPanel.add(autoCommitDaysChoice);
    autoCommitPanel.add(new JLabel(mdGUI.getStr("r_auto_commit_2"), SwingConstants.LEFT));

    // currentY moves down one row per added row: the description label and field share row 0, and
    // each panel below spans both columns on its own row.
    int currentY = 0;
    mainPanel.add(new JLabel(mdGUI.getResources().getString("r_desc") + ": ", SwingConstants.LEFT),
            AwtUtil.getConstraints(0, currentY, 0, 0, 1, 1, true, true));
    mainPanel.add(descField,
            AwtUtil.getConstraints(1, currentY++, 1, 0, 1, 1, true, true));

    mainPanel.add(scheduleInfoPanel,
            AwtUtil.getConstraints(0, currentY++, 1, 0, 2, 1, true, true));

    mainPanel.add(autoCommitPanel,
            AwtUtil.getConstraints(0, currentY++, 1, 0, 2, 1, true, true));

    mainPanel.add(txnPanel,
            AwtUtil.getConstraints(0, currentY++, 1, 0, 2, 1, true, true));

    OKButtonPanel okBtnPanel = new OKButtonPanel(mdGUI, this);
    okBtnPanel.setBorder(new EmptyBorder(10, 5, 0, 10));
    mainPanel.add(okBtnPanel,
            AwtUtil.getConstraints(0, currentY++, 1, 0, 2, 1, true, true));

    // finish up the layout
    mainPanel.setBorder(new EmptyBorder(5, 10, 5, 10));
    getContentPane().add(mainPanel, BorderLayout.CENTER);

    // The fields are filled before pack, so the packed size is worked out with the reminder's
    // values already in place.
    setFields();

    try {
      pack();
    } catch (Exception ex) {
    }

    // The window is given 40 pixels more than the packed preferred size in each direction.
    Dimension psz = getPreferredSize();
    AwtUtil.setupWindow(this, psz.width + 40, psz.height + 40, parent);
  }

  /**
   * Sets the fields
   */
  private void setFields() {
    scheduleInfoPanel.setScheduleData(reminder);
    descField.setText(reminder.getDescription());

    // A negative day count means auto-commit is off; in that case the combo keeps its initial
    // selection.
    int autoCommitDays = reminder.getAutoCommitDays();
    autoCommitCheckbox.setSelected(autoCommitDays >= 0);
    if (autoCommitDays >= 0) {
      autoCommitDaysChoice.setSelectedItem(String.valueOf(autoCommitDays));
    }

    txnPanel.populateFields(reminder.getTransaction(), 0);
  }

  private void okButtonPressed() {
    // A null result means the panel could not save, and the reminder is left unchanged.
    AbstractTxn savedTxn = txnPanel.saveTransactionWithModifier(null);
    if (savedTxn == null) {
      // there was some error saving the transaction, so bail out
      return;
    }

    String desc = descField.getText().trim();
    if (desc != null && desc.length() == 0) {
      JOptionPane.showMessageDialog(this, mdGUI.getStr("missing_r_desc"),
              mdGUI.getStr("missing_r_desc_title"), JOptionPane.WARNING_MESSAGE);
      descField.requestFocusInWindow();
      return;
    }

    // The schedule panel writes straight into the reminder, so this runs only after both checks
    // above have passed.
    scheduleInfoPanel.getScheduleData(reminder);
    reminder.setDescription(desc);

    if (autoCommitCheckbox.isSelected()) {
      reminder.setAutoCommitDays(autoCommitDaysChoice.getSelectedIndex());
    } else {
      reminder.setAutoCommitDays( -1 );
    }

    // The reminder stores the parent of what the panel returned, not the returned object itself.
    reminder.setTransaction(savedTxn.getParentTxn());
    // The dialog closes before the sync, and autocommit is queued with invokeLater so it runs
    // after this handler returns.
    goAwayNow();
    reminder.syncItem();

    // run autocommit in case any reminders should now be committed
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        mdGUI.autocommitReminders();
      }
    });
  }

  /**
   * Executes to tell the panel to clean itself up.
   */
  public void goneAway() {
    txnPanel.goneAway();
  }

  public void buttonPressed(int buttonNum) {
    // ANSWER_OK is OK and ANSWER_CANCEL is cancel. Any other button number does nothing.
    if (buttonNum == OKButtonPanel.ANSWER_OK) {
      okButtonPressed();
    } else if (buttonNum == OKButtonPanel.ANSWER_CANCEL) {
      goAwayNow();
    }
  }

}
