/*
 * Shows a startup frame with four ways to begin: create a new file, open one, create one from an
 * import, or import a Quicken data package. The constructor paints a gradient panel and, on the
 * Mac only, scans the user's Documents folder for packages to fill a combo box. It then wires each
 * button's action to a PelnoviaGUI method and lays the buttons and their explanation texts out in
 * GridBag rows. Closing the window by hand exits the application unless closingNormally is set,
 * and the window hides itself once a MainFrame is added. preferencesUpdated supplies the
 * explanation texts and runs at the end of construction.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.AppSource;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.qemconvert.Qem2MdConvert;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * This is the startup window that shows different options to the user when
 * Pelnovia first starts up.
 */
public class StartupWindow extends JFrame
{

	private PelnoviaGUI mdGUI;

	private Color color1 = new Color(0x80a877);

	private Color color2 = new Color(0x80a877).brighter();

	private boolean closingNormally = false;

	private MDAction newFileAction; // "create new file"

	private MDAction openFileAction; // "open existing file"

	private MDAction importFileAction; // "create new file from import"

	private MDAction importQEMAction; // "Import Quicken data"

	private JTextPanel newFileExplanation;

	private JTextPanel openFileExplanation;

	private JTextPanel newFileFromImportExplanation;

	private JTextPanel newFileFromQEMExplanation;

	private JComboBox qemFileChoice;

	/**
	 * The anonymous listeners below use this field, because inside them "this" refers to the
	 * listener object, not the frame.
	 */
	private StartupWindow thisWindow; // so we can get AwtUtil.getFrame(this) in
	// a consistent
	// way

