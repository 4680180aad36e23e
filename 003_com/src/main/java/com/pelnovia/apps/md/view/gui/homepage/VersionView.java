/*
 * Provides a home-page view whose panel starts with a single link for checking versions. Clicking
 * the link starts a background thread that reads an extensions listing and a current-build record.
 * It then rebuilds two sub-panels: one says whether a newer build exists, and the other lists
 * compatible extensions that are not installed or are out of date. Clicking an extension link
 * downloads its file to a temporary file on another thread and hands it to AddModuleWizard. The
 * update link either passes control to an installed updater module or fetches the updater through
 * the same path. The view holds its panel lazily and drops it on deactivation, so any downloaded
 * state is lost with the panel.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StreamVector;
import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.ModuleListener;
import com.pelnovia.apps.md.controller.ModuleMetaData;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.extensions.AddModuleWizard;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.InputEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class VersionView implements HomePageView {

  public static final String ID = "internal.versions";

  /**
   * Location of the record whose current_build entry is compared with the running build in
   * downloadVersionInfo.
   */
  private static final String MD_UPDATE_URL = "https://updates.example/app/md/updater/current_build.dct";

  private PelnoviaGUI mdGUI;
  /**
   * Created on the first getGUIView call; set back to null by setActive(false) and reset, so the
   * next request builds a new panel with nothing downloaded.
   */
  private VersionPanel view;

  public VersionView(PelnoviaGUI mdGUI) {
    this.view = null;
    this.mdGUI = mdGUI;
  }

  public String getID() {
    return ID;
  }

  public String toString() {
    return mdGUI.getStr("home_versions");
  }

  /**
   * The unsynchronized check is a fast path; the synchronized re-check makes concurrent first
   * callers share one panel.
   */
  public JComponent getGUIView(AccountBook book) {
    if (view != null) {
      return view;
    }
    synchronized (this) {
      if (view == null) {
        view = new VersionPanel();
      }
      return view;
    }
  }

  /**
   * Only deactivation has an effect; activating again does nothing until getGUIView is called.
   */
  public void setActive(boolean active) {
    if (!active) {
      view = null;
    }
  }

  /**
   * Only relabels the check link, and does nothing while no panel exists.
   */
  public void refresh() {
    if (view != null) {
      view.preferencesUpdated();
    }
  }

  public synchronized void reset() {
    setActive(false);
    view = null;
  }

  /**
   * Listens both to its own link labels and to module-list changes from Main.
   */
  private class VersionPanel extends JPanel
  implements JLinkListener, ModuleListener {

    private static final String UPDATE_LINK = "ul";
    private static final String CHECK_LINK = "cl";
    /**
     * Set only after both downloads succeed; until then, module-list changes do not rebuild the
     * extension list.
     */
    private boolean hasDownloaded = false;

    private JLinkLabel checkLink;
    private JPanel extPanel;
    private JPanel versionPanel;
    /**
     * Metadata for every table entry in the last listing, kept in listing order and replaced as a
     * whole on each download.
     */
    private Vector extData;
    
    private boolean hasUpdaterExt = false;
    /**
     * Holds the last listed entry whose module ID is "updater"; upgradePelnovia uses it when no
     * updater module is loaded.
     */
    private ModuleMetaData updaterMetaInfo = null;

    /**
     * All three containers share one GridBagLayout. The row-2 strut has weighty 1, so it takes the
     * spare height and keeps the two content rows at the top.
     */
    VersionPanel() {
      setOpaque(false);
      GridBagLayout gridbag = new GridBagLayout();
      setLayout(gridbag);

      extPanel = new JPanel(gridbag);
      extPanel.setOpaque(false);
      
      versionPanel = new JPanel(gridbag);
      versionPanel.setOpaque(false);

      checkLink = new JLinkLabel(" ", CHECK_LINK, JLabel.LEFT);
      versionPanel.add(checkLink, AwtUtil.getConstraints(0, 0,1f,0f,1,1,false,false,GridBagConstraints.WEST,2,0,2,2 ));

      add(versionPanel, AwtUtil.getConstraints(0,0,1f,0f,1,1,true,false));

      add(extPanel, AwtUtil.getConstraints(0,1,1f,0f,1,1,true,false));

      add(Box.createVerticalStrut(2), AwtUtil.getConstraints(0,2,0f,1f,1,1,false,false));
      
      preferencesUpdated();
      checkLink.addLinkListener(this);
      mdGUI.getMain().addModuleListener(this);
      setBorder(PelnoviaLAF.homePageInsetBorder);
    }

    void preferencesUpdated() {
      checkLink.setText(mdGUI.getStr("check_versions_ext"));
    }

    /**
     * After a download, the offered extensions are re-filtered against the new set of loaded
     * modules.
     */
    public void moduleListUpdated() {
      if (hasDownloaded) {
        buildExtPanel();
      }
    }

    /**
     * Written inside the synchronized block and cleared in the finally block; linkActivated reads
     * it without a lock only as an early exit.
     */
    private boolean downloading = false;

    /**
     * The extensions listing is read before the build record. If the second read fails, extData
     * has already been replaced but hasDownloaded stays false and neither panel is rebuilt.
     */
    private void downloadVersionInfo() {
      boolean newBuild = false;
      // mutex
      synchronized (this) {
        if (downloading) {
          return;
        }
        downloading = true;
      }
      try {
        mdGUI.setStatus(mdGUI.getStr("dling_versions"), 0);

        // download extensions info
        StreamTable extInfo = new StreamTable();
        StreamTable mdInfo = new StreamTable();

        // In debug mode the listing is read from a separate debug location.
        URL url = new URL(Main.DEBUG ? "https://updates.example/app/md.debug/extensions.dct"
            : "https://updates.example/app/md/extensions.dct");
        extInfo.readFrom(new BufferedReader(
            new InputStreamReader(url.openStream(), "UTF8")));
        // If the entry is missing, the list is null, the loop below is skipped and extData ends up
        // empty; an entry of another type throws and is reported in the status bar.
        StreamVector moduleList = (StreamVector) extInfo
            .get("feature_modules");
        Vector metaList = new Vector();
        
        FeatureModule[] installedModules = mdGUI.getMain().getLoadedModules();
        for (int i=0; installedModules!=null && i<installedModules.length; i++) {
          FeatureModule mod = installedModules[i];
          // Decides in upgradePelnovia whether the update is handed to the installed updater or
          // the updater is fetched first. It is set to true here and never cleared.
          if (mod.getIDStr().equals("updater")) {
            hasUpdaterExt = true;
          }
        }

        // Entries that are not tables are skipped without error.
        for (int i=0; moduleList!=null && i<moduleList.size(); i++) {
          Object obj = moduleList.elementAt(i);
          if (obj instanceof StreamTable) {
            ModuleMetaData metaData = new ModuleMetaData((StreamTable) obj);
            if (metaData.getModuleID().equals("updater")) {
              updaterMetaInfo = metaData;
            }
            metaList.addElement(metaData);
          }
        }
        extData = metaList;

        // download version info
        url = new URL(MD_UPDATE_URL);
        mdInfo.readFrom(new BufferedReader(new InputStreamReader(
            url.openStream(), "UTF8")));
        // A missing entry reads as 0, which never counts as newer; for example, a value of 1200
        // against a running build of 1150 sets newBuild.
        int currentBuild = mdInfo.getInt("current_build", 0);
        newBuild = currentBuild > mdGUI.getMain().getBuild();
        mdGUI.setStatus("", 0);
        hasDownloaded = true;

      } catch (Exception e) {
        mdGUI.setStatus(mdGUI.getStr("error") + ": " + e, 0);
        return;
      } finally {
        // Runs on the error return as well, so a failed check can be retried.
        downloading = false;
      }
      // The panels are rebuilt on this background thread, after the flag is cleared.
      buildVersionPanel(newBuild);
      buildExtPanel();
      // Validates every ancestor so the added or removed rows are laid out again.
      Container parent = (Container) this;
      while (parent != null) {
        parent = parent.getParent();
        if (parent != null) {
          parent.validate();
        }
      }
      repaint();
    }

    /**
     * An entry is listed only if the running build lies within its supported range, its minimum
     * build is at least 1000, it is not suppressed, and no loaded module with its ID has an equal
     * or higher build. For example, with build 1150 and range 1000–1200, it is listed unless an
     * installed copy is already current. Rows start at y = 2 because rows 0 and 1 are reserved for
     * the heading.
     */
    private void buildExtPanel() {
      extPanel.removeAll();
      FeatureModule[] installedModules = mdGUI.getMain().getLoadedModules();
      List suppressedIDs = mdGUI.getMain().getSuppressedExtensionIDs();
      boolean addedSome = false;
      if (extData != null && extData.size() > 0) {
          int y = 2;
          for (int i = 0; i < extData.size(); i++) {
            ModuleMetaData metaData = (ModuleMetaData) extData.elementAt(i);
            // check if compatible with our build
            if (mdGUI.getMain().getBuild() >= metaData.getMinimumSupportedBuild()
                && mdGUI.getMain().getBuild() <= metaData.getMaximumSupportedBuild()) {
              if (metaData.getMinimumSupportedBuild() >= 1000) {
                if (!suppressedIDs.contains(metaData.getModuleID())) {
                  // we don't display extensions that have been suppressed
                  boolean newbuildornew = true;
                  for (int j = 0; j < installedModules.length; j++) {
                    FeatureModule mod = installedModules[j];
                    if (mod.getIDStr().equals(metaData.getModuleID())
                      && mod.getBuild() >= metaData.getBuild()) {
                      // installed extension is already current
                      newbuildornew = false;
                    }
                  }
                  if (newbuildornew) {
                    // The metadata object itself is the link target, which lets linkActivated
                    // recognize it by type.
                    JLinkLabel extLabel = new JLinkLabel(metaData.getModuleName(), metaData, JLabel.LEFT);
                    extPanel.add(extLabel, AwtUtil
                      .getConstraints(0, y, 0.0f, 0, 1, 1, false, false,
                        GridBagConstraints.WEST,
                        2, 2, 2, 2));
                    // This strut in column 1 has weightx 1, so it takes the spare width and keeps
                    // the label at the left.
                    extPanel.add(Box.createHorizontalStrut(2), AwtUtil
                      .getConstraints(1, y++, 1f, 0, 1, 1, false, false));
                    extLabel.addLinkListener(this);
                    addedSome = true;
                  }
                }
              }
            }
          }
      }
      
      // The heading strut and text are added only when at least one extension link was added.
      if (addedSome) {
        extPanel.add(Box.createVerticalStrut(12), AwtUtil
        .getConstraints(0, 0, 1f, 0, 2, 1, false, false));
        extPanel.add(new JLabel(mdGUI.getStr("newextavail"), JLabel.LEFT), AwtUtil
          .getConstraints(0, 1, 1f, 0, 2, 1, true, false,
          2, 0, 2, 2));
      }

      Container parent = (Container) this;
      while (parent != null) {
        parent = parent.getParent();
        if (parent != null) {
          parent.validate();
        }
      }
    }

    /**
     * removeAll also removes the check link, so this panel cannot start another check; a new panel
     * has to be built first.
     */
    private void buildVersionPanel(boolean newBuild) {
      versionPanel.removeAll();
      if (newBuild) {
        JLabel announceLabel = new JLabel(mdGUI.getStr("new_version") + "  ",
            JLabel.LEFT);
        JLinkLabel updateLink = new JLinkLabel(mdGUI
            .getStr("click2update"), UPDATE_LINK, JLabel.LEFT);
        versionPanel.add(announceLabel, AwtUtil.getConstraints(
            0, 0, 0, 0, 1, 1, false, false));
        versionPanel.add(updateLink, AwtUtil.getConstraints(
            1, 0, 0, 0, 1, 1, false, false));
        updateLink.addLinkListener(this);
      } else {
        versionPanel.add(new JLabel(mdGUI.getStr("have_most_recent_version")),
          AwtUtil.getConstraints(0,0,1f,0,1,1,true,false));
      }

      Container parent = (Container) this;
      while (parent != null) {
        parent = parent.getParent();
        if (parent != null) {
          parent.validate();
        }
      }
    }

    /**
     * The installed updater is reached through a URL request. Otherwise the updater is fetched on
     * the calling thread, because no new thread is started here. If neither applies, nothing
     * happens.
     */
    private void upgradePelnovia() {
      if (hasUpdaterExt) {
        mdGUI.getMain().showURL("pelnovia:fmodule:updater:update");
      } else if (updaterMetaInfo != null){
        goGetExtension(updaterMetaInfo);
      }
    }

    /**
     * For example, a URL path ending in "/mods/foo.v2.bin" gives the file name "foo.v2.bin".
     * Cutting at the first dot gives the base "foo", and the temporary file is named "foo.tmp". On
     * any failure, tempFile is set to null, and the wizard below is still built with it.
     */
    private void goGetExtension(ModuleMetaData metaData) {
      File tempFile = null;
      try {
        String statusStr = mdGUI.getStr("dling_module");
        mdGUI.setStatus(statusStr, 0.01);

        URL url = new URL(metaData.getModuleDownloadURL());

        String fileName = url.getFile();
        int slashIdx = fileName.lastIndexOf('/');
        if (slashIdx >= 0) {
          fileName = fileName.substring(slashIdx + 1);
        }
        
        int dotIdx = fileName.indexOf('.');
        String baseFileName = fileName;
        if (dotIdx>=0) {
          baseFileName = fileName.substring(0, dotIdx);
        }

        tempFile = new File(Common.getTemporaryDirectory(), baseFileName
            + ".tmp");
        FileOutputStream tempOut = new FileOutputStream(tempFile);
        URLConnection conn = url.openConnection();
        InputStream netIn = conn.getInputStream();

        int contentLength = conn.getContentLength();
        int n = 0;
        int r = 0;
        byte[] buf = new byte[1024];
        // The loop stops after contentLength bytes or at end of stream, whichever comes first. If
        // the length is unknown (-1), it reads until end of stream.
        while ((contentLength < 0 || n < contentLength) && (r = netIn.read(buf, 0, buf.length)) >= 0) {
          tempOut.write(buf, 0, r);
          n += r;
          // The float division avoids integer truncation; for example, 512 of 2048 bytes reports
          // 0.25.
          mdGUI.setStatus(statusStr, n / (float) contentLength);
        }
        try {
          // Forces the written bytes to the device before the wizard gets the file; a failure here
          // is ignored.
          tempOut.getFD().sync();
        } catch (Exception e) {
          // sync may fail - not a CRITICAL issue here
        }
        tempOut.close();
        try {
          netIn.close();
        } catch (Exception e) {
          // fail silently
        }
      } catch (Throwable t) {
        if (Main.DEBUG) {
          System.err.println("Got error: " + t);
          t.printStackTrace(System.err);
        }
        mdGUI.setStatus(mdGUI.getStr("error") + ": " + t, 0);
        tempFile = null;
      }
      try {
        AddModuleWizard addModuleWizard = new AddModuleWizard(
            AwtUtil.getFrame(this), mdGUI, metaData, tempFile);
        mdGUI.setStatus("", 0);
        addModuleWizard.doIt();
      } catch (Exception e) {
        mdGUI.showErrorMessage(e);
      }
      // Re-filters the list against the modules that are loaded after the wizard has run.
      buildExtPanel();
    }

    /**
     * The link targets are compared by identity, which works because the labels carry these same
     * constant objects.
     */
    public void linkActivated(Object target, InputEvent evt) {
      if (target == CHECK_LINK) {
        if (downloading) {
          return;
        }
        Thread t = new Thread(new Runnable() {
          public void run() {
            downloadVersionInfo();
          }
        });
        // As a daemon thread, it does not keep the JVM running if the application exits during a
        // download.
        t.setPriority(Thread.MIN_PRIORITY);
        t.setDaemon(true);
        t.start();
      } else if (target == UPDATE_LINK) {
        upgradePelnovia();
      } else if (target instanceof ModuleMetaData) {
        Thread t = new Thread(new ExtensionGetter((ModuleMetaData)target));
        t.setPriority(Thread.MIN_PRIORITY);
        t.setDaemon(true);
        t.start();
      }
    }
    
    /**
     * Lets each extension download run on its own thread, carrying the chosen metadata to
     * goGetExtension.
     */
    private class ExtensionGetter implements Runnable {
      
      private ModuleMetaData metaData;
      
      ExtensionGetter(ModuleMetaData metaData) {
        this.metaData = metaData;
      }
      
      public void run() {
        goGetExtension(metaData);
      }
      
    }
  }
}
