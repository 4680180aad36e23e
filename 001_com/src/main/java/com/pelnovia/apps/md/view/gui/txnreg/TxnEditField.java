package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import javax.swing.JComponent;

/**
 * One editing field of a register transaction editor (see RegTxnEditor): the editor places each
 * field's component in its grid cell, configures it for the register and passes preference changes on.
 */
public interface TxnEditField {

  /** Whether the keyboard focus is in this field. */
  public boolean hasEditFocus();

  /**
   * Enables or disables the field's component.
   */
  public void setEnabled(boolean newVal);

  /** The component that is placed in the register cell. */
  public JComponent getComponent();

  /** Applies the register's colours, font and borders to the field. */
  public void configureForRegister(RegTxnEditor editor);

  /**
   * Applies changed preferences, such as the decimal character, to the field.
   */
  public void preferencesUpdated(PelnoviaGUI mdGUI);

}
