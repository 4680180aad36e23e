/*
 * Presents a small dialog where the user enters or browses to an .OFX or .QFX file and, on OK,
 * streams it into an OFXConnection for processing. The browse button reaches
 * chooseFileButtonPressed through actionPerformed and fills the path field. buttonPressed sends OK
 * to doImport and Cancel to goAwayNow. The picker starts in the folder saved under the
 * "gen.data_dir" preference, and a completed pick overwrites that setting. The book passed in is
 * notified after each attempt, whatever its outcome.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.olb.ofx.OFXConnection;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Window for importing OFX/QFX statements.  To use this class, create
 * an instance of the class, then optionally call setFile(), followed by
 * setVisible(true).
 */
public class ImportOFXWindow
        extends SecondaryDialog
        implements ActionListener, OKButtonListener {

    /**
     * Holds the path that doImport trims and opens; setFile and the picker both overwrite it.
     */
    private JTextField fileNameField;
    private JButton chooseFileButton;
    /**
     * Used only in doImport's finally block to announce a change to the root account.
     */
    private AccountBook book;


    public ImportOFXWindow(JFrame parentFrame, AccountBook book,
                           PelnoviaGUI mdGUI) {
        super(mdGUI, parentFrame, mdGUI.getStr("import_ofx_header"));
        this.book = book;

        chooseFileButton = new JButton(mdGUI.getStr("choose_file"));
        fileNameField = new JTextField(25);

        // layout
        GridBagLayout gridbag = new GridBagLayout();
        JPanel p = new JPanel(gridbag);
        p.setBorder(new EmptyBorder(10, 10, 10, 10));
        getContentPane().add(p);

        int currentRow = 0;
        // Unlike the field label below it, this header gets no trailing colon.
        p.add(new JLabel(mdGUI.getStr("import_ofx_header"), SwingConstants.CENTER),
                GridC.getc().xy(0, currentRow++).wx(1)
                        .colspan(3).fillx().insets(20, 10, 20, 10));

        p.add(new JLabel(mdGUI.getStr("from_ofx_file") + ": ", SwingConstants.RIGHT),
                GridC.getc().xy(0, currentRow));
        p.add(fileNameField, GridC.getc().xy(1, currentRow).wx(1).fillx());
        p.add(chooseFileButton, GridC.getc().xy(2, currentRow++));

        // Placing the OK/Cancel panel on its own full-width row keeps it under the path row.
        p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL),
                GridC.getc().xy(0, currentRow++).wx(1).colspan(3).fillx()
                        .insets(20, 0, 0, 0));

        chooseFileButton.addActionListener(this);

        // If pack throws, the error is ignored and sizing continues from the preferred size,
        // padded by 20 pixels in width and height, e.g. 380x140 becomes 400x160.
        try {
            pack();
        } catch (Exception e) {
        }
        Dimension prefSz = this.getPreferredSize();
        AwtUtil.setupWindow(this, prefSz.width + 20, prefSz.height + 20,
                parentFrame);
    }

    /**
     * Opens the file chooser, where the user can pick a file to import.
     */
    protected void chooseFileButtonPressed() {
        FileDialog fwin = new MDFileDialog(AwtUtil.getFrame(this),
                mdGUI.getStr("choose_ofx_file_title"),
                FileDialog.LOAD);
        // Upper-casing and trimming first lets "bank.qfx" and "Bank.OFX " both pass, while
        // "bank.ofc" is hidden.
        fwin.setFilenameFilter(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name == null) return false;
                name = name.toUpperCase().trim();
                return name.endsWith(".OFX") || name.endsWith(".QFX");
            }
        });
        // set the current directory
        String defaultDir = prefs.getSetting("gen.data_dir", null);
        // Without a saved folder the picker opens wherever its default is.
        if (defaultDir != null) fwin.setDirectory(defaultDir);

        // now show the window
        fwin.setVisible(true);
        String fileName = fwin.getFile();
        String dirName = fwin.getDirectory();
        // Nothing changes when no file was chosen: the field keeps its text and the preference
        // keeps its value.
        if (fileName == null || dirName == null)
            return;
        // The same key is read by every picker using it, so the next one opens in this folder.
        prefs.setSetting("gen.data_dir", dirName);
        fileNameField.setText(dirName + fileName);
    }

    /**
     * Sets the path of the file to import.
     */
    public void setFile(String newFile) {
        fileNameField.setText(newFile);
    }

    public void goneAway() {
        super.goneAway();
    }

    /**
     * On success it hides the dialog and returns true. Any failure shows a message and returns
     * false, leaving the dialog open. The caller discards the result.
     */
    private boolean doImport() {
        try {
            File f = new File(fileNameField.getText().trim());
            // A missing or unreadable path is reported with the typed text rather than reaching
            // the parser.
            if (!f.exists() || !f.canRead()) {
                mdGUI.showErrorMessage(mdGUI.getStr("unable_to_read_file")
                        + ": " + fileNameField.getText());
                return false;
            }

            // The first constructor argument is passed as null, and the UI proxy comes from the
            // online manager.
            OFXConnection ofxConnection = new OFXConnection(null, mdGUI.getOnlineManager().getUIProxy(null));
            ofxConnection.processDownloadedOFX(new FileInputStream(f));
        } catch (Exception e) {
            mdGUI.showErrorMessage(mdGUI.getStr("file_read_error") + ": " + e);

            if (Main.DEBUG) {
                System.err.println("OFX Import error: " + e);
                e.printStackTrace(System.err);
            }
            return false;
        } finally {
            // Runs after success, after the unreadable-path return and after any exception alike.
            book.notifyAccountModified(book.getRootAccount());
        }

        // Reached only when processing threw nothing.
        this.setVisible(false);
        return true;
    }

    public void buttonPressed(int answerCode) {
        // Codes other than ANSWER_OK and ANSWER_CANCEL are ignored.
        switch (answerCode) {
            case OKButtonPanel.ANSWER_OK: // OK
                doImport();
                break;
            case OKButtonPanel.ANSWER_CANCEL: // cancel
                goAwayNow();
                break;
        }
    }

    public void actionPerformed(ActionEvent evt) {
        // Events from other sources are ignored because only the browse button has this listener.
        if (evt.getSource() == chooseFileButton)
            chooseFileButtonPressed();
    }
}
