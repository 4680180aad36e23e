/*
 * Provides a transaction search window: the user fills in criteria in a config panel, presses
 * search, and sees matching transactions in a read-only register with a total underneath, or turns
 * the same criteria into a search report. updateSearch turns each enabled criterion into a
 * TxnSearch inside one AggregateTxnSearch and hands it to setSearch. setSearch builds the register
 * and its list model on the first search, and on later searches only swaps the search in the
 * existing model. actionPerformed routes the report button, the search button and register
 * actions, and goneAway releases the panels and the book reference.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.AggregateTxnSearch;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.GenericTxnSearch;
import com.zaltaria.pelnovia.model.InvestActionTxnSearch;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.view.gui.reporttool.SearchReport;
import com.pelnovia.apps.md.view.gui.txnreg.TxnDetailsPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterType;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Window to allow users to enter advanced txn search criteria and then view a
 * list of transactions that match.
 */
public class TxnSearchWindow extends SecondaryFrame implements ActionListener {

    /**
     * Stays null until the first search; setSearch, generateReport, showSelectedTxn and goneAway
     * all treat null as "no search run yet".
     */
    private TxnRegister txnRegister = null;
    private SearchRegTxnListModel resultSet = null;
    /**
     * Held weakly so the window does not keep the book alive; getBook returns null once goneAway
     * has cleared it.
     */
    private WeakReference<AccountBook> book;
    private JButton reportButton;
    private JButton searchButton;
    private TxnSearchConfigPanel configPanel;
    private JLabel totalLabel;
    private JPanel searchPanel;
    /**
     * Decimal character read once at construction and used when formatting the total, so a later
     * preference change is not reflected here.
     */
    private char dec;
    
    public TxnSearchWindow(PelnoviaGUI mdGUI) {
        super(mdGUI, mdGUI.strings().find_txn);
        this.book = new WeakReference<>(mdGUI.getMain().getCurrentAccountBook());
        this.dec = prefs.getDecimalChar();
        
        JPanel p = new JPanel(new GridBagLayout());
        
        searchPanel = new JPanel(new GridBagLayout());
        totalLabel = new JLabel(" ", SwingConstants.CENTER);
        reportButton = new JButton(mdGUI.getStr("gen_report"));
        // Enabled by setSearch once the register exists, so a report can only be requested after
        // at least one search.
        reportButton.setEnabled(false);
        searchButton = new JButton(mdGUI.getStr("srch"));
        JPanel bp = new JPanel(new GridBagLayout());
        bp.add(reportButton, GridC.getc(0, 0));
        bp.add(totalLabel, GridC.getc(2,0).wx(1.0f).fillx());
        bp.add(searchButton, GridC.getc(3,0));
        
        configPanel = new TxnSearchConfigPanel(mdGUI, mdGUI.getCurrentAccount(), true, true, true, true);
        
        p.add(configPanel, GridC.getc(0,0).fillboth().insets(10,10,10,10));
        p.add(bp, GridC.getc(0,1).fillboth().insets(0,10,10,10));
        p.add(searchPanel, GridC.getc(0,2).wxy(1.0f,1.0f).fillboth());
        
        getContentPane().add(p);
        
        reportButton.addActionListener(this);
        searchButton.addActionListener(this);
        
        // Pressing Enter anywhere in the window runs the search.
        this.getRootPane().setDefaultButton(searchButton);
        
        AwtUtil.setupWindow(this, null);
    }
    
    public AccountBook getBook() { return book.get(); }
    
    public String getWindowName() { return mdGUI.getStr("find_txn"); }
    
    /** Get access to this TxnSearchWindow's TxnRegister */
    public TxnRegister getRegister() { return txnRegister; }

