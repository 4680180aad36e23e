/*
 * Shows the application's log file in a read-only text area and keeps it current. The constructor
 * builds the window and starts a low-priority daemon thread whose LogReader loop opens the file,
 * appends new text to the shared Document and records how far it has read in logPosition. Only one
 * window is made, through showConsoleWindow under singletonLock, and later calls just show it
 * again. Showing the window turns the debug flags on, and hiding or closing it turns them off.
 */
package com.pelnovia.apps.md.view.gui;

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
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.Box;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * The console window which displays the log file as it is written.
 */
public class ConsoleWindow
    extends SecondaryFrame
{
  /**
   * The single window, created on first use by showConsoleWindow and reused afterwards; it is read
   * and written only while singletonLock is held.
   */
  private static ConsoleWindow sharedInstance;
  private static final Object singletonLock = new Object();

  private JTextArea logField;
  private JScrollPane logScroll;
  private Document doc;
  private File logFile;
  private InputStreamReader logInput;
  /**
   * Count of characters already appended to the text area. The reader compares it with the file
   * length to spot a file that has shrunk, and skips this far when reopening.
   */
  private long logPosition = 0L;

  /** Creates a new instance of ConsoleWindow */
  ConsoleWindow(PelnoviaGUI mdGUI) {
    // Uses the log file that Main reports.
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
    // The log area spans all five columns of the button row and takes all extra space; the
    // 200-pixel vertical strut in column 1 keeps the top row at least that tall.
    p.add(logScroll, GridC.getc(0, 0).wxy(1.0f,1.0f).colspan(5).fillboth());
    p.add(Box.createVerticalStrut(200), GridC.getc(1,0));
    p.add(mdGUI.makeToolbarButton(new MDAction(mdGUI, "copy_to_clipboard", "copy_to_clipboard", null) {
      public void actionPerformed(ActionEvent e) {
              StringSelection ss = new StringSelection(logField.getText());
              // The same StringSelection serves as both the clipboard contents and its owner.
              Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, ss);
      }
    }), GridC.getc(0,1));
    p.add(mdGUI.makeToolbarButton(new MDAction(mdGUI, "clear", "clear", null) {
      public void actionPerformed(ActionEvent e) {
              try {
                  // Empties only the displayed text; logPosition is kept, so the reader goes on
                  // from where it was and does not reload the cleared lines.
                  doc.remove(0, doc.getLength());
              } catch(Throwable t) {}
      }
    }), GridC.getc(1,1));
    p.add(mdGUI.makeToolbarButton(new MDAction(mdGUI, "save", "save", null) {
      public void actionPerformed(ActionEvent e) {
              JFileChooser chooser = new JFileChooser();
              chooser.setDialogTitle(mdGUI.getStr("save"));
              // Only a directory is chosen, because the copied file keeps the log file's own name.
              chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
              int ret = chooser.showSaveDialog(mdGUI.getFirstMainFrame());
              if(ret==JFileChooser.APPROVE_OPTION) {
                  // The copy keeps the log file's own name inside the chosen directory; Files.copy
                  // without options fails if that file already exists there, and the failure is
                  // shown.
                  Path copyTo = new File(chooser.getSelectedFile().getAbsolutePath(),
                          logFile.getName()).toPath();
                  try {
                      Files.copy(logFile.toPath(), copyTo);
                      // The chosen directory is opened only after the copy succeeds.
                      mdGUI.getMain().getPlatformHelper().openDirectory(chooser.getSelectedFile());
                  } catch(Exception ex) {
                      System.err.println("Error saving log file: " + ex);
                      JOptionPane.showMessageDialog(mdGUI.getFirstMainFrame(), String.valueOf(ex),
                          mdGUI.getStr("save"), JOptionPane.ERROR_MESSAGE);
                  }
              }
      }
    }), GridC.getc(2,1));
    // Column 4 carries the horizontal weight, so extra width goes to this strut and the buttons
    // stay packed on the left.
    p.add(Box.createHorizontalStrut(200), GridC.getc(4,1).wx(1.0f));
    setContentPane(p);
    pack();

    // As a daemon, this endless thread does not keep the process alive on its own.
    Thread readerThread = new Thread(new LogReader());
    readerThread.setDaemon(true);
    readerThread.setPriority(Thread.MIN_PRIORITY);
    readerThread.start();
  }

  private class LogReader
      implements Runnable
  {
    public void run() {
      char[] buf = new char[2048];
      // Runs for the life of the process: a missing file is polled every 5 seconds, a failed open
      // is retried after 2 seconds, and each read attempt is followed by a 250 ms pause.
      while (true) {
        if (logInput == null) {
          try {
            if (!logFile.exists()) {
              Thread.sleep(5000L);
              continue;
            }
            FileInputStream fin = new FileInputStream(logFile);
            // A file shorter than what was already read means it was replaced or truncated, so
            // reset clears the text and sets logPosition to 0, and reading restarts from the top;
            // for example, a position of 5000 against a 100-byte file restarts at 0.
            if (logFile.length() < logPosition)
              reset();
            if (logPosition > 0L)
              fin.skip(logPosition);
            // The log is decoded as UTF-8; the reader stays open until the file shrinks, so
            // later reads pick up newly appended text.
            logInput = new InputStreamReader(fin, "UTF8");
          } catch (Exception e) {
            System.err.println("Error loading log file: " + e);
            e.printStackTrace(System.err);
            try { Thread.sleep(2000L); } catch (Throwable t) {}
            continue;
          }
        }

        try {
          int r = logInput.read(buf);
          // A read of -1 at end of file adds nothing; the loop simply sleeps and tries again,
          // which tails the file as it grows. If the file has shrunk, the reader is reopened.
          if (r > 0) {
            addString(new String(buf, 0, r));
            // Each pass reads up to 2048 characters; adding r moves the point a later reopen skips
            // to past the text already shown.
            logPosition += r;
          } else if (logFile.length() < logPosition) {
            InputStreamReader old = logInput;
            logInput = null;
            old.close();
          }
        }
        catch (Exception e) {
          System.err.println("Error reading log file: " + e);
          e.printStackTrace(System.err);
        }
        finally {
          try { Thread.sleep(250L); } catch (Throwable t) {}
        }
      }
    }
  }

    /** Show or hide the window */
  public void setVisible(boolean vis) {
      // Showing sets OFXConnection, Main and the pelnovia.debug system property to debug mode;
      // hiding turns all three off.
      toggleDebugFlags(vis);
    super.setVisible(vis);
  }

    private void toggleDebugFlags(boolean debug) {
        OFXConnection.DEBUG_MESSAGES=debug;
        System.setProperty("pelnovia.debug", debug ? "true" : "false");
        Main.DEBUG = debug;
    }

    /** Store the window settings and turn off the debug flags */
  public boolean goingAway() {
    // Geometry is stored under "console", the same key passed to adjustWindow when the window is
    // created.
    mdGUI.storeWindowSettings(this, "console");
      toggleDebugFlags(false);
    return super.goingAway();
  }

    /** Show the console window */
  static public final void showConsoleWindow(PelnoviaGUI mdGUI) {
    synchronized(singletonLock) {
      // A later call reuses the existing window, open or hidden, so no second reader thread is
      // started.
      if (sharedInstance != null) {
        sharedInstance.setVisible(true);
        return;
      }

      sharedInstance = new ConsoleWindow(mdGUI);
      mdGUI.adjustWindow(sharedInstance, null, new Dimension(600, 450), "console", new Dimension(1000, 1000));

      sharedInstance.setVisible(true);
    }
  }

  private void addString(final String str) {
    try {
      // Appends at the end of the document, so text keeps the order in which it was read from the
      // file.
      doc.insertString(doc.getLength(), str, null);
    } catch(BadLocationException t) {
      t.printStackTrace();
    }
  }

  private void reset() {
    // logPosition is zeroed only if removing the text succeeds.
    try { doc.remove(0, doc.getLength()); logPosition = 0L; } catch (Exception e) {
      System.err.println("unable to reset log reader: " + e);
    }
  }
}
