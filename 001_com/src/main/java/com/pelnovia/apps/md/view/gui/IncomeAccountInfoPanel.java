package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.IncomeAccount;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.util.UiUtil;

import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor for an existing or new income category. Widgets are filled in the constructor, and the
 * account is changed only in saveEdits.
 */
public class IncomeAccountInfoPanel extends AccountInfoPanel
		implements ChangeListener
{
	private IncomeAccount account;

	/** field for editing account name */
	private JTextField accountNameField;

	/** field for editing account comments */
	private JTextArea commentsField;

	/** field for editing VAT percentage if VAT is enabled */
	private JTextField accountVATPercentage;

	/** checkbox for using VAT if VAT is enabled */
	private JCheckBox useVAT;

	/** account choice for parent */
	private AccountSelector parentAccountChoice;

	/** account choice for expense VAT account if VAT is enabled */
	private AccountSelector expenseVATAccountChoice;

	/** model for currency popup */
	private CurrencyModel currencyModel;

	/** currency selector */
	private JComboBox currencyChoice;

	/** the currency table from our root account */
	private CurrencyTable currencyTable;

	private JCheckBox taxRelated;

	private JCheckBox isInactiveCheckbox;

	public IncomeAccountInfoPanel(IncomeAccount accountToEdit,
			PelnoviaGUI mdGUI)
	{
		super(mdGUI, accountToEdit);

		account = accountToEdit;

		RootAccount root = accountToEdit.getRootAccount();
		currencyTable = root.getCurrencyTable();

		setLayout(new GridBagLayout());

		accountNameField = new JTextField(account.getAccountName(), 15);
		commentsField = new JTextArea(3, 20);
		commentsField.setText(account.getComment());
		accountVATPercentage = new JTextField("0", 15);
		accountVATPercentage.setHorizontalAlignment(SwingConstants.RIGHT);

		parentAccountChoice = new AccountSelector(mdGUI, root,
				new AcctFilter()
				{

					public String format(Account acct)
					{
						if (acct instanceof RootAccount)
						{
							return acct.getAccountName(); // top level
						}
						return acct.getFullAccountName();
					}

					public boolean matches(Account acct)
					{
						if (acct == null)
							return false;
						// Rejecting the account's own descendants as parents keeps the parent
						// chain free of cycles.
						if (acct.isDescendantOf(account))
						{
							return false; // can't be our own descendant
						}
						// Only account types 0 and 7000 are offered as parents.
						switch (acct.getAccountType())
						{
							case 0:
							case 7000:
								return true;
							default:
								return false;
						}
					}
				}, root);

		parentAccountChoice.setTypeable(false);

		expenseVATAccountChoice = new AccountSelector(mdGUI, root,
				new AcctFilter()
				{

					public String format(Account acct)
					{
						if (acct instanceof RootAccount)
						{
							return acct.getAccountName(); // top level
						}
						return acct.getFullAccountName();
					}

					public boolean matches(Account acct)
					{

						if (acct == null)
						{
							return false;
						}
						if (acct.isDescendantOf(account))
						{
							return false; // can't be our own descendant
						}
						// Only account types 0, 4600 and 6000 can receive booked VAT.
						switch (acct.getAccountType())
						{
							case 0:
							case 4600:
							case 6000:
								return true;
							default:
								return false;
						}
					}
				}, root);

		expenseVATAccountChoice.setTypeable(false);

		useVAT = new JCheckBox(mdGUI.getStr("use_vat"), false);
		useVAT.addChangeListener(this);

		taxRelated = new JCheckBox(mdGUI.getStr("tax_related"), false);
		taxRelated.setSelected(account.isTaxRelated());

		isInactiveCheckbox = new JCheckBox(mdGUI
				.getStr("category_is_inactive"), account
				.getAccountIsInactive());

		currencyModel = new CurrencyModel(currencyTable, 0);
		currencyChoice = new JComboBox(currencyModel);

		currencyModel.setSelectedItem(account.getCurrencyType());

		// An account with a negative number is treated as not yet stored and skips the transaction
		// lookup. The currency stays editable until transactions exist.
		if (accountToEdit.getAccountNum() >= 0
				&& account.getRootAccount().getTransactionSet()
						.hasTxnsForAccount(account))
		{
			// don't allow changing of the payment currency if there are
			// payments for this account
			currencyChoice.setEnabled(false);
		}
		else
		{
			currencyChoice.setEnabled(true);
		}

		parentAccountChoice.setSelectedAccount(accountToEdit
				.getParentAccount());

		fields.add(new LabeledField(
				UiUtil.getLabelText(mdGUI, "category_name"), accountNameField));
		// The currency combo is shown only when multi-currency is enabled. It still holds the
		// account's current currency, so saveEdits writes back the same value when it is hidden.
		if (mdGUI.getMain().getSourceInformation()
				.getMultiCurrencyEnabled())
		{
			fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,
					"currency_type"), currencyChoice));
		}
		// VAT widgets appear only when the preference is on. A missing "vat_acct" gives id -1,
		// which finds no account, so the checkbox starts cleared.
		if (mdGUI.getPreferences().getBoolSetting("gen.use_vat", false))
		{
			// allow booking of VAT against an account if VAT used
			Account vatAccount = account.getRootAccount().getAccountById(
					account.getIntParameter("vat_acct", -1));
			if (vatAccount != null)
			{
				expenseVATAccountChoice.setSelectedAccount(vatAccount);
				useVAT.setSelected(true);
			}
			else
			{
				expenseVATAccountChoice.selectDefaultAccount();
				useVAT.setSelected(false);
			}
			accountVATPercentage.setText(account.getParameter(
					"vat_pct", "0"));

			fields.add(new LabeledField(null, useVAT));
			fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,
					"vat_acct"), expenseVATAccountChoice));
			fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,
					"vat_pct"), accountVATPercentage));
		}
		fields.add(new LabeledField(UiUtil
				.getLabelText(mdGUI, "parent_cat"), parentAccountChoice));
		fields.add(new LabeledField(null, taxRelated));
		fields.add(new LabeledField(null, isInactiveCheckbox));
		LabeledField comments = new LabeledField(UiUtil.getLabelText(mdGUI,
				"sec_comments"), new JScrollPane(commentsField));
		comments.fillHeight = true;
		fields.add(comments);

		reloadFields();
		setSize(getPreferredSize());
	}

	@Override
	public void requestFocus()
	{
		accountNameField.requestFocus();
	}

	/**
	 * Save changes to the IncomeAccount we are editing
	 */
	@Override
	public boolean saveEdits()
	{
		// The currency is set first, so if it is refused the method returns false before any other
		// field of the account has been changed.
		try
		{
			account
					.setCurrencyType((CurrencyType) currencyChoice
							.getSelectedItem());
		}
		catch (Exception e)
		{
			// the currency change was refused
			mdGUI.showErrorMessage(mdGUI.getResources().getString(
					"chg_curr_msg1"));
			return false;
		}
		account.setAccountName(accountNameField.getText());
		account.setComment(commentsField.getText());
		account.setParentAccount(parentAccountChoice.getSelectedAccount());
		// make sure sort order is correct
		account.getParentAccount().sortAccounts();
		// If VAT is off, either by the preference or the checkbox, both VAT parameters are
		// cleared. Saving while the preference is off therefore erases any VAT settings stored
		// earlier.
		if (mdGUI.getPreferences().getBoolSetting("gen.use_vat", false)
				&& useVAT.isSelected())
		{
			// write the expense account we should book VAT against
			account.setParameter("vat_acct",
					expenseVATAccountChoice.getSelectedAccount().getAccountNum());
			// write the VAT percentage
			account.setParameter("vat_pct",
					accountVATPercentage.getText());
		}
		else
		{
			// flag that this account does not book VAT
			account.setParameter("vat_acct", null);
			account.setParameter("vat_pct", null);
		}
		
		account.setTaxRelated(taxRelated.isSelected());
		account.setAccountIsInactive(isInactiveCheckbox.isSelected());
		return true;
	}

	/**
	 * called when the state of the UseVAT checkbox changes
	 */
	public void stateChanged(ChangeEvent evt)
	{
		// Change events fire on any model change, such as a rollover or a press, not only on
		// toggles. The enabled state just follows the current selection.
		if (evt.getSource() == useVAT)
		{
			// enable or disable the VAT account selector as the user wants
			expenseVATAccountChoice.setEnabled(useVAT.isSelected());
		}
	}

	@Override
	public void goneAway()
	{
		parentAccountChoice.goneAway();
	}
}
