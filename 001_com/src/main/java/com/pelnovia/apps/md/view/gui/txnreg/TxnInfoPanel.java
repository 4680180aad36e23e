package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.util.List;

import javax.swing.JPanel;

/**
 * A panel beside a transaction register (see TxnDetailsView) that shows information about the
 * selected transactions. The details view shows each panel as a card with its title as a tab.
 */
public abstract class TxnInfoPanel extends JPanel {

  /**
   * Both are fixed at construction and read directly by subclasses.
   */
  protected final PelnoviaGUI mdGUI;
  protected final TxnRegister reg;

  public TxnInfoPanel(PelnoviaGUI mdGUI, TxnRegister reg) {
    this.mdGUI = mdGUI;
    this.reg = reg;
  }

  /** The title of the panel's tab in the details view. */
  public abstract String getTitle();

  /**
   * Called when the register's selection changes.
   * @return true if this panel has something to show for the selection and wants to be shown
   */
  public abstract boolean selectionWasUpdated(List<AbstractTxn> txns);

}
