package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Account.AccountType;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.filechooser.FileFilter;

/** A set of static methods that are useful when writing a report or a graph. */
@SuppressWarnings("serial")
public abstract class GraphReportUtil
{
  /** The display string to show when there is no balance to be found. */
  final static String NO_BALANCE = "--";

  /**
   * A convenience function to take a list of account ID's and select those accounts by searching for
   * their indicies in the AccountListModel.
   * 
   * @param acctStr
   *          A string that is a comma delimited list of indices.
   * @param list
   *          The JList object to perform the search in
   * @param model
   *          The corresponding AccountListModel to perform the search in
   */
  public static void selectIndices(String acctStr, JList list, AccountListModel model)
  {
    // The previous selection is always cleared, so an empty or fully invalid string leaves nothing
    // selected.
    list.clearSelection();
    String[] acctsArray = StringUtils.split(acctStr, ',');
    ArrayList<Integer> accts = new ArrayList<Integer>();
    for (int i = 0; i < acctsArray.length; i++)
    {
      try
      {
        // Entries that do not parse as numbers, or that name accounts unknown to the book or
        // absent from the model, are skipped silently.
        int acctID = Integer.parseInt(acctsArray[i]);
        Account acct = model.getRoot().getBook().getAccountByNum(acctID);
        if (acct != null)
        {
          int idx = model.getIndexForAccount(acct);
          if (idx >= 0)
            accts.add(new Integer(idx));
        }
      }
      catch (Exception e)
      {
        // Invalid number, so nothing will be selected.
      }
    }
    // The selection is applied in one call with all found indices, in the order given in acctStr.
    int[] selIdxs = new int[accts.size()];
    for (int i = 0; i < selIdxs.length; i++)
      selIdxs[i] = (accts.get(i)).intValue();
    list.setSelectedIndices(selIdxs);
  }

  /**
   * A convenience function to take a list of account ID's and "select" those accounts, i.e. make sure they
   * are in the include list.
   * 
   * @param book
   *          AccountBook referred to.
   * @param acctStr
   *          A string that is a comma delimited list of accounts UUID or constant type (#INCOME, #EXPENSE,
   *          etc.) to be included.
   * @param selector
   *          The IAccountSelector whose filter will check for the accounts.
   */
  public static void selectIndices(AccountBook book, String acctStr, IAccountSelector selector)
  {
    selectIndices(book, acctStr, selector, true);
  }

  /**
   * A convenience function to take a list of account ID's and "select" those accounts, i.e. make sure they
   * are in the include list.
   * 
   * This variation uses the current Account book.
   * 
   * @param acctStr
   *          A string that is a comma delimited list of accounts UUID or constant type (#INCOME, #EXPENSE,
   *          etc.) to be included.
   * @param selector
   *          The IAccountSelector whose filter will check for the accounts.
   * @param reset
   *          Boolean flag to specify if the selector's filter should have its current selections cleared
   *          first before adding the specified accounts to be selected.
   */
  public static void selectIndices(String acctStr, IAccountSelector selector, boolean reset)
  {
    selectIndices(Main.mainObj.getCurrentAccountBook(), acctStr, selector, reset);
  }

  /**
   * A convenience function to take a list of account ID's and "select" those accounts, i.e. make sure they
   * are in the include list.
   * 
   * This variation uses the current Account book and resets the filter before adding.
   * 
   * @param acctStr
   *          A string that is a comma delimited list of accounts UUID or constant type (#INCOME, #EXPENSE,
   *          etc.) to be included.
   * @param selector
   *          The IAccountSelector whose filter will check for the accounts.
   */
  public static void selectIndices(String acctStr, IAccountSelector selector)
  {
    selectIndices(Main.mainObj.getCurrentAccountBook(), acctStr, selector);
  }
  