    /**
     * Builds a new search object on every press, so criteria switched off since the last search
     * are dropped. The grouping chosen in the config panel decides how the added criteria are
     * combined.
     */
    private void updateSearch() {
        final AggregateTxnSearch search = new AggregateTxnSearch();
        search.setGrouping(configPanel.getGroupingType());
        final Account selectedAcct = configPanel.getAccount();
        if(configPanel.hasAccountCriterion()) {
            // Matches only parent transactions that either transfer to the selected account or
            // belong to it; split lines never match here.
            search.addCriteria(new TxnSearch() {
                public boolean matches(Txn txn) {
                    boolean result = txn instanceof ParentTxn && 
                            (txn.isTransferTo(selectedAcct) || txn.getAccount().equals(selectedAcct));
                    return result;
                }
                public boolean matchesAll() { return false; }
            });
        }
        if(configPanel.hasAmountCriterion()) {
            search.addCriteria(new TxnAmountSearch(configPanel.getMinimumAmount(), 
              configPanel.getMaximumAmount()));
        }
        // The config panel adds the description criterion itself; generateReport calls the same
        // method with a null search and a config record, so the two paths stay in step.
        configPanel.addDescriptionCriterion(search, null);
        if(configPanel.hasDateCriterion()) {
            search.addCriteria(new TxnDateSearch(configPanel.getMinimumDate(), 
              configPanel.getMaximumDate(),
              configPanel.getTaxDateOnly()));
        }
        if(configPanel.hasCheckNumCriterion()) {
            search.addCriteria(new GenericTxnSearch(GenericTxnSearch.Field.CHECKNUM, 
              configPanel.getCheckNum(),
              mdGUI.getPreferences().getShortDateFormatter()));
        }
        if(configPanel.hasActionsCriterion()) {
            search.addCriteria(new InvestActionTxnSearch(configPanel.getActions()));
        }
        if(configPanel.hasMemoCriterion()) {
            search.addCriteria(new GenericTxnSearch(GenericTxnSearch.Field.MEMO, 
              configPanel.getMemo(),
              mdGUI.getPreferences().getShortDateFormatter()));
        }
        if (configPanel.hasClearedCriterion()) {
            search.addCriteria(new TxnClearedSearch(configPanel.getClearedCleared(),
              configPanel.getClearedReconciling(), configPanel.getClearedUncleared()));
        }
        if (configPanel.hasTagsCriterion()) {
            search.addCriteria(new TxnTagsSearch(configPanel.getTags(), configPanel.getTagLogic()));
        }
        if(configPanel.hasCategoriesCriterion()) {
            // The filter is fetched when the search is built, so later edits to the category
            // selection take effect only on the next search.
            final AcctFilter categoryFilter = configPanel.getCategories().getAcctSearch();
            search.addCriteria(new TxnSearch() {
                @Override
                public boolean matches(Txn txn) {
                    return AcctFilter.matchesOtherSide(txn, categoryFilter);
                }
                @Override
                public boolean matchesAll() { return false; }
            });
        }
        setSearch(search);
    }
    
    private synchronized void setSearch(TxnSearch search) {
      if(txnRegister == null) {
        // First search: creates the register, model and layout; every later call takes the else
        // branch.
        boolean twoLines = prefs.getBoolSetting("gui.two_line_transactions", false);
        // create an empty TxnRegister with the appropriate status.
        TxnRegisterType txnRegisterType = new TxnRegisterType(mdGUI) {
          @Override
          public boolean isEditable() {
            return false;
          }
          @Override
          public int getNumColumns() {
            // Shows one column fewer than the default register type, and editing is disabled
            // because results are for viewing only.
            return super.getNumColumns() - 1;
          }
        };
        txnRegister = new TxnRegister(mdGUI, getBook(), txnRegisterType);
        txnRegister.setDetailPanels(List.of(new TxnDetailsPanel(mdGUI, txnRegister)));
        txnRegister.setSingleLineMode(!twoLines);
        txnRegister.addActionListener(this);
        // Results are ordered by date.
        resultSet = new SearchRegTxnListModel(getBook(), search, TxnSortOrder.DATE);
        txnRegister.setTxnModel(resultSet);
        totalLabel.setText(getResultValue(resultSet));
        try {
          pack();
        } catch(Exception ignored) { }
        // Grows the window so the register has room: with a packed preferred size of 600x400 and a
        // current size of 500x450, the window becomes 600x700.
        Dimension sz = this.getSize();
        Dimension prefSz = this.getPreferredSize();
        setSize(Math.max(sz.width, prefSz.width), Math.max(sz.height, prefSz.height+300));
        reportButton.setEnabled(true);
        searchPanel.add(txnRegister, GridC.getc(0, 0).wxy(1.0f, 1.0f).fillboth());
        searchPanel.validate();
        searchPanel.repaint();
      } else {
        // Reuses the existing model and register, so selection and layout survive a new search.
        resultSet.setSearch(search);
        totalLabel.setText(getResultValue(resultSet));
        txnRegister.repaint();
      }
    }

