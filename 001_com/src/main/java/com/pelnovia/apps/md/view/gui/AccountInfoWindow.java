/*
 * Shows a dialog for creating, viewing or editing one account, holding a panel chosen by the
 * account's type. The panel works on the object returned by the account's duplicate(), below a
 * centred title and above the OK/Cancel buttons. OK asks the panel to save and closes the dialog
 * only when saving succeeds. Cancel closes it at once. After it closes, wasCanceled() tells the
 * caller which way it ended.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * A window to edit information about an account.
 */
public class AccountInfoWindow extends SecondaryDialog implements OKButtonListener {

  private AccountInfoPanel accountPanel;
  
  private PelnoviaGUI mdGUI;
  /**
   * Starts true, and only a successful OK with a panel present sets it false, so a dialog with no
   * panel always reports canceled.
   */
  private boolean wasCanceled = true;
  
  /**
   * Constructor.
   * 
   * @param mdGUI       PelnoVia GUI
   * @param acctToEdit  account to edit
   * @param frame       parent frame
   * @param creating    true if we are creating a new account,
   *                    false if we are viewing or editing an existing account
   */
  public AccountInfoWindow(PelnoviaGUI mdGUI,
			                     Account acctToEdit,
			                     Frame frame,
                           boolean creating) {
	  // The title comes from the account as passed in, before the duplicate below replaces the
	  // local reference.
	  super(mdGUI, frame, titleForAccount(acctToEdit));

	  this.mdGUI = mdGUI;
    // From here on, the panel and the label title work on the object returned by duplicate(), not
    // on the caller's reference.
    acctToEdit = (Account)acctToEdit.duplicate();

	  // INCOME and EXPENSE share one panel type; any other type leaves accountPanel null, so the
	  // dialog then shows only the title and buttons.
	  switch(acctToEdit.getAccountType()) {
	  case ROOT:
	    accountPanel = new RootAccountInfoPanel(acctToEdit, mdGUI, creating);
      // Only the root dialog stores its size and location, under its own keys.
      setRememberSizeLocationKeys("root_info.size", "root_info.loc");
	    break;
	  case BANK:
	    accountPanel = new BankAccountInfoPanel(acctToEdit, mdGUI, creating);
	    break;
	  case CREDIT_CARD:
	    accountPanel = new CCAccountInfoPanel(acctToEdit, mdGUI, creating);
	    break;
	  case ASSET:
	    accountPanel = new AssetAccountInfoPanel(acctToEdit, mdGUI, creating);
	    break;
	  case LIABILITY:
	    accountPanel = new LiabilityAccountInfoPanel(acctToEdit, mdGUI, creating);
	    break;
	  case SECURITY:
	    accountPanel = new SecurityAccountInfoPanel(acctToEdit, mdGUI, creating);
	    break;
	  case INVESTMENT:
	    accountPanel = new InvestmentAccountInfoPanel(acctToEdit, mdGUI, creating);
	    break;
	  case LOAN:
	    accountPanel = new LoanAccountInfoPanel(acctToEdit, mdGUI, creating);
	    break;
	  case INCOME: case EXPENSE:
      accountPanel = new ExpenseIncomeAccountInfoPanel(acctToEdit, mdGUI, creating);
      break;
    default:
      accountPanel = null;
      break;
	  }

    final JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(12, 20, 20, 20));
    // Three rows: the title in row 0, the panel in row 1 taking all spare space, and the buttons
    // in row 2 stretched across.
    p.add(new JLabel(AccountInfoWindow.titleForAccount(acctToEdit), SwingConstants.CENTER), GridC.getc(0, 0).insets(0, 0, 10, 0));
    if (accountPanel != null) p.add(accountPanel, GridC.getc(0, 1).wxy(1, 1).fillboth());
    p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL),
          GridC.getc(0, 2).wx(1.0f).fillx().insets(12, 0, 0, 0));
    PelnoviaLAF.fixForMacRecursive(p);
	  getContentPane().add(p);

    // An exception from pack() is swallowed so that the minimum size and placement below still
    // run.
    try {
	    pack();
    } catch(Exception e) {}
    final Dimension pfsz = getPreferredSize();
    setMinimumSize(pfsz);
    // Width is capped at 500 pixels while height stays at the preferred value; for example, a
    // preferred 620x400 opens at 500x400.
    AwtUtil.setupWindow(this, Math.min(500, pfsz.width), pfsz.height, frame);
    
  }
  
  /**
   * Static so it can be called in the super(...) argument; root gives the book name, income or
   * expense gives "category: short name", and other types give "account: full name".
   */
  private static String titleForAccount(final Account account) {
    switch (account.getAccountType()) {
      case ROOT:
        return account.getBook().getName();
      case INCOME:
      case EXPENSE:
        return MDStrings.getSingleton().category + ": " + account.getAccountName();
      default:
        return MDStrings.getSingleton().account + ": " + account.getFullAccountName();
    }

  }
  
  public void requestFocus() {
    super.requestFocus();
    accountPanel.requestFocus();
  }

	/**
	 * Called when a dialog button is pressed
	 */
	public void buttonPressed(int buttonType) {
	  // Button type ANSWER_OK confirms and ANSWER_CANCEL cancels; any other value is ignored.
	  if (buttonType == OKButtonPanel.ANSWER_OK) {
	    if (accountPanel != null) {
  	    // When saving fails, the dialog stays open and wasCanceled is left unchanged.
  	    if (!accountPanel.saveAccountInfo()) {
          return;
        }
      }
      setVisible(false);
      if (accountPanel != null) {
        wasCanceled = false;
        accountPanel.goneAway();
      }
    } else if (buttonType == OKButtonPanel.ANSWER_CANCEL) {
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
