/*
 * Creates a new account or category in two steps within one dialog. First the OK button reads
 * "Next >" and the dialog lists one radio button per available type, with the first one selected.
 * Pressing it runs accountTypeSelected, which makes an account of the chosen type and swaps in the
 * matching info panel, relabelling the button OK. Pressing it again asks that panel to save; on
 * success the dialog hides and notifies completion listeners. Cancel clears the result and
 * notifies the same listeners, so a null from getNewAccount tells them the user cancelled.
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
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Wizard interface for account creation.
 */
public class CreateAccountWizard extends SecondaryDialog implements ActionListener {
	private MDStrings strings;
  
	private JButton okButton, cancelButton;

	private Account newAccount = null;
	
	private ArrayList<ActionListener> completionCallbacks = new ArrayList<>();

  /**
   * These types are used only when the constructor receives a null array; a non-null array
   * replaces the list entirely.
   */
  private Account.AccountType[] availableAccountTypes = new Account.AccountType[] {
      Account.AccountType.BANK,
      Account.AccountType.CREDIT_CARD,
      Account.AccountType.INVESTMENT,
      Account.AccountType.ASSET,
      Account.AccountType.LIABILITY,
      Account.AccountType.LOAN
  };

  private JRadioButton[] acctTypeChoices;
	private Account defaultParentAccount;
	
	/**
	 * Being null marks the first step, so actionPerformed uses this field to decide whether OK
	 * picks a type or saves the panel.
	 */
	private AccountInfoPanel accountPanel = null;   // the currently selected account type
	private JPanel containerPanel;

  private PelnoviaGUI mdGUI;
  /**
   * Stays true only when every listed type is EXPENSE or INCOME; the dialog's titles and header
   * switch to category wording in that case.
   */
  private boolean onlyCategory = true;

  /**
   * When not null, this is the new account's starting name; otherwise the name is the new-category
   * or new-account string, depending on whether the chosen type is a category.
   */
  private final String accountName;

	/**
	 * Create and display a wizard for account creation.
	 *
	 * @param parentFrame the frame to use as our parent
	 * @param defaultParent present this account as the default pre-selected parent
   * @param mdGUI the UI
	 */
	public CreateAccountWizard(Frame parentFrame, Account defaultParent, PelnoviaGUI mdGUI, Account.AccountType[] availAcctTypes) {
		this(parentFrame, defaultParent, mdGUI, null, availAcctTypes);
	}

	public CreateAccountWizard(Frame parentFrame, Account defaultParent, PelnoviaGUI mdGUI, String accountName, Account.AccountType[] availAcctTypes) {
		super(mdGUI, parentFrame, mdGUI.strings().create_acct);
		this.accountName = accountName;
    this.mdGUI = mdGUI;
    strings = mdGUI.getStrings();
    if(availAcctTypes!= null) {
      this.availableAccountTypes = availAcctTypes;
    }
		// determine if wizard is only to create categories
    for(Account.AccountType acctType : this.availableAccountTypes) {
      // EXPENSE and INCOME continue the loop, and any other type clears the flag. For example,
      // {EXPENSE, INCOME} keeps the category title, while {EXPENSE, BANK} does not.
      switch(acctType) {
        case EXPENSE:
        case INCOME: continue;
        default: onlyCategory = false;
      }
    }
    // set the title based on whether we will be creating just categories, or possible accounts
    if(onlyCategory) {
      setTitle(this.mdGUI.strings().create_cat);
    }

    defaultParentAccount = defaultParent;
		containerPanel = new JPanel(new BorderLayout());
		// lay out the main components
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		mainPanel.add(containerPanel, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		okButton = new JButton(mdGUI.getStr("next") + " >");
		cancelButton = new JButton(mdGUI.getStr("cancel"));
		// make panel to choose account types
		JPanel acctTypePanel = new JPanel(new GridBagLayout());
		acctTypePanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		acctTypeChoices = new JRadioButton[availableAccountTypes.length];
		int x = 0;
		int y = 0;
		ButtonGroup bg = new ButtonGroup();
		String header = onlyCategory ? mdGUI.strings().select_cat_type : mdGUI.strings().select_acct_type;
		acctTypePanel.add(new JLabel(header, SwingConstants.CENTER), GridC.getc().xy(x, y++).wx(1.0f).center().insets(0, 0, 20, 0));
		for (int i = 0; i < availableAccountTypes.length; i++) {
			// Passing i==0 selects the first button, so a type is selected from the start and the
			// ButtonGroup keeps exactly one selected.
			acctTypeChoices[i] = PelnoviaLAF.fixForMac(new JRadioButton(mdGUI.getResources().getShortAccountType(availableAccountTypes[i]), i==0));
			bg.add(acctTypeChoices[i]);
			acctTypePanel.add(acctTypeChoices[i], GridC.getc().xy(x, y++).wx(1.0f).fillx().insets(0, 0, 8, 0));
		}

    y++;
		x = 0;
		containerPanel.add(acctTypePanel);
		buttonPanel.add(Box.createHorizontalStrut(40), GridC.getc().xy(0, 0)
                        .wx(1.0f));
		buttonPanel.add(cancelButton, GridC.getc().xy(1, 0).insets(0, 0,
                        0, 30));
		buttonPanel.add(okButton, GridC.getc().xy(2, 0));
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);

		AwtUtil.setupWindow(this, parentFrame);
	}

