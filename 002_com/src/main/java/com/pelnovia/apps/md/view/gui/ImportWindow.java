/*
 * Shows a dialog that collects QIF import options, runs the import, and restores the user's last
 * choices from preferences when it opens. The constructor builds the form and selects the saved
 * account, date format, decimal character and currency. The file list is filled by chooseFile,
 * setFile or setFiles. When OK is pressed, buttonPressed calls doImport, which reads each file
 * with a QIFDataReader on the background thread. It then restores the GUI on the event thread,
 * closes the dialog and passes every updated account to the online manager.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.io.QIFDataReader;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * The "import File" window
 */
public class ImportWindow
extends SecondaryDialog
implements ActionListener, ItemListener, OKButtonListener {

	/**
	 * Files to import: chooseFile and setFile replace the list with one file, setFiles with any
	 * number, and doImport reads them in list order.
	 */
	private ArrayList<File> filesToImport = new ArrayList<File>();
	private JComboBox currencyTypeChoice;
	private JTextPane fileNameField;
	private JButton chooseFileButton;
	private CurrencyTable currencyTable;
	private JRadioButton newAccountBox, existingAccountBox;
	private JRadioButton fromDownloadBox, fromAppBox;
	private JCheckBox accountsOnlyCheckbox;
	/**
	 * Lists the accounts offered as import targets; bank, credit card, investment, asset,
	 * liability and loan accounts are all turned on below.
	 */
	private AccountListModel accountModel;
	private JComboBox existingAccountChoice, dateFormatChoice, decCharChoice;
	private OKButtonPanel okButtonPanel;
	private AccountBook book;
	private Frame parentFrame;
	private CurrencyModel currencyModel;
	// date format codes, in the same order as the date format choices
	private byte[] formatChoices = { 1, 2, 3 };
	/**
	 * Set by buttonPressed and returned by importSuccesful().
	 */
	private boolean importSuccesful;

	/** Creates the import dialog */
	public ImportWindow(Frame parentFrame, AccountBook book,
			PelnoviaGUI mdGUI) {
		super(mdGUI, parentFrame, mdGUI.getStr("import_qif_header"));
		this.parentFrame = parentFrame;
		this.book = book;
		currencyTable = book.getCurrencies();
		// Turns off Swing's automatic close; in this class the dialog is closed by goAway, either
		// on Cancel or after an import.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		GridBagLayout gridbag = new GridBagLayout();
		JPanel mainPanel = new JPanel(gridbag);
		mainPanel.setBorder(new EmptyBorder(20, 20, 10, 20));
		getContentPane().add(mainPanel);
		accountModel = new AccountListModel(book.getRootAccount());
		accountModel.setShowBankAccounts(true);
		accountModel.setShowCreditCardAccounts(true);
		accountModel.setShowInvestAccounts(true);
		accountModel.setShowAssetAccounts(true);
		accountModel.setShowLiabilityAccounts(true);
		accountModel.setShowLoanAccounts(true);
		existingAccountChoice = new JComboBox(accountModel);
		try {
			// Throws when the model is empty, and the empty catch then leaves nothing selected.
			existingAccountChoice.setSelectedIndex(0);
			// The saved account number comes from the root account's preferences, and doImport
			// writes it; -1 means none was saved, so the first entry stays selected.
			int selAcctID = book.getRootAccount().getPreferenceInt(
					"gui_last_qif_acct_id", -1);
			if (selAcctID >= 0) {
				Account selAcct = book.getAccountByNum(selAcctID);
				if (accountModel.isAccountChoosable(selAcct))
					existingAccountChoice.setSelectedItem(selAcct);
			}
		} catch (Exception ex) {
		}
		// The labels are in the same order as the byte codes in the formatChoices field, so a
		// combo index maps straight to a code.
		String formatChoices[] = { "MMDDYY", "DDMMYY", "YYMMDD" };
		dateFormatChoice = new JComboBox(formatChoices);
		String decCharChoices[] = { " .", " ," };
		decCharChoice = new JComboBox(decCharChoices);
		char dec = mdGUI.getPreferences().getDecimalChar();
		newAccountBox = new JRadioButton(mdGUI.getStr("new_account"), true);
		existingAccountBox = new JRadioButton(
				mdGUI.getStr("existing_account") + ": ", false);
		// When there are no target accounts, the existing-account option is disabled.
		if (accountModel.getSize() <= 0) {
			existingAccountBox.setEnabled(false);
		}
		ButtonGroup accountButtonGroup = new ButtonGroup();
		accountButtonGroup.add(newAccountBox);
		accountButtonGroup.add(existingAccountBox);
		// The button group lets only one button be selected, so this overrides the true passed to
		// newAccountBox and the existing account is the default.
		existingAccountBox.setSelected(true);
		chooseFileButton = new JButton(mdGUI.getStr("choose_file"));

		fileNameField = new JTextPane();
		fileNameField.setEditable(false);
		currencyModel = new CurrencyModel(currencyTable);
		currencyTypeChoice = new JComboBox(currencyModel);
		currencyTypeChoice.setSelectedItem(currencyTable.getBaseType());
		fromDownloadBox = new JRadioButton(
				mdGUI.getStr("import_from_download"));
		fromAppBox = new JRadioButton(mdGUI.getStr("import_from_program"));
		ButtonGroup fromBG = new ButtonGroup();
		fromBG.add(fromDownloadBox);
		fromBG.add(fromAppBox);
		fromDownloadBox.setSelected(true);

		accountsOnlyCheckbox = new JCheckBox(
				mdGUI.getStr("import_accts_only"), false);

		okButtonPanel = new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL);

		try {
			// When no index is saved, the default follows the preferred decimal character: '.'
			// gives index 0 (" ."), and any other character, such as ',', gives index 1 (" ,").
			decCharChoice.setSelectedIndex(mdGUI.getPreferences()
					.getIntSetting("gui.import_dec_idx",
							(dec == '.' ? 0 : 1)));
			dateFormatChoice.setSelectedIndex(mdGUI.getPreferences()
					.getIntSetting("gui.import_dt_fmt_idx", 0));
			String currStr = mdGUI.getPreferences().getSetting(
					"gui.import_curr_id",
					currencyTable.getBaseType().getIDString());
			CurrencyType curr = currencyTable.getCurrencyByIDString(currStr);
			if (curr != null)
				currencyTypeChoice.setSelectedItem(curr);
		} catch (Exception e) {
			System.err.println("Error setting date, decimal char or currency: "
					+ e);
			e.printStackTrace(System.err);
		}
		// The grid row counter is bumped after each completed row, so the form's rows follow the
		// order of the add calls.
		int y = 0;

		mainPanel.add(new JLabel(mdGUI.getStr("from_qif_file") + ": "),
				GridC.getc(0, y).label());
		mainPanel.add(fileNameField, GridC.getc(1, y).field().wy(1));
		mainPanel.add(chooseFileButton, GridC.getc(2, y++).field().wx(0));
		mainPanel.add(Box.createVerticalStrut(10), GridC.getc(1, y++));

		mainPanel.add(new JLabel(mdGUI.getStr("import_into_acct") + ": "),
				GridC.getc(0, y).label());
		JPanel tmpPanel = new JPanel(gridbag);
		tmpPanel.add(existingAccountBox, GridC.getc(0, 0).field().wx(0));
		tmpPanel.add(existingAccountChoice, GridC.getc(1, 0).field().wx(0));
		tmpPanel.add(Box.createHorizontalStrut(0), GridC.getc(2, 0).wx(1));
		mainPanel.add(tmpPanel, GridC.getc(1, y++).field().colspan(2));
		mainPanel.add(newAccountBox, GridC.getc(1, y++).field().colspan(2)
				.fillnone().west());
		mainPanel.add(Box.createVerticalStrut(10), GridC.getc(1, y++));

		mainPanel.add(new JLabel(mdGUI.getStr("qif_file_source") + ": "),
				GridC.getc(0, y).label());
		mainPanel.add(fromDownloadBox, GridC.getc(1, y++).field().colspan(2)
				.fillnone().west());
		mainPanel.add(fromAppBox, GridC.getc(1, y++).field().colspan(2)
				.fillnone().west());
		mainPanel.add(Box.createVerticalStrut(10), GridC.getc(1, y++));

		mainPanel.add(new JLabel(mdGUI.getStr("qif_datefmt") + ": "),
				GridC.getc(0, y).label());
		mainPanel.add(dateFormatChoice, GridC.getc(1, y++).field());
		mainPanel.add(new JLabel(mdGUI.getStr("decimal_char") + ": "),
				GridC.getc(0, y).label());
		mainPanel.add(decCharChoice, GridC.getc(1, y++).field());
		// The currency row is shown only with multi-currency enabled, but doImport still reads
		// currencyTypeChoice, which holds the base type or the saved currency.
		if (mdGUI.getMain().getSourceInformation()
				.getMultiCurrencyEnabled()) {
			mainPanel.add(
					new JLabel(mdGUI.getStr("currency_type") + ": "),
					GridC.getc(0, y).label());
			mainPanel.add(currencyTypeChoice, GridC.getc(1, y++).field());
		}
		mainPanel.add(accountsOnlyCheckbox, GridC.getc(1, y++).field()
				.colspan(2).fillnone().west());
		// The strut takes all the extra vertical weight, so the button panel stays at the bottom.
		mainPanel.add(Box.createVerticalStrut(16), GridC.getc(0, y++).wy(1));
		mainPanel.add(okButtonPanel, GridC.getc(0, y++).wx(1).colspan(3)
				.fillx());

		try {
			pack();
		} catch (Exception e) {
		}
		Dimension prefSz = getPreferredSize();

		// Adds 20 pixels to the packed width.
		AwtUtil.setupWindow(this, prefSz.width + 20, prefSz.height,
				parentFrame);
		try {
			// This runs after the gui.import_dt_fmt_idx selection above and replaces it with the
			// gen.import_dt_fmt_idx value that doImport saves. With no saved value, a US locale
			// gets MMDDYY (0) and any other country gets DDMMYY (1).
			int defaultIdx = 0;
            String country = prefs.getLocale().getCountry();
            if (country == null)
            	country = "";
			if (!country.equalsIgnoreCase("us"))
				defaultIdx = 1;
			dateFormatChoice.setSelectedIndex(prefs.getIntSetting(
					"gen.import_dt_fmt_idx", defaultIdx));
		} catch (Exception e) {
		}

		// With no accounts to choose, the import must create a new account, and the source
		// defaults to another program.
		if (existingAccountChoice.getItemCount() <= 0) {
			newAccountBox.setSelected(true);
			fromAppBox.setSelected(true);
		}

		chooseFileButton.addActionListener(this);
		newAccountBox.addItemListener(this);
		existingAccountBox.addItemListener(this);
		// Applies the initial radio state once, because the listeners only react to later changes.
		setNewExistingSelection();
	}

	/** See if the user would like to choose a new QIF file */
	public boolean chooseFile() {
		// Open the file dialog to select a file rather than a folder
		FileDialog fwin = new FileDialog(parentFrame,
				mdGUI.getStr("choose_qif_file_title"), FileDialog.LOAD);

		// only show QIF files
		fwin.setFilenameFilter(new FilenameFilter() {
			// The filter compares names case-insensitively, ignoring surrounding spaces; for
			// example, "data.qif " becomes "DATA.QIF" and is accepted.
			public boolean accept(File dir, String name) {
				if (name == null)
					return (false);
				name = name.toUpperCase().trim();
				return (name.endsWith(".QIF"));
			}
		});

		// The start folder is the last import folder, then the data folder; if neither is set, the
		// dialog keeps its own default.
		String defaultDir = prefs.getSetting("gen.import_dir",
				prefs.getSetting("gen.data_dir", null));
		if (defaultDir != null) {
			fwin.setDirectory(defaultDir);
		}

		// The LOAD dialog is modal, so this blocks until the user picks a file or cancels; on
		// cancel, getFile returns null and the list stays unchanged.
		fwin.setVisible(true);

		String fileName = fwin.getFile();
		String dirName = fwin.getDirectory();
		if (fileName != null && dirName != null) {
			// update the index of the files to import
			filesToImport.clear();
			filesToImport.add(new File(dirName, fileName));

			updateFileField();

			// update the preferences so that we default back to
			// this same directory the next time
			prefs.setSetting("gen.import_dir", dirName);
			return (true);
		}
		return (false);
	}

	private void updateFileField() {
		// update the field that contains the file names
		if (filesToImport.size() == 0) {
			fileNameField.setText("<" + mdGUI.getStr("no_files_selected")
					+ ">");
		} else {
			// Joins the names with ", ", so a.qif and b.qif show as "a.qif, b.qif".
			StringBuilder sb = new StringBuilder();
			for (File f : filesToImport) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(f.getName());
			}
			fileNameField.setText(sb.toString());
		}

		// for single file, allow user to pick from the file dialog
		// for multiple files, we assume it's already selected
		chooseFileButton.setEnabled(filesToImport.size() <= 1);

		// force a resize
		invalidate();
	}

	public void setFile(String newFile) {
		filesToImport.clear();
		filesToImport.add(new File(newFile));
		updateFileField();
	}

	public void setFiles(List<File> files) {
		filesToImport.clear();
		filesToImport.addAll(files);
		updateFileField();
	}

	public void setAccount(Account acct) {
		// Selects the account only if the model lists it; otherwise the current choice is kept.
		if (accountModel.isAccountViewable(acct)) {
			existingAccountChoice.setSelectedItem(acct);
			existingAccountBox.setSelected(true);
		}
	}

	private void setNewExistingSelection() {
		// The account combo can be used only while "existing account" is selected.
		existingAccountChoice.setEnabled(existingAccountBox.isSelected());
	}

	// ItemListener
	public void itemStateChanged(ItemEvent evt) {
		Object src = evt.getSource();
		// Both radio buttons fire events for selection and deselection, and each event just
		// re-syncs the combo's enabled state.
		if (src == newAccountBox || src == existingAccountBox) {
			setNewExistingSelection();
		}
	}

	@Override
	public void goneAway() {
		// Lets the account list model release its resources when the dialog goes away.
		accountModel.goneAway();
	}

	private void doImport() {
		// disable our buttons's and turn off refresh
		final ArrayList<Account> updatedAccounts = new ArrayList<Account>();
		// Disabling OK stops a second import while this one runs; refresh and balance
		// recalculation stay off until the finally block turns them back on.
		okButtonPanel.getOKButton().setEnabled(false);
		mdGUI.setSuspendRefresh(true);
		book.setRecalcBalances(false);

		mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(new Runnable() {
			public void run() {
				// the import itself runs on the background thread
				try {
					int dateFormatIdx = dateFormatChoice.getSelectedIndex();
					// Out-of-range indexes fall back to 0; for example, -1 (nothing selected)
					// becomes MMDDYY.
					if (dateFormatIdx < 0
							|| dateFormatIdx >= formatChoices.length)
						dateFormatIdx = 0;
					byte dateFormat = formatChoices[dateFormatIdx];
					prefs.setSetting("gen.import_dt_fmt_idx", dateFormatIdx);
					CurrencyType curr = (CurrencyType) currencyTypeChoice
							.getSelectedItem();
					if (curr != null)
						prefs.setSetting("gui.import_curr_id",
								curr.getIDString());
					prefs.setSetting("gui.import_dec_idx",
							decCharChoice.getSelectedIndex());
					// Index 0 gives '.', and any other index gives ','.
					char dec = (decCharChoice.getSelectedIndex() == 0 ? '.'
							: ',');
					for (File f : filesToImport) {
						// An unreadable file is reported and skipped, and the rest are still
						// imported; the message shows the whole field text, not only this file's
						// name.
						if (!f.exists() || !f.canRead()) {
							mdGUI.showErrorMessage(mdGUI
									.getStr("unable_to_read_file")
									+ ": "
									+ fileNameField.getText());
							continue;
						}
						QIFDataReader qifReader;
						// 1 = downloaded file, 0 = exported from another program
						byte importMode = fromDownloadBox.isSelected() ? (byte) 1
								: (byte) 0;
						// Importing into an existing account saves its number, so the constructor
						// selects it again next time.
						if (existingAccountBox.isSelected()) {
							Account selAcct = (Account) existingAccountChoice
									.getSelectedItem();
							book.getRootAccount().setPreference(
									"gui_last_qif_acct_id",
									selAcct.getAccountNum());
							qifReader = new QIFDataReader(book, f, mdGUI,
									dec, curr, selAcct, importMode,
									accountsOnlyCheckbox.isSelected(),
									dateFormat, mdGUI.getResources());
						} else {
							qifReader = new QIFDataReader(book, f, mdGUI,
									dec, curr, importMode,
									accountsOnlyCheckbox.isSelected(),
									dateFormat, mdGUI.getResources());
						}

						// Uses the full name of the configured commission account, or the
						// localized default name if none is set.
						Account commissionAcct = book.getRootAccount()
								.getInvstCommissionAcct();
						if (commissionAcct == null)
							qifReader.setCommissionAcctStr(mdGUI
									.getStr("sec_commission"));
						else
							qifReader.setCommissionAcctStr(commissionAcct
									.getFullAccountName());

						qifReader.readTransactions(mdGUI.getMain());

						Account[] updatedAccts = qifReader
								.getUpdatedAccounts();

						if (updatedAccts != null && updatedAccts.length > 0) {
							for (Account acct : updatedAccts) {
								if (!updatedAccounts.contains(acct)) {
									updatedAccounts.add(acct);
								}
							}
						}
					}
				} catch (Exception e) {
					mdGUI.showErrorMessage(mdGUI.getStr("qif_import_error")
							+ ": " + e);
					if (Main.DEBUG) {
						System.err.println("QIF Import error: " + e);
						e.printStackTrace(System.err);
					}
				} finally {
					// about here, we have finished- go back to our default gui
					// state
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							okButtonPanel.getOKButton().setEnabled(true);
							mdGUI.setSuspendRefresh(false);
							book.setRecalcBalances(true);
						}
					});
				}
				// make sure the frame is closed
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						goAway();
						// If no main frame is open, selecting the root account gives the user a
						// view of the imported data.
						if (mdGUI.getMainFrameCount() <= 0)
							mdGUI.selectAccount(book.getRootAccount());

						for (Account acct : updatedAccounts) {
							acct.downloadedTxnsUpdated();
							mdGUI.getOnlineManager().processDownloadedTxns(
									acct);
						}
					}
				});
			}
		});
	}

	/**
	 * Sets the currency on the account and, recursively, on every subaccount, visiting children
	 * from the last index down. A failure on one account is ignored and its children are still
	 * visited; a null account or currency does nothing.
	 */
	private void setRecursiveCurrType(Account acct, CurrencyType curr) {
		if (acct == null || curr == null)
			return;
		try {
			acct.setCurrencyType(curr);
		} catch (Exception e) {
		}
		for (int i = acct.getSubAccountCount() - 1; i >= 0; i--)
			setRecursiveCurrType(acct.getSubAccount(i), curr);
	}

	/**
	 * Only the OK and Cancel codes act; any other code leaves the dialog and the flag unchanged.
	 */
	public void buttonPressed(int answerCode) {
		// ANSWER_OK = OK, ANSWER_CANCEL = cancel
		if (answerCode == OKButtonPanel.ANSWER_OK) {
			doImport();
			// Because doImport returns once the work is queued, this flag is set when the import
			// starts, not when it ends.
			importSuccesful = true;
		} else if (answerCode == OKButtonPanel.ANSWER_CANCEL) {
			goAway();
			importSuccesful = false;
		}
	}

	public boolean importSuccesful() {
		return importSuccesful;
	}

	public void actionPerformed(ActionEvent evt) {
		// Only the choose-file button is handled, and the return value of chooseFile is ignored
		// because it updates the field itself.
		if (evt.getSource() == chooseFileButton) {
			chooseFile();
		}
	}

}
