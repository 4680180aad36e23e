/*
 * Shows a dialog where the user picks one account and edits that account's rows, which are held in
 * VATTxnTableModel and shown in a table. Each change of the account picker goes through
 * selectionUpdated into the model's setAccount. The constructor makes that call once at the end,
 * so the table is filled as soon as the window opens. Rate and category cells get single-click
 * editors built from a rate field and a compact account chooser. Pressing the OK panel calls
 * goAway, and goneAway then releases the model and both choosers.
 */
package com.pelnovia.apps.md.view.gui.vat;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.view.gui.AccountChoice;
import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JRateField;
import com.pelnovia.awt.JTextPanel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class VATTxnsWindow extends SecondaryDialog implements OKButtonListener {
	private JTable mainTable;
	private VATTxnTableModel tableModel;
	private JRateField rateField;
	private AccountChoice vatCatChoice;
	private AccountChoice acctChoice;

	public VATTxnsWindow(PelnoviaGUI mdGUI, Frame parent, AccountBook book) {
		super(mdGUI, parent, mdGUI.getStr("vat_txns_editor"), false);
		tableModel = new VATTxnTableModel(mdGUI, book);
		JPanel panel = new JPanel(new GridBagLayout());
		acctChoice = new AccountChoice(book, mdGUI);
		// Starts from every account type and then hides expense, income, security, liability and
		// root accounts, so only the remaining types can be picked before a default is selected.
		acctChoice.showAllAccountTypes();
		acctChoice.setShowExpenseAccounts(false);
		acctChoice.setShowIncomeAccounts(false);
		acctChoice.setShowSecurityAccounts(false);
		acctChoice.setShowLiabilityAccounts(false);
		acctChoice.setShowRootAccounts(false);
		acctChoice.selectDefaultAccount();
		// Serves only as the cell editor for the column at model index 7, listing expense and
		// liability accounts.
		vatCatChoice = new AccountChoice(book, mdGUI);
		vatCatChoice.setShowExpenseAccounts(true);
		vatCatChoice.setShowLiabilityAccounts(true);
		vatCatChoice.setCompactMode(true);

		rateField = new JRateField(12, prefs.getDecimalChar());
		rateField.setDefaultValue(0.0d);
		rateField.setAllowBlank(true);

		mainTable = new JTable(tableModel);
		mainTable.setShowHorizontalLines(true);
		mainTable.setRowHeight(AccountTreeCellRenderer.preferredHeight);
		mainTable.setRowSelectionAllowed(true);
		mainTable.setColumnSelectionAllowed(false);
		// 0 is ListSelectionModel.SINGLE_SELECTION, so at most one row is selected at a time.
		mainTable.setSelectionMode(0);

		TableColumnModel columns = mainTable.getColumnModel();
		// A negative index means the model has no such column, and then no custom editor is
		// installed; a click count of 1 starts editing on the first click.
		int rateColumn = tableModel.getColumnIndex(3);
		if (rateColumn >= 0) {
			TableColumn column = columns.getColumn(rateColumn);
			DefaultCellEditor amountEditor = new DefaultCellEditor(rateField);
			amountEditor.setClickCountToStart(1);
			column.setCellEditor(amountEditor);
		}
		int vatAcctColumn = tableModel.getColumnIndex(7);
		if (vatAcctColumn >= 0) {
			TableColumn column = columns.getColumn(vatAcctColumn);
			DefaultCellEditor categoryEditor = new DefaultCellEditor(vatCatChoice);
			categoryEditor.setClickCountToStart(1);
			column.setCellEditor(categoryEditor);
		}

		// Four stacked rows: explanation text, account picker, table and buttons; only the table
		// row has vertical weight 1.0, so it takes all extra height when the window grows.
		panel.add(new JTextPanel(mdGUI.getStr("vat_txns_exp")), AwtUtil.getConstraints(0, 0, 1.0f, 0.0f, 1, 1, true, true));
		panel.add(acctChoice, AwtUtil.getConstraints(0, 1, 1.0f, 0.0f, 1, 1, false, false, 4, 4, 4, 4));
		panel.add(new JScrollPane(mainTable), AwtUtil.getConstraints(0, 2, 1.0f, 1.0f, 1, 1, true, true));
		panel.add(new OKButtonPanel(mdGUI, this, 0), AwtUtil.getConstraints(0, 3, 1.0f, 0.0f, 1, 1, true, false));

		panel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(panel);

		setRememberSizeLocationKeys("gui.vattxns_size", "gui.vattxns_location", new Dimension(600, 550));

		// -1 tells JTable to resize all columns proportionally to fill the table width.
		mainTable.sizeColumnsToFit(-1);

		acctChoice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				selectionUpdated();
			}
		});
		selectionUpdated();
	}

	private void selectionUpdated() {
		tableModel.setAccount(acctChoice.getSelectedAccount());
	}

	// OKButtonListener method
	public void buttonPressed(int buttonNum) {
		// Only button 0 closes the window; any other number is ignored.
		if (buttonNum == 0) {
			goAway();
		}
	}

	@Override
	public void goneAway() {
		// The model and both choosers are released before the superclass cleanup runs.
		tableModel.disconnect();
		acctChoice.goneAway();
		vatCatChoice.goneAway();
		super.goneAway();
	}

}
