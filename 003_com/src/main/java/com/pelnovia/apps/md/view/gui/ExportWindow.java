/*
 * Shows an export dialog where the user picks a format (QIF, tab-delimited or raw JSON), an
 * account, a date range and a currency, then writes the export to a file chosen in a save dialog.
 * The constructor builds the controls and lays them out in a grid. The format combo box drives
 * formatUpdated, which enables only the options the chosen format uses. When the OK button panel
 * reports button 0, doExport asks for a destination and builds a date filter and an account filter
 * from the current choices. It then calls the controller's QIF or tab-delimited exporter, or
 * writes JSON itself through exportToJSON; once a file is chosen, the dialog closes whether or not
 * the export succeeds.
 */
package com.pelnovia.apps.md.view.gui;

import com.google.gson.stream.JsonWriter;
import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.TxnFilter;
import com.zaltaria.tiksync.SyncableItem;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Export window.
 */
public class ExportWindow extends SecondaryDialog implements ItemListener, OKButtonListener {
  /**
   * The item order fixes the format indices used throughout: 0 is QIF, 1 is tab-delimited and 2 is
   * raw JSON.
   */
  private JComboBox formatChoice;
  private JComboBox currencyTypeChoice;
  private JComboBox dateChoice;
  /**
   * Owns the date combo box and the start and end fields; its all-dates state decides whether
   * doExport builds a transaction filter.
   */
  private DateRangeChooser dateRanger;
  private CurrencyTable currencyTable;
  private AccountSelector accountChoice;
  private AccountBookWrapper wrapper;
  /**
   * Kept as the owner of the save dialog opened in doExport.
   */
  private Frame parentFrame;

  /** constructor */
  public ExportWindow(Frame parent,
                      AccountBookWrapper wrapper_,
                      PelnoviaGUI mdGUI) {
    super(mdGUI, parent, mdGUI.getStr("export_qif_header"));
    wrapper = wrapper_;
    parentFrame = parent;
    // The currency table supplies both the currency combo box model and its default, the base
    // type.
    currencyTable = wrapper.getBook().getCurrencies();
    JPanel main_panel = new JPanel(new GridBagLayout());
    main_panel.setBorder(new EmptyBorder(16, 16, 16, 16));
    getContentPane().add(main_panel);

    formatChoice = new JComboBox(new String[] {
      mdGUI.getStr("format_qif"),
      mdGUI.getStr("format_tabdel"),
            mdGUI.getStr("format_raw_json")
    });

    // Limits the selector to balance-carrying account types; a null account stands for the
    // all-accounts entry and is shown with that label.
    AcctFilter fltr = new AcctFilter() {
      public String format(Account acct) {
        if (acct==null) {
          return mdGUI.getStr("all_accounts");
        }
        return acct.getFullAccountName();
      }

      public boolean matches(Account acct) {
        // Only these six account types are offered; every other type falls through to false.
        switch(acct.getAccountType()) {
        case INVESTMENT:
        case CREDIT_CARD:
        case ASSET:
        case LIABILITY:
        case BANK:
        case LOAN:
          return true;
        }
        return false;
      }
    };

    accountChoice = new AccountSelector(mdGUI, wrapper.getBook(), fltr, null);
    accountChoice.setNullEntryLabel(mdGUI.getStr("all_accounts"));
    // A null selection means every account, and getAccountFilter turns it into
    // ALL_ACCOUNTS_FILTER.
    accountChoice.setNullSelectionAllowed(true);
    accountChoice.setTypeable(false);
    accountChoice.setExtraActions(new MDAction[] {
      new MDAction(mdGUI, "all_accounts") {
        public void actionPerformed(ActionEvent e) {
          accountChoice.setSelectedAccount(null);
        }
      }
    });


    dateRanger = new DateRangeChooser(mdGUI);
    // Starting with all dates means that, unless the user narrows the range, the exporters get a
    // null transaction filter.
    dateRanger.selectAllDates();

    currencyTypeChoice =
      new JComboBox(new CurrencyModel(currencyTable, CurrencyType.Type.CURRENCY));
    currencyTypeChoice.setSelectedItem(currencyTable.getBaseType());

    // y counts grid rows: a label placed with y and its field placed with y++ share one row, and
    // the increment moves later components down.
    int y = 0;
    main_panel.add(new JLabel(mdGUI.getStr("export_qif_header"), JLabel.CENTER),
                    GridC.getc(0, y++).wx(1).colspan(3).fillboth());
    main_panel.add(Box.createVerticalStrut(16),
                    GridC.getc(0, y++));
    main_panel.add(new JLabel(mdGUI.getStr("export_format")+": "),
                    GridC.getc(0, y).label());
    main_panel.add(formatChoice, GridC.getc(1, y++).colspan(2).field());
    main_panel.add(new JLabel(mdGUI.getStr("account")+": "),
                    GridC.getc(0, y).label());
    // The 400-pixel strut shares the account field's cell and gives that column a minimum width.
    main_panel.add(Box.createHorizontalStrut(400), GridC.getc(1, y));
    main_panel.add(accountChoice,
                    GridC.getc(1, y++).colspan(2).field());
    main_panel.add(dateRanger.getChoiceLabel(),
                    GridC.getc(0, y).label());
    dateChoice = (JComboBox)dateRanger.getChoice();
    main_panel.add(dateChoice, GridC.getc(1, y++).colspan(2).field());
    main_panel.add(dateRanger.getStartLabel(),
                    GridC.getc(0, y).label());
    main_panel.add(dateRanger.getStartField(),
                    GridC.getc(1, y++).colspan(2).field());
    main_panel.add(dateRanger.getEndLabel(),
                    GridC.getc(0, y).label());
    main_panel.add(dateRanger.getEndField(),
                    GridC.getc(1, y++).colspan(2).field());
    main_panel.add(new JLabel(mdGUI.getStr("currency")+": "),
                    GridC.getc(0, y).label());
    main_panel.add(currencyTypeChoice,
                    GridC.getc(1, y++).colspan(2).field());
    // The strut takes all extra vertical weight, so spare height goes here and the button panel
    // stays at the bottom.
    main_panel.add(Box.createVerticalStrut(16),
                    GridC.getc(0, y++).wy(1));

    // The panel reports presses to buttonPressed with an index, where 0 exports and 2 cancels.
    main_panel.add(new OKButtonPanel(mdGUI, this, 3),
                    GridC.getc(0, y++).wx(1).colspan(3).fillx());

    // Calling formatUpdated once after adding the listener makes the initial enabled state match
    // the default selection, index 0 (QIF), which enables every option.
    formatChoice.addItemListener(this);
    formatUpdated();

    // Any exception from pack is ignored, and the window is then sized to its preferred size plus
    // 20 pixels each way.
    try {
      pack();
    } catch (Exception e) {}
    Dimension sz = getPreferredSize();
    AwtUtil.setupWindow(this, sz.width + 20, sz.height + 20, parent);
  }

