/*
 * Lets the user change the dates of many transactions at once, either by setting one fixed date or
 * by shifting each date by a number of days, months or years. A combo box picks the mode: its
 * first entry shows a date field, and the other three show a text field for the increment.
 * `initializeWithItems` seeds the date from the first selected item. `canApply` calls
 * `saveInputs`, which copies the current choice into the `newDate` and increment fields.
 * `applyChange` reads only those fields, so `canApply` must run before any `applyChange`.
 */
package com.pelnovia.apps.md.view.gui.batch;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;

import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class BatchChangeDate extends BatchChanger<AbstractTxn> {

  private JComboBox<String> changeType;
  private JDateField dateField;
  private JTextField incrementField;
  private JPanel configPanel;

  /**
   * Starts at today's stripped date. After `saveInputs`, zero here means an increment mode is
   * active, and `calculateNewDate` relies on that.
   */
  private int newDate = DateUtil.getStrippedDateInt();
  private int dayIncrement = 0;
  private int monthIncrement = 0;
  private int yearIncrement = 0;

  public BatchChangeDate(PelnoviaGUI mdGUI) {
    super(mdGUI);

    configPanel = new JPanel(new GridBagLayout());
    changeType = new JComboBox<>(new String[]{
            mdGUI.getStr("batch_date_set"),
            mdGUI.getStr("batch_date_increment_days"),
            mdGUI.getStr("batch_date_increment_months"),
            mdGUI.getStr("batch_date_increment_years")
    });
    dateField = new JDateField(mdGUI);
    dateField.setDateInt(newDate);
    incrementField = new JTextField("0");

    configPanel.add(changeType, GridC.getc(0, 0));
    // The date field and the increment field share grid cell (1,0). `updateVisibleField` keeps
    // exactly one of them visible.
    configPanel.add(dateField, GridC.getc(1, 0).field());
    configPanel.add(incrementField, GridC.getc(1, 0).field());

    updateVisibleField();
    changeType.addActionListener(e -> updateVisibleField());
    // `updateVisibleField` does nothing while the panel is hidden, so the choice is reapplied when
    // the panel is first shown.
    configPanel.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentShown(ComponentEvent e) {
        updateVisibleField();
      }
    });
  }

  /**
   * Update which field ({@link #dateField} or {@link #incrementField}) is
   * visible on the screen, based on the currently selected date change method.
   */
  private void updateVisibleField() {
    // skip the update while the panel isn't visible
    if (configPanel.isVisible()) {
      // Index 0 is the set-date mode. Indexes 1 to 3 are the day, month and year increments.
      boolean dateFieldNeeded = changeType.getSelectedIndex() == 0;
      dateField.setVisible(dateFieldNeeded);
      incrementField.setVisible(!dateFieldNeeded);
    }
  }

  @Override
  public void initializeWithItems(List<AbstractTxn> itemsToChange) {
    if ((itemsToChange != null) && (itemsToChange.size() > 0)) {
      // Defaults the date field to the first item's date, so a single-item batch starts at that
      // item's current date.
      newDate = itemsToChange.get(0).getDateInt();
    } else {
      newDate = DateUtil.getStrippedDateInt();
    }
    dateField.setDateInt(newDate);
    changeType.setSelectedIndex(0);
    updateVisibleField();
  }

  /**
   * Indicates whether the user has configured a reasonable change.  This may be
   * a date or a non-trivial date increment.
   */
  private boolean saveInputs() {
    // Clears every mode's value so that only the selected mode leaves a nonzero value behind.
    newDate = 0;
    dayIncrement = 0;
    monthIncrement = 0;
    yearIncrement = 0;

    int increment = 0;
    try {
      // Unparsable text leaves the increment at 0, which makes the increment modes refuse to
      // apply. For example, "abc" gives 0 and returns false, while " -3 " with days selected gives
      // -3 and returns true.
      increment = Integer.parseInt(incrementField.getText().trim());
    } catch (NumberFormatException ex) {
      // ignore - we'll check if the increment != 0 at the end
    }

    switch (changeType.getSelectedIndex()) {
      case 0:
        newDate = dateField.getDateInt();
        // A date field that yields 0 or less counts as no date, so the change cannot be applied.
        return (newDate > 0);
      case 1:
        dayIncrement = increment;
        return (dayIncrement != 0);
      case 2:
        monthIncrement = increment;
        return (monthIncrement != 0);
      case 3:
        yearIncrement = increment;
        return (yearIncrement != 0);
      default:
        System.err.println("error: batch date changer option not recognized: " + changeType.getSelectedIndex() + " " + changeType.getSelectedItem());
        return false;
    }
  }

  @Override
  public String getFieldName() {
    return mdGUI.getStr("table_column_date");
  }

  @Override
  public boolean canApply() {
    return saveInputs();
  }

  @Override
  public JComponent getConfigComponent() {
    return configPanel;
  }

  /**
   * Generate the new date to apply.  Either return a specific date, or a date
   * increment on the transaction's old value.
   */
  private int calculateNewDate(int oldDate) {
    // For example, with the months mode and an increment of 2, `newDate` is 0, so the result is
    // `incrementDate(old, 0, 2, 0)`.
    if (newDate != 0) {
      return newDate;
    } else {
      return DateUtil.incrementDate(oldDate,
              yearIncrement, monthIncrement, dayIncrement);
    }
  }

  @Override
  public void applyChange(AbstractTxn txnToChange) {
    ParentTxn ptxn = txnToChange.getParentTxn();
    // The new date is computed from the given transaction's own date but written to its parent
    // transaction. Both the date and the tax date get the same value.
    int newDate = calculateNewDate(txnToChange.getDateInt());
    ptxn.setDateInt(newDate);
    ptxn.setTaxDateInt(newDate);
  }
}
