/*
 * Lets the user type or pick the path of a .OFC statement file and, on OK, feeds that file to an
 * OFCConnection for processing. The choose button goes through actionPerformed to
 * chooseFileButtonPressed, which fills the path field. OK and Cancel arrive through buttonPressed,
 * which calls doImport or goAwayNow. The picker's starting folder comes from the shared
 * "gen.data_dir" preference, and each successful pick writes the chosen folder back to it.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.olb.ofc.OFCConnection;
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
 * Window for importing OFC statements.  To use this class, create
 * an instance of the class, then optionally call setFile(), followed by
 * setVisible(true).
 */
public class ImportOFCWindow 
	extends SecondaryDialog
	implements ActionListener, OKButtonListener
{
	/**
	 * Single source of the import path: setFile or the picker writes it, and doImport reads and
	 * trims it.
	 */
	private JTextField fileNameField;
	private JButton chooseFileButton;

    /**
     * Notified after every import attempt, so views of the root account refresh even after a
     * failure.
     */
    private AccountBook book;
  
	public ImportOFCWindow(JFrame parentFrame, Account rootAccount,
							 PelnoviaGUI mdGUI) {
		super(mdGUI, parentFrame, mdGUI.getStr("import_ofc_header"));
        // Only the book is kept; the root account itself is not stored.
        this.book = rootAccount.getBook();
		
		chooseFileButton = new JButton(mdGUI.getStr("choose_file"));
		fileNameField = new JTextField(25);

        // layout
		GridBagLayout gridbag = new GridBagLayout();
		JPanel p = new JPanel(gridbag);
		p.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(p);

		int currentRow = 0;
		// The header spans all three grid columns, so the label, field and button row sits beneath
		// it.
		p.add(new JLabel(mdGUI.getStr("import_ofc_header")+": ", SwingConstants.CENTER),
			  GridC.getc().xy(0, currentRow++).wx(1)
				  .colspan(3).fillx().insets(20, 10, 20, 10));
				  
		p.add(new JLabel(mdGUI.getStr("from_file")+": ", SwingConstants.RIGHT),
			  GridC.getc().xy(0, currentRow));
		p.add(fileNameField, GridC.getc().xy(1, currentRow).wx(1).fillx());
		p.add(chooseFileButton, GridC.getc().xy(2, currentRow++));

		// The panel reports OK and Cancel back to this dialog through buttonPressed.
		p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL),
			  GridC.getc().xy(0, currentRow++).wx(1).colspan(3).fillx()
				  .insets(20, 0, 0, 0));

		chooseFileButton.addActionListener(this);

		// Any failure in pack is ignored, and the size then comes from the preferred size plus 20
		// pixels in each direction, e.g. 400x150 becomes 420x170.
		try {
			pack();
		} catch (Exception e) {
		}
		Dimension prefSz = this.getPreferredSize();
		AwtUtil.setupWindow(this, prefSz.width+20, prefSz.height+20,
							parentFrame);
	}
	
	/** 
	* Opens the file chooser, where the user can pick a file to import.
	*/ 
	protected void chooseFileButtonPressed() {
		FileDialog fwin = new MDFileDialog(AwtUtil.getFrame(this),
										   mdGUI.getStr("choose_file"),
		                                   FileDialog.LOAD);
		// The match ignores case and surrounding spaces, so "Stmt.ofc " is listed but "stmt.ofx"
		// is not.
		fwin.setFilenameFilter(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					if (name==null) return false;
					return (name.toUpperCase().trim().endsWith(".OFC"));
				}
		});
		// set the current directory
		String defaultDir=prefs.getSetting("gen.data_dir", null);
		if (defaultDir!=null) fwin.setDirectory(defaultDir);

		// now show the window
		fwin.setVisible(true);
		String fileName = fwin.getFile();
		String dirName = fwin.getDirectory();
		// With no file chosen, both the path field and the stored directory stay as they were.
		if(fileName == null || dirName == null) 
			return;
		// Storing the folder makes the next picker open there.
		prefs.setSetting("gen.data_dir", dirName);
		fileNameField.setText(dirName + fileName);
	}
	
	/** Sets the path of the file to import.
	 */
	public void setFile(String newFile) {
		fileNameField.setText(newFile);
	}
	
	public void goneAway() {
		super.goneAway();
	}
	
	/**
	 * Returns true only when processing finishes without an exception; buttonPressed ignores the
	 * result, and on failure the dialog stays open for another try.
	 */
	private boolean doImport() {
        try {
            File f = new File(fileNameField.getText().trim());
            // Checked up front so a missing or unreadable path gets its own message instead of a
            // generic read error.
            if(!f.exists() || !f.canRead()) {
                mdGUI.showErrorMessage(mdGUI.getStr("unable_to_read_file")
                    +": "+fileNameField.getText());
                return false;
            }
            
            OFCConnection ofcConnection = new OFCConnection(mdGUI.getOnlineManager().getUIProxy(null));
            ofcConnection.processDownloadedOFC(new FileInputStream(f));
		} catch(Exception e) {
			mdGUI.showErrorMessage(mdGUI.getStr("file_read_error")+": "+e);

            if(Main.DEBUG){
    			System.err.println("OFC Import error: "+e);
    			e.printStackTrace(System.err);
            }
            return false;
        }
        finally {
            // Runs on all exits, including the early return for an unreadable path.
            book.notifyAccountModified(book.getRootAccount());
        }

		// Reached only on success, so the dialog hides only after the statement has been
		// processed.
		this.setVisible(false);
		return true;
	}



	// OKButtonListener
	public void buttonPressed(int answerCode) {
		// Answer codes other than ANSWER_OK and ANSWER_CANCEL are ignored.
		switch(answerCode) {
			case OKButtonPanel.ANSWER_OK: // OK
				doImport();
				break;
			case OKButtonPanel.ANSWER_CANCEL: // cancel
				goAwayNow(); 
				break;
		}
	}

	// ActionListener
  	public void actionPerformed(ActionEvent evt) {
		// Only the choose button registers this listener; other sources are ignored.
		if(evt.getSource() == chooseFileButton)
			chooseFileButtonPressed();
	}
}
