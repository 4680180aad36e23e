/*
 * Dialog for editing an account's properties, worded as a category for expense and income accounts
 * and as an account otherwise. The constructor copies the account and builds a type-specific
 * AccountInfoPanel on the copy, placed between a name heading and an OK/Cancel button panel.
 * buttonPressed saves through that panel on OK and closes only when the save succeeds. wasCanceled
 * starts true and becomes false only after a successful OK with a panel present.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/** A dialog to edit properties */
public class AccountInfoWindow extends SecondaryDialog implements OKButtonListener
{
  private AccountInfoPanel accountPanel;
  private PelnoviaGUI mdGUI;
  private boolean wasCanceled = true;
  
  
  /**
   * Class constructor
   *
   * @param  mdGUI - the parent
   * @param  accountToEdit - account to edit
   * @param  callingFrame - the parent frame
   */
  public AccountInfoWindow(PelnoviaGUI mdGUI,
                           Account accountToEdit,
                           Frame callingFrame,
                           boolean isCreating) {
    // The title is built from the account passed in, before duplication, by appending the
    // account's string form to the label text.
    super(mdGUI, callingFrame, ((accountToEdit.getAccountType() ==
                                    Account.AccountType.EXPENSE || 
                                 accountToEdit.getAccountType() ==
                                    Account.AccountType.INCOME) ?
                                   (UiUtil.getLabelText(mdGUI,"category_info_title") + accountToEdit) :
                                   (UiUtil.getLabelText(mdGUI,"account_info_title") + accountToEdit)));
    this.mdGUI = mdGUI;
    // set a duplicate account so we can edit it
    accountToEdit = (Account)accountToEdit.duplicate();
    // construct the appropriate accountPanel based on the account type
    switch (accountToEdit.getAccountType()) {
      // Each panel receives the duplicate, not the account passed in, so edits go through the
      // panel's save.
      case BANK:
        accountPanel = new BankAccountInfoPanel(accountToEdit, mdGUI,isCreating);
	break;
      case EXPENSE:
        accountPanel = new ExpenseIncomeAccountInfoPanel(accountToEdit, mdGUI,isCreating);
	break;
      case INCOME:
        accountPanel = new ExpenseIncomeAccountInfoPanel(accountToEdit, mdGUI,isCreating);
	break;
      case ROOT:
        accountPanel = new RootAccountInfoPanel(accountToEdit, mdGUI,isCreating);
	break;
      case CREDIT_CARD:
        accountPanel = new CCAccountInfoPanel(accountToEdit, mdGUI,isCreating);
	break;
      case INVESTMENT:
        accountPanel = new InvestmentAccountInfoPanel(accountToEdit, mdGUI,isCreating);
	break;
      case ASSET:
        accountPanel = new AssetAccountInfoPanel(accountToEdit, mdGUI,isCreating);
	break;
      case LIABILITY:
        accountPanel = new LiabilityAccountInfoPanel(accountToEdit, mdGUI,isCreating);
	break;
      case LOAN:
        accountPanel = new LoanAccountInfoPanel(accountToEdit, mdGUI,isCreating);
	break;
      case SECURITY:
        accountPanel = new SecurityAccountInfoPanel(accountToEdit, mdGUI,isCreating);
	break;
      // Types not listed get no panel: the dialog then shows only the heading and buttons, and OK
      // closes without saving and leaves wasCanceled true.
      default:
        accountPanel = null;
    }
    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(12,20,20,20));

    String labelText = ((accountToEdit.getAccountType() ==
                           Account.AccountType.EXPENSE || 
                         accountToEdit.getAccountType() ==
                           Account.AccountType.INCOME) ?
                          mdGUI.getStr("category") : 
                          mdGUI.getStr("account"));
    p.add(new JLabel(labelText+": "+accountToEdit.getAccountName(),JLabel.CENTER), GridC.getc(0,0).insets(0,0,10,0));
    if (accountPanel != null) {
      p.add(accountPanel, GridC.getc(0,1).wxy(1,1).fillboth());
    }
    p.add(new OKButtonPanel(mdGUI,this,3),GridC.getc(0,2).wx(1).fillx().insets(12,0,0,0));
    PelnoviaLAF.fixForMacRecursive(p);
    getContentPane().add(p);
    
    // Size and place the dialog
    try {
      // Exceptions from pack are ignored and sizing continues with the current preferred size.
      pack();
    } catch (Exception e) {
    }
    Dimension pfsz = getPreferredSize();
    // Width is capped at 500: a preferred width of 640 gives 500, while 420 stays 420.
    AwtUtil.setupWindow(this, Math.min(500,pfsz.width), pfsz.height, callingFrame);
  }
  
  /** Override requestFocus(). */
  public void requestFocus() {
    super.requestFocus();
  
    accountPanel.requestFocus();
  }

  public void buttonPressed(int answerNum) {
    // Answer 0 is OK and 2 is Cancel; any other answer is ignored.
    if (answerNum==0) {  // OK Button
      // save the account info
      if (accountPanel != null && !accountPanel.saveAccountInfo()) {
	// Returning here keeps the dialog open with the user's edits after a failed save.
	return;
      }
      setVisible(false);
      if (accountPanel != null) {
        wasCanceled = false;
        // goneAway runs only after the dialog has been hidden.
        accountPanel.goneAway();
      }
    }
    else if (answerNum==2) { // Cancel Button
      // Cancel hides the dialog without saving anything from the panel.
      wasCanceled = true;
      setVisible(false);
      if (accountPanel != null) {
        accountPanel.goneAway();
      }
    }
  }
  
  public boolean wasCanceled() {
    return wasCanceled;
  }

}
