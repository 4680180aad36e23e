/*
 * Builds a dialog where the user picks a container account and edits the VAT rate and VAT account
 * of its split transactions in a table backed by VATTxnTableModel. The account chooser drives the
 * model through selectionUpdated, once during construction and again on every selection change.
 * The rate and VAT account columns get single-click editors, and closing the dialog disconnects
 * the model and both choosers.
 */
package com.pelnovia.apps.md.view.gui.vat;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.view.gui.AccountChoice;
import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer;
import com.pelnovia.apps.md.view.gui.MDHeaderRenderer;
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
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/** 
 * this class displays a window allowing for direct editing of transactions that have a VAT/GST
 * split in them.
 */
public class VATTxnsWindow extends SecondaryDialog implements OKButtonListener {
  private JTable           mainTable;
  private VATTxnTableModel tableModel;
  private JRateField       rateField;
  private AccountChoice vatCatChoice, acctChoice;

  public VATTxnsWindow(PelnoviaGUI mdGUI, Frame parent, AccountBook book) {
    super(mdGUI, parent, mdGUI.getStr("vat_txns_editor"), false);

    tableModel = new VATTxnTableModel(mdGUI, book);

    JPanel p = new JPanel(new GridBagLayout());
    
    acctChoice = new AccountChoice(book, mdGUI);
    // All types are shown, then expense, income, security, liability and root accounts are hidden,
    // leaving the other types as choices.
    acctChoice.showAllAccountTypes();
    acctChoice.setShowExpenseAccounts(false);
    acctChoice.setShowIncomeAccounts(false);
    acctChoice.setShowSecurityAccounts(false);
    acctChoice.setShowLiabilityAccounts(false);
    acctChoice.setShowRootAccounts(false);
    acctChoice.selectDefaultAccount();

    vatCatChoice = new AccountChoice(book, mdGUI);
    // Choices offered when editing the VAT account cell.
    vatCatChoice.setShowExpenseAccounts(true);
    vatCatChoice.setShowLiabilityAccounts(true);
    vatCatChoice.setCompactMode(true);

    rateField     = new JRateField(12, prefs.getDecimalChar());
    rateField.setDefaultValue(0.0);
    // Blank entry is allowed; in the model, blank rate text removes the VAT split.
    rateField.setAllowBlank(true);

    mainTable     = new JTable(tableModel);
    mainTable.setShowHorizontalLines(true);
    mainTable.setRowHeight(AccountTreeCellRenderer.preferredHeight);
    mainTable.setRowSelectionAllowed(true);
    mainTable.setColumnSelectionAllowed(false);
    mainTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    mainTable.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));

    TableColumnModel columns = mainTable.getColumnModel();

    // add the rate editor for the VAT rate column
    int rateColumn = tableModel.getColumnIndex(VATTxnTableModel.VATRATE_COLUMN);
    // Skipped when the model does not show the column, as getColumnIndex then returns -1.
    if(rateColumn >= 0) {
      TableColumn column = columns.getColumn(rateColumn);
      DefaultCellEditor amountEditor = new DefaultCellEditor(rateField);
      // One click starts editing instead of the default double click.
      amountEditor.setClickCountToStart(1);
      column.setCellEditor(amountEditor);
    }

    // add the account editor for the VAT account column
    int vatAcctColumn = tableModel.getColumnIndex(VATTxnTableModel.TAX_CATEGORY_COLUMN);
    if(vatAcctColumn >= 0) {
      TableColumn column = columns.getColumn(vatAcctColumn);
      DefaultCellEditor categoryEditor = new DefaultCellEditor(vatCatChoice);
      categoryEditor.setClickCountToStart(1);
      column.setCellEditor(categoryEditor);
    }

    p.add(new JTextPanel(mdGUI.getStr("vat_txns_exp")),
          AwtUtil.getConstraints(0, 0, 1, 0, 1, 1, true, true));
    p.add(acctChoice, 
          AwtUtil.getConstraints(0, 1, 1, 0, 1, 1, false, false, 4, 4, 4, 4));
    p.add(new JScrollPane(mainTable),
          AwtUtil.getConstraints(0, 2, 1, 1, 1, 1, true, true));
    // button 0 is the OK button
    p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK), 
          AwtUtil.getConstraints(0, 3, 1, 0, 1, 1, true, false));
    p.setBorder(new EmptyBorder(10, 10, 10, 10));

    getContentPane().add(p);

    // Size and location are remembered under these keys, with 600 by 550 as the starting size.
    setRememberSizeLocationKeys("gui.vattxns_size",
                                "gui.vattxns_location",
                                new Dimension(600, 550));

    mainTable.sizeColumnsToFit(-1);

    acctChoice.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        selectionUpdated();
      }
    });
    // Called once so the table fills for the default account selected above.
    selectionUpdated();
  }
  
  private void selectionUpdated() {
    tableModel.setAccount(acctChoice.getSelectedAccount() );
  }
  
  public void buttonPressed(int buttonNum) {
    // Only the OK answer closes the dialog.
    if(buttonNum == OKButtonPanel.ANSWER_OK)
      goAway();
  }

  public void goneAway() {
    // Listeners are released before the dialog's own teardown runs.
    tableModel.disconnect();
    acctChoice.goneAway();
    vatCatChoice.goneAway();
    super.goneAway();
  }
}
