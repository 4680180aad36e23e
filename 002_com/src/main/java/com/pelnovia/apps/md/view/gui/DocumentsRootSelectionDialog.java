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

public class DocumentsRootSelectionDialog {

  private final Frame parent;
  private File workingDir = null;
  private JRadioButton customSelection, homeSelection;
  private JButton selectionButton;
  private JDialog dialog;
  private final Resources resources;

  public DocumentsRootSelectionDialog(Frame parent, Resources resources) {
    this.parent = parent;
    this.resources = resources;
    // Defaults to a Pelnovia folder under the user's home directory; nothing is created on disk
    // here.
    workingDir = new File(System.getProperty("user.home")+File.separator+"Pelnovia");
    createGUI();
  }

  public File getWorkingDirectory() {
    if (homeSelection.isSelected()) {
      return new File(System.getProperty("user.home")+File.separator+"Pelnovia");
    }
    return workingDir;
  }

  private void selectDirectory() {
    File chosenFile = null;
    // On macOS the native FileDialog picks folders only while this property is true; the finally
    // resets it even if the dialog throws.
    if (Platform.isOSX()) {
      System.setProperty("apple.awt.fileDialogForDirectories", "true");
      try {
        FileDialog fd = new FileDialog(parent, resources.getString("fc_location"), FileDialog.LOAD);
        fd.setVisible(true);
        // A null directory means the native dialog was cancelled.
        if(fd.getDirectory() == null) return;
        chosenFile = new File(fd.getDirectory(), fd.getFile());
      } finally {
        System.setProperty("apple.awt.fileDialogForDirectories", "false");
      }
    }
    else {
      JFileChooser fc = new JFileChooser();
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      fc.setDialogTitle(resources.getString("fc_location"));
      int returnVal = fc.showOpenDialog(parent);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        chosenFile = fc.getSelectedFile();
        if(chosenFile == null) return;
        // Guards against the chooser handing back a file; its containing folder is used instead.
        if(chosenFile.isFile()) {
          chosenFile = chosenFile.getParentFile();
        }
      }
    }

    // nothing was chosen (e.g. the chooser was cancelled)
    if(chosenFile == null) return;

    // A Pelnovia subfolder is always appended, so choosing /x yields /x/Pelnovia.
    workingDir = new File(chosenFile, "Pelnovia");
    customSelection.setText(workingDir.getAbsolutePath());
  }

  private void createGUI() {

    String home = workingDir.getAbsolutePath();

    selectionButton = new JButton(resources.getString("fc_location"));
    // Home is selected by default, and the chooser button is only shown while the custom option is
    // picked.
    homeSelection = new JRadioButton(home, true);
    customSelection = new JRadioButton("Custom Location...");

    ButtonGroup group = new ButtonGroup();
    group.add(homeSelection);
    group.add(customSelection);

    selectionButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        selectDirectory();
      }
    });

    homeSelection.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        selectionButton.setVisible(false);
      }
    });

    customSelection.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        selectionButton.setVisible(true);
      }
    });

    final JPanel mainPanel = new JPanel();
    final BoxLayout layout = new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS);
    mainPanel.setLayout(layout);
    mainPanel.add(homeSelection);
    mainPanel.add(customSelection);
    mainPanel.add(selectionButton);
    final String message = resources.getString("choose_documents_dir");
    final Object[] options = {message, mainPanel};
    final URL iconURL = this.getClass().getResource("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png");
    final Icon icon = new ImageIcon(iconURL);
    final JOptionPane optionPane = new JOptionPane(options, JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, icon);
    dialog = new JDialog();
    dialog.setModal(true);
    dialog.setContentPane(optionPane);
    // The window close box does nothing; the dialog ends only when an option pane button sets its
    // value.
    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    optionPane.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();
        System.out.println("ok pressed: "+prop);
        // Only a VALUE_PROPERTY change from this pane while the dialog is showing closes it; other
        // property changes are ignored.
        if (dialog.isVisible() && e.getSource() == optionPane && prop.equals(JOptionPane.VALUE_PROPERTY)) {
          dialog.setVisible(false);
        }
      }
    });
  }

  public void show() {
    dialog.pack();
    // Hidden after pack so the dialog is sized with room for the button, which appears later when
    // custom is chosen.
    selectionButton.setVisible(false);
    dialog.setLocationRelativeTo(null);
    // Modal, so this blocks until the dialog is dismissed; read getWorkingDirectory afterwards.
    dialog.setVisible(true);
  }
}
