/*
 * Static helpers shared by the report and graph viewers. They convert comma-separated account
 * lists to and from list or selector selections, and carry out the viewers' print, save,
 * clipboard-copy and PNG-export actions. They also store named report specs in the book and format
 * balances, shares, ROI and transaction text for display. Report text output goes through
 * exportDelimited, which copyReport uses to put tab-delimited text on the clipboard; escape keeps
 * each cell on one line and free of the delimiter. No state is kept; the only field is the
 * placeholder string shown when a balance is missing.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.SyncableItem;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.AccountListModel;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.graphtool.GraphViewer;
import com.pelnovia.apps.md.view.gui.print.MDPrinter;
import com.pelnovia.apps.md.view.gui.select.IAccountSelector;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.ResizingTextArea;
import com.pelnovia.util.StringUtils;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.filechooser.FileFilter;

/**
 * Abstract and holding only static members, so it is used without an instance.
 */
public abstract class GraphReportUtil {

  /**
   * Placeholder returned by formatBalance when the balance equals Long.MIN_VALUE; formatShares
   * compares against it to skip decimal fixing.
   */
  static final String NO_BALANCE = "--";

  /*----------- Selection Utilities ------------------------------------------*/

  public static void selectIndices(String acctStr, JList list, AccountListModel model) {
    // Cleared first so the final selection holds only the accounts parsed from acctStr.
    list.clearSelection();
    String[] acctsArray = StringUtils.split(acctStr, ',');
    ArrayList<Integer> accts = new ArrayList<Integer>();
    for (int i=0; i<acctsArray.length; i++) {
      // Each token is parsed as an account number; a non-numeric token or any lookup failure is
      // caught below and that token is skipped, so "12,abc,40" selects only 12 and 40 if both are
      // shown.
      try {
        int acctID = Integer.parseInt(acctsArray[i]);
        Account acct = model.getRoot().getBook().getAccountByNum(acctID);
        if (acct != null) {
          int idx = model.getIndexForAccount(acct);
          // A negative index means the account exists in the book but is not listed in this model,
          // so it is left out.
          if (idx >= 0) {
            accts.add(new Integer(idx));
          }
        }
      } catch (Exception ignored) {}
    }
    // setSelectedIndices needs a primitive int array, so the boxed indices are copied over.
    int[] selIdxs = new int[accts.size()];
    for (int i=0; i<selIdxs.length; i++) {
      selIdxs[i] = accts.get(i).intValue();
    }
    list.setSelectedIndices(selIdxs);
  }

  public static void selectIndices(AccountBook book, String acctStr, IAccountSelector selector) {
    // Defaults reset to true, so the new list replaces whatever was selected before.
    selectIndices(book, acctStr, selector, true);
  }

  public static void selectIndices(String acctStr, IAccountSelector selector, boolean reset) {
    // Uses the account book currently open in the main object.
    selectIndices(Main.mainObj.getCurrentAccountBook(), acctStr, selector, reset);
  }

  public static void selectIndices(String acctStr, IAccountSelector selector) {
    selectIndices(Main.mainObj.getCurrentAccountBook(), acctStr, selector);
  }

  /**
   * Updates the selection set of an account selector based on a set of account ids, typically taken from
   * a URL that was loaded.
   *
   * @param book The book from which to derive the set of accounts.
   * @param acctStr The comma separated list of account ids that need to be selected in the account selector
   * @param selector The account selector itself, which will be updated.
   * @param reset If the selection should reset the current set before adding
   */
  public static void selectIndices(AccountBook book, String acctStr, IAccountSelector selector, boolean reset) {
    // A blank list returns before the filter is touched, so the current selection stays even when
    // reset is true.
    if (StringUtils.isBlank(acctStr)) {
      return;
    }
    // The selector's filter is changed in place and then set back, so the selector picks up the
    // new inclusions.
    final AccountFilter filter = selector.getAccountFilter();
    if (reset) {
      filter.reset();
    }

    // The split tokens are handed to the filter as strings; how each id is matched is left to the
    // filter.
    filter.addIncludedAccounts(book, StringUtils.split(acctStr, ','));
    selector.setAccountFilter(filter);
  }

