/*
 * Builds a modal question dialog that asks where the documents root should go: the default under
 * the home directory, or a folder picked with a chooser button. The constructor builds the radio
 * pair, the button and the dialog once through createGUI. show() blocks until OK is pressed, and
 * getWorkingDirectory is read afterwards. The chooser button is shown only while the custom radio
 * is selected. selectDirectory uses the native AWT folder dialog on macOS and a JFileChooser on
 * other platforms.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.util.Platform;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Modal prompt for the documents root. The result is always a "Pelnovia" folder, inside the home
 * directory by default or inside the chosen folder.
 */
public class DocumentsRootSelectionDialog
{
  private final Frame parent;
  /**
   * Starts as the home default, so picking the custom radio without ever choosing a folder still
   * yields the home path.
   */
  private File workingDir = null;
  private JRadioButton customSelection;
  private JRadioButton homeSelection;
  private JButton selectionButton;
  private JDialog dialog;
  private final Resources resources;

  public DocumentsRootSelectionDialog(Frame parent, Resources resources)
  {
    this.parent = parent;
    this.resources = resources;
    this.workingDir = new File(System.getProperty("user.home") + File.separator + "Pelnovia");
    createGUI();
  }

  public File getWorkingDirectory()
  {
    if (this.homeSelection.isSelected()) {
      return new File(System.getProperty("user.home") + File.separator + "Pelnovia");
    }
    return this.workingDir;
  }

  private void selectDirectory() {
    File chosenFile = null;
    // On macOS the system property makes the AWT FileDialog pick folders. It is reset in finally,
    // even if the dialog throws.
    if (Platform.isOSX()) {
      System.setProperty("apple.awt.fileDialogForDirectories", "true");
      try {
        // Mode 0 is FileDialog.LOAD.
        FileDialog fd = new MDFileDialog(this.parent, this.resources.strings().fc_location, 0);
        fd.setVisible(true);
        // A null directory means the dialog was cancelled, and the previous choice is kept.
        if (fd.getDirectory() == null) {
          return;
        }
        chosenFile = new File(fd.getDirectory(), fd.getFile());
      } finally {
        System.setProperty("apple.awt.fileDialogForDirectories", "false");
      }
    } else {
      JFileChooser fc = new JFileChooser();
      // The isFile check below still guards against a plain file being
      // returned.
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      fc.setDialogTitle(this.resources.strings().fc_location);
      int returnVal = fc.showOpenDialog(this.parent);
      // 0 is JFileChooser.APPROVE_OPTION; any other result, such as cancel, keeps the previous
      // choice.
      if (returnVal == 0) {
        chosenFile = fc.getSelectedFile();
        if (chosenFile == null) {
          return;
        }
        if (chosenFile.isFile())
          chosenFile = chosenFile.getParentFile();
      }
      else {
        return;
      }
    }
    // Only the label of the custom radio button shows the path. The home radio keeps its own text,
    // and getWorkingDirectory returns the last folder chosen while the custom radio is selected.
    this.workingDir = new File(chosenFile, "Pelnovia");
    this.customSelection.setText(this.workingDir.getAbsolutePath());
  }

  private void createGUI() {
    String home = this.workingDir.getAbsolutePath();
    this.selectionButton = new JButton(this.resources.strings().fc_location);

    // The home radio is preselected and labelled with the full default path.
    this.homeSelection = new JRadioButton(home, true);
    this.customSelection = new JRadioButton("Custom Location...");

    ButtonGroup group = new ButtonGroup();
    group.add(this.homeSelection);
    group.add(this.customSelection);

    this.selectionButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        DocumentsRootSelectionDialog.this.selectDirectory();
      }
    });
    // Each listener reacts to both selection and deselection. ButtonGroup deselects the old button
    // before selecting the new one, so the last event comes from the newly chosen radio. That
    // leaves the button visible only for the custom choice.
    this.homeSelection.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        DocumentsRootSelectionDialog.this.selectionButton.setVisible(false);
      }
    });
    this.customSelection.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        DocumentsRootSelectionDialog.this.selectionButton.setVisible(true);
      }
    });
    JPanel mainPanel = new JPanel();

    BoxLayout layout = new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS);
    mainPanel.setLayout(layout);
    mainPanel.add(this.homeSelection);
    mainPanel.add(this.customSelection);
    mainPanel.add(this.selectionButton);

    String message = this.resources.strings().choose_documents_dir;

    Object[] options = { message, mainPanel };
    // Loaded from the classpath next to the GUI classes.
    URL iconURL = getClass().getResource("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png");
    Icon icon = new ImageIcon(iconURL);
    // DEFAULT_OPTION makes the pane show a single OK button.
    final JOptionPane optionPane = new JOptionPane(options, JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, icon);

    this.dialog = new JDialog();
    this.dialog.setModal(true);

    this.dialog.setContentPane(optionPane);
    // The window close box does nothing, so OK is the only way out.
    this.dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

    // Only a change of the pane's "value" property (the OK press) closes the dialog. The isVisible
    // check keeps it from reacting before show() or after closing.
    optionPane.addPropertyChangeListener(new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();
        System.out.println("ok pressed: " + prop);

        if ((DocumentsRootSelectionDialog.this.dialog.isVisible()) && (e.getSource() == optionPane) && 
          (prop.equals("value")))
          DocumentsRootSelectionDialog.this.dialog.setVisible(false);
      }
    });
  }

  /**
   * pack runs while the button is still visible, so the dialog is sized with room for it. The
   * button is hidden afterwards because home starts selected. A null location centres the dialog
   * on screen, and setVisible blocks until OK because the dialog is modal.
   */
  public void show()
  {
    this.dialog.pack();
    this.selectionButton.setVisible(false);
    this.dialog.setLocationRelativeTo(null);
    this.dialog.setVisible(true);
  }
}
