/*
 * A wizard pane that fetches a list of feature modules from a fixed update URL and shows those
 * that fit build 1530 and are new or newer than the loaded copy. When the pane is activated, it
 * disables Next and shows a wait cursor while the list loads on the calling thread, then restores
 * both. storeValues downloads the selected row through a DownloaderTask run by a TaskIndicator. It
 * then passes the temp file to AddModuleWizard.setModuleFile and returns a ModuleInfoPane. It
 * returns null when nothing is selected or any step fails.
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
  private Wizard wizard = null;

  DownloadSelector(AddModuleWizard wizard, PelnoviaGUI mdGUI) {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
    this.addModuleWizard = wizard;

    // Column 0 holds the ModuleMetaData object itself, which storeValues casts back from the
    // selected row.
    String[] colNames = { mdGUI.getStr("ext_name"), mdGUI.getStr("build"), mdGUI.getStr("ext_src") };
    tableModel = new DefaultTableModel(colNames, 0);
    table = new JTable(tableModel);
    table.setRowSelectionAllowed(true);
    table.setColumnSelectionAllowed(false);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.getColumnModel().getColumn(1).setMaxWidth(200);
    table.getColumnModel().getColumn(1).setPreferredWidth(40);

    // add components
    add(new JTextPanel(mdGUI.getStr("ext_selectdl_desc")),
      AwtUtil.getConstraints(0, 0, 1.0f, 0.0f, 1, 1, true, true));
    add(new JScrollPane(table), 
      AwtUtil.getConstraints(0, 1, 1.0f, 1.0f, 1, 1, true, true));
    
  }

  public void activated(Wizard wiz) {
    wizard = wiz;
    // downloadModuleList re-enables Next when it ends, even after errors.
    wizard.setNextButtonEnabled(false);
    wizard.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    downloadModuleList();
  }

  public WizardPane storeValues() {
    int row = table.getSelectedRow();
    if (row<0)
      return null;
    ModuleMetaData metaData = (ModuleMetaData) tableModel.getValueAt(row, 0);
    if (metaData==null)
      return null;

    // Next stays disabled during the download, and the finally block re-enables it on every exit,
    // including the early null returns.
    wizard.setNextButtonEnabled(false);

    try {
      TaskIndicator taskWin = new TaskIndicator(mdGUI, wizard, true);
      DownloaderTask downloader = new DownloaderTask(taskWin, metaData.getModuleDownloadURL());
      taskWin.invokeTask(downloader, mdGUI.getStr("dling_module"));
      // Failures come back through getError rather than as exceptions, because run cannot throw
      // checked exceptions.
      if (downloader.getError()!=null) {
        mdGUI.showErrorMessage(mdGUI.getStr("error")+": "+downloader.getError());
        return null;
      }
      
      // load the downloaded module
      try {
        // False means the user declined a module with a bad signature; setModuleFile has already
        // shown that prompt.
        if (!addModuleWizard.setModuleFile(metaData.getModuleID(), downloader.getTempFile(), true))
          return null;
      } catch (Exception e) {
        if (Main.DEBUG)
          e.printStackTrace(System.err);
        mdGUI.showErrorMessage(mdGUI.getStr("error")+": "+e);

        return null;
      }
      
    } finally {
      wizard.setNextButtonEnabled(true);
    }

    // create a WizardPane to display the module meta data
    return new ModuleInfoPane(addModuleWizard, mdGUI);
  }

  public JComponent getPanel() {
    return this;
  }

  public boolean isLastPane() {
    return false;
  }

  public void goneAway() {
  }

  private void downloadModuleList() {
    StreamTable downloadInfo = new StreamTable();
    BufferedReader in = null;
    try {
      URL url = new URL(
        Main.DEBUG ? 
        "http://updates.example/synch/app/extensions.dev" :
        "http://updates.example/synch/app/extensions.dct"
      );
      in = new BufferedReader(new InputStreamReader(url.openStream(),"UTF8"));
      // If the fetch fails, downloadInfo stays empty, so the second step finds no list and adds no
      // rows.
      downloadInfo.readFrom(in);
    } catch (Exception e) {
      mdGUI.showErrorMessage(AwtUtil.getFrame(wizard), String.valueOf(e));
      if (Main.DEBUG)
        e.printStackTrace(System.err);
    } finally {
      if (in!=null) {
        try { in.close(); } catch (Throwable ignored) {}
      }
    }
            
    try {
      // A value that is not a StreamVector throws here and is reported by the catch below.
      StreamVector moduleList = (StreamVector)downloadInfo.get("feature_modules");
      FeatureModule[] installedModules = mdGUI.getMain().getLoadedModules();
      if (moduleList!=null) {
        for (int i=0; i<moduleList.size(); i++) {
          Object obj = moduleList.elementAt(i);
          if (obj instanceof StreamTable) {
            ModuleMetaData metaData = new ModuleMetaData((StreamTable)obj);
            // Only modules whose supported build range includes 1530 are offered; for example, min
            // 1500 and max 1600 is listed, but min 1600 is skipped.
            if (1530<metaData.getMinimumSupportedBuild() || 1530>metaData.getMaximumSupportedBuild()) {
              // building is too early or too late for this module
            } else {
              // find existing version
              boolean newbuildornew = true;
              // Any loaded module with the same ID and an equal or higher build hides the offer;
              // installed build 12 hides offered builds 11 and 12 but not 13.
              for (int j=0; j<installedModules.length; j++) {
                if (installedModules[j].getIDStr().equals(metaData.getModuleID())) {
                  if (installedModules[j].getBuild()>=metaData.getBuild())
                    newbuildornew = false;
                }
              }
              if (newbuildornew) {
                // With a size string, the build column shows text such as "13 (2 MB)"; otherwise
                // it shows the bare build number.
                if (metaData.getSize().length()!=0)
                  tableModel.addRow(new Object[]{ metaData, "" + metaData.getBuild() + " (" + metaData.getSize() + ")", metaData.getVendor()});
                else
                  tableModel.addRow(new Object[]{ metaData, new Integer(metaData.getBuild()), metaData.getVendor()});
              }
            }
          }
        }
      }
    } catch (Exception e) {
      mdGUI.showErrorMessage(AwtUtil.getFrame(wizard), String.valueOf(e));
      if (Main.DEBUG)
        e.printStackTrace(System.err);
    }
            
    // Reached whether or not either step failed, so the pane never stays in its busy state.
    wizard.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    wizard.setNextButtonEnabled(true);
  }

  private class DownloaderTask implements Runnable {

    private TaskIndicator taskWin;
    private String urlString;
    private File tempFile = null;
    private String error = null;

    DownloaderTask(TaskIndicator taskWin, String url) {
      this.taskWin = taskWin;
      this.urlString = url;
    }

    public void run() {
        
      try {
        URL url = new URL(urlString);
        String fileName = url.getFile();
        int slashIdx = fileName.lastIndexOf('/');
        if (slashIdx>=0)
          fileName = fileName.substring(slashIdx+1);
        int dotIdx = fileName.indexOf('.');
        String baseFileName = fileName;
        if (dotIdx>=0)
          baseFileName = fileName.substring(0,dotIdx);
                                
        // create a temp file to download to
        tempFile = File.createTempFile("out_", ".tmp", Common.getTemporaryDirectory());
        // The file is still removed at JVM exit if nothing deletes it sooner.
        tempFile.deleteOnExit();

        FileOutputStream tempOut = new FileOutputStream(tempFile);
        URLConnection conn = url.openConnection();
        InputStream netIn = conn.getInputStream();            
        int contentLength = conn.getContentLength();
        int n=0;
        int r=0;
        byte[] buf = new byte[1024];
        // The loop stops once the declared length is read or the stream ends; when the length is
        // unknown (-1), it reads until read returns -1.
        while ((contentLength<0 || n<contentLength) && (r=netIn.read(buf, 0, buf.length))>=0) {
          tempOut.write(buf, 0, r);
          n += r;
          if (contentLength>0)
            taskWin.setValue(Math.round((float)n / (float)contentLength));
        }
        // Forces the bytes to disk before closing, so the module loader reads the complete file; a
        // sync failure is ignored.
        try { tempOut.getFD().sync(); } catch (Exception ignored) {}
        tempOut.close();
        try { netIn.close(); } catch (Exception ignored) {}
      } catch (Throwable t) {
        if (Main.DEBUG) {
          System.err.println("Got error: " + t);
          t.printStackTrace(System.err);
        }
        // A null tempFile together with a non-null error tells storeValues that the download
        // failed.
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
