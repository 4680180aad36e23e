package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.fileimport.FileImporter;
import com.pelnovia.apps.md.controller.fileimport.QIFFileImporter;
import com.pelnovia.apps.md.controller.fileimport.TextFileImporter;
import com.pelnovia.apps.md.view.gui.txtimport.TextImport;

import java.io.InputStream;

import javax.swing.SwingUtilities;

/**
 * Object used to run a single import task.
 */
public class ImportTask {

  private PelnoviaGUI mdGUI;
  private FileImporter importer;
  private InputStream inputStream;
  private String importDesc = "ImportTask";
  private AccountBookWrapper wrapper;
  private boolean isNewFile = false;

  public ImportTask(PelnoviaGUI gui, FileImporter importer, InputStream inputStream) {
    this.mdGUI = gui;
    this.importer = importer;
    this.inputStream = inputStream;
    String originalFileName = importer.getSpec().getOriginalFileName();
    importDesc = originalFileName;

    // create or open the book to work with....

    this.wrapper = mdGUI.getCurrentAccounts();
    // With no book open, a new one is created from the file name and flagged so that a failed
    // import deletes it again.
    if (wrapper == null) {
      wrapper = mdGUI.createNewAccountBookBaseOnFilename(originalFileName);
      isNewFile = true;
    }
  }

  public void start() {
    // Does nothing if no book could be opened or created.
    if (wrapper==null) return;

    mdGUI.setStatus(mdGUI.getStr("scanning_data").replace("{{data_src}}", importer.getSpec().getOriginalFileName()), -1.);
    try {
      importer.init(wrapper.getBook(), inputStream);
      // load up settings used last time we imported
      importer.loadSpecFromPreferences(mdGUI.getPreferences());
    }
    catch (Exception e) {
      String importMsg = mdGUI.getStr("import_error_msg");
      importMsg = StringUtils.replaceAll(importMsg, "{filename}", String.valueOf(importer.getSpec().getOriginalFileName()));
      importMsg = StringUtils.replaceAll(importMsg, "{error}", String.valueOf(e));
      e.printStackTrace();
      mdGUI.showErrorMessage(importMsg);
      return;
    }
    // Prescan runs off the event thread; configuration is then handed back to it through
    // invokeLater.
    new Thread(this::doPrescan, "Import Prescan "+importDesc).start();
  }

  private void doPrescan() {
    try {
      importer.doPrescan();
    }
    catch (Exception e) {
      String importMsg = mdGUI.getStr("import_error_msg");
      importMsg = StringUtils.replaceAll(importMsg, "{filename}", String.valueOf(importer.getSpec().getOriginalFileName()));
      importMsg = StringUtils.replaceAll(importMsg, "{error}", String.valueOf(e));
      mdGUI.showErrorMessage(importMsg, e);
      // if it was a new file, we need to delete it
      if (isNewFile) {
        // Only a book created by this task is removed; an existing book is never deleted here.
        IOUtils.deleteFolder(wrapper.getBook().getRootFolder());
      }
      return;
    }
    SwingUtilities.invokeLater(this::doConfiguration);
  }

  private void doConfiguration() {
    boolean confirmedImport = true;

    // check if user canceled
    if (importer.getStatusMonitor().isCanceled()) return;

    // Importers other than text and QIF need no settings window and go straight to import.
    if (importer instanceof TextFileImporter) {
      confirmedImport = new TextImport(mdGUI, importer).showImportWindow(mdGUI.getFirstMainFrame());
    }
    else if (importer instanceof QIFFileImporter) {
      confirmedImport = new QIFImportSettingsWindow(mdGUI, mdGUI.getFirstMainFrame(), (QIFFileImporter)importer).showImportWindow();
    }
    // if import wasn't cancelled
    if (confirmedImport) {
      String statusStr = mdGUI.getStr("importing_data").replace("{{data_src}}", importer.getSpec().getOriginalFileName());
      mdGUI.setStatus(statusStr, -1.);
      importer.setStatusMonitor(mdGUI.getPopUpProgressMonitor(statusStr));
      // The thread reuses the prescan name prefix.
      new Thread(this::doImport, "Import Prescan "+importDesc).start();
    }
  }

  private void doImport() {
    // we don't need to calc balances during the import....
    wrapper.getBook().setRecalcBalances(false);
    // don't refresh during import....
    mdGUI.setSuspendRefresh(true);
    try {
      importer.doImport();
      // if we imported successfully, and it was a new file, mark this as not a "new file"
      isNewFile = false;
      // save the import settings for the next time.
      importer.saveSpecToPreferences(mdGUI.getPreferences());
      // make the imported book current and save it
      mdGUI.getMain().setCurrentBook(wrapper);
      mdGUI.getMain().saveCurrentAccount();
    }
    catch (Exception e) {
      String importMsg = mdGUI.getStr("import_error_msg");
      importMsg = StringUtils.replaceAll(importMsg, "{filename}", String.valueOf(importer.getSpec().getOriginalFileName()));
      importMsg = StringUtils.replaceAll(importMsg, "{error}", String.valueOf(e));
      mdGUI.showErrorMessage(importMsg, e);
      // if it was a new file, we need to delete it
      if (isNewFile) {
        // Deletes the book's folder only when the import itself failed on a book this task
        // created.
        IOUtils.deleteFolder(wrapper.getBook().getRootFolder());
      }
    }
    finally {
      // done importing, so we need to recalc balances
      wrapper.getBook().setRecalcBalances(true);
      // resume refreshing now that the import is done
      mdGUI.setSuspendRefresh(false);
      mdGUI.setStatus("",0.);
    }
  }

}