  /**
   * A convenience function to take a list of account ID's and "select" those accounts, i.e. make sure they
   * are in the include list.
   * 
   * @param book
   *          AccountBook referred to.
   * @param acctStr
   *          A string that is a comma delimited list of accounts UUID or constant type (#INCOME, #EXPENSE,
   *          etc.) to be included.
   * @param selector
   *          The IAccountSelector whose filter will check for the accounts.
   * @param reset
   *          Boolean flag to specify if the selector's filter should have its current selections cleared
   *          first before adding the specified accounts to be selected.
   */
  public static void selectIndices(AccountBook book, String acctStr, IAccountSelector selector, boolean reset)
  {
    // A blank string returns before any reset, so the existing selection survives even when reset
    // is true.
    if (StringUtils.isBlank(acctStr))
      return; // nothing to do
    
    AccountFilter filter = selector.getAccountFilter();
    if (reset)
      filter.reset();

    // The filter is written back to the selector after the change so that the selector reflects
    // the new inclusions.
    filter.addIncludedAccounts(book, StringUtils.split(acctStr, ','));
    selector.setAccountFilter(filter);
  }
  
  /**
   * Converts a list of account names (found in older account selector URL strings) to a new
   * representation of comma-separated account numbers.
   * Account names that cannot be found will be ignored.
   * @return The converted list, never null.
   */
  public static String convertLegacyAccountListURL(AccountBook book, String acctStr) {
    StringBuilder result = new StringBuilder();
    if (StringUtils.isBlank(acctStr))
      return result.toString();
    
    String[] acctsArray = StringUtils.split(acctStr, ',');
    for (String accountName : acctsArray) {
      Account account = book.getRootAccount().getAccountByName(accountName);
      // Unknown names are reported on stderr and left out. The comma is added only between
      // accounts that were found, so "A,Missing,B" yields two numbers.
      if (account == null)
        System.err.println("Unable to find account processing an account URL. Account name not found: " + accountName);
      else {
        if (result.length() > 0)
          result.append(",");
        result.append(Integer.toString(account.getAccountNum()));
      }
    }
    return result.toString();
  }

  /**
   * Convert the list of selected accounts (objects) to a map of those accounts.
   * 
   * @param list
   *          the list that presents the objects for selection
   * @return the resulting map with each selected account mapping to an empty string.
   */
  public static HashMap<Account, String> getAccountsMap(JList list)
  {
    HashMap<Account, String> map = new HashMap<Account, String>();
    Object[] sel = list.getSelectedValues();

    // A null selection array yields an empty map. Map values are always the empty string, since
    // only the keys are used.
    for (int i = 0; sel != null && i < sel.length; i++)
      map.put((Account)sel[i], "");

    return map;
  }

  /**
   * Encodes the given collection of accounts as a comma delimited list of account id's.
   * 
   * @param coll
   *          the accounts object to encode to a list of id's.
   * @return a comma delimited list of account id's.
   */
  public static String encodeAcctList(Collection<Account> coll)
  {
    StringBuilder sb = new StringBuilder();
    for (Iterator<Account> it = coll.iterator(); it.hasNext();)
    {
      Account acct = (Account)it.next();
      // The comma goes only between entries, so an empty collection yields "".
      if (sb.length() > 0)
        sb.append(",");
      sb.append(acct.getAccountNum());
    }

    return sb.toString();
  }

  /**
   * Encodes a selector's accounts and special account types either as UUID's or constants (Account types,
   * #INCOME, #EXPENSE, etc.), using commas as the separator.
   * 
   * @param selector
   *          the selector to get the selected account items and types from.
   * @return a comma delimited list of accounts and special types or an empty string if an empty selector.
   */
  public static String encodeAcctList(IAccountSelector selector)
  {
    StringBuilder result = new StringBuilder();
    for (String acctOrTypeId : selector.getSelectedAccountIds())
    {
      if (result.length() > 0)
        result.append(",");
      result.append(acctOrTypeId);
    }

    return result.toString();
  }

  /**
   * Encodes the collapsed set of included accounts and types of a filter, using commas as the separator.
   * 
   * @param filter
   *          The filter to get the included accounts and types from.
   * @return a comma delimited list of accounts and types, or an empty string if nothing is included.
   */
  public static String encodeAcctList(AccountFilter filter)
  {
    StringBuilder result = new StringBuilder();
    for (String acctOrTypeId : filter.getAllIncludedCollapsed())
    {
      if (result.length() > 0)
        result.append(",");
      result.append(acctOrTypeId);
    }

    return result.toString();
  }

