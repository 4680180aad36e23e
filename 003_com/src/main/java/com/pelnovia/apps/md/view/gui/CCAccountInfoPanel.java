/*
 * Builds the form for creating or editing a credit card account and writes the user's edits back
 * to that Account. The constructor reads every value from the account into Swing fields and adds
 * them in display order to the inherited fields list as labeled rows. It then calls reloadFields
 * and the two sync helpers to set the initial state. Listeners keep the shown payment amount, the
 * enabled state of the rate-expiry controls and the currency of the money fields in step with the
 * user's choices. saveEdits copies every field back, starting with the currency because that step
 * can fail. goneAway releases both account selectors.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.awt.JRateField;
import com.pelnovia.util.UiUtil;

import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * UI to create/edit credit card accounts
 */
public class CCAccountInfoPanel 
	extends AccountInfoPanel
	implements ItemListener
{
	/**
	 * The account whose values fill the form and receive the edits. The payment preview reads
	 * balances from the object returned by its getOriginalItem instead.
	 */
	private Account            account;

	private JTextField         accountNameField;
	private JTextField         cardNumberField;
	private JTextField         accountBankNameField;

	private JTextField		   websiteField;
	private JTextArea          commentsField;
	private JCurrencyField     startBalanceField;
	private AccountSelector    parentAccountChoice;
	private AccountSelector    defaultCategoryChoice;

	private JComboBox          expirMonthChoice;
	private JComboBox          expirYearChoice;
	private JComboBox          currencyChoice;

	private JCheckBox          isInactiveCheckbox;
	private JCheckBox          hideIfZeroCheckbox;
	
	private JRateField         rateField;
	private JRateField         permanentRateField;
	private JDateField         rateExpirationDate;
	private JCheckBox          rateExpiresBox;

	private JCurrencyField     creditLimitField;

	private JComboBox<DebtPaymentSpecWrapper> paymentCalcMethod;
	private JRateField         paymentPercentageField;
	private JCurrencyField     paymentAmountField;
	private JLabel             paymentAmountLabel;
	private JPanel             paymentPanel;
	
	private final CheckNumSettingsField checkNumField;
	
	private CurrencyModel      currencyModel;
	private CurrencyTable      currencyTable;
	
	private char dec;
	/**
	 * The grouping character is the opposite of the decimal one: ',' as decimal gives '.', and any
	 * other decimal character gives ','.
	 */
	private char groupChar;
	
	private JDateField         startDateField;

	public CCAccountInfoPanel(Account accountToEdit, PelnoviaGUI mdGUI, boolean isCreating) {
		super(mdGUI, accountToEdit, isCreating);
		this.account = accountToEdit;
		AccountBook book = account.getBook();
		currencyTable = book.getCurrencies();
		dec = mdGUI.getMain().getPreferences().getDecimalChar();
		groupChar =  (dec==',')? '.' : ',';
		
		int dtCreated = account.getCreationDateInt();
		// A creation date of 0 means none is stored, so the start date defaults to the first day
		// of the current year.
		if (dtCreated==0) {
			dtCreated = DateUtil.firstDayInYear(DateUtil.getStrippedDateInt());
		}
		startDateField = new JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter());
		startDateField.setDateInt(dtCreated);

		setLayout(new GridBagLayout());

		// create the components...
		accountNameField = new JTextField(account.getAccountName(), 15);

		commentsField = new JTextArea(3, 20);
		commentsField.setText(account.getComment());
		commentsField.setWrapStyleWord(true);
		commentsField.setLineWrap(true);

		cardNumberField = new JTextField(account.getCardNumber(), 15);

		rateField = new JRateField(dec);
		rateField.setValue(account.getAPRPercent());

		accountBankNameField = new JTextField(account.getBankName(), 15);

		websiteField = new JTextField(account.getParameter("account_url", "https://"), 50);

		isInactiveCheckbox = new JCheckBox(mdGUI.getStr("account_is_inactive"),
				account.getAccountIsInactive());

		hideIfZeroCheckbox = new JCheckBox(mdGUI.getStr("hide_on_hp"),
				account.getHideOnHomePage());
		boolean rateExpires = account.hasExpiringRate();
		int expireDate = accountToEdit.getRateChangeDate();
		rateExpiresBox = new JCheckBox(mdGUI.getStr("apr_until"), rateExpires);
		rateExpirationDate = new JDateField(mdGUI);
		// A stored change date that is not positive is replaced by a date computed from today.
		// This way the field always shows a date even while it is disabled.
		rateExpirationDate.setDateInt(expireDate>0?expireDate:DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 1, 0, 0));
		permanentRateField = new JRateField(dec);
		permanentRateField.setValue(accountToEdit.getPermanentAPR());
		rateExpiresBox.addItemListener(new ItemListener() {
						
			public void itemStateChanged(ItemEvent e) {
				updateRateExpirationFields();
			}
		});
		

		// Default category choices are limited to income and expense accounts that are not
		// descendants of this account. Null entries are rejected.
		defaultCategoryChoice = new AccountSelector(mdGUI, book.getRootAccount(), new AcctFilter() {
			
			public String format(final Account acct) {
				return acct.getFullAccountName();
			}
			
			public boolean matches(final Account acct) {
				if (acct==null) return false;
				if (acct.isDescendantOf(account)) {
					return false;
				}
				switch (acct.getAccountType()) {
					case INCOME:
					case EXPENSE:
						return true;
				}
				return false;
			}
		}, AccountUtil.getDefaultCategoryForAcct(account));
		defaultCategoryChoice.setTypeable(false);

		// Only the root, credit card and liability accounts can be the parent. Excluding this
		// account's descendants stops the user from picking one of its own sub-accounts, which
		// would create a loop in the tree.
		parentAccountChoice = new AccountSelector(mdGUI, book.getRootAccount(), new AcctFilter() {
			
			public String format(final Account acct) {
				return acct.getFullAccountName();
			}
			
			public boolean matches(final Account acct) {
				if (acct==null) return false;
				if (acct.isDescendantOf(account)) {
					return false;
				}
				switch (acct.getAccountType()) {
					case ROOT:
					case CREDIT_CARD: 
					case LIABILITY: 
						return true;
				}
				return false;
			}
		}, book.getRootAccount());
		parentAccountChoice.setTypeable(false);

		expirYearChoice = new JComboBox<String>();
		// Offers the years 2000 to 2050 inclusive, 51 entries. If the stored year is outside that
		// range, setSelectedItem finds no match and the first entry, "2000", stays selected, so
		// saving writes 2000.
		for(int i = 2000; i <= 2050; i++) {
			expirYearChoice.addItem(String.valueOf(i));
		}
		expirYearChoice.setSelectedItem(String.valueOf(account
				.getCardExpirationYear()));
		expirMonthChoice = new JComboBox<String>();
		for(int i = 1; i <= 12; i++) {
			expirMonthChoice.addItem(String.valueOf(i));
		}
		expirMonthChoice.setSelectedItem(String.valueOf(account
				.getCardExpirationMonth()));

		currencyModel = new CurrencyModel(currencyTable, CurrencyType.Type.CURRENCY);
		currencyChoice = new JComboBox<>(currencyModel);
		// The selection is set through the model, which is the one shared with currencyChoice.
		currencyModel.setSelectedItem(account.getCurrencyType());

		// don't allow them to change the currency type once there are transactions
		if(!isCreatingAccount()
				&& book.getTransactionSet().hasTxnsForAccount(account)) {
			currencyChoice.setEnabled(false);
		} else {
			currencyChoice.setEnabled(true);
		}

		startBalanceField = new JCurrencyField(
				(CurrencyType)currencyModel.getSelectedItem(), 
				currencyTable,  
				dec,
				groupChar);
		// The stored start balance is shown with its sign flipped. For example, a stored -5000
		// shows as 5000, and saveEdits flips it back before storing.
		startBalanceField.setValue(-account.getUserStartBalance());
		startBalanceField.updatePreferences(mdGUI.getPreferences());

		// update the account names...
		Account parentAcct = accountToEdit.getParentAccount();
		if(parentAcct != null) {
			parentAccountChoice.setSelectedAccount(parentAcct);
		} else {
			parentAccountChoice.selectDefaultAccount();
		}
		Account defaultCategory = accountToEdit.getDefaultCategory();
		if (defaultCategory==null) {
			defaultCategoryChoice.selectDefaultAccount();
		} else {
			defaultCategoryChoice.setSelectedAccount(defaultCategory);
		}
		
		CurrencyType curr = (CurrencyType)currencyModel.getSelectedItem();
		// The credit limit and payment amount fields start in the currency selected at this point.
		// updateCurrencySetting switches all three money fields later if the user changes the
		// currency.
		creditLimitField = new JCurrencyField(curr, currencyTable,  dec, groupChar);
		creditLimitField.setValue(account.getCreditLimit());
		
		// build Payment Specifications UI
		Account.DebtPaymentSpec[] paymentSpecs = Account.DebtPaymentSpec.values();
		// Wraps each enum value so the combo shows a localized name. Selecting with a newly built
		// wrapper works only because the wrapper's equals compares the spec.
		DebtPaymentSpecWrapper[] specWrappers = new DebtPaymentSpecWrapper[paymentSpecs.length];
		for(int i = 0; i < paymentSpecs.length; i++) {
			specWrappers[i] = new DebtPaymentSpecWrapper(paymentSpecs[i]);
		}
		paymentCalcMethod = new JComboBox<DebtPaymentSpecWrapper>(specWrappers);
		paymentCalcMethod.setSelectedItem(new DebtPaymentSpecWrapper(accountToEdit.getDebtPaymentSpec()));
		paymentPercentageField = new JRateField(dec);
		// The proportion is stored as a fraction but edited as a percent: 0.02 shows as 2, and
		// saveEdits divides by 100 again.
		paymentPercentageField.setValue(accountToEdit.getDebtPaymentProportion() * 100);
		paymentAmountField = new JCurrencyField(curr, currencyTable,  dec, groupChar);
		paymentAmountField.setValue(accountToEdit.getDebtPaymentAmount());
		paymentAmountLabel = new JLabel(" ");
		
		// NOW BUILD UI
		fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_name"), accountNameField));
		fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "bank_name"), accountBankNameField));
		fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "ccard_number"), cardNumberField));

		JPanel aprPanel = new JPanel(new GridBagLayout());
		aprPanel.add(rateField, GridC.getc(0, 0));
		aprPanel.add(rateExpiresBox, GridC.getc(1, 0).insets(0, 10, 0, 0));
		aprPanel.add(rateExpirationDate, GridC.getc(2, 0).insets(0, 10, 0, 0));
		aprPanel.add(new JLabel(mdGUI.getStr("apr_then")), GridC.getc(3,0).insets(0, 8, 0, 0));
		aprPanel.add(permanentRateField, GridC.getc(4, 0).insets(0, 8, 0, 0));
		aprPanel.add(Box.createHorizontalStrut(2), GridC.getc(9, 0).wx(1));
		fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "apr"), aprPanel));

		fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "report_begindate"), startDateField));
		fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "cc_start_bal"), startBalanceField));
		fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "credit_limit"), creditLimitField));
		
		paymentPanel = new JPanel(new GridBagLayout());
		paymentPanel.add(paymentCalcMethod, GridC.getc(0, 0));
		paymentPanel.add(paymentPercentageField, GridC.getc(1, 0).insets(0, 8, 0, 0));
		// The amount field and the percentage field share grid cell (1,0).
		// updatePaymentAmountLabel makes at most one of them visible, so they never overlap on
		// screen.
		paymentPanel.add(paymentAmountField, GridC.getc(1, 0).insets(0, 8, 0, 0));
		paymentPanel.add(paymentAmountLabel, GridC.getc(2, 0).insets(0, 8, 0, 0).wx(1).west());
		fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "payment_plan"), paymentPanel));

		// Expiration date
		JPanel p = new JPanel(new GridBagLayout());
		p.add(expirMonthChoice, GridC.getc(0, 0));
		p.add(new JLabel("/"), GridC.getc(1, 0));
		p.add(expirYearChoice, GridC.getc(2, 0));
		p.add(Box.createHorizontalStrut(0), GridC.getc(3, 0).wx(1));
		fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "cc_exp"), p));

		// Currency UI
		if(mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
			fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "currency_type"), currencyChoice));
		}

		fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "default_category"), defaultCategoryChoice));
		fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "parent_acct"), parentAccountChoice));
		// The final checkNumField is assigned inside this expression, so it gets its value exactly
		// once and in row order.
		fields.add(checkNumField = createCheckNumberField());
		fields.add(new LabeledField(null, hideIfZeroCheckbox));
		fields.add(new LabeledField(null, isInactiveCheckbox));
		LabeledField f;
		fields.add(f = new LabeledField(UiUtil.getLabelText(mdGUI, "sec_comments"), new JScrollPane(commentsField)));
		f.fillHeight = true;
		fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_url"), websiteField));
		// Sets the initial visibility, label text and enabled state directly. The currency and
		// payment-method listeners are attached only after this step.
		reloadFields();
		updatePaymentAmountLabel();
		updateRateExpirationFields();
		
		currencyChoice.addItemListener(this);
		paymentCalcMethod.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				updatePaymentAmountLabel();
			}
		});
		// One listener is shared by both payment fields, so typing in either one refreshes the
		// label.
		KeyListener paymentListener = new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				// the field's text isn't updated yet when keyTyped fires, so
				// update later to pick up the new value
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updatePaymentAmountLabel();
					}
				});
			}
		};
		paymentAmountField.addKeyListener(paymentListener);
		paymentPercentageField.addKeyListener(paymentListener);

		setSize(getPreferredSize());
	}

	/**
	 * Recomputes the payment preview from the selected spec. FIXED shows the editable amount field
	 * and clears the label. The balance modes take the cleared or current balance. The percentage
	 * modes show the rate field and round percent/100 × balance. For example, at 2% of a cleared
	 * balance of -12345, round(-246.9) gives -247, which becomes 247 after the negation below.
	 */
	private void updatePaymentAmountLabel() {
		DebtPaymentSpecWrapper wrapper = paymentCalcMethod.getItemAt(paymentCalcMethod.getSelectedIndex());
		boolean enableRateField = false;
		boolean enableAmountField = false;
		
		Account originalAccount = (Account)account.getOriginalItem();
		long paymentAmount = 0;
		
		boolean showPayment = true;
		
		CurrencyType curr = getCurrencySetting();
		switch (wrapper.spec) {
		case FIXED:
			// amount is user editable
			enableAmountField = true;
			paymentAmount = paymentAmountField.parseValue();
			showPayment = false;
			break;
		case CLEARED_BALANCE:
			paymentAmount = originalAccount.getClearedBalance();
			break;
		case CURRENT_BALANCE: 
			paymentAmount = originalAccount.getCurrentBalance();
			break;
		case PERCENTAGE_OF_CLEARED_BALANCE:
			enableRateField = true;
			paymentAmount = Math.round((paymentPercentageField.getValue() / 100.0) * 
									   originalAccount.getClearedBalance());
			break;
		case PERCENTAGE_OF_CURRENT_BALANCE: 
			enableRateField = true;
			paymentAmount = Math.round((paymentPercentageField.getValue() / 100.0) * 
									   originalAccount.getCurrentBalance());
			break;
		}

		// Flips the sign and clamps it at zero, so a positive balance, or a positive amount typed
		// in FIXED mode, yields 0.
		paymentAmount = Math.max(0, (paymentAmount*-1));
		
		paymentAmountField.setVisible(enableAmountField);
		paymentPercentageField.setVisible(enableRateField);
		if(showPayment) {
			paymentAmountLabel.setText(curr.formatSemiFancy(paymentAmount, dec));
		} else {
			paymentAmountLabel.setText("");
		}
		// Re-lays out the panel, because changing the fields' visibility alters what occupies the
		// shared cell.
		paymentPanel.validate();
	}
	
	/**
	 * The expiry date and the rate that follows it are editable only while the expiring-rate box
	 * is checked. The introductory rate field always stays enabled.
	 */
	private void updateRateExpirationFields() {
		boolean expires = rateExpiresBox.isSelected();
		permanentRateField.setEnabled(expires);
		rateExpirationDate.setEnabled(expires);
	}

	/**
	 * Combo entry for one debt payment spec. toString supplies the localized label. equals and
	 * hashCode depend only on spec, so two wrappers around the same value are interchangeable.
	 */
	private class DebtPaymentSpecWrapper {
		Account.DebtPaymentSpec spec;
		
		DebtPaymentSpecWrapper(Account.DebtPaymentSpec spec) {
			this.spec = spec;
		}
		
		@Override
		public String toString() {
			return mdGUI.getResources().getDebtPaymentSpec(spec);
		}
		
		@Override
		public boolean equals(Object otherObj) {
			return (otherObj instanceof DebtPaymentSpecWrapper && 
					((DebtPaymentSpecWrapper)otherObj).spec.equals(spec));
		}
		
		@Override
		public int hashCode() {
			return spec.hashCode();
		}
	}
	
	/**
	 * Sends focus to the name field, so the user starts typing there rather than on the panel
	 * itself.
	 */
	public void requestFocus() {
		accountNameField.requestFocus();
	}

	/**
	 * The currency is applied first. If that throws, an error message is shown and false is
	 * returned before any other field is written. Expiration month and year parse failures are
	 * only logged and do not stop the save. All three payment values are saved whichever payment
	 * mode is selected. Otherwise the method returns true.
	 */
	public boolean saveEdits() {
		try {
			account.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
		} catch (Exception e) {
			mdGUI.showErrorMessage(mdGUI.getStr("chg_curr_msg1"));
			return false;
		}

		// now set all the changeable fields
		account.setAccountName(accountNameField.getText());
		account.setCardNumber(cardNumberField.getText());
		account.setBankName(accountBankNameField.getText());
		account.setCreationDateInt(startDateField.getDateInt());
		account.setComment(commentsField.getText());
		account.setParameter("account_url", websiteField.getText());

		try {
			account.setCardExpirationMonth(Integer.parseInt(String.valueOf(expirMonthChoice
					.getSelectedItem())));
		} catch(Exception e) {
			System.err.println("Error parsing expiration month: " + e);
		}

		try {
			account.setCardExpirationYear(Integer.parseInt(String.valueOf(expirYearChoice
					.getSelectedItem())));
		} catch(Exception e) {
			System.err.println("Error parsing expiration year: " + e);
		}

		// Reverses the sign flip applied when the form was loaded.
		account.setStartBalance(-startBalanceField.getValue());
		account.setAccountIsInactive(isInactiveCheckbox.isSelected());
		account.setHideOnHomePage(hideIfZeroCheckbox.isSelected());
		account.setParentAccount(parentAccountChoice.getSelectedAccount());
		account.setDefaultCategory(defaultCategoryChoice.getSelectedAccount());
		account.setAPRPercent(rateField.getValue());
		account.setHasExpiringRate(rateExpiresBox.isSelected());
		account.setRateChangeDate(rateExpirationDate.getDateInt());
		account.setPermanentAPR(permanentRateField.getValue());
		account.setCreditLimit(creditLimitField.getValue());
		
		account.setDebtPaymentSpec(((DebtPaymentSpecWrapper)paymentCalcMethod.getSelectedItem()).spec);
		account.setDebtPaymentAmount(paymentAmountField.getValue());
		// Turns the percent back into a fraction, so 2 is stored as 0.02.
		account.setDebtPaymentProportion(paymentPercentageField.getValue() / 100.0);

		checkNumField.saveSettings();
		// Re-sorts the parent's sub-accounts after the parent and name have been set, because
		// either one may have changed the account's place.
		account.getParentAccount().sortAccounts();
		return true;
	}

	/**
	 * Points all three money fields at the newly selected currency, then refreshes the label,
	 * whose formatting also uses that currency.
	 */
	private void updateCurrencySetting() { 
		CurrencyType curr = getCurrencySetting(); 
		startBalanceField.setCurrencyType(curr);
		paymentAmountField.setCurrencyType(curr);
		creditLimitField.setCurrencyType(curr);
		updatePaymentAmountLabel();
	}

	private CurrencyType getCurrencySetting() {
		return (CurrencyType)currencyChoice.getSelectedItem();
	}	
	
	/**
	 * Registered only on currencyChoice, and the source check limits handling to that combo.
	 */
	public void itemStateChanged(ItemEvent evt) { 
		if(evt.getSource() == currencyChoice) {
			updateCurrencySetting();
		}
	}
	
	/**
	 * Forwards the release to both account selectors when the panel is gone.
	 */
	public void goneAway() {
		parentAccountChoice.goneAway();
		defaultCategoryChoice.goneAway();
	}
}