  /**
   * Turns an older list of account names into a list of account numbers, looking each name up
   * under the root account; "Food,Rent" could become "12,40". A blank input gives an empty string.
   */
  public static String convertLegacyAccountListURL(AccountBook book, String acctStr) {
    final StringBuilder result = new StringBuilder();
    if(StringUtils.isBlank(acctStr)) {
      return result.toString();
    }
    final String[] acctsArray = StringUtils.split(acctStr, ',');
    for (String accountName : acctsArray) {
      final Account account = book.getRootAccount().getAccountByName(accountName);

      if(account == null) {
        // Unknown names are reported on standard error and dropped rather than failing the whole
        // conversion.
        System.err.println("Unable to find account processing an account URL. Account name not found: " + accountName);
      } else {
        // The comma goes in only once something has been written, so skipped names never leave
        // leading or doubled commas.
        if(result.length() > 0) {
          result.append(",");
        }
        result.append(Integer.toString(account.getAccountNum()));
      }
    }
    return result.toString();
  }

  /**
   * Builds a map whose keys are the selected accounts and whose values are all empty, so it works
   * as a set and repeats collapse; each selected value must be an Account or the cast fails.
   */
  public static HashMap<Account, String> getAccountsMap(JList list) {
    HashMap<Account, String> map = new HashMap<Account, String>();
    Object[] sel = list.getSelectedValues();
    for (int i=0; sel!= null && i < sel.length; i++) {
      map.put((Account)sel[i], "");
    }
    return map;
  }

  /**
   * Joins account numbers with commas in the collection's iteration order; an empty collection
   * gives "". The first selectIndices reads this format back.
   */
  public static String encodeAcctList(Collection<Account> coll) {
    final StringBuilder sb = new StringBuilder();
    for (Account acct : coll) {
      if (sb.length() > 0) {
        sb.append(",");
      }
      sb.append(acct.getAccountNum());
    }
    return sb.toString();
  }

  /**
   * Converts the selected accounts to a comma separated list of account IDs.
   *
   * Used to build encoded URLs for reports.
   *
   * @param selector The account selector component from which the set of selected accounts should be encoded for storage.
   * @return The comma separated list of account IDs (or UUIDs) that were selected in the selector.
   */
  public static String encodeAcctList(IAccountSelector selector) {
    final StringBuilder result = new StringBuilder();
    // Ids are written exactly as the selector returns them, in its order.
    for (String acctOrTypeId : selector.getSelectedAccountIds()) {
      if (result.length() > 0) {
        result.append(",");
      }
      result.append(acctOrTypeId);
    }
    return result.toString();
  }

  /**
   * Gets a collapsed list of accounts contained in an account filter and encodes them as a comma separated list.
   *
   * @param filter The filter that was used by the account selector to tell us what was selected.
   * @return The comma separated list of account ids (or UUIDs) that can be encoded into a URL for later processing,
   */
  public static String encodeAcctList(AccountFilter filter) {
    final StringBuilder result = new StringBuilder();
    // Same comma join, but over the filter's collapsed inclusion list instead of the selector's
    // selection.
    for (String acctOrTypeId : filter.getAllIncludedCollapsed()) {
      if (result.length() > 0) {
        result.append(",");
      }
      result.append(acctOrTypeId);
    }
    return result.toString();
  }

  /**
   * Returns an AccountFilter object, derived from the account filter passed in, with the specified account types met by
   * the list of included accounts.
   * @param rootAccount the root account for the book, from which all accounts can be derived
   * @param mainFilter the main account filter, which includes all the accounts to filter over
   * @param accountTypes the list of account types to create a new filter around. (Say Income and Expense)
   * @return a new account filter
   */
  public static AccountFilter deriveAccountFilter(Account rootAccount, AccountFilter mainFilter, Account.AccountType[] accountTypes) {
    // The new filter reuses the main filter's display key and only allows the given types.
    final AccountFilter newFilter = new AccountFilter(mainFilter.getAllDisplayResourceKey());
    for (Account.AccountType accountType : accountTypes) {
      newFilter.addAllowedType(accountType);
    }
    // The full account list is built from the new filter so it reflects the allowed types, and is
    // attached before any account is included.
    final FullAccountList fullAccountList = new FullAccountList(rootAccount.getBook(), newFilter, true);
    newFilter.setFullList(fullAccountList);

    // The main filter's included accounts are resolved against the book, then reset clears the new
    // filter before each one is included.
    final List<Account> accountSet = mainFilter.buildIncludedAccountList(rootAccount.getBook());
    newFilter.reset();
    for (Account account : accountSet) {
      newFilter.include(account);
    }
    return newFilter;
  }

