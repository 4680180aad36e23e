/*
 * Swing panel for picking or creating a Python script file, editing it in place, running it or
 * ad-hoc snippets through a Python interpreter, and showing their output in a console area. The
 * current script lives in the file field. It is set by openScript, by createScript or by the saved
 * default preference, and updateScriptEditorStatus (driven by a one-second timer and by most
 * actions) shows or hides the editor and reloads its text when the file on disk is newer than
 * lastFileModification. Runs happen on background threads whose output goes through ConsoleWriter,
 * which buffers text and appends it on the event thread. If a file run leaves a pelnovia_extension
 * variable, ExtensionPrompter offers to install it as a runtime extension. goneAway stops the
 * polling timer once the panel is discarded.
 */
package com.pelnovia.apps.md.view.gui.python;

import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;
import com.pelnovia.admin.KeyAdmin;
import com.pelnovia.apps.md.controller.PythonExtension;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.bot.PythonInterface;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.Platform;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

/**
 * Python runner for use as a macro helper.  TODO enhance
 */
public class PythonRunner
    extends JPanel
{
    /**
     * Source of strings, fonts, preferences, dialogs, the undo manager and the Python interpreter.
     */
    private PelnoviaGUI mdGUI;

    // script selector, related buttons
    private JLabel filenameLabel;
    /**
     * pythonArea is the read-only console that ConsoleWriter appends to; editorArea holds the text
     * of the current script file.
     */
    private JTextArea pythonArea, editorArea;
    private JScrollPane editorScroller;

  /**
   * Holds code that runSnippet executes directly; it is never saved to or loaded from the script
   * file.
   */
  private JTextArea snippetArea;
  private JScrollPane snippetScroller;

    private JPanel editorPanel;
    /**
     * Fires every second on the event thread so that changes made to the script file outside this
     * panel show up in the editor.
     */
    private Timer updateEditorTimer;
    private File file;
    /**
     * Modification time of the file as last loaded or saved. Resetting it to 0 makes the next
     * status check reload the text, because any real modification time is larger.
     */
    private long lastFileModification = 0L;

    private JButton newScriptButton;
    private MDAction newScriptAction;
    private JButton openScriptButton;
    private MDAction openScriptAction;
    private MDAction editScriptAction;
    private JButton editScriptButton;
    private MDAction saveAction;
    private MDAction packageExtAction;
    private MDAction runSnippetAction;

  private MDAction runAction;
    /**
     * True while the editor panel is shown; updateScriptEditorStatus forces it back to false
     * whenever the file is missing.
     */
    private boolean isEditing = false;
    /**
     * Set while a script file runs; updateButtons uses it to disable the run, open and new
     * actions.
     */
    private boolean isRunning = false;
    /**
     * Shared by both run threads as the interpreter's stdout and stderr and for their start and
     * finish lines; getConsoleWriter hands the same instance to other callers.
     */
    private PrintWriter consoleWriter;

    /**
     * Interpreter from the most recent run; runSnippet reuses it if present, while startScript
     * always replaces it.
     */
    private PythonInterpreter python = null;
    /**
     * Bound into the interpreter under the name "moneybot", either here immediately or when
     * runSnippet creates an interpreter.
     */
    private PythonInterface moneybotInterface = null;


    /**
     * Builds the actions and layout, restores the default script from the
     * "gen.python_default_file" preference only if that file exists and is readable, then starts
     * the polling timer.
     */
    public PythonRunner(PelnoviaGUI mdGUI) {
        super(new GridBagLayout());
        this.mdGUI = mdGUI;
        MDStrings strings = mdGUI.strings();
        // create all that UI
        JPanel topPanel = new JPanel(new GridBagLayout());
        JPanel botPanel = new JPanel(new GridBagLayout());

        filenameLabel = new JLabel("...");
        // Each action is kept in a field as well as on its button, so updateButtons and the status
        // checks can enable or disable the button through the action.
        openScriptButton = new JButton(openScriptAction = MDAction.make(strings.open_script).callback(e -> openScript()));
        newScriptButton = new JButton(newScriptAction = MDAction.make(strings.new_script).callback(e -> createScript()));
        editScriptButton = new JButton(editScriptAction = MDAction.make(strings.edit_script).callback(e -> editScript()));
        saveAction = MDAction.make(strings.save).callback(e -> saveScript());
        runAction = MDAction.make(strings.run_script).callback(e -> toggleScriptExecution());
        packageExtAction = MDAction.make(strings.create_extension).callback(e -> packageScriptAsExtension());
        // The snippet text is read when the action fires, not when the action is built.
        runSnippetAction = MDAction.make(strings.run_snippet).callback(e -> runSnippet(snippetArea.getText()));

      pythonArea = new JTextArea();
        pythonArea.setEditable(false);
        pythonArea.setFont(mdGUI.getFonts().mono);
        consoleWriter = new PrintWriter(new ConsoleWriter(pythonArea));

        editorArea = new JTextArea();
        editorArea.setTabSize(2);
        editorArea.setLineWrap(false);
        editorArea.setFont(mdGUI.getFonts().mono);
        // Both text areas report edits to the GUI's shared undo manager.
        editorArea.getDocument().addUndoableEditListener(mdGUI.getUndoManager());
        editorScroller = new JScrollPane(editorArea);

        snippetArea = new JTextArea();
        snippetArea.setTabSize(2);
        snippetArea.setLineWrap(false);
        snippetArea.setFont(mdGUI.getFonts().mono);
        snippetArea.getDocument().addUndoableEditListener(mdGUI.getUndoManager());
        snippetScroller = new JScrollPane(snippetArea);

    JPanel snippetPanel = new JPanel(new GridBagLayout());
    snippetPanel.add(new JLabel(mdGUI.getStr("python_snippet") + ":"), GridC.getc(0,0).wx(1).west().leftInset(8));
    snippetPanel.add(new JButton(runSnippetAction), GridC.getc(1,0));
    snippetPanel.add(snippetScroller, GridC.getc(0,1).fillboth().colspan(2));
    // The strut shares the scroller's cell, giving the snippet area a 120-pixel minimum height and
    // the panel's vertical weight.
    snippetPanel.add(Box.createVerticalStrut(120), GridC.getc(0,1).wxy(1,1));
    
        // put together the script selection panel
        topPanel.add(openScriptButton, GridC.getc(0, 0));
        topPanel.add(newScriptButton, GridC.getc(1, 0));
        topPanel.add(filenameLabel, GridC.getc(2, 0).fillx().insets(4, 12, 4, 12));
        // The strut shares the label's cell and takes all the horizontal weight, so the label
        // stretches and pushes the edit and run buttons to the right edge.
        topPanel.add(Box.createHorizontalStrut(16), GridC.getc(2, 0).wx(1));
        topPanel.add(editScriptButton, GridC.getc(3, 0));
        topPanel.add(new JButton(runAction), GridC.getc(4, 0));

        // script text
        editorPanel = new JPanel(new GridBagLayout());
        editorPanel.add(editorScroller, GridC.getc(0, 0).fillboth());
        editorPanel.add(Box.createVerticalStrut(100), GridC.getc(0, 0).wxy(1, 1));
        editorPanel.add(new JButton(saveAction), GridC.getc(0, 1).east());

        // assemble everything
        botPanel.add(editorPanel, GridC.getc(0, 0).wxy(1, 1).fillboth());
        botPanel.add(snippetPanel, GridC.getc(0, 1).fillboth().topInset(12));
        botPanel.add(new JScrollPane(pythonArea), GridC.getc(0, 2).fillboth());
        botPanel.add(Box.createVerticalStrut(200), GridC.getc(0, 2).wxy(1, 1));
        add(topPanel, GridC.getc(0, 0).wx(1).wy(0).fillx().north());
        add(botPanel, GridC.getc(0, 1).wxy(1, 1).fillboth());
        add(Box.createVerticalStrut(100), GridC.getc(0, 1));
        // A 16-pixel minimum width lets a long path shrink instead of forcing the window wider.
        filenameLabel.setMinimumSize(new Dimension(16, filenameLabel.getPreferredSize().height));

        // see if we have a default to load
        String defaultScript = mdGUI.getPreferences().getSetting("gen.python_default_file", null);
        if(!StringUtils.isEmpty(defaultScript)) {
            File f = new File(defaultScript);
            if(f.exists() && f.canRead()) {
                // Zero so that the first status check loads this file's text.
                this.lastFileModification = 0L;
                this.file = f;
            }
        }
        // isEditing is still false here, so the status check only sets the edit action and keeps
        // the editor hidden.
        filenameWasUpdated();
        updateScriptEditorStatus();

        // listener for modification
        this.editorArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) {
                setDirty();
            }
            @Override public void removeUpdate(DocumentEvent e) {
                setDirty();
            }
            @Override public void changedUpdate(DocumentEvent e) {
                setDirty();
            }
        });

        // update the text if the file is updated elsewhere
        this.updateEditorTimer = new Timer(1000, MDAction.make().callback(
            e -> updateScriptEditorStatus()
        ));
        this.updateEditorTimer.start();
    }

    /**
     * Binds the interface into the current interpreter at once if one exists; otherwise runSnippet
     * binds it when it creates one.
     */
    public void setMoneybotInterface(PythonInterface moneybotInterface) {
        this.moneybotInterface = moneybotInterface;
        if(null!=moneybotInterface && null!=python) {
            python.set("moneybot", moneybotInterface);
        }
    }

    public PrintWriter getConsoleWriter() {
        return this.consoleWriter;
    }

    // the edited file has been changed and not saved
    private boolean dirty = false;
    /**
     * resetDirty and setDirty keep the dirty flag, the root pane's Window.documentModified
     * property and the save action's enabled state in agreement.
     */
    private void resetDirty() {
        dirty = false;
        this.getRootPane().putClientProperty("Window.documentModified", dirty);
        saveAction.setEnabled(false);
    }
    private void setDirty() {
        dirty = true;
        this.getRootPane().putClientProperty("Window.documentModified", dirty);
        saveAction.setEnabled(true);
    }

    /**
     * Returns false only when the user cancels the save prompt, so a caller can use the result to
     * keep the panel open.
     */
    public boolean goingAway() {
        return this.promptToSaveChanges();
    }

    /**
     * With no file it clears the label and the root pane's Window.documentFile property on macOS,
     * leaves edit mode and disables editing; otherwise it shows the absolute path and refreshes
     * the editor state.
     */
    public void filenameWasUpdated() {
        File f = this.file;
        if(null==f) {
            this.filenameLabel.setText("");
            if(Platform.isOSX()) {
                JRootPane pane = this.getRootPane();
                if(null!=pane) {
                    pane.putClientProperty("Window.documentFile", null);
                }
            }
            setScriptEditorMode(false);
            this.editScriptAction.setEnabled(false);
        } else {
            this.filenameLabel.setText(f.getAbsolutePath());
            this.editScriptAction.setEnabled(true);
            updateScriptEditorStatus();
        }
    }

    /**
     * The dialog lists only names ending in ".py" and starts in the directory kept under the
     * "gen.python_dir" preference; a cancelled dialog returns a null name or directory and nothing
     * changes.
     */
    private void openScript() {
        FileDialog fwin = mdGUI.getFileChooser(AwtUtil.getFrame(this),
            mdGUI.getStr("open_script_title"), FileDialog.LOAD,
            (dir, name) -> name!=null && name.endsWith(".py"),
            Collections.singletonList("gen.python_dir")
        );
        fwin.setFile("pelnovia_script.py");
        fwin.setVisible(true);
        String fileName = fwin.getFile();
        String dirName = fwin.getDirectory();
        if(null==fileName || null==dirName) {
            return;
        }
        File f = new File(dirName, fileName);
        // update the file object
        this.lastFileModification = 0L;
        this.file = f;
        // clear any existing output
        this.pythonArea.setText("");
        // update the UI
        this.filenameWasUpdated();
        updateScriptEditorStatus();
        // remember this setup
        UserPreferences prefs = mdGUI.getPreferences();
        // Both preferences are stored so the next PythonRunner built starts in this directory with
        // this file selected.
        prefs.setSetting("gen.python_dir", dirName);
        prefs.setSetting("gen.python_default_file", f.getAbsolutePath());
        updateButtons();
    }

    /**
     * Sets the label and enables actions from the current state: run needs an idle panel and a
     * readable file, and save needs edit mode, a writable file and unsaved changes. For example, a
     * read-only file being edited keeps save disabled even when dirty.
     */
    private void updateButtons() {
      File f = this.file;
      filenameLabel.setText(null == f ? mdGUI.strings().select_or_create_script : f.getAbsolutePath());
      runAction.setEnabled(!isRunning && f != null && f.canRead());
      openScriptAction.setEnabled(!isRunning);
      newScriptAction.setEnabled(!isRunning);
      saveAction.setEnabled(isEditing && f != null && f.canWrite() && dirty);
      updateScriptEditorStatus();
    }

    /**
     * Beeps and stops if there is no readable script. The module ID is the file name cut at its
     * first dot, so "tax.report.py" gives "tax". A name starting with a dot has dotIdx 0 and is
     * kept whole. Any exception is shown in an error dialog.
     */
    private void packageScriptAsExtension() {
        File scriptFile = this.file;
        if(null==scriptFile || !scriptFile.canRead()) {
            mdGUI.beep();
            return;
        }
        String moduleID = scriptFile.getName();
        int dotIdx = moduleID.indexOf('.');
        if(dotIdx>0) {
            moduleID = moduleID.substring(0, dotIdx);
        }
        // pack up the file
        StreamTable metadata = new StreamTable();
        ArrayList<String> filesToSign = new ArrayList<>(); // TODO obtain list of files from script folder
        try {
            File tmpDir = File.createTempFile("moneydanceext", "");
            tmpDir.mkdirs();
            IOUtils.copyFile(scriptFile, new File(""));
            KeyAdmin.signModule(null, "0", moduleID, filesToSign.toArray(new String[filesToSign.size()]), metadata, mdGUI);
        } catch(Exception e) {
            mdGUI.showErrorMessage(e);
        }
    }

    /**
     * While a script is running this only beeps; otherwise it starts the current file.
     */
    private void toggleScriptExecution() {
        if (isRunning) {
            // fixme - stop running interpreter, by killing the thread or disposing of the interpreter?
            mdGUI.beep();
        } else {
            this.startScript();
        }
    }

    /**
     * Closes and drops the interpreter; the finally block clears isRunning and refreshes the
     * buttons even when close throws.
     */
    private void stopScript() {
        try {
            this.python.close();
            this.python = null;
        } catch(Exception e) {
            e.printStackTrace(System.err);
            
        } finally {
            isRunning= false;
            updateButtons();
        }

    }

    /**
     * Returns true when there is nothing to save or after Yes (which saves) or No. Cancel, or
     * closing the dialog, which returns neither Yes nor No, gives false.
     */
    private boolean promptToSaveChanges() {
        // see if we have changes that need to be saved
        if(!this.isEditing || !dirty) {
            return true;
        }
        int result = JOptionPane.showConfirmDialog(editorPanel,
            mdGUI.getStr("save_changes_question"),
            mdGUI.getStr("please_confirm"),
            JOptionPane.YES_NO_CANCEL_OPTION);

        if (result == JOptionPane.YES_OPTION) {
            saveScript();
        } else if (result == JOptionPane.NO_OPTION) {
            return true;
        } else {
            // cancel
            return false;
        }
        return true;
    }

    /**
     * Runs the code on a new thread. The interpreter is created and wired to the console only if
     * none exists, so names defined by an earlier snippet or by the last file run stay visible to
     * later snippets.
     */
    public void runSnippet(final String scriptCode) {
      try {
            Thread t = new Thread("Python Snippet Runner") {
                @Override public void run() {
                    PyObject moneyBotObj = null;
                  try {
                    // The field is read once into a local, so the rest of the run uses one
                    // interpreter even if the field changes.
                    PythonInterpreter p = python;
                    if(null==p) {
                      // prepare the interpreter
                      python = p = mdGUI.getMain().getPythonInterpreter();
                      p.setErr(consoleWriter);
                      p.setOut(consoleWriter);
                      if(moneybotInterface !=null) {
                        p.set("moneybot", moneybotInterface);
                      }
                    }
                    // we are not running in this thread directly, so we need to invoke "exec" in this thread
                    consoleWriter.println("Beginning snippet at "+new Date());
                    // exec blocks this worker thread only, so the UI stays responsive while the
                    // snippet runs.
                    p.exec(scriptCode); // blocking
                    consoleWriter.println("Finished running snippet normally at "+new Date());
                    consoleWriter.flush();
                  } catch(Throwable t) {
                    System.err.println("Error running script: "+t);
                    t.printStackTrace();
                  } finally {
                    try { consoleWriter.flush(); } catch(Throwable t) { };
                    isRunning = false;
                    updateButtons();
                  }
                }
            };
            t.start();
        } finally {
        updateButtons();
      }
  }

    /**
     * The save prompt comes first so that the file on disk, which is what runs, matches the
     * editor. Cancelling it aborts the run before the console is cleared.
     */
    private void startScript() {
        // see if we have changes that need to be saved
        if(!promptToSaveChanges()) {
            return;
        }
        // start fresh
        this.pythonArea.setText("");
        // get the file
        if(null==this.file) {
            mdGUI.beep();
            return;
        }
        try {
            // isRunning is set before the thread starts so run, open and new are disabled for the
            // whole run.
            this.isRunning = true;
            updateButtons();
            // run the file in a separate thread
            Thread t = new Thread("Python Runner") {
                @Override public void run() {
                    PyObject moneyBotObj = null;
                    try {
                        // prepare the interpreter
                        PythonInterpreter p = mdGUI.getMain().getPythonInterpreter();
                        python = p;
                        p.setErr(consoleWriter);
                        p.setOut(consoleWriter);
                        // __file__ is set to the absolute path before execution so the script can
                        // find its own location.
                        p.set("__file__", file.getAbsolutePath());
                        // we are not running in this thread directly, so we need to invoke "exec" in this thread
                        consoleWriter.println("Beginning file "+file.getAbsolutePath()+" at "+new Date());
                        p.execfile(file.getAbsolutePath()); // blocking
                        consoleWriter.println("Finished running normally at "+new Date());
                        consoleWriter.flush();
                        // did we get an extension back?
                        PyObject extensionObj = p.get("pelnovia_extension");
                        if(extensionObj!=null) {
                            String extensionID = file.getName().toLowerCase();
                            if(extensionID.endsWith(".py")) {
                                extensionID = extensionID.substring(0, extensionID.length()-".py".length());
                            }
                            consoleWriter.write("Script contained an extension object: "+extensionObj);
                            // The prompt shows a dialog and installs the extension, so it is
                            // queued to the event thread rather than run on this worker.
                            SwingUtilities.invokeLater(new ExtensionPrompter(p, extensionObj, extensionID, file));
                        }
                        isRunning = false;
                    } catch(Throwable t) {
                        System.err.println("Error running script: "+t);
                        consoleWriter.print("Error running script: "+t);
                        t.printStackTrace();
                    } finally {
                        try { consoleWriter.flush(); } catch(Throwable t) { };
                        isRunning = false;
                        updateButtons();
                    }
                }
            };
            t.start();
        } finally {
            updateButtons();
        }
    }

    /**
     * Carries the interpreter, extension object, ID and script file from the run thread to the
     * event thread, where it asks the user and then installs the extension.
     */
    private class ExtensionPrompter implements Runnable {
        private PythonInterpreter python;
        private PyObject extensionObject;
        private String extensionID;
        private File scriptFile;

        ExtensionPrompter(PythonInterpreter intp, PyObject extObj, String extID, File file) {
            this.python = intp;
            this.extensionObject = extObj;
            this.extensionID = extID;
            this.scriptFile = file;
        }

        @Override
        public void run() {
            // Nothing is installed unless the user confirms.
            boolean confirmInstall = mdGUI.askQuestion(getRootPane(), mdGUI.getStr("install_extension_from_script_q"));
            if(!confirmInstall) {
                return;
            }
            ClassLoader classloader = getClass().getClassLoader();
            // TODO determine best classloader for the script
            try {
                // The loader adds the script's folder as a classpath root on top of this class's
                // loader; if the folder URL is malformed, the parent loader is used alone.
                classloader = new URLClassLoader(new URL[]{scriptFile.getParentFile().toURI().toURL()}, classloader);
            } catch (MalformedURLException e) {
                System.err.println("Error creating classloader for extension folder: "+e+"; script: "+scriptFile.getAbsolutePath());
            }
            // Giving the interpreter's system state this loader lets the extension resolve classes
            // from the script's folder.
            python.getSystemState().setClassLoader(classloader);
            // Metadata used for the install: the derived ID plus a display name built from the
            // extension object's string form.
            StreamTable metadata = new StreamTable();
            metadata.put("id", extensionID);
            metadata.put("module_name", "Runtime Extension: "+extensionObject.toString());
            metadata.put("module_desc", "This extension was loaded in the Python Runner");
            metadata.put("desc", "This extension was loaded in the Python Runner"); // FIXME - is next step OK? - add c-tor param for "desc"?
            PythonExtension pythonExtension = new PythonExtension(classloader, this.python);
            pythonExtension.installRuntimeExtension(
                    mdGUI.getMain(),
                    extensionID,
                    metadata,
                    classloader,
                    extensionObject);
        }

    }

    /**
     * Records the requested mode and lets updateScriptEditorStatus decide whether it can hold,
     * since it is forced off when the file is missing.
     */
    private void setScriptEditorMode(boolean enableEditing) {
        this.isEditing = enableEditing;
        updateScriptEditorStatus();
    }

    // in case the script file was modified outside the editor, update the UI accordingly
    // this probably should be an event handler instead of a timer, but this works
    private synchronized void updateScriptEditorStatus() {
        File f = this.file;

        this.editScriptAction.setEnabled(f!=null && f.exists());

        boolean enableEditing = (f!=null && f.exists() && this.isEditing);

        // update the UI : make the editor visible
        if(enableEditing && !this.editorPanel.isVisible()) {
            editorPanel.setVisible(true);
            // validate re-lays out the panel after the editor's visibility changes.
            validate();
        }
        else if(!enableEditing && this.editorPanel.isVisible()) {
            editorPanel.setVisible(false);
            validate();
        }
        this.isEditing = enableEditing;
        this.editScriptAction.setLabelString(this.isEditing ?
                mdGUI.strings().close_edit_script : mdGUI.strings().edit_script);

        if(!enableEditing) {
            return;
        }
        long currentTimestamp = f.lastModified();
        if(currentTimestamp>this.lastFileModification) {
            // the file changed since it was last loaded, reload the text
            FileInputStream fin = null;
            byte[] scriptBytes;
            try {
                fin = new FileInputStream(f);
                scriptBytes = IOUtils.readFully(fin);
                // Decoded as UTF-8, the same encoding saveScript writes.
                String scriptString = new String(scriptBytes, "UTF8");
                editorArea.setText(scriptString);
                // Must follow setText, whose document events have just marked the script dirty.
                resetDirty();
                lastFileModification = currentTimestamp;
            } catch(IOException e) {
                // lastFileModification is left unchanged, so the next tick tries to read the file
                // again.
                mdGUI.showErrorMessage(e);
                System.err.println("error reading script from file: "+e);
                e.printStackTrace(System.err);
            }
        }
    }

    /**
     * Toggles between opening and closing the editor for the current file.
     */
    private void editScript() {
        this.setScriptEditorMode(!this.isEditing);
    }

    /**
     * Beeps unless a file is selected and the editor is open. It writes the editor text as UTF-8,
     * then refreshes the editor state.
     */
    private synchronized void saveScript() {
        File f = this.file;
        if(null==f || !this.isEditing) {
            mdGUI.beep();
            return;
        }
        FileOutputStream out = null;
        try {
            OutputStreamWriter writer = new OutputStreamWriter(out = new FileOutputStream(f), "UTF8");
            writer.write(editorArea.getText());
            writer.flush();
            writer.close();
            // Recording the new modification time stops the timer from reloading the text this
            // save just wrote.
            lastFileModification = f.lastModified();
            resetDirty();
        } catch(IOException e) {
            // The stream is closed here only on failure; on success, closing the writer closes it.
            if(null!=out) {
                try {
                    out.close();
                } catch(IOException ee) {
                    ee.printStackTrace();
                }
            }
            mdGUI.showErrorMessage(e);
        }
        updateScriptEditorStatus();
    }

    // cleanup to run when the class will no longer be used
    public void goneAway() {
        // Without this the timer keeps polling the file after the panel is discarded.
        this.updateEditorTimer.stop();
    }
     
    private void createScript() {
        String basicScript = "#!/usr/bin/env python\n" +
            "# Python script to be run in Pelnovia to perform amazing feats of financial scripting\n" +
            "\n" +
            "from com.zaltaria.pelnovia.model import *\n" +
            "\n" +
            "import sys\n" +
            "import time\n" +
            "\n" +
            "# get the default environment variables, set by Pelnovia\n" +
            "print \"The Pelnovia app controller: %s\"%(pelnovia)\n" +
            "print \"The current data set: %s\"%(pelnovia_data)\n" +
            "print \"The UI: %s\"%(pelnovia_ui)\n" +
            "\n";

        try {
            basicScript = String.join("\n",
                IOUtils.readlines(this.getClass().getResourceAsStream("/python/new_script_template.py")));
        } catch(IOException e) {
            System.err.println("Error: unable to load bundled sample script: "+e);
            e.printStackTrace(System.err);
        }

        // Same ".py" filter and remembered directory as openScript, but as a save dialog so a new
        // name can be entered.
        FileDialog fwin = mdGUI.getFileChooser(AwtUtil.getFrame(this),
            mdGUI.getStr("open_script_title"), FileDialog.SAVE,
            (dir, name) -> name!=null && name.endsWith(".py"),
            Collections.singletonList("gen.python_dir")
        );
        fwin.setFile("pelnovia_script.py");
        fwin.setVisible(true);
        String fileName = fwin.getFile();
        String dirName = fwin.getDirectory();
        if(null==fileName || null==dirName) {
            return;
        }
        // write the file
        File f = new File(dirName, fileName);
        try {
            FileWriter fw = new FileWriter(f);
            fw.write(basicScript);
            fw.close();
        } catch(IOException e) {
            // On a write failure the current file selection is kept unchanged.
            mdGUI.reportError("Error writing script template to file "+f.getAbsolutePath(), e);
            return;
        }
        // update the file object
        this.lastFileModification = 0L;
        this.file = f;
        // update the UI
        updateScriptEditorStatus();
        this.filenameWasUpdated();
        // remember this setup
        UserPreferences prefs = mdGUI.getPreferences();
        // Stored like in openScript so this new script becomes the default on the next start.
        prefs.setSetting("gen.python_dir", dirName);
        prefs.setSetting("gen.python_default_file", f.getAbsolutePath());
    }

    /**
     * Collects text from any thread in a locked buffer and schedules itself on the event thread to
     * append it. Several writes made before a run merge into one append, and later queued runs
     * find the buffer empty and return.
     */
    private class ConsoleWriter
        extends Writer
        implements Runnable
    {
        private JTextArea textArea = null;
        private StringBuilder sb = new StringBuilder();
        ConsoleWriter(JTextArea area) {
            this.textArea = area;
        }
        public void write(char[] cbuf, int off, int len) throws IOException {
            // After close the area is detached and further writes are dropped.
            if(null==this.textArea) {
                // FIXME - writer has been closed, throw an io error
                return;
            }
            synchronized(sb) {
                sb.append(cbuf, off, len);
            }
            // update the UI if needed
            SwingUtilities.invokeLater(this);
        }
        public void flush() throws IOException {
            SwingUtilities.invokeLater(this);
        }
        /**
         * Detaches the console and clears the running state so the buttons become usable again.
         */
        public void close() throws IOException {
            this.textArea = null;
            isRunning = false;
            updateButtons();
        }
        /**
         * Runs on the event thread; appending and clearing happen under the same lock as write, so
         * no text is lost between the two.
         */
        public void run() {
            synchronized(sb) {
                if(sb.length()<=0) {
                    return;
                }
                JTextArea jt = this.textArea;
                if(null != jt) {
                    jt.append(sb.toString());
                }
                sb.setLength(0);
            }
        }
    }

}
