/*
 * Shows the account book's budgets in a non-modal list dialog with buttons to create, open,
 * duplicate, print and delete them. The list model is filled from the BudgetList and kept in step
 * by the BudgetListener callbacks, which are registered in the constructor and removed in
 * goneAway. Button clicks go through actionPerformed to one handler per button, and each handler
 * that needs a selected budget beeps and stops when there is none. The static editBudget shows a
 * budget's items in an OK/cancel dialog with extra print and copy buttons. Those buttons, and the
 * list's own print button, build a six-column Report from the BudgetInfoPanel's table in
 * generateBudgetReport and pass its viewer to GraphReportUtil.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItemList;
import com.zaltaria.pelnovia.model.BudgetList;
import com.zaltaria.pelnovia.model.BudgetListener;
import com.pelnovia.apps.md.view.gui.GenericDialog;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.apps.md.view.gui.budget.view.NewBudgetPanel;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.reporttool.RecordRow;
import com.pelnovia.apps.md.view.gui.reporttool.Report;
import com.pelnovia.apps.md.view.gui.reporttool.ReportViewer;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Acts as its own ActionListener for all five buttons and as a listener on the book's BudgetList,
 * so one instance both drives changes and reacts to them.
 */
public class BudgetListWindow extends SecondaryDialog implements ActionListener, BudgetListener {

    private JList budgetList;
    private AccountBook book;
    private BudgetList budgets;
    private DefaultListModel<Budget> budgetListModel;
    private JButton editButton, copyButton, newButton,
                    delButton, printButton;

