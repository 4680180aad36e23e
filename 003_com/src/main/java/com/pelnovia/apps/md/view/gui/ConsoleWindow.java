/*
 * A secondary window that shows the application log file as it grows, with buttons to copy the
 * text, clear the display and save a copy of the file into a chosen directory. The constructor
 * builds the UI and starts a low-priority daemon thread running LogReader. That thread opens the
 * file, skips ahead to logPosition, and polls every 250 ms, appending any new text to the text
 * area's document. Showing the window turns several debug flags on, and hiding it or goingAway
 * turns them off. showConsoleWindow keeps one shared instance, created under a lock, and shows it
 * again on later calls.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.online.OnlineTxnMerger;
import com.zaltaria.tiksync.Syncer;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.olb.ofx.OFXConnection;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;

import javax.swing.Box;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class ConsoleWindow extends SecondaryFrame {
  /**
   * Created lazily by showConsoleWindow; access is guarded by singletonLock.
   */
  private static ConsoleWindow sharedInstance;
  private final static Object singletonLock = new Object();

  private JTextArea logField;
  private JScrollPane logScroll;
  private Document doc;

  private File logFile;
  /**
   * Null means LogReader must open, or reopen, the file on its next pass.
   */
  private InputStreamReader file;
  /**
   * Advanced by each read's count and set back to zero by reset; used as the skip offset when the
   * file is reopened.
   */
  private long logPosition = 0L;

  ConsoleWindow(PelnoviaGUI mdGUI) {
    this(mdGUI, mdGUI.getMain().getLogFile());
  }

  ConsoleWindow(PelnoviaGUI mdGUI, File logFile) {
    super(mdGUI, mdGUI.getStr("console_window_title"));
    this.logFile = logFile;
    logField = new JTextArea();
    logField.setEditable(false);
    doc = logField.getDocument();
    logScroll = new JScrollPane(logField);
    JPanel p = new JPanel(new GridBagLayout());
    p.add(logScroll, GridC.getc(0, 0).wxy(1f, 1f).colspan(5).fillboth());
    // The strut gives the log area a minimum height of 200.
    p.add(Box.createVerticalStrut(200), GridC.getc(1, 0));
    p.add(mdGUI.makeToolbarButton(new MDAction(mdGUI, "copy_to_clipboard", "copy_to_clipboard", null) {
      @Override
      public void actionPerformed(ActionEvent evt) {
        StringSelection ss = new StringSelection(logField.getText());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, ss);
      }
    }), GridC.getc(0, 1));
    p.add(mdGUI.makeToolbarButton(new MDAction(mdGUI, "clear", "clear", null) {
      @Override
      public void actionPerformed(ActionEvent evt) {
        try {
          // Clearing empties only the display; logPosition is kept, so only text read later
          // appears.
          doc.remove(0, doc.getLength());
        } catch (Throwable t) {
        }
      }
    }), GridC.getc(1, 1));
    p.add(mdGUI.makeToolbarButton(new MDAction(mdGUI, "save", "save", null) {
      @Override
      public void actionPerformed(ActionEvent evt) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(mdGUI.getStr("save"));
        // The user picks a directory, and the copy keeps the log file's name; Files.copy without
        // options fails if that file already exists, which shows the error dialog.
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int ret = chooser.showSaveDialog(mdGUI.getFirstMainFrame());
        if (ret == JFileChooser.APPROVE_OPTION) {
          Path copyTo = new File(chooser.getSelectedFile().getAbsolutePath(), logFile.getName())
              .toPath();
          try {
            java.nio.file.Files.copy(logFile.toPath(), copyTo);
            mdGUI.getMain().getPlatformHelper().openDirectory(chooser.getSelectedFile());
          } catch (Exception ex) {
            System.err.println("Error saving log file: " + ex);
            JOptionPane.showMessageDialog(mdGUI.getFirstMainFrame(), String.valueOf(ex),
                mdGUI.getStr("save"), JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    }), GridC.getc(2, 1));
    p.add(Box.createHorizontalStrut(200), GridC.getc(4, 1).wx(1));
    setContentPane(p);
    pack();
    Thread readerThread = new Thread(new LogReader());
    readerThread.setDaemon(true);
    readerThread.setPriority(Thread.MIN_PRIORITY);
    readerThread.start();
  }

  /**
   * One switch for the OFX log, the debug system property and the static debug flags.
   */
  private void toggleDebugFlags(boolean debug) {
    OFXConnection.LOG.setEnabled(debug);
    System.setProperty("pelnovia.debug", (debug ? "true" : "false"));
    Main.DEBUG = debug;
    OnlineTxnMerger.DEBUG = debug;
    com.zaltaria.util.AppDebug.DEBUG.setEnabled(debug);
  }

  @Override
  public void setVisible(boolean vis) {
    // Showing enables debug output, and hiding disables it.
    toggleDebugFlags(vis);
    super.setVisible(vis);
  }

  @Override
  public boolean goingAway() {
    mdGUI.storeWindowSettings(this, "console");
    toggleDebugFlags(false);
    return super.goingAway();
  }

  public static final void showConsoleWindow(PelnoviaGUI mdGUI) {
    synchronized (singletonLock) {
      if (sharedInstance != null) {
        sharedInstance.setVisible(true);
        return;
      }
      sharedInstance = new ConsoleWindow(mdGUI);
      mdGUI.adjustWindow(sharedInstance, null, new Dimension(600, 450), "console",
          new Dimension(1000, 1000));
      sharedInstance.setVisible(true);
    }
  }

  private void addString(String str) {
    try {
      // Appends at the end of the document; it is called from the reader thread.
      doc.insertString(doc.getLength(), str, null);
    } catch (BadLocationException e) {
      e.printStackTrace();
    }
  }

  /**
   * Clearing the text and zeroing the position makes the next open read from the start of the
   * file.
   */
  private void reset() {
    try {
      doc.remove(0, doc.getLength());
      logPosition = 0;
    } catch (Exception e) {
      System.err.println("unable to reset log reader: " + e);
    }
  }

  private class LogReader implements Runnable {

    public void run() {
      // Each read takes at most 2048 characters.
      char buf[] = new char[2048];
      do {
        if (file == null) {
          try {
            if (!logFile.exists()) {
              // While the file is absent, wait 5 seconds; continue goes to the loop condition,
              // which is always true.
              Thread.sleep(5 * 1000);
              continue;
            }
            FileInputStream fin = new FileInputStream(logFile);
            // A file shorter than the position read so far was truncated or replaced, so the
            // display is cleared and reading starts over.
            if (logFile.length() < logPosition) {
              reset();
            }
            if (logPosition > 0) {
              fin.skip(logPosition);
            }
            file = new InputStreamReader(fin, "UTF8");
          } catch (Exception e) {
            System.err.println("Error loading log file: " + e);
            e.printStackTrace(System.err);
            try {
              Thread.sleep(2 * 1000);
            } catch (Throwable t) {
            }
            continue;
          }
        }
        try {
          // At end of file read returns -1 and nothing is added; the loop retries, so lines
          // appended later still appear. If the file has shrunk, the reader is reopened.
          int r = file.read(buf);
          if (r > 0) {
            addString(new String(buf, 0, r));
            logPosition += r;
          } else if (logFile.length() < logPosition) {
            InputStreamReader old = file;
            file = null;
            old.close();
          }
        } catch (Exception e) {
          System.err.println("Error reading log file: " + e);
          e.printStackTrace(System.err);
        } finally {
          try {
            // Every pass pauses 250 ms, including after errors, which keeps the polling loop from
            // spinning.
            Thread.sleep(250);
          } catch (Throwable t) {
          }
        }
      } while (true);
    }
  }
}
