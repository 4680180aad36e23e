/*
 * Provides a transaction search frame. The config panel collects the criteria, and the Search
 * button turns each enabled criterion into an AggregateTxnSearch. The results are shown in a
 * read-only register below, with a total of their values. The register and its
 * SearchRegTxnListModel are built on the first search and reused after that, and the Report button
 * stays disabled until then. Generate Report copies the same enabled criteria into a SyncRecord
 * for a search report. An action event from the register opens the first selected transaction.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.view.gui.reporttool.SearchReport;
import com.pelnovia.apps.md.view.gui.txnreg.TxnDetailsPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnInfoPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterType;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * This is the transaction search window. It configures itself and then, when
 * the user clicks "Search", it will do a search on all the transactions and
 * display the results into the transaction table at the bottom of the window.
 *
 */
public class TxnSearchWindow
	extends SecondaryFrame
	implements ActionListener {
	
	/**
	 * Stays null until the first search, and setSearch uses it to decide whether the results area
	 * still has to be built.
	 */
	private TxnRegister txnRegister = null;
	private SearchRegTxnListModel resultSet = null;
	private AccountBook book;
	
	private JButton reportButton;
	private JButton searchButton;
	private TxnSearchConfigPanel configPanel;
	private JLabel totalLabel;
	private JPanel searchPanel;
	/**
	 * The decimal separator is read from the preferences once and used each time the total is
	 * formatted.
	 */
	private char dec;
	
	public TxnSearchWindow(PelnoviaGUI mdGUI) {
		super(mdGUI, mdGUI.getStr("find_txn"));
		book = mdGUI.getMain().getCurrentAccountBook();
		dec = prefs.getDecimalChar();
		JPanel mainPanel = new JPanel(new GridBagLayout());
		searchPanel = new JPanel(new GridBagLayout());
		totalLabel = new JLabel(" ", SwingConstants.CENTER); //$NON-NLS-1$
		reportButton = new JButton(mdGUI.getStr("gen_report"));
		// Starts disabled because generateReport has nothing to print until setSearch has built
		// the register.
		reportButton.setEnabled(false);
		searchButton = new JButton(mdGUI.getStr("srch"));
		
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.add(reportButton, GridC.getc(0, 0));
		// Weight 1 gives the total label all the spare width, so it sits centred between the two
		// buttons.
		buttonPanel.add(totalLabel, GridC.getc(2, 0).wx(1).fillx());
		buttonPanel.add(searchButton, GridC.getc(3, 0));
		
		
		configPanel = new TxnSearchConfigPanel(mdGUI, mdGUI.getCurrentAccount(), true, true);
		mainPanel.add(configPanel, GridC.getc(0, 0).fillboth().insets(10, 10, 10, 10));
		mainPanel.add(buttonPanel, GridC.getc(0, 1).fillboth().insets(0, 10, 10, 10));
		mainPanel.add(searchPanel, GridC.getc(0, 2).wxy(1, 1).fillboth());
		this.getContentPane().add(mainPanel);
		
		reportButton.addActionListener(this);
		searchButton.addActionListener(this);
		
		// Pressing Enter anywhere in the window runs the search.
		getRootPane().setDefaultButton(searchButton);
		
		AwtUtil.setupWindow(this, null);
	}
	
	
	public String getWindowName() {
		return mdGUI.getStr("find_txn");
	}

	
	/**
	 * Updates the search and repaints the transaction table.
	 */
	private void updateSearch() {
		// Each enabled panel criterion is added as a separate search object, and disabled ones add
		// nothing.
		AggregateTxnSearch search = new AggregateTxnSearch();
		search.setGrouping(configPanel.getGroupingType());
		
		// get the selected account
		final Account selectedAcct = configPanel.getAccount();
		
		// only add the account criterion if the panel has one
		if (configPanel.hasAccountCriterion()) {
			// Accepts only ParentTxn instances whose account is the selected one or that transfer
			// to it, so split transactions never pass this filter. Its matchesAll reports false
			// because this criterion always restricts the results.
			search.addCriteria(new TxnSearch() {
				public boolean matches(Txn txn) {
					boolean result = txn instanceof ParentTxn && 
					                 (txn.isTransferTo(selectedAcct)
									   || txn.getAccount().equals(selectedAcct));
					
					return result;
				}

				public boolean matchesAll() {
					return false;
				}
			});
		}
		
		if (configPanel.hasAmountCriterion()) {
			search.addCriteria(new TxnAmountSearch(configPanel.getMinimumAmount(), configPanel.getMaximumAmount()));
		}
		
		if (configPanel.hasDescriptionCriterion()) {
			// The int argument chooses which field GenericTxnSearch compares, and the same class
			// is reused below with other values for the check number and the memo.
			search.addCriteria(new GenericTxnSearch(1, configPanel.getDescription()));
		}
		
		// add the date range search
		if (configPanel.hasDateCriterion()) {
			search.addCriteria(new TxnDateSearch(configPanel.getMinimumDate(), configPanel.getMaximumDate(), configPanel.getTaxDateOnly()));
		}
		
		if (configPanel.hasCheckNumCriterion()) {
			search.addCriteria(new GenericTxnSearch(0, configPanel.getCheckNum()));
		}
		
		if (configPanel.hasMemoCriterion()) {
			search.addCriteria(new GenericTxnSearch(3, configPanel.getMemo()));
		}
		
		if (configPanel.hasClearedCriterion()) {
			search.addCriteria(new TxnClearedSearch(configPanel.getClearedCleared(),
				configPanel.getClearedReconciling(), configPanel.getClearedUncleared()));
		}
		
		if (configPanel.hasTagsCriterion()) {
			search.addCriteria(new TxnTagsSearch(configPanel.getTags(), configPanel.getTagLogic()));
		}
		
		// update the transaction table
		setSearch(search);
	}
	

	/**
	 * The first call builds the register, the model and the layout. Every later call only swaps
	 * the search on the existing model.
	 */
	private synchronized void setSearch(TxnSearch search) {
		if (txnRegister == null) {
			boolean twoLines = prefs.getBoolSetting("gui.two_line_transactions", false); //$NON-NLS-1$
			TxnRegisterType txnRegisterType = new TxnRegisterType(mdGUI) {
				public boolean isEditable() {
					return false;
				}
				
				public int getNumColumns() {
					// The read-only search register shows one column fewer than the default
					// register type.
					return super.getNumColumns() - 1;
				}
			};
			txnRegister = new TxnRegister(mdGUI, book, txnRegisterType);
			txnRegister.setDetailPanels(Arrays.asList(new TxnInfoPanel[] {
				new TxnDetailsPanel(mdGUI, txnRegister),
			}));
			txnRegister.setSingleLineMode(!twoLines);
			txnRegister.addActionListener(this);
			resultSet = new SearchRegTxnListModel(book, search, 0, true);
			txnRegister.setTxnModel(resultSet);
			totalLabel.setText(getResultValue(resultSet));
			// A failure in pack is ignored, and the window is still resized and filled below.
			try {
				pack();
			} catch (Exception e) {
				// ignore
			}
			Dimension sz = getSize(), prefSz = getPreferredSize();
			// Pack ran before the register was added, so 300 pixels are added to the preferred
			// height to leave room for it. For example, a current size of 500x450 and a preferred
			// size of 600x400 give 600x700.
			setSize(Math.max(sz.width, prefSz.width), Math.max(sz.height, prefSz.height + 300));
			reportButton.setEnabled(true);
			searchPanel.add(txnRegister, GridC.getc(0, 0).wxy(1, 1).fillboth());
			searchPanel.validate();
			searchPanel.repaint();
		} else {
			// The existing model re-runs with the new criteria, and the total is recomputed from
			// its new contents.
			resultSet.setSearch(search);
			totalLabel.setText(getResultValue(resultSet));
			txnRegister.repaint();
		}
	}

	
	/**
	 * Sums getValue over every result while checking that all results share one CurrencyType.
	 * Values of 1500 and -500 in the same currency give a total of 1000, formatted with the saved
	 * decimal character.
	 */
	private String getResultValue(SearchRegTxnListModel model) {
		long total = 0;
		CurrencyType curr = null; 
		for (AbstractTxn txn : model) {
			CurrencyType tmpCurr = txn.getAccount().getCurrencyType();
			if (curr == null) {
				curr = tmpCurr;
			} else if (tmpCurr != curr) {
				return ""; //$NON-NLS-1$
			}
			total += txn.getValue();
		}
		if (curr == null) {
			// No results means no currency to format with, so a plain 0 is shown.
			return UiUtil.getLabelText(mdGUI, "total") + "0 "; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return UiUtil.getLabelText(mdGUI, "total") + curr.formatFancy(total, dec) + " "; //$NON-NLS-1$
	}
	
	
	/**
	 * Generates a report for use with the report window.
	 */
	private void generateReport() {
		TxnRegister printRegister = txnRegister;
		// Without a completed search there is no register, so the window beeps and no report is
		// made.
		if (printRegister == null) {
			mdGUI.beep();
			return;
		}
		// set the report parameters from the current settings
		SyncRecord config = new SyncRecord();
		
		// The report uses the same one-line or two-line layout as the on-screen register.
		boolean twoLines = !printRegister.getSingleLineMode();
		config.put("twolines", twoLines); //$NON-NLS-1$
		
		boolean showSplits = false;
		config.put("show_splits", false); //$NON-NLS-1$
		
		boolean fullPath = prefs.getBoolSetting("show_full_account_path", true); //$NON-NLS-1$
		config.put("fullpath", fullPath); //$NON-NLS-1$
		
		byte combineGrouping = configPanel.getGroupingType();
		config.put("combine", combineGrouping); //$NON-NLS-1$
		
		// set the criteria into the config record
		if (configPanel.hasAccountCriterion()) {
			Account selectedAcct = configPanel.getAccount();
			// Only the number of the selected account is stored, as a string.
			config.put("accounts", String.valueOf(selectedAcct.getAccountNum())); //$NON-NLS-1$
		}
		if (configPanel.hasAmountCriterion()) {
			double min = configPanel.getMinimumAmount();
			double max = configPanel.getMaximumAmount();
			config.put("amount", SearchReport.getAmountValues(min, max)); //$NON-NLS-1$
		}
		if (configPanel.hasDescriptionCriterion()) {
			config.put("desc", configPanel.getDescription()); //$NON-NLS-1$
		}
		if (configPanel.hasDateCriterion()) {
			SearchReport.storeDateRangeToParameters(configPanel, config);
		}
		if (configPanel.hasCheckNumCriterion()) {
			config.put("cknum", configPanel.getCheckNum()); //$NON-NLS-1$
		}
		if (configPanel.hasMemoCriterion()) {
			config.put("memo", configPanel.getMemo()); //$NON-NLS-1$
		}
		if (configPanel.hasClearedCriterion()) {
			config.put("cleared", SearchReport.getClearedValue(
				configPanel.getClearedCleared(), configPanel.getClearedReconciling(), configPanel.getClearedUncleared())); //$NON-NLS-1$
		}
		// The tag list goes under tags2 along with the tag logic's config key, and any tags entry
		// is removed.
		if (configPanel.hasTagsCriterion()) {
			config.put("tags2", configPanel.getTags()); //$NON-NLS-1$
			config.put("taglogic", configPanel.getTagLogic().getConfigKey()); //$NON-NLS-1$
			config.remove("tags"); //$NON-NLS-1$
		}
		
		// create the report spec, which is the same as
		// a new report, but we've already told it what 
		// parameter values to set
		ReportSpec report = new ReportSpec(
			book,                                      
			mdGUI.getStr("report_search"),      
			ReportSpec.ReportGenerator.SEARCH_T);		

		// The spec carries the prefilled parameters, so the report opens already configured like
		// the current search.
		report.setReportParameters(config);
		
		// show the new report
		mdGUI.showReport(report);
	}
	
	
	/**
	 * Implements gone away to work with the embedded account configuration panel.
	 */
	public void goneAway() {
		// Closes the embedded panel, and also the register once it exists.
		configPanel.goneAway();
		if (txnRegister != null) {
			txnRegister.goneAway();
		}
	}
	
	
	/**
	 * Does nothing before the first search or when nothing is selected. With several rows
	 * selected, only the first is shown.
	 */
	public void showSelectedTxn() {
		if (txnRegister == null) {
			return;
		}
		AbstractTxn[] txns = txnRegister.getSelectedTxns();
		if (txns == null || txns.length == 0) {
			return;
		}

		mdGUI.showTxn(txns[0]);
	}
	
	
	/**
	 * Respond to the report and search buttons and the register's action events.
	 */
	public void actionPerformed(ActionEvent evt) {
		// Events are routed by the identity of their source: the two buttons and the register.
		Object src = evt.getSource();
		if (src == reportButton) {
			generateReport();
		} else if (src == searchButton) {
			updateSearch();
		} else if (src == txnRegister) {
			showSelectedTxn();
		}
	}
	
	
}