    public BudgetListWindow(PelnoviaGUI theGUI, JFrame parent, AccountBook book) {
        super(theGUI, parent,
                theGUI.getStr("budget_list_win_title"), false/*modal*/);

        this.book = book;
        budgets = book.getBudgets();

        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        editButton = new JButton(theGUI.getStr("edit..."));
        copyButton = new JButton(theGUI.getStr("make_duplicate")+"...");
        delButton = new JButton(theGUI.getStr("delete")+"...");
        newButton = new JButton(theGUI.getStr("new..."));
        printButton = new JButton(theGUI.getStr("report_print"));

        budgetListModel = new DefaultListModel<Budget>();
        // The model is filled before budgetList exists, which is why rebuildBudgetList has to
        // allow for a null budgetList.
        rebuildBudgetList();
        budgetList = new JList<Budget>(budgetListModel);
        // Registered only after the first fill, so this window's model sees every later change;
        // goneAway must undo this.
        budgets.addListener(this);

        p.add(new JScrollPane(budgetList,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),
                AwtUtil.getConstraints(0, 1, 1f, 1f,
                        1, 10, true, true));
        // strut to make sure list is wide enough
        p.add(Box.createHorizontalStrut(110), GridC.getc().xy(0,2));

        // y runs down the button column starting at row 1, the row of the list, and each y++ moves
        // the next button one row lower.
        int y=1;
        p.add(Box.createHorizontalStrut(10),
                AwtUtil.getConstraints(1, y, 0, 0, 1, 1, false, false));
        p.add(newButton, AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));
        p.add(editButton, AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));
        p.add(copyButton, AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));
        p.add(printButton, AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));
        p.add(delButton, AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, true));
        p.add(Box.createVerticalStrut(20),
                AwtUtil.getConstraints(2, y++, 0, 1f, 1, 1, true, true));
        getContentPane().add(p);

        budgetList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click opens the selected budget the same way the Edit button does.
                if (e.getClickCount() == 2) {
                    BudgetListWindow.this.mdGUI.showBudget(BudgetListWindow.this.getSelectedBudget());
                }
            }
        });

        editButton.addActionListener(this);
        copyButton.addActionListener(this);
        newButton.addActionListener(this);
        delButton.addActionListener(this);
        printButton.addActionListener(this);
        // Any exception from pack is swallowed, so construction goes on and the preferred size is
        // still read.
        try { pack(); } catch (Exception e) { }
        Dimension prefsz = getPreferredSize();
        // The fallback size is the packed size plus 20 by 40 pixels, so a 300x200 pack gives
        // 320x240 unless a remembered size exists under these keys.
        setRememberSizeLocationKeys("gui.budget_list_size", "gui.budget_list_location",
                new Dimension(prefsz.width+20, prefsz.height+40));
    }

    /**
     * Unregisters the window from the BudgetList; without this call the list keeps calling back
     * into this window and rebuilding its model after it is gone.
     */
    public void goneAway() {
        budgets.removeListener(this);
    }

    public static boolean editBudget(PelnoviaGUI mdGui, AccountBook book,
                              Component parent, Budget budget) {
        // The panel edits the list from makeEditingCopy rather than the budget's own item list,
        // and saveBudget is called only after a non-cancel answer.
        BudgetItemList clonedBudget = budget.getItemList().makeEditingCopy();
        final BudgetInfoPanel bip = new BudgetInfoPanel(mdGui, book, clonedBudget);

        // The parent's Graphics is captured once here and is later used only to measure text
        // widths for the report.
        final Graphics2D graphics = (Graphics2D)parent.getGraphics();

        JButton printButton = new JButton(mdGui.getStr("report_print"));
        printButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                doPrintBudget(bip, mdGui, graphics);
            }
        });

        JButton copyButton = new JButton(mdGui.getStr("copy_to_clipboard"));
        copyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                doCopyBudgetToClipboard(bip, mdGui, graphics);
            }
        });

        // ANSWER_CANCEL is treated as the cancel choice: nothing is saved and false tells the
        // caller to discard its work.
        if (GenericDialog.ANSWER_CANCEL == GenericDialog.showDialog(mdGui.getStr("edit_budget_win_title"),
                bip, GenericDialog.QUESTION_OK_CANCEL,
                parent, mdGui.getResources(), new JButton[] { printButton, copyButton })) {
            return false;
        } else {
            bip.saveBudget();
        }
        return true;
    }

    private static void doPrintBudget(BudgetInfoPanel bip, PelnoviaGUI mdGUI, Graphics2D graphics) {
        try {
            ReportViewer viewer = generateBudgetReport(bip, mdGUI, graphics);
            GraphReportUtil.printReport(mdGUI, viewer, false, true);
        } catch (Exception e) {
            e.printStackTrace();
            mdGUI.showErrorMessage(e);
        }
    }

    private static void doCopyBudgetToClipboard(BudgetInfoPanel bip, PelnoviaGUI mdGUI, Graphics2D graphics) {
        try {
            ReportViewer viewer = generateBudgetReport(bip, mdGUI, graphics);
            GraphReportUtil.copyReport(mdGUI, viewer);
        } catch (Exception e) {
            e.printStackTrace();
            mdGUI.showErrorMessage(e);
        }
    }

    /**
     * Reads the panel's table row by row into report rows and sizes each column by its widest
     * text.
     */
    private static ReportViewer generateBudgetReport(BudgetInfoPanel bip, PelnoviaGUI mdGUI, Graphics2D graphics) {
        // The category column shows either the full account path or the short name, following this
        // preference, which defaults to the full path.
        boolean fullName = mdGUI.getPreferences().getBoolSetting("show_full_account_path", true);

        JTable table = bip.getBudgetTable();
        Budget budget = bip.getBudget();

        // The second header is four spaces, so that column has a blank heading that still has a
        // measurable width.
        Report rpt = new Report(new String[] {
                mdGUI.getStr("amount"), "    ",
                mdGUI.getStr("category"), mdGUI.getStr("bdgti_interval"),
                mdGUI.getStr("graph_begindate"),
                mdGUI.getStr("graph_enddate")
        });
        rpt.setTitle(budget.getName());

        FontMetrics fm = graphics.getFontMetrics();
        // Each width starts at its header's pixel width and can only grow as rows are measured.
        int[] widths = new int[6];

        for (int column = 0; column < 6; ++column) {
            widths[column] = measureStringWidth(rpt.getColumnName(column), graphics, fm);
        }

        for (int row = 0; row < table.getRowCount(); ++row) {
            // Table columns 0, 1, 3, 4 and 5 are cast to String and column 2 to Account; any other
            // cell type throws, and the print and copy callers catch that and show it as an error.
            String[] cellText = new String[] {
                    (String)table.getValueAt(row, 0),
                    (String)table.getValueAt(row, 1),
                    fullName ?
                            ((Account)table.getValueAt(row, 2)).getFullAccountName() :
                            ((Account)table.getValueAt(row, 2)).getAccountName(),
                    (String)table.getValueAt(row, 3),
                    (String)table.getValueAt(row, 4),
                    (String)table.getValueAt(row, 5) };

            for (int column = 0; column < 6; ++column) {
                // Keeps the widest text per column, e.g. a 40-pixel header and cells of 90 and 120
                // pixels leave 120.
                widths[column] = Math.max(widths[column], measureStringWidth(cellText[column], graphics, fm));
            }

            RecordRow rowDef = new RecordRow(cellText,
                new byte[] { 2, 4, 1, 4, 4, 4 },
                new byte[] { 1, 5, 1, 1, 1, 1 },
                null, null
            );
            rpt.addRow(rowDef);
        }

        for (int column = 0; column < 6; ++column) {
            // Those pixel widths become the column weights, so a 120-pixel column gets three times
            // the weight of a 40-pixel one.
            rpt.setColumnWeight(column, widths[column]);
        }

        ReportViewer viewer = new ReportViewer(mdGUI);
        viewer.setReport(rpt);

        return viewer;
    }

    private static int measureStringWidth(String text, Graphics2D graphics, FontMetrics fm) {
        // The fractional width from getStringBounds is truncated to whole pixels.
        return (int)fm.getStringBounds(text, graphics).getWidth();
    }

    private void printButtonPressed() {
        Budget budget = getSelectedBudget();
        if (budget == null) {
            getToolkit().beep();
            return;
        }

        // Printing uses the budget's own item list, not an editing copy, because nothing is saved
        // back on this path.
        BudgetInfoPanel bip = new BudgetInfoPanel(mdGUI, this.book, budget.getItemList());
        doPrintBudget(bip, mdGUI, (Graphics2D)this.getGraphics());
    }

    private void copyButtonPressed() {
        Budget budget = getSelectedBudget();
        if (budget == null) {
            getToolkit().beep();
            return;
        }
        // The duplicate is named by the localized "copy of" text, a space and the old name.
        Budget clonedBudget = budget
                .duplicateAsNew(mdGUI.getStr("copy_of")+" "+budget.getName());
        // A cancelled edit drops the duplicate, so it never reaches the BudgetList.
        if (!editBudget(mdGUI, book, this, clonedBudget)) return;

        budgets.addBudget(clonedBudget);
        budgetList.setSelectedValue(clonedBudget, true); // will fire event, repaint.
    }

    private void editButtonPressed() {
        Budget budget = getSelectedBudget();
        if (budget == null) {
            getToolkit().beep();
            return;
        }
        mdGUI.showBudget(budget);
    }

    private void newButtonPressed() {
        // The budget is created before the dialog is shown and is simply dropped if the dialog
        // returns no name.
        Budget newBudget = new Budget(book);
        NewBudgetPanel dialog = new NewBudgetPanel(mdGUI,
                null, budgets, NewBudgetPanel.PeriodSelection.ENABLE);
        dialog.showNewBudgetDialog( AwtUtil.getFrame(getParent()));
        String newBudgetName = dialog.getBudgetName();
        if (newBudgetName != null) {
            newBudget.setName(newBudgetName);
            newBudget.setPeriodType(dialog.getPeriodType());
            budgets.addBudget(newBudget);
            budgetList.setSelectedValue(newBudget, true); // will fire event, repaint.
        }
    }

    /**
     * Returns null when nothing is selected, which every caller except the double-click handler
     * checks.
     */
    public Budget getSelectedBudget() {
        return (Budget)this.budgetList.getSelectedValue();
    }

    private void delButtonPressed() {
        Budget budget = getSelectedBudget();
        if (budget == null) {
            getToolkit().beep();
            return;
        }
        // The handler never touches the list model itself; the visible list changes through the
        // budgetRemoved callback.
        if (!mdGUI.askQuestion(mdGUI.getStr("delete_budget_q"))) return;
        budgets.removeBudget(budget);
    }

    public void actionPerformed(ActionEvent evt) {
        // The source is matched by identity against the five button fields, so an event from any
        // other source is ignored.
        Object src = evt.getSource();
        if (src == editButton) editButtonPressed();
        else if (src == copyButton) copyButtonPressed();
        else if (src == newButton) newButtonPressed();
        else if (src == delButton) delButtonPressed();
        else if (src == printButton) printButtonPressed();
    }

    private void rebuildBudgetList() {
        // The selection is saved before clearing because removeAllElements drops it, and it is
        // restored only if that budget is still in the list afterwards.
        Object selVal = (budgetList == null) ? null : budgetList.getSelectedValue();
        budgetListModel.removeAllElements();
        for (Budget b : budgets.getAllBudgets()) {
            // Null entries from getAllBudgets are skipped so the list never shows an empty row.
            if (b == null) continue;
            budgetListModel.addElement(b);
        }
        if (selVal != null && budgetList != null && budgetListModel.contains(selVal)) {
            budgetList.setSelectedValue(selVal, true);
        }
    }

    /**
     * Bulk changes and additions rebuild the whole model, while removals and single edits below
     * patch it in place.
     */
    public void budgetListModified(BudgetList budgetList) {
        rebuildBudgetList();
    }

    public void budgetAdded(Budget budget) {
        rebuildBudgetList();
    }

    /**
     * Only a budget that is in the model is removed. Afterwards index idx+1 of the shorter list is
     * selected only if it exists: removing index 2 of 5 selects index 3, while removing index 3 or
     * 4 of 5 selects nothing here.
     */
    public void budgetRemoved(Budget budget) {
        int idx = this.budgetListModel.indexOf(budget);
        if (idx >= 0) {
            Object o = budgetListModel.remove(idx);
            if (o != null) {
                if (idx+1 < budgetListModel.getSize()) budgetList.setSelectedIndex(idx+1);
            }
        }
    }

    public void budgetModified(Budget budget) {
        int idx = budgetListModel.indexOf(budget);
        if (idx >= 0) {
            // Setting the same object back at its index makes DefaultListModel fire a
            // contents-changed event, so the JList repaints that row with the budget's current
            // name.
            budgetListModel.set(idx, budget);
        }

    }
}
