/*
 * Runs a transaction search window: a config panel collects criteria, and the Search button turns
 * each enabled criterion into a filter inside one AggregateTxnSearch. The first search lazily
 * builds a read-only register backed by a date-sorted SearchRegTxnListModel. Later searches only
 * swap the search on that same model. A label under the criteria shows the sum of the results when
 * they all share one currency. The Report button, enabled once a register exists, copies the same
 * criteria into report parameters, and an action fired by the register opens the first selected
 * transaction.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AggregateTxnSearch;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.GenericTxnSearch;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.view.gui.reporttool.SearchReport;
import com.pelnovia.apps.md.view.gui.txnreg.TxnDetailsPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnInfoPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterType;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class TxnSearchWindow extends SecondaryFrame implements ActionListener {

  // GUI points
  private TxnRegister txnRegister = null;
  /**
   * Created together with txnRegister on the first search; both stay null until then, which is why
   * several methods check txnRegister for null first.
   */
  private SearchRegTxnListModel resultSet = null;
  private AccountBook book;

  // GUI components
  private JButton reportButton;
  private JButton searchButton;
  private TxnSearchConfigPanel configPanel;
  private JLabel totalLabel;
  private JPanel searchPanel;

  /**
   * Read once at construction, so the total label keeps using this decimal character even if the
   * preference changes while the window is open.
   */
  private char dec;

  /** Creates a new instance of TxnSearchWindow */
  public TxnSearchWindow(final PelnoviaGUI mdGUI) {
    super(mdGUI, mdGUI.getStr("find_txn"));
    this.book = mdGUI.getMain().getCurrentAccountBook();
    this.dec = prefs.getDecimalChar();

    JPanel p = new JPanel(new GridBagLayout());
    searchPanel = new JPanel(new GridBagLayout());

    // build components ..
    totalLabel = new JLabel(" ", SwingConstants.CENTER);

    reportButton = new JButton(mdGUI.getStr("gen_report"));
    // Stays disabled until setSearch builds the register; generateReport still guards against a
    // null register by beeping.
    reportButton.setEnabled(false);
    searchButton = new JButton(mdGUI.getStr("srch"));
    JPanel bp = new JPanel(new GridBagLayout());
    bp.add(reportButton, GridC.getc(0, 0));
    bp.add(totalLabel, GridC.getc(2, 0).wx(1).fillx());
    bp.add(searchButton, GridC.getc(3, 0));


    // configure configPanel
    configPanel = new TxnSearchConfigPanel(mdGUI, mdGUI.getCurrentAccount(), true, true);

    p.add(configPanel, GridC.getc(0, 0).fillboth().insets(10, 10, 10, 10));
    p.add(bp, GridC.getc(0, 1).fillboth().insets(0, 10, 10, 10));
    p.add(searchPanel, GridC.getc(0, 2).wxy(1.0f, 1.0f).fillboth());

    getContentPane().add(p);

    reportButton.addActionListener(this);
    searchButton.addActionListener(this);
    // Pressing Enter anywhere in the window runs the search.
    getRootPane().setDefaultButton(searchButton);

    AwtUtil.setupWindow(this, null);
  }

  @Override
  public String getWindowName() {
    return mdGUI.getStr("find_txn");
  }

  private void updateSearch() {
    AggregateTxnSearch search = new AggregateTxnSearch();
    search.setGrouping(configPanel.getGroupingType());

    // Captured as a final local so the anonymous criterion below keeps the account chosen at the
    // moment Search was pressed.
    final Account selectedAcct = configPanel.getAccount();

    if (configPanel.hasAccountCriterion()) {
      search.addCriteria(new TxnSearch() {
        @Override
        public boolean matches(Txn txn) {
          // Split entries never match; a transaction passes only if it is a ParentTxn whose own
          // account is the selected one or which transfers to it.
          boolean result = txn instanceof ParentTxn
                           && (txn.isTransferTo(selectedAcct) || txn.getAccount().equals(selectedAcct));
          return result;
        }

        @Override
        public boolean matchesAll() {
          return false;
        }
      });
    }
    if (configPanel.hasAmountCriterion()) {
      search.addCriteria(new TxnAmountSearch(configPanel.getMinimumAmount(), configPanel.getMaximumAmount()));
    }
    if (configPanel.hasDescriptionCriterion()) {
      search.addCriteria(new GenericTxnSearch(GenericTxnSearch.Field.PAYEE, configPanel.getDescription(),
                                              mdGUI.getPreferences().getShortDateFormatter()));
    }
    if (configPanel.hasDateCriterion()) {
      search.addCriteria(new TxnDateSearch(configPanel.getMinimumDate(), configPanel.getMaximumDate(),
                                           configPanel.getTaxDateOnly()));
    }
    if (configPanel.hasCheckNumCriterion()) {
      search.addCriteria(new GenericTxnSearch(GenericTxnSearch.Field.CHECKNUM, configPanel.getCheckNum(),
                                              mdGUI.getPreferences().getShortDateFormatter()));
    }
    if (configPanel.hasMemoCriterion()) {
      search.addCriteria(new GenericTxnSearch(GenericTxnSearch.Field.MEMO, configPanel.getMemo(),
                                              mdGUI.getPreferences().getShortDateFormatter()));
    }
    if (configPanel.hasClearedCriterion()) {
      search.addCriteria(new TxnClearedSearch(configPanel.getClearedCleared(), configPanel.getClearedReconciling(),
                                              configPanel.getClearedUncleared()));
    }
    if (configPanel.hasTagsCriterion()) {
      search.addCriteria(new TxnTagsSearch(configPanel.getTags(), configPanel.getTagLogic()));
    }

    setSearch(search);
  }

  /**
   * Synchronized so the lazy creation of the register and model cannot run twice; every call after
   * the first only replaces the model's search and refreshes the total.
   */
  private synchronized void setSearch(TxnSearch search) {
    if (txnRegister == null) {
      boolean twoLines = prefs.getBoolSetting("gui.two_line_transactions", false);


      TxnRegisterType txnRegisterType = new TxnRegisterType(mdGUI) {
        @Override
        public boolean isEditable() {
          return false;
        }

        @Override
        public int getNumColumns() {
          // Drops one column from the default register layout for search results.
          return super.getNumColumns() - 1;
        }
      };

      this.txnRegister = new TxnRegister(mdGUI, book, txnRegisterType);

      this.txnRegister.setDetailPanels(
              Arrays.asList(new TxnInfoPanel[]{new TxnDetailsPanel(mdGUI, txnRegister)}));

      txnRegister.setSingleLineMode(!twoLines);
      txnRegister.addActionListener(this);

      this.resultSet = new SearchRegTxnListModel(book, search, TxnSortOrder.DATE);
      txnRegister.setTxnModel(this.resultSet);
      totalLabel.setText(getResultValue(resultSet));

      try {
        // A failure here is ignored because the size is recomputed from getSize and
        // getPreferredSize right after.
        pack();
      } catch (Exception e) {
        // do nothing ... we'd set the size in a similar manner
      }
      Dimension sz = getSize();
      Dimension prefSz = getPreferredSize();
      // The window never shrinks, and it gets 300 extra pixels of height for the register; for
      // example, a current size of 600x400 with a preferred size of 500x450 becomes 600x750.
      setSize(Math.max(sz.width, prefSz.width), Math.max(sz.height, prefSz.height + 300));
      reportButton.setEnabled(true);

      searchPanel.add(txnRegister, GridC.getc(0, 0).wxy(1.0f, 1.0f).fillboth());
      searchPanel.validate();
      searchPanel.repaint();
    } else {
      this.resultSet.setSearch(search);
      totalLabel.setText(getResultValue(resultSet));
      txnRegister.repaint();
    }
  }

  /**
   * Adds up getValue over every result in raw long units and formats the sum in the shared
   * currency. Currencies are compared by reference, and a mixed set returns an empty label instead
   * of a meaningless sum. For example, results of 1500 and -500 in one currency give a total of
   * 1000 passed to formatFancy. An empty result set shows a plain 0.
   */
  private String getResultValue(SearchRegTxnListModel model) {
    long total = 0;
    CurrencyType curr = null;
    for (AbstractTxn txn : model) {
      CurrencyType tmpCurr = txn.getAccount().getCurrencyType();
      if (curr == null) {
        curr = tmpCurr;
      } else if (tmpCurr != curr) {
        return "";
      }
      total += txn.getValue();
    }
    if (curr == null) {
      return UiUtil.getLabelText(mdGUI, "total") + "0 ";
    } else {
      return UiUtil.getLabelText(mdGUI, "total") + curr.formatFancy(total, dec) + " ";
    }
  }



  private void generateReport() {
    // Copied into a local so the null check and the later reads use the same reference.
    TxnRegister printRegister = txnRegister;
    if (printRegister==null) {
      mdGUI.beep();
      return;
    }

    SyncRecord config = new SyncRecord();

    // two or one line?
    boolean twoLines = !printRegister.getSingleLineMode();
    config.put("twolines", twoLines);

    boolean showSplits = false;
    // Search reports are always configured without splits.
    config.put("show_splits", false);
    boolean fullPath = prefs.getBoolSetting("show_full_account_path", true);
    config.put("fullpath", fullPath);

    // set the combine mode
    AggregateTxnSearch.GroupingType combineGrouping = configPanel.getGroupingType();
    // The grouping is stored in its integer form because the report parameters hold plain values.
    config.put("combine", combineGrouping.intValue());

    // Now look at the UI and determine which values need to be set
    if (configPanel.hasAccountCriterion()) {
      Account selectedAcct = configPanel.getAccount();
      // Only one account is supported, and it is stored by account number as a string.
      config.put("accounts", String.valueOf(selectedAcct.getAccountNum()));
    }

    if (configPanel.hasAmountCriterion()) {
      double min = configPanel.getMinimumAmount();
      double max = configPanel.getMaximumAmount();
      config.put("amount", SearchReport.getAmountValues(min, max));
    }

    if (configPanel.hasDescriptionCriterion()) {
      config.put("desc", configPanel.getDescription());
    }

    if (configPanel.hasDateCriterion()) {
      // Date bounds are written by SearchReport, so the date parameter keys are defined there
      // rather than here.
      SearchReport.storeDateRangeToParameters(configPanel, config);
    }

    if (configPanel.hasCheckNumCriterion()) {
      config.put("cknum", configPanel.getCheckNum());
    }

    if (configPanel.hasMemoCriterion()) {
      config.put("memo", configPanel.getMemo());
    }

    if (configPanel.hasClearedCriterion()) {
      config.put("cleared", SearchReport.getClearedValue(configPanel.getClearedCleared(),
                                                         configPanel.getClearedReconciling(),
                                                         configPanel.getClearedUncleared()));
    }

    if (configPanel.hasTagsCriterion()) {
      config.put("tags2", configPanel.getTags());
      // The tag logic is stored by its config key next to the tag list so the report can rebuild
      // the same AND/OR matching.
      config.put("taglogic", configPanel.getTagLogic().getConfigKey());
      // remove the older tags key
      config.remove("tags");
    }

    // create the report spec and show it
    ReportSpec report = new ReportSpec(book, mdGUI.getStr("report_search"), ReportSpec.ReportGenerator.SEARCH_T);
    // The report receives parameters rather than the live TxnSearch, so it runs its own search and
    // does not reuse this window's result model.
    report.setReportParameters(config);
    mdGUI.showReport(report);
  }

  @Override
  public void goneAway() {
    configPanel.goneAway();
    // The register exists only after a first search, so it is released only if it was created.
    if (txnRegister != null) txnRegister.goneAway();
  }

  public void showSelectedTxn() {
    if (txnRegister==null) {
      return;
    }
    AbstractTxn[] txns = txnRegister.getSelectedTxns();
    // When several transactions are selected, only the first one is opened.
    if (txns==null || txns.length<=0) {
      return;
    }
    mdGUI.showTxn(txns[0]);
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    final Object src = evt.getSource();
    // Events are routed by comparing the source by identity; the register's events arrive because
    // setSearch registered this window as its action listener.
    if (src==reportButton) {
      generateReport();
    } else if (src==searchButton) {
      updateSearch();
    } else if (src==txnRegister) {
      showSelectedTxn();
    }

  }
}
