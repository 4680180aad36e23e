/*
 * Lets the user pick or create a Python script file and run it through an embedded Python
 * interpreter supplied by the main application, showing the script's printed output and errors in
 * a read-only text area. The chosen file is kept in one field and saved in preferences as the
 * default file and directory, so the next window opens on the same script. Each run happens on a
 * background thread. The isRunning flag is shared by that thread, the console writer and
 * updateButtons, and it disables running, opening and creating while a script is active. Output
 * passes through an inner Writer that buffers text and appends it to the text area on the Swing
 * event thread.
 */
package com.pelnovia.apps.md.view.gui.python;

import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;
import com.pelnovia.admin.KeyAdmin;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MainMenu;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryFrame;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.Platform;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

public class PythonRunner extends SecondaryFrame {
  private JLabel filenameLabel;
  private JTextArea pythonArea;

  /**
   * The currently selected script, or null until one is opened, created or restored from the saved
   * default; running and packaging both read it.
   */
  private File file;

  private JButton newScriptButton;
  private MDAction newScriptAction;
  private JButton openScriptButton;
  private MDAction openScriptAction;
  private MDAction packageExtAction;
  private MDAction runAction;
  
  /**
   * Set at the start of a run and cleared by the worker thread or by the console writer's close;
   * updateButtons reads it to enable or disable the actions.
   */
  private boolean isRunning = false;
  /**
   * Assigned by the worker thread once the interpreter's output is redirected, so it is null until
   * the first run gets that far.
   */
  private PrintWriter consoleWriter = null;

  public PythonRunner(PelnoviaGUI mdGUI1) {
    super(mdGUI1, mdGUI1.getStr("run_python_title"));
    
    new MainMenu(mdGUI1, this);

    JPanel mainPanel = new JPanel(new GridBagLayout());
    JPanel topPanel = new JPanel(new GridBagLayout());
    JPanel botPanel = new JPanel(new GridBagLayout());
    
    // The actions are kept in fields as well as attached to buttons so updateButtons can enable or
    // disable them later.
    openScriptButton = new JButton(openScriptAction = new MDAction(mdGUI1, "open_script") {
      public void actionPerformed(ActionEvent e) {
        openScript();
      }
    });

    newScriptButton = new JButton(newScriptAction = new MDAction(mdGUI1, "new_script") {
      public void actionPerformed(ActionEvent e) {
        createScript();
      }
    });

    runAction = new MDAction(mdGUI1, "run_script") {
      public void actionPerformed(ActionEvent e) {
        toggleScriptExecution();
      }
    };

    packageExtAction = new MDAction(mdGUI1, "create_extension") {
      public void actionPerformed(ActionEvent e) {
        packageScriptAsExtension();
      }
    };
    
    pythonArea = new JTextArea();
    // Used only for script output; the script's source is never loaded into it.
    pythonArea.setEditable(false);

    topPanel.add(openScriptButton, GridC.getc(0, 0));
    topPanel.add(newScriptButton, GridC.getc(1, 0));
    // The label column takes all spare horizontal width, so the buttons keep their preferred sizes
    // at either end of the row.
    topPanel.add(filenameLabel = new JLabel("..."), GridC.getc(2, 0).wxy(1.0f,0).fillx().insets(4,12,4,12));
    topPanel.add(new JButton(runAction), GridC.getc(3, 0));
    botPanel.add(new JScrollPane(pythonArea), GridC.getc(0,0).wxy(1,1).colspan(4).fillboth());
    mainPanel.add(topPanel, GridC.getc(0, 0).wx(1).wy(0).fillx().north());
    mainPanel.add(botPanel, GridC.getc(0,1).wxy(1,1).fillboth());
    // The rigid area shares cell (0,1) with the bottom panel and gives the content a minimum size
    // of 400 by 300 pixels.
    mainPanel.add(Box.createRigidArea(new Dimension(400, 300)), GridC.getc(0, 1));

    setContentPane(mainPanel);

    // Restores size and position under the "python_runner" key, the same key goingAway saves
    // under, with 500 by 400 as the default size.
    mdGUI1.adjustWindow(this, null, new Dimension(500, 400), "python_runner", null);
    
    // The remembered script is used only if it still exists and is readable; otherwise file stays
    // null and the label is blanked.
    String defaultScript = prefs.getSetting("gen.python_default_file", null);
    if (!StringUtils.isEmpty(defaultScript)) {
      File f = new File(defaultScript);
      if (f.exists() && f.canRead())
        file = f;
    }
    
    filenameWasUpdated();
  }

