/*
 * Shows a modal dialog that asks for the name under which a report or graph is memorized. It loads
 * the names of the current book's memorized graphs or reports, depending on isGraph, into a sorted
 * set. A document listener on the text field enables the Update button whenever the trimmed text
 * equals one of those names. A drop-down button fills the field from a popup of existing names.
 * buttonPressed records the answer code, may ask before overwriting, and hides the dialog;
 * getNewMemorizedName then reads the result.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A dialog box that prompts the user for a memorization
 * name.
 */
public class MemorizeDialog extends SecondaryDialog implements OKButtonListener {
  /**
   * Answer code sent by the Update button. buttonPressed asks its overwrite question only for code
   * 0, so Update skips that question, and getNewMemorizedName still returns the name because the
   * code is not 2.
   */
  private static final int UPDATE_OK = 4;

  private final JButton _updateButton;
  private final JTextField _nameField;
  /**
   * A TreeSet drops duplicate names and keeps them in string order, so the popup lists each name
   * once, sorted.
   */
  private final Set<String> _existingNames = new TreeSet<>();

  // 2 = cancelled
  private int _answerCode = 2;

  public MemorizeDialog(PelnoviaGUI mdGUI, Component parent, String titleKey, String promptKey, String initialText, boolean isGraph) {
    super(mdGUI, AwtUtil.getFrame(parent), mdGUI.getStr(titleKey), true);
    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
    JLabel icon = new JLabel(UIManager.getIcon("OptionPane.questionIcon"));
    icon.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
    int y = 0;
    p.add(icon, GridC.getc(0, y).rowspan(2).north());
    p.add(new JLabel(UiUtil.getLabelText(mdGUI, promptKey)), GridC.getc(1, y++).colspan(2).fillx());
    // The name field must exist before the picker is built, because the picker's size comes from
    // the field's minimum height.
    _nameField = createNameField(initialText);
    p.add(_nameField, GridC.getc(1, y).field());
    p.add(createExistingNamePicker(mdGUI), GridC.getc(2, y));

    OKButtonPanel buttonPanel = new OKButtonPanel(mdGUI, this, 3);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 8, 10));
    _updateButton = createUpdateButton(mdGUI, isGraph);
    buttonPanel.setExtraButtons(new JButton[] {_updateButton});

    this.setLayout(new BorderLayout());
    this.add(buttonPanel, BorderLayout.SOUTH);
    this.add(p, BorderLayout.CENTER);
    // Graph and report dialogs share the same remembered size and location keys; 400x150 is the
    // default size.
    setRememberSizeLocationKeys("gui.mem_graph_rep_size", "gui.mem_graph_rep_location", new Dimension(400, 150));
    // Names are loaded last. The Update button's enabled state is computed once they are loaded and
    // again whenever the field's text changes.
    loadExistingNames(isGraph);
    checkNameAgainstExisting();
  }

  private JTextField createNameField(String initialText) {
    JTextField nameField = new JTextField(initialText);
    nameField.getDocument().addDocumentListener(new NameChangeListener());
    return nameField;
  }

  private JButton createExistingNamePicker(PelnoviaGUI mdGUI) {
    final JButton pickExisting = new JButton(mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png"));
    pickExisting.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        showPickList(pickExisting);
      }
    });
    // The picker is square and 3 pixels shorter than the field's minimum height, so a 24-pixel
    // field gives a 21x21 button.
    int minSize = _nameField.getMinimumSize().height - 3;
    pickExisting.setPreferredSize(new Dimension(minSize, minSize));
    return pickExisting;
  }

  private JButton createUpdateButton(PelnoviaGUI mdGUI, boolean isGraph) {
    JButton updateButton = new JButton(mdGUI.getStr("update"));
    updateButton.setToolTipText(mdGUI.getStr(isGraph ? "update_graph_tip" : "update_report_tip"));
    updateButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        buttonPressed(UPDATE_OK);
      }
    });
    return updateButton;
  }

  /**
   * Builds a fresh popup on every click, with one item per loaded name. Picking an item sets the
   * field text, and the document listener then re-enables Update for that name.
   */
  private void showPickList(final JComponent parent) {
    JPopupMenu menu = new JPopupMenu();
    for (final String existingName : _existingNames) {
      JMenuItem item = new JMenuItem(existingName);
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          _nameField.setText(existingName);
        }
      });
      menu.add(item);
    }
    // Right-aligns the popup under the button: a 21-pixel button and a 120-pixel menu give x = 21
    // - 120 = -99, so the menu ends at the button's right edge.
    int width = menu.getPreferredSize().width;
    menu.show(parent, parent.getWidth() - width, parent.getHeight());
  }

  /**
   * Returns null only for the cancelled code 2. Otherwise it returns the trimmed field text, which
   * may be empty.
   */
  public String getNewMemorizedName() {
    if (_answerCode == 2) {
      return null;
    }
    return _nameField.getText().trim();
  }

  /**
   * The code is stored first so a declined overwrite can replace it with 2. The overwrite question
   * is asked only for code 0 when the name already exists. The dialog is hidden in every case.
   */
  public void buttonPressed(int answerCode) {
    _answerCode = answerCode;
    if (answerCode == 0) {
      if (checkNameAgainstExisting()) {
        if (!mdGUI.askQuestion(this, mdGUI.getStr("question"), mdGUI.getStr("item_exists_q"))) {
          _answerCode = 2;
        }
      }
    }
    this.setVisible(false);
  }

  private void loadExistingNames(boolean isGraph) {
    AccountBook book = mdGUI.getCurrentBook();
    if (isGraph) {
      for (ReportSpec info : book.getMemorizedItems().getMemorizedGraphs()) {
        _existingNames.add(info.getName());
      }
    } else {
      for (ReportSpec info : book.getMemorizedItems().getMemorizedReports()) {
        _existingNames.add(info.getName());
      }
    }
  }

  /**
   * Compares trimmed text, so " Sales " matches a stored "Sales". The result both drives the
   * Update button and tells buttonPressed that the name is taken.
   */
  private boolean checkNameAgainstExisting() {
    String newName = _nameField.getText().trim();
    boolean exists = _existingNames.contains(newName);
    _updateButton.setEnabled(exists);
    return exists;
  }

  /**
   * All three document events run the same check, so the Update button follows every edit,
   * including setText calls from the pick list.
   */
  private class NameChangeListener implements DocumentListener {

    public void insertUpdate(DocumentEvent e) {
      checkNameAgainstExisting();
    }

    public void removeUpdate(DocumentEvent e) {
      checkNameAgainstExisting();
    }

    public void changedUpdate(DocumentEvent e) {
      checkNameAgainstExisting();
    }
  }
}
