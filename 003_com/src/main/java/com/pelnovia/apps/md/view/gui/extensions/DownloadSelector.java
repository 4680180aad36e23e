/*
 * Wizard pane that fetches a remote catalogue of feature modules, lists those that fit the running
 * build and are not already installed at that build or newer, and downloads the one the user
 * picks. activated fills the single-selection table through downloadModuleList; the first column
 * of each row holds the ModuleMetaData object itself. storeValues reads that object back from the
 * selected row and runs a DownloaderTask through a TaskIndicator to copy the module into a
 * temporary file. It then hands the file to the AddModuleWizard and moves on to a ModuleInfoPane.
 * The next button is disabled while either step runs and enabled again afterwards.
 */
package com.pelnovia.apps.md.view.gui.extensions;

import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.ModuleMetaData;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TaskIndicator;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;

import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

class DownloadSelector extends JPanel implements WizardPane {
  private AddModuleWizard addModuleWizard;
  private PelnoviaGUI mdGUI;
  private DefaultTableModel tableModel;
  private JTable table;
  /**
   * Set by activated and used by storeValues and downloadModuleList, so activated must run before
   * either of them.
   */
  private Wizard wizard = null;
  
  DownloadSelector(AddModuleWizard wizard, PelnoviaGUI mdGUI) {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
    this.addModuleWizard = wizard;

    // create the table and columns
    String[] colNames = { mdGUI.getStr("ext_name"), mdGUI.getStr("build"), mdGUI.getStr("ext_src") };
    tableModel = new DefaultTableModel(colNames, 0);
    table = new JTable(tableModel);
    table.setRowSelectionAllowed(true);
    table.setColumnSelectionAllowed(false);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Narrows the build column, which holds only a build number or a build number with a size.
    table.getColumnModel().getColumn(1).setMaxWidth(200);
    table.getColumnModel().getColumn(1).setPreferredWidth(40);

    // and add to self
    add(new JTextPanel(mdGUI.getStr("ext_selectdl_desc")),
        AwtUtil.getConstraints(0, 0, 1, 0, 1, 1, true, true));
    add(new JScrollPane(table),
        AwtUtil.getConstraints(0, 1, 1, 1, 1, 1, true, true));
  }

  @Override
  public void activated(Wizard wiz) {
    this.wizard = wiz;
    // Next stays disabled until downloadModuleList has finished filling the table, which
    // re-enables it and resets the cursor.
    wizard.setNextButtonEnabled(false);
    wizard.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    downloadModuleList();
  }

  @Override
  public WizardPane storeValues() {
    // Returns -1 when nothing is selected, which yields null and no next pane.
    int row = table.getSelectedRow();
    if (row < 0) {
      return null;
    }
    // Column 0 holds the ModuleMetaData instance placed there by downloadModuleList, not a display
    // string.
    ModuleMetaData metaData = (ModuleMetaData) tableModel.getValueAt(row, 0);
    if (metaData == null) { // sanity check
      return null;
    }
    wizard.setNextButtonEnabled(false);
    try {

      // download the module file to a temp directory
      TaskIndicator taskWin = new TaskIndicator(mdGUI, wizard, true);
      DownloaderTask downloader = new DownloaderTask(taskWin, metaData.getModuleDownloadURL());
      // The error and temp file are read right after this returns, so the check below relies on
      // the task having finished by then.
      taskWin.invokeTask(downloader, mdGUI.getStr("dling_module"));

      // check for errors
      if (downloader.getError() != null) {
        mdGUI.showErrorMessage(mdGUI.getStr("error") + ": " + downloader.getError());
        return null;
      }

      // update the add wizard with the module data
      try {
        // A false result or an exception from the wizard means the file was not accepted, so no
        // next pane is returned.
        if (!addModuleWizard.setModuleFile(metaData.getModuleID(),
            downloader.getTempFile(), true))
          return null;
      }
      catch (Exception e) {
        if (Main.DEBUG) e.printStackTrace(System.err);
        mdGUI.showErrorMessage(mdGUI.getStr("error") + ": " + e);
        return null;
      }
    }
    finally {
      // Runs on every exit path, including the early returns above, so Next is never left disabled
      // after a failed download.
      wizard.setNextButtonEnabled(true);
    }
    return new ModuleInfoPane(addModuleWizard, mdGUI);
  }

  @Override
  public JComponent getPanel() {
    return this;
  }

  @Override
  public boolean isLastPane() {
    return false;
  }

  @Override
  public void goneAway() { }

