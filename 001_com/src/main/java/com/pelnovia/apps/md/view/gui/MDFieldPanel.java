package com.pelnovia.apps.md.view.gui;

import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * A panel of label/field rows. Rows are added top down in one column of label and field; with
 * incrementColumn() the following rows go into a new column to the right.
 */
public class MDFieldPanel extends JPanel {
  protected final PelnoviaGUI mdGUI;
  private int row = 0;
  private int column = 0;

  public MDFieldPanel(PelnoviaGUI mdGUI) {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
  }

  /** adds a row with a text label (none if null); the field fills the row's width if fillField */
  public void addRow(String label, Component field, boolean fillField) {
    addRow(label == null ? null : new JLabel(label), field, fieldConstraints(1, fillField));
  }

  public void addRow(String label, Component field) {
    addRow(label, field, true);
  }

  public void addRow(Component label, Component field) {
    addRow(label, field, fieldConstraints(1, true));
  }

  /** adds a row whose field spans fieldWidth grid columns */
  public void addRow(Component label, Component field, int fieldWidth) {
    addRow(label, field, fieldConstraints(fieldWidth, true));
  }

  /** adds a row whose field is placed with the given constraints (its grid position is set here) */
  public void addRow(Component label, Component field, GridBagConstraints fieldConstraints) {
    if (label != null) {
      GridBagConstraints lc = new GridBagConstraints();
      // Each column of rows takes two grid columns: the label at column*2 and the field at
      // column*2+1. For example, labels in the third column sit at gridx 4.
      lc.gridx = column * 2;
      lc.gridy = row;
      lc.anchor = GridBagConstraints.NORTHWEST;
      // Columns after the first get a 12-pixel gap on the left, away from the fields before them.
      lc.insets = new Insets(2, column == 0 ? 0 : 12, 2, 6);
      add(label, lc);
    }
    if (field != null) {
      // Cloned so the caller's constraints keep their own grid position and can be passed again
      // for another row.
      GridBagConstraints fc = (GridBagConstraints) fieldConstraints.clone();
      fc.gridx = column * 2 + 1;
      fc.gridy = row;
      // Insets left unset or all zero get 2 pixels above and below, as the label has.
      if (fc.insets == null || fc.insets.equals(new Insets(0, 0, 0, 0))) fc.insets = new Insets(2, 0, 2, 0);
      add(field, fc);
    }
    // The row number advances even when both label and field are null.
    row++;
  }

  /** starts a new column of rows to the right of the current one */
  public void incrementColumn() {
    column++;
    row = 0;
  }

  private static GridBagConstraints fieldConstraints(int width, boolean fill) {
    GridBagConstraints c = new GridBagConstraints();
    c.gridwidth = width;
    c.anchor = GridBagConstraints.WEST;
    if (fill) {
      c.weightx = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
    }
    return c;
  }
}
