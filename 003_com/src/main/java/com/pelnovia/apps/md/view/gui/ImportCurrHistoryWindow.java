/*
 * Dialog that fills a currency's price history, either from a chosen file through SnapshotImporter
 * or from the prices of existing security transactions. The OK button, relabelled as import, leads
 * through buttonPressed to doImport. doImport suspends GUI refresh and balance recalculation while
 * it runs, restores both in a finally block, and closes the dialog only on success. The file path
 * runs chooseFile, then checkFile to detect the format and count records, then importData. The
 * transaction path walks the accounts under the root account.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.SnapshotImporter;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FilenameFilter;
import java.text.MessageFormat;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ImportCurrHistoryWindow
  extends SecondaryDialog
  implements OKButtonListener
{
  private final CurrencyType _currencyType;
  private final OKButtonPanel _okButtonPanel;
  private final Account _rootAccount;
  private AccountBook book;
  private final Frame _parentFrame;
  /**
   * Cleared at the start of each import and exposed through getImportSuccess.
   */
  private boolean _success = false;
  
  /**
   * Item count reported by detectFormat; it fills the success and partial-import messages.
   */
  private int _recordCount = 0;
  
  private JRadioButton fromFileRadio;
  private JRadioButton fromTxnsRadio;
  
  public ImportCurrHistoryWindow(CurrencyType currencyType, Frame parentFrame, Account rootAccount, PelnoviaGUI mdGUI)
  {
    super(mdGUI, parentFrame, mdGUI.getStr("import_price_hist"), true);
    this._parentFrame = parentFrame;
    this._currencyType = currencyType;
    book = rootAccount.getBook();
    this._rootAccount = rootAccount;
    
    GridBagLayout gridbag = new GridBagLayout();
    JPanel mainPanel = new JPanel(gridbag);
    mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));
    getContentPane().add(mainPanel);
    
    fromFileRadio = new JRadioButton(mdGUI.getStr("import_hist_from_file"));
    fromTxnsRadio = new JRadioButton(mdGUI.getStr("import_from_txns"));
    ButtonGroup sourceBG = new ButtonGroup();
    sourceBG.add(fromFileRadio);
    sourceBG.add(fromTxnsRadio);
    // Transactions are the default source.
    fromTxnsRadio.setSelected(true);
    
    this._okButtonPanel = new OKButtonPanel(mdGUI, this, 3);
    
    this._okButtonPanel.getOKButton().setText(mdGUI.getStr("import"));
    
    int y = 0;
    
    mainPanel.add(fromTxnsRadio, GridC.getc(0, y++).west());
    mainPanel.add(new JLabel(mdGUI.getStr("import_hist_from_txns_desc")), GridC.getc(0, y++).insets(10, 16, 20, 0).fillboth().northWest());
    mainPanel.add(fromFileRadio, GridC.getc(0, y++).west());
    // The 400-pixel strut shares its grid cell with the file description label, which keeps that
    // column at least that wide.
    mainPanel.add(Box.createHorizontalStrut(400), GridC.getc(0, y));
    mainPanel.add(new JLabel(mdGUI.getStr("import_hist_desc")), GridC.getc(0, y++).insets(10, 16, 20, 0).fillboth().northWest());
    mainPanel.add(Box.createVerticalStrut(8), GridC.getc(0, y++).wy(1.0F));
    mainPanel.add(this._okButtonPanel, GridC.getc(0, y).wx(1.0F).colspan(3).fillx());
    try
    {
      pack();
    }
    catch (Exception e) {}
    Dimension prefSz = getPreferredSize();
    // The window gets its preferred height and a width 20 pixels more than its preferred width.
    AwtUtil.setupWindow(this, prefSz.width + 20, prefSz.height, parentFrame);
    setResizable(false);
  }
  
  public boolean getImportSuccess()
  {
    return this._success;
  }
  
  /**
   * Code 0 runs the import and code 2 closes the dialog; other codes do nothing.
   */
  public void buttonPressed(int answerCode)
  {
    if (answerCode == 0) {
      doImport();
    }
    else if (answerCode == 2) {
      goAway();
    }
  }
  
  /**
   * Returns a ready importer, or null after showing an error. A positive detectFormat result is
   * the item count. Zero or a negative code maps to a message: for example, -2 maps to file not
   * found, and 0, which matches no listed code, falls through to the generic read error.
   */
  private SnapshotImporter checkFile(File f)
  {
    SnapshotImporter importer = new SnapshotImporter(f, this._currencyType, this.prefs.getShortDateFormatter(), this.prefs.getDecimalChar());
    
    int itemCount = importer.detectFormat();
    String errorMessage = null;
    if (itemCount <= 0)
    {
      if (itemCount == -2) {
        errorMessage = this.mdGUI.getStr("file_not_found");
      } else if (itemCount == -3) {
        errorMessage = this.mdGUI.getStr("error_opening_file");
      } else if ((itemCount == -4) || (itemCount == -7) || (itemCount == -9)) {
        errorMessage = this.mdGUI.getStr("bad_format_file");
      } else if (itemCount == -5) {
        errorMessage = this.mdGUI.getStr("unable_to_read_file");
      } else if ((itemCount == -1) || (itemCount == -6)) {
        errorMessage = this.mdGUI.getStr("import_csv_error_nodata");
      } else if (itemCount == -8) {
        errorMessage = this.mdGUI.getStr("import_csv_error_columns");
      } else {
        errorMessage = this.mdGUI.getStr("file_read_error");
      }
      this.mdGUI.showErrorMessage(this, errorMessage);
      return null;
    }
    this._recordCount = itemCount;
    return importer;
  }
  
  /**
   * Returns the chosen file, or null when the dialog yields no file or directory. It opens in the
   * last import directory, falls back to the data directory setting, and remembers the directory
   * the user picks; the filter accepts any non-blank name.
   */
  private File chooseFile()
  {
    FileDialog fwin = new MDFileDialog(this._parentFrame, this.mdGUI.getStr("choose_file"), 0);
    fwin.setFilenameFilter(new FilenameFilter()
    {
      public boolean accept(File dir, String name)
      {
        return !StringUtils.isBlank(name);
      }
    });
    String defaultDir = this.prefs.getSetting("gen.import_dir", this.prefs.getSetting("gen.data_dir", null));
    if (defaultDir != null) {
      fwin.setDirectory(defaultDir);
    }
    fwin.setVisible(true);
    String fileName = fwin.getFile();
    String dirName = fwin.getDirectory();
    if ((fileName == null) || (dirName == null)) {
      return null;
    }
    this.prefs.setSetting("gen.import_dir", dirName);
    
    return new File(dirName, fileName);
  }
  
  private void doImport()
  {
    // Cleared first so that a cancelled or failed attempt reports false.
    this._success = false;
    try
    {
      this._okButtonPanel.getOKButton().setEnabled(false);
      this.mdGUI.setSuspendRefresh(true);
      book.setRecalcBalances(false);
      
      String message;
      if (fromTxnsRadio.isSelected())
      {
        importFromTxns();
        
        this._success = true;
      }
      else
      {
        File f = chooseFile();
        if (f == null) {
          // Returning here still runs the finally block, so cancelling the file choice restores
          // refresh, balances and the OK button and leaves the dialog open.
          return;
        }
        SnapshotImporter importer = checkFile(f);
        if (importer == null) {
          return;
        }
        int result = importer.importData();
        if (result >= 0)
        {
          if (result >= 0)
          {
            // A result of 0 gives the full-success message with the detected count; a positive
            // result goes into the partial message next to that count; a negative result shows an
            // error and keeps the dialog open.
            if (result == 0) {
              message = MessageFormat.format(this.mdGUI.getStr("import_success_fmt"), new Object[] { Integer.valueOf(this._recordCount) });
            } else {
              message = MessageFormat.format(this.mdGUI.getStr("import_partial_fmt"), new Object[] { Integer.valueOf(result), Integer.valueOf(this._recordCount) });
            }
            this.mdGUI.showInfoMessage(message);
          }
          this._success = true;
        }
        else
        {
          this.mdGUI.showErrorMessage(this, this.mdGUI.getStr("import_price_hist_error"));
        }
      }
    }
    finally
    {
      this._okButtonPanel.getOKButton().setEnabled(true);
      this.mdGUI.setSuspendRefresh(false);
      book.setRecalcBalances(true);
    }
    // close only after the UI and balance recalculation have been restored
    if (this._success) {
      goAwayNow();
    }
  }
  
  /**
   * Does nothing unless the currency is a security, yet doImport still counts that as success and
   * closes. Otherwise, each security account under the root whose currency equals this one feeds
   * its transactions into the price history.
   */
  private void importFromTxns()
  {
    if (this._currencyType.getCurrencyType() != CurrencyType.Type.SECURITY) {
      return;
    }
    Iterator iter = AccountUtil.getAccountIterator(this._rootAccount);
    while (iter.hasNext())
    {
      Account acct = (Account)iter.next();
      if ((acct.getAccountType() == Account.AccountType.SECURITY) && 
        (acct.getCurrencyType().equals(this._currencyType))) {
        importFromSecurityTxns(acct);
      }
    }
  }
  
  private void importFromSecurityTxns(Account secAcct)
  {
    TxnSet txnSet = this.book.getTransactionSet().getTransactionsForAccount(secAcct);
    
    // Only splits with a non-zero value record a snapshot on the split's date. The split's rate
    // passes through getUserRate against the currency of the parent transaction's account, and
    // that currency is stored with the snapshot, which is synced at once.
    AccountUtil.sortTransactions(txnSet, 0);
    for (int i = 0; i < txnSet.getSize(); i++)
    {
      AbstractTxn txn = txnSet.getTxn(i);
      if ((txn instanceof SplitTxn))
      {
        SplitTxn split = (SplitTxn)txn;
        if (split.getValue() != 0L)
        {
          CurrencyType investCurr = split.getParentTxn().getAccount().getCurrencyType();
          double rate = CurrencyUtil.getUserRate(investCurr, this._currencyType, split.getRate());
          
          this._currencyType.setSnapshotInt(split.getDateInt(), rate, investCurr).syncItem();
        }
      }
    }
  }
}
