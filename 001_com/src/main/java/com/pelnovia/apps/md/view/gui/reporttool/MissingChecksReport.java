/*
 * Builds a report that lists a chosen account's check-numbered transactions within a date range
 * and marks gaps and repeats in their numbering. getConfigPanel creates the account chooser and
 * date fields, setParameters fills them from saved settings, and generate reads them, so the panel
 * must be built before either of the other two runs. generate keeps only transactions whose
 * trimmed check number is an integer, sorts them, then walks them once, comparing each number with
 * the one before to add a gap row or flag a duplicate. The settings used are stored with the
 * report, and a report with no rows yields null.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.gui.AccountChoice;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class MissingChecksReport extends ReportGenerator
{
    /**
     * Each constant's ID is its enum name, which generate uses as the column key; getTitle maps it
     * to the header text.
     */
    public enum ColumnType {
        date, check, description, amount;

        @NotNull
        public String getID() {
            return toString();
        }

        @NotNull
        public String getTitle(@NotNull MDStrings strings) {
            return switch (this) {
                case date -> strings.table_column_date;
                case check -> strings.table_column_checknum;
                case description -> strings.table_column_description;
                case amount -> strings.table_column_amount;
            };
        }
    }

    /**
     * Stays null until getConfigPanel runs, and generate and setParameters use it without a null
     * check.
     */
    private AccountChoice accountChoice = null;

    @Override
    public String getName()
    {
        return mdGUI.strings().report_missingchecks;
    }

    @Override
    protected synchronized JPanel getConfigPanel(boolean reset)
    {
        if(!reset && configPanel != null)
            return configPanel;
        setupConfigPanel(reset);

        accountChoice = new AccountChoice(book, mdGUI);
        accountChoice.setShowBankAccounts(true);
        // The first account is preselected only when the chooser has any.
        if(accountChoice.getItemCount() > 0)
            accountChoice.setSelectedIndex(0);

        int y = 1;
        configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "report_account")), GridC.getc(1, y).label());
        configPanel.add(accountChoice, GridC.getc(2, y++).field());
        // addToPanel returns how many rows the date fields used, so the strut lands below them and
        // takes the spare height.
        y += dateRanger.addToPanel(configPanel, 1, y, true);
        configPanel.add(Box.createVerticalStrut(2), GridC.getc(2, y).wy(1));

        return configPanel;
    }

    @Override
    public void setParameters(SyncRecord settings)
    {
        // The panel is built, or rebuilt on reset, before settings are applied, since that is what
        // creates accountChoice. The account changes only when the settings name one.
        boolean reset = checkForResetSignal(settings);
        getConfigPanel(reset);
        settings = checkForDefaultSettings(settings, reset);
        dateRanger.loadFromParameters(settings);
        if(settings.containsKey("account"))
        {
            String acctName = settings.getStr("account", "");
            accountChoice.setSelectedAccountName(acctName);
        }
    }

    @Override
    public Object generate()
    {
        SyncRecord config = new SyncRecord();
        loadSettingsFromPreferences();
        Account account = accountChoice.getSelectedAccount();
        // With no account chosen, the root account is used.
        if(account == null)
            account = book.getRootAccount();
        // The account and date range are recorded in config, which storeReportSettings saves with
        // the report.
        config.put("account", account.toString());
        DateRange dateRange = dateRanger.getDateRange();
        dateRanger.storeToParameters(config);
        Report2 rpt = new Report2();
        rpt.setTitle(UiUtil.addLabelSuffix(mdGUI, getName()) + account.getFullAccountName());
        rpt.setSubTitle(dateRange.format(_dateFormat));
        rpt.addColumn(ColumnType.date.getID()).title(ColumnType.date.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT);
        rpt.addColumn(ColumnType.check.getID()).title(ColumnType.check.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT);
        rpt.addColumn(ColumnType.description.getID()).title(ColumnType.description.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT);
        rpt.addColumn(ColumnType.amount.getID()).title(ColumnType.amount.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
        TxnSet txns = new TxnSet();
        for(AbstractTxn txn : book.getTransactionSet().getTransactionsForAccount(account))
        {
            // Transactions outside the range, or whose trimmed check number is not an integer, are
            // skipped.
            if(!dateRange.containsInt(txn.getDateInt()))
                continue;
            String chn = txn.getCheckNumber().trim();
            if(!StringUtils.isInteger(chn))
                continue;
            txns.addTxn(txn);
        }

        AccountUtil.sortTransactions(txns, 11);
        // The walk expects each check number to be exactly one below the previous one. For
        // example, 105 then 102 adds a gap row naming 104 and 103, while 105 then 105 marks the
        // second as a duplicate and adds no gap row. The first transaction is never flagged.
        int lastCheckNum = -1;
        boolean firstItem = true;
        boolean dupe = false;
        for(AbstractTxn txn : txns)
        {
            int checkNum = txn.getCheckNumAsInt();
            if(!firstItem && checkNum == lastCheckNum)
                dupe = true;
            if(!firstItem && !dupe && checkNum != lastCheckNum - 1)
                addSkippedRow(rpt, lastCheckNum, checkNum);
            addTxnRow(rpt, txn, dupe);
            lastCheckNum = checkNum;
            firstItem = false;
            // dupe is cleared on each pass, so a row is flagged only when its number equals the
            // one right before it.
            dupe = false;
        }

        storeReportSettings(config, rpt);
        if(rpt.getRowCount() <= 0)
            return null;
        else
            return rpt;
    }

    /**
     * Only the description cell has text: the numbers one inside each end of the gap. For example,
     * last 110 and this 107 give 109 and 108. The whole row is italic.
     */
    private void addSkippedRow(Report2 rpt, int lastCheckNum, int thisCheckNum)
    {
        ReportRow row = rpt.addRow();
        row.addCell("");
        row.addCell("");
        row.addCell(strings.rpt_mischcks_0 + " " + (lastCheckNum - 1) + " " + strings.rpt_mischcks_1 + " " + (thisCheckNum + 1) + " " + strings.rpt_mischcks_2);
        row.addCell("");
        row.setDefaultStyle(CellStyle.Style.ITALIC);
    }

    private void addTxnRow(Report2 rpt, AbstractTxn txn, boolean duplicate)
    {
        // A duplicate gets a suffix on its check number and an italic row; the amount is formatted
        // in the account's currency with the dec separator.
        String dupeTxt = duplicate ? " - " + strings.duplicate_chknum : "";
        ReportRow row = rpt.addRow();
        row.addCell(_dateFormat.format(txn.getDateInt()));
        row.addCell(txn.getCheckNumber() + dupeTxt);
        row.addCell(txn.getDescription());
        row.addCell(txn.getAccount().getCurrencyType().formatSemiFancy(txn.getValue(), dec));
        if(duplicate)
            row.setDefaultStyle(CellStyle.Style.ITALIC);
    }
}