	public StartupWindow(PelnoviaGUI gui)
	{
		super(gui.getStr("getting_started_win_title"));
		this.mdGUI = gui;
		thisWindow = this;

		AppSource source = mdGUI.getMain().getSourceInformation();

		JPanel p = new JPanel(new GridBagLayout())
		{
			@Override
			public void paintComponent(Graphics g)
			{
				Graphics2D g2 = (Graphics2D) g;

				// color1 and color2 are read at paint time, so the start-page colours assigned
				// later in the constructor are the ones drawn. The gradient runs from the top-left
				// to the bottom-right corner.
				GradientPaint titleGradient = new GradientPaint(0, 0, color1,
						getWidth(), getHeight(), color2);
				g2.setPaint(titleGradient);
				g2.fillRect(0, 0, getWidth(), getHeight());
				// The gradient stays visible because the panel is made non-opaque further down, so
				// the superclass does not fill its background over it.
				super.paintComponent(g);
			}
		};

		p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// build list of possible Quicken files in Documents folder
		ArrayList qemList = new ArrayList();
		if (PelnoviaGUI.isMac)
		{
			// for now, only display this array on the Mac
			try
			{
				// look for package directories within a "Documents" folder
				// if we find a Quicken export file, we'll give the user the
				// option of trying to import this.
				File docsFolder = new File(System.getProperty("user.home"),
						"Documents");
				// File.list returns null when Documents is missing or unreadable. The loop then
				// throws, the catch below logs it, and the manual-choice entry is still added.
				String[] qemFiles = docsFolder
						.list(new FilenameFilter()
						{
							public boolean accept(File file, String s)
							{
								// The name must end in ".quickendata" in any letter case and must
								// be a directory, so "Home.QuickenData" as a folder matches but a
								// plain file with that name does not.
								return s.toLowerCase().endsWith(
										".quickendata")
										&& new File(file, s).isDirectory();
							}
						});

				for (int i = 0; i < qemFiles.length; ++i)
				{
					qemList.add(new QEMImportFile(new File(docsFolder,
							qemFiles[i])));
				}
			}
			catch (Exception e)
			{
				System.err.println("Error trying to locate QEM files:" + e);
				e.printStackTrace(System.err);
			}
			// add option to choose a file manually
			qemList.add(new QEMImportFile(null));
		}

		// Off the Mac the list is empty, so the combo box has no items.
		qemFileChoice = new JComboBox(qemList.toArray());

		// set up actions
		newFileAction = MDAction.makeKeyedAction(mdGUI, "create_new_file",
				"create_new_file", new ActionListener()
				{
					public void actionPerformed(ActionEvent evt)
					{
						mdGUI.newFile(AwtUtil.getFrame(thisWindow));
					}
				});
		openFileAction = MDAction.makeKeyedAction(mdGUI, "open_file",
				"open_file", new ActionListener()
				{

					public void actionPerformed(ActionEvent evt)
					{
						mdGUI.openFile(AwtUtil.getFrame(thisWindow));
					}
				});
		importFileAction = MDAction.makeKeyedAction(mdGUI,
				"new_file_from_import", "new_file_from_import",
				new ActionListener()
				{

					public void actionPerformed(ActionEvent evt)
					{
						mdGUI.newFileFromImport(AwtUtil.getFrame(thisWindow));
					}
				});
		importQEMAction = MDAction.makeKeyedAction(mdGUI, "import_from_qem",
				"import_from_qem", new ActionListener()
				{

					public void actionPerformed(ActionEvent evt)
					{
						importFromQEM((QEMImportFile) qemFileChoice
								.getSelectedItem());
					}
				});
		// The count is zero only off the Mac, because the Mac branch always adds the manual-choice
		// entry.
		if (qemFileChoice.getItemCount() <= 0)
		{
			// no Quicken files found - disable the option
			importQEMAction.setEnabled(false);
		}

		newFileExplanation = new JTextPanel(" ");
		openFileExplanation = new JTextPanel(" ");
		newFileFromImportExplanation = new JTextPanel(" ");
		newFileFromQEMExplanation = new JTextPanel(" ");

		// This replaces the initial colours with the source's start-page colour and a brighter
		// variant of it.
		color1 = new Color(source.getStartPageColor());
		color2 = color1.brighter();

		// y is the GridBag row counter and advances after each row is placed. Column 1 holds
		// buttons, column 2 a gap, column 3 explanations, and columns 0 and 4 spacers.
		int y = 0;

		// This border replaces the 10-pixel one set earlier.
		p.setBorder(new EmptyBorder(0, 0, 20, 20));

		JLabel headerImg = new JLabel(mdGUI.getIcon(mdGUI.getMain()
				.getSourceInformation().getStartPageGraphicResource()));
		headerImg.setHorizontalAlignment(SwingConstants.LEFT);

		p.add(headerImg, GridC.getc(0, y++).colspan(5).fillx().northWest());

		p.add(Box.createVerticalStrut(24), GridC.getc(0, y++).filly());

		p.add(new JButton(newFileAction), GridC.getc(1, y).fillx().northEast()
				.insets(0, 36, 0, 0));
		// vertical position is incremented below
		p.add(Box.createHorizontalStrut(16), GridC.getc(2, y));
		p.add(newFileExplanation, GridC.getc(3, y++).fillboth());

		// add another blank line
		p.add(Box.createVerticalStrut(24), GridC.getc(2, y++));

		p.add(new JButton(openFileAction), GridC.getc(1, y).fillx().northEast()
				.insets(0, 36, 0, 0));
		p.add(openFileExplanation, GridC.getc(3, y++).fillboth());

		p.add(Box.createVerticalStrut(24), GridC.getc(0, y++));

		p.add(new JButton(importFileAction), GridC.getc(1, y).fillx()
				.northEast().insets(0, 36, 0, 0));
		p.add(newFileFromImportExplanation, GridC.getc(3, y++).fillboth());

		p.add(Box.createVerticalStrut(24), GridC.getc(0, y++));
		
		// The Quicken row and its file chooser are added only when the action is enabled. The
		// combo box sits under the explanation in column 3.
		if (importQEMAction.isEnabled())
		{
			p.add(new JButton(importQEMAction), GridC.getc(1, y).fillx()
					.northEast().insets(0, 36, 0, 0));
			p.add(newFileFromQEMExplanation, GridC.getc(3, y++).fillboth());
		
			p.add(Box.createVerticalStrut(10), GridC.getc(0, y++));
		
			p.add(qemFileChoice, GridC.getc(3, y++).west());

			p.add(Box.createVerticalStrut(24), GridC.getc(0, y++));
		}
		
		// This strut keeps the explanation column at least 300 pixels wide.
		p.add(Box.createHorizontalStrut(300), GridC.getc(3, y++));
		// This last strut takes all spare width and height through its weights of 1.0, which keeps
		// the content pinned to the top-left.
		p.add(Box.createVerticalStrut(24), GridC.getc(4, y++).wxy(1.0f, 1.0f));

		p.setOpaque(false);

		getContentPane().add(p);

		newFileExplanation.setOpaque(false);
		openFileExplanation.setOpaque(false);
		newFileFromImportExplanation.setOpaque(false);
		newFileFromQEMExplanation.setOpaque(false);

		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				// Only a user-initiated close reaches here with the flag false, and that ends the
				// application.
				if (!closingNormally)
				{
					thisWindow.mdGUI.exit();
				}
			}
		});
		mdGUI.addWindowListener(new MDWindowListener()
		{
			public void windowRemoved(SecondaryWindow win)
			{
			}

			public void windowAdded(SecondaryWindow win)
			{
				// The flag is raised only while this window hides itself for a new MainFrame.
				if (win instanceof MainFrame)
				{
					// relinquish control
					closingNormally = true;
					thisWindow.setVisible(false);
					closingNormally = false;
				}
			}
		});
		// This replaces the single-space explanation texts with the real resource strings.
		preferencesUpdated();
		AwtUtil.setupWindow(this, 4);

	}

	/**
	 * The manual-choice entry carries a null file and opens a FileDialog; cancelling it returns
	 * without importing. The package's parent folder is then saved as gen.data_dir before the
	 * conversion runs.
	 */
	private void importFromQEM(QEMImportFile selectedItem)
	{
		// first try and get a file to import
		UserPreferences prefs = mdGUI.getPreferences();
		File f = selectedItem.qemFile;
		if (f == null)
		{
			// Bring up file chooser to get import file
			String winTitle = mdGUI.getStr("choose_file") + " (QIF/OFC/OFX/QFX)";
			FileDialog fwin = new FileDialog(thisWindow,
					winTitle, FileDialog.LOAD);
			fwin.setFilenameFilter(new FilenameFilter()
			{
				public boolean accept(File dir, String name)
				{
					// Only names ending in ".quickendata" in any case are offered, and a null name
					// is rejected.
					return (name != null && name.toLowerCase().endsWith(".quickendata")); 
				}
			});
			// The start folder falls back from gen.import_dir to gen.data_dir to the user's home
			// directory.
			String defaultDir = prefs.getSetting("gen.import_dir",
					prefs.getSetting("gen.data_dir", System.getProperty(
							"user.home", null)));
			if (defaultDir != null)
			{
				fwin.setDirectory(defaultDir);
			}
			fwin.setVisible(true);
			String fileName = fwin.getFile();
			String dirName = fwin.getDirectory();
			// FileDialog returns null for the file and directory when the user cancels.
			if (fileName == null || dirName == null)
			{
				return;
			}
			f = new File(dirName, fileName);
		}

		// The file always has a parent here: either the chosen directory or the Documents folder
		// it was found in.
		prefs.setSetting("gen.data_dir", f.getParentFile().getAbsolutePath());

		RootAccount newFile = Qem2MdConvert
				.importQEMData(mdGUI, f);
		// select the newly imported file
		mdGUI.getMain().setCurrentAccount(newFile, false);
	}

	/**
	 * Refreshes the explanation texts from the current resources.
	 */
	public void preferencesUpdated()
	{
		
		newFileExplanation.setText(mdGUI.getStr("create_new_file_expl"));
		openFileExplanation.setText(mdGUI.getStr("open_file_expl"));
		newFileFromImportExplanation
				.setText(mdGUI.getStr("new_file_from_import_expl"));
		newFileFromQEMExplanation
				.setText(mdGUI.getStr("import_from_qem_expl"));
		
		// validate lays the frame out again, since new texts can change the explanation panels'
		// sizes.
		validate();
		
	}

	/**
	 * simple class to wrap a QEM file that may be imported, and label its
	 * toString with more cleanly displayable values
	 */
	private class QEMImportFile
	{
		/**
		 * Null marks the entry that asks the user to pick a file by hand.
		 */
		File qemFile;

		QEMImportFile(File f)
		{
			qemFile = f;
		}

		@Override
		public String toString()
		{
			// The combo box shows the package's folder name, or the localized "choose file" label
			// for the manual entry.
			return qemFile != null ? qemFile.getName() : mdGUI
					.getStr("choose_file");
		}
	}
}
