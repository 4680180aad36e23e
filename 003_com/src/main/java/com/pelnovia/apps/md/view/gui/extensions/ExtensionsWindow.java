package com.pelnovia.apps.md.view.gui.extensions;

import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StreamVector;
import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.controller.MDException;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.ModuleLoader;
import com.pelnovia.apps.md.controller.ModuleMetaData;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDFileDialog;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryFrame;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.Platform;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The main extensions management/download window.
 */
public class ExtensionsWindow extends SecondaryFrame {

  // The list view of downloadable extensions
  private ExtensionListView availableList; 

  // The list view of extensions which are installed and have updates available
  private ExtensionListView updateableList;

  // The list view of extension which are installed
  private ExtensionListView installedList;

  // The label to show status information (ie last download error, etc)
  private JLabel messageLabel;
  
  // The action to perform when the user clicks on the "install from file" button 
  private MDAction fromFileAction;

  // The action to perform when the user clicks on the "update all" button 
  private MDAction updateAllAction;

  // The button for installing all updates
  private JButton updateAllButton;
  
  // The component to show indeterminate progress during the initial loading time
  private JProgressBar progressBar;

  private List<String> suppressedExtensions;

  // The information about extensions available for download
  private StreamTable availableExtensionInfo = new StreamTable();

  public ExtensionsWindow(PelnoviaGUI mdGUI) {
    super(mdGUI, mdGUI.getStr("manage_extensions"));
    availableList = new ExtensionListView(mdGUI);
    updateableList = new ExtensionListView(mdGUI);
    installedList = new ExtensionListView(mdGUI);
    suppressedExtensions = mdGUI.getMain().getSuppressedExtensionIDs();
    progressBar = new JProgressBar();
    progressBar.setIndeterminate(true);

    JPanel p = new JPanel(new GridBagLayout());

    // Create the tabbed pane
    JTabbedPane tabs = new JTabbedPane();
    tabs.addTab(mdGUI.getStr("available_extensions"), null, availableList);
    tabs.addTab(mdGUI.getStr("installed_extensions"), null, installedList);
    tabs.addTab(mdGUI.getStr("updateable_extensions"), null, updateableList);
    p.add(tabs, GridC.getc(0, 0).wxy(1, 1).fillboth());

    // Create the "update all" button
    updateAllAction = new MDAction(mdGUI, "update_all") {
      @Override
      public void actionPerformed(ActionEvent evt) {
        updateAll();
      }

    };
    updateAllAction.setEnabled(false);
    updateAllButton = new JButton(updateAllAction);
    
    // Create the message label
    messageLabel = new JLabel(" ");

    // Create the "from file" action
    fromFileAction = MDAction.makeKeyedAction(mdGUI, "add_from_file...", "add_from_file...", new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        addFromFile();
      }
    });
    
    // Lay out the tabs, the message label and the buttons
    p.add(tabs, GridC.getc(0, 0).wxy(1, 1).colspan(2).fillboth());
    p.add(messageLabel, GridC.getc(1, 1).wx(1).fillx());
    p.add(Box.createRigidArea(new Dimension(600, 500)), GridC.getc(0, 0).colspan(2));
    if (mdGUI.getMain().getSourceInformation().getExtensionsEnabled()) {
      p.add(new JButton(fromFileAction), GridC.getc(0, 2).insets(6, 10, 6, 10));
    }
    p.add(updateAllButton, GridC.getc(1, 2).insets(6, 10, 6, 10).east());

    // Set up fields to remember location and size
    setRememberSizeLocationKeys("ext_mgmt_winsz", "ext_mgmt_winloc", new Dimension(800, 600));
    // Start a thread to reload the extension info
    reloadExtensionInfo();
    setContentPane(p);
  }

  private static WeakReference<ExtensionsWindow> currentWindow = null;

  private static final Object currentWindowLock = new Object();

  static public void showYourself(PelnoviaGUI mdGUI, SecondaryFrame attachedToFrame) {
    synchronized (currentWindowLock) {
      // The window is held weakly, so once it has been collected the next call builds a fresh one.
      // The lock keeps two callers from creating two windows.
      ExtensionsWindow extWin = (currentWindow == null ? null : currentWindow.get());
      if (extWin == null) {
        extWin = new ExtensionsWindow(mdGUI);
        currentWindow = new WeakReference<ExtensionsWindow>(extWin);
      }
      extWin.setVisible(true);
    }
  }

  /**
   * Shows the extensions manager, centered on the screen.
   */
  public synchronized void showExtensionsManager() {
    AwtUtil.centerWindow(this);
    setVisible(true);
  }

  /**
   * Brings up a dialog to install an extension from a file.
   */
  public void addFromFile() {
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    FileDialog fwin = new MDFileDialog(AwtUtil.getFrame(this), mdGUI.getStr("choose_ext_file"), FileDialog.LOAD);
    String lastDirectory = prefs.getSetting("gen.last_ext_file_dir", null);
    if (lastDirectory != null) {
      fwin.setDirectory(lastDirectory);
    }
    fwin.setVisible(true);
    String fileName = fwin.getFile();
    String dirName = fwin.getDirectory();
    // Both values are null when the dialog is cancelled. The directory is saved only after a file
    // has actually been chosen.
    if (fileName == null || dirName == null) {
      return;
    }

    prefs.setSetting("gen.last_ext_file_dir", dirName);

    // Get the file object
    File moduleFile = new File(dirName, fileName);
    try {
      if (!moduleFile.exists() || !moduleFile.canRead()) {
        mdGUI.showErrorMessage(mdGUI.getStr("unable_to_read_file") + ": " + moduleFile.getPath());
        return;
      }
    } catch (Exception e) {
      mdGUI.reportError(e);
      return;
    }

    // Install the module
    installFromFile(moduleFile, ModuleLoader.guessModuleIDFromFile(moduleFile));
  }

  /**
   * Installs a module we've downloaded or chosen from a file. If the extension is not signed (etc) we
   * will prompt the user for whether this is intended.
   * 
   * @param moduleFile
   *          downloaded/chosen file
   * @param extensionID
   *          ID of extension to load
   */
  public void installFromFile(File moduleFile, String extensionID) {
    // First check here to see if the module is excluded
    if (mdGUI.getMain().getSourceInformation().getExcludedExtensions().contains(extensionID.toLowerCase())) {
      // The excluded list is matched against the lower-cased ID, so extensionID must not be null
      // here.
      mdGUI.showErrorMessage(this, mdGUI.getStr("excluded_extension_message"));
      return;
    }
  
    boolean verifyModule = true;
    // Try to load the module
    FeatureModule module = null;
    try {
      module = mdGUI.getMain().getExternalFeatureModule(extensionID, moduleFile, true);
    } catch (MDException e) {
      // 1001: the module's signature could not be verified
      if (e.getCode() != 1001) {
        e.printStackTrace();
        mdGUI.reportError(mdGUI.getStr("error_loading_ext_file"), e);
        return;
      }
  
      SignatureWarningWindow win = new SignatureWarningWindow(mdGUI, this);
      win.setVisible(true);
      if (!win.shouldLoadAnyway()) {
        return;
      }
  
      try {
        System.err.println("LOADING EXTENSION WITH INVALID SIGNATURE!");
        // The retry passes false for the same flag that was true above. verifyModule is then
        // cleared, so the install below uses the same setting.
        module = mdGUI.getMain().getExternalFeatureModule(extensionID, moduleFile, false);
        verifyModule = false;
        System.err.println("DONE LOADING EXTENSION WITH INVALID SIGNATURE!");
      } catch (Exception e2) {
        mdGUI.reportError(mdGUI.getStr("error_loading_ext_file"), e2);
        return;
      }
  
    } catch (Exception e) {
      e.printStackTrace();
      mdGUI.reportError(mdGUI.getStr("error_loading_ext_file"), e);
      return;
    }
  
    ModuleInfoPanel infoPanel = new ModuleInfoPanel(this);
    infoPanel.setConfirmationInfo(module, mdGUI.getStr("update_ext_msg"));
  
    // Pop up the dialog
    String positiveAnswer = mdGUI.getStr("install_extension");
    String cancelAnswer = mdGUI.getStr("cancel");
    JOptionPane confirmWindow = new JOptionPane(infoPanel, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION,
        null, new Object[] { positiveAnswer, cancelAnswer });
    JDialog window = confirmWindow.createDialog(this, mdGUI.getStr("add_module"));
    window.setVisible(true);
    // JOptionPane returns the chosen option object itself, so comparing by reference with the same
    // String instance identifies the install button. Closing the dialog yields a different value,
    // which cancels.
    if (confirmWindow.getValue() == positiveAnswer) {
      try {
        mdGUI.getMain().installModule(moduleFile, extensionID, verifyModule);
        reloadExtensionInfo();
      } catch (Exception e) {
        mdGUI.reportError(mdGUI.getStr("There was an error installing the extension"), e);
      }
    }
  }

  /** Reports that an extension was uninstalled. */
  public void extensionWasUninstalled(ModuleMetaData extInfo, FeatureModule existingMod) {
    reloadExtensionInfo();
  }

  /**
   * Will start a background thread that reloads the extension information, and update the lists when the information is available.
   */
  public void reloadExtensionInfo() {
    // Tell the user we're downloading
    messageLabel.setText(mdGUI.getStr("downloading_extension_list"));
    progressBar.setIndeterminate(true);

    // Start a thread
    Thread t = new Thread(this::downloadExtensions, "Load Extension Info Thread");
    // Each call starts a new thread, so overlapping reloads can finish in any order, and the last
    // one to finish decides what the lists show.
    t.start();
  }

  /** Runs in a background thread so we don't block the GUI. */
  private void downloadExtensions() {
    StreamTable downloadInfo = new StreamTable();
    if (mdGUI.getMain().getSourceInformation().getExtensionsEnabled()) {
      BufferedReader in = null;
      try {
        // The system property overrides the catalogue location. The stream is read as UTF-8 and is
        // always closed in the finally block, with any error from close ignored.
        URL url = new URL(System.getProperty("pelnovia.extension_list_url", "https://extensions.example/app/md/extensions.dct"));
        in = new BufferedReader(new InputStreamReader(url.openStream(), "UTF8"));
        downloadInfo.readFrom(in);
      } catch (Exception e) {
        // display an error message to notify user of the problem
        mdGUI.showErrorMessage(AwtUtil.getFrame(ExtensionsWindow.this), String.valueOf(e));
        if (Main.DEBUG)
          e.printStackTrace(System.err);
      } finally {
        if (null != in)
          try {
            in.close();
          } catch (Throwable ee) {
          }
      }
    }
    // The downloaded table is handed over on the event thread, so the lists and
    // availableExtensionInfo are only touched there. If the download fails or extensions are
    // disabled, an empty table is passed and the lists show only installed modules.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        availableExtensionInfo = downloadInfo;
        updateFromInfo();
      }
    });
  }

  /**
   * Installs all available updates.
   */
  private void updateAll() {
    // The button stays disabled until the next updateFromInfo run re-enables it, and that only
    // happens if updates remain.
    updateAllAction.setEnabled(false);
    for (ModuleInfoPanel infoPanel : updateableList.getExtensions()) {
      infoPanel.install();
    }
  }

  /**
   * Updates the lists based on the current state of visible extensions.
   */
  private void updateFromInfo() {
    // Get a list of all the installed modules
    FeatureModule[] installed = mdGUI.getMain().getLoadedModules();

    // We need to find bundled extensions that have superseded suppressed extensions.
    List<String> excluded = new ArrayList<String>(suppressedExtensions);
    // Installed modules flagged as bundled are added to the suppressed IDs, so the download list
    // never offers a module that ships with the program. IDs are compared in lower case.
    ArrayList<String> excludedIDs = new ArrayList<String>(excluded);
    for (FeatureModule installedMod : installed) {
      if (installedMod.isBundled()) {
        excludedIDs.add(installedMod.getIDStr().toLowerCase());
      }
    }

    // Separate the extensions into those available for download, those for which
    // there is an update available, and those which are installed
    ArrayList<ModuleInfoPanel> downloadablePanels = new ArrayList<ModuleInfoPanel>();
    ArrayList<ModuleInfoPanel> updatePanels = new ArrayList<ModuleInfoPanel>();
    ArrayList<ModuleInfoPanel> installedPanels = new ArrayList<ModuleInfoPanel>();
    HashMap<String, ModuleInfoPanel> panelMap = new HashMap<String, ModuleInfoPanel>();
    try {
      StreamVector moduleList = (StreamVector) availableExtensionInfo.get("feature_modules");
      if (moduleList != null) {
        for (int i = 0; i < moduleList.size(); i++) {
          Object obj = moduleList.elementAt(i);
          if (obj instanceof StreamTable) {
            ModuleMetaData extInfo = new ModuleMetaData((StreamTable) obj);
            // Ensure that the excluded modules do not show up in our
            // extensions list. If the module is excluded, skip here.
            if (excludedIDs.contains(extInfo.getModuleID().toLowerCase()))
              continue;
            // Ensure that the pelnovia build number (1929) falls within range of
            // supported extensions.
            if (1929 < extInfo.getMinimumSupportedBuild())
              continue;
            if (1929 > extInfo.getMaximumSupportedBuild())
              continue;
            if (extInfo.getMinimumSupportedBuild() < 1000)
              continue;
            // Mac Sandboxed Check...
            if (!extInfo.isMacSandboxFriendly() && Platform.isMac() && mdGUI.getMain().getPlatformHelper().isConstrainedToSandbox())
              continue;
            FeatureModule existingMod = null;
            for (FeatureModule mod : installed) {
              if (mod.getIDStr().equalsIgnoreCase(extInfo.getModuleID())) {
                existingMod = mod;
                break;
              }
            }
            boolean isInstalled = existingMod != null;
            boolean isUpdateable = false;
            if (existingMod != null) {
              // An update is offered only when the catalogue build is strictly greater than the
              // installed build. An equal or older catalogue entry still counts as installed.
              if (existingMod.getBuild() < extInfo.getBuild())
                isUpdateable = true;
            }
            ModuleInfoPanel infoPanel;
            // A single catalogue entry can yield up to three separate panels, one each for
            // updates, installed and available. Each list gets its own panel instance because a
            // Swing component can only have one parent.
            if (isUpdateable) {
              // Add to the updates list
              infoPanel = new ModuleInfoPanel(this);
              infoPanel.setModuleInfo(extInfo, existingMod, true);
              updatePanels.add(infoPanel);
            }
            if (isInstalled) {
              // Add to the installed list
              infoPanel = new ModuleInfoPanel(this);
              infoPanel.setModuleInfo(extInfo, existingMod, isUpdateable);
              installedPanels.add(infoPanel);
            }
            // Add to the available to download list
            infoPanel = new ModuleInfoPanel(this);
            infoPanel.setModuleInfo(extInfo, existingMod, isUpdateable);
            downloadablePanels.add(infoPanel);
            // Only the panel from the available list is recorded. The map is used below to decide
            // which installed modules have no catalogue entry.
            panelMap.put(extInfo.getModuleID().toLowerCase(), infoPanel);
          }
        }
      }
    } catch (Exception e) {
      mdGUI.reportError(mdGUI.getStr("error_getting_ext_list"), e);
    }

    // Add any locally installed modules that were not downloadable
    for (FeatureModule mod : installed) {
      // Installed modules that are missing from the catalogue, including ones filtered out above,
      // still appear in the installed list, with no catalogue metadata and never as updateable.
      if (!panelMap.containsKey(mod.getIDStr().toLowerCase())) {
        // Add to the installed list
        ModuleInfoPanel infoPanel = new ModuleInfoPanel(this);
        infoPanel.setModuleInfo(null, mod, false);
        panelMap.put(mod.getIDStr().toLowerCase(), infoPanel);
        installedPanels.add(infoPanel);
      }

    }

    // Now install the list into the lists; first sort on display name
    Comparator<ModuleInfoPanel> comparator = new Comparator<ModuleInfoPanel>() {
      public int compare(ModuleInfoPanel p1, ModuleInfoPanel p2) {
        // Panels are sorted by module name with a case-sensitive String compare.
        return p1.getModuleName().compareTo(p2.getModuleName());
      }
    };
    downloadablePanels.sort(comparator);
    updatePanels.sort(comparator);
    installedPanels.sort(comparator);

    // Set the lists
    availableList.setExtensions(downloadablePanels);
    updateableList.setExtensions(updatePanels);
    installedList.setExtensions(installedPanels);

    // Enable/disable the update all button
    updateAllAction.setEnabled(updatePanels.size() > 0);

    validate();
  }

  /**
   * Updates the status text at the bottom of the window.
   * 
   * @param status
   *          the status string. Can be null.
   * @param error
   *          true if this indicates an error
   */
  private void updateDownloadStatus(final String status, final boolean error) {
    // This may be called from any thread. Off the event thread it re-posts itself there with the
    // same arguments. A null status shows a single space so the label keeps its height.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          updateDownloadStatus(status, error);
        }
      });
      return;
    }

    if (status == null) {
      messageLabel.setText(" ");
    } else {
      messageLabel.setText(status);
    }

    MDColors colors = MDColors.getSingleton();
    messageLabel.setForeground(error ? colors.errorMessageForeground : colors.defaultTextForeground);
  }
}
