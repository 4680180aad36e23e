/*
 * Shows a modal dialog that turns URI parameters into a transaction split between a bank-style
 * account and an account named "Booty". The constructor reads date, check number, payee, memo,
 * account name, amount and category from the URIParams and resolves them against the open
 * RootAccount. It proposes a booty share of a quarter of the amount, capped by the Booty balance.
 * Losing focus on the booty field refreshes the remaining check amount. Accept validates the
 * share, adds one or two ParentTxn to the root's transaction set, and then either starts the main
 * UI or saves the file; getCategory resolves or creates the colon-separated category path.
 */
package com.pelnovia.apps.md.view.gui.pcserv;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.uri.URIParams;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.BankAccount;
import com.pelnovia.apps.md.model.CreditCardAccount;
import com.pelnovia.apps.md.model.ExpenseAccount;
import com.pelnovia.apps.md.model.IncomeAccount;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.util.CustomDateFormat;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class AddBootyTxnWindow extends JDialog implements ActionListener {
  private URIParams params;
  private Main main;
  private RootAccount root;
  private Account bankAccount;
  private Account bootyAccount;
  private Account category;
  private String checkNum;
  private String payee;
  private String memo;
  private long date, amount, maxBootyAmount;
  private JCurrencyField bootyAmountField;
  private JLabel checkLabel;
  private JButton acceptButton, cancelButton;
  private JCheckBox startMDBox;

  public AddBootyTxnWindow(Main m, URIParams par) throws Exception {
    super((JFrame)null, "Booty Transaction Processing", true);
    main = m;
    params = par;
    root = main.getCurrentAccount();
    
    // Without an open file there is no account tree to resolve names in, so construction fails
    // with a localized message.
    if(root == null)
      throw new Exception(main.getResources().getString("no_file_opened_error"));
    
    // date
    date = Util.stripTimeFromDate(new CustomDateFormat("m/d/y").parse(params.get("date", "")).getTime());

    // checknum
    checkNum = params.get("checknum", "");

    // payee
    payee = params.get("payee", "");

    // memo
    memo = params.get("memo", "");

    // account
    String bankAcctStr = params.get("account", "Checking");
    // The account defaults to "Checking" and must have type 1000 or 2000; anything else aborts
    // construction.
    bankAccount = root.getAccountByName(bankAcctStr);
    if(bankAccount == null ||
       (bankAccount.getAccountType() != 1000 &&
        bankAccount.getAccountType() != 2000))
      throw new Exception("Unable to add transaction - account \"" + bankAcctStr + "\" not found");

    // booty account
    bootyAccount = root.getAccountByName("Booty");
    // Booty is looked up by its fixed name and must have type 1000.
    if(bootyAccount == null ||
       bootyAccount.getAccountType() != 1000)
      throw new Exception("Unable to add transaction - account \"Booty\" not found");

    // txn amount
    amount = bankAccount.getCurrencyType().parse(params.get("amount", ""), '.');
    
    // category
    String categoryStr = params.get("category", "Misc");
    // The category defaults to "Misc". getCategory may add missing accounts to the tree here, and
    // they stay even if the dialog is cancelled.
    category = getCategory(categoryStr, root);
    
    // create other GUI elements
    long availableAmount = bootyAccount.getBalance();
    
    JLabel availableLabel = new JLabel(
        bootyAccount.getCurrencyType().formatFancy(availableAmount, '.'),
        JLabel.RIGHT);
    // A negative Booty balance is shown in red.
    if(availableAmount < 0)
      availableLabel.setForeground(Color.red);
    JLabel totalLabel = new JLabel(
        bankAccount.getCurrencyType().formatFancy(amount, '.'),
        JLabel.RIGHT);
    
    // A quarter of the amount, capped by the balance and floored at zero: amount 10000 with
    // balance 2000 gives round(2500)=2500, capped to 2000; a balance of -300 caps it to -300, then
    // it is raised to 0.
    maxBootyAmount = Math.round(amount*0.25);
    if(maxBootyAmount > availableAmount)
      maxBootyAmount = availableAmount;
    if(maxBootyAmount < 0)
      maxBootyAmount = 0;
    
    maxBootyAmount = maxBootyAmount;
    bootyAmountField = new JCurrencyField(
        14,
        bootyAccount.getCurrencyType(),
        root.getCurrencyTable(),
        '.', ',');
    // The field starts at the maximum, so the check label starts at amount minus that maximum.
    bootyAmountField.setValue(maxBootyAmount);
    
    checkLabel = new JLabel(bankAccount.getCurrencyType().formatFancy(
        amount-maxBootyAmount, '.'), JLabel.RIGHT);
    
    // layout top panel
    int y = 1;
    // Each row places a label in column 0, a value in column 1 and a blank in column 2; y advances
    // only on the column-2 call, so all three cells of a row share one y.
    JPanel p = new JPanel(new GridBagLayout());
    p.add(new JLabel("Available Booty:", JLabel.RIGHT),
        AwtUtil.getConstraints(0, y,
            1, 0, 1, 1, true, true,
             4, 4, 4, 2));
    p.add(availableLabel,
        AwtUtil.getConstraints(1, y,
            0, 0, 1, 1, true, true,
            4, 2, 4, 4));
    p.add(new JLabel(" "),
        AwtUtil.getConstraints(2, y++,
            1, 0, 1, 1, true, true,
            4, 2, 4, 4));
    p.add(new JLabel("Transaction Amount:", JLabel.RIGHT),
        AwtUtil.getConstraints(0, y,
            1, 0, 1, 1, true, true,
            4, 4, 4, 2));
    p.add(totalLabel,
        AwtUtil.getConstraints(1, y,
            0, 0, 1, 1, true, true,
            4, 2, 4, 4));
    p.add(new JLabel(" "),
        AwtUtil.getConstraints(2, y++,
            1, 0, 1, 1, true, true,
            4, 2, 4, 4));
    p.add(new JLabel("Booty:", JLabel.RIGHT),
        AwtUtil.getConstraints(0, y,
            1, 0, 1, 1, true, true,
            4, 4, 4, 2));
    p.add(bootyAmountField,
        AwtUtil.getConstraints(1, y,
            0, 0, 1, 1, true, true,
            4, 2, 4, 4));
    p.add(new JLabel(" "),
        AwtUtil.getConstraints(2, y++,
            1, 0, 1, 1, true, true,
            4, 2, 4, 4));
    p.add(new JLabel("Check:", JLabel.RIGHT),
        AwtUtil.getConstraints(0, y,
            1, 0, 1, 1, true, true,
            4, 4, 4, 2));
    p.add(checkLabel,
        AwtUtil.getConstraints(1, y,
            0, 0, 1, 1, true, true,
            4, 2, 4, 4));
    p.add(new JLabel(" "),
        AwtUtil.getConstraints(2, y++,
            1, 0, 1, 1, true, true,
            4, 2, 4, 4));
    p.add(new JLabel(" "),
        AwtUtil.getConstraints(1, y++,
            0, 1, 1, 1, false, false,
            10, 4, 4, 4));
    p.setBorder(new EmptyBorder(12, 12, 12, 12));
    
    // create buttons
    acceptButton = new JButton(main.getResources().getString("accept_txn"));
    cancelButton = new JButton(main.getResources().getString("cancel_txn"));
    startMDBox = new JCheckBox("Start Pelnovia", false);
    
    // layout button panel
    JPanel btnPanel = new JPanel(new GridBagLayout());
    btnPanel.add(startMDBox,
        AwtUtil.getConstraints(0, 0, 0, 0, 1, 1, false, false,
            4, 4, 4, 4));
    btnPanel.add(new JLabel(" "),
        AwtUtil.getConstraints(1, 0, 1, 0, 1, 1, false, false,
            4, 20, 4, 4));
    btnPanel.add(acceptButton,
        AwtUtil.getConstraints(2, 0, 0, 0, 1, 1, false, false,
            4, 4, 4, 4));
    btnPanel.add(cancelButton,
        AwtUtil.getConstraints(3, 0, 0, 0, 1, 1, false, false,
            4, 4, 4, 4));
    // The button panel takes the next row and spans three columns.
    p.add(btnPanel,
        AwtUtil.getConstraints(0, y++, 1, 0, 3, 1, true, false));

    // size and position window
    this.getContentPane().add(p);
    this.pack();
    this.setSize(getPreferredSize());
    AwtUtil.centerWindow(this);
    
    // install listeners
    bootyAmountField.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent evt) {
        updateCheckAmount();
      }
    });
    acceptButton.addActionListener(this);
    cancelButton.addActionListener(this);
  }
  
  
  /**
   * Computes the check as the total amount minus the field's current value, formatted in the bank
   * account's currency.
   */
  private void updateCheckAmount() {
    System.err.println("updating check amount...");
    checkLabel.setText(bankAccount.getCurrencyType().formatFancy(
        amount-bootyAmountField.getValue(), '.'));
  }

  
  
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if(src == acceptButton) {
      
      // The share must lie in 0..maxBootyAmount. The maximum is the value fixed at construction
      // and is not recomputed from the current Booty balance.
      long bootyAmount = bootyAmountField.getValue();
      
      if(bootyAmount < 0) {
        JOptionPane.showMessageDialog(
            this,
            "The amount of booty cannot be negative!",
            "Error",
            JOptionPane.ERROR_MESSAGE);
        return;
      }
      
      if(bootyAmount > maxBootyAmount) {
        JOptionPane.showMessageDialog(
            this,
            "The amount of booty cannot be greater than " +
              bankAccount.getCurrencyType().formatFancy(maxBootyAmount, '.'),
            "Error",
            JOptionPane.ERROR_MESSAGE);
        return;
      }
      
      // The original total is appended in brackets; trim drops the leading space when the memo was
      // empty, so "" becomes "[<formatted total>]".
      memo = memo + " [" + bankAccount.getCurrencyType().formatFancy(
          amount, '.') + "]";
      memo = memo.trim();
      
      // A zero share creates no Booty transaction. A positive share is booked against Booty with
      // an empty check number and a single split of -bootyAmount into the category.
      if(bootyAmount > 0) {
        ParentTxn bootyTxn = new ParentTxn(date, date, System.currentTimeMillis(), "",
            bootyAccount, payee, memo, -1L, (byte)40);
        bootyTxn.addSplit(new SplitTxn(bootyTxn, -bootyAmount, 1.0, category, payee,
            -1L, (byte)40));
        root.getTransactionSet().addNewTxn(bootyTxn);
      }
      
      // The bank transaction carries only the remainder: amount 10000 with share 2000 gives a
      // split of -8000 here and -2000 on Booty. Both use the same category, payee, memo and date.
      ParentTxn txn = new ParentTxn(date, date, System.currentTimeMillis(), checkNum,
          bankAccount, payee, memo, -1L, (byte)40);
      txn.addSplit(new SplitTxn(txn, -(amount-bootyAmount), 1.0, category, payee,
          -1L, (byte)40));
      // The raw parameter string is kept as a tag on the bank transaction.
      txn.setTag("pcserv.cmdline_addtxn_uri", params.getParamString());
      root.getTransactionSet().addNewTxn(txn);


      // When Pelnovia is being started, the file stays open in the UI and is not saved here;
      // otherwise it is saved at once.
      if(startMDBox.isSelected()) {
        main.getUI().go();
        setVisible(false);
      }
      else {
        main.saveCurrentAccount();
        setVisible(false);
      }
    }
    else if(src == cancelButton) {
      // Cancel only hides the dialog; no transaction is added.
      setVisible(false);
    }
  }
  
  
  /**
   * Resolves a path like "Food:Dining" one segment at a time, descending into a matching child or
   * creating it, and returns the account for the last segment.
   */
  private Account getCategory(String accountName, Account parentAccount) {
    
    // A leading colon is dropped only when the parent's type is 0.
    if(accountName.startsWith(":") && parentAccount.getAccountType() == 0)
      accountName = accountName.substring(1);
    
    int parentType = parentAccount.getAccountType();
    String restOfAcctName;
    String thisAcctName;
    
    // Splits at the first colon: "Food:Dining:Out" gives "Food" now and "Dining:Out" for the
    // recursive call.
    int colIndex = accountName.indexOf((int)':');
    if(colIndex >= 0) {
      restOfAcctName = accountName.substring(colIndex+1);
      thisAcctName = accountName.substring(0, colIndex);
    }
    else {
      restOfAcctName = null;
      thisAcctName = accountName;
    }
    
    // Matching is case-insensitive and considers only children of types 1000, 2000, 6000 and 7000;
    // the first such match wins.
    for(int i = 0; i < parentAccount.getSubAccountCount(); i++) {
      Account subAcct = parentAccount.getSubAccount(i);
      int subAcctType = subAcct.getAccountType();
      if((subAcctType == 1000 ||
          subAcctType == 2000 ||
          subAcctType == 6000 ||
          subAcctType == 7000)
          &&
          subAcct.getAccountName().equalsIgnoreCase(thisAcctName)) {
        
        if(restOfAcctName == null)
          return subAcct;
        else
          return getCategory(restOfAcctName, subAcct);
      }
    }
    
    // create new account
    Account newAccount;
    
    // The new account's class follows the parent's type: 1000 gives BankAccount, 2000 gives
    // CreditCardAccount, 7000 gives IncomeAccount, and any other type, including the root's, gives
    // ExpenseAccount. It always uses the parent's currency.
    switch(parentType) {
    case 1000:
      newAccount = new BankAccount(thisAcctName, -1, parentAccount.getCurrencyType(), null, null, parentAccount, 0);
      break;
    case 2000:
      newAccount = new CreditCardAccount(thisAcctName, -1, parentAccount.getCurrencyType(), null, null, parentAccount, 0);
      break;
    case 7000:
      newAccount = new IncomeAccount(thisAcctName, -1, parentAccount.getCurrencyType(), null, null, parentAccount);
      break;
    default:
      newAccount = new ExpenseAccount(thisAcctName, -1, parentAccount.getCurrencyType(), null, null, parentAccount);
      break;
    }
    
    // The new account is attached before recursing, so deeper segments are created beneath it.
    parentAccount.addSubAccount(newAccount);
    
    if(restOfAcctName == null)
      return newAccount;
    else
      return getCategory(restOfAcctName, newAccount);
  }
}