  /** Called when the user switches formats */
  private void formatUpdated() {
    // Index 0 (QIF) enables account, date and currency; index 1 (tab-delimited) enables account
    // and date; index 2 (JSON) disables all three.
    int fmt = formatChoice.getSelectedIndex();
    boolean enableDate = fmt==0 || fmt==1;
    boolean enableCurr = fmt==0;
    boolean enableAcct = fmt==0 || fmt==1;

    // A disabled selector is reset to all accounts, so switching back to QIF or tab-delimited
    // starts from the all-accounts entry.
    if (!enableAcct)
      accountChoice.setSelectedAccount(null);
    accountChoice.setEnabled(enableAcct);
    currencyTypeChoice.setEnabled(enableCurr);
    dateRanger.setEnabled(enableDate);
  }

  /**
   * Combo boxes fire an item event for both the deselected and the selected item, so formatUpdated
   * may run twice per switch; each run gives the same result because it reads only the current
   * index.
   */
  public void itemStateChanged(ItemEvent evt) {
    if (evt.getSource() == formatChoice)
      formatUpdated();
  }

  /**
   * Builds the account filter for the QIF and tab-delimited exporters: no selection yields
   * ALL_ACCOUNTS_FILTER, otherwise the filter matches only accounts equal to the selected one.
   */
  private AcctFilter getAccountFilter() {
    final Account selAcct = accountChoice.getSelectedAccount();
    if (selAcct==null) {
      return AcctFilter.ALL_ACCOUNTS_FILTER;
    } else {
      return new AcctFilter() {
        public String format(Account acct) {
          return acct.getFullAccountName();
        }

        public boolean matches(Account acct) {
          return acct.equals(selAcct);
        }
      };
    }
  }

