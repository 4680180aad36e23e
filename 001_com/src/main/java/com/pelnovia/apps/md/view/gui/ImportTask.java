/*
 * Runs a file import in stages that alternate between background threads and the Swing event
 * thread. start initializes the importer and loads its saved settings. doPrescan then scans the
 * input on a new thread. doConfiguration shows an optional settings window on the event thread,
 * and doImport does the import on another thread. The constructor picks the target book: the open
 * one, or a new book named after the source file when none is open or a new set is requested. A
 * book created for the import has its folder deleted if the prescan or import throws.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.StatusMonitor;
import com.pelnovia.apps.md.controller.fileimport.FileImporter;
import com.pelnovia.apps.md.controller.fileimport.QIFFileImporter;
import com.pelnovia.apps.md.controller.fileimport.TextFileImporter;
import com.pelnovia.apps.md.view.gui.txtimport.TextImport;

import java.io.InputStream;

import javax.swing.SwingUtilities;

public class ImportTask {
	private PelnoviaGUI mdGUI;

	private FileImporter importer;

	private InputStream inputStream;
	private String importDesc = "ImportTask";

	private AccountBookWrapper wrapper;

	/**
	 * True while the target book was created here and no import has finished yet; it decides
	 * whether a failure removes the book's folder.
	 */
	private boolean isNewFile = false;

	public ImportTask(PelnoviaGUI mdGUI, FileImporter importer,
			InputStream inputStream) {
		this(mdGUI, importer, inputStream, false);
	}

	/** With newAccountSet the data goes into a new book even when one is open. */
	public ImportTask(PelnoviaGUI mdGUI, FileImporter importer,
			InputStream inputStream, boolean newAccountSet) {
		this.mdGUI = mdGUI;
		this.importer = importer;
		this.inputStream = inputStream;

		this.importDesc = importer.getSpec().getOriginalFileName();

		// A null result from getCurrentAccounts also leads to a new book. If creating that book
		// returns null too, wrapper stays null and start does nothing.
		wrapper = newAccountSet ? null : this.mdGUI.getCurrentAccounts();
		if (wrapper == null) {
			wrapper = this.mdGUI
					.createNewAccountBookBaseOnFilename(importer.getSpec()
							.getOriginalFileName());
			isNewFile = true;
			if (wrapper != null) {
				// downloaded lines are merged into the new book (not the open one), with undo as in an open book
				wrapper.getBook().setUndoManager(new MDUndoManager(mdGUI));
				importer.getSpec().setUIProxy(new DefaultOnlineUIProxy(mdGUI, wrapper.getBook(), null));
			}
		}
	}

	public void start() {
		// A null wrapper means no target book could be found or made, so the import ends without a
		// message.
		if (this.wrapper == null) {
			return;
		}

		StringBuilder statusStr = new StringBuilder(this.mdGUI
				.getStr("scanning_data").replace("{{data_src}}",
						this.importer.getSpec().getOriginalFileName()));

		this.mdGUI.setStatus(statusStr.toString(), -1.0D);
		try {
			this.importer.init(this.wrapper.getBook(), this.inputStream);
			this.importer.loadSpecFromPreferences(this.mdGUI.getPreferences());
		} catch (Exception e) {
			String importMsg = this.mdGUI.getStr("import_error_msg");
			importMsg = StringUtils.replaceAll(importMsg, "{filename}", String
					.valueOf(this.importer.getSpec().getOriginalFileName()));
			importMsg = StringUtils
					.replaceAll(importMsg, "{error}", String.valueOf(e));

			e.printStackTrace();
			this.mdGUI.showErrorMessage(importMsg);
			return;
		}

		// The prescan runs off the event thread; on success it hands control back to the event
		// thread through invokeLater.
		new Thread(this::doPrescan, "Import Prescan " + this.importDesc)
				.start();
	}

	private void doPrescan() {
		try {
			this.importer.doPrescan();
		} catch (Exception e) {
			String importMsg = this.mdGUI.getStr("import_error_msg");
			importMsg = StringUtils.replaceAll(importMsg, "{filename}", String
					.valueOf(this.importer.getSpec().getOriginalFileName()));
			importMsg = StringUtils
					.replaceAll(importMsg, "{error}", String.valueOf(e));

			this.mdGUI.showErrorMessage(importMsg, e);

			if (this.isNewFile) {
				IOUtils.deleteFolder(this.wrapper.getBook().getRootFolder());
			}
			return;
		}
		// The configuration step opens Swing windows, so it is queued on the event thread rather
		// than run on the prescan thread.
		SwingUtilities.invokeLater(this::doConfiguration);
	}

	private void doConfiguration() {
		boolean confirmedImport = true;

		StatusMonitor statusMonitor = this.importer.getStatusMonitor();
		// A status monitor canceled during the prescan ends the chain here, with no import and no
		// cleanup.
		if ((statusMonitor != null) && (statusMonitor.isCanceled())) {
			return;
		}

		// Only text and QIF importers get a settings window; any other importer goes straight to
		// import, because confirmedImport stays true.
		if ((this.importer instanceof TextFileImporter)) {
			confirmedImport = new TextImport(this.mdGUI, this.importer)
					.showImportWindow(this.mdGUI.getFirstMainFrame());
		} else if ((this.importer instanceof QIFFileImporter)) {
			QIFImportSettingsWindow qifWin = new QIFImportSettingsWindow(
					this.mdGUI, this.mdGUI.getFirstMainFrame(),
					(QIFFileImporter) this.importer);
			confirmedImport = qifWin.showImportWindow();
		}

		if (confirmedImport) {
			StringBuilder statusStr = new StringBuilder(this.mdGUI
					.getStr("importing_data").replace(
							"{{data_src}}",
							this.importer.getSpec().getOriginalFileName()));
			this.mdGUI.setStatus(statusStr.toString(), -1.0D);

			// The popup progress monitor replaces the importer's monitor, so import progress shows
			// in its own window.
			this.importer.setStatusMonitor(this.mdGUI
					.getPopUpProgressMonitor(statusStr.toString()));

			new Thread(this::doImport, "Import " + this.importDesc).start();
		}
	}

	private void doImport() {
		// Balance recalculation and GUI refreshes are suspended for the bulk import. The finally
		// block turns both back on and clears the status whether the import succeeds or throws.
		this.wrapper.getBook().setRecalcBalances(false);
		this.mdGUI.setSuspendRefresh(true);
		try {
			this.importer.doImport();
			// isNewFile is cleared right after doImport returns, so a later failure while saving
			// preferences or the book no longer deletes the new book's folder.
			this.isNewFile = false;
			this.importer.saveSpecToPreferences(this.mdGUI.getPreferences());
			// The imported book becomes the current book before it is saved.
			this.mdGUI.getMain().setCurrentBook(this.wrapper);

			this.mdGUI.getMain().saveCurrentAccount();
		} catch (Exception e) {
			String importMsg = this.mdGUI.getStr("import_error_msg");
			importMsg = StringUtils.replaceAll(importMsg, "{filename}", String
					.valueOf(this.importer.getSpec().getOriginalFileName()));
			importMsg = StringUtils
					.replaceAll(importMsg, "{error}", String.valueOf(e));

			this.mdGUI.showErrorMessage(importMsg, e);

			if (this.isNewFile) {
				IOUtils.deleteFolder(this.wrapper.getBook().getRootFolder());
			}
			return;
		} finally {
			this.wrapper.getBook().setRecalcBalances(true);
			this.mdGUI.setSuspendRefresh(false);
			this.mdGUI.setStatus("", 0.0D);
		}
	}
}