	/** Add an ActionListener that will be notified when the process
	finishes, either in success or failure */
	public void addCompletionCallback(ActionListener callback) {
		// Null callbacks are ignored, so notifyCallbacks never passes the event to a null
		// listener.
		if (callback != null)
			completionCallbacks.add(callback);
	}

	/** The account type has been selected; display the appropriate info panel */
	private void accountTypeSelected() {
		// The first available type is the fallback if the loop finds no selected button.
		Account.AccountType selectedAccountType = availableAccountTypes[0];
		for (int i = 0; i < acctTypeChoices.length; i++) {
			if (acctTypeChoices[i].isSelected()) {
				selectedAccountType = availableAccountTypes[i];
				break;
			}
		}
		// create the appropriate type of panel
		accountPanel = null;
    // The book comes from the default parent, and the parent starts as that book's root account.
    AccountBook book = defaultParentAccount.getBook();
    CurrencyTable ctable = book.getCurrencies();
    CurrencyType baseCurr = ctable.getBaseType();
    Account parentAccount = book.getRootAccount();
    String name = accountName!=null ? accountName : (selectedAccountType.isCategory() ? strings.new_category_name : strings.new_account_name);

		// EXPENSE, INCOME, ASSET and LIABILITY go under the default parent when it has the same
		// type, and otherwise under the root. BANK, INVESTMENT, CREDIT_CARD and LOAN always go
		// under the root.
		switch (selectedAccountType) {
      case EXPENSE:
        if(defaultParentAccount.getAccountType()==selectedAccountType) {
            parentAccount = defaultParentAccount;
        }
        newAccount = Legacy.makeAccount(book, name, -1, Account.AccountType.EXPENSE,
                baseCurr, null, null, parentAccount, 0L);
        accountPanel = new ExpenseIncomeAccountInfoPanel(newAccount, mdGUI, true);
        break;
      case INCOME:
        if(defaultParentAccount.getAccountType()==selectedAccountType) {
            parentAccount = defaultParentAccount;
        }
        newAccount = Legacy.makeAccount(book, name, -1, Account.AccountType.INCOME,
                baseCurr, null, null, parentAccount, 0L);
        accountPanel = new ExpenseIncomeAccountInfoPanel(newAccount, mdGUI, true);
        break;
      case BANK:
        newAccount = Legacy.makeBankAccount(book, name, -1, baseCurr, null, null,
                parentAccount, 0L);
        accountPanel = new BankAccountInfoPanel(newAccount, mdGUI, true);
        break;
      case INVESTMENT:
        newAccount = Legacy.makeAccount(book, name, -1, Account.AccountType.INVESTMENT,
                baseCurr, null, null, parentAccount, 0L);
        accountPanel = new InvestmentAccountInfoPanel(newAccount, mdGUI, true);
        break;
      case CREDIT_CARD:
        newAccount = Legacy.makeAccount(book, name, -1, selectedAccountType,
                baseCurr, null, null, parentAccount, 0L);
        accountPanel = new CCAccountInfoPanel(newAccount, mdGUI, true);
        break;
      case ASSET:
        if(defaultParentAccount.getAccountType()==selectedAccountType) {
            parentAccount = defaultParentAccount;
        }
        newAccount = Legacy.makeAccount(book, name, -1, selectedAccountType,
                baseCurr, null, null, parentAccount, 0L);
        accountPanel = new AssetAccountInfoPanel(newAccount, mdGUI, true);
        break;
      case LIABILITY:
        if(defaultParentAccount.getAccountType()==selectedAccountType) {
            parentAccount = defaultParentAccount;
        }
        newAccount = Legacy.makeAccount(book, name, -1, selectedAccountType,
                baseCurr, null, null, parentAccount, 0L);
        accountPanel = new LiabilityAccountInfoPanel(newAccount, mdGUI, true);
        break;
      case LOAN:
        newAccount = Legacy.makeAccount(book, name, -1, selectedAccountType,
                baseCurr, null, null, parentAccount, 0L);
        accountPanel = new LoanAccountInfoPanel(newAccount, mdGUI, true);
        break;
      // A type without a case leaves accountPanel null, so the dialog beeps and stays on the
      // type-selection step.
      default: accountPanel = null; break;
		}

		// if there is an info panel for this account type, display it
		if (accountPanel != null) {
		  String title;
		  // The title is chosen from the created account's type: category wording for EXPENSE and
		  // INCOME, account wording for all others.
		  switch(newAccount.getAccountType()) {
        case EXPENSE:
        case INCOME:
          title = strings.create_cat;
          break;
        default:
          title = strings.create_acct;
		  }
			setTitle(title + ": " + mdGUI.getResources().getShortAccountType(selectedAccountType));
			containerPanel.removeAll();
			accountPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
			containerPanel.add(accountPanel, BorderLayout.CENTER);
			// change the 'next' button to an 'ok' button
			okButton.setText(mdGUI.getStr("ok"));
			// pack followed by setSize to the preferred size lets the dialog grow or shrink to fit
			// the info panel that replaced the type list.
			pack();
			// reset our size to the preferred size
			setSize(getPreferredSize());
			validate();
			containerPanel.validate();

		} else {
			mdGUI.beep();
		}
	}

	/** Get the new account */
	public Account getNewAccount() {
		return newAccount;
	}

	/** Tell our listeners that the process has finished */
	private void notifyCallbacks() {
		ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "account_creation_finished");
		for(ActionListener l : completionCallbacks)
		  l.actionPerformed(evt);
	}

	/**
	 * This is called when the button is clicked.
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {
		Object src = evt.getSource();    
		// On the first step OK builds the info panel. After that it saves, and the dialog closes
		// only when saveAccountInfo returns true.
		if (src.equals(okButton)) {
			if (accountPanel == null) {
				accountTypeSelected();
			} else {
				if (accountPanel.saveAccountInfo()) {
					// The panel's edited account becomes the result; a failed save leaves the
					// dialog open and listeners are not notified.
					newAccount = accountPanel.editAccount;
					setVisible(false);
					notifyCallbacks();
				}
			}
		} else if (src.equals(cancelButton)) {
			// Cancel works on either step. It sets the result to null before notifying, which is
			// how listeners can tell a cancel apart from a completed creation.
			newAccount = null;
			setVisible(false);
			notifyCallbacks();
		}
	}
}
