/*
 * Builds a cost-basis report for investment accounts, covering all investment accounts, one chosen
 * investment account, or one security across every investment account. The config panel's three
 * radio buttons and two account choosers drive both setParameters, which restores a saved
 * selection, and generate, which walks the chosen accounts and calls showSecurityReport for each
 * security sub-account. showSecurityReport replays buys, sells and reinvested dividends in sorted
 * order to keep a running cost basis and returns what remains. The row builders format six-column
 * rows using acctCurr, which generate sets to the parent account's currency before each security
 * is reported.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.InvestUtil;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.view.gui.AccountChoice;
import com.pelnovia.awt.GridC;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CostBasisReport
  extends ReportGenerator
  implements ChangeListener
{
  private JRadioButton allAcctsButton;
  private JRadioButton byInvAcctButton;
  private JRadioButton bySecButton;
  private AccountChoice invAcctList;
  private AccountChoice securityList;
  /**
   * Currency used by every row builder to format money; generate overwrites it per investment
   * account, so rows always use the holding account's currency rather than the security's.
   */
  private CurrencyType acctCurr;
  /**
   * Filled by findAllInvestAccounts; generate replaces it with a fresh vector before each walk in
   * the all-accounts and by-security modes.
   */
  private Vector<Account> invAccts = null;
  
  public String getName()
  {
    return this.mdGUI.getStr("report_cost_basis");
  }
  
  /**
   * Widgets are built only on the first call or when reset is requested; otherwise the existing
   * panel is returned unchanged, keeping the current selections.
   */
  protected synchronized JPanel getConfigPanel(boolean reset)
  {
    if ((reset) || (this.configPanel == null))
    {
      setupConfigPanel(reset);
      
      ButtonGroup bg = new ButtonGroup();
      this.allAcctsButton = new JRadioButton(this.mdGUI.getStr("all_accts"), true);
      this.allAcctsButton.addChangeListener(this);
      bg.add(this.allAcctsButton);
      
      this.byInvAcctButton = new JRadioButton(this.mdGUI.getStr("report_account"), false);
      this.byInvAcctButton.addChangeListener(this);
      bg.add(this.byInvAcctButton);
      
      this.bySecButton = new JRadioButton(this.mdGUI.getStr("by_sec"), false);
      this.bySecButton.addChangeListener(this);
      bg.add(this.bySecButton);
      
      this.invAcctList = new AccountChoice(this.book, this.mdGUI);
      this.invAcctList.setShowInvestAccounts(true);
      this.invAcctList.selectDefaultAccount();
      this.invAcctList.setCompactMode(true);
      this.invAcctList.setEnabled(false);
      
      // Walking from the end, the first account seen for each security currency stays visible and
      // later ones are hidden, so a security held in two investment accounts appears once in the
      // chooser.
      Vector<CurrencyType> securities = new Vector();
      this.securityList = new AccountChoice(this.book, this.mdGUI);
      this.securityList.setShowSecurityAccounts(true);
      Account acct;
      for (int i = this.securityList.getItemCount() - 1; i >= 0; i--)
      {
        acct = this.securityList.getAccountAt(i);
        if (!securities.contains(acct.getCurrencyType())) {
          securities.addElement(acct.getCurrencyType());
        } else {
          this.securityList.setShowAccount(acct, false);
        }
      }
      this.securityList.setCompactMode(true);
      this.securityList.selectDefaultAccount();
      this.securityList.setEnabled(false);
      
      // A mode button is disabled when its chooser has no entries, so that mode cannot be selected
      // with nothing to pick.
      this.byInvAcctButton.setEnabled(this.invAcctList.getItemCount() > 0);
      this.bySecButton.setEnabled(this.securityList.getItemCount() > 0);
      
      int y = 0;
      this.configPanel.add(this.allAcctsButton, GridC.getc(2, y++).field().colspan(2));
      this.configPanel.add(this.byInvAcctButton, GridC.getc(2, y).field().wx(0.0F));
      this.configPanel.add(this.invAcctList, GridC.getc(3, y++).field());
      this.configPanel.add(this.bySecButton, GridC.getc(2, y).field().wx(0.0F));
      this.configPanel.add(this.securityList, GridC.getc(3, y++).field());
      this.configPanel.add(Box.createVerticalBox(), GridC.getc(3, y).wy(1.0F));
    }
    return this.configPanel;
  }
  
  /**
   * Keys match those generate stores in config; if both "inv_acct" and "security" resolve, the
   * security check runs second and its selection wins. If neither resolves, the report falls back
   * to all accounts.
   */
  public void setParameters(SyncRecord settings)
  {
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);
    SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);
    Account acct;
    boolean found = false;
    if (loadedSettings.containsKey("inv_acct"))
    {
      acct = this.book.getAccountByNum(loadedSettings.getInt("inv_acct", -1));
      if (acct != null)
      {
        this.byInvAcctButton.setSelected(true);
        this.invAcctList.setEnabled(true);
        this.invAcctList.setSelectedAccount(acct);
        this.securityList.setEnabled(false);
        found = true;
      }
    }
    if (loadedSettings.containsKey("security"))
    {
      CurrencyType ctype = this.book.getCurrencies().getCurrencyByIDString(loadedSettings.getStr("security", null));
      if (ctype != null)
      {
        this.bySecButton.setSelected(true);
        this.invAcctList.setEnabled(false);
        this.securityList.setEnabled(true);
        // Matching is by currency type because the chooser holds one deduplicated account per
        // security, not necessarily the account that was saved.
        for (int i = this.securityList.getItemCount() - 1; i >= 0; i--) {
          if (this.securityList.getAccountAt(i).getCurrencyType().equals(ctype))
          {
            this.securityList.setSelectedAccountIndex(i);
            found = true;
            break;
          }
        }
      }
    }
    if (!found)
    {
      this.allAcctsButton.setSelected(true);
      this.invAcctList.setEnabled(false);
      this.securityList.setEnabled(false);
    }
    else if (this.byInvAcctButton.isSelected())
    {
      this.invAcctList.setEnabled(true);
      this.securityList.setEnabled(false);
    }
    else if (this.bySecButton.isSelected())
    {
      this.invAcctList.setEnabled(false);
      this.securityList.setEnabled(true);
    }
  }
  
  /**
   * The config record collects only the chosen mode's key, which storeReportSettings saves so
   * setParameters can restore it later.
   */
  public Object generate()
  {
    SyncRecord config = new SyncRecord();
    
    Report rpt = new Report(new String[] { this.mdGUI.getStr("table_column_account_action"), this.mdGUI.getStr("table_column_date"), this.mdGUI.getStr("table_column_shares"), this.mdGUI.getStr("table_column_amount"), this.mdGUI.getStr("table_column_cost_basis"), this.mdGUI.getStr("table_column_running_total"), });
    
    rpt.setTitle(getName());
    
    rpt.setColumnWeight(0, 7);
    rpt.setColumnWeight(1, 5);
    rpt.setColumnWeight(2, 5);
    rpt.setColumnWeight(3, 5);
    rpt.setColumnWeight(4, 5);
    rpt.setColumnWeight(5, 5);
    setColumnWeightsFromWidths(rpt);
    
    loadSettingsFromPreferences();
    Account parent;
    long grandTotal;
    // Only direct security sub-accounts of the chosen account are reported; their remaining bases
    // sum into one grand total row.
    if (this.byInvAcctButton.isSelected())
    {
      config.put("inv_acct", this.invAcctList.getSelectedAccount().getAccountNum());
      parent = this.invAcctList.getSelectedAccount();
      this.acctCurr = parent.getCurrencyType();
      rpt.addRow(getAccountRow(parent, false));
      grandTotal = 0L;
      for (int i = 0; i < parent.getSubAccountCount(); i++) {
        if (parent.getSubAccount(i).getAccountType() == Account.AccountType.SECURITY) {
          grandTotal += showSecurityReport(rpt, parent.getSubAccount(i));
        }
      }
      rpt.addRow(getGrandTotalRow(parent, grandTotal));
    }
    else if (this.bySecButton.isSelected())
    {
      // For each investment account, the first direct security sub-account with the chosen
      // currency (searching from the end) gets a header and report; this mode adds no grand total.
      CurrencyType curr = this.securityList.getSelectedAccount().getCurrencyType();
      config.put("security", curr.getIDString());
      this.invAccts = new Vector();
      findAllInvestAccounts(this.book.getRootAccount());
      Enumeration<Account> e = this.invAccts.elements();
      while (e.hasMoreElements())
      {
        parent = (Account)e.nextElement();
        for (int i = parent.getSubAccountCount() - 1; i >= 0; i--) {
          if ((parent.getSubAccount(i).getAccountType() == Account.AccountType.SECURITY) && (parent.getSubAccount(i).getCurrencyType().equals(curr)))
          {
            this.acctCurr = parent.getCurrencyType();
            rpt.addRow(getAccountRow(parent, false));
            showSecurityReport(rpt, parent.getSubAccount(i));
            break;
          }
        }
      }
    }
    else
    {
      // Every investment account found anywhere in the tree gets a header, one block per direct
      // security sub-account, and its own grand total.
      this.invAccts = new Vector();
      findAllInvestAccounts(this.book.getRootAccount());
      Enumeration<Account> e = this.invAccts.elements();
      while (e.hasMoreElements())
      {
        parent = (Account)e.nextElement();
        this.acctCurr = parent.getCurrencyType();
        rpt.addRow(getAccountRow(parent, false));
        grandTotal = 0L;
        for (int i = parent.getSubAccountCount() - 1; i >= 0; i--) {
          if (parent.getSubAccount(i).getAccountType() == Account.AccountType.SECURITY) {
            grandTotal += showSecurityReport(rpt, parent.getSubAccount(i));
          }
        }
        rpt.addRow(getGrandTotalRow(parent, grandTotal));
      }
    }
    storeReportSettings(config, rpt);
    return rpt;
  }
  
  /**
   * Returns the remaining cost basis for one security, or 0 when its basis is invalid or it has no
   * transactions. Transactions are sorted first because the replay carries totalShares forward
   * from lastDate to each transaction's date.
   */
  private long showSecurityReport(Report rpt, Account security)
  {
    CurrencyType curr = security.getCurrencyType();
    
    TransactionSet tSet = this.book.getTransactionSet();
    TxnSet txnSet = tSet.getTransactionsForAccount(security);
    AccountUtil.sortTransactions(txnSet, 0);
    // An invalid basis yields an error row and a blank row, and contributes nothing to the
    // caller's grand total.
    if (!InvestUtil.isCostBasisValid(security))
    {
      rpt.addRow(getErrorRow(security));
      rpt.addRow(RecordRow.BLANK_ROW);
      return 0L;
    }
    if (txnSet.getSize() == 0)
    {
      rpt.addRow(getAccountRow(security, true));
      rpt.addRow(RecordRow.BLANK_ROW);
      return 0L;
    }
    rpt.addRow(getAccountRow(security, false));
    
    long total = 0L;
    long totalShares = 0L;
    int lastDate = 0;
    // Buy and sell types are classed by the sign of the security part's parent amount (negative is
    // a buy, positive a sell, zero keeps the default buy). A dividend counts only when its
    // security part moves shares, and always as a buy. All other types are skipped.
    for (int i = 0; i < txnSet.getSize(); i++)
    {
      boolean isBuy = true;
      int date = 0;
      long shares = 0L;
      long amount = 0L;
      
      AbstractTxn absTxn = txnSet.getTxn(i);
      SplitTxn split = null;
      InvestTxnType type = absTxn.getParentTxn().getInvestTxnType();
      if ((type.isBuy()) || (type.isSell()))
      {
        split = TxnUtil.getSecurityPart(absTxn.getParentTxn());
        if (split.getParentAmount() < 0L) {
          isBuy = true;
        } else if (split.getParentAmount() > 0L) {
          isBuy = false;
        }
      }
      else if ((type.isDividend()) && 
        ((split = TxnUtil.getSecurityPart(absTxn.getParentTxn())).getValue() != 0L))
      {
        if (split.getParentAmount() < 0L) {
          isBuy = true;
        }
      }
      else {
        continue;
      }
      date = split.getDateInt();
      // Rescales shares held for splits between the previous transaction date and this one before
      // this transaction's shares are applied.
      totalShares = curr.adjustValueForSplitsInt(lastDate, totalShares, date);
      lastDate = date;
      shares = split.getValue();
      
      // The fee is the negated commission amount; it raises a buy's cost and is added to a sell's
      // displayed amount.
      long fee = 0L;
      SplitTxn commission = TxnUtil.getCommissionPart(absTxn.getParentTxn());
      if (commission != null) {
        fee = -commission.getParentAmount();
      }
      // Buy example: a parent amount of -1000 with a fee of 10 gives amount 1010, which is added
      // to total.
      if (isBuy)
      {
        totalShares += shares;
        amount -= split.getParentAmount();
        amount += fee;
        
        total += amount;
      }
      else
      {
        // Average cost example, for a sell recorded as -40 shares: total 1000 and 100 shares give
        // perShare 10, so amount becomes 400, totalShares drops to 60 and total to 600.
        if (security.getUsesAverageCost())
        {
          double perShare = (double) total / totalShares;
          amount = (amount - Math.round(shares * perShare));
          totalShares += shares;
        }
        else
        {
          // The tag maps each buy transaction ID to the shares taken from that lot. Each lot's
          // cost per share is its security and commission cost divided by its shares, adjusted for
          // splits up to the sale date. For example, 1010 for 100 shares followed by a 2-for-1
          // split gives 200 shares and 5.05 each, so 50 shares add Math.round(252.5) = 253. Buy
          // IDs that do not resolve are skipped, and a null table leaves the amount at 0.
          Hashtable<String, Long> buyTable = TxnUtil.parseCostBasisTag(split);
          if (buyTable != null) {
            for (Object key : buyTable.keySet())
            {
              String txnID = (String)key;
              
              AbstractTxn buy = tSet.getTxnByID(txnID);
              if (buy != null)
              {
                long buyTotal = 0L;
                SplitTxn buySplit = TxnUtil.getSecurityPart(buy.getParentTxn());
                SplitTxn commissionSplit = TxnUtil.getCommissionPart(buy.getParentTxn());
                if (commissionSplit != null) {
                  buyTotal -= commissionSplit.getParentAmount();
                }
                buyTotal -= buySplit.getParentAmount();
                
                double perShareBought = (double) buyTotal / curr.adjustValueForSplitsInt(buySplit.getDateInt(), buySplit.getValue(), date);
                
                amount += Math.round(perShareBought * ((Long)buyTable.get(txnID)).longValue());
              }
            }
          }
        }
        // The basis is reduced before the fee is added, so the fee shows in the sell row but never
        // lowers the remaining basis.
        total -= amount;
        amount += fee;
      }
      // Shares and amount are shown as absolute values; the sign is carried by which column the
      // amount lands in.
      rpt.addRow(getTxnRow(isBuy, date, Math.abs(shares), Math.abs(amount), total, curr, absTxn));
    }
    rpt.addRow(getTotalRow(total));
    rpt.addRow(RecordRow.BLANK_ROW);
    
    return total;
  }
  
  /**
   * Security rows get a different alignment from investment account rows; with noTxns a zero in
   * acctCurr fills the running total column.
   */
  private RecordRow getAccountRow(Account acct, boolean noTxns)
  {
    RecordRow record = new RecordRow(new String[6], new byte[6], new byte[6], new byte[6], new byte[6]);
    
    record.labels[0] = acct.getAccountName();
    record.align[0] = ((byte)(acct.getAccountType() == Account.AccountType.SECURITY ? 2 : 1));
    
    record.color[0] = ((byte)1);
    record.style[0] = ((byte)2);
    if (noTxns)
    {
      record.labels[5] = this.acctCurr.formatFancy(0L, this.dec);
      record.align[5] = ((byte)2);
      record.color[5] = ((byte)1);
      record.style[5] = ((byte)2);
    }
    record.setReference(acct);
    
    return record;
  }
  
  /**
   * The error text goes in the running total column, with a different color from the account name.
   */
  private RecordRow getErrorRow(Account acct)
  {
    RecordRow record = new RecordRow(new String[6], new byte[6], new byte[6], new byte[6], new byte[6]);
    
    record.labels[0] = acct.getAccountName();
    record.labels[5] = this.mdGUI.getStr("cost_basis_invalid");
    
    record.align[0] = 2;
    record.align[5] = 2;
    
    record.color[0] = 1;
    record.color[5] = 2;
    
    record.style[0] = 2;
    record.style[5] = 2;
    
    record.setReference(acct);
    
    return record;
  }
  
  /**
   * A buy's amount goes in the amount column and a sell's in the cost basis column; every row
   * shows the running total in the last column.
   */
  private RecordRow getTxnRow(boolean isBuy, int date, long shares, long amount, long total, CurrencyType curr, AbstractTxn txn)
  {
    RecordRow rec = new RecordRow(new String[6], new byte[6], new byte[6], new byte[6], new byte[6]);
    if (isBuy)
    {
      rec.labels[0] = this.mdGUI.getStr("sec_buy");
      rec.labels[3] = this.acctCurr.formatFancy(amount, this.dec);
      rec.align[3] = 2;
      rec.color[3] = 1;
      rec.style[3] = 1;
    }
    else
    {
      rec.labels[0] = this.mdGUI.getStr("sec_sell");
      rec.labels[4] = this.acctCurr.formatFancy(amount, this.dec);
      rec.align[4] = 2;
      rec.color[4] = 1;
      rec.style[4] = 1;
    }
    rec.labels[1] = this._dateFormat.format(date);
    rec.labels[2] = curr.formatSemiFancy(shares, this.dec);
    
    rec.labels[5] = this.acctCurr.formatFancy(total, this.dec);
    
    rec.align[0] = 2;
    rec.align[1] = 2;
    rec.align[2] = 2;
    
    rec.align[5] = 2;
    
    rec.setReference(txn);
    
    return rec;
  }
  
  /**
   * Only this row sets the total flag on its last column.
   */
  private RecordRow getTotalRow(long total)
  {
    RecordRow rec = new RecordRow(new String[6], new byte[6], new byte[6], new byte[6], new byte[6]);
    rec.labels[0] = this.mdGUI.getStr("total");
    
    rec.labels[5] = this.acctCurr.formatFancy(total, this.dec);
    
    rec.align[0] = 2;
    rec.align[5] = 2;
    
    rec.style[0] = 2;
    rec.style[5] = 2;
    
    rec.total[5] = 1;
    
    return rec;
  }
  
  /**
   * The label joins the account name with the localized word for total.
   */
  private RecordRow getGrandTotalRow(Account acct, long total)
  {
    RecordRow rec = new RecordRow(new String[6], new byte[6], new byte[6], new byte[6], new byte[6]);
    rec.labels[0] = (acct.getAccountName() + " " + this.mdGUI.getStr("total"));
    
    rec.labels[5] = this.acctCurr.formatFancy(total, this.dec);
    
    rec.align[0] = 1;
    rec.align[5] = 2;
    
    rec.style[0] = 2;
    rec.style[5] = 2;
    
    rec.style[5] = 2;
    
    return rec;
  }
  
  /**
   * Depth-first walk, children visited last to first, so nested investment accounts are included;
   * invAccts must already be created by the caller.
   */
  private void findAllInvestAccounts(Account acct)
  {
    if (acct.getAccountType() == Account.AccountType.INVESTMENT) {
      this.invAccts.addElement(acct);
    }
    for (int i = acct.getSubAccountCount() - 1; i >= 0; i--) {
      findAllInvestAccounts(acct.getSubAccount(i));
    }
  }
  
  /**
   * Both choosers are null-checked because this can run before getConfigPanel has built them.
   */
  public void goneAway()
  {
    if (this.invAcctList != null) {
      this.invAcctList.goneAway();
    }
    if (this.securityList != null) {
      this.securityList.goneAway();
    }
  }
  
  /**
   * Recomputed on every change event from any of the three buttons, so chooser enablement always
   * follows whichever button is selected.
   */
  public void stateChanged(ChangeEvent evt)
  {
    if (evt.getSource() != null) {
      if (this.allAcctsButton.isSelected())
      {
        this.invAcctList.setEnabled(false);
        this.securityList.setEnabled(false);
      }
      else if (this.byInvAcctButton.isSelected())
      {
        this.invAcctList.setEnabled(true);
        this.securityList.setEnabled(false);
      }
      else if (this.bySecButton.isSelected())
      {
        this.invAcctList.setEnabled(false);
        this.securityList.setEnabled(true);
      }
    }
  }
}
