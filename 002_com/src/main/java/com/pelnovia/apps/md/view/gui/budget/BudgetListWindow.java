/*
 * Shows the budgets of the root account's BudgetList in a non-modal dialog and lets the user
 * create, duplicate, print or delete them. The dialog registers itself as a BudgetListener, so
 * changes to the list arrive through the budget callbacks, which rebuild or patch the Swing list
 * model; goneAway must undo that registration. The static editBudget edits a clone inside a
 * generic OK/Cancel dialog and copies the result onto the real budget only when the user confirms.
 * Printing and clipboard copying both build a six-column Report from a BudgetInfoPanel's table and
 * measure text with the given Graphics2D.
 */
package com.pelnovia.apps.md.view.gui.budget;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.Budget;
import com.pelnovia.apps.md.model.BudgetList;
import com.pelnovia.apps.md.model.BudgetListener;
import com.pelnovia.apps.md.model.RootAccount;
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
import javax.swing.ScrollPaneConstants;

public class BudgetListWindow
  extends SecondaryDialog
  implements ActionListener, BudgetListener
{
  /**
   * Shows budgetListModel; the model, not the JList, is what the listener callbacks change.
   */
  private JList budgetList;
  private RootAccount root;
  private BudgetList budgets;
  private DefaultListModel budgetListModel;
  private JButton doneButton;
  private JButton copyButton;
  private JButton newButton;
  private JButton delButton;
  private JButton printButton;

  /**
   * Creates and displays a budget list dialog.
   */
  public BudgetListWindow (PelnoviaGUI mdGUI, JFrame parent,
                           RootAccount root)
  {
    super (mdGUI, parent, mdGUI.getStr("budget_list_win_title"), false);

    this.root = root;
    // The same BudgetList object is sorted here, listened to below and changed by the new, copy
    // and delete handlers.
    budgets = root.getBudgetList();
    // Sorting happens before the first rebuild so the list opens in the list's sorted order.
    budgets.sortBudgets();

    JPanel p = new JPanel (new GridBagLayout());
    p.setBorder (BorderFactory.createEmptyBorder(8, 10, 8, 10));

    copyButton  = new JButton (mdGUI.getStr("make_duplicate") + "...");
    delButton   = new JButton (mdGUI.getStr("delete") + "...");
    newButton   = new JButton (mdGUI.getStr("new..."));
    doneButton  = new JButton (mdGUI.getStr("done"));
    printButton = new JButton (mdGUI.getStr("report_print"));

    budgetListModel = new DefaultListModel();

    // This runs before budgetList exists, so rebuildBudgetList sees a null JList and skips saving
    // and restoring the selection.
    rebuildBudgetList();

    budgetList = new JList (budgetListModel);
    // Registered after the model is filled; goneAway removes it so the BudgetList stops calling
    // this dialog once it is closed.
    budgets.addListener (this);

    // The list sits in column 0 and the buttons in column 2, with a spacer strut in column 1
    // between them.
    p.add (new JScrollPane(budgetList,
                           ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                           ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),
           AwtUtil.getConstraints (0, 1, 1, 1, 1, 10, true, true));

    // A 110-pixel strut under the list sets a minimum width for the list column.
    p.add (Box.createHorizontalStrut(110), GridC.getc().xy(0, 2));

    // Buttons start at row 1, the list's row, then stack downward; the vertical strut sits between
    // Delete and Done, which ends up in row 6.
    int y=1;
    p.add (Box.createHorizontalStrut(10),
           AwtUtil.getConstraints (1, y,  0, 0, 1, 1, false, false));

    p.add (newButton, AwtUtil.getConstraints (2, y++,  0, 0, 1, 1, true, true));
    p.add (copyButton, AwtUtil.getConstraints (2, y++, 0, 0, 1, 1, true, true));
    p.add (printButton, AwtUtil.getConstraints (2, y++, 0, 0, 1, 1, true, true));
    p.add (delButton, AwtUtil.getConstraints (2, y++,  0, 0, 1, 1, true, true));
    p.add (Box.createVerticalStrut(20), AwtUtil.getConstraints (2, y++,  0, 1, 1, 1, true, true));
    p.add (doneButton, AwtUtil.getConstraints (2, y, 0, 0, 1, 1, true, true));

    getContentPane().add (p);

    budgetList.addMouseListener (new MouseAdapter()
    {
      public void mouseClicked (MouseEvent e)
      {
        if (e.getClickCount() == 2)
          ;
      }
    });

    doneButton.addActionListener (this);
    copyButton.addActionListener (this);
    newButton.addActionListener (this);
    delButton.addActionListener (this);
    printButton.addActionListener (this);

    try { pack(); } catch (Exception e) {}

    // Read after pack so the default size reflects the laid-out content.
    Dimension prefsz = getPreferredSize();

    // The default remembered size is the preferred size grown by 20 by 40 pixels, so a 300x200
    // layout gives 320x240.
    setRememberSizeLocationKeys ("gui.budget_list_size", "gui.budget_list_location",
                                 new Dimension(prefsz.width + 20, prefsz.height + 40));
  }

  /**
   * Stop all listeners and tidy up some things.
   */
  public void goneAway()
  {
    budgets.removeListener (this);
  }

  /**
   * Edits the budget in a window modal to the given parent.
   * @return <code>false</code> if the changes were NOT committed
   */
  public static boolean editBudget (final PelnoviaGUI mdGui, RootAccount rootAccount,
    Component parent, Budget budget)
  {
    // Edits go to a clone so that Cancel leaves the passed-in budget unchanged.
    Budget clonedBudget = budget.cloneBudget();
    final BudgetInfoPanel bip = new BudgetInfoPanel (mdGui, rootAccount, clonedBudget);
    // The parent's Graphics2D is captured now because the print and copy actions later use it for
    // font metrics when sizing report columns.
    final Graphics2D graphics = (Graphics2D) parent.getGraphics();

    JButton printButton = new JButton (mdGui.getStr("report_print"));
    printButton.addActionListener (new ActionListener() {
      public void actionPerformed (ActionEvent event) {
        doPrintBudget(bip, mdGui, graphics);
      }
    });
    JButton copyButton = new JButton (mdGui.getStr("copy_to_clipboard"));
    copyButton.addActionListener (new ActionListener() {
      public void actionPerformed (ActionEvent event) {
        doCopyBudgetToClipboard(bip, mdGui, graphics);
      }
    });
    // 3 = OK and Cancel buttons; a result of 2 means the dialog was cancelled
    if (2 == GenericDialog.showDialog
                  (mdGui.getStr("edit_budget_win_title"), bip,
                   3,
                   parent, mdGui.getResources(),
                   new JButton [] {printButton, copyButton}))
      return false;

    // Writes the panel's edits into the cloned budget the panel was built with; only the next step
    // reaches the original.
    bip.saveBudget();

    // Critical!! We updated the cloned budget, now setBudgetInfo()
    // on the passed-in budget with the updated info.
    budget.setBudgetInfo (clonedBudget);

    return true;
  }

  /**
   * Formats data in the <code>BudgetInfoPanel</code> and pops a print
   * dialog, optionally displaying report output.
   */
  private static void doPrintBudget(BudgetInfoPanel bip, PelnoviaGUI mdGUI, Graphics2D graphics)
  {
    // Failures are logged and shown to the user instead of escaping the button handler.
    try {
      ReportViewer viewer = generateBudgetReport(bip, mdGUI, graphics);
      GraphReportUtil.printReport (mdGUI, viewer, false, true);
    } catch (Exception e) {
      e.printStackTrace();
      mdGUI.showErrorMessage (e);
    }
  }

  /**
   * Formats data in the <code>BudgetInfoPanel</code> and copies the output
   * to the system clipboard.
   */
  private static void doCopyBudgetToClipboard(BudgetInfoPanel bip, PelnoviaGUI mdGUI, Graphics2D graphics)
  {
    try {
      ReportViewer viewer = generateBudgetReport(bip, mdGUI, graphics);
      GraphReportUtil.copyReport(mdGUI, viewer);
    } catch (Exception e) {
      e.printStackTrace();
      mdGUI.showErrorMessage(e);
    }
  }

  /**
   * Formats data in the <code>BudgetInfoPanel</code> and uses the output
   * to build a <code>ReportViewer</code>.
   */
  private static ReportViewer generateBudgetReport(BudgetInfoPanel bip, PelnoviaGUI mdGUI, Graphics2D graphics)
  {
   // Chooses between full account paths and short account names for the category column; the
   // setting defaults to true.
   boolean fullName = mdGUI.getPreferences().getBoolSetting ("show_full_account_path", true);

   JTable table = bip.getBudgetTable();
   Budget budget = bip.getBudget();

   // Six headings in the same order as the table's columns 0 to 5; the second heading is four
   // spaces.
   Report rpt = new Report (new String [] {
                 mdGUI.getStr("amount"), "    ",
                 mdGUI.getStr("category"),
                 mdGUI.getStr("bdgti_interval"),
                 mdGUI.getStr("graph_begindate"),
                 mdGUI.getStr("graph_enddate")
                 });

   // add the main columns from the JTable (must be in the same order)
   rpt.setTitle (budget.getName());
   // Column widths are pixel widths: each starts at its heading width and grows to the widest
   // cell, so a heading of 40 pixels with a widest cell of 55 gives 55.
   FontMetrics fm = graphics.getFontMetrics();
   int [] widths = new int [6];

   // first set the table headings width
   for (int column=0; column < 6; column++)
     widths[column] = measureStringWidth(rpt.getColumnName(column), graphics, fm);

   // then set the values and recalculate widths
   for (int row=0; row < table.getRowCount(); row++) {
     // Column 2 holds Account objects and the other five hold strings; any other type in these
     // cells would fail the casts.
     String [] cellText = new String [] { (String) table.getValueAt (row, 0),
                                          (String) table.getValueAt (row, 1),
                                          fullName ? ((Account) table.getValueAt (row, 2)).getFullAccountName() :
                                                     ((Account) table.getValueAt (row, 2)).getAccountName(),
                                          (String) table.getValueAt (row, 3),
                                          (String) table.getValueAt (row, 4),
                                          (String) table.getValueAt (row, 5) };
     // update width calculations
     for (int column = 0; column < 6; column++)
       widths[column] = Math.max(widths[column], measureStringWidth(cellText[column], graphics, fm));

     // One report row per table row, carrying the six cell strings.
     RecordRow row_def = new RecordRow(cellText,
                                       new byte [] {2, 4, 1, 4, 4, 4},
                                       new byte [] {1, 5, 1, 1, 1, 1},
                                       null, null);
     rpt.addRow (row_def);
   }

   // now set the column widths
   for (int column = 0; column < 6; column++)
     rpt.setColumnWeight(column, widths[column]);

   // The finished report is handed back inside a viewer, which the print and clipboard paths both
   // use.
   ReportViewer viewer = new ReportViewer (mdGUI);
   viewer.setReport (rpt, null, null);

   return viewer;
  }

  /**
   * Returns the width of the given string.
   */
  private static int measureStringWidth(String text, Graphics2D graphics, FontMetrics fm)
  {
    // The cast drops any fraction, so a width of 42.8 becomes 42.
    return (int)fm.getStringBounds(text, graphics).getWidth();
  }

  /**
   * Handles a print button push.
   */
  private void printButtonPressed ()
  {
   // With nothing selected the handler only beeps.
   Budget budget = getSelectedBudget();
   if (budget == null)
   {
     getToolkit().beep();
     return;
   }

   // This panel is never shown; it only supplies the table and budget that the report is built
   // from.
   BudgetInfoPanel bip = new BudgetInfoPanel (mdGUI, root, budget);
   doPrintBudget(bip, mdGUI, (Graphics2D)getGraphics());
  }

  /**
   * Asks for a name with period selection disabled; callers treat a null result as no name and do
   * nothing.
   */
  private String getNewBudgetName (String defaultName)
  {
    NewBudgetPanel dialog = new NewBudgetPanel (mdGUI, defaultName, budgets,
                                                NewBudgetPanel.PeriodSelection.DISABLE);
    dialog.showNewBudgetDialog (AwtUtil.getFrame(getParent()));
    return dialog.getBudgetName();
  }

  /**
   * Handles a copy button push.
   */
  private void copyButtonPressed ()
  {
    Budget budget = getSelectedBudget();
    if (budget == null)
    {
      getToolkit().beep();
      return;
    }
    // The suggested name appends "_2", so "Home" is offered as "Home_2".
    String newBudgetName = getNewBudgetName(budget.getName() + "_2");
    if (newBudgetName != null)
    {
      // The copy is a separate clone, so later edits to it leave the source budget alone.
      Budget clonedBudget = budget.cloneBudget();
      clonedBudget.setName(newBudgetName);
      budgets.addBudget (clonedBudget);
      // JList selects the clone only if it is already in the model, which relies on the
      // budgetAdded callback having rebuilt the list.
      budgetList.setSelectedValue (clonedBudget, true);
    }

  }

  /**
   * Handles an edit button push.
   */
  private void editButtonPressed ()
  {
    Budget budget = getSelectedBudget();
    if (budget == null)
    {
      getToolkit().beep();
      return;
    }
    if (!editBudget (mdGUI, root, this, budget))
      return;

    budgetList.setSelectedValue (budget, true);
  }

  /**
   * Handles a new button push.
   */
  private void newButtonPressed ()
  {
    // The budget is created before the name is asked for and is simply dropped if no name comes
    // back.
    Budget newBudget = new Budget(null, root);
    NewBudgetPanel dialog = new NewBudgetPanel (mdGUI, null, budgets,
                                                NewBudgetPanel.PeriodSelection.ENABLE);
    dialog.showNewBudgetDialog (AwtUtil.getFrame(getParent()));
    String newBudgetName = dialog.getBudgetName();

    if (newBudgetName != null)
    {
      newBudget.setName (newBudgetName);
      // Period selection is enabled for a new budget, unlike copying, so the chosen period type is
      // applied here.
      newBudget.setPeriodType (dialog.getPeriodType());

      budgets.addBudget (newBudget);
      budgetList.setSelectedValue (newBudget, true);
    }
  }

  /**
   * Returns the Budget object currently selected in the budget list box.
   * Returns null if no budget is selected.
   */
  public Budget getSelectedBudget ()
  {
    // Returns the first selected entry, or null when nothing is selected.
    return (Budget)budgetList.getSelectedValue();
  }

  /**
   * Handles a delete button push.
   */
  private void delButtonPressed ()
  {
    Budget budget = getSelectedBudget();
    if (budget == null)
    {
      getToolkit().beep();
      return;
    }

    // Deletion only proceeds after the user confirms.
    if (!mdGUI.askQuestion (mdGUI.getStr("delete_budget_q")))
      return;

    // The list entry is removed through the budgetRemoved callback rather than here.
    budgets.removeBudget (budget);
  }

  /**
   * Called when when a button is pressed.
   */
  public void actionPerformed (ActionEvent evt)
  {
    // Buttons are told apart by object identity; any other source is ignored.
    Object src = evt.getSource();

    if (src == doneButton)
      goAway();
    else if (src == copyButton)
      copyButtonPressed();
    else if (src == newButton)
      newButtonPressed();
    else if (src == delButton)
      delButtonPressed();
    else if (src == printButton)
      printButtonPressed();
  }

  private void rebuildBudgetList ()
  {
    // Remembers the selection so a full rebuild does not lose it; it is null on the first call,
    // made from the constructor.
    Object selVal = budgetList == null ? null : budgetList.getSelectedValue();
    budgetListModel.removeAllElements();
    for (int i=0; i<budgets.getBudgetCount(); i++) {
      Budget b = budgets.getBudget(i);
      // Null entries in the BudgetList are skipped, so model indexes can differ from BudgetList
      // indexes.
      if (b != null) budgetListModel.addElement(b);
    }
    // The old selection is restored only if that budget is still in the rebuilt model.
    if (selVal != null && budgetList != null && budgetListModel.contains(selVal))
      budgetList.setSelectedValue(selVal, true);
  }

  /**
   * Any general change is handled by a full rebuild, which keeps the selection.
   */
  public void budgetListModified (BudgetList budgetList)
  {
    rebuildBudgetList();
  }

  /**
   * Indicates that a budget was added to the BudgetList.
   */
  public void budgetAdded (Budget budget)
  {
    rebuildBudgetList();
  }

  /**
   * Indicates that a budget was removed from the BudgetList.
   */
  public void budgetRemoved (Budget budget)
  {
    // Removes only this budget's entry; it then selects the entry at idx + 1 of the shortened
    // model when that index exists, and removing the final entry leaves no selection.
    int idx = budgetListModel.indexOf (budget);
    if (idx >= 0)
      if (budgetListModel.remove(idx) != null)
        if (idx + 1 < budgetListModel.getSize())
          budgetList.setSelectedIndex(idx + 1);
  }

  /**
   * Indicates that the specified budget has been modified.
   */
  public void budgetModified (Budget budget)
  {
    // Setting the same object back at its index makes DefaultListModel fire a contents-changed
    // event, so the JList repaints the entry with its new text.
    int idx = budgetListModel.indexOf (budget);
    if (idx >= 0)
      budgetListModel.set (idx, budget);
  }
}