  /** Called when the export is performed. */
  private void doExport() {
    // With no book wrapper there is nothing to export, so the dialog just closes.
    if (null == wrapper) {
      goAwayNow();
      return;
    }
    AccountBook book = wrapper.getBook();
    int fmt = formatChoice.getSelectedIndex();

    FileDialog fwin = new MDFileDialog(parentFrame,
                                     mdGUI.getStr("choose_exp_file_title"),
                                     FileDialog.SAVE);
    String fileExt;
    // The extension follows the format index: 0 gives .qif, 2 gives .json, and 1 or any other
    // index gives .txt.
    switch(fmt) {
    case 0: fileExt = ".qif"; break;
            case 2: fileExt = ".json"; break;
    default: fileExt = ".txt"; break;
    }

    // The suggested name is the book name with its extension replaced by the format's extension.
    // For example, "Home.pelnovia" becomes "Home.qif" for QIF. If the book has no name, the
    // suggestion is empty.
    String file = "";
    String fileName = book.getName();
    if (null != fileName) {
      file = StringUtils.stripExtension(fileName)+fileExt;
    }

    fwin.setFile(file);
    // A final copy is needed for the anonymous filter, which lists only names ending in the chosen
    // extension.
    final String fileExtension = fileExt;
    fwin.setFilenameFilter(new FilenameFilter() {
      public boolean accept(File f, String name) {
        return name.endsWith(fileExtension);
      }
    });

    // The save dialog starts in the data directory preference when one is set.
    String default_dir = prefs.getSetting("gen.data_dir", null);
    if (null != default_dir)
      fwin.setDirectory(default_dir);

    // A cancelled dialog leaves the file or directory null, so nothing is exported and this window
    // stays open.
    fwin.setVisible(true);
    file = fwin.getFile();
    String dir = fwin.getDirectory();
    if (null != file && null != dir) {
      File f = new File(dir, file);
      try {
        Main main = mdGUI.getMain();
        TxnFilter filter = null;
        // A filter is built only for a narrowed range; it keeps transactions whose date int the
        // range contains, otherwise filter stays null.
        if (!dateRanger.getAllDatesSelected()) {
          final DateRange dateRange = dateRanger.getDateRange();
          filter = new TxnFilter() {
            public boolean containsTxn(AbstractTxn txn) {
              return dateRange.containsInt(txn.getDateInt());
            }
          };
        }
        // Only QIF uses the selected currency; all three formats use the same filter and account
        // selection, except JSON, which uses neither.
        if (fmt == 0) {
          main.exportAllAccountsIntoQIF(wrapper,
                                           f,
          (CurrencyType)currencyTypeChoice.getSelectedItem(),
          filter,
          getAccountFilter());
        } else if (fmt == 1) {
          main.exportAllAccountsIntoTD(wrapper, f, filter, getAccountFilter());
        } else if (fmt == 2) {
          exportToJSON(f);
        }
      } catch (Exception e) {
        // Any failure is shown to the user with the export-error text and the exception message,
        // and its stack trace is logged; the dialog still closes below.
        mdGUI.showErrorMessage(mdGUI.getStr("qif_export_error")+": "+e.getMessage());
        System.err.println("Export error: "+e);
        e.printStackTrace(System.err);
      }
      goAwayNow();
    }
  }

  /**
   * Button 0 runs the export and button 2 closes the dialog; any other index does nothing.
   */
  public void buttonPressed(int i) {
    if (i == 0) {
      doExport();
    } else if (i == 2) {
      goAwayNow();
    }
  }

  /**
   * Writes a single JSON object with "metadata", "all_items" and "local_settings". Every item
   * parameter is written as a string, with "" when the key has no value. Items that are not
   * PelnoviaSyncableItem are skipped.
   */
  private void exportToJSON(File toFile) throws IOException {
    AccountBookWrapper wrapper = this.wrapper;
    AccountBook book = wrapper.getBook();
    // The JsonWriter wraps a FileWriter, and closing the writer at the end also flushes and closes
    // the file.
    JsonWriter jsonWriter = new JsonWriter(new FileWriter(toFile));
    jsonWriter.setIndent("  ");
    jsonWriter.beginObject();
    // The metadata holds the build, the export date, the book's name and folder path, and one
    // id-and-build object per loaded module.
    jsonWriter.name("metadata").beginObject();
    jsonWriter.name("exporter").value("Pelnovia 2020.2 (1929)");
    jsonWriter.name("pelnovia_build").value(mdGUI.getMain().getBuild());
    jsonWriter.name("export_date").value(DateUtil.getStrippedDateInt());
    jsonWriter.name("file_name").value(book.getName());
    jsonWriter.name("file_path").value(book.getRootFolder().getAbsolutePath());
    jsonWriter.name("extensions").beginArray();
    for (FeatureModule extension : mdGUI.getMain().getLoadedModules()) {
      jsonWriter.beginObject();
      jsonWriter.name("id").value(extension.getIDStr());
      jsonWriter.name("build").value(extension.getBuild());
      jsonWriter.endObject();
    }
    jsonWriter.endArray();
    jsonWriter.endObject();

    jsonWriter.name("all_items");
    jsonWriter.beginArray();
    // Items come from the syncer's synced document, each written as one object of its parameter
    // keys and values.
    for (SyncableItem item : book.getSyncer().getSyncedDocument().allItems()) {
      if (item instanceof PelnoviaSyncableItem) {
        PelnoviaSyncableItem mdItem = (PelnoviaSyncableItem) item;
        jsonWriter.beginObject();
        for (String key : mdItem.getParameterKeys()) {
          jsonWriter.name(key);
          jsonWriter.value(mdItem.getParameter(key, ""));
        }
        jsonWriter.endObject();
      }
    }
    jsonWriter.endArray();
    jsonWriter.name("local_settings");
    jsonWriter.beginObject();
    LocalStorage local = book.getLocalStorage();
    // Local storage is written as one name and value pair per key, in the key set's order.
    for (String key : local.keySet()) {
      jsonWriter.name(key);
      jsonWriter.value(local.get(key));
    }
    jsonWriter.endObject();

    jsonWriter.endObject();
    jsonWriter.close();
  }

}