  /*----------- Report View Button Handlers ----------------------------------*/

  public static void printReport(PelnoviaGUI mdGUI, ReportViewer viewer) {
    // Orientation is taken from the viewer's current setting.
    printReport(mdGUI, viewer, viewer.isLandscape());
  }

  public static void printReport(PelnoviaGUI mdGUI, ReportViewer viewer, boolean isLandscape) {
    // Passes false for usePreferred when the caller gives no choice.
    printReport(mdGUI, viewer, isLandscape, false);
  }

  public static void printReport(PelnoviaGUI mdGUI, ReportViewer viewer, boolean isLandscape, boolean usePreferred) {
    MDPrinter printer = MDPrinter.createPrinter(mdGUI);
    // When no frame is found for the viewer, the first main frame becomes the parent of the print
    // dialog.
    Frame parent = (Frame)AwtUtil.getFrame(viewer);
    if (parent == null) {
      parent = mdGUI.getFirstMainFrame();
    }

    // The printer receives the viewer's current column order and widths, so printed columns follow
    // the on-screen layout.
    printer.print(new ReportPrinter(mdGUI, viewer.getReport(), viewer.getColumnOrder(),
        viewer.getColumnWidths(usePreferred), isLandscape), parent);
  }

  public static void saveReport(PelnoviaGUI mdGUI, ReportViewer viewer) {
    // The save window gets the report and the column order; choosing a format and writing happen
    // inside that window.
    SaveReportWindow saveWin = new SaveReportWindow(mdGUI, AwtUtil.getFrame(viewer),
            viewer.getReport(), viewer.getColumnOrder());
    saveWin.setVisible(true);
  }

