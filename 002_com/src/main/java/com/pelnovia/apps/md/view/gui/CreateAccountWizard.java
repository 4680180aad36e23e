/*
 * A two-step dialog that creates one account or category. The constructor shows one radio button
 * per offered account type and a Next button. The first OK press calls accountTypeSelected, which
 * makes a new account of the chosen type in the default parent's book, swaps in the matching info
 * panel and relabels the button OK. The second press asks that panel to save; on success the saved
 * account becomes newAccount and the dialog hides, while Cancel clears newAccount. Callers read
 * the result from getNewAccount after the dialog closes.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Legacy;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

/**
 * The new account wizard. Allows for the creation of new
 * accounts and categories.
 */
public class CreateAccountWizard
  extends JDialog
  implements ActionListener
{

  private JButton okButton, cancelButton;
  private Frame parentFrame;
  private Account newAccount = null;
  /**
   * Types offered when the caller passes null. Expense and income are not in this default list, so
   * categories can be created only when a caller asks for them.
   */
  private Account.AccountType[] availableAccountTypes = {
          Account.AccountType.BANK,
          Account.AccountType.CREDIT_CARD,
          Account.AccountType.INVESTMENT,
          Account.AccountType.ASSET,
          Account.AccountType.LIABILITY,
          Account.AccountType.LOAN
  };
  private JRadioButton[] acctTypeChoices;
  private Account defaultParentAccount;
  private AccountInfoPanel accountPanel = null;
  private JPanel containerPanel;
  private PelnoviaGUI mdGUI;
  private boolean wasCancelled = true;
  /**
   * Stays true only when every offered type is EXPENSE or INCOME, which switches the title to the
   * category wording; an empty type array also leaves it true.
   */
  private boolean onlyCategory=true;
  /**
   * Name for a new category; null falls back to the localized default name. Only the EXPENSE and
   * INCOME cases use it.
   */
  private String accountName;
  
  public CreateAccountWizard(Frame parentFrame, Account defaultParent, 
                         PelnoviaGUI mdGUI, Account.AccountType[] availAcctTypes) {
      // Delegates with a null account name.
      this(parentFrame, defaultParent, mdGUI, null, availAcctTypes);
  }

  public CreateAccountWizard(Frame parentFrame, Account defaultParent, 
                         PelnoviaGUI mdGUI, String accountName, Account.AccountType[] availAcctTypes) {
    super(parentFrame, mdGUI.getStr("create_acct"));
      this.accountName=accountName;
    this.mdGUI = mdGUI;
    this.parentFrame = parentFrame;

    // A caller's array replaces the default list as given, so its order sets the radio button
    // order and its first entry is preselected.
    if(availAcctTypes!=null) {
      availableAccountTypes = availAcctTypes;

    }
    // The loop has no early exit; any single non-category type turns onlyCategory off. For
    // example, {EXPENSE, INCOME} keeps it true, while {EXPENSE, BANK} makes it false.
    for(Account.AccountType acctType : availableAccountTypes) {
      switch (acctType) {
        case EXPENSE:
        case INCOME:
          break;
        default:
          onlyCategory = false;
          break;
      }
    }
    if(onlyCategory) {
      this.setTitle(mdGUI.getStr("new_category"));
    }

    this.defaultParentAccount = defaultParent;
    this.containerPanel = new JPanel(new BorderLayout());
    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.setBorder( new EmptyBorder(10,10,10,10) );
    JPanel buttonPanel = new JPanel(new GridBagLayout());

    mainPanel.add(containerPanel, BorderLayout.CENTER);
    mainPanel.add(buttonPanel, BorderLayout.SOUTH);
    this.getContentPane().add(mainPanel, BorderLayout.CENTER);

    this.okButton = new JButton(mdGUI.getStr("next") + " >");
    this.cancelButton = new JButton(mdGUI.getStr("cancel"));

    int x,y;

    // select account type panel
    JPanel acctTypePanel = new JPanel(new GridBagLayout());
    acctTypePanel.setBorder( new EmptyBorder(10,10,10,10) );
    x = y = 0;
    // acctTypeChoices[i] pairs with availableAccountTypes[i], and accountTypeSelected relies on
    // that index match.
    acctTypeChoices = new JRadioButton[availableAccountTypes.length];
    ButtonGroup bg = new ButtonGroup();
    acctTypePanel.add( new JLabel(mdGUI.getStr("select_acct_type"), JLabel.CENTER),
                       GridC.getc().xy(x,y++).wx(1.0f).center().insets(0,0,20,0) );
    for(int i=0; i<availableAccountTypes.length; i++) {
      // Only the first button starts selected, and the ButtonGroup keeps at most one selected
      // afterwards.
      acctTypeChoices[i] = PelnoviaLAF.fixForMac(new JRadioButton(mdGUI.getResources().getShortAccountType(availableAccountTypes[i]), i==0));
      bg.add(acctTypeChoices[i]);
      acctTypePanel.add(acctTypeChoices[i], GridC.getc().xy(x, y++).wx(1.0f).fillx().insets(0,0,8,0));
    }
    y++;
    x = 0;
    containerPanel.add( acctTypePanel );

    buttonPanel.add( Box.createHorizontalStrut(40), GridC.getc().xy(0,0).wx(1.0f));
    buttonPanel.add( cancelButton, GridC.getc().xy(1,0).insets(0,0,0,30) );
    buttonPanel.add( okButton, GridC.getc().xy(2,0) );

    okButton.addActionListener(this);
    cancelButton.addActionListener(this);

    AwtUtil.setupWindow(this, parentFrame);
  }

  private void accountTypeSelected() {
    // Falls back to the first type if no button reads as selected.
    Account.AccountType selectedAccountType = availableAccountTypes[0];
    for(int i=0; i<acctTypeChoices.length; i++) {
      if(acctTypeChoices[i].isSelected()) {
        selectedAccountType = availableAccountTypes[i];
        break;
      }
    }

    accountPanel = null;

    // defaultParentAccount must be non-null, since its book supplies the currencies and the root
    // account.
    AccountBook book = defaultParentAccount.getBook();
    CurrencyTable ctable = book.getCurrencies();
    CurrencyType baseCurr = ctable.getBaseType();
    // Every created account gets a date of 0 and the book's base currency.
    long currentDate = 0L;
    Account parentAccount = book.getRootAccount();

    // create the account and the appropriate account info panel
    String name = "";
    switch(selectedAccountType) {
      case EXPENSE:
          // Expense, income, asset and liability accounts go under the default parent only when it
          // has the same type. Otherwise they, like bank, investment, credit card and loan
          // accounts, hang from the book's root.
          if(defaultParentAccount.getAccountType()==selectedAccountType) {
              parentAccount = defaultParentAccount;
          }
          name = this.accountName!=null ? this.accountName : mdGUI.getStr("new_category_name");
        newAccount = Legacy.makeAccount(book, name,
                                              -1, Account.AccountType.EXPENSE,
                                              baseCurr, null, null, parentAccount, currentDate);

          accountPanel = new ExpenseIncomeAccountInfoPanel(newAccount, mdGUI, true);
          break;
      case INCOME:
          if(defaultParentAccount.getAccountType()==selectedAccountType) {
              parentAccount = defaultParentAccount;
          }
          name = this.accountName!=null ? this.accountName : mdGUI.getStr("new_category_name");

        newAccount = Legacy.makeAccount(book, name,
                                              -1, Account.AccountType.INCOME,
                                              baseCurr, null, null, parentAccount, currentDate);

          accountPanel = new ExpenseIncomeAccountInfoPanel(newAccount, mdGUI, true);
          break;
      case BANK:
        newAccount = Legacy.makeBankAccount(book, mdGUI.getStr("new_account_name"),
                                                -1, baseCurr, null, null, parentAccount, currentDate);
        accountPanel = new BankAccountInfoPanel(newAccount, mdGUI, true);
        break;
      case INVESTMENT:
        newAccount = Legacy.makeAccount(book, mdGUI.getStr("new_account_name"),
                                              -1, Account.AccountType.INVESTMENT,
                                              baseCurr, null, null, parentAccount, currentDate);
        accountPanel = new InvestmentAccountInfoPanel(newAccount, mdGUI, true);
        break;
      case CREDIT_CARD:
        newAccount = Legacy.makeAccount(book, mdGUI.getStr("new_account_name"),
                                              -1, selectedAccountType,
                                              baseCurr, null, null, parentAccount, currentDate);
                accountPanel = new CCAccountInfoPanel(newAccount, mdGUI, true);

        break;
      case ASSET:
          if(defaultParentAccount.getAccountType()==selectedAccountType) {
              parentAccount = defaultParentAccount;
          }
        newAccount = Legacy.makeAccount(book, mdGUI.getStr("new_account_name"),
                                              -1, selectedAccountType,
                                              baseCurr, null, null, parentAccount, currentDate);
                accountPanel = new AssetAccountInfoPanel(newAccount, mdGUI, true);

        break;
      case LIABILITY:
          if(defaultParentAccount.getAccountType()==selectedAccountType) {
              parentAccount = defaultParentAccount;
          }
        newAccount = Legacy.makeAccount(book, mdGUI.getStr("new_account_name"),
                                              -1, selectedAccountType,
                                              baseCurr, null, null, parentAccount, currentDate);
                accountPanel = new LiabilityAccountInfoPanel(newAccount, mdGUI, true);

        break;
      case LOAN:
          newAccount = Legacy.makeAccount(book, mdGUI.getStr("new_account_name"),
                                                -1, selectedAccountType, baseCurr,
                                                null, null,
                                                parentAccount, currentDate);
                accountPanel = new LoanAccountInfoPanel(newAccount, mdGUI, true);
        break;
      // A type with no case here leaves accountPanel null, so the dialog beeps and stays on the
      // type step, and the next OK press tries again.
      default:
        accountPanel = null;
    }

    if(accountPanel!=null) {
      String title;
      switch (this.newAccount.getAccountType()) {
        case EXPENSE:
        case INCOME:
          title = mdGUI.getStr("create_cat");
          break;
        default:
          title = mdGUI.getStr("create_acct");
          break;
      }
      // For example, choosing LOAN gives the create-account title followed by a colon and the
      // loan's short type name.
      setTitle(title + ": " + mdGUI.getResources().getShortAccountType(selectedAccountType));

      // The type choice panel is removed and replaced by the info panel, so the type cannot be
      // changed after this point.
      containerPanel.removeAll();
      accountPanel.setBorder(new EmptyBorder(10,10,10,10));
      containerPanel.add(accountPanel, BorderLayout.CENTER);
      okButton.setText(mdGUI.getStr("ok"));

      // Repacking fits the dialog to the new panel's preferred size.
      this.pack();
      this.setSize(getPreferredSize());
      this.validate();
      containerPanel.validate();
    } else {
      mdGUI.beep();
    }
  }

  public Account getNewAccount() {
    return this.newAccount;
  }

  /** Handle button presses */
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    // A null accountPanel marks the first step; once it is set, OK means save.
    if(src.equals(okButton)) {
      if(this.accountPanel==null) {
        accountTypeSelected();
      } else {
        // If saving fails, the dialog stays open on the info panel so the entries can be
        // corrected.
        if(accountPanel.saveAccountInfo()) {
          // The panel's editAccount replaces the account made in accountTypeSelected as the
          // result.
          newAccount = accountPanel.editAccount;
          setVisible(false);
        }
      }
    }
    else if(src.equals(cancelButton)) {
      // Cancel from either step drops the result, so getNewAccount then returns null.
      newAccount = null;
      setVisible(false);
    }
  } /* actionPerformed() */

}
