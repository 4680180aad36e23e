package com.pelnovia.apps.md.view.gui.batch;

import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.util.List;

import javax.swing.JComponent;

/**
 * Base for one field changer in the batch-change dialog; T is the kind of item the change is
 * applied to.
 */
public abstract class BatchChanger<T extends PelnoviaSyncableItem> {

  protected PelnoviaGUI mdGUI;

  public BatchChanger(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
  }

  /**
   * Initialize the batch changer with a set of items once the dialog is about to
   * be shown.  An implementor could use this method to load some reasonable
   * default values based on the objects.
   */
  public void initializeWithItems(List<T> itemsToChange) {
  }

  /**
   * Asks the user if they are sure they want to change the cleared status
   * of one or more transactions.
   * @return true if the user confirms they wish to change the status, false if
   * the user wishes to cancel.
   */
  protected boolean confirmChangeClearedTxn() {
    // Returns the user's answer; subclasses call it from applyChange before changing a cleared
    // transaction.
    return mdGUI.askQuestion(mdGUI.getStr("question"),
            mdGUI.getStr("ask_save_cleared_txn"));
  }

  /**
   * Indicate whether this changer is ready for the user to apply it.
   */
  public boolean canApply() {
    // By default a changer can always be applied; override it when the config component can hold
    // input that is empty or has no effect.
    return true;
  }

  /**
   * Return the component that the user will configure this batch changer with.
   */
  public abstract JComponent getConfigComponent();

  /**
   * Apply the desired change to this txn.
   * <p>
   * WARNING: If the implementor is making a change that needs to be approved
   * by the user beforehand, that user interaction should take place within
   * this method or prior to this method running. See {@link #confirmChangeClearedTxn()}
   *
   * @param txnToChange txn change to change
   */
  public abstract void applyChange(T txnToChange);

  /**
   * Return the name of the field this batch changer changes.  This gets used
   * in the batch changer form dropdown.
   */
  public abstract String getFieldName();
}
