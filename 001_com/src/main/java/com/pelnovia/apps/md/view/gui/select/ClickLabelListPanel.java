/*
 * Keeps an ordered list of plain labels and action buttons and places them in a single
 * left-aligned row only when layoutUI runs. The addLabel methods return the created component, so
 * callers can keep it, for example as a popup anchor. layoutUI clears the panel first, so it can
 * run again after a label's text changes, and setEnabled passes the flag on to every item.
 */
package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.Platform;

import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * <p>
 * Displays a row of click labels.  The row can be disabled, which will disable all the nested labels.
 * </p>
 */

public class ClickLabelListPanel extends JPanel {
  private final List<LabelListItem> _labels = new ArrayList<LabelListItem>();

  public ClickLabelListPanel() {
    setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10)); // spacing on the right-hand side
  }

  /**
   * Adds the item to the list only; nothing appears until layoutUI is called.
   */
  public JComponent addLabel(MDAction action) {
    LabelListItem listItem = new LabelListItem(action);
    _labels.add(listItem);
    return listItem.control;
  }

  public JComponent addLabel(String labelString) {
    LabelListItem listItem = new LabelListItem(labelString);
    _labels.add(listItem);
    return listItem.control;
  }

  /**
   * removeAll runs first, so repeated calls do not add duplicates; an empty list leaves the panel
   * empty.
   */
  public void layoutUI() {
    this.removeAll();
    if (_labels.isEmpty()) {
      return;
    }
    setLayout(new GridBagLayout());
    int x = 0;
    for (LabelListItem item : _labels) {
      // Each item takes the next grid column, with 8 pixels of space after it and 2 pixels above
      // and below.
      add(item.control, GridC.getc(x++, 0).west().insets(2, 0, 2, 8));
    }
    validate();
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    for (LabelListItem label : _labels) {
      label.control.setEnabled(enabled);
    }
  }

  private class LabelListItem {
    private final JComponent control;

    LabelListItem(final String labelString) {
      control = new JLabel(labelString);
    }

    /**
     * On macOS this is a plain JButton with the inline button-type client property; on other
     * platforms it is the application's toolbar-style button, and both run the given action.
     */
    LabelListItem(final MDAction buttonAction) {
      JButton button;
      if (Platform.isMac()) {
        button = new JButton(buttonAction);
        button.putClientProperty("JButton.buttonType", "inline");
      } else {
        button = PelnoviaLAF.makeToolbarButton(buttonAction);
      }
      control = button;
    }
  }

}
