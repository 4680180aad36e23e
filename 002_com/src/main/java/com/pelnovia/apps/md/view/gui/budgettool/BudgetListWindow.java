/*
 * Shows the account book's budgets in a list, with buttons to create, open, duplicate, print and
 * delete them. It keeps the list in step with the budget collection by registering as its
 * listener, and goneAway removes that registration. Button presses go through actionPerformed to
 * one handler per button, and the handlers that need a selection beep when none is chosen. The
 * static editBudget opens a dialog on an editing copy of a budget's items; its print and copy
 * buttons turn that dialog's table into a six-column report through generateBudgetReport.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItemList;
import com.zaltaria.pelnovia.model.BudgetList;
import com.pelnovia.apps.md.view.gui.GenericDialog;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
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

/////////////////////////////////////////////////////////////////////////
//  shows a list of all budgets
//  allows you to edit/copy/delete them
/////////////////////////////////////////////////////////////////////////
public class BudgetListWindow
    extends com.pelnovia.apps.md.view.gui.SecondaryDialog
    implements ActionListener, com.zaltaria.pelnovia.model.BudgetListener {

  private JList budgetList;

  private AccountBook book;
  private BudgetList budgets;
  /**
   * Holds the budgets shown in the list: rebuildBudgetList refills it from budgets, and the
   * budgetRemoved and budgetModified callbacks change it in place.
   */
  private DefaultListModel<Budget> budgetListModel;
  private JButton editButton, copyButton, newButton, delButton, printButton;

  public BudgetListWindow (PelnoviaGUI theGUI, JFrame parent, AccountBook book) {
    super(theGUI, parent, theGUI.getStr("budget_list_win_title"), false);
    this.book = book;
    this.budgets = book.getBudgets();

    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));

    editButton = new JButton(theGUI.getStr("edit..."));
    copyButton = new JButton(theGUI.getStr("make_duplicate") + "...");
    delButton = new JButton(theGUI.getStr("delete") + "...");
    newButton = new JButton(theGUI.getStr("new..."));
    printButton = new JButton(theGUI.getStr("report_print"));

    budgetListModel = new DefaultListModel<Budget>();
    // This runs before budgetList is created, so the null check inside rebuildBudgetList skips
    // restoring a selection on this first fill.
    rebuildBudgetList();
    budgetList = new JList<Budget>(budgetListModel);
    // From here on, changes to the book's budgets call back into this window until goneAway
    // removes the listener.
    budgets.addListener(this);

    p.add(new JScrollPane(budgetList,
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),
        AwtUtil.getConstraints(0, 1, 1f, 1f, 1, 10, true, true));

    // A 110-pixel horizontal strut in column 0 gives the list column a minimum width even when
    // budget names are short.
    p.add(Box.createHorizontalStrut(110), GridC.getc().xy(0, 2));

    // y counts rows for the button column from row 1, so the buttons stack in rows 1 to 5 and the
    // trailing vertical strut lands in row 6.
    int y = 1;
    p.add(Box.createHorizontalStrut(10), AwtUtil.getConstraints(1, y, 0f, 0f, 1, 1, false, false));
    p.add(newButton, AwtUtil.getConstraints(2, y++, 0f, 0f, 1, 1, true, true));
    p.add(editButton, AwtUtil.getConstraints(2, y++, 0f, 0f, 1, 1, true, true));
    p.add(copyButton, AwtUtil.getConstraints(2, y++, 0f, 0f, 1, 1, true, true));
    p.add(printButton, AwtUtil.getConstraints(2, y++, 0f, 0f, 1, 1, true, true));
    p.add(delButton, AwtUtil.getConstraints(2, y++, 0f, 0f, 1, 1, true, true));
    p.add(Box.createVerticalStrut(20), AwtUtil.getConstraints(2, y++, 0f, 1f, 1, 1, true, true));

    getContentPane().add(p);

    // A double click opens the selected budget through showBudget, the same call the Edit button
    // makes.
    budgetList.addMouseListener(new MouseAdapter() {
      public void mouseClicked (MouseEvent e) {
        if (e.getClickCount() == 2) {
          mdGUI.showBudget(getSelectedBudget());
        }
      }

    }
    );

    editButton.addActionListener(this);
    copyButton.addActionListener(this);
    newButton.addActionListener(this);
    delButton.addActionListener(this);
    printButton.addActionListener(this);

    // Any exception from pack is swallowed, so the window is still built and its default size is
    // still taken from getPreferredSize.
    try {
      pack();
    } catch (Exception e) {

    }

    // The default remembered size is the preferred size plus 20 wide and 40 tall; for example, a
    // preferred size of 300x200 becomes a default of 320x240.
    java.awt.Dimension prefsz = getPreferredSize();
    setRememberSizeLocationKeys("gui.budget_list_size",
        "gui.budget_list_location", new Dimension(prefsz.width + 20, prefsz.height + 40));
  }

  /**
   * Detaches this window from the budget list so the list stops sending it budget events.
   */
  public void goneAway () {
    budgets.removeListener(this);
  }

  /**
   * Returns false and saves nothing when the dialog returns choice 2. For any other choice it
   * calls the panel's saveBudget and returns true.
   */
  public static boolean editBudget (final PelnoviaGUI mdGui, final AccountBook book,
      Component parent, Budget budget) {
    // The panel works on an editing copy of the item list, not on the budget's own list.
    BudgetItemList clonedBudget = budget.getItemList().makeEditingCopy();
    // bip is itself a panel
    final BudgetInfoPanel bip = new BudgetInfoPanel(mdGui, book, clonedBudget);
    // printing and copying build a report with the same info as the budget
    // and then print or copy that report
    final Graphics2D graphics = (Graphics2D) parent.getGraphics();
    // print
    final JButton printButton = new JButton(mdGui.getStr("report_print"));
    // The Graphics2D taken from parent is used only to get font metrics when report column widths
    // are measured.
    printButton.addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent event) {
        doPrintBudget(bip, mdGui, graphics);
      }
    });
    // copy
    final JButton copyButton = new JButton(mdGui.getStr("copy_to_clipboard"));
    copyButton.addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent event) {
        doCopyBudgetToClipboard(bip, mdGui, graphics);
      }
    });

    int choice = GenericDialog.showDialog(mdGui.getStr("edit_budget_win_title"), bip,
        3, parent, mdGui.getResources(), new JButton[] { printButton,
            copyButton });

    if (choice == 2)
      return false;

    // Saving happens only after the dialog has closed with a choice other than 2.
    bip.saveBudget();

    return true;
  }

  /**
   * Builds the report from the panel and prints it. Any exception is printed to the console and
   * shown to the user, so it never reaches the button's listener.
   */
  private static void doPrintBudget (final BudgetInfoPanel bip, final PelnoviaGUI mdGUI,
      final Graphics2D graphics) {
    try {
      ReportViewer viewer = generateBudgetReport(bip, mdGUI, graphics);
      GraphReportUtil.printReport(mdGUI, viewer, false, true);
    } catch (Exception e) {
      e.printStackTrace();
      mdGUI.showErrorMessage(e);
    }
  }

  /**
   * Same error handling as doPrintBudget, but the finished report is copied to the clipboard
   * instead of printed.
   */
  private static void doCopyBudgetToClipboard (final BudgetInfoPanel bip,
      final PelnoviaGUI mdGUI, final Graphics2D graphics) {
    try {
      ReportViewer viewer = generateBudgetReport(bip, mdGUI, graphics);
      GraphReportUtil.copyReport(mdGUI, viewer);
    } catch (Exception e) {
      e.printStackTrace();
      mdGUI.showErrorMessage(e);
    }
  }

  /**
   * Copies each row of the panel's budget table into a report. Table columns 0 to 5 are read in
   * order: column 2 must hold an Account, and the others must hold Strings. A cast failure becomes
   * an exception that the calling print or copy method reports.
   */
  private static ReportViewer generateBudgetReport (final BudgetInfoPanel bip,
      final PelnoviaGUI mdGUI, Graphics2D graphics) {
    // When this preference is unset, the full account path is shown.
    boolean fullName = mdGUI.getPreferences().getBoolSetting("show_full_account_path", true);
    // get the budget table
    JTable table = bip.getBudgetTable();
    Budget budget = bip.getBudget();

    Report rpt = new Report(
        new String[] { mdGUI.getStr("amount"), "    ", mdGUI.getStr("category"),
            mdGUI.getStr("bdgti_interval"), mdGUI.getStr("graph_begindate"),
            mdGUI.getStr("graph_enddate") });

    rpt.setTitle(budget.getName());

    FontMetrics fm = graphics.getFontMetrics();
    // Each column's width starts as the width of its header text and grows to the widest cell in
    // that column.
    int[] widths = new int[6];
    for (int column = 0; column < 6; column++) {
      widths[column] = measureStringWidth(rpt.getColumnName(column), graphics, fm);
    }

    for (int row = 0; row < table.getRowCount(); row++) {
      String[] cellText = {
          (String) table.getValueAt(row, 0),
          (String) table.getValueAt(row, 1),
          fullName ? ((Account) table.getValueAt(row, 2)).getFullAccountName()
              : ((Account) table.getValueAt(row, 2)).getAccountName(),
          (String) table.getValueAt(row, 3), (String) table.getValueAt(row, 4),
          (String) table.getValueAt(row, 5) };

      for (int column = 0; column < 6; column++) {
        widths[column] = Math.max(widths[column], measureStringWidth(cellText[column], graphics, fm));
      }

      RecordRow rowDef = new RecordRow(cellText,
          new byte[] { 2, 4, 1, 4, 4, 4 }, new byte[] { 1, 5, 1, 1, 1, 1 },
          null, null);
      rpt.addRow(rowDef);
    }

    // The measured pixel widths become the column weights, so columns share space in proportion to
    // their longest text. For example, widths of 60 and 120 give the second column twice the
    // weight of the first.
    for (int column = 0; column < 6; column++) {
      rpt.setColumnWeight(column, widths[column]);
    }

    ReportViewer viewer = new ReportViewer(mdGUI);
    viewer.setReport(rpt, null, null);
    return viewer;
  }

  /**
   * Truncates the fractional bounds width toward zero; for example, 41.7 becomes 41.
   */
  private static int measureStringWidth (String text, Graphics2D graphics, FontMetrics fm) {
    return (int) fm.getStringBounds(text, graphics).getWidth();
  }

  /**
   * Uses a panel over the selected budget's own item list, not an editing copy, and passes this
   * window's graphics for measuring text.
   */
  private void printButtonPressed () {
    Budget budget = getSelectedBudget();

    if (budget == null) {
      getToolkit().beep();
      return;
    }
    BudgetInfoPanel bip = new BudgetInfoPanel(mdGUI, book, budget.getItemList());
    doPrintBudget(bip, mdGUI, (Graphics2D) getGraphics());
  }

  /**
   * Duplicates the selected budget under the localized copy prefix, a space, and the original
   * name. The copy is added only if editBudget returns true.
   */
  private void copyButtonPressed () {
    Budget budget = getSelectedBudget();

    if (budget == null) {
      getToolkit().beep();
      return;
    }

    Budget clonedBudget = budget.duplicateAsNew(
        mdGUI.getStr("copy_of") + " " + budget.getName());
    if (!editBudget(mdGUI, book, this, clonedBudget))
      return;

    budgets.addBudget(clonedBudget);
    // setSelectedValue selects only a value the model already holds, so this works only once a
    // budgetAdded callback has rebuilt the list to include the copy.
    budgetList.setSelectedValue(clonedBudget, true);

  }

  private void editButtonPressed () {
    Budget budget = getSelectedBudget();

    if (budget == null) {
      getToolkit().beep();
      return;
    }

    mdGUI.showBudget(budget);
  }

  /**
   * The Budget is created up front but added only when the dialog returns a non-null name; a null
   * name leaves the budget list unchanged.
   */
  private void newButtonPressed () {
    Budget newBudget = new Budget(book);
    NewBudgetPanel dialog = new NewBudgetPanel(mdGUI, null, budgets,
                                                NewBudgetPanel.PeriodSelection.ENABLE);
    dialog.showNewBudgetDialog(AwtUtil.getFrame(this.getParent()));
    String newBudgetName = dialog.getBudgetName();
    if (newBudgetName != null) {

      newBudget.setName(newBudgetName);
      newBudget.setPeriodType(dialog.getPeriodType());
      budgets.addBudget(newBudget);
      budgetList.setSelectedValue(newBudget, true);
    }
  }

  /**
   * Returns null when nothing is selected; the cast is needed because budgetList is a raw JList.
   */
  public Budget getSelectedBudget () {
    return (Budget) budgetList.getSelectedValue();
  }

  /**
   * After the user confirms, the budget is removed from the collection, and the list entry then
   * goes away through the budgetRemoved callback.
   */
  private void delButtonPressed () {
    Budget budget = getSelectedBudget();

    if (budget == null) {
      getToolkit().beep();
      return;
    }

    if (!mdGUI.askQuestion(mdGUI.getStr("delete_budget_q")))
      return;

    budgets.removeBudget(budget);
  }

  @Override
  public void actionPerformed (ActionEvent evt) {
    // Buttons are told apart by object identity against the stored button fields.
    Object src = evt.getSource();

    if (src == editButton) {
      editButtonPressed();
    } else if (src == copyButton) {
      copyButtonPressed();
    } else if (src == newButton) {
      newButtonPressed();
    } else if (src == delButton) {
      delButtonPressed();
    } else if (src == printButton) {
      printButtonPressed();
    }
  }


  /**
   *  generates a new copy of the list of budgets
   */
  private void rebuildBudgetList () {
    // remember which budget we had selected
    Object selVal = (budgetList == null) ? null : budgetList.getSelectedValue();

    // clear out the old list
    budgetListModel.removeAllElements();

    // build new list of budgets
    for (Budget b : budgets.getAllBudgets()) {
      // Null entries from getAllBudgets are skipped, so the list model never holds null.
      if (b == null) continue;
      budgetListModel.addElement(b);
    }

    // The previous selection is restored only if that budget is still present after the rebuild,
    // compared with equals through contains.
    if ((selVal != null) && (budgetList != null) &&
        budgetListModel.contains(selVal))
      budgetList.setSelectedValue(selVal, true);
  }


  ///////////////////////////////////////////////////////////////////////
  // BudgetListener functions
  ///////////////////////////////////////////////////////////////////////

  @Override
  public void budgetListModified (BudgetList budgetList) {
    // Any change to the whole collection is handled with a full rebuild.
    rebuildBudgetList();
  }

  @Override
  public void budgetAdded (Budget budget) {
    rebuildBudgetList();
  }

  @Override
  public void budgetRemoved (Budget budget) {
    // Removes the entry in place and then selects index idx+1 of the shortened list, if it exists.
    // For example, removing index 1 of 4 leaves 3 entries and selects index 2; removing either of
    // the last two entries selects nothing new.
    int idx = budgetListModel.indexOf(budget);
    if (idx >= 0) {
      if (budgetListModel.remove(idx) != null) {
        if (idx + 1 < budgetListModel.getSize())
          budgetList.setSelectedIndex(idx+1);
      }
    }
  }

  @Override
  public void budgetModified (Budget budget) {
    int idx = budgetListModel.indexOf(budget);
    if (idx >= 0) {
      // Setting the same object at the same index makes DefaultListModel fire contentsChanged, so
      // the JList repaints the changed budget.
      budgetListModel.set(idx, budget);
    }
  }
}