  /**
   * Sums getValue over every result as long as all results share the same CurrencyType object.
   * With two results in one currency worth 1500 and -500, the label shows the total text plus 1000
   * formatted by that currency. An empty result gives the total text followed by "0 ".
   */
  private String getResultValue(SearchRegTxnListModel model) {
    long total = 0;
    CurrencyType curr = null;
    for (final AbstractTxn txn : model) {
      CurrencyType tmpCurr = txn.getAccount().getCurrencyType();
      if(curr == null) {
        curr = tmpCurr;
      } else {
        // Compared by identity; as soon as a second currency appears the label becomes blank
        // rather than showing a mixed sum.
        if (tmpCurr != curr) return "";
      }
      total += txn.getValue();
    }
    if (curr == null) return UiUtil.getLabelText(mdGUI, "total")+"0 ";
    return UiUtil.getLabelText(mdGUI, "total")+curr.formatFancy(total, dec)+" ";
  }
  
  /**
   * Writes the same criteria that updateSearch uses into a SyncRecord of report parameters,
   * criterion by criterion, then opens a search report built from it.
   */
  private void generateReport() {
    TxnRegister printRegister = this.txnRegister;
    if(printRegister == null) { mdGUI.beep(); return; }

    SyncRecord config = new SyncRecord();
    boolean twoLines = !printRegister.getSingleLineMode();
    config.put("twolines", twoLines);
    // Reports from this window never show splits, while the line mode follows the register's
    // current setting.
    boolean showSplits = false;
    config.put("show_splits", showSplits);
    boolean fullPath = prefs.getBoolSetting("show_full_account_path", true); 
    config.put("fullpath", fullPath);
    AggregateTxnSearch.GroupingType combineGrouping = configPanel.getGroupingType();
    config.put("combine", combineGrouping.intValue());

    if(configPanel.hasAccountCriterion()) {
      Account selectedAcct = configPanel.getAccount();
      // The account is stored by its account number as a string, not as the object.
      config.put("accounts", String.valueOf(selectedAcct.getAccountNum()));
    }
    if(configPanel.hasAmountCriterion()) {
      double min = configPanel.getMinimumAmount();
      double max = configPanel.getMaximumAmount();
      config.put("amount", SearchReport.getAmountValues(min, max));
    }
    configPanel.addDescriptionCriterion(null, config);
    if(configPanel.hasDateCriterion()) {
      SearchReport.storeDateRangeToParameters(configPanel, config);
    }
    if(configPanel.hasCheckNumCriterion()) {
      config.put("cknum", configPanel.getCheckNum());
    }
    if(configPanel.hasMemoCriterion()) {
      config.put("memo", configPanel.getMemo());
    }
    if(configPanel.hasActionsCriterion()) {
      List<InvestTxnType> actionTypes = configPanel.getActions();
      // Investment actions are stored as their ID strings.
      config.put("actions", actionTypes.stream()
                                       .map(InvestTxnType::getIDString)
                                       .toList());
    }
    if (configPanel.hasClearedCriterion()) {
      config.put("cleared",
        SearchReport.getClearedValue(configPanel.getClearedCleared(),
          configPanel.getClearedReconciling(), configPanel.getClearedUncleared()));
    }
    if (configPanel.hasTagsCriterion()) {
      config.put("tags2", configPanel.getTags());
      config.put("taglogic", configPanel.getTagLogic().getConfigKey());
      config.remove("tags"); // clean up old config style
    }
    if(configPanel.hasCategoriesCriterion()) {
          config.put("categories", configPanel.getCategoriesString());
    }
    // The report is built against the book captured at construction, which is null if goneAway has
    // already run.
    ReportSpec report = new ReportSpec(getBook(), mdGUI.strings().report_search, ReportSpec.ReportGenerator.SEARCH_T);
    report.setReportParameters(config);
    mdGUI.showReport(report);
  }
  
  /**
   * Releases the config panel, then the register if a search ever created it, and finally clears
   * the book reference.
   */
  public void goneAway() {
    configPanel.goneAway();
    if (txnRegister != null)
      txnRegister.goneAway();
    book.clear();
  }

  /**
   * Opens the parent of the first selected transaction; does nothing when no search has run or
   * nothing is selected.
   */
  public void showSelectedTxn() {
    if (txnRegister == null) {
      return;
    }
    AbstractTxn[] txns = txnRegister.getSelectedTxns();
    if(txns != null && txns.length > 0) {
      mdGUI.showTxn(txns[0].getParentTxn());
    }
  }
  
  /**
   * Dispatches by comparing the event source by identity with the two buttons and the register,
   * which has this window registered as its action listener.
   */
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if(src == reportButton) {
      generateReport();
    } else if(src == searchButton) {
      updateSearch();
    } else if(src == txnRegister) {
      // Handle an action from the TxnRegister
      showSelectedTxn();
   }
  }

}
