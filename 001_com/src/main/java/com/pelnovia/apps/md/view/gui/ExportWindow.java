/*
 * A dialog for exporting the open account book to QIF, tab-delimited text or JSON. The user picks
 * a format, an account, a date range and a currency; each change of format goes through
 * itemStateChanged to formatUpdated, which enables only the controls that format uses. The OK
 * button reaches doExport, which asks for a target file, builds a transaction filter and an
 * account filter, and hands off to Main's QIF or tab-delimited exporter or to exportToJSON. The
 * order of entries in formatChoice (0 QIF, 1 tab-delimited, 2 JSON) must match the index checks in
 * formatUpdated and doExport.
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
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.SyncableItem;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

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
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/** Window for exporting data to QIF, tab-delimited text or JSON */

public class ExportWindow
	extends SecondaryDialog
	implements ItemListener, OKButtonListener
{

	private JComboBox			formatChoice;
	private JComboBox			currencyTypeChoice;
	private DateRangeChooser	dateRanger;
	private CurrencyTable		currencyTable;
	/**
	 * Holds null when every account is to be exported; getAccountFilter turns that null into
	 * ALL_ACCOUNTS_FILTER.
	 */
	private AccountSelector accountChoice;
	private AccountBookWrapper wrapper;
	private Frame              parentFrame;
	
	public ExportWindow(Frame parentFrame, AccountBookWrapper wrapper, PelnoviaGUI theGUI) {
		super(theGUI, parentFrame, theGUI.getStr("export_qif_header"));
		
		this.wrapper = wrapper;
		this.parentFrame = parentFrame;
		this.currencyTable = wrapper.getBook().getCurrencies();
		JPanel mainPanel = new JPanel(new GridBagLayout());
		mainPanel.setBorder(new EmptyBorder(16,16, 16,16));
		getContentPane().add(mainPanel);
		
		// create the controls

		formatChoice = new JComboBox<>(new String[]{
		    mdGUI.getStr("format_qif"),mdGUI.getStr("format_tabdel"), mdGUI.getStr("format_raw_json")
		});
		// Limits the selector to asset, bank, credit card, investment, liability and loan
		// accounts. format returns the all-accounts label for null so the selector's null entry
		// still has text to show.
		AcctFilter exportableAccounts = new AcctFilter()
        {
            public String format(Account acct) {
                if( acct == null )
                    return mdGUI.getStr( "all_accounts" );
                return acct.getFullAccountName();
            }

            public boolean matches(Account acct) {
                switch (acct.getAccountType()) {
	                case ASSET:
	                case BANK:
	                case CREDIT_CARD:
	                case INVESTMENT:
	                case LIABILITY:
	                case LOAN:
	                    return true;
	                default:
	                    return false;
                }
            }
            
        };
		accountChoice = new AccountSelector(
                mdGUI, wrapper.getBook(), exportableAccounts, null );
		accountChoice.setNullEntryLabel(mdGUI.getStr("all_accounts"));
		accountChoice.setNullSelectionAllowed(true);
		accountChoice.setTypeable(false);
		// The extra action puts the selector back to null, meaning all accounts.
		accountChoice.setExtraActions(new MDAction[] {
		        new MDAction(mdGUI, "all_accounts") {
		            public void actionPerformed(ActionEvent evt) {
		                accountChoice.setSelectedAccount(null);
		            }
		        }
		});
		
		dateRanger = new DateRangeChooser(mdGUI);
		// Starting with all dates selected means doExport builds no TxnFilter unless the user
		// narrows the range.
		dateRanger.selectAllDates();
		currencyTypeChoice = new JComboBox<>(new CurrencyModel(currencyTable, CurrencyType.Type.CURRENCY));
		currencyTypeChoice.setSelectedItem(currencyTable.getBaseType());
		
		// add all of the controls to the panel

		int y = 0;
		mainPanel.add(new JLabel(mdGUI.getStr("export_qif_header"), SwingConstants.CENTER),
					  GridC.getc(0,y++).wx(1.0f).colspan(3).fillboth());
		mainPanel.add(Box.createVerticalStrut(16), GridC.getc(0,y++));

		mainPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "export_format")), GridC.getc(0,y).label());
		mainPanel.add(formatChoice, GridC.getc(1,y++).colspan(2).field());

        mainPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "account")), GridC.getc(0,y).label());
        // This fixed 400-pixel strut shares the account selector's cell, so it sets a minimum
        // width for that column.
        mainPanel.add(Box.createHorizontalStrut(400), GridC.getc(1, y));
		mainPanel.add(accountChoice, GridC.getc(1,y++).colspan(2).field());
		
		// addToPanel returns how many rows it used, which moves y past the date controls.
		y += dateRanger.addToPanel(mainPanel, 0, y, true);
		
		mainPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "currency")), GridC.getc(0,y).label());
		mainPanel.add(currencyTypeChoice, GridC.getc(1,y++).colspan(2).field());
		mainPanel.add(Box.createVerticalStrut(16), GridC.getc(0,y++).wy(1.0f));
		mainPanel.add(new OKButtonPanel(mdGUI,this,OKButtonPanel.QUESTION_OK_CANCEL),
		              GridC.getc(0,y++).wx(1.0f).colspan(3).fillx());

		// add listeners

		formatChoice.addItemListener(this);
		
		// Called once here so the controls start enabled to match the default QIF selection,
		// because no item event fires for it.
		formatUpdated();
		
		// set the window to a suitable size

		try { pack(); } catch (Exception e) {};
		Dimension prefSz = getPreferredSize();
		// Adds a 20-pixel margin to the packed size before placing the window relative to
		// parentFrame.
		AwtUtil.setupWindow(this, prefSz.width + 20, prefSz.height + 20, parentFrame);
	}

	private void formatUpdated() {
		int fmt = formatChoice.getSelectedIndex();
		// QIF (0) enables all three controls, tab-delimited (1) enables dates and account, and
		// JSON (2) enables none of them.
		boolean enableDates = (fmt == 0) || (fmt == 1);
		boolean enableCurrencies = (fmt == 0);
		boolean enableAccountChoice = (fmt == 0) || (fmt == 1);
		// When the account choice is disabled it is reset to null, so it shows all accounts and
		// does not keep a single account that the format ignores.
		if (!enableAccountChoice) accountChoice.setSelectedAccount(null);
		accountChoice.setEnabled(enableAccountChoice);
		currencyTypeChoice.setEnabled(enableCurrencies);
		dateRanger.setEnabled(enableDates);
	}

	public void itemStateChanged(ItemEvent evt) {
		if (evt.getSource() == formatChoice)
			formatUpdated();
	}
	
	/**
	 * Called at export time, so it reflects the selection when OK is pressed; a chosen account
	 * matches only accounts equal to it.
	 */
	private AcctFilter getAccountFilter() {
	    
	    // Create a filter to limit export to selected account
        final Account selAcct = accountChoice.getSelectedAccount();
        if( selAcct == null )
            return AcctFilter.ALL_ACCOUNTS_FILTER;
        
        AcctFilter filter = new AcctFilter() {
            public String format(Account acct) {
                return acct.getFullAccountName();
            }
            
            public boolean matches(Account acct) {
                return acct.equals(selAcct);
            }            
        };
        return filter;
	}	
		
	private void doExport() {
		// Without a wrapper there is no book to export, so the dialog just closes.
		if( wrapper == null ) {
			goAwayNow();
			return;
		}
		AccountBook book = wrapper.getBook();
		int formatIdx = formatChoice.getSelectedIndex();
		FileDialog fwin = new MDFileDialog(parentFrame, mdGUI.getStr("choose_exp_file_title"), FileDialog.SAVE);
		String fileExtension = "";
		switch( formatIdx ) {
			case 0:
				fileExtension = ".qif";
				break;
			case 2:
				fileExtension = ".json";
				break;
			default:
				fileExtension = ".txt";
				break;				
		}
		String filename = "";
		// The suggested file name is the book name after StringUtils.stripExtension plus the
		// format's extension; a null book name leaves the field empty.
		String dataFileName = book.getName();
		if( dataFileName != null ) {
			filename = StringUtils.stripExtension( dataFileName ) + fileExtension;
		}
		fwin.setFile( filename );
		// Copied into a final local so the anonymous filter can capture it; the filter lists only
		// names ending in that extension.
		final String fileExt = fileExtension;
		fwin.setFilenameFilter(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(fileExt);
			}
		});
		String defaultDir = prefs.getSetting("gen.data_dir", null);
		if (defaultDir != null)
			fwin.setDirectory(defaultDir);											  
		fwin.setVisible(true);
		// These are read after setVisible returns. A null file or directory skips the export and
		// leaves this window open.
		filename = fwin.getFile();
		String dirName = fwin.getDirectory();
		if (filename != null && dirName != null) {
			File f = new File(dirName, filename);
			try {
				Main main = mdGUI.getMain();
				TxnFilter filter = null;
				// A filter is built only when a range is chosen; otherwise null is passed to the
				// exporters.
				if (!dateRanger.getAllDatesSelected()) {
					final DateRange dateRange = dateRanger.getDateRange();
					filter = new TxnFilter() {
						public boolean containsTxn(AbstractTxn txn) {
							return dateRange.containsInt(txn.getDateInt());
						}
					};
				}
				if( formatIdx == 0 ) {
					// Only QIF receives a currency; both QIF and text take the date and account
					// filters, while JSON takes neither.
					main.exportAllAccountsIntoQIF(wrapper, f, (CurrencyType) currencyTypeChoice.getSelectedItem(), filter, getAccountFilter() );
				} else if( formatIdx == 1 ) {
					main.exportAllAccountsIntoTD(wrapper, f, filter, getAccountFilter() );
				} else if( formatIdx == 2 ) {
					exportToJSON( f );
				}																		
			} catch (Exception e) {
				mdGUI.showErrorMessage(mdGUI.getStr("qif_export_error")+": "+e.getMessage());
				System.err.println("Export error: "+e);
				e.printStackTrace(System.err);
			}
			goAwayNow();
		}
	}

	public void buttonPressed(int buttonNum) {
		// ANSWER_OK exports and ANSWER_CANCEL closes. Any other index does nothing.
		if (buttonNum == OKButtonPanel.ANSWER_OK) {
			doExport();
		} else if (buttonNum == OKButtonPanel.ANSWER_CANCEL) {
			goAwayNow();
		}
	}
	
	/**
	 * Writes one root object with three parts in order: metadata about the exporter and loaded
	 * modules, all_items from the synced document, and local_settings.
	 */
	private void exportToJSON( File toFile ) throws IOException {
		AccountBookWrapper wrapper = this.wrapper;
		AccountBook book = wrapper.getBook();
		JsonWriter jsonWriter = new JsonWriter( new FileWriter( toFile ) );
		jsonWriter.setIndent( "  " );
		jsonWriter.beginObject();
		// emit metadata
		jsonWriter.name("metadata").beginObject();
		jsonWriter.name( "exporter" ).value( "Pelnovia 2024.4 (5253)" );
		jsonWriter.name( "pelnovia_build" ).value( mdGUI.getMain().getBuild() );
		jsonWriter.name( "export_date" ).value( DateUtil.getStrippedDateInt() );
		jsonWriter.name( "file_name" ).value( book.getName() );
		jsonWriter.name( "file_path" ).value( book.getRootFolder().getAbsolutePath() );
		jsonWriter.name( "extensions" ).beginArray();
		for( FeatureModule extension : mdGUI.getMain().getLoadedModules() ) {
			jsonWriter.beginObject();
			jsonWriter.name( "id" ).value( extension.getIDStr() );
			jsonWriter.name( "build" ).value( extension.getBuild() );
			jsonWriter.endObject();
		}
		jsonWriter.endArray();
		jsonWriter.endObject();
		// emit items
		jsonWriter.name( "all_items" );
		jsonWriter.beginArray();
		// One SyncRecord is reused for every item and cleared after each one, so keys from one
		// item never carry over into the next.
		SyncRecord itemInfo = new SyncRecord();
		for( SyncableItem item : book.getSyncer().getSyncedDocument().allItems() ) {
			// Synced items that are not PelnoviaSyncableItem are skipped.
			if( item instanceof PelnoviaSyncableItem mdItem ) {
				// itemWillSync fills the record with the item's fields, and each key is then
				// written as a JSON string, with "" when the value is missing.
				mdItem.itemWillSync( itemInfo );
				jsonWriter.beginObject();
				for( String key : itemInfo.keySet() ) {
					jsonWriter.name( key );
					jsonWriter.value( itemInfo.getStr( key, "" ) );
				}
				itemInfo.clear();
				jsonWriter.endObject();
			}
		}
		jsonWriter.endArray();
		// emit local storage
		jsonWriter.name( "local_settings" );
		jsonWriter.beginObject();
		LocalStorage local = book.getLocalStorage(); 
		for( String key : local.keySet() ) {
			jsonWriter.name( key );
			jsonWriter.value( local.get( key ) );
		}
		jsonWriter.endObject();
		// close root
		jsonWriter.endObject();
		// Closing the writer also flushes and closes the FileWriter underneath.
		jsonWriter.close();
	}
}
