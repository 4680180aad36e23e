/*
 * Builds a non-modal dialog that shows one settings tab per report kind and, on request, runs the
 * selected kind's generator and opens the result in a new ShowReportWindow. The constructor asks
 * ReportGenerator.getReport for each name in a fixed list of ten. It keeps null results in the
 * array so that array indexes and tab indexes stay aligned, which getSelectedReport depends on.
 * Clicks are routed by actionPerformed. The dialog registers as an account listener at
 * construction, and goneAway unregisters it before passing the close on to each generator.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountListener;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class BuildReportWindow extends SecondaryDialog
									implements ActionListener, AccountListener {

  private RootAccount rootAccount;
  /**
   * Parallel to reportTypes: slot i holds the generator for reportTypes[i], or null if getReport
   * gave none.
   */
  private ReportGenerator[] reportGenerators;

  private JPanel settingsPanel;
  private JButton goButton, doneButton;
  private JTabbedPane tabbedPane;

  public BuildReportWindow(RootAccount rootAccount, PelnoviaGUI mdGUI) {
    super(mdGUI, mdGUI.getTopLevelFrame(), mdGUI.getStr("report_win_title"), false);

    this.rootAccount = rootAccount;
    rootAccount.addAccountListener(this);

    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(10, 10, 10, 10));

    // This order sets the tab order and therefore which generator each tab index selects.
    String[] reportTypes = { 
	"NetWorthReport", "AccountBalanceReport", "CashFlowReport", 
	"DetailedCashFlowReport", "TxnReport",
	"BudgetReport", "MissingChecksReport", "MemorizedReport",
	"CostBasisReport", "VATReport"
    };

    reportGenerators = new ReportGenerator[reportTypes.length];
    for(int i = 0; i< reportGenerators.length; i++)
      reportGenerators[i] = 
        ReportGenerator.getReport(reportTypes[i], rootAccount, mdGUI);

    goButton = new JButton(mdGUI.getStr("gen_report"));
    goButton.addActionListener(this);
    doneButton = new JButton(mdGUI.getStr("cancel"));
    doneButton.addActionListener(this);

    boolean initialVal = true;

    tabbedPane = new JTabbedPane();
    for(int i = 0; i < reportGenerators.length; i++) {
      settingsPanel = new JPanel(new BorderLayout());
      ReportGenerator generator = reportGenerators[i];

      // Null generators still get a " ? " tab so that every later tab keeps the same index as its
      // generator.
      if (generator != null)
        settingsPanel.add(generator.getConfigPanel(), BorderLayout.CENTER);
      else
        settingsPanel.add(new JLabel(" ? ", SwingConstants.CENTER), BorderLayout.CENTER);

      // The tab is titled with the generator's report name, or with the raw type name when there
      // is no generator.
      tabbedPane.add(generator != null ? generator.getReportName() : reportTypes[i],
                     settingsPanel);
    }

    // The bottom border on the tabs leaves 10 pixels of space above the button row.
    tabbedPane.setBorder(new EmptyBorder(0, 0, 10, 0));
    p.add(tabbedPane, AwtUtil.getConstraints(0, 0, 1.0F, 1.0F, 1, 1, true, true));

    JPanel bp = new JPanel(new GridBagLayout());
    bp.add(doneButton, AwtUtil.getConstraints(0, 0, 1.0F, 0.0F, 1, 1, false, false));
    bp.add(goButton, AwtUtil.getConstraints(1, 0, 1.0F, 0.0F, 1, 1, false, false));
    p.add(bp, AwtUtil.getConstraints(0, 2, 1.0F, 0.0F, 2, 1, true, true));

    getContentPane().add(p);
    AwtUtil.setupWindow(this, 600, 400, mdGUI.getTopLevelFrame());
  }


  public String getWindowName() {
    return mdGUI.getStr("report_win_title");
  }


  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();

    // Cancel closes through goAway; the generate button keeps this dialog open after showing a
    // report.
    if (src == doneButton)
      goAway();
    else if (src == goButton) {
      buildReport();
    }
  }

  public void goneAway() {
    // Unregistering here pairs with addAccountListener in the constructor, so the closed dialog
    // gets no further account events.
    rootAccount.removeAccountListener(this);
    for (int i=0; i<reportGenerators.length; i++)
      if (reportGenerators[i]!=null)
        reportGenerators[i].goneAway();
  }

  private void buildReport() {

    ReportGenerator generator = getSelectedReport();
    // A placeholder tab has no generator, so the generate button does nothing there.
    if (generator == null) return;

    // The wait cursor is shown only while generateReport runs; a null report then ends the action
    // without opening a window.
    mdGUI.setWaitCursor();	
    Report report = generator.generateReport();
    mdGUI.setDefaultCursor();
    if (report == null) return;

    // Every successful generation opens its own ShowReportWindow, built directly around the
    // report.
    ShowReportWindow reportWin = new ShowReportWindow(mdGUI, report);
    reportWin.setVisible(true);
  }

  private ReportGenerator getSelectedReport() {
    // Relies on tabs being added in array order, so for example the fifth tab, index 4, yields the
    // TxnReport generator.
    return reportGenerators[tabbedPane.getSelectedIndex()];
  }

  public void accountBalanceChanged(Account account) {}

  public void accountAdded(Account parentAccount, Account newAccount) {}

  public void accountDeleted(Account parentAccount, Account deletedAccount) {}

  /**
   * Any account modification makes each existing generator's config panel be requested again, and
   * the result is not put back into the tabs. Other account events are ignored.
   */
  public void accountModified(Account account) {
    for (int i=0; i<reportGenerators.length; i++)
      if (reportGenerators[i]!=null)
        reportGenerators[i].getConfigPanel();
  }

}