  /**
   * Helper use when turning an initial AccountFilter to a more limiting one for the various types of
   * generators we have.
   * 
   * @param rootAccount
   *          Initial account root
   * @param mainFilter
   *          The main filter to read in
   * @param accountTypes
   *          The types of accounts being limited for that generator
   * @return a new AccountFilter object that from the main, but limited to accounts
   */
  public static AccountFilter deriveAccountFilter(Account rootAccount, AccountFilter mainFilter,
      Account.AccountType accountTypes[])
  {
    // Create the new filter with the same "all" resource key as the source.
    AccountFilter newFilter = new AccountFilter(mainFilter.getAllDisplayResourceKey());
    // Allowed types and the full account list are set before any account is included. This way the
    // included accounts are resolved against the limited type set.
    for (Account.AccountType accountType : accountTypes)
    {
      newFilter.addAllowedType(accountType);
    }

    FullAccountList fullAccountList = new FullAccountList(rootAccount.getBook(), newFilter, true);
    newFilter.setFullList(fullAccountList);
    // The included list is taken from the main filter against the same book before newFilter is
    // reset. The reset clears selections but leaves the allowed types in place.
    List<Account> accountSet = mainFilter.buildIncludedAccountList(rootAccount.getBook());
    newFilter.reset();
    for (Account account : accountSet)
    {
      newFilter.include(account);
    }
    
    return newFilter;
  }

  /**
   * Prints a report using the set UI & resource objects from a generic graphical set.
   * 
   * @param mdGUI
   *          The Pelnovia main display class
   * @param viewer
   *          The report viewer to be printed.
   */
  public static void printReport(PelnoviaGUI mdGUI, ReportViewer viewer)
  {
    printReport(mdGUI, viewer, viewer.isLandscape());
  }

  /**
   * Prints a report using the set UI & resource objects from a generic graphical set.
   * 
   * @param mdGUI
   *          The Pelnovia main display class
   * @param viewer
   *          The report viewer to be printed.
   * @param isLandscape
   *          Boolean flag to indicate is printing and page format objects should be set to landscape.
   */
  public static void printReport(PelnoviaGUI mdGUI, ReportViewer viewer, boolean isLandscape)
  {
    printReport(mdGUI, viewer, isLandscape, false);
  }

  /**
   * Prints a report using the set UI & resource objects from a generic graphical set.
   * 
   * @param mdGUI
   *          The Pelnovia main display class
   * @param viewer
   *          The report viewer to be printed.
   * @param isLandscape
   *          Boolean flag to indicate is printing and page format objects should be set to landscape.
   * @param usePreferred
   *          Currently unused.
   */
  public static void printReport(PelnoviaGUI mdGUI, ReportViewer viewer, boolean isLandscape,
      boolean usePreferred)
  {
    MDPrinter printer = MDPrinter.createPrinter(mdGUI);
    Frame parent = AwtUtil.getFrame(viewer);
    // If the viewer is not inside a frame, the first main frame serves as the dialog parent.
    if (null == parent)
    {
      parent = mdGUI.getFirstMainFrame();
    }
    printer.print(new ReportPrinter(mdGUI, viewer.getReport(), isLandscape), parent);
  }

  /**
   * Saves a report by getting the common UI & resource objects from a generic graphical set.
   * 
   * @param mdGUI
   * @param viewer
   *          The report viewer whose report is to be saved.
   */
  public static void saveReport(PelnoviaGUI mdGUI, ReportViewer viewer)
  {
    saveReport(mdGUI, viewer, viewer);
  }

  /**
   * Saves a report by getting the common UI & resource objects from a generic graphical set.
   * 
   * @param mdGUI
   * @param viewer
   *          The report viewer whose report is to be saved.
   * @param source
   *          The graphical component that should be held responsible for the report save, so it gets
   *          positioned in the correct location by being the parent argument.
   */
  public static void saveReport(PelnoviaGUI mdGUI, ReportViewer viewer, JComponent source)
  {
    SaveReportWindow.saveReport(mdGUI, AwtUtil.getFrame(viewer), viewer.getReport(), source);
  }

