package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.AccountListModel;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.apps.md.view.gui.MDFileDialog;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.graphtool.GraphViewer;
import com.pelnovia.apps.md.view.gui.print.MDPrinter;
import com.pelnovia.apps.md.view.gui.select.IAccountSelector;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.ResizingTextArea;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class GraphReportUtil {

	static final String NO_BALANCE = "--";

	public static void selectIndices( String acctStr, JList list,	AccountListModel model){
		// The old selection is always cleared, so a string with no valid entries leaves nothing
		// selected.
		list.clearSelection();
		String[] acctsArray = StringUtils.split(acctStr, ',');
		ArrayList<Integer> accts = new ArrayList<Integer>();
		for(int i = 0; i < acctsArray.length; i++){
			// Entries that are not numbers, or that no longer name an account in the list, are
			// skipped quietly.
			try{
				int acctID = Integer.parseInt(acctsArray[i]);
				Account acct = model.getRoot().getBook().getAccountByNum(acctID);
				if(acct != null){
					int idx = model.getIndexForAccount(acct);
					if(idx >= 0)accts.add(Integer.valueOf(idx));
				}
			}catch(Exception e){
				//in case we have a bad encoded account string
			}
		}
		int[] selIdxs = new int[accts.size()];
		for(int i = 0; i < selIdxs.length; i++){
			selIdxs[i]=accts.get(i);
		}
		list.setSelectedIndices(selIdxs);
	}

	/**
	 * Configures an {@link IAccountSelector} to use the account identifiers provided
	 *
	 * @param book 		The active account book to determine if the account identifier is valid.
	 * @param acctStr 	A comma-delimited list of account identifiers
	 * @param selector 	The account selector to configure with the string. Any existing configuration is reset first.
	 */
	public static void selectIndices(AccountBook book, final String acctStr, IAccountSelector selector) {
		selectIndices(book, acctStr, selector, true);
	}

	/**
	 * Configures an {@link IAccountSelector} to use the account identifiers provided using the persisted values from the active account book.
	 *
	 * @param acctStr 	A comma-delimited list of account identifiers
	 * @param selector 	The account selector to configure with the string.
	 * @param resetFilter	If true the selector's account filter is reset before adding the values from param 'acctStr'
	 *
	 * @deprecated Should be using the same book being operated on.
	 * @see #selectIndices(AccountBook,String, IAccountSelector, boolean)
	 */
	@SuppressWarnings("NullableProblems")
	@Deprecated
	public static void selectIndices(final String acctStr, final IAccountSelector selector, boolean resetFilter) {
		selectIndices(Main.mainObj.getCurrentAccountBook(), acctStr, selector, resetFilter);
	}

	/**
	 * @deprecated Should be using the same book being operated on.
	 * @see #selectIndices(AccountBook, String, IAccountSelector)
	 */
	@SuppressWarnings("NullableProblems")
	@Deprecated
	public static void selectIndices(final String acctStr, final IAccountSelector selector) {
		selectIndices(Main.mainObj.getCurrentAccountBook(), acctStr, selector);
	}

	/**
	 * @see #selectIndices(AccountBook, String, IAccountSelector)
	 * @param resetFilter		If true the selector's account filter is reset before adding the values from param 'acctStr'
	 */
	public static void selectIndices(AccountBook book, final String acctStr, IAccountSelector selector, boolean resetFilter){
		//Nothing to select, return.
		if(StringUtils.isBlank(acctStr)) return;

		AccountFilter filter = selector.getAccountFilter();

		if(resetFilter) {
			filter.reset();
		}

		// Identifiers are passed as raw strings, so account numbers and type ids are both
		// accepted.
		filter.addIncludedAccounts(book, StringUtils.split(acctStr, ','));

		selector.setAccountFilter(filter);
	}


	public static String convertLegacyAccountListURL(AccountBook book, String acctStr) {
		StringBuilder result = new StringBuilder();

		//If we don't have anything to select... just return the empty string
		if(StringUtils.isBlank(acctStr)) return result.toString();

		//At this point we have something to convert from an account name to an account number
		String[] acctsArray = StringUtils.split(acctStr, ',');
		for (String accountName : acctsArray) {
			Account account = book.getRootAccount().getAccountByName(accountName);

			// Names that are not found are dropped from the result, so the output can hold fewer
			// entries than the input.
			if(account == null){
				//It's worth letting someone know if this is happening.
				System.err.println("Unable to find account processing an account URL. Account name not found: " + accountName);
			} else {
				// A comma is added only between entries that were found, so the result never
				// starts with a comma or holds an empty entry.
				if(result.length() > 0) {
					result.append(",");
				}
				result.append(account.getAccountNum());
			}
		}

		return result.toString();
	}

	public static HashMap<Account,String> getAccountsMap(JList list){
		HashMap<Account,String> map = new HashMap<Account,String>();
		Object[] sel = list.getSelectedValues();
		// Every selected account maps to an empty string; only the keys matter.
		for(int i = 0; sel != null && i < sel.length; i++){
			map.put((Account)sel[i], "");
		}
		return map;
	}

	public static String encodeAcctList(Collection<Account> coll){
		StringBuilder sb = new StringBuilder();
		for(Iterator<Account> it = coll.iterator(); it.hasNext();){
			Account acct = it.next();
			if(sb.length() > 0)sb.append(",");
			sb.append(acct.getAccountNum());
		}
		return sb.toString();
	}

	/**
	 * @param selector AccountSelector with selected accounts and account types
	 * @return The array encoded to a String.  Individual elements are separated by commas
	 */
	public static String encodeAcctList(IAccountSelector selector){
		StringBuilder result = new StringBuilder();
		for (String acctOrTypeId : selector.getSelectedAccountIds()) {
			if(result.length() > 0) {
				result.append(",");
			}
			result.append(acctOrTypeId);
		}
		return result.toString();
	}

	/**
	 * @param filter AccountFilter with all accounts and account types
	 * @return The array encoded to a String.  Individual elements are separated by commas
	 */
	public static String encodeAcctList(AccountFilter filter){
		StringBuilder result = new StringBuilder();
		for (String acctOrTypeId : filter.getAllIncludedCollapsed()) {
			if(result.length() > 0){
				result.append(",");
			}
			result.append(acctOrTypeId);
		}
		return result.toString();
	}

	public static AccountFilter deriveAccountFilter(Account rootAccount, AccountFilter mainFilter, Account.AccountType accountTypes[]) {
		// The derived filter keeps the main filter's display key but allows only the given account
		// types.
		AccountFilter newFilter = new AccountFilter(mainFilter.getAllDisplayResourceKey());
		for (Account.AccountType accountType : accountTypes) {
			newFilter.addAllowedType(accountType);
		}
		FullAccountList fullAccountList = new FullAccountList(rootAccount.getBook(), newFilter, true);
		newFilter.setFullList(fullAccountList);
		// The included list is taken from the main filter before the new filter is reset, so the
		// order of these steps matters.
		List<Account> accountSet = mainFilter.buildIncludedAccountList(rootAccount.getBook());
		// Reset after building the full list so that only accounts the main filter includes are
		// re-added one by one.
		newFilter.reset();
		for (Account account : accountSet) {
			newFilter.include(account);
		}
		return newFilter;
	}

	public static void printReport(final PelnoviaGUI mdGUI, final ReportViewer viewer){
		printReport(mdGUI, viewer, viewer.isLandscape());
	}

	public static void printReport(final PelnoviaGUI mdGUI, final ReportViewer viewer, final boolean isLandscape){
		printReport(mdGUI, viewer, isLandscape, false);
	}

	/**
	 * Prints the given report in the given orientation
	 *
	 * @param usePreferred currently not used
	 */
	public static void printReport(final PelnoviaGUI mdGUI, final ReportViewer viewer, final boolean isLandscape, boolean usePreferred){
		MDPrinter printer = MDPrinter.createPrinter(mdGUI);
		Frame parent = AwtUtil.getFrame(viewer);
		// When the viewer is not inside a frame, the first main window becomes the dialog parent.
		if ( parent == null ) {
			parent = mdGUI.getFirstMainFrame();
		}
		printer.print( new ReportPrinter(mdGUI, viewer.getReport(), isLandscape), parent );
	}



	public static void saveReport(final PelnoviaGUI mdGUI, final ReportViewer viewer){
		saveReport(mdGUI, viewer, viewer);
	}

	public static void saveReport(final PelnoviaGUI mdGUI, final ReportViewer viewer, final JComponent source){
		SaveReportWindow.saveReport(mdGUI,AwtUtil.getFrame(viewer),viewer.getReport(), source);
	}

	public static void copyReport(final PelnoviaGUI mdGUI, final ReportViewer viewer){
		copyReport(mdGUI, viewer, null);
	}

	public static void copyReport(final PelnoviaGUI mdGUI, final ReportViewer viewer, JComponent source){
		CopyReportWindow.copyReport(mdGUI, AwtUtil.getFrame(viewer), viewer.getReport(), source);
	}

	public static void copyGraph(final PelnoviaGUI mdGUI, final GraphViewer viewer) {
		BufferedImage image = viewer.getGraphAsImage();
		// With no image nothing is put on the clipboard.
		if (image != null) {
			ImageSelection imageSelect = new ImageSelection(image);
			// The selection is its own owner so it can drop the image once another program takes
			// the clipboard.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imageSelect, imageSelect);
		}
	}

	public static String getStrippedMemorizedName(MDResourceProvider rp, String currentName) {
		// Null or blank names are returned unchanged, so this may return null.
		if (StringUtils.isBlank(currentName)) {
			return currentName;
		}

		String suffix = " (" + rp.strings().memorized + ")";
		String result;
		// The last occurrence of " (memorized-label)" is cut off together with everything after
		// it, so a name like "Taxes (Memorized)" becomes "Taxes".
		int suffixLoc = currentName.lastIndexOf(suffix);
		if (suffixLoc >= 0) {
			result = currentName.substring(0, suffixLoc);
		} else {
			result = currentName;
		}
		return result;
	}

	public static void printGraph(final PelnoviaGUI mdGUI, final GraphViewer viewer){
		MDPrinter.createPrinter(mdGUI).print( viewer, AwtUtil.getFrame(viewer));
	}

	public static void saveGraph(final PelnoviaGUI mdGUI, final GraphViewer viewer){
		File outputFile = getFileFromFileDialog(AwtUtil.getFrame(viewer), mdGUI, viewer.getTitle(),"png");
		if(outputFile == null) return;

		try{
			// remember the preference
			mdGUI.getPreferences().setSetting("gen.graph_dir", outputFile.getAbsolutePath());
			FileOutputStream fout = new FileOutputStream(outputFile);
			viewer.saveGraph(fout);
			fout.close();
		}catch(Throwable e){
			mdGUI.showErrorMessage(mdGUI.getStr("err_save_graph")+": "+e);
		}
	}

	@NotNull
	public static String nullResultMessage( @NotNull final PelnoviaGUI mdGUI, @Nullable final GraphReportGenerator
			repgen) {
		//Default message for anything we aren't expecting.
		String nothing_to_report = mdGUI.getStrings().nothing_to_graph_report_not_available;

		if (repgen == null) return nothing_to_report;

		// Types other than TEXT and GRAPH keep the default message.
		switch (repgen.getType()) {
			case TEXT:
				nothing_to_report = mdGUI.getStrings().nothing_to_report;
				break;
			case GRAPH:
				nothing_to_report = mdGUI.getStrings().nothing_to_graph;
				break;
		}
		return nothing_to_report;
	}

	private static File getFileFromFileDialog(Frame parentFrame, PelnoviaGUI mdGUI, String defaultBaseFilename, String defaultFileExtension){
		MDFileDialog fwin = mdGUI.getFileChooser(parentFrame, mdGUI.getStr("choose_png_file"),
				FileDialog.SAVE, new PngFilenameFilter(), Arrays.asList("gen.graph_dir", "gen.data_dir"));
		File f = fwin.showAndReturnFile(defaultBaseFilename, defaultFileExtension);
		if (f == null) return null;
		// In a sandbox the chosen name is kept as is; elsewhere ".png" is added when the name
		// lacks it in any case, e.g. "chart" becomes "chart.png" but "chart.PNG" is kept.
		if (!mdGUI.getMain().getPlatformHelper().isConstrainedToSandbox()) {
			if (!f.getName().toUpperCase(Locale.ROOT).endsWith(".PNG")) {
				f = new File(f.getParentFile(), f.getName() + ".png");
			}
		}
		return f;
	}

	private static File getFileFromJFileChooser(String defaultDir, final PelnoviaGUI mdGUI) {
		final JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(mdGUI.getStr("choose_png_file"));
		chooser.addChoosableFileFilter(new FileFilter(){
			@Override
			public boolean accept(File f) {
				if (f.isDirectory()) return true;
				return f.getName().toUpperCase().endsWith(".PNG");
			}

			@Override
			public String getDescription() {
				return mdGUI.getStr("png_files");
			}
		});
		if (defaultDir != null) chooser.setCurrentDirectory(new File(defaultDir));
		int returnVal = chooser.showSaveDialog(null);
		if (returnVal!=JFileChooser.APPROVE_OPTION) return null;
		File selectedFile = chooser.getSelectedFile();
		final String fileName = selectedFile.getName();
		String realName = fileName;
		if (!mdGUI.getMain().getPlatformHelper().isConstrainedToSandbox()) {
			if (!fileName.toUpperCase().endsWith(".PNG")) {
				realName = fileName + ".png";
			}
		}
		return new File(selectedFile.getParent(), realName);
	}

	public static ReportSpec memorize(PelnoviaGUI mdGUI, Component parent, ReportSpec info) {
		// Nothing can be memorized without a generator, so null is returned before any dialog
		// opens.
		if ((info == null) || (info.getReportGenerator() == null)) {
			return null;
		}

		String oldName = getStrippedMemorizedName(mdGUI, info.getName());
		boolean isGraph = (info.getReportType() == ReportSpec.Type.GRAPH);
		String title = isGraph ? "graph_memorize_title" : "report_memorize_title";
		String text = isGraph ? "enter_graph_name" : "enter_rpt_name";
		MemorizeDialog dialog = new MemorizeDialog(mdGUI, parent, title, text, oldName, isGraph);
		dialog.setVisible(true);

		String name = dialog.getNewMemorizedName();
		// A blank name, including a cancelled dialog, memorizes nothing and returns null.
		if (StringUtils.isBlank(name)) {
			return null;
		}

		ReportSpec newSpec;
		// A new name, or a report not yet memorized, goes through the name lookup, so memorizing
		// under an existing name overwrites that item instead of creating a duplicate.
		if (!info.isMemorized() || !name.equals(oldName)) {
			// memorizing as a new report, either drawing from something that
			// is or is not a memorized report
			newSpec = getReportSpecWithName(info.getBook(), name, info.getReportType(), true);
			if (newSpec != null) {
				// this name matches something that is already memorized;
				// reuse that item with the new generator and parameters
				newSpec.setReportGenerator(info.getReportGenerator());
				newSpec.setReportParameters(info.getReportParameters());
			} else {
				// With no match, a memorized copy is made so the unmemorized original is left as
				// it is.
				newSpec = info.getMemorizedCopy();
			}
			newSpec.setName(name);
		} else {
			// this is just a resave operation
			newSpec = info;
		}

		// Saved in every branch, including a plain resave of the same spec.
		newSpec.syncItem();

		return newSpec;
	}

	public static ReportSpec getReportSpecWithName(AccountBook book, String name, ReportSpec.Type reportType, boolean memorizedOnly) {
		Stream<ReportSpec> stream = book.getMemorizedItems().streamItems(true);
		if (reportType != null) {
			// A spec with no stored type is treated as a text report, so older items are still
			// found when looking for TEXT.
			stream =
					stream.filter(spec -> (spec.getReportType() == reportType) ||
							((spec.getReportType() == null) && (reportType == ReportSpec.Type.TEXT)));
		}

		if (memorizedOnly) {
			stream = stream.filter(ReportSpec::isMemorized);
		}

		// Names match regardless of case, and blank names never match; the first match in stream
		// order wins.
		stream = stream.filter(spec -> !StringUtils.isBlank(spec.getName()) && spec.getName().equalsIgnoreCase(name));
		return stream.findFirst().orElse(null);
	}

	private static String escape(String str, char delim) {
		// When neither the delimiter nor a line break is present the text is returned as it is.
		if (str.indexOf(delim)<0 && str.indexOf('\n')<0 && str.indexOf('\r')<0) return str;
		StringBuilder sb = new StringBuilder(str);
		// Inserting a letter after a line break makes the builder longer, so the index is moved
		// past it to avoid looking at the inserted character again.
		for (int i = 0; i < sb.length(); i++) {
			char ch = sb.charAt(i);
			if(ch==delim) {
				// A delimiter inside a field becomes a space, so every row always splits into the
				// same number of fields.
				sb.setCharAt(i, ' ');
			} else if(ch=='\n') {
				sb.setCharAt(i, '\\');
				sb.insert(i + 1, "n");
				i+="n".length();
			} else if(ch=='\r') {
				sb.setCharAt(i, '\\');
				sb.insert(i+1, "r");
				i+="r".length();
			}
		}
		return sb.toString();
	}

	/**
	 * Export the very basic report data to a delimited file.
	 *
	 * @param outStream 		The stream to export the file to.
	 * @param delim 			The character to use to identify field data.
	 * @param reportToExport 	the report to export
	 * @throws Exception 		Thrown if the export fails
	 */
	@Deprecated
	public static void exportDelimited(OutputStream outStream, char delim, Report reportToExport) throws Exception {
		PrintStream out = new PrintStream(outStream);
		out.println(reportToExport.getTitle()!=null ? reportToExport.getTitle() : "");
		out.println(reportToExport.getSubTitle()!=null ? reportToExport.getSubTitle() : "");
		// Title, subtitle and a blank line come before the header, so column data begins on the
		// fourth line.
		out.println("");


		//Header Row
		for(int ii = 0; ii < reportToExport.getColumnCount(); ii++) {
			if(ii!=0) {
				out.print(delim);
			}

			String headerResult;
			String tmp = reportToExport.getColumnName(ii);
			if (tmp == null) {
				tmp = "";
			}
			headerResult = tmp;
			if(tmp.contains("\n")) {
				// For a multi-line header only the first two lines are used: a single non-blank
				// line is used alone, otherwise the two are joined with "_", e.g. "Net" and
				// "Worth" give "Net_Worth".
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
			out.print(escape(headerResult,delim));
		}
		out.println("");

		//Record rows
		for(int r = 0; r < reportToExport.getRowCount(); r++) {
			RecordRow row = reportToExport.getRow(r);

			for(int c = 0; c < reportToExport.getColumnCount(); c++) {
				if(c != 0) {
					out.print(delim);
				}

				String tmp = row.getLabel(c);
				if(tmp == null) {
					tmp = "";
				}
				out.print(escape(tmp, delim));
			}

			out.println("");
		}
	}

	/**
	 * @param tags		The tags to look for
	 * @return		True if tags is null or empty, or if any value from tags exists in txn.getKeywords()
	 */
	public static boolean txnHasTagFromSet(Txn txn, List<String> tags) {
		// No tags means no tag filter, so every transaction passes.
		if(tags == null || tags.size() ==0) return true;

		for (String tag: tags) {
			// Null entries are ignored; a list made only of nulls matches nothing.
			if (tag == null) continue;

			if(txn.getKeywords().contains(tag)) {
				return true;
			}
		}

		return false;
	}

	static String formatBalance(long balance, CurrencyType currency, char dec, boolean fancy){
		// Long.MIN_VALUE means there is no balance and is shown as "--".
		if (balance == Long.MIN_VALUE) return NO_BALANCE;
		if (fancy) return currency.formatFancy(balance, dec);
		return currency.formatSemiFancy(balance, dec);
	}

	static String formatROI(MDResourceProvider resources,char dec, double roi) {
		if (Double.isNaN(roi)) return resources.strings().none;
		// An infinite return is shown as the infinity sign; NaN shows the "none" text.
		if (Double.isInfinite(roi)) return "\u221e";
		// The ROI is a fraction, so 0.125 is shown as 12.5 with two decimals.
		return StringUtils.formatRate(roi * 100, dec,2,true);
	}

	static boolean isCategoryType(Account.AccountType acctType, boolean includeLiabilities) {
		return acctType==Account.AccountType.INCOME || acctType==Account.AccountType.EXPENSE || (includeLiabilities && (acctType== Account.AccountType.LOAN || acctType==Account.AccountType.LIABILITY));
	}

	static boolean isTaxRelated(Account account) {
		// Only income and expense categories can be tax related; any other type returns false
		// whatever its flag says.
		switch (account.getAccountType()) {
			case INCOME:
			case EXPENSE:
				return account.isTaxRelated();
		}
		return false;
	}

	// returns the description of this transaction.  If this is a split transaction then
	// it is the description from the parent transaction
	static String getTxnDescription(Txn txn) {
		return txn.getParentTxn().getDescription();
	}

	static String getTxnMemo(Txn txn) {
		if (txn instanceof SplitTxn) { // split
			ParentTxn ptxn = txn.getParentTxn();
			if(ptxn.getAccount().getAccountType() != Account.AccountType.INVESTMENT
					&& ptxn.getSplit(0).getAccount().getAccountParameter("vat_acct","vat_acct_id",null)==null) {
				return ptxn.getSplitCount() == 1 ? ptxn.getMemo() : txn.getDescription();
			}
			else {
				return ptxn.getSplitCount() == 2 ? ptxn.getMemo() : txn.getDescription();
			}
		} else {
			return txn.getParentTxn().getMemo();
		}
	}

	static String formatShares(long shares, int decimals, CurrencyType secCurr, char dec){
		String shareText = formatBalance(shares, secCurr, dec,false);
		String shareDisplay;
		// The no-balance marker is passed through so fixed-decimal formatting is never applied to
		// "--".
		if (NO_BALANCE.equals(shareText)) {
			shareDisplay = shareText;
		} else {
			shareDisplay = StringUtils.formatFixedDecimals(shareText, dec, decimals);
		}
		return shareDisplay;
	}

	public static boolean saveCommonReportSettings(ReportViewer viewer, ReportGenerator reportGenerator, boolean override) {
		reportGenerator.setLandscape(viewer.isLandscape());
		Report2 report = viewer.getReport();
		SyncRecord currentSettings = report.getSettings();
		// Without stored settings nothing is updated and false is returned, though the orientation
		// has already been copied to the generator.
		if (currentSettings == null) {
			return false;
		}

		SyncRecord newSettings = reportGenerator.updateCommonReportSettingsInUri(currentSettings, override);
		if (newSettings != null) {
			report.setSettings(newSettings);
			return true;
		}
		return false;
	}

	public static String getAccountName(Account account, boolean fullPath) {
		if (account == null) {
			return null;
		}
		return fullPath ? account.getFullAccountName() : account.getAccountName();
	}

	public static String getTagText(Txn txn) {
		List<String> tagList = txn.getKeywords();
		StringBuilder sb = new StringBuilder();
		for (String tag : tagList) {
			if (sb.length()>0) {
				sb.append(", ");
			}
			sb.append(tag);
		}
		boolean addedOtherSide = false;
		Set<String> includedTags = new HashSet<>();
		// Other-side tags are walked from the last other transaction to the first, and each
		// distinct tag is added once, so a tag shared by several splits appears a single time.
		for (int i=txn.getOtherTxnCount()-1; i>=0; i--) {
			AbstractTxn otherTxn = txn.getOtherTxn(i);
			for (String tag : otherTxn.getKeywords()) {
				// The de-duplication set holds only other-side tags, so a tag on this transaction
				// can still show again inside the brackets.
				if (includedTags.contains(tag)) continue;
				includedTags.add(tag);
				if (sb.length()>0) {
					sb.append(", ");
				}
				// Only the first other-side tag opens the bracket, so the result reads like "a, b,
				// [c, d]"; with no other-side tags no brackets appear at all.
				if (!addedOtherSide) {
					sb.append("[");
					addedOtherSide = true;
				}
				sb.append(tag);
			}
		}
		if (addedOtherSide) {
			sb.append("]");
		}
		return sb.toString();
	}

	protected static String formatRate(Txn txn, CurrencyType curr, char decimalPoint) {
		CurrencyType otherCurr = txn.getAccount().getCurrencyType();
		if (otherCurr!=curr) {
			// The rate is the ratio of the absolute amounts on the two sides, using the first
			// other transaction only, e.g. 150 against 100 gives 1.5 before user-rate conversion.
			long otherValue = Math.abs(txn.getOtherTxn(0).getValue());
			long thisValue = Math.abs(txn.getValue());
			// A zero on either side returns null, which also avoids dividing by zero.
			if(otherValue !=0 && thisValue != 0) {
				return StringUtils.formatRate(CurrencyTable.getUserRate(curr, otherCurr, ((double)thisValue)/otherValue), decimalPoint);
			}
		}
		return null;
	}

	private static class PngFilenameFilter implements FilenameFilter {
		@Override
		public boolean accept( File dir, String filename ) {
			return filename!=null && filename.toUpperCase().endsWith(".PNG");
		}
	}

	/**
	 * Internal class used to copy the graph as an image
	 */
	private static class ImageSelection implements Transferable, ClipboardOwner {

		private Image _image;

		ImageSelection(Image image){
			_image = image;
		}

		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { DataFlavor.imageFlavor };
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return DataFlavor.imageFlavor.equals( flavor );
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			if ( !DataFlavor.imageFlavor.equals( flavor ) ) {
				throw new UnsupportedFlavorException(flavor);
			}
			return _image;
		}

		public void lostOwnership(Clipboard clipboard, Transferable contents) {
			// The image reference is dropped when the clipboard changes hands, so it can be freed.
			_image = null;
		}
	}

}
