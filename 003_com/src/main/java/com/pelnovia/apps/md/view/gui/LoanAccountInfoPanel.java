/*
 * Edits a loan account in a form panel: it fills its controls from the account's stored values,
 * keeps a computed payment preview up to date as the loan terms change, and writes the controls
 * back to the account on save. The listeners registered at the end of the constructor send focus
 * loss, combo actions, radio-button changes and currency changes to calculatePayment or
 * updateCurrencySetting. saveEdits sets the start balance and records in two fields whether the
 * initial transfer must be rewritten. performPostSaveActions reads those two fields, so it acts on
 * what the latest saveEdits left there.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.awt.JRateField;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The panel is its own listener for all four event kinds. The fields list and mdGUI it uses are
 * inherited from AccountInfoPanel, since neither is declared here.
 */
public class LoanAccountInfoPanel extends AccountInfoPanel
		implements ChangeListener, ItemListener, FocusListener, ActionListener {
	private Account							account;
	private JTextField						accountNameField;
	private JTextArea						commentsField;

	private JCurrencyField					startBalanceField;
	private JRateField						aprField;
	private JRateField						pointsField;
	private JComboBox						paymentsPerYearChoice;
	private JComboBox						numPaymentsChoice;

	private JCurrencyField					escrowPaymentField;

	private JRadioButton					specifyPmtButton;
	private JRadioButton					calculatePmtButton;
	private JCurrencyField					specifyPmtField;
	private JCurrencyField					calculatePmtField;

	private AccountSelector					parentAccountChoice;
	private AccountSelector					interestAccountChoice;
	private AccountSelector					escrowAccountChoice;
	private JCheckBox						isInactiveCheckbox;

	private UserPreferences					prefs;
	private CurrencyModel					currencyModel;
	private JComboBox						currencyChoice;
	private CurrencyTable					currencyTable;

	/**
	 * Offered as strings, and the account's stored frequency is selected by string match. In the
	 * non-editable combo, a stored value not in this list leaves the first entry, 1, selected.
	 */
	private static final int[]				PMTS_PER_YEAR	= {1,2,3,4,6,12,24,26,52};

	private CurrencyType					currencyType;
	private char							dec;
	/**
	 * The alternate decimal character is whichever of comma and period is not the preferred one.
	 * For example, a preferred ',' gives '.', and any other preference gives ','.
	 */
	private char							altDecimalChar;

	private JDateField						startDateField;

	public LoanAccountInfoPanel(Account account, PelnoviaGUI mdGUI, boolean isCreating) {
		super(mdGUI, account, isCreating);
		AccountBook			book				= account.getBook();
		this.account = account;
		this.currencyTable = book.getCurrencies();
		this.prefs = mdGUI.getPreferences();
		this.dec = prefs.getDecimalChar();
		this.altDecimalChar = (dec == ',' ? '.' : ',');

		// Name
		this.accountNameField = new JTextField(account.getAccountName(),15);
		
		// Initial Date
		int dtCreated = account.getCreationDateInt();
		// A creation date of 0 counts as unset and falls back to the first day of the current
		// year.
		if(dtCreated == 0) {
			dtCreated = DateUtil.firstDayInYear(DateUtil.getStrippedDateInt());
		}
		this.startDateField = new JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter());
		this.startDateField.setDateInt(dtCreated);
		

		// Comments
		this.commentsField = new JTextArea(3,20);

		this.commentsField.setText(account.getComment());
		this.commentsField.setWrapStyleWord(true);
		this.commentsField.setLineWrap(true);

		//parent account panel
		this.parentAccountChoice = new AccountSelector(mdGUI,book.getRootAccount(),new AcctFilter() {

			public String format(Account acct) {
				return acct.getFullAccountName();
			}

			// Only loan or root accounts qualify. Anything that is a descendant of the account
			// being edited is excluded, so it cannot be placed under its own subtree.
			public boolean matches(Account acct) {
				if(acct == null) {
					return false;
				}
				if(acct.isDescendantOf(LoanAccountInfoPanel.this.account)) {
					return false;
				}

				switch(acct.getAccountType()) {
					case LOAN:
					case ROOT:
						return true;
					default:
						return false;
				}
			}
		},book.getRootAccount());
		this.parentAccountChoice.setTypeable(false);
		this.parentAccountChoice.setNullSelectionAllowed(false);

		//interest account panel
		this.interestAccountChoice = new AccountSelector(mdGUI,book.getRootAccount(),new AcctFilter() {

			public String format(Account acct) {
				return acct.getFullAccountName();
			}

			// Interest may only be booked to expense accounts. The selector's default comes from
			// AccountUtil.getDefaultCategoryForAcct.
			public boolean matches(Account acct) {
				if(acct == null) {
					return false;
				}
				switch(acct.getAccountType()) {
					case EXPENSE:
						return true;
					default:
						return false;
				}
			}
		},AccountUtil.getDefaultCategoryForAcct(account));
		// An existing interest account is preselected; otherwise the selector falls back to its
		// default.
		Account intAcct	= account.getInterestAccount();
		if(intAcct == null) {
			this.interestAccountChoice.selectDefaultAccount();
		} else {
			this.interestAccountChoice.setSelectedAccount(intAcct);
		}

		//escrow account panel
		this.escrowAccountChoice = new AccountSelector(mdGUI,book.getRootAccount(),new AcctFilter() {

			public String format(Account acct) {
				return acct.getFullAccountName();
			}

			// Escrow may go to expense, bank or asset accounts, a wider set than interest allows.
			public boolean matches(Account acct) {
				if(acct == null) {
					return false;
				}
				switch(acct.getAccountType()) {
					case EXPENSE:
					case BANK:
					case ASSET:
						return true;
					default:
						return false;
				}
			}
		},AccountUtil.getDefaultCategoryForAcct(account));
		Account escAcct = account.getEscrowAccount();
		if(escAcct == null) {
			this.escrowAccountChoice.selectDefaultAccount();
		} else {
			this.escrowAccountChoice.setSelectedAccount(escAcct);
		}

		// inactive account flag
		this.isInactiveCheckbox = new JCheckBox(mdGUI.getStr("account_is_inactive"),account.getAccountIsInactive());

		//currency
		this.currencyModel = new CurrencyModel(currencyTable, CurrencyType.Type.CURRENCY);
		this.currencyChoice = new JComboBox(currencyModel);
		this.currencyChoice.setSelectedItem(account.getCurrencyType());

		//if any local transactions have come into play, we cant let the user change the currency
		if(isCreatingAccount() || (!book.getTransactionSet().hasTxnsForAccount(account))) {
			this.currencyChoice.setEnabled(true);
		} else {
			this.currencyChoice.setEnabled(false);
		}

		// amount borrowed
		this.startBalanceField = new JCurrencyField(account.getCurrencyType(), currencyTable, dec, altDecimalChar);
		this.startBalanceField.setValue(account.getInitialPrincipal());
		this.startBalanceField.setAllowQuickDecimal(true);
		this.startBalanceField.updatePreferences(prefs);

		//apr
		this.aprField = new JRateField(12,dec);
		this.aprField.setValue(account.getInterestRate());

		//loan points
		this.pointsField = new JRateField(7,dec);
		this.pointsField.setValue(account.getPoints());

		//escrow payment
		this.escrowPaymentField = new JCurrencyField((CurrencyType)currencyModel.getSelectedItem(), currencyTable, dec, altDecimalChar);
		this.escrowPaymentField.setValue(account.getEscrowPayment());
		// The stored escrow payment is shown only when the escrow flag is on. Otherwise 0 is
		// shown, which saveEdits turns back into escrow off.
		if(!account.getEscrow()) {
			this.escrowPaymentField.setValue(0L);
		}
		this.escrowPaymentField.setAllowQuickDecimal(true);
		this.escrowPaymentField.updatePreferences(prefs);

		//fixed monthly payment amount
		boolean calcPmt = account.getCalcPmt();

		this.specifyPmtButton = new JRadioButton(UiUtil.getLabelText(mdGUI,"specify_pmt"),!calcPmt);
		this.calculatePmtButton = new JRadioButton(UiUtil.getLabelText(mdGUI,"calculate_pmt"),calcPmt);

		// Grouping keeps exactly one of specify or calculate selected, which saveEdits relies on
		// to pick a mode.
		ButtonGroup bg = new ButtonGroup();
		bg.add(this.specifyPmtButton);
		bg.add(this.calculatePmtButton);

		this.specifyPmtField = new JCurrencyField((CurrencyType)currencyModel.getSelectedItem(), currencyTable, dec, altDecimalChar);
		this.specifyPmtField.setEnabled(!calcPmt);
		// The fixed amount is loaded only in specify mode; in calculate mode the field starts
		// empty.
		if(!calcPmt) {
			this.specifyPmtField.setValue(account.getFixedMonthlyPaymentAmount());
		}
		this.specifyPmtField.setAllowQuickDecimal(true);
		this.specifyPmtField.updatePreferences(prefs);

		this.calculatePmtField = new JCurrencyField((CurrencyType)currencyModel.getSelectedItem(), currencyTable, dec, altDecimalChar);
		this.calculatePmtField.setEnabled(calcPmt);
		// This schedule value is replaced by calculatePayment at the end of the constructor, which
		// always sets this field.
		if(calcPmt) {
			this.calculatePmtField.setValue(account.getPaymentSchedule().getMonthlyPayment());
		}
		// Read-only: only calculatePayment writes this field.
		this.calculatePmtField.setEditable(false);
		this.calculatePmtField.setAllowQuickDecimal(true);
		this.calculatePmtField.updatePreferences(prefs);

		this.paymentsPerYearChoice = new JComboBox();
		for(int i=0;i<PMTS_PER_YEAR.length;i++) {
			this.paymentsPerYearChoice.addItem(String.valueOf(PMTS_PER_YEAR[i]));
		}
		this.paymentsPerYearChoice.setSelectedItem(String.valueOf(account.getPaymentsPerYear()));

		// Offers 1 to 480 payments. The combo is editable, so typed values outside that range
		// still reach getNumPmts.
		int MAX_NUM_PAYMENTS = 480;
		String[] numPaymentsVals = new String[MAX_NUM_PAYMENTS];
		for(int i=0;i<MAX_NUM_PAYMENTS;i++) {
			numPaymentsVals[i] = String.valueOf(i+1);
		}
		this.numPaymentsChoice = new JComboBox(numPaymentsVals);
		this.numPaymentsChoice.setEditable(true);
		this.numPaymentsChoice.setSelectedItem(String.valueOf(account.getNumPayments()));


		//now parent account
		parentAccountChoice.setSelectedAccount(account.getParentAccount());
		
		fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"account_name"),accountNameField));
		fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"loan_principal"),startBalanceField));
		fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"apr"),aprField));
		fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"loan_pts"),pointsField));
		fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"pmts_per_year"),paymentsPerYearChoice));
		fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"num_payments"),numPaymentsChoice));
		// The currency row is shown only when multi-currency is enabled. The combo still exists
		// and still feeds updateCurrencySetting and saveEdits.
		if(mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
			fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"currency_type"),currencyChoice));
		}
		fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"int_acct"),interestAccountChoice));
		fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"escrow_pmt"),escrowPaymentField));
		fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"escrow_acct"),escrowAccountChoice));
		fields.add(new LabeledField(this.specifyPmtButton,this.specifyPmtField));
		fields.add(new LabeledField(this.calculatePmtButton,this.calculatePmtField));
		fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"is_child_of"),parentAccountChoice));
		fields.add(new LabeledField(null,isInactiveCheckbox));
		fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"report_begindate"),startDateField));
		LabeledField comments;
		fields.add(comments = new LabeledField(UiUtil.getLabelText(mdGUI,"sec_comments"),new JScrollPane(commentsField)));
		comments.fillHeight = true;
		
		reloadFields();

		// Listeners are attached only after every control has its initial value, so the setup
		// above fires none of these handlers. The preview is then computed once explicitly.
		specifyPmtButton.addChangeListener(this);
		calculatePmtButton.addChangeListener(this);
		currencyChoice.addItemListener(this);
		startBalanceField.addFocusListener(this);
		aprField.addFocusListener(this);
		pointsField.addFocusListener(this);
		escrowPaymentField.addFocusListener(this);

		// The currency combo also has an item listener, so a change can run updateCurrencySetting
		// twice with the same result.
		currencyChoice.addActionListener(this);
		paymentsPerYearChoice.addActionListener(this);
		numPaymentsChoice.addActionListener(this);
		this.calculatePayment();
	}

	/**
	 * Sends focus to the name field rather than to the panel itself.
	 */
	public void requestFocus() {
		accountNameField.requestFocus();
	}

	/**
	 * A radio button fires ChangeEvents for many state changes, not just selection, so this may
	 * run repeatedly. It gives the same result each time.
	 */
	private void pmtButtonChanged() {
		boolean specifyPmt = specifyPmtButton.isSelected();
		this.specifyPmtField.setEnabled(specifyPmt);
		this.calculatePmtField.setEnabled(!specifyPmt);
		this.calculatePayment();
	}

	protected void performPostSaveActions() {
		long principalAmt = account.getInitialPrincipal();
		double pointsPercent = account.getPoints();
		double pointsRate = pointsPercent/100.0;
		long pointsAmt = Math.round((double)principalAmt*pointsRate);
		// Acts only when saveEdits flagged a mismatch or a newly created transfer, and a transfer
		// exists.
		if(this.updateInitialTransfer && this.initialXfr != null) {
			// need to fix the initial transfer
			long amount = principalAmt;
			// When the transfer is a split, its own side gets the principal and the parent side
			// gets principal divided by the rate. For example, 100000 at rate 2.0 gives -100000
			// and -50000. Otherwise the parent side gets the principal and split 0 gets principal
			// times the rate.
			if(this.initialXfr instanceof SplitTxn) {
				SplitTxn split = (SplitTxn)this.initialXfr;
				long parentAmount = Math.round((double)amount/Util.safeRate(split.getRate()));
				split.setAmount(-amount,-parentAmount);
			} else {
				SplitTxn split = this.initialXfr.getParentTxn().getSplit(0);
				long splitAmount = Math.round((double)amount*Util.safeRate(split.getRate()));
				split.setAmount(-splitAmount,-amount);
			}
			this.initialXfr.getParentTxn().syncItem();
			this.account.setInitialTransfer(this.initialXfr);
			this.account.syncItem();
		}

		// Offered only while the account has no reminder. It builds a blank parent transaction
		// against the default transfer account and a reminder dated today, then opens the loan
		// reminder window to finish it.
		if(!account.getReminder()) {
			boolean createReminder = this.mdGUI.askQuestion(mdGUI.getStr("create_loan_rem"));
			if(createReminder) {
				ParentTxn txn = ParentTxn.makeParentTxn(account.getBook(),
														0,
														0,
														0L,
														"",
														AccountUtil.getDefaultTransferAcct(account),
														"",
														"",
														-1L,
														(byte)40);
				Reminder newReminder = Legacy.makeTransactionReminder(account.getBook(),
																	-1L,
																	"",
																	DateUtil.getStrippedDate(),
																	0L,
																	-1L,
																	null,
																	0,
																	null,
																	0,
																	false,
																	txn);
				LoanTxnReminderInfoWindow riw = new LoanTxnReminderInfoWindow(mdGUI, null, newReminder, account.getBook(), account);
				riw.setVisible(true);
			}
		}
	}

	private boolean updateInitialTransfer = false;
	private AbstractTxn initialXfr = null;

	/**
	 * Points are a percentage of principal. For example, principal 100000 with 1.5 points gives
	 * 1500. The start balance holds the negated points, plus the negated principal only when no
	 * initial transfer carries it.
	 */
	public boolean saveEdits() {
		long principalAmt = startBalanceField.parseValue();
		double adjustedPoints = pointsField.getValue()/100.0;
		long pointsAmt = Math.round((double)principalAmt*adjustedPoints);
		long loanAmt = principalAmt + pointsAmt;
		this.updateInitialTransfer = false;
		// what we gotta do here is:
		// see if we have a transfer already and if so, what its amount is vs. the principal
		initialXfr = account.getInitialTransfer();
		// With no transfer, the user may create one for the principal. If declined, or if the
		// principal is 0, the whole loan amount goes into the start balance, for example -101500.
		if(this.initialXfr == null) {
			// if we make new principal zero but had no transaction, we
			// must still make sure the points are reflected in the starting balance
			if(principalAmt != 0 && this.mdGUI.askQuestion(this.mdGUI.getStr("create_init_tfr"))) {
				TransferWindow tw = new TransferWindow(mdGUI,null,account,principalAmt);
				tw.setVisible(true);
				// Both early returns happen before any account setter runs, so cancelling leaves
				// the account untouched and keeps the panel open.
				if(tw.wasCanceled()) {
					return false; // back to editing
				}
				initialXfr = tw.getTransferTxn();
				if(this.initialXfr == null) {
					return false; // back to editing
				}
				account.setStartBalance(-pointsAmt);
				this.updateInitialTransfer = true;
			} else {
				account.setStartBalance(-(principalAmt+pointsAmt));
			}
		} else {
			// we have a transaction.. double check that its in the right amount
			if(-initialXfr.getValue() != principalAmt) {
				this.updateInitialTransfer = true;
			}
			account.setStartBalance(-pointsAmt);
		}

		account.setInitialPrincipal(principalAmt);
		// The currency is written only while the combo is enabled. A failure shows a message but
		// does not stop the save: the remaining fields are still written and true is returned.
		try {
			if(currencyChoice.isEnabled()) {
				account.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
			}
		} catch(Exception e) {
			mdGUI.showErrorMessage(mdGUI.getStr("chg_curr_msg1"));
		}
		account.setAccountName(accountNameField.getText());
		account.setComment(commentsField.getText());
		account.setInterestRate(aprField.getValue());
		account.setPoints(pointsField.getValue());
		account.setPaymentsPerYear(getPmtsPerYear());
		account.setNumPayments(getNumPmts());
		account.setInterestAccount(interestAccountChoice.getSelectedAccount());
		account.setCreationDateInt(startDateField.getDateInt());

		// escrow monthly payment
		long escrowAmt = escrowPaymentField.getValue();
		// The escrow flag follows the amount, so entering 0 turns escrow off.
		account.setEscrow(escrowAmt != 0);
		account.setEscrowPayment(escrowAmt);
		account.setEscrowAccount(escrowAccountChoice.getSelectedAccount());

		// Calculate mode stores 0 as the fixed amount and sets calcPmt, leaving the payment to be
		// derived later.
		if(specifyPmtButton.isSelected()) {
			account.setFixedMonthlyPaymentAmount(specifyPmtField.getValue());
			account.setCalcPmt(false);
		} else {
			account.setFixedMonthlyPaymentAmount(0L);
			account.setCalcPmt(true);
		}
		account.setParentAccount(parentAccountChoice.getSelectedAccount());
		account.setAccountIsInactive(isInactiveCheckbox.isSelected());

		return true;
	}

	/**
	 * Uses a null parent, so the dialog is not tied to this panel's window.
	 */
	private void inputError() {
		JOptionPane.showMessageDialog(null, mdGUI.getStr("input_error"));
	}

	/**
	 * Only the four currency fields follow the chosen currency; the rate fields do not.
	 */
	private void updateCurrencySetting() {
		startBalanceField.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
		specifyPmtField.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
		calculatePmtField.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
		escrowPaymentField.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
	}

	public void focusGained(FocusEvent evt) {
	}

	/**
	 * Recalculates when the user leaves any of the four amount or rate fields, so typing alone
	 * does not update the preview.
	 */
	public void focusLost(FocusEvent evt) {
		Object src = evt.getSource();
		if(src == aprField || src == startBalanceField || src == pointsField || src == escrowPaymentField) {
			this.calculatePayment();
		}
	}

	/**
	 * The editable payment-count combo fires here on selection or when Enter is pressed, so typed
	 * counts update the preview.
	 */
	public void actionPerformed(ActionEvent evt) {
		Object src = evt.getSource();
		if(src == currencyChoice) {
			updateCurrencySetting();
		} else if(src == paymentsPerYearChoice) {
			this.calculatePayment();
		} else if(src == numPaymentsChoice) {
			this.calculatePayment();
		}
	}

	public void itemStateChanged(ItemEvent evt) {
		if (evt.getSource() == currencyChoice) {
			updateCurrencySetting();
		}
	}

	public void stateChanged(ChangeEvent evt) {
		this.pmtButtonChanged();
	}

	/**
	 * Falls back to 1 payment per year on a parse failure and logs the bad value to stderr.
	 */
	private int getPmtsPerYear() {
		int paymentsPerYear = 1;
		try {
			paymentsPerYear = Integer.parseInt(String.valueOf(paymentsPerYearChoice.getSelectedItem()));
		} catch(Exception e) {
			System.err.println("Invalid number of payments per year: "+paymentsPerYearChoice.getSelectedItem());
		}
		return paymentsPerYear;
	}

	/**
	 * Non-numeric characters are stripped before parsing. A failure or a count of 0 or less
	 * becomes 1, so calculatePayment never divides by zero; for example, "0" yields 1.
	 */
	private int getNumPmts() {
		int numPayments = 1;
		try {
			String numPmtsStr = String.valueOf(numPaymentsChoice.getSelectedItem());
			numPayments = Integer.parseInt(StringUtils.stripNonNumbers(numPmtsStr, dec));
		} catch(Exception e) {
			System.err.println("Invalid number of payments: "+numPaymentsChoice.getSelectedItem()+"; reason: "+e);
		}
		if(numPayments <= 0) {
			numPayments = 1;
		}
		return numPayments;
	}

	/**
	 * Every input is read fresh from the controls. The result goes only to the preview field and
	 * is not stored on the account here.
	 */
	public void calculatePayment() {
		int pmtsPerYear = getPmtsPerYear();
		int numPmts = getNumPmts();
		double apr = this.aprField.getValue();
		double points = this.pointsField.getValue();
		long escrow = this.escrowPaymentField.parseValue();
		long amtBorrowed = this.startBalanceField.parseValue();

		// With zero APR, the payment is principal over the payment count, rounded up, and points
		// and escrow are ignored. For example, 100000 over 3 payments gives 33334.
		if(apr == 0) {
			calculatePmtField.setValue((long)Math.ceil((double)amtBorrowed/(double)numPmts));
			return;
		}

		// The per-period rate is APR/100 divided by payments per year. Principal is increased by
		// points first, then the annuity formula P*r*(1+r)^n/((1+r)^n-1) is applied and rounded
		// up. For example, APR 12 with 12 per year gives r 0.01, and over 12 payments 100000 gives
		// 8885 plus escrow.
		double adjustedRate = apr/100.0;
		double adjustedPoints = points/100.0;
		double monthlyRate = adjustedRate/((double)pmtsPerYear);
		long totalAmtBorrowed = amtBorrowed + Math.round((double)amtBorrowed*adjustedPoints);
		long monthlyPandI =
			Math.round(Math.ceil(((double)(totalAmtBorrowed)*((monthlyRate*Math.pow(1+monthlyRate,(double)numPmts)/
									(Math.pow(1+monthlyRate,(double)numPmts)-1))))));
		this.calculatePmtField.setValue((monthlyPandI+escrow));
	}

	public void goneAway() {}
}
