package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.view.gui.AccountChoice;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MissingChecksReport extends ReportGenerator {

  private AccountChoice accountChoice = null;

  public String getName() {
    return mdGUI.getStr("report_missingchecks");
  }

  /**
   * Builds the panel only on first use or when a reset is asked for. Otherwise the existing panel
   * and its widgets keep their current selections.
   */
  protected synchronized JPanel getConfigPanel(boolean reset) {
    if (reset || configPanel == null) {
      // create the configPanel from scratch, likely the user clicked on
      // "Reset" to reset any defaults that they had changed
      setupConfigPanel(reset);

      // create basic fields which will only be created once
      // create the accountChoice with yet no entries in it
      accountChoice = new AccountChoice(book, mdGUI);

      // populate the account with options
      accountChoice.setShowBankAccounts(true);

      // select the default report account
      if (accountChoice.getItemCount() > 0) {
        // An empty choice is left with nothing selected, and generate() then falls back to the
        // root account.
        accountChoice.setSelectedIndex(0);
      }

      // Rows start at 1; the date ranger's four widgets take the next three rows, and the strut in
      // the last row takes the spare vertical space.
      int y = 1;
      configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "report_account")), GridC.getc(1, y).label());
      configPanel.add(accountChoice, GridC.getc(2, y++).field());

      // datewidgets from the dateRanger
      configPanel.add(dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
      configPanel.add(dateRanger.getChoice(), GridC.getc(2, y++).field());
      configPanel.add(dateRanger.getStartLabel(), GridC.getc(1, y).label());
      configPanel.add(dateRanger.getStartField(), GridC.getc(2, y++).field());
      configPanel.add(dateRanger.getEndLabel(), GridC.getc(1, y).label());
      configPanel.add(dateRanger.getEndField(), GridC.getc(2, y++).field());
      configPanel.add(Box.createVerticalStrut(2), GridC.getc(2, y).wy(1));
    }
    return configPanel;
  }

  public void setParameters(SyncRecord settings) {
    boolean reset = checkForResetSignal(settings);
    // make sure the config panel exists and possibly gets rebuilt
    getConfigPanel(reset);
    // this updates the GUI from the parameters, if given to us
    SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);
    // The date widgets are loaded from the merged settings. The account is only changed when an
    // "account" key is present, so without it the current selection stays.
    dateRanger.loadFromParameters(loadedSettings);

    if (loadedSettings.containsKey("account")) {
      String acctName = loadedSettings.getStr("account", "");
      accountChoice.setSelectedAccountName(acctName);
    }
  }

  public Object generate() {
    SyncRecord config = new SyncRecord();
    loadSettingsFromPreferences();

    /* get values from the GUI fields */
    Account account = accountChoice.getSelectedAccount();
    // With no account selected, the whole book is reported through the root account.
    if (account == null) {
      account = book.getRootAccount();
    }
    // The account and date range are recorded in config so storeReportSettings can save them with
    // the report.
    config.put("account", account.toString());

    DateRange dateRange = dateRanger.getDateRange();
    dateRanger.storeToParameters(config);

    /* fill some report variables */
    Report rpt = new Report(new String[]{mdGUI.getStr("table_column_date"),
                                         mdGUI.getStr("table_column_checknum"),
                                         mdGUI.getStr("table_column_description"),
                                         mdGUI.getStr("table_column_amount")});

    rpt.setTitle(UiUtil.addLabelSuffix(mdGUI, getName()) + account.getFullAccountName());
    rpt.setSubTitle(dateRange.format(_dateFormat));

    // set the default minimum widths for various columns
    rpt.setColumnWeight(0, 5);
    rpt.setColumnWeight(1, 5);
    rpt.setColumnWeight(2, 20);
    rpt.setColumnWeight(3, 5);
    // reset the widths from the last recorded saved report
    setColumnWeightsFromWidths(rpt);

    RecordRow rec;

    /* get transactions for the account */
    TxnSet txns = new TxnSet();
    // Only transactions in the date range whose trimmed check number is an integer are kept. The
    // loop below relies on this when it calls getCheckNumAsInt.
    for (AbstractTxn txn : book.getTransactionSet().getTransactionsForAccount(account)) {
      // filter out all transactions outside the specified date range
      if (!dateRange.containsInt(txn.getDateInt())) {  // check the date range
        continue;
      }

      String chn = txn.getCheckNumber().trim();  // get the trimmed value of the check number
      if (!StringUtils.isInteger(chn)) {
        continue;  // only take numeric check numbers into account
      }

      // the transaction passed the filter
      txns.addTxn(txn);
    }

    // The gap test below expects each check number to be one less than the one before it.
    AccountUtil.sortTransactions(txns, 11);

    // lastCheckNum is only read after firstItem is false, so its starting value of -1 never takes
    // part in a comparison.
    int lastCheckNum = -1;
    boolean firstItem = true;
    boolean dupe = false;
    // we already removed all non-numeric check numbers while inserting the main txns into our txnset
    for (AbstractTxn txn : txns) {
      int checkNum = txn.getCheckNumAsInt();
      if (!firstItem) {
        // A repeated number is marked as a duplicate. It gets no gap row, since repeating the same
        // number leaves nothing missing.
        if (checkNum == lastCheckNum) {
          dupe = true;
        }
      }
      if (!firstItem && !dupe) {
        // Any step other than exactly one down produces a gap row. Example: 105 followed by 102
        // gives a row naming 104 to 103 as missing.
        if (checkNum != lastCheckNum - 1) {
          rec = getSkippedRow(lastCheckNum, checkNum);
          rpt.addRow(rec);
        }
      }
      rec = getTxnRow(txn, dupe);
      rpt.addRow(rec);
      // dupe is cleared on every pass, so only the second and later copies of a number are
      // flagged, never the first.
      lastCheckNum = checkNum;
      firstItem = false;
      dupe = false;
    }

    storeReportSettings(config, rpt);
    return (rpt);
  }

  /**
   * The row names the first and last missing numbers, lastCheckNum - 1 and thisCheckNum + 1, with
   * only the description column filled.
   */
  private RecordRow getSkippedRow(int lastCheckNum, int thisCheckNum) {
    String[] labels = new String[4];

    labels[0] = "";
    labels[1] = "";
    labels[2] = mdGUI.getStr("rpt_mischcks_0") + " " + (lastCheckNum - 1) +
                " " + mdGUI.getStr("rpt_mischcks_1") + " " + (thisCheckNum + 1) +
                " " + mdGUI.getStr("rpt_mischcks_2");
    labels[3] = "";

    // the gap row uses the same style as duplicate check rows
    byte[] styles = new byte[4];
    styles[0] = 4;
    styles[1] = 4;
    styles[2] = 4;
    styles[3] = 4;

    return new RecordRow(labels, null, null, styles, null);
  }

  private RecordRow getTxnRow(AbstractTxn txn, boolean duplicate) {
    /* a nice little line of report */
    String dupeTxt = duplicate ? " - " + mdGUI.getStr("duplicate_chknum") : "";
    // Duplicate rows get the same style as gap rows; other rows keep the default style (null).
    byte[] dupeStyle = duplicate ? new byte[]{4, 4, 4, 4} : null;
    return new RecordRow(new String[]{
            _dateFormat.format(txn.getDateInt()), txn.getCheckNumber() + dupeTxt, txn.getDescription(),
            txn.getAccount().getCurrencyType().formatSemiFancy(txn.getValue(), dec)},
                         new byte[]{1, 1, 1, 2}, null, dupeStyle, null);
  }
}
