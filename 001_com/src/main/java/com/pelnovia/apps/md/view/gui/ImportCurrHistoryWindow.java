/*
 * Modal dialog that fills a security currency's price history, either from a user-chosen snapshot
 * file or from the transactions of security accounts held in that currency. The OK button reaches
 * doImport through buttonPressed. doImport disables OK and suspends GUI refresh and balance
 * recalculation, then restores all three in a finally block on every exit. The file path runs
 * chooseFile, then checkFile (format detection and error messages), then importData and a summary
 * message. The transaction path walks every account under the root account. The dialog closes only
 * when doImport reaches its end, and callers read the outcome with getImportSuccess.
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

/**
 * Dialog used to import price history into a security currency, either
 * from a snapshot file or from the security's transactions.
 */  

public class ImportCurrHistoryWindow extends SecondaryDialog
  implements OKButtonListener
{
  private final CurrencyType    _currencyType;
  private final OKButtonPanel   _okButtonPanel;
  private final Account         _rootAccount;
  private       AccountBook     book;
  private final Frame           _parentFrame;
  /**
   * Set to true only after an import branch finishes; reset at the start of each doImport.
   */
  private boolean			   _success = false;
  /**
   * Item count found by detectFormat; used as the total in the result messages.
   */
  private int				   _recordCount = 0;
  /**
   * The transaction source is selected by default.
   */
  private JRadioButton fromFileRadio, fromTxnsRadio;

  public ImportCurrHistoryWindow(CurrencyType ct,
                                 Frame parentFrame,
                                 Account rootAccount,
                                 PelnoviaGUI mdGUI)
  {
    super(mdGUI, parentFrame, mdGUI.strings().import_price_hist, true);
    _parentFrame=parentFrame;
    _currencyType=ct;
    book=rootAccount.getBook();
    _rootAccount=rootAccount;
    GridBagLayout gridbag=new GridBagLayout ();
    JPanel mainPanel=new JPanel(gridbag);
    mainPanel.setBorder(BorderFactory.createEmptyBorder(20,20,10,20));
    getContentPane().add(mainPanel);
    fromFileRadio = new JRadioButton(strings.import_hist_from_file);
    fromTxnsRadio = new JRadioButton(strings.import_from_txns);
    ButtonGroup sourceBG = new ButtonGroup();
    sourceBG.add(fromFileRadio); sourceBG.add(fromTxnsRadio);
    fromTxnsRadio.setSelected(true);
    
    _okButtonPanel=new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL);
    _okButtonPanel.getOKButton().setText(strings._import);
    int y=0;
    mainPanel.add(fromTxnsRadio, GridC.getc(0,y++).west().fillx());
    mainPanel.add (new JLabel(strings.import_hist_from_txns_desc),
		GridC.getc(0,y++).insets(10,16,20,0).fillboth().northWest());
    mainPanel.add(fromFileRadio, GridC.getc(0,y++).west().fillx());
    mainPanel.add(Box.createHorizontalStrut(400), GridC.getc(0,y));
    mainPanel.add (new JLabel(strings.import_hist_desc),
                   GridC.getc(0,y++).insets(10,16,20,0).fillboth().northWest());
    mainPanel.add (Box.createVerticalStrut(8), GridC.getc(0,y++).wy(1.0f));
    mainPanel.add (_okButtonPanel, GridC.getc(0,y).wx(1.0f).colspan(3).fillx());

    try {
      // Any exception from pack is ignored, and the sizing below still runs.
      pack();
    } catch(Exception e) {}

    // The preferred size becomes the minimum so the window cannot shrink below its packed layout;
    // 20 pixels of extra width are added when it is placed.
    setMinimumSize(getPreferredSize());
    Dimension prefSz = getPreferredSize();
    AwtUtil.setupWindow(this, prefSz.width+20, prefSz.height, parentFrame);
  }

  public boolean getImportSuccess() { return _success; }

  public void buttonPressed(int buttonID)
  {
    // ANSWER_OK runs the import and ANSWER_CANCEL closes the dialog; any other id is ignored.
    if (buttonID==OKButtonPanel.ANSWER_OK) doImport();
    else if (buttonID==OKButtonPanel.ANSWER_CANCEL) goAway();
  }

  /**
   * Checks the format of the given file, showing an error dialog to the
   * user if it can't be imported.
   */
  private SnapshotImporter checkFile(File f)
  {
    // The importer parses dates and numbers with the user's short date format and decimal
    // character.
    SnapshotImporter importer=new SnapshotImporter(f, _currencyType,
					           prefs.getShortDateFormatter(),
				                   prefs.getDecimalChar());
    int itemCount=importer.detectFormat();
    String errorMessage=null;
    // Zero and negative results are failures: for example -4, -7 and -9 all mean a bad format,
    // while 0 or any unlisted code falls to the generic read error.
    if (itemCount<=0) {
      switch (itemCount) {
        case -2:
          errorMessage=strings.file_not_found;
          break;
        case -3:
          errorMessage=strings.error_opening_file;
          break;
        case -4:
        case -7:
        case -9:
          errorMessage=strings.bad_format_file;
          break;
        case -5:
          errorMessage=strings.unable_to_read_file;
          break;
        case -1:
        case -6:
          errorMessage=strings.import_csv_error_nodata;
          break;
        case -8:
          errorMessage=strings.import_csv_error_columns;
          break;                    
        default:
          errorMessage=strings.file_read_error;
      }
      mdGUI.showErrorMessage(this,errorMessage);
      return null;
    }
    _recordCount=itemCount;
    return importer;
  }

  private File chooseFile()
  {
    // The filter accepts any name that is not blank, so the file type is judged later by
    // detectFormat.
    FileDialog fwin=new MDFileDialog(_parentFrame,strings.choose_file,
				   FileDialog.LOAD);
    fwin.setFilenameFilter(new FilenameFilter () {
      public boolean accept(File dir, String name)
      {
        return !StringUtils.isBlank(name);
      }
    });
    // Starts in the last import directory, otherwise the data directory, otherwise the dialog's
    // own default.
    String defaultDir=prefs.getSetting("gen.import_dir",
			 prefs.getSetting("gen.data_dir",null));
    if (defaultDir!=null) fwin.setDirectory(defaultDir);
    fwin.setVisible(true);
    String fileName=fwin.getFile();
    String dirName=fwin.getDirectory();
    // Either value being null means the dialog was cancelled.
    if (fileName==null || dirName==null) return null;
    // Remembers the chosen directory for the next import.
    prefs.setSetting("gen.import_dir",dirName);
    return new File (dirName, fileName);
  }

  private void doImport ()
  {
    _success=false;
    try {
      _okButtonPanel.getOKButton().setEnabled(false);
      mdGUI.setSuspendRefresh(true);
      book.setRecalcBalances(false);
      if (fromTxnsRadio.isSelected()) {
        importFromTxns();
        _success = true;
      } else {
        // get the filename
        File f=chooseFile();
        // Returning here still runs the finally block, but skips goAwayNow, so the dialog stays
        // open for another try.
        if (f==null) return;
      
        // look at the file
        SnapshotImporter importer=checkFile(f);
        if (importer==null) return;

        // if we got through this, its okay
        int result=importer.importData();
        // A negative result reports an error and keeps the dialog open.
        if (result<0) {
          mdGUI.showErrorMessage(this,strings.import_price_hist_error);
          return;
        }
        // A result of 0 reports full success with _recordCount; a positive result fills the
        // partial message, for example result 3 with count 10.
        if ((result>0) || (result==0)) {
          String message;
          if (result==0) {
            message=MessageFormat.format(strings.import_success_fmt,
				    new Object[] {Integer.valueOf (_recordCount)});
          } else {
            message=MessageFormat.format(strings.import_partial_fmt,
				    new Object[] {Integer.valueOf (result),
						  Integer.valueOf(_recordCount)});
          }
          mdGUI.showInfoMessage(message);
        }
        _success=true;
      }
    } finally {
      // Runs on every exit, including the early returns, so refresh and balance recalculation are
      // never left off.
      _okButtonPanel.getOKButton().setEnabled(true);
      mdGUI.setSuspendRefresh(false);
      book.setRecalcBalances(true);
    }
    goAwayNow();
  }
  
  private void importFromTxns() {
    // A currency that is not a security imports nothing, yet the caller still records success.
    if(_currencyType.getCurrencyType()!=CurrencyType.Type.SECURITY) { return; }
    for(Iterator iter = AccountUtil.getAccountIterator(_rootAccount); iter.hasNext(); ) {
      Account acct = (Account)iter.next();
      // Only security accounts whose currency equals this one are scanned.
      if(acct.getAccountType()!=Account.AccountType.SECURITY) continue;
      if(acct.getCurrencyType().equals(_currencyType)) {
        importFromSecurityTxns(acct);
      }
    }
  }
  
  private void importFromSecurityTxns(Account secAcct) {
    TxnSet txnSet = book.getTransactionSet().getTransactionsForAccount(secAcct);
    // Transactions are sorted before snapshots are written in that order.
    AccountUtil.sortTransactions(txnSet, 0);
    for(int i=0; i<txnSet.getSize(); i++) {
      AbstractTxn txn = txnSet.getTxn(i);
      if(!(txn instanceof SplitTxn)) continue;
      SplitTxn split = (SplitTxn)txn;
      // Splits with a zero value add no snapshot.
      if(split.getValue()==0) continue;
      CurrencyType investCurr = split.getParentTxn().getAccount().getCurrencyType();
      // The split's rate is turned into a user rate between the currency of the parent
      // transaction's account and this security.
      double rate = CurrencyUtil.getUserRate(investCurr, _currencyType, split.getRate());
      // One snapshot per split, keyed by the split's date, is stored and synced right away.
      _currencyType.setSnapshotInt(split.getDateInt(), rate, investCurr).syncItem();
    }
  }
  
}