  private void downloadModuleList() {
    StreamTable downloadInfo = new StreamTable();

    BufferedReader in = null;
    try {
      URL url =
          new URL(
            Main.DEBUG ?
            "https://downloads.example/app/md.debug/extensions.dct" :
              "https://downloads.example/app/md/extensions.dct");
      in = new BufferedReader(new InputStreamReader(url.openStream(), "UTF8"));
      // A failed fetch or parse is reported but not rethrown, so the code below still runs; with
      // no "feature_modules" entry the table stays empty.
      downloadInfo.readFrom(in);
    }
    catch (Exception e) {
      mdGUI.showErrorMessage(AwtUtil.getFrame(wizard), String.valueOf(e));
      if (Main.DEBUG) e.printStackTrace(System.err);
    }
    finally {
      if (in != null) {
        try { in.close(); } catch (Throwable e) { }
      }
    }
    try {
      
      // get the list of modules in the download
      StreamVector moduleList = (StreamVector) downloadInfo.get("feature_modules");
      
      // get the list of installed modules
      FeatureModule[] installedModules = mdGUI.getMain().getLoadedModules(); 
      
      // run through the list of extensions and add them to the table
      if (moduleList != null) {
        // Entries that are not StreamTables are silently skipped.
        for (int i = 0; i < moduleList.size(); i++) {
          Object obj = moduleList.elementAt(i);
          if (obj instanceof StreamTable) {
            ModuleMetaData metaData = new ModuleMetaData((StreamTable) obj);
            
            // check the build supported
            if (mdGUI.getMain().getBuild() < metaData.getMinimumSupportedBuild() ||
                mdGUI.getMain().getBuild() > metaData.getMaximumSupportedBuild()) {
              // skip this extension, since we're not the right build
              continue;
            }
            
            // check if we already have the same build or greater
            boolean newbuildornew = true;
            // Any installed module with the same ID and an equal or higher build hides the offer:
            // installed build 12 hides offered 12 but not offered 13.
            for (int j = 0; j < installedModules.length; j++) {
              if (installedModules[j].getIDStr().equals(metaData.getModuleID()) &&
                  installedModules[j].getBuild() >= metaData.getBuild()) {
                newbuildornew = false;
              }
            }
            if (!newbuildornew) continue;
            
            // With a size the column shows text such as "13 (240K)"; without one it shows the
            // build as a bare Integer.
            if (metaData.getSize().length() != 0) {
              tableModel.addRow(
                  new Object[] {
                    metaData, metaData.getBuild()+" ("+metaData.getSize()+")", metaData.getVendor() } );
            }
            else {
              tableModel.addRow(
                  new Object[] {
                    metaData, new Integer(metaData.getBuild()), metaData.getVendor() } );
            }
          }
        }
      }
    }
    catch (Exception e) {
      mdGUI.showErrorMessage(AwtUtil.getFrame(wizard), String.valueOf(e));
      if (Main.DEBUG) e.printStackTrace(System.err);
    }
    // Restores the cursor and enables Next even when the fetch or the table fill failed.
    wizard.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    wizard.setNextButtonEnabled(true);
  }

  /**
   * Downloads one URL into a temporary file, recording any failure as a string instead of
   * throwing.
   */
  private class DownloaderTask implements Runnable {
    private TaskIndicator taskWin;
    private String urlString;
    private File tempFile = null;
    private String error = null;

    DownloaderTask(TaskIndicator taskWin, String url) {
      this.taskWin = taskWin;
      this.urlString = url;
    }

    @Override
    public void run() {
      try {
        URL url = new URL(urlString);
        String fileName = url.getFile();
        int slashIdx = fileName.lastIndexOf('/');
        if (slashIdx >= 0) {
          fileName = fileName.substring(slashIdx+1);
        }
        int dotIdx = fileName.indexOf('.');
        String baseFileName = fileName;
        if (dotIdx >= 0) {
          baseFileName = fileName.substring(0, dotIdx);
        }
        // The file is created in the application's temporary directory with a generated name and
        // is removed when the JVM exits.
        tempFile = File.createTempFile("out_", ".tmp", Common.getTemporaryDirectory());
        tempFile.deleteOnExit();
        FileOutputStream tempOut = new FileOutputStream(tempFile);
        URLConnection conn = url.openConnection();
        InputStream netIn = conn.getInputStream();
        int contentLength = conn.getContentLength();

        int n = 0;
        int r = 0;
        byte[] buf = new byte[1024];
        // Reading stops at the reported content length or at end of stream, whichever comes first;
        // an unknown length (-1) reads to end of stream.
        while (contentLength < 0 || n < contentLength) {
          r = netIn.read(buf, 0, buf.length);
          if (r < 0) break;
          tempOut.write(buf, 0, r);
          n += r;
          taskWin.setValue(Math.round(((float) n) / contentLength));
        }
        // A failed sync is ignored; the file is still closed and used.
        try { tempOut.getFD().sync(); } catch (Exception e) { }
        tempOut.close();
        try { netIn.close(); } catch (Exception e) { }
      }
      catch (Throwable t) {
        if (Main.DEBUG) {
          System.err.println("Got error: " + t);
          t.printStackTrace(System.err);
        }
        // Any Throwable, including errors, leaves tempFile null, so getTempFile returns null
        // whenever getError is non-null.
        error = String.valueOf(t);
        tempFile = null;
      }
    }

    public File getTempFile() {
      return tempFile;
    }

    public String getError() {
      return error;
    }

  }
}