  /**
   * Returning true lets the window close once its size has been saved.
   */
  public boolean goingAway() {
    // record the window size
    mdGUI.storeWindowSettings(this, "python_runner");
    return true;
  }
  
  /**
   * On macOS the window's document-file property gets the file and the title shows only its name;
   * elsewhere the title shows the full path, for example "<title>: /home/u/a.py". With no file,
   * both revert to the bare title.
   */
  private void filenameWasUpdated() {
    File f = file;
    if (f == null) {
      filenameLabel.setText("");
      if (Platform.isOSX()) {
        getRootPane().putClientProperty("Window.documentFile", null);
      }
      setTitle(mdGUI.getStr("run_python_title"));
    }
    else {
      filenameLabel.setText(f.getAbsolutePath());
      if (Platform.isOSX()) {
        getRootPane().putClientProperty("Window.documentFile", f);
        setTitle(mdGUI.getStr("run_python_title") + ": " + f.getName());
      }
      else {
        setTitle(mdGUI.getStr("run_python_title") + ": " + f.getAbsolutePath());
      }
    }
  }
  
  private void openScript() {
    // The dialog is modal, so setVisible blocks until the user chooses or cancels; on cancel
    // getFile returns null and nothing changes.
    FileDialog fwin = new FileDialog(this, mdGUI.getStr("open_script_title"), FileDialog.LOAD);
    String defaultDir = prefs.getSetting("gen.python_dir", null);
    if (defaultDir != null)
      fwin.setDirectory(defaultDir);
    fwin.setFile("pelnovia_script.py");
    // The filter hides names not ending in ".py" where the platform honours FileDialog filters.
    fwin.setFilenameFilter(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return name != null && name.endsWith(".py");
      }
    });
    fwin.setVisible(true);
    String fileName = fwin.getFile();
    String dirName = fwin.getDirectory();
    if (fileName != null && dirName != null) {
      File f = new File(dirName, fileName);
      this.file = f;
      // Clears the previous script's output so it is not taken for output of the newly chosen
      // file.
      pythonArea.setText("");
      filenameWasUpdated();
      prefs.setSetting("gen.python_dir", dirName);
      prefs.setSetting("gen.python_default_file", f.getAbsolutePath());
      updateButtons();
    }
  }

  /**
   * Run is enabled only while idle and while the file is readable, so a file deleted after it was
   * chosen leaves Run disabled. With no file, the label shows a prompt instead of the blank text
   * set by filenameWasUpdated.
   */
  private void updateButtons() {
    File f = this.file;
    filenameLabel.setText( f == null ? mdGUI.getStr("select_or_create_script") : f.getAbsolutePath());
    runAction.setEnabled(!isRunning && f != null && f.canRead());
    openScriptAction.setEnabled(!isRunning);
    newScriptAction.setEnabled(!isRunning);
  }
  
  /**
   * Beeps and does nothing when there is no readable script.
   */
  private void packageScriptAsExtension() {
    File scriptFile = this.file;
    if (scriptFile == null || !scriptFile.canRead()) {
      mdGUI.beep();
      return;
    }
    // The module ID is the file name up to its first dot, so "report.v2.py" becomes "report"; a
    // name starting with a dot is kept whole because a dot index of 0 fails the test.
    String moduleID = scriptFile.getName();
    int dotIdx = moduleID.indexOf('.'); 
    if (dotIdx > 0) {
      // trim the suffix
      moduleID = moduleID.substring(0, dotIdx);
    }

    StreamTable metadata = new StreamTable();
    ArrayList<String> filesToSign = new ArrayList<String>();
    
    // Any failure while creating the temporary file, copying or signing is shown to the user as an
    // error message.
    try {
      File tmpDir = File.createTempFile("moneydanceext", "");
      tmpDir.mkdirs();
      IOUtils.copyFile(scriptFile, new File(""));
      KeyAdmin.signModule(null, "0", moduleID, filesToSign.toArray(new String[filesToSign.size()]), metadata, mdGUI);
    }
    catch (Exception e) {
      mdGUI.showErrorMessage(e);
    }
  }
  
  /**
   * Assigned by the worker thread during a run.
   */
  private PythonInterpreter python = null;

  /**
   * A second run request while a script is active only beeps; this action never stops a running
   * script.
   */
  private void toggleScriptExecution() {
    if (isRunning) {
      mdGUI.beep();
    }
    else {
      startScript();
    }
  }

  /**
   * Closes the interpreter and console writer; the finally block clears the flag and refreshes the
   * buttons even if closing throws.
   */
  private void stopScript() {
    try {
      python.close();
      python = null;
      PrintWriter w = consoleWriter;
      if (w != null )  
        w.close();
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }
    finally {
      isRunning = false;
      updateButtons();
    }
  }
  
  private void startScript() {
    // The output is cleared before the file check, so a beep for a missing file also leaves the
    // area empty.
    pythonArea.setText("");

    if (file == null) {
      mdGUI.beep();
      return;
    }
    try {
      // The flag is set and the buttons refreshed before the thread starts, so Run is disabled
      // while the script is starting.
      isRunning = true;
      updateButtons();
      
      // Standard output and error share one writer, so both appear in the text area in the order
      // they were written.
      final PrintWriter writer = new PrintWriter(new ConsoleWriter(pythonArea));
      @SuppressWarnings({"SynchronizeOnNonFinalField"}) Thread thread = new Thread("Python Runner") {
        public void run() {
          try {
            python = mdGUI.getMain().getPythonInterpreter();

            python.setErr(writer);
            python.setOut(writer);
            consoleWriter = writer;

            // let the script know the path of the file it is run from
            python.set("__file__", file.getAbsolutePath());
            // Blocks the worker thread until the script returns or raises; anything raised is
            // caught below and reported in the text area.
            python.execfile( file.getAbsolutePath() );
            
            // flush waits for the event thread to append buffered output, so this message appears
            // after everything the script printed.
            writer.println("Finished running normally at " + new Date() );
            writer.flush();

            // This is read after the script has run, so only a top-level "pelnovia_extension"
            // assignment made by the script is reported.
            PyObject extensionObj = python.get("pelnovia_extension");
            if (extensionObj != null) {
              writer.write("Script contained an extension object: " + extensionObj);
            }
            isRunning = false;
          }
          catch (Throwable t) {
            // The error goes both to the text area and to standard error.
            consoleWriter.print("Error running script: " + t);
            System.err.println("Error running script: " + t);
          }
          finally {
            // Flushing then closing pushes out any remaining text, detaches the text area and
            // clears isRunning; errors here are swallowed so the final reset always runs.
            try {
              consoleWriter.flush();
              consoleWriter.close();
            } catch (Throwable e) {
            }
            isRunning = false;
            updateButtons();
          }
        }
      };

      // start returns at once, so the refresh in the finally block below still sees isRunning as
      // true.
      thread.start();
    } finally {
      updateButtons();
    }
  }
  
  private void createScript() {
    // Template written into new scripts: imports, prints of the variables the script expects to be
    // set, a loop printing the first ten transactions, and a sample extension object assigned to
    // the variable the runner checks after a run.
    String basicScript = "" +
            "#!/usr/bin/env python\n" +
            "# Python script to be run in Pelnovia to perform amazing feats of financial scripting\n\n" +
            
            "from com.zaltaria.pelnovia.model import *\n\n" +
            
            "import sys\n" +
            "import time\n\n" +

            "# get the default environment variables, set by Pelnovia\n" +
            "print \"The Pelnovia app controller: %s\"%(pelnovia)\n" +
            "print \"The current data set: %s\"%(pelnovia_data)\n" +
            "print \"The UI: %s\"%(pelnovia_ui)\n\n" +

            "book = pelnovia_data\n" +
            "txnSet = book.getTransactionSet()\n\n" +
            
            "counter = 0\n" +
            "for txn in txnSet.iterableTxns():\n" +
            "    if counter < 10:\n" +
            "        print \"transaction: date %u: description: %s for amount %s\"%\\\n" +
            "              (txn.getDateInt(), txn.getDescription(), txn.getAccount().getCurrencyType().formatFancy(txn.getValue(), '.'))\n" +
            "    counter += 1\n" +     
            "\n\n" +

            "class ExampleExtension:\n" + 
            "    myContext = None\n" + 
            "    myExtensionObject = None\n" +
            "\n" +
            "    # The initialize method is called when the extension is loaded and provides the\n" +
            "    # extension's context.  The context implements the methods defined in the FeatureModuleContext:\n" +
            "    # http://zaltaria.com/dev/apidoc/com/pelnovia/apps/md/controller/FeatureModuleContext.html\n" +
            "    def initialize(self, extension_context, extension_object):\n" +
            "        self.myContext = extension_context\n" +
            "        self.myExtensionObject = extension_object\n" +
            "        \n" +
							"        # here we register ourselves with a menu item to invoke a feature\n" +
							"        # (ignore the button and icon mentions in the docs)\n" +
							"        self.myContext.registerFeature(extension_object, \"doSomethingCool\", None, \"Do Something Cool!\")\n" +
            "        \n" +
							"    # pelnovia_event_invoked is called when we receive a callback for the feature that\n" +
							"    # we registered in the initialize method\n" +
							"    def pelnovia_event_invoked(self, eventString=\"\"):\n" +
							"        print \"Hey, we got an event! %s\" % (eventString)\n" +
							"        \n" +
            "\n" +
            "\n" +
            "# setting the \"pelnovia_extension\" variable tells Pelnovia to register that object \n" +
            "# as an extension \n" +
            "pelnovia_extension = ExampleExtension()\n" +
            "\n";
    FileDialog fwin = new FileDialog(this, mdGUI.getStr("new_script_title"), FileDialog.SAVE);
    String defaultDir = prefs.getSetting("gen.python_dir", null);
    if (defaultDir != null)
      fwin.setDirectory(defaultDir);
    fwin.setFile("pelnovia_script.py");
    fwin.setFilenameFilter(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return name != null && name.endsWith(".py");
      }
    });
    fwin.setVisible(true);
    String fileName = fwin.getFile();
    String dirName = fwin.getDirectory();
    // Cancelling leaves everything unchanged. If writing fails, the error is reported but the path
    // still becomes the current and default script.
    if (fileName != null && dirName != null) {
      File f = new File(dirName, fileName);
      this.file = f;
      try {
        // FileWriter replaces any existing file at this path with the template.
        FileWriter fw = new FileWriter(file);
        fw.write(basicScript);
        fw.close();
      }
      catch (IOException e) {
        mdGUI.reportError("Error writing script template to file " + f.getAbsolutePath(), e);
      }
      pythonArea.setText("");
      filenameWasUpdated();
      prefs.setSetting("gen.python_dir", dirName);
      prefs.setSetting("gen.python_default_file", f.getAbsolutePath());
      return;
    }
  }

  /**
   * Each call builds and shows a new, independent runner window with its own file and running
   * state.
   */
  public static PythonRunner showPythonRunner(PelnoviaGUI gui) {
    PythonRunner runner = new PythonRunner(gui);
    runner.setVisible(true);
    return runner;
  }
  
  /**
   * Collects text written from any thread and moves it into the text area on the event thread,
   * acting as its own Runnable. Several queued runs may share the buffer: the first one drains
   * whatever has accumulated and later ones find it empty and return.
   */
  private class ConsoleWriter extends Writer implements Runnable {
    
    private JTextArea textArea = null;
    private StringBuilder sb = new StringBuilder();
    
    ConsoleWriter(JTextArea area) {
      this.textArea = area;
    }
    
    /**
     * After close has cleared textArea, further writes are discarded.
     */
    public void write(char[] cbuf, int off, int len) throws IOException {
      JTextArea area = textArea;
      if (area == null)
        return;
      
      synchronized (sb) {
        sb.append(cbuf, off, len);
      }
      // One event is queued per write; batching comes from each run draining the whole buffer.
      SwingUtilities.invokeLater(this);
    }

    /**
     * Waits until buffered text is appended; if waiting fails with an exception, the append is
     * queued without waiting.
     */
    public void flush() throws IOException {
      try {
        SwingUtilities.invokeAndWait(this);
      } catch (Exception e) {
        SwingUtilities.invokeLater(this);
      }
    }

    /**
     * Closing does not drain the buffer, so text still buffered at that point is discarded by the
     * next run, which finds textArea null.
     */
    public void close() throws IOException {
      textArea = null;
      isRunning = false;
      updateButtons();
    }

    /**
     * The lock is held across the append and the reset so a writer cannot add text in between,
     * which would otherwise be lost by setLength(0).
     */
    public void run() {
      synchronized (sb) {
        if (sb.length() <= 0)
          return;
        JTextArea ta = textArea;
        if (ta != null)
          ta.append(sb.toString());
        sb.setLength(0);
      }
    }
  };

  
}
