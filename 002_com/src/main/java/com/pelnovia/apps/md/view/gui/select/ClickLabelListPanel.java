package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This is a simple panel that displays a list of labels or buttons
 * with a given click action across the panel
 */
public class ClickLabelListPanel extends JPanel {
  private final List<LabelListItem> _labels = new ArrayList<LabelListItem>();

  /**
   * Constructs a panel that can hold an arbitrary list of labels or buttons.  Items in
   * this panel will display in the order they are added
   */
  public ClickLabelListPanel() {
    setBorder(BorderFactory.createEmptyBorder(0,0,0,10));
  }

  /**
   * Adds an action as a button to the panel and returns a reference to the
   * button in the UI for this action
   *
   * @param action Action to add to the panel
   * @return Component in panel
   */
   public JComponent addLabel(MDAction action) {
    LabelListItem listItem = new LabelListItem(action);
    _labels.add(listItem);
    // The returned component already exists before layoutUI, so callers can use it, for example to
    // anchor a popup menu.
    return listItem.control;
  }

  /**
   * Adds a plain string as a label to the panel and returns a reference to the
   * label in the UI for this action
   *
   * @param labelString Label to add
   * @return Component in panel
   */
   public JComponent addLabel(String labelString) {
    LabelListItem listItem = new LabelListItem(labelString);
    _labels.add(listItem);
    return listItem.control;
  }


  /**
   * Must be called after all the labels are added to actually create and display
   * the item in the panel
   */
  public void layoutUI() {
    // Clearing first lets layoutUI run again without adding duplicate components.
    removeAll();

    // With no labels the panel is left empty and its layout is not replaced.
    if (_labels.isEmpty())
      return;

    setLayout(new GridBagLayout());

    Dimension firstItemSz = null;

    int index = 0;

    for (LabelListItem item : _labels) {
      // remember the size of the first item...
      if (firstItemSz==null) {
        firstItemSz = item.control.getPreferredSize();
        // Only the first item's height is used below; the widened width is never applied.
        firstItemSz.width = (int)(firstItemSz.width*1.2);
      }

      // we tie the items to the first item to make all heights equal...
      item.control.setPreferredSize(new Dimension(item.control.getPreferredSize().width, firstItemSz.height));

      // Items go in one row in the order they were added, each sharing horizontal space.
      add(item.control, GridC.getc(index++, 0).wxy(1,0).west().insets(3,2,2,3));
    }

    validate();
  }


  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);

    for (LabelListItem label : _labels) {
      // Only the top-level controls are enabled or disabled here, not their children.
      label.control.setEnabled(enabled);
    }
  }


  /**
   * Holds the component shown for one item in the panel.
   */
  private class LabelListItem {
    private final JComponent control;

    LabelListItem(String labelString) {
      control = new JLabel(labelString);
    }

    LabelListItem(MDAction buttonAction) {
      control = new JButton(buttonAction);
      buttonAction.getPelnoviaGUI().applyFilterBarProperties( (JButton)control );
    }
  }
}