  /**
   * Copies a report to the system clipboard.
   * 
   * @param mdGUI
   *          The object from the Main Pelnovia application that handles various UI aspects.
   * @param viewer
   *          The viewer whose report is to be copied.
   */
  public static void copyReport(PelnoviaGUI mdGUI, ReportViewer viewer)
  {
    // Any export failure, or empty output, leaves the clipboard untouched.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    String result;
    try
    {
      new ReportDelimitedExporter('\t', mdGUI.getPreferences().getDecimalChar()).export(viewer.getReport(), baos);
      result = baos.toString();
    }
    catch (Exception ignore)
    {
      result = null;
    }

    if ((result != null) && (result.length() > 0))
    {
      StringSelection stringSelect = new StringSelection(result);
      // The StringSelection is also passed as the owner, so no separate ClipboardOwner is needed.
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelect, stringSelect);
    }
  }

  /**
   * Copies an image of the graph to the system clipboard.
   * 
   * @param mdGUI
   *          The object from the Main Pelnovia application that handles various UI aspects.
   * @param viewer
   *          The viewer whose graph is to be copied.
   */
  public static void copyGraph(PelnoviaGUI mdGUI, GraphViewer viewer)
  {
    BufferedImage image = viewer.getGraphAsImage();
    // A null image leaves the clipboard unchanged.
    if (image != null)
    {
      ImageSelection imageSelect = new ImageSelection(image);
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imageSelect, imageSelect);
    }
  }

  /**
   * Use to clean off the memorized tag on saved reports/graphs
   * 
   * @param resources
   *          - a MDResourceProvider object
   * @param currentName
   *          - the currently saved name, possibly with memorized on it
   * @return Given how this would be displayed in the UI to have a clean version
   */
  public static String getStrippedMemorizedName(MDResourceProvider resources, String currentName)
  {
    // Blank or null input is returned unchanged.
    if (StringUtils.isBlank(currentName))
      return currentName;
    // The suffix is built from the localized "Memorized" string, so it only matches names produced
    // under the same resources.
    String suffix = String.format(" (%s)", resources.getStr("Memorized"));
    // lastIndexOf strips from the last occurrence onward, and any text after the suffix is dropped
    // as well. For example, "Budget (Memorized)" becomes "Budget".
    int suffixLoc = currentName.lastIndexOf(suffix);
    String result;
    if (suffixLoc >= 0)
      result = currentName.substring(0, suffixLoc);
    else
      result = currentName;
    return result;
  }
  
  /**
   * Prints a graph using the set UI & resource objects from a generic graphical set.
   * 
   * @param mdGUI
   *          The Pelnovia main display class
   * @param viewer
   *          The graph viewer to be printed.
   */
  public static void printGraph(PelnoviaGUI mdGUI, GraphViewer viewer)
  {
    MDPrinter.createPrinter(mdGUI).print(viewer, AwtUtil.getFrame(viewer));
  }

  /**
   * Saves a graph by getting the common UI & resource objects from a generic graphical set.
   * 
   * @param mdGUI
   * @param viewer
   *          The graph viewer whose graph is to be saved.
   */
  public static void saveGraph(PelnoviaGUI mdGUI, GraphViewer viewer)
  {
    // open dialog to get name of graph
    File outputFile = getFileFromFileDialog(AwtUtil.getFrame(viewer), mdGUI);
    // A cancelled dialog returns null, and nothing is written.
    if (outputFile == null)
      return;
    try
    {
      // remember where we're saving last
      mdGUI.getPreferences().setSetting("gen.graph_dir", outputFile.getAbsolutePath());
      // open a stream to save the graph
      FileOutputStream fout = new FileOutputStream(outputFile);
      // The directory setting is stored before the write, so it is updated even if saving fails.
      // Any error, including unchecked ones, is shown to the user.
      viewer.saveGraph(fout);
      fout.close();
    }
    catch (Throwable e)
    {
      mdGUI.showErrorMessage(mdGUI.getStr("err_save_graph") + ": " + e);
    }
  }

  /** Pops up a dialog to get the filename. */
  private static File getFileFromFileDialog(Frame parentFrame, PelnoviaGUI mdGUI)
  {
    // Get the directory to save to
    FileDialog fwin = mdGUI.getFileChooser(parentFrame, mdGUI.getStr("choose_png_file"), FileDialog.SAVE,
        new PngFilenameFilter(), Arrays.asList(new String[] {"gen.graph_dir", "gen.data_dir"}));
    fwin.setFile("PelnoviaGraph.png");
    fwin.setVisible(true);
    String fileName = fwin.getFile();
    String dirName = fwin.getDirectory();
    // Either part being null means the dialog was cancelled.
    if (fileName == null || dirName == null)
      return null;
    // The ".png" extension is appended only outside the sandbox. Inside it, the chosen name is
    // used exactly as returned. The check ignores case, so "chart.PNG" is kept as is.
    if (!mdGUI.getMain().getPlatformHelper().isConstrainedToSandbox() && !fileName.toUpperCase().endsWith(".PNG"))
      fileName += ".png";
    return new File(dirName, fileName);
  }

  /** Asks for a PNG file to save to using a JFileChooser. Currently unused. */
  @SuppressWarnings("serial")
  private static File getFileFromJFileChooser(String defaultDir, PelnoviaGUI mdGUI)
  {
    // open dialog to get name of graph
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle(mdGUI.getStr("choose_png_file"));
    chooser.addChoosableFileFilter(new FileFilter()
    {
      public boolean accept(File f)
      {
        // Directories are accepted so that the user can navigate into them.
        if (f.isDirectory())
          return true;
        return f.getName().toUpperCase().endsWith(".PNG");
      }

      public String getDescription()
      {
        return mdGUI.getStr("png_files");
      }
    });
    if (defaultDir != null)
    {
      chooser.setCurrentDirectory(new File(defaultDir));
    }
    int returnVal = chooser.showSaveDialog(null);
    if (returnVal != JFileChooser.APPROVE_OPTION)
      return null;
    File selectedFile = chooser.getSelectedFile();
    String fileName = selectedFile.getName();
    // The same sandbox rule applies to the extension here as in the FileDialog path.
    if (!mdGUI.getMain().getPlatformHelper().isConstrainedToSandbox() && !fileName.toUpperCase().endsWith(".PNG"))
      fileName += ".png";
    return new File(selectedFile.getParent(), fileName);
  }

  /**
   * Helper method to show the dialog that asks the user if they want to memorize a report.
   * 
   * @param mdGUI
   *          The Pelnovia app and UI object
   * @param parent
   *          A graphical component that should be used for the parent window
   * @param info
   *          The base ReportSpec info
   * @return The newly memorized ReportSpec object that should be registered with the Pelnovia
   *         application, null if the function was cancelled
   */
  public static ReportSpec memorize(PelnoviaGUI mdGUI, Component parent, ReportSpec info)
  {
    // The " (Memorized)" suffix is stripped so that the dialog offers the bare name. The later
    // comparison with the entered name also uses this stripped form.
    String oldName = GraphReportUtil.getStrippedMemorizedName(mdGUI, info.getName());
    String type = info.getReportGenerator().getReportType().asString();
    boolean isGraph = type.equals("graph");
    String title = isGraph ? "graph_memorize_title" : "report_memorize_title";
    String text = isGraph ? "enter_graph_name" : "enter_rpt_name";
    MemorizeDialog dialog = new MemorizeDialog(mdGUI, parent, title, text, oldName, isGraph);
    dialog.setVisible(true);
    String name = dialog.getNewMemorizedName();
    // A cancelled dialog or a blank name returns null, and nothing is synced.
    if (StringUtils.isBlank(name))
      return null;
    ReportSpec newSpec = null;
    // When the spec is already memorized and the user keeps the same name, the same spec object is
    // reused instead of a copy being made.
    if (info.isMemorized() && name.equals(oldName))
    {
      newSpec = info;
    }
    else
    {
      // An existing memorized spec of the same report type and name is returned as it is. This
      // means a second memorized spec with that name is never created.
      ReportSpec existingSpec = getReportSpecWithName(info.getBook(), name, info.getReportGenerator()
          .getReportType(), true);
      newSpec = existingSpec;
      if (newSpec == null)
      {
        // Only when no match exists is a memorized copy created and given the new name.
        newSpec = info.getMemorizedCopy();
        newSpec.setName(name);
      }
    }
    // Whatever spec is returned has been synced before the caller sees it.
    newSpec.syncItem(); // sync now
    return newSpec;
  }
  
  
  /**
   * Retrieves a report spec by name.
   */
  public static ReportSpec getReportSpecWithName(AccountBook book, String name, 
                                                 ReportSpec.Type reportType,
                                                 boolean memorizedOnly)
  {
    for (SyncableItem item : book.getItemsWithType("mem_rpt")) {
      if (!(item instanceof ReportSpec))
        continue;
      ReportSpec spec = (ReportSpec) item;
      if (memorizedOnly && !spec.isMemorized())
        // looking for memorized and this is not memorized
        continue;
      // A null reportType matches every type.
      if ((reportType != null && !reportType.equals(spec.getReportGenerator().getReportType())))
        // looking for specific type and this is not the right type
        continue;
      if (!spec.getName().equals(name))
        // this is not the name we're looking for
        continue;
      // The first matching spec in the book's "mem_rpt" items wins, so any later specs with the
      // same name are never returned.
      return spec; // this is a match!
    }
    return null;
  }
  
  /**
   * Escape a string for use with delimited exports.
   * @param str
   *         The string to escape.
   * @param delim
   *         The delimiter.
   * @return
   *         The escaped string.
   */
  private static String escape(final String str, final char delim)
  {
    // Strings without the delimiter or a line break are returned unchanged. All others get the
    // delimiter and their CR and LF characters rewritten.
    if (str.indexOf(delim) < 0 && str.indexOf('\n') < 0 && str.indexOf('\r') < 0)
      return str;
    final StringBuilder sb = new StringBuilder(str);
    for (int i = 0; i < sb.length(); i++)
    {
      final char ch = sb.charAt(i);
      // The delimiter is replaced with a space rather than quoted, so a field can never split into
      // two columns. With a tab delimiter, "a\tb" becomes "a b".
      if (ch == delim)
        sb.setCharAt(i, ' ');
      else if (ch == '\n')
      {
        // A line feed becomes the two characters backslash and 'n', so one exported row stays on
        // one line. For example, "x\ny" becomes "x\\ny".
        sb.setCharAt(i, '\\');
        sb.insert(i+1, "n");
        // This skips the inserted 'n' so it is not scanned again. The loop's own i++ then moves to
        // the next original character.
        i += "n".length();
      }
      else if (ch == '\r')
      {
        // A carriage return is handled the same way as a line feed, becoming backslash and 'r'.
        sb.setCharAt(i, '\\');
        sb.insert(i+1, "r");
        i += "r".length();
      }
    }
    return sb.toString();
  }

  /**
   * Dump a Report to a character delimited format.
   * @param outStream
   *         OutputStream
   * @param delim
   *         Delimiter character
   * @param reportToExport
   *           The report to export.
   * @throws Exception
   */
  public static void exportDelimited(final OutputStream outStream, final char delim, final Report reportToExport) throws Exception
  {
    // The stream is not closed here, so the caller keeps ownership of outStream. The output is the
    // title, the subtitle, a blank line, one header row, and then one line per report row.
    final PrintStream out = new PrintStream(outStream);
    out.println(reportToExport.getTitle() != null ? reportToExport.getTitle() : "");
    out.println(reportToExport.getSubTitle() != null ? reportToExport.getSubTitle() : "");
    out.println("");
    for (int ii = 0; ii < reportToExport.getColumnCount(); ii++)
    {
      if (ii!= 0)
        out.print(delim);
      String tmp = reportToExport.getColumnName(ii);
      if (tmp == null)
        tmp = "";
      String headerResult = tmp;
      // A multi-line column header is folded into one header cell. Only the first two lines are
      // considered. If one of them is blank, the other is used alone; otherwise they are joined
      // with '_'. For example, "Total\nAmount" becomes "Total_Amount".
      if (tmp.contains("\n"))
      {
        String[] lines = tmp.split(ResizingTextArea.LINEEND_REGEX);
        // If splitting yields only one piece, the header is kept unchanged, newline included. The
        // escape call below then encodes that newline.
        if (lines.length > 1)
        {
          if (StringUtils.isBlank(lines[0]) && !StringUtils.isBlank(lines[1]))
            headerResult = lines[1];
          else if (!StringUtils.isBlank(lines[0]) && StringUtils.isBlank(lines[1]))
            headerResult = lines[0];
          else
            headerResult = lines[0] + "_" + lines[1];
        }
      }
      out.print(escape(headerResult, delim));
    }
    out.println("");
    for (int r = 0; r < reportToExport.getRowCount(); r++)
    {
      final RecordRow row = reportToExport.getRow(r);
      for (int c = 0; c < reportToExport.getColumnCount(); c++)
      {
        if (c!= 0)
          out.print(delim);
        String tmp = row.getLabel(c);
        if (tmp == null)
          tmp = "";
        out.print(escape(tmp, delim));
      }
      out.println("");
    }
  }

  /**
   * @param txn
   *          The transaction to check.
   * @param tags
   *          Allowed tags.
   * @return true if txn has at least one of the tags, or tags is empty; false otherwise.
   */
  public static boolean txnHasTagFromSet(final Txn txn, final List<String> tags)
  {
    // An empty or null tag list matches every transaction. Null entries within the list are
    // skipped.
    if (tags == null || tags.size() == 0)
      return true;
    for (String tag : tags)
      if (tag != null)
        if (txn.getKeywords().contains(tag))
          return true;
    return false;
  }

  /**
   * Round a percentage to four decimal places.
   * @param percent
   *         The percentage to round.
   * @return
   *         The rounded percentage.
   */
  static double roundPercent(final double percent)
  {
    // This rounds to four decimal places by scaling by 10000. For example, 0.123456 becomes
    // 1234.56, rounds to 1235, and comes back as 0.1235.
    return (double)Math.round(percent * 10000) / 10000.0;
  }

  /**
   * @param balance
   *          The balance to format.
   * @param currency
   *          The currency to use.
   * @param dec
   *          The decimal character to use.
   * @param fancy
   *          true for fancy formatting; false for semi-fancy.
   * @return A display string for the balance.
   */
  static String formatBalance(final long balance, final CurrencyType currency, final char dec,
                                     final boolean fancy)
  {
    // Long.MIN_VALUE serves as the marker for "no balance", so it is shown as "--" instead of
    // being formatted as an amount.
    if (balance == Long.MIN_VALUE)
      return NO_BALANCE;
    if (fancy)
      return currency.formatFancy(balance, dec);
    return currency.formatSemiFancy(balance, dec);
  }

  /**
   * @param resources
   *         The resources.
   * @param dec
   *         The decimal character to use.
   * @param roi
   *         The ROI to display.
   * @return Display the ROI with decimal characters. Returns the "none" resource string if not a
   *         number.
   */
  static String formatROI(final MDResourceProvider resources, final char dec, final double roi)
  {
    // NaN means no ROI could be computed, and it is shown as the localized "none" string.
    if (Double.isNaN(roi))
      return resources.getStr("none");
    return StringUtils.formatPercentage(roi, dec, true);
  }

  /**
   * @param acctType
   *          Account type to check.
   * @param includeLiabilities
   *          true if liabilities should be included with categories.
   * @return true if acctType is income or expense, or if includeLiabilities is true and acctType is
   *         liability or loan.
   */
  static boolean isCategoryType(final AccountType acctType, final boolean includeLiabilities)
  {
    // Loans and liabilities count as categories only when includeLiabilities is true.
    return acctType == AccountType.INCOME ||
        acctType == AccountType.EXPENSE ||
        (includeLiabilities &&
        (acctType == AccountType.LOAN || acctType == AccountType.LIABILITY));
  }

  /**
   * @param account
   *          The account to check.
   * @return true if the account type is income/expense and the income/expense is tax related.
   */
  static boolean isTaxRelated(final Account account)
  {
    // Only income and expense accounts can be tax related. Every other type returns false
    // regardless of its flag.
    switch (account.getAccountType())
    {
      case INCOME:
      case EXPENSE:
        return account.isTaxRelated();
      default:
        break;
    }
    return false;
  }

  /**
   * Returns the description for a transaction, taken from the parent transaction for splits.
   * 
   * @param txn
   *          The transaction to get a description for.
   * @return The description for the specified transaction.
   */
  static String getTxnDescription(final Txn txn)
  {
    String desc = txn.getDescription();
    // A split always takes its description from the parent transaction. Any other transaction
    // falls back to its parent only when its own description is blank.
    if (txn instanceof SplitTxn)
    {
      desc = ((SplitTxn)txn).getParentTxn().getDescription();
    }

    if (!StringUtils.isBlank(desc))
      return desc;

    return txn.getParentTxn().getDescription();
  }

  /**
   * Returns the memo for a transaction. For non investment transactions, the parent is used if the API
   * shows there is just one split, and the split is used otherwise. For investment transactions, and for
   * transactions whose first split is in a VAT account, the parent is used if there are two splits.
   * 
   * @param txn
   *          The transaction to get a memo for.
   * @return The memo for the specified transaction.
   */
  static String getTxnMemo(final Txn txn)
  {
    if (txn instanceof SplitTxn)
    {
      final ParentTxn ptxn = (ParentTxn)txn.getParentTxn();
      // Investment transactions, and those whose first split is in an account carrying a
      // "vat_acct" parameter, usually have one extra split. For these, the parent memo is used
      // only when there are exactly two splits. Otherwise the split's own description is returned.
      if (ptxn.getAccount().getAccountType() == AccountType.INVESTMENT
          || ptxn.getSplit(0).getAccount().getAccountParameter("vat_acct", "vat_acct_id", null) != null)
      {
        // Only use the parent memo when there are two splits.
        if (ptxn.getSplitCount() == 2)
          return ptxn.getMemo();
        return txn.getDescription();
      }
      else if (ptxn.getSplitCount() == 1)
        return ptxn.getMemo();
      else
        return txn.getDescription();
    }
    // A transaction that is not a split always gets its memo from its parent.
    return txn.getParentTxn().getMemo();
  }

  /**
   * Returns a display string for the number of shares, where the decimal places adjust as needed to
   * display each possible security balance fully.
   * 
   * @param shares
   *          The shares to format.
   * @param decimals
   *          The number of decimals.
   * @param secCurr
   *          The shares currency.
   * @param dec
   *          The decimal character to use.
   * @return The display string.
   */
  static String formatShares(final long shares, final int decimals, final CurrencyType secCurr,
      final char dec)
  {
    // Process the security share balance separately since this can contain a few more decimal places
    // than the currency.
    String shareText = formatBalance(shares, secCurr, dec, false);
    String shareDisplay;
    // The "--" marker is passed through unchanged, because fixed-decimal formatting applies only
    // to numeric text.
    if (NO_BALANCE.equals(shareText))
      shareDisplay = shareText;
    else
      shareDisplay = StringUtils.formatFixedDecimals(shareText, dec, decimals);
    return shareDisplay;
  }

  /**
   * After making the common UI changes (like Landscape for printing), have the report-type specific
   * settings updated and saved by calling this helper method.
   * 
   * @param viewer
   *          The report viewer to update from.
   * @param reportGenerator
   *          The generator of the settings specific to report type.
   * @return True if the settings were updated successfully; false otherwise.
   */
  public static boolean saveCommonReportSettings(ReportViewer viewer, ReportGenerator reportGenerator,
      boolean override)
  {
    // The landscape flag is copied to the generator even when false is returned below.
    reportGenerator.setLandscape(viewer.isLandscape());
    Report report = viewer.getReport();
    SyncRecord currentSettings = report.getSettings();
    // A report without settings cannot be updated, so false is returned.
    if (currentSettings == null)
      return false;

    SyncRecord newSettings = reportGenerator.updateCommonReportSettingsInUri(currentSettings, override);
    // A null result from the generator leaves the report's settings unchanged.
    if (newSettings != null)
    {
      report.setSettings(newSettings);
      return true;
    }
    return false;
  }

  /** The FilenameFilter. */
  @SuppressWarnings("serial")
  private static class PngFilenameFilter implements FilenameFilter
  {
    public boolean accept(File dir, String filename)
    {
      // The match ignores case, and a null name is rejected.
      return filename != null && filename.toUpperCase().endsWith(".PNG");
    }
  }

  /**
   * Transferable that places an image on the clipboard.
   */
  private static class ImageSelection implements Transferable, ClipboardOwner
  {
    private Image _image;

    ImageSelection(Image image)
    {
      _image = image;
    }

    // Returns supported flavors
    public DataFlavor[] getTransferDataFlavors()
    {
      return new DataFlavor[] {DataFlavor.imageFlavor};
    }

    // Returns true if flavor is supported
    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
      return (DataFlavor.imageFlavor.equals(flavor));
    }

    // Returns image
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
    {
      // Only the image flavor is served. Any other flavor throws, as the Transferable contract
      // requires.
      if (!DataFlavor.imageFlavor.equals(flavor))
      {
        throw new UnsupportedFlavorException(flavor);
      }
      return _image;
    }

    public void lostOwnership(Clipboard clipboard, Transferable contents)
    {
      // The image reference is dropped once another owner takes the clipboard, so the image can be
      // freed.
      _image = null;
    }
  }
}
