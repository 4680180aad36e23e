/*
 * Shows a modal dialog that lists every active credit card account in an editable table of
 * statement day, payment day, payment account and an enabled flag. show() loads the payment
 * account choices from the active bank accounts, then builds one row per card from its stored
 * reminder info, then opens the dialog. Each cell edit reaches onTableRowUpdated through the table
 * model's listener, which builds a new CreditCardReminderInfo from the whole row and hands it to
 * accountHelper.updateCreditCardReminder, so changes are saved per edit, not on close.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.ccreminder;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.UiComponentUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;

public class CreditCardRemindersDialog {

	private final JDialog dialog;

	/**
	 * Built in a field initializer, so the inner listener exists before the constructor body runs
	 * and createTableScrollPane can use the model.
	 */
	private final CreditCardsTableModel tableModel = new CreditCardsTableModel(new TableRowListener());

	private final AccountHelper accountHelper;

	/**
	 * @param owner JFrame
	 * @param accountHelper AccountHelper
	 */
	public CreditCardRemindersDialog(JFrame owner, AccountHelper accountHelper) {

		NullArgumentException.throwIfNull(owner, "owner");
		NullArgumentException.throwIfNull(accountHelper, "accountHelper");

		this.accountHelper = accountHelper;

		dialog = new JDialog(owner, true);
		dialog.setTitle("Credit Card Reminders");
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.setResizable(true);
		dialog.setPreferredSize(new Dimension(800, 400));
		dialog.setLocationRelativeTo(null);

		dialog.add(createCentrePanel(), BorderLayout.CENTER);
		// Only binds the Close action; it adds no component to the dialog.
		createButtonPanel();

		dialog.pack();

	}

	private JComponent createCentrePanel() {

		final JScrollPane scrollPane = createTableScrollPane();

		final JPanel panel = new JPanel(new BorderLayout());
		panel.add(scrollPane, BorderLayout.CENTER);
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		return panel;

	}

	private void createButtonPanel() {

		final Action closeAction = new AbstractAction("Close") {

			private static final long serialVersionUID = -2105700358399101940L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// Disposing matches DISPOSE_ON_CLOSE, so this action and the window's close button
				// both end the blocking setVisible call in show.
				dialog.dispose();
			}

		};

		UiComponentUtils.bindCloseActionToEscForPane(closeAction, dialog.getLayeredPane());

	}

	private JScrollPane createTableScrollPane() {

		final JTable table = new JTable(tableModel);
		table.setFillsViewportHeight(true);
		// Must come after the JTable is built, because configure looks up the table's columns by
		// index and those columns are created from this model.
		tableModel.configure(table);

		return new JScrollPane(table);

	}

	public void show() {
		// Payment accounts load first so the combo editor has choices. setVisible comes last
		// because a modal dialog blocks here until it is disposed.
		refreshAvailablePaymentAccounts();
		populateTable();
		dialog.setVisible(true);
	}

	private void refreshAvailablePaymentAccounts() {

		final List<Account> bankAccounts = accountHelper.getActiveBankAccounts();
		tableModel.refreshPaymentAccounts(bankAccounts);

	}

	private void populateTable() {

		final List<Account> creditCardAccounts = accountHelper.getActiveCreditCardAccounts();

		final List<CreditCardsTableRow> tableRows = new ArrayList<CreditCardsTableRow>(creditCardAccounts.size());

		for (Account creditCardAccount : creditCardAccounts) {
			CreditCardsTableRow tableRow = createTableRow(creditCardAccount);
			tableRows.add(tableRow);
		}

		tableModel.setRows(tableRows);

	}

	private CreditCardsTableRow createTableRow(Account creditCardAccount) {

		// The result may be null for a card with no saved reminder. The helpers below then give a
		// null account, days of 0 and disabled.
		CreditCardReminderInfo creditCardReminderInfo = accountHelper.getCreditCardReminderInfo(creditCardAccount);

		Account paymentAccount = getPaymentAccount(creditCardReminderInfo);
		int statementDay = getStatementDay(creditCardReminderInfo);
		int paymentDay = getPaymentDay(creditCardReminderInfo);
		boolean enabled = getReminderEnabled(creditCardReminderInfo);

		return new CreditCardsTableRow(creditCardAccount, paymentAccount, statementDay, paymentDay, enabled);

	}

	/**
	 * A null return shows as "?" in the Payment Account column.
	 */
	private Account getPaymentAccount(CreditCardReminderInfo creditCardReminderInfo) {

		if (creditCardReminderInfo == null) {
			return null;
		}

		final String paymentAccountId = creditCardReminderInfo.getPaymentAccountUUID();
		return accountHelper.getAccountByUUID(paymentAccountId);

	}

	private int getStatementDay(CreditCardReminderInfo creditCardReminderInfo) {
		if (creditCardReminderInfo == null) {
			return 0;
		}
		return creditCardReminderInfo.getStatementDay();
	}

	private int getPaymentDay(CreditCardReminderInfo creditCardReminderInfo) {
		if (creditCardReminderInfo == null) {
			return 0;
		}
		return creditCardReminderInfo.getPaymentDay();
	}

	private boolean getReminderEnabled(CreditCardReminderInfo creditCardReminderInfo) {
		// A card with no saved info shows as disabled, even though a new CreditCardReminderInfo
		// defaults to enabled.
		return creditCardReminderInfo != null && creditCardReminderInfo.isEnabled();
	}

	/**
	 * Called after every single-cell edit. It saves the whole row, replacing any earlier info for
	 * that card.
	 */
	private void onTableRowUpdated(CreditCardsTableRow creditCardsTableRow) {

		Account creditCardAccount = creditCardsTableRow.getCreditCardAccount();
		CreditCardReminderInfo creditCardReminderInfo = buildCreditCardReminderInfo(creditCardsTableRow);

		accountHelper.updateCreditCardReminder(creditCardAccount, creditCardReminderInfo);

	}

	private CreditCardReminderInfo buildCreditCardReminderInfo(CreditCardsTableRow creditCardsTableRow) {

		final CreditCardReminderInfo reminderInfo = new CreditCardReminderInfo();

		reminderInfo.setStatementDay(creditCardsTableRow.getStatementDay());
		reminderInfo.setPaymentDay(creditCardsTableRow.getPaymentDay());
		// Null when the row has no payment account, which makes the saved info report isNotUsable.
		reminderInfo.setPaymentAccountUUID(creditCardsTableRow.getPaymentAccountId());
		reminderInfo.setEnabled(creditCardsTableRow.isEnabled());

		return reminderInfo;

	}

	/**
	 * Adapts the table model's Listener to the dialog without exposing onTableRowUpdated.
	 */
	private class TableRowListener implements CreditCardsTableModel.Listener {

		@Override
		public void onRowUpdated(CreditCardsTableRow row) {
			CreditCardRemindersDialog.this.onTableRowUpdated(row);
		}

	}

}
