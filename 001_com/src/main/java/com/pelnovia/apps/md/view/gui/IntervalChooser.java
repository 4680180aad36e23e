package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import java.awt.Component;

/**
 * A choice of the period that a graph or report groups (or subtotals) by. Labels come from the
 * intervals' group keys ("graph_groupby_*") when forGrouping is set, else from their subtotal keys.
 */
public class IntervalChooser extends JComboBox<TimeInterval> {
  private static final TimeInterval[] DEFAULT_CHOICES = {
    TimeInterval.DAY, TimeInterval.WEEK, TimeInterval.MONTH, TimeInterval.QUARTER, TimeInterval.YEAR
  };

  /** the default choices (day to year) with the one at defaultIndex selected */
  public IntervalChooser(MDResourceProvider mdGUI, boolean forGrouping, int defaultIndex) {
    this(mdGUI, forGrouping, DEFAULT_CHOICES, defaultIndex);
  }

  public IntervalChooser(MDResourceProvider mdGUI, boolean forGrouping, TimeInterval[] choices, int defaultIndex) {
    super(choices);
    setRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                    boolean isSelected, boolean cellHasFocus) {
        // Anything that is not a TimeInterval, such as null when nothing is selected, is shown as
        // it is.
        Object label = value;
        if (value instanceof TimeInterval) {
          TimeInterval ti = (TimeInterval) value;
          label = mdGUI.getStr(forGrouping ? ti.getGroupResourceKey() : ti.getSubtotalResourceKey());
        }
        return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
      }
    });
    // An index outside the choices, such as -1, leaves the combo box's own selection of the first
    // choice.
    if (defaultIndex >= 0 && defaultIndex < choices.length) setSelectedIndex(defaultIndex);
  }

  public TimeInterval getSelectedInterval() {
    // The result is null when nothing is selected.
    return (TimeInterval) getSelectedItem();
  }

  /** selects the interval stored under its config key (see TimeInterval.getConfigKey()); blank keeps the choice */
  public void selectFromParams(String configKey) {
    if (configKey == null || configKey.trim().isEmpty()) return;
    // Only the first character of the trimmed key is used; anything after it is ignored.
    setSelectedItem(TimeInterval.fromChar(configKey.trim().charAt(0)));
  }
}
