/*
 * Shows one of ten budgets over the account tree as a tree-table and lets the user edit each
 * account's budget amount, interval and class in place. A summary grid totals income and expenses
 * per interval. The inner BudgetTreeModel shows only accounts of five type codes and reads and
 * writes every cell against the shared budgetID. It also listens to the root account, so outside
 * changes refresh rows. Cell writes, budget switches, clears and guesses all end in
 * updateSummaryInfo, which walks the tree through computeSummary and refills the grid labels.
 * goneAway detaches the model from the root account.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.IncomeAccount;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryFrame;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JUnderlineLabel;
import com.pelnovia.awt.treetable.JTreeTable;
import com.pelnovia.awt.treetable.TreeTableModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class BudgetTool extends SecondaryFrame implements OKButtonListener, ActionListener {
  private static final int ACCT_COLUMN = 0;
  private static final int ACCTTYPE_COLUMN = 1;
  private static final int AMOUNT_COLUMN = 2;
  private static final int INTERVAL_COLUMN = 3;
  private static final int CLASS_COLUMN = 4;

  private JTreeTable mainTable;
  private BudgetTreeModel mainModel;
  private AccountTreeCellRenderer cellRenderer;

  private JCurrencyField amountField;

  private JComboBox intervalChoice;
  /**
   * Interval codes in week, month, quarter, year order. The index into this array is a summary
   * grid column, an intervalMultiplier slot, a netTotalLabels slot and an intervalChoice item, so
   * these must stay in step.
   */
  private static final String[] intervalIDs = new String[] { "w", "m", "q", "y" };
  // number of each interval per year
  private static final double[] intervalMultiplier = new double[] { 365.0D / 7.0D,
          12.0D,
          4.0D,
          1.0D };

  private JComboBox classChoice;
  /**
   * Budget class codes. Class j is shown on summary row j + 1, because row 0 holds income, and is
   * item j of classChoice.
   */
  private static final String[] classIDs = new String[] { "m", "d", "r" };

  private JComboBox budgetChoice;
  private JButton renameBudgetButton;
  private JButton guessBudgetButton;
  private JButton clearBudgetButton;
  private JLabel[] classNameLabels;
  private JLabel[] intervalNameLabels;
  /**
   * Rows are income followed by each class and columns are intervals, so the size is
   * (classIDs.length + 1) by intervalIDs.length, here 4 by 4.
   */
  private JLabel[][] amountSummaryLabels;
  private JLabel periodTotalNameLabel;
  private JLabel[] periodTotalLabels;
  private JLabel[] netTotalLabels;
  private JLabel netTotalNameLabel;
  private RootAccount rootAccount;
  private JLabel budgetLabel;
  private TitledBorder summaryBorder;

  private String[] colNames = { "", "", "", "", "" };

  /**
   * Index of the budget shown and edited, 0 to 9. It is written only by
   * BudgetTreeModel.setBudgetID and is read by every cell access, the reset and the summary walk.
   */
  private int budgetID = 0;

  /**
   * Separator used to format amounts, reloaded from preferences in preferencesUpdated. otherDec is
   * always the other of '.' and ','.
   */
  private char dec = '.';

  private char otherDec = ',';

  /**
   * Order matters here: the summary labels are built before the model, because creating the model
   * already runs updateSummaryInfo. preferencesUpdated runs only after amountField, both choices
   * and summaryBorder exist, because it writes to all of them.
   */
  public BudgetTool(PelnoviaGUI mdGUI, RootAccount rootAccount) {
    super(mdGUI, mdGUI.getStr("bdgt_title"));
    this.rootAccount = rootAccount;

    // The extra slot in each class-sized array is the income row at index 0.
    this.classNameLabels = new JLabel[this.classIDs.length + 1];
    this.intervalNameLabels = new JLabel[this.intervalIDs.length];
    this.periodTotalLabels = new JLabel[this.intervalIDs.length];
    this.netTotalLabels = new JLabel[this.intervalIDs.length];
    this.periodTotalNameLabel = new JLabel(" ", 4);
    this.netTotalNameLabel = new JLabel(" ", 4);
    this.amountSummaryLabels = new JLabel[this.classIDs.length + 1][this.intervalIDs.length];
    int i;
    for (i = 0; i < this.classIDs.length + 1; i++) {
      this.classNameLabels[i] = new JLabel(" ", 4);
    }
    for (i = 0; i < this.intervalIDs.length; i++) {
      this.intervalNameLabels[i] = new JLabel(" ", 4);
      this.periodTotalLabels[i] = new JLabel(" ", 4);
      this.netTotalLabels[i] = new JLabel(" ", 4);
      // The income row and the last class row use JUnderlineLabel, and the other class rows use a
      // plain JLabel. The 4 passed throughout is SwingConstants.RIGHT.
      this.amountSummaryLabels[0][i] = new JUnderlineLabel(" ", 4);
      this.amountSummaryLabels[0][i].setForeground(Color.black);
      for (int j = 0; j < this.classIDs.length; j++) {
        if (j == this.classIDs.length - 1) {
          this.amountSummaryLabels[(j + 1)][i] = new JUnderlineLabel(" ", 4);
        } else {
          this.amountSummaryLabels[(j + 1)][i] = new JLabel(" ", 4);
        }


        this.amountSummaryLabels[(j + 1)][i].setForeground(Color.black);
      }
    }
    this.colNames[0] = mdGUI.getStr("table_column_account");
    this.colNames[1] = mdGUI.getStr("account_type");
    this.colNames[2] = mdGUI.getStr("table_column_amount");
    this.colNames[3] = mdGUI.getStr("table_column_interval");
    this.colNames[4] = mdGUI.getStr("budget_class");
    // Constructing the model registers it on rootAccount and calls setBudgetID(0), which fills the
    // summary labels made above.
    this.mainModel = new BudgetTreeModel(mdGUI, 0);
    this.mainTable = new JTreeTable(this.mainModel);


    this.budgetChoice = new JComboBox(getBudgetIDs());
    this.budgetLabel = new JLabel(" ", 4);
    this.guessBudgetButton = new JButton(" ");
    this.renameBudgetButton = new JButton(" ");
    this.clearBudgetButton = new JButton(mdGUI.getStr(" "));
    JTree tree = this.mainTable.getTreePart();
    this.cellRenderer = new AccountTreeCellRenderer(mdGUI);
    this.cellRenderer.setDrawAccountTypes(false);
    this.cellRenderer.setBackground(Color.white);
    tree.setCellRenderer(this.cellRenderer);

    this.mainTable.setRowHeight(AccountTreeCellRenderer.preferredHeight);
    this.mainTable.setRowSelectionAllowed(true);
    this.mainTable.setColumnSelectionAllowed(false);
    // 0 is ListSelectionModel.SINGLE_SELECTION.
    this.mainTable.setSelectionMode(0);


    // These locals shadow the dec and otherDec fields and only configure amountField. For example,
    // a preference of ',' gives otherDec '.'.
    char dec = prefs.getDecimalChar();
    char otherDec = dec == '.' ? ',' : '.';
    // Starts in the base currency; BudgetAmountEditor switches the currency to the edited row's
    // account before each edit.
    this.amountField = new JCurrencyField(rootAccount.getCurrencyTable().getBaseType(), rootAccount.getCurrencyTable(), dec, otherDec);
    this.amountField.updatePreferences(mdGUI.getPreferences());
    TableColumnModel columns = this.mainTable.getColumnModel();
    TableColumn column = columns.getColumn(2);
    // The amount column edits through the shared amountField, whose value setValueAt reads back,
    // and a single click starts editing.
    DefaultCellEditor amountEditor = new BudgetAmountEditor(this.amountField);
    amountEditor.setClickCountToStart(1);
    column.setCellEditor(amountEditor);


    DefaultTableCellRenderer amountRenderer = new DefaultTableCellRenderer();
    amountRenderer.setHorizontalTextPosition(4);
    amountRenderer.setHorizontalAlignment(4);
    column.setCellRenderer(amountRenderer);


    // Items are added in preferencesUpdated. setValueAt maps the selected index back through
    // intervalIDs, so item order must match that array.
    this.intervalChoice = new JComboBox();
    column = columns.getColumn(3);
    DefaultCellEditor intervalEditor = new DefaultCellEditor(this.intervalChoice);
    intervalEditor.setClickCountToStart(1);
    column.setCellEditor(intervalEditor);


    // Filled in preferencesUpdated in classIDs order; setValueAt maps the selected index back
    // through classIDs.
    this.classChoice = new JComboBox();
    column = columns.getColumn(4);
    DefaultCellEditor classEditor = new DefaultCellEditor(this.classChoice);
    classEditor.setClickCountToStart(1);
    column.setCellEditor(classEditor);

    JPanel panel = new JPanel(new GridBagLayout());
    JPanel topPanel = new JPanel(new GridBagLayout());
    JPanel budgetPanel = new JPanel(new GridBagLayout());
    JPanel summaryPanel = new JPanel(new GridBagLayout());
    this.summaryBorder = new TitledBorder(new EtchedBorder());
    summaryPanel.setBorder(this.summaryBorder);

    preferencesUpdated();

    JScrollPane scrollPane = new JScrollPane(this.mainTable);
    panel.setBorder(new EmptyBorder(10, 10, 10, 10));
    budgetPanel.add(this.budgetLabel, AwtUtil.getConstraints(0, 0, 0.0F, 0.0F, 1, 1, true, true));
    budgetPanel.add(this.budgetChoice, AwtUtil.getConstraints(1, 0, 1.0F, 0.0F, 1, 1, true, true));

    budgetPanel.add(this.renameBudgetButton, AwtUtil.getConstraints(3, 0, 0.0F, 0.0F, 1, 1, true, true));
    budgetPanel.add(this.guessBudgetButton, AwtUtil.getConstraints(4, 0, 0.0F, 0.0F, 1, 1, true, true));
    budgetPanel.add(this.clearBudgetButton, AwtUtil.getConstraints(5, 0, 0.0F, 0.0F, 1, 1, false, true));


    panel.add(budgetPanel, AwtUtil.getConstraints(0, 0, 1.0F, 0.0F, 1, 1, true, true));


    panel.add(scrollPane, AwtUtil.getConstraints(0, 1, 1.0F, 1.0F, 1, 1, true, true));
    int j;
    // Grid layout: interval headers in row 0 from column 1, row names in column 0 from row 1, and
    // amount (i, j) at column 1 + j, row 1 + i. With three classes, class rows end at row 4,
    // period totals sit on row 5 and net totals on row 6.
    for (i = 0; i < this.intervalIDs.length; i++) {
      summaryPanel.add(this.intervalNameLabels[i], AwtUtil.getConstraints(i + 1, 0, 1.0F, 0.0F, 1, 1, true, true));
    }
    for (i = 0; i < this.classIDs.length + 1; i++) {
      summaryPanel.add(this.classNameLabels[i], AwtUtil.getConstraints(0, i + 1, 0.0F, 1.0F, 1, 1, true, true));
    }
    for (i = 0; i < this.classIDs.length + 1; i++) {
      for (j = 0; j < this.intervalIDs.length; j++) {
        summaryPanel.add(this.amountSummaryLabels[i][j], AwtUtil.getConstraints(1 + j, 1 + i, 0.0F, 0.0F, 1, 1, true, true));
      }
    }


    summaryPanel.add(this.periodTotalNameLabel, AwtUtil.getConstraints(0, this.classIDs.length + 2, 0.0F, 0.0F, 1, 1, true, true));
    for (i = 0; i < this.intervalIDs.length; i++) {

      summaryPanel.add(this.periodTotalLabels[i], AwtUtil.getConstraints(1 + i, this.classIDs.length + 2, 0.0F, 0.0F, 1, 1, true, true));
    }


    summaryPanel.add(this.netTotalNameLabel, AwtUtil.getConstraints(0, this.classIDs.length + 3, 0.0F, 0.0F, 1, 1, true, true));
    for (i = 0; i < this.intervalIDs.length; i++) {

      summaryPanel.add(this.netTotalLabels[i], AwtUtil.getConstraints(1 + i, this.classIDs.length + 3, 0.0F, 0.0F, 1, 1, true, true));
    }


    panel.add(summaryPanel, AwtUtil.getConstraints(0, 2, 1.0F, 0.0F, 1, 1, true, true));

    // Button number 0 from this panel is the one buttonPressed handles.
    OKButtonPanel buttonPanel = new OKButtonPanel(mdGUI, this, 0);
    panel.add(buttonPanel, AwtUtil.getConstraints(0, 3, 1.0F, 0.0F, 1, 1, true, true));


    getContentPane().add(panel);

    this.budgetChoice.addActionListener(this);
    this.renameBudgetButton.addActionListener(this);
    this.guessBudgetButton.addActionListener(this);
    this.clearBudgetButton.addActionListener(this);
    this.clearBudgetButton.setNextFocusableComponent(buttonPanel);

    setRememberSizeLocationKeys("gui.budget_size", "gui.budget_location");


    columns.getColumn(0).setPreferredWidth(150);
    columns.getColumn(1).setPreferredWidth(40);
    columns.getColumn(2).setPreferredWidth(50);
    columns.getColumn(3).setPreferredWidth(40);
    this.mainTable.sizeColumnsToFit(-1);
    // budgetSelected then loads the budget matching the combo's selection, recomputing the
    // summary.
    rebuildBudgetChoice();
    budgetSelected();
  }


  public String getWindowName() {
    return this.mdGUI.getStr("bdgt_title");
  }

  /**
   * Only button 0 does anything; it closes the window through goAway.
   */
  public void buttonPressed(int buttonNum) {
    if (buttonNum == 0) {
      doneButtonPressed();
    }
  }


  /**
   * Dispatches on the event source. Switching the budget, clearing and guessing all leave the
   * table and the summary showing current values.
   */
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if (src == this.budgetChoice) {
      budgetSelected();
      repaint();
    } else if (src == this.renameBudgetButton) {
      // Renaming needs a selected budget. Blank or cancelled input changes nothing.
      int budgetID = this.budgetChoice.getSelectedIndex();
      if (budgetID >= 0) {
        String name = JOptionPane.showInputDialog(this, this.mdGUI.getStr("enter_budget_name"));
        if (name != null && name.trim().length() > 0) {
          name = name.trim();
          this.rootAccount.setBudgetName(budgetID, name);
          // getBudgetIDs builds a fresh array, so the combo gets a new model. That model starts on
          // its first item, so the renamed index is reselected.
          this.budgetChoice.setModel(new DefaultComboBoxModel(getBudgetIDs()));
          this.budgetChoice.setSelectedIndex(budgetID);
        }
      }
    } else if (src == this.guessBudgetButton) {
      guessBudgetButtonPressed();
    } else if (src == this.clearBudgetButton) {
      // Option type 0 is YES_NO_OPTION and message type 3 is QUESTION_MESSAGE. A result of 0 is
      // YES_OPTION, so only a yes answer clears.
      int result = JOptionPane.showConfirmDialog(this,
              this.mdGUI.getStr("generic_confirm"), "",
              0,
              3,
              this.mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/images/app_icon_64.png"));


      if (result == 0) {
        resetBudget(this.rootAccount);
        repaint();
        updateSummaryInfo();
      }
    }
  }


  /**
   * Sets the current budget's amount to 0 on this account and recursively on every subaccount,
   * including hidden types. Intervals and classes are left as they are.
   */
  private void resetBudget(Account acct) {
    acct.setBudgetAmount(this.budgetID, 0L);
    for (int i = acct.getSubAccountCount() - 1; i >= 0; i--) {
      resetBudget(acct.getSubAccount(i));
    }
  }


  private void rebuildBudgetChoice() {
    int idx = this.budgetChoice.getSelectedIndex();
  }


  /**
   * With no selection (index -1) this falls back to budget 0.
   */
  private void budgetSelected() {
    int idx = this.budgetChoice.getSelectedIndex();
    if (idx < 0) {
      idx = 0;
    }
    this.mainModel.setBudgetID(idx);
  }


  /**
   * Beeps and stops when no budget is selected. Rows are refreshed from the root only when the
   * guess window reports true, but the summary is recomputed either way.
   */
  private void guessBudgetButtonPressed() {
    int budgetID = this.budgetChoice.getSelectedIndex();
    if (budgetID < 0) {
      this.mdGUI.beep();
      return;
    }

    GuessBudgetWindow guessWindow = new GuessBudgetWindow(this.mdGUI, this, this.rootAccount, budgetID);
    if (guessWindow.showWindow()) {
      this.mainModel.fireTreeNodesChanged(new TreeModelEvent(this, this.rootAccount.getPath()));
    }
    updateSummaryInfo();
  }


  private void doneButtonPressed() {
    goAway();
  }

  private long[] budgetedIncome = null;
  private long[][] budgetedExpenses = (long[][]) null;

  /**
   * Totals are built in the root's currency. Period totals are income minus expenses within each
   * interval. The net totals instead convert every interval to a yearly figure and then rescale
   * it. Example: income 10000 monthly plus expense 5000 weekly gives a weekly period total of
   * -5000 and a monthly one of 10000. The yearly net is (long)(0 - 5000 * 365/7) = -260714, plus
   * 10000 * 12, giving -140714, and the monthly net is round(-140714 / 12) = -11726.
   */
  private void updateSummaryInfo() {
    // Fresh zeroed arrays each call, so computeSummary only adds into them.
    this.budgetedIncome = new long[this.intervalIDs.length];
    this.budgetedExpenses = new long[this.classIDs.length][this.intervalIDs.length];

    int i;
    for (i = 0; i < this.intervalIDs.length; i++) {
      this.budgetedIncome[i] = 0L;
      for (int j = 0; j < this.classIDs.length; j++) {
        this.budgetedExpenses[j][i] = 0L;
      }
    }
    CurrencyType curr = this.rootAccount.getCurrencyType();
    CurrencyTable ct = this.rootAccount.getCurrencyTable();
    int ndigits = curr.getDecimalPlaces();

    computeSummary(this.rootAccount, curr, ct);

    long totalYearlyAmount = 0L;
    long totalMonthlyAmount = 0L;
    long totalWeeklyAmount = 0L;
    long totalQuarterlyAmount = 0L;

    long[] periodTotalAmounts = new long[this.intervalIDs.length];
    long[] netTotalAmounts = new long[this.intervalIDs.length];

    for (i = 0; i < this.intervalIDs.length; i++) {
      periodTotalAmounts[i] = this.budgetedIncome[i];
    }

    for (i = 0; i < this.intervalIDs.length; i++) {
      // Each step is truncated toward zero by the long cast, so the yearly total can drift from
      // the exact sum by up to one unit per term.
      totalYearlyAmount = (long) (totalYearlyAmount + this.budgetedIncome[i] * this.intervalMultiplier[i]);
      this.amountSummaryLabels[0][i].setText(curr.format(this.budgetedIncome[i], this.dec));


      for (int j = 0; j < this.classIDs.length; j++) {
        totalYearlyAmount = (long) (totalYearlyAmount - this.budgetedExpenses[j][i] * this.intervalMultiplier[i]);
        this.amountSummaryLabels[(j + 1)][i].setText(curr.format(this.budgetedExpenses[j][i], this.dec));


        periodTotalAmounts[i] -= this.budgetedExpenses[j][i];
      }
    }


    // Dividing by 365 and multiplying by 7 inverts the weekly multiplier 365/7. The other nets
    // divide by 12 and 4 and are rounded to the nearest unit.
    double tempTWA = totalYearlyAmount / 365.0D * 7.0D;
    double tempTMA = totalYearlyAmount / 12.0D;
    double tempTQA = totalYearlyAmount / 4.0D;
    totalMonthlyAmount = Math.round(tempTMA);
    totalWeeklyAmount = Math.round(tempTWA);
    totalQuarterlyAmount = Math.round(tempTQA);

    // netTotalLabels slots follow intervalIDs order: week, month, quarter, year.
    this.netTotalLabels[0].setText(curr.format(totalWeeklyAmount, this.dec));
    this.netTotalLabels[1].setText(curr.format(totalMonthlyAmount, this.dec));
    this.netTotalLabels[2].setText(curr.format(totalQuarterlyAmount, this.dec));
    this.netTotalLabels[3].setText(curr.format(totalYearlyAmount, this.dec));

    for (i = 0; i < this.intervalIDs.length; i++) {
      this.periodTotalLabels[i].setText(curr.format(periodTotalAmounts[i], this.dec));
    }
  }


  /**
   * Depth-first walk over viewable subaccounts only, so an account under a hidden one is never
   * counted. Zero amounts are skipped. Others are converted to the root currency, then added to
   * budgetedIncome for type 7000 or to the expense cell for their class, under their interval.
   */
  private void computeSummary(Account parent, CurrencyType curr, CurrencyTable currencyTable) {
    Account subAcct = null;
    int acctType = -1;
    long amt = 0L;
    String intervalID = null;
    int intervalIdx = 0;

    for (int i = parent.getSubAccountCount() - 1; i >= 0; i--) {
      subAcct = parent.getSubAccount(i);
      acctType = subAcct.getAccountType();
      if (isAccountViewable(acctType)) {
        computeSummary(subAcct, curr, currencyTable);
        amt = subAcct.getBudgetAmount(this.budgetID);
        if (amt != 0L) {
          amt = CurrencyTable.convertValue(amt, subAcct
                  .getCurrencyType(), curr);


          intervalID = subAcct.getBudgetInterval(this.budgetID);
          // Needs a non-null interval and class, since equals is called on them. Unknown codes
          // fall to index 0.
          intervalIdx = indexForIntervalID(intervalID);
          if (acctType == 7000) {
            this.budgetedIncome[intervalIdx] += amt;
          } else {
            int classIdx = indexForClassID(subAcct.getBudgetClass(this.budgetID));
            this.budgetedExpenses[classIdx][intervalIdx] += amt;
          }
        }
      }
    }
  }

  /**
   * Matches the code against classIDs and returns its index. A code not in the array returns 0, so
   * for example "x" is summed with class "m".
   */
  private final int indexForClassID(String classID) {
    for (int i = this.classIDs.length - 1; i >= 0; i--) {
      if (classID.equals(this.classIDs[i])) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Returns the index of the code in intervalIDs. An unknown code returns 0, so its amount is
   * treated as weekly.
   */
  private final int indexForIntervalID(String intervalID) {
    for (int i = this.intervalIDs.length - 1; i >= 0; i--) {
      if (intervalID.equals(this.intervalIDs[i])) {
        return i;
      }
    }
    return 0;
  }


  /**
   * Reloads every localized text and the decimal separator, and rebuilds both choices in array
   * order. The previous selected index is kept when it is still in range.
   */
  public void preferencesUpdated() {
    this.summaryBorder.setTitle(this.mdGUI.getStr("summary"));

    this.budgetLabel.setText(this.mdGUI.getStr("bdgt_name") + ": ");
    this.renameBudgetButton.setText(this.mdGUI.getStr("rename..."));
    this.guessBudgetButton.setText(this.mdGUI.getStr("bdgt_calc"));
    this.clearBudgetButton.setText(this.mdGUI.getStr("clear"));

    this.dec = this.prefs.getDecimalChar();
    this.otherDec = this.dec == '.' ? ',' : '.';
    this.amountField.setDecimalCharacter(this.dec, this.otherDec);
    this.amountField.updatePreferences(this.mdGUI.getPreferences());



    // The index is read before removeAllItems, which clears the selection.
    int selIdx = this.intervalChoice.getSelectedIndex();
    if (this.intervalChoice.getItemCount() > 0) {
      this.intervalChoice.removeAllItems();
    }
    for (int i = 0; i < this.intervalIDs.length; i++) {
      this.intervalChoice.addItem(this.mdGUI.getStr("bdgt_int_" + this.intervalIDs[i]));
    }
    if (selIdx >= 0 && selIdx < this.intervalIDs.length) {
      this.intervalChoice.setSelectedIndex(selIdx);
    }

    selIdx = this.classChoice.getSelectedIndex();
    if (this.classChoice.getItemCount() > 0) {
      this.classChoice.removeAllItems();
    }
    for (int i = 0; i < this.classIDs.length; i++) {
      this.classChoice.addItem(this.mdGUI.getStr("bdgt_class_" + this.classIDs[i]));
    }
    if (selIdx >= 0 && selIdx < this.classIDs.length) {
      this.classChoice.setSelectedIndex(selIdx);
    }

    for (int i = 0; i < this.intervalIDs.length; i++) {
      this.intervalNameLabels[i].setText(this.mdGUI.getStr("bdgt_int_" + this.intervalIDs[i]));
    }

    this.classNameLabels[0].setText(this.mdGUI.getStr("report_incomes") + ": ");
    for (int j = 0; j < this.classIDs.length; j++) {
      this.classNameLabels[(j + 1)].setText(this.mdGUI.getStr("bdgt_class_" + this.classIDs[j]) + ": ");
    }

    this.periodTotalNameLabel.setText(this.mdGUI.getStr("p_total") + ": ");
    this.netTotalNameLabel.setText(this.mdGUI.getStr("n_total") + ": ");
    this.colNames[0] = this.mdGUI.getStr("table_column_account");
    this.colNames[1] = this.mdGUI.getStr("account_type");
    this.colNames[2] = this.mdGUI.getStr("table_column_amount");
    this.colNames[3] = this.mdGUI.getStr("table_column_interval");
    this.colNames[4] = this.mdGUI.getStr("budget_class");
  }

  /**
   * Removes the model from rootAccount's listeners so account changes stop reaching this window.
   */
  public void goneAway() {
    this.mainModel.goneAway();
  }

  /**
   * Only these five type codes appear in the tree or in the summary. An account of any other type
   * hides its whole subtree.
   */
  private final boolean isAccountViewable(int acctType) {
    return (acctType == 6000) || (acctType == 7000) || (acctType == 4300) || (acctType == 4600) || (acctType == 5000);
  }

  /**
   * Always returns ten entries. Each passes a default label built from the localized word and i +
   * 1, numbered 1 to 10.
   */
  public String[] getBudgetIDs() {
    String[] names = new String[10];
    for (int i = 0; i < names.length; i++) {
      names[i] = this.rootAccount.getBudgetName(i, this.mdGUI.getStr("budget") + " " + (i + 1));
    }

    return names;
  }

  /**
   * Before each amount edit, sets amountField to the row account's currency (column 0 holds the
   * Account). Entered values are therefore in that account's currency, and computeSummary converts
   * them later.
   */
  private class BudgetAmountEditor
          extends DefaultCellEditor {
    BudgetAmountEditor(JCurrencyField amountField) {
      super(amountField);
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      Account acct = (Account) table.getValueAt(row, 0);
      BudgetTool.this.amountField.setCurrencyType(acct.getCurrencyType());
      return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }
  }

  /**
   * Filters the account tree by isAccountViewable. Every child index counts only viewable
   * siblings, and getChild, getChildCount and getIndexOfChild must agree on that.
   */
  private class BudgetTreeModel
          implements TreeModel, TreeTableModel, AccountListener {
    private Vector treeModelListeners = null;
    private PelnoviaGUI mdGUI;
    private UserPreferences prefs;

    /**
     * Registers on rootAccount immediately, so goneAway is needed to undo it; setBudgetID then
     * computes the first summary.
     */
    public BudgetTreeModel(PelnoviaGUI mdGUI, int budgetID) {
      this.mdGUI = mdGUI;
      BudgetTool.this.rootAccount.addAccountListener(this);
      setBudgetID(budgetID);
    }

    /**
     * Stores the index in the outer budgetID shared by all cell methods and recomputes the
     * summary. Rows are refreshed only when prefs is non-null.
     */
    public void setBudgetID(int newBudgetID) {
      BudgetTool.this.budgetID = newBudgetID;
      if (this.prefs != null) {
        fireTreeNodesChanged(new TreeModelEvent(this, BudgetTool.this.rootAccount.getPath()));
      }
      BudgetTool.this.updateSummaryInfo();
    }

    public void goneAway() {
      BudgetTool.this.rootAccount.removeAccountListener(this);
    }


    /**
     * The listener vector is created on first add; the fire methods return early while it is null.
     */
    public void addTreeModelListener(TreeModelListener l) {
      if (this.treeModelListeners == null) {
        this.treeModelListeners = new Vector();
      }
      this.treeModelListeners.addElement(l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
      if (this.treeModelListeners != null) {
        this.treeModelListeners.removeElement(l);
      }
    }

    /**
     * Counts only viewable subaccounts. For [A viewable, B hidden, C viewable], index 1 returns C;
     * an index past the last viewable child returns null.
     */
    public Object getChild(Object parent, int index) {
      Account acct = (Account) parent;
      int count = 0;
      Account subAcct = null;

      for (int i = 0; i < acct.getSubAccountCount(); i++) {
        subAcct = acct.getSubAccount(i);
        if (BudgetTool.this.isAccountViewable(subAcct.getAccountType())) {
          if (index == count) {
            return subAcct;
          }
          count++;
        }
      }

      return null;
    }

    public int getChildCount(Object parent) {
      Account acct = (Account) parent;
      int index = 0;

      for (int i = 0; i < acct.getSubAccountCount(); i++) {
        if (BudgetTool.this.isAccountViewable(acct.getSubAccount(i).getAccountType())) index++;
      }
      return index;
    }

    /**
     * A hidden child returns -1. For the example above, C returns 1 because hidden B is not
     * counted.
     */
    public int getIndexOfChild(Object parent, Object child) {
      Account acct = (Account) parent;

      if (!BudgetTool.this.isAccountViewable(((Account) child).getAccountType())) {
        return -1;
      }
      int index = 0;
      Account subAcct = null;

      for (int i = 0; i < acct.getSubAccountCount(); i++) {
        subAcct = acct.getSubAccount(i);
        if (child == subAcct) {
          return index;
        }
        if (BudgetTool.this.isAccountViewable(subAcct.getAccountType())) {
          index++;
        }
      }
      return -1;
    }

    public Object getRoot() {
      return BudgetTool.this.rootAccount;
    }

    /**
     * A node is a leaf when none of its subaccounts is viewable, even if hidden ones exist.
     */
    public boolean isLeaf(Object node) {
      Account acct = (Account) node;


      Enumeration kids = acct.getSubAccounts();
      while (kids.hasMoreElements()) {
        if (BudgetTool.this.isAccountViewable(((Account) kids.nextElement()).getAccountType())) {
          return false;
        }
      }
      return true;
    }

    /**
     * Edits reach accounts through setValueAt instead.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
    }


    /**
     * Only this account's row is refreshed.
     */
    public void accountModified(Account account) {
      fireTreeNodesChanged(new TreeModelEvent(this, account.getPath()));
    }

    public void accountBalanceChanged(Account account) {
      fireTreeNodesChanged(new TreeModelEvent(this, account.getPath()));
    }

    /**
     * A deletion rebuilds from the root, while an addition rebuilds only the parent's subtree.
     */
    public void accountDeleted(Account parentAcct, Account deletedAcct) {
      fireTreeStructureChanged(new TreeModelEvent(this, BudgetTool.this.rootAccount.getPath()));
    }

    public void accountAdded(Account parentAcct, Account newAcct) {
      fireTreeStructureChanged(new TreeModelEvent(this, parentAcct.getPath()));
    }

    /**
     * An exception from one listener is printed and the loop continues, so later listeners are
     * still notified.
     */
    private void fireTreeStructureChanged(TreeModelEvent event) {
      if (this.treeModelListeners == null) return;
      Enumeration elements = this.treeModelListeners.elements();
      while (elements.hasMoreElements()) {
        try {
          ((TreeModelListener) elements.nextElement()).treeStructureChanged(event);
        } catch (Exception e) {
          System.err.println("" + e);
          e.printStackTrace(System.err);
        }
      }
    }

    private void fireTreeNodesChanged(TreeModelEvent event) {
      if (this.treeModelListeners == null) return;
      Enumeration elements = this.treeModelListeners.elements();
      while (elements.hasMoreElements()) {
        try {
          ((TreeModelListener) elements.nextElement()).treeNodesChanged(event);
        } catch (Exception e) {
          System.err.println("" + e);
          e.printStackTrace(System.err);
        }
      }
    }


    /**
     * Five columns follow colNames; the names are reloaded in preferencesUpdated.
     */
    public int getColumnCount() {
      return BudgetTool.this.colNames == null ? 0 : BudgetTool.this.colNames.length;
    }

    public String getColumnName(int col) {
      return BudgetTool.this.colNames == null ? "?" : BudgetTool.this.colNames[col];
    }

    /**
     * Column 0 holds the Account itself, and the tree part renders it; every other column is text.
     */
    public Class getColumnClass(int col) {
      if (col == 0) return Account.class;
      return String.class;
    }


    /**
     * The root and the type column are never editable. The class column is closed only to nodes
     * whose class is exactly IncomeAccount.
     */
    public boolean isCellEditable(Object node, int col) {
      if (node.getClass() == RootAccount.class) {
        return false;
      }

      if (col == 1) {
        return false;
      }
      if (col == 0) return true;
      if (col == 4) {
        return node.getClass() != IncomeAccount.class;
      }
      return true;
    }

    /**
     * aValue is ignored. Each case reads the shared editor component instead: amountField for the
     * amount, or the selected index of the interval or class choice. Accounts of type 0 are never
     * written.
     */
    public void setValueAt(Object aValue, Object node, int col) {
      Account acct = (Account) node;


      if (acct.getAccountType() == 0) {
        return;
      }

      switch (col) {
        case 0:
          return;

        case 1:
          return;

        case 2:
          // Stored in the row account's own currency, as set by BudgetAmountEditor.
          acct.setBudgetAmount(BudgetTool.this.budgetID, BudgetTool.this.amountField.getValue());
          BudgetTool.this.updateSummaryInfo();
          break;

        case 3:
          // The selected item index is translated back to its code, for example item 1 becomes "m"
          // (monthly).
          int intIdx = BudgetTool.this.intervalChoice.getSelectedIndex();
          if (intIdx < 0 || intIdx > BudgetTool.intervalIDs.length) {
            this.mdGUI.beep();
          } else {
            acct.setBudgetInterval(BudgetTool.this.budgetID, BudgetTool.intervalIDs[intIdx]);
            BudgetTool.this.updateSummaryInfo();
          }

          break;

        case 4:
          int classIdx = BudgetTool.this.classChoice.getSelectedIndex();
          if (classIdx < 0 || classIdx > BudgetTool.classIDs.length) {
            this.mdGUI.beep();
          } else {
            acct.setBudgetClass(BudgetTool.this.budgetID, BudgetTool.classIDs[classIdx]);
            BudgetTool.this.updateSummaryInfo();
          }
          break;
      }
    }

    /**
     * Amounts of 0 show as an empty cell. Interval and class codes are shown through the localized
     * keys "bdgt_int_" and "bdgt_class_", and any other column returns "??".
     */
    public Object getValueAt(Object node, int col) {
      Account acct = (Account) node;

      switch (col) {
        case 0:
          return acct;

        case 1:
          return this.mdGUI.getStr("acct_type" + acct.getAccountType() + "s");

        case 2:
          long val = acct.getBudgetAmount(BudgetTool.this.budgetID);
          if (val == 0L) return "";
          return acct.getCurrencyType().format(val, BudgetTool.this.dec);

        case 3:
          return this.mdGUI.getStr("bdgt_int_" + acct.getBudgetInterval(BudgetTool.this.budgetID));

        case 4:
          return this.mdGUI.getStr("bdgt_class_" + acct.getBudgetClass(BudgetTool.this.budgetID));
      }
      return "??";
    }
  }
}