  public static void copyReport(PelnoviaGUI mdGUI, ReportViewer viewer) {
    int[] columnOrder = viewer.getColumnOrder();
    // The export is written into memory first and converted to a string afterwards.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    String result;
    try {
      exportDelimited(baos, '\t', viewer.getReport(), columnOrder);
      // ByteArrayOutputStream.toString and the PrintStream in exportDelimited both use the
      // platform default charset, so the text decodes as written.
      result = baos.toString();
    } catch (Exception ignore) {
      result = null;
    }
    if (result != null && result.length() > 0) {
      StringSelection stringSelect = new StringSelection(result);
      // The StringSelection serves as both the contents and the clipboard owner.
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelect, stringSelect);
    }
  }

  public static void copyGraph(PelnoviaGUI mdGUI, GraphViewer viewer) {
    BufferedImage image = viewer.getGraphAsImage();
    // A null image means there is nothing to copy, so the clipboard is left unchanged.
    if (image != null) {
      // ImageSelection is both contents and owner, so it drops its image reference when other
      // content replaces it.
      ImageSelection imageSelect = new ImageSelection(image);
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imageSelect, imageSelect);
    }
  }

  /*----------- Memorize Dialog Utility Functions ----------------------------*/

  public static String getStrippedMemorizedName(MDResourceProvider resources,
                                                String currentName) {
    // Blank names, including null, are returned unchanged.
    if (StringUtils.isBlank(currentName)) {
      return currentName;
    }
    // The suffix is the localized "Memorized" text in parentheses with a leading space; with that
    // text written as M, "Budget (M)" becomes "Budget".
    final String suffix = String.format(" (%s)", resources.getStr("Memorized"));
    final int suffixLoc = currentName.lastIndexOf(suffix);
    final String result;
    // lastIndexOf cuts at the last occurrence and drops everything after it too, so "A (M) B"
    // becomes "A ".
    if (suffixLoc >= 0) {
      result = currentName.substring(0, suffixLoc);
    } else {
      result = currentName;
    }
    return result;
  }

  /*----------- Save Functions -----------------------------------------------*/

  public static void printGraph(PelnoviaGUI mdGUI, GraphViewer viewer) {
    // Prints the graph viewer itself, with its own frame as parent and no fallback frame.
    MDPrinter.createPrinter(mdGUI).print(viewer, AwtUtil.getFrame(viewer));
  }

  public static void saveGraph(PelnoviaGUI mdGUI, GraphViewer viewer) {
    UserPreferences prefs = mdGUI.getPreferences();
    // Default directory is the saved graph location, otherwise the data directory setting,
    // otherwise null, which leaves the dialog at its own default.
    String defaultDir = prefs.getSetting("gen.graph_dir",
                                  prefs.getSetting("gen.data_dir", null));
    File outputFile;
    // Mac and Linux use the AWT FileDialog; other platforms use the Swing JFileChooser.
    if (!PelnoviaGUI.isMac && !PelnoviaGUI.isLinux) {
      outputFile = getFileFromJFileChooser(defaultDir, mdGUI);
    } else {
      outputFile = getFileFromFileDialog(defaultDir, mdGUI);
    }
    // Null means the user cancelled, so nothing is written.
    if (outputFile == null) {
      return;
    }
    try {
      if (outputFile.exists()) {
        // An existing file is overwritten only after the user confirms; declining returns before
        // the preference is updated.
        boolean ok = mdGUI.askQuestion(mdGUI.getStr("file_exists_q"));
        if (!ok) {
          return;
        }
      }
      // The chosen location is stored before writing, so it is kept even if the write below fails.
      prefs.setSetting("gen.graph_dir", outputFile.getAbsolutePath());
      FileOutputStream fout = new FileOutputStream(outputFile);
      viewer.saveGraph(fout);
      fout.close();
    } catch(Throwable e) {
      mdGUI.showErrorMessage(mdGUI.getStr("err_save_graph")+": "+e);
    }
  }

  private static File getFileFromFileDialog(String defaultDir, final PelnoviaGUI mdGUI) {
    // The dialog has no owner frame.
    FileDialog fwin = new FileDialog((Frame)null, mdGUI.getStr("choose_png_file"),
        FileDialog.SAVE);
    if (defaultDir != null) {
      fwin.setDirectory(defaultDir);
    }
    // Limits listed files to names ending in .png, compared without regard to case.
    fwin.setFilenameFilter(new PngFilenameFilter());
    fwin.setVisible(true);
    String fileName = fwin.getFile();
    String dirName = fwin.getDirectory();
    // The dialog returns null for the file or directory when cancelled.
    if (fileName == null || dirName == null) {
      return null;     // dialog cancelled
    }
    // Case-insensitive check: "chart" becomes "chart.png", while "chart.PNG" is kept as is.
    if (!fileName.toUpperCase().endsWith(".PNG")) {
      fileName += ".png";
    }
    return new File(dirName, fileName);
  }

  private static File getFileFromJFileChooser(String defaultDir, final PelnoviaGUI mdGUI) {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle(mdGUI.getStr("choose_png_file"));
    // Directories stay visible so the user can navigate; otherwise only .png files are listed.
    chooser.addChoosableFileFilter(new FileFilter() {
      public boolean accept(File f) {
        if (f.isDirectory()) {
          return true;
        }
        return f.getName().toUpperCase().endsWith(".PNG");
      }

      public String getDescription() {
        return mdGUI.getStr("png_files");
      }
    });
    if (defaultDir != null) {
      chooser.setCurrentDirectory(new File(defaultDir));
    }
    // A null parent shows the dialog without an owner window.
    int returnVal = chooser.showSaveDialog(null);
    if (returnVal != JFileChooser.APPROVE_OPTION) {
      return null;    // cancel
    }
    File selectedFile = chooser.getSelectedFile();
    String fileName = selectedFile.getName();
    if (!fileName.toUpperCase().endsWith(".PNG")) {
      fileName += ".png";
    }
    // Rebuilt in the chosen directory so the appended extension is part of the returned path.
    return new File(selectedFile.getParent(), fileName);
  }

  public static ReportSpec memorize(PelnoviaGUI mdGUI, Component parent,
                                    ReportSpec info) {
    // The GUI itself serves as the resource provider when stripping the memorized suffix.
    String oldName = getStrippedMemorizedName(mdGUI, info.getName());
    String type = info.getReportGenerator().getReportType().asString();
    // Only the report type "graph" selects the graph wording for the dialog title and prompt.
    boolean isGraph = type.equals("graph");
    String title = isGraph ? "graph_memorize_title" : "report_memorize_title";
    String text = isGraph ? "enter_graph_name" : "enter_rpt_name";
    MemorizeDialog dialog =
            new MemorizeDialog(mdGUI, parent, title, text, oldName, isGraph);
    dialog.setVisible(true);
    String name = dialog.getNewMemorizedName();
    // A blank name from the dialog is treated as cancel, and null is returned.
    if (StringUtils.isBlank(name)) {
      return null;      // cancelled
    }

    ReportSpec newSpec = null;
    // An already memorized spec kept under the same name is reused, so its settings are updated in
    // place.
    if (info.isMemorized() && name.equals(oldName)) {
      newSpec = info;
    } else {
      // check if there is a memorized item with this name
      ReportSpec existingSpec =
              getReportSpecWithName(info.getBook(), name,
                      info.getReportGenerator().getReportType(), true);
      newSpec = existingSpec;
      if (newSpec == null) {
        // cloned into new
        newSpec = info.getMemorizedCopy();
        newSpec.setName(name);
      }
    }
    // Whichever spec was chosen is synced before being returned.
    newSpec.syncItem();
    return newSpec;
  }

  public static ReportSpec getReportSpecWithName(AccountBook book, String name,
                                                 ReportSpec.Type reportType,
                                                 boolean memorizedOnly) {
    // Scans the book's memorized-report items and returns the first match. Name comparison is
    // exact and case-sensitive, a null reportType matches any type, and null is returned when
    // nothing matches.
    for (SyncableItem item : book.getItemsWithType("mem_rpt")) {
      if (!(item instanceof ReportSpec)) {
        continue;
      }
      ReportSpec spec = (ReportSpec)item;
      if (memorizedOnly && !spec.isMemorized()) {
        continue;
      }
      if (reportType != null && !reportType.equals(spec.getReportGenerator().getReportType())) {
        continue;
      }
      if (!spec.getName().equals(name)) {
        continue;
      }
      return spec;
    }
    return null;
  }

  /*----------- File Export Utility ------------------------------------------*/

  private static String escape(String str, char delim) {
    // Fast path: a string without the delimiter or a line break is returned unchanged.
    if (str.indexOf(delim) < 0 && str.indexOf('\n') < 0 && str.indexOf('\r') < 0) {
      return str;
    }
    // The delimiter becomes a space and each line break becomes a backslash plus a letter. The
    // inserted letter is stepped over so it is not examined again; with a tab delimiter,
    // "a<tab>b<newline>c" becomes "a b", a backslash, then "nc".
    StringBuilder sb = new StringBuilder(str);
    for (int i = 0; i < sb.length(); i++) {
      char ch = sb.charAt(i);
      if (ch == delim) {
        sb.setCharAt(i, ' ');
      } else if (ch == '\n') {
        sb.setCharAt(i, '\\');
        sb.insert(i + 1, "n");
        i += "n".length();
      } else if (ch == '\r') {
        sb.setCharAt(i, '\\');
        sb.insert(i + 1, "r");
        i += "r".length();
      }
    }
    return sb.toString();
  }

  public static void exportDelimited(OutputStream outStream, char delim, Report reportToExport, int[] columnOrder)
          throws Exception {
    // Output is the title line, the subtitle line (empty when null), a blank line, one header
    // line, and then one line per row.
    PrintStream out = new PrintStream(outStream);
    out.println(reportToExport.getTitle() != null ? reportToExport.getTitle() : "");
    out.println(reportToExport.getSubTitle() != null ? reportToExport.getSubTitle() : "");
    out.println("");

    // column headers (may be 2 lines)
    for (int ii = 0; ii < columnOrder.length; ii++) {
      if (ii != 0) {
        out.print(delim);
      }
      String tmp = reportToExport.getColumnName(columnOrder[ii]);
      if (tmp == null) {
        tmp = "";
      }
      String headerResult = tmp;
      // Only the first two lines of a multi-line header are used. A blank first line keeps the
      // second, a blank second line keeps the first, and otherwise they are joined:
      // "Total\nAmount" becomes "Total_Amount".
      if (tmp.contains("\n")) {
        String[] lines = tmp.split(ResizingTextArea.LINEEND_REGEX);
        if (lines.length > 1) {
          if (StringUtils.isBlank(lines[0]) && !StringUtils.isBlank(lines[1])) {
            headerResult = lines[1];
          } else if (!StringUtils.isBlank(lines[0]) && StringUtils.isBlank(lines[1])) {
            headerResult = lines[0];
          } else {
            headerResult = lines[0] + "_" + lines[1];
          }
        }
      }
      out.print(escape(headerResult, delim));
    }
    out.println("");

    // rows
    for (int r = 0; r < reportToExport.getRowCount(); r++) {
      RecordRow row = reportToExport.getRow(r);
      for (int c = 0; c < columnOrder.length; c++) {
        if (c != 0) {
          out.print(delim);
        }
        String tmp = row.getLabel(columnOrder[c]);
        if (tmp == null) {
          tmp = "";
        }
        out.print(escape(tmp, delim));
      }
      out.println("");
    }
  }

  /*----------- Misc Utility Functions & Helper Classes ----------------------*/

  public static boolean txnHasTagFromSet(Txn txn, List<String> tags) {
    // A null or empty tag list means no filtering, so every transaction matches. Null entries are
    // skipped, so a list holding only nulls matches nothing.
    if (tags == null || tags.size() == 0) {
      return true;   // no filtering with empty set
    }
    for (String tag : tags) {
      if (tag == null) {
        continue;
      }
      if (txn.getKeywords().contains(tag)) {
        return true;
      }
    }
    return false;
  }

  static double roundPercent(double percent) {
    // Rounds to four decimal places, half up: 0.123456 becomes 0.1235.
    return Math.round(percent*10000.0)/10000.0;
  }

  static String formatBalance(long balance, CurrencyType currency, char dec, boolean fancy) {
    // Long.MIN_VALUE marks a missing balance, shown as the placeholder; otherwise the currency
    // formats it in fancy or semi-fancy style.
    if (balance == Long.MIN_VALUE) {
      return NO_BALANCE;
    }
    if (fancy) {
      return currency.formatFancy(balance, dec);
    }
    return currency.formatSemiFancy(balance, dec);
  }

  static String formatROI(MDResourceProvider resources, char dec, double roi) {
    // NaN, meaning no ROI, shows the localized "none" text instead of a percentage.
    if (Double.isNaN(roi)) {
      return resources.getStr("none");
    }
    return StringUtils.formatPercentage(roi, dec, true);
  }

  static boolean isCategoryType(Account.AccountType a_acctType, boolean includeLiabilities) {
    // Income and expense always count as categories; loans and liabilities count only when
    // includeLiabilities is true.
    return (a_acctType == Account.AccountType.INCOME ||
            a_acctType == Account.AccountType.EXPENSE ||
            (includeLiabilities && (a_acctType == Account.AccountType.LOAN || a_acctType == Account.AccountType.LIABILITY)));
  }

  static boolean isTaxRelated(Account account) {
    // Only income and expense accounts can be tax related; any other type returns false whatever
    // its own flag says.
    switch(account.getAccountType()) {
    case INCOME:
    case EXPENSE:
      return account.isTaxRelated();
    default:
      return false;
    }
  }

  static String getTxnDescription(Txn txn) {
    // For a split the parent's description is used; for other transactions a blank description
    // falls back to the parent's.
    String desc = txn.getDescription();
    if (txn instanceof SplitTxn) {
      desc = txn.getParentTxn().getDescription();
    }
    if (!StringUtils.isBlank(desc)) {
      return desc;
    }
    return txn.getParentTxn().getDescription();
  }

  static String getTxnMemo(Txn txn) {
    if (txn instanceof SplitTxn) {
      ParentTxn ptxn = txn.getParentTxn();
      // Investment transactions, and those whose first split's account has the VAT parameter,
      // count one extra split. Their parent memo is used only with exactly two splits; otherwise
      // only with one. For example, an ordinary three-split transaction shows each split's own
      // description.
      if (ptxn.getAccount().getAccountType() == Account.AccountType.INVESTMENT ||
              ptxn.getSplit(0).getAccount().getAccountParameter("vat_acct", "vat_acct_id", null) != null) {
        return (ptxn.getSplitCount() == 2) ? ptxn.getMemo() : txn.getDescription();
      }
      return (ptxn.getSplitCount() == 1) ? ptxn.getMemo() : txn.getDescription();
    }
    // Transactions that are not splits always take the parent's memo.
    return txn.getParentTxn().getMemo();
  }

   static String formatShares(long shares, int decimals, CurrencyType secCurr, char dec) {
    // Share counts use semi-fancy formatting; the missing-balance placeholder passes through, and
    // other values are padded or cut to the given number of decimals.
    String shareText = formatBalance(shares, secCurr, dec, false);
    String shareDisplay;
    if (NO_BALANCE.equals(shareText)) {
      shareDisplay = shareText;
    } else {
      shareDisplay = StringUtils.formatFixedDecimals(shareText, dec, decimals);
    }
    return shareDisplay;
  }

  /**
   * Saves common report setting from the viewer to the passed in report generator.
   * @param viewer the viewer from which to save settings
   * @param reportGenerator The report generator in which to save the settings.
   * @param override Passed on to the report generator when updating the current settings
   * @return True if the report's settings were updated, false otherwise
   */
  public static boolean saveCommonReportSettings(ReportViewer viewer, ReportGenerator reportGenerator, boolean override) {
    // Column widths, order and orientation are copied into the generator even when the method then
    // returns false.
    reportGenerator.setColumnWidths(viewer.getColumnWidths(false), viewer.getColumnOrder());
    reportGenerator.setLandscape(viewer.isLandscape());

    final Report report = viewer.getReport();
    SyncRecord currentSettings = report.getSettings();
    // A report without settings has nothing to update.
    if(currentSettings == null) {
      return false;
    }

    // A null result from the generator means the settings were not replaced, so false is returned.
    SyncRecord newSettings = reportGenerator.updateCommonReportSettingsInUri(currentSettings, override);
    if(newSettings != null) {
      report.setSettings(newSettings);
      return true;
    }
    return false;
  }

  /*----------- Inner Classes for Misc Functions -----------------------------*/

  private static class PngFilenameFilter implements FilenameFilter {
    public PngFilenameFilter() {
    }
    public boolean accept(File dir, String filename) {
      // Null names are rejected; the extension check ignores case.
      return (filename != null && filename.toUpperCase().endsWith(".PNG"));
    }
  }


  /**
   * Clipboard contents holding a single image and acting as their own owner.
   */
  private static class ImageSelection implements Transferable, ClipboardOwner {
    /**
     * Set to null on losing clipboard ownership so the image can be freed.
     */
    private Image _image;

    ImageSelection(Image image) {
      _image = image;
    }

    public DataFlavor[] getTransferDataFlavors() {
      // Only the standard image flavor is offered.
      return new DataFlavor[] { DataFlavor.imageFlavor };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return DataFlavor.imageFlavor.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
      // Any other flavor throws, as Transferable requires.
      if (!DataFlavor.imageFlavor.equals(flavor)) {
        throw new UnsupportedFlavorException(flavor);
      }
      return _image;
    }

    public void lostOwnership(Clipboard clipboard, Transferable contents) {
      // Called when other contents replace this one on the clipboard.
      _image = null;
    }
  }




}
