package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Window to allow the user to select a security under a parent account
 * and delete it.
 */
public class DeleteSecurityWindow
    extends SecondaryDialog
    implements OKButtonListener {
    private Account parentAcct;
    private AccountSelector accountChoice;

  /**
   * theParentAcct must not be null: its root account is read while the selector is built, even
   * though the filter itself allows for null.
   */
  public DeleteSecurityWindow(Frame parentFrame, Account theParentAcct,
			 PelnoviaGUI mdGUI) {
    super(mdGUI, parentFrame, mdGUI.getStr("del_sec_win"), true);
    this.mdGUI = mdGUI;

    parentAcct = theParentAcct;

    GridBagLayout gridbag = new GridBagLayout();

    // Lists only strict descendants of the parent, never the parent itself.
    AcctFilter search = new AcctFilter() {
        public boolean matches(Account acct) {
          if(parentAcct == null) return false;
          return( (acct != parentAcct) && (acct.isDescendantOf(parentAcct)) );
        }

        public String format(Account acct) {
          if(acct == null) {
            return("null");
          }
          return(acct.getAccountName());
        }
    };

    accountChoice = new AccountSelector(mdGUI,
                                      parentAcct.getRootAccount(),
                                      search, null);
    accountChoice.setTypeable(false);
    // The first account is preselected, so OK acts on it unless the user picks another.
    accountChoice.selectFirstAccount();

    JPanel p = new JPanel(gridbag);

    int x = 0;
    int y = 0;

    p.add(new JTextPanel(mdGUI.getStr("del_sec_txt")), GridC.getc(x, y++).wxy(1,1).fillboth().insets(0,0,30,0));

    p.add(Box.createHorizontalStrut(300), GridC.getc(x, y));
    p.add(accountChoice, GridC.getc(x, y++).wx(1.0f).fillx().insets(0,0,30,0));
    p.add(new OKButtonPanel(mdGUI, this, 3),
	  GridC.getc(0, y++).wx(1.0f).fillboth());

    p.setBorder(new EmptyBorder(16, 16, 16, 16));
    getContentPane().add(p, BorderLayout.CENTER);
    AwtUtil.setupWindow(this, 4);
  }

  private void okButtonPressed() {
    // Get selected account (or null).
    Account acct = accountChoice.getSelectedAccount();

    // if nothing is selected, exit
    if(acct == null) return;

    // get the selected account's currency
    CurrencyType curr = acct.getCurrencyType();

    // delete the selected account
    boolean success = mdGUI.deleteAccount(acct, null);

    // if we were succesful in deleting, delete the currency as well
    // unless another account still uses it
    if(success) {
      // The whole book is searched, not just the parent subtree, so the currency survives while
      // any account anywhere still uses it.
      AccountBook book = parentAcct.getBook();
      if(!acctHasCurrency(book.getRootAccount(), curr)) {
        curr.deleteItem();
      }

    }

    // The window closes whether or not the deletion succeeded, and also when nothing was selected
    // only if a selection existed; with no selection the method returns and the window stays open.
    goAwayNow();
  }

  /** returns true if the account (or it's descendants) matches the currency */
  private boolean acctHasCurrency(Account acct, CurrencyType curr) {
    if(acct.getCurrencyType() == curr) {
      return true;
    }

    for(int i=acct.getSubAccountCount()-1; i>=0; i--) {
      if(acctHasCurrency(acct.getSubAccount(i), curr)) {
        return true;
      }
    }

    // if we're here, no instance of our currency exists
    return false;
  }

  /**
   * Button 0 is OK; any other button closes without deleting.
   */
  public void buttonPressed(int buttonNum) {
    if(buttonNum == 0) {
      okButtonPressed();
    } else {
      goAwayNow();
    }
  }
}
