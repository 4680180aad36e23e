/*
 * Keeps a combo box of preset date ranges in step with a start and an end date field, and reports
 * the resulting range to property change listeners as "dateRangeChanged". Picking a preset writes
 * its dates into both fields. Editing a field so the dates no longer match the preset switches the
 * combo to the custom option, whose range is read from the fields. Both paths end in setDateRange,
 * which fires only when the range actually changes. The chooser can load its settings from a
 * SyncRecord and store them back, using the keys "daterange_option", "start_date" and "end_date".
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.time.DateRangeOption;
import com.pelnovia.apps.md.view.resources.DisplayableChoice;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.BasePropertyChangeReporter;
import com.pelnovia.util.UiUtil;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class DateRangeChooser extends BasePropertyChangeReporter
  implements ItemListener, PropertyChangeListener
{
  private static final String PARAM_START_DATE = "start_date";
  private static final String PARAM_END_DATE = "end_date";
  public static final String DR_YEAR_TO_DATE = "year_to_date";
  public static final String DR_QUARTER_TO_DATE = "quarter_to_date";
  public static final String DR_MONTH_TO_DATE = "month_to_date";
  public static final String DR_THIS_YEAR = "this_year";
  public static final String DR_THIS_QUARTER = "this_quarter";
  public static final String DR_THIS_MONTH = "this_month";
  public static final String DR_LAST_YEAR = "last_year";
  public static final String DR_LAST_QUARTER = "last_quarter";
  public static final String DR_LAST_MONTH = "last_month";
  public static final String DR_LAST_12_MONTHS = "last_12_months";
  public static final String DR_ALL_DATES = "all_dates";
  public static final String DR_CUSTOM_DATE = "custom_date";
  public static final String PROP_DATE_RANGE_CHANGED = "dateRangeChanged";
  /**
   * One choice per DateRangeOption, sorted by sort key. The combo model is built from this array,
   * so a combo index is also an index here.
   */
  private final DateRangeChoice[] dateRangeOptions;
  /**
   * Set inside createDateRangeOptions before the sort; the references stay valid after the array
   * is reordered.
   */
  private DateRangeChoice _customOption = null;
  private DateRangeChoice _allDatesOption = null;
  private final PelnoviaGUI mdGUI;
  private final JDateField startField;
  private final JDateField endField;
  private final JComboBox dateRangeChoice;
  private final JLabel startLabel;
  private final JLabel endLabel;
  private final JLabel choiceLabel;
  /**
   * Last range published to listeners; null until the first dateRangeSelected.
   */
  private DateRange _result;
  /**
   * Raised while dateRangeSelected writes preset dates into the fields, so propertyChange does not
   * treat those writes as user edits.
   */
  private boolean _ignoreDateChanges = false;

  public DateRangeChooser(PelnoviaGUI mdGUI)
  {
    this.mdGUI = mdGUI;
    mdGUI.getPreferences();
    this.dateRangeOptions = createDateRangeOptions(mdGUI);
    this.startField = new JDateField(mdGUI);
    this.startField.addPropertyChangeListener("dateChanged", this);
    this.endField = new JDateField(mdGUI);
    this.endField.addPropertyChangeListener("dateChanged", this);
    MouseListener clickListener = new DateClickListener();
    this.startField.addMouseListener(clickListener);
    this.endField.addMouseListener(clickListener);
    // Alignment 4 is SwingConstants.RIGHT. The single space gives each label a height until
    // preferencesUpdated sets the real text.
    this.startLabel = new JLabel(" ", 4);
    this.endLabel = new JLabel(" ", 4);
    this.choiceLabel = new JLabel(" ", 4);
    this.dateRangeChoice = new JComboBox();
    this.dateRangeChoice.setRenderer(new DateRangeListRenderer());
    // Installs the model, which selects the first sorted option, so the dateRangeSelected that
    // follows publishes that option's range.
    preferencesUpdated();
    dateRangeSelected();
    // Attached only after the initial model and range are in place, so setup does not also run
    // dateRangeSelected through the listener.
    this.dateRangeChoice.addItemListener(this);
    setupHotKeyMap();
  }

  private DateRangeChoice[] createDateRangeOptions(PelnoviaGUI mdGUI)
  {
    // Assumes DateRangeOption.fromInt covers every index from 0 to values().length - 1.
    DateRangeChoice[] result = new DateRangeChoice[DateRangeOption.values().length];
    for (int index = 0; index < DateRangeOption.values().length; index++) {
      DateRangeOption option = DateRangeOption.fromInt(index);
      result[index] = new DateRangeChoice(mdGUI, option, option.getKeyStroke());
      if (DateRangeOption.DR_CUSTOM_DATE.equals(option))
        this._customOption = result[index];
      else if (DateRangeOption.DR_ALL_DATES.equals(option))
        this._allDatesOption = result[index];
    }
    // Ascending sort key sets the combo order. Positions used by getOption and setOption refer to
    // this sorted order, not to enum order.
    Arrays.sort(result, new DateRangeSortComparator());
    return result;
  }

  /**
   * Registers each option's keystroke in the combo's WHEN_IN_FOCUSED_WINDOW map (condition 2), so
   * the shortcut works anywhere in the window. The bound action only changes the selection, and
   * the item listener then recomputes the range.
   */
  private void setupHotKeyMap()
  {
    for (DateRangeChoice choice : this.dateRangeOptions) {
      this.dateRangeChoice.getInputMap(2).put(choice.getKeyStroke(), choice.getActionMapKey());
      this.dateRangeChoice.getActionMap().put(choice.getActionMapKey(), new DateRangeChoiceAction(choice));
    }
  }

  public JComponent getStartLabel()
  {
    return this.startLabel;
  }

  public JComponent getStartField()
  {
    return this.startField;
  }

  public JComponent getEndLabel()
  {
    return this.endLabel;
  }

  public JComponent getEndField()
  {
    return this.endField;
  }

  public JComponent getChoiceLabel()
  {
    return this.choiceLabel;
  }

  public JComponent getChoice()
  {
    return this.dateRangeChoice;
  }

  public boolean getAllDatesSelected()
  {
    return this.dateRangeChoice.getSelectedItem().equals(this._allDatesOption);
  }

  /**
   * The explicit dateRangeSelected covers the case where All Dates was already selected and no
   * item event fires. An unchanged range publishes nothing.
   */
  public void selectAllDates()
  {
    this.dateRangeChoice.setSelectedItem(this._allDatesOption);
    dateRangeSelected();
  }

  /**
   * Reapplies the date format and label texts, then rebuilds the model so each option's display
   * text is read again. The prototype is the longest display text; on a tie the earlier option
   * wins because the test is strictly greater. If every text is empty, the first option is used.
   */
  void preferencesUpdated()
  {
    UserPreferences prefs = this.mdGUI.getPreferences();
    this.startField.setDateFormat(prefs.getShortDateFormatter());
    this.endField.setDateFormat(prefs.getShortDateFormatter());
    this.startLabel.setText(UiUtil.getLabelText(this.mdGUI, "report_begindate"));
    this.endLabel.setText(UiUtil.getLabelText(this.mdGUI, "report_enddate"));
    this.choiceLabel.setText(UiUtil.getLabelText(this.mdGUI, "srch_by_date"));
    // Read before setModel, because the new model resets the selection to its first item.
    int dateRangeSel = this.dateRangeChoice.getSelectedIndex();
    this.dateRangeChoice.setModel(new DefaultComboBoxModel(this.dateRangeOptions));
    String prototypeText = "";
    DateRangeChoice protoChoice = null;
    for (DateRangeChoice choice : this.dateRangeOptions) {
      String text = choice.getValue().toString();
      if (text.length() > prototypeText.length()) {
        prototypeText = text;
        protoChoice = choice;
      }
    }
    if (protoChoice == null)
      protoChoice = this.dateRangeOptions[0];
    // the suffix leaves room in the combo width for the accelerator text
    this.dateRangeChoice.setPrototypeDisplayValue(new DateRangeChoice(this.mdGUI, protoChoice.getValue(), protoChoice.getKeyStroke(), " Ctrl-m "));
    // One row per option, so the popup lists every option without scrolling.
    this.dateRangeChoice.setMaximumRowCount(this.dateRangeOptions.length);
    if (dateRangeSel >= 0)
      this.dateRangeChoice.setSelectedIndex(dateRangeSel);
  }

  /**
   * Two-column grid with labels at x=0 and fields at x=1, in rows 0 to 2 for choice, start and
   * end. The panel reuses the chooser's own components, and Swing allows a component only one
   * parent, so calling this again moves them into the new panel.
   */
  public JPanel getPanel()
  {
    JPanel p = new JPanel(new GridBagLayout());
    int y = 0;
    p.add(getChoiceLabel(), GridC.getc(0, y).label());
    p.add(getChoice(), GridC.getc(1, y++).field());
    p.add(getStartLabel(), GridC.getc(0, y).label());
    p.add(getStartField(), GridC.getc(1, y++).field());
    p.add(getEndLabel(), GridC.getc(0, y).label());
    p.add(getEndField(), GridC.getc(1, y).field());
    return p;
  }

  /**
   * Matches dateOption against each option's resource key. If nothing matches, the selection is
   * left as it was, but the range is still recomputed from the current selection.
   */
  public void setOption(String dateOption)
  {
    for (int i = 0; i < this.dateRangeOptions.length; i++) {
      DateRangeChoice choice = this.dateRangeOptions[i];
      if (choice.getValue().getResourceKey().equals(dateOption)) {
        this.dateRangeChoice.setSelectedIndex(i);
        break;
      }
    }
    dateRangeSelected();
  }

  /**
   * Position counts in the sorted order.
   */
  public String getOption(int position)
  {
    return this.dateRangeOptions[position].getValue().getResourceKey();
  }

  /**
   * No selection (-1) is treated as the first option.
   */
  int getSelectedIndex()
  {
    int sel = this.dateRangeChoice.getSelectedIndex();
    if (sel < 0)
      sel = 0;
    return sel;
  }

  /**
   * Custom is selected before the field changes, so the field's dateChanged event and the final
   * dateRangeSelected both read the range from the fields rather than from a preset.
   */
  public void setStartDate(int startDate)
  {
    this.dateRangeChoice.setSelectedItem(this._customOption);
    this.startField.setDateInt(startDate);
    dateRangeSelected();
  }

  public void setEndDate(int endDate)
  {
    this.dateRangeChoice.setSelectedItem(this._customOption);
    this.endField.setDateInt(endDate);
    dateRangeSelected();
  }

  /**
   * Computed lazily on first call.
   */
  public DateRange getDateRange()
  {
    if (this._result == null)
      dateRangeSelected();
    return this._result;
  }

  public boolean loadFromParameters(SyncRecord settings)
  {
    return loadFromParameters(settings, DateRangeOption.DR_YEAR_TO_DATE);
  }

  /**
   * The default option is applied first, and its range becomes the fallback for dates that are
   * absent or unreadable. Each key that is present then overrides. For example, with only
   * "end_date" stored and the year-to-date default, the result is custom, running from the
   * year-to-date start to the stored end. Any stored date switches the selection to custom,
   * whatever option was stored. The method returns true if at least one key was present.
   */
  public boolean loadFromParameters(SyncRecord settings, DateRangeOption defaultOption)
  {
    String defaultKey = defaultOption.getResourceKey();
    setOption(defaultKey);
    DateRange dr = getDateRange();
    boolean foundSetting = false;
    if (settings.containsKey("daterange_option")) {
      setOption(settings.getString("daterange_option", defaultKey));
      foundSetting = true;
    }
    if (settings.containsKey("start_date")) {
      setStartDate(MDURLUtil.getDate(settings, "start_date", dr.getStartDateInt()));
      foundSetting = true;
    }
    if (settings.containsKey("end_date")) {
      setEndDate(MDURLUtil.getDate(settings, "end_date", dr.getEndDateInt()));
      foundSetting = true;
    }
    return foundSetting;
  }

  /**
   * The option key is always written. Dates are written only for the custom option; for presets,
   * loadFromParameters takes the dates from the preset itself.
   */
  public void storeToParameters(SyncRecord settings)
  {
    DateRange dateRange = getDateRange();
    String optionConfig = getOption(getSelectedIndex());
    settings.put("daterange_option", optionConfig);
    if (DateRangeOption.DR_CUSTOM_DATE.getResourceKey().equals(optionConfig)) {
      MDURLUtil.putDate(settings, "start_date", dateRange.getStartDateInt());
      MDURLUtil.putDate(settings, "end_date", dateRange.getEndDateInt());
    }
  }

  /**
   * Without the flag, writing the start field while the end field still held the old date could
   * look like a user edit and flip a preset to custom.
   */
  private void dateRangeSelected()
  {
    DateRange dateRange = getDateRangeFromSelectedOption();
    this._ignoreDateChanges = true;
    this.startField.setDateInt(dateRange.getStartDateInt());
    this.endField.setDateInt(dateRange.getEndDateInt());
    this._ignoreDateChanges = false;
    setDateRange(dateRange);
    updateEnabledStatus();
  }

  /**
   * The first call compares against null, so the first range is always published, with an old
   * value of null.
   */
  private void setDateRange(DateRange dateRange)
  {
    if (!dateRange.equals(this._result)) {
      DateRange old = this._result;
      this._result = dateRange;
      this._eventNotify.firePropertyChange("dateRangeChanged", old, dateRange);
    }
  }

  /**
   * Kept separately so updateEnabledStatus can reapply it after every selection change.
   */
  private boolean isEnabled = true;

  public void setEnabled(boolean isEnabled)
  {
    this.isEnabled = isEnabled;
    updateEnabledStatus();
  }

  /**
   * The date fields are made read-only rather than disabled.
   */
  private void updateEnabledStatus() {
    this.dateRangeChoice.setEnabled(this.isEnabled);
    this.startLabel.setEnabled(this.isEnabled);
    this.startField.setEditable(this.isEnabled);
    this.endLabel.setEnabled(this.isEnabled);
    this.endField.setEditable(this.isEnabled);
  }

  /**
   * A combo change fires a DESELECTED and a SELECTED event, and both see the new selection. The
   * second run yields an equal range, so it publishes nothing.
   */
  public void itemStateChanged(ItemEvent evt)
  {
    Object src = evt.getSource();
    if (src == this.dateRangeChoice)
      dateRangeSelected();
  }

  /**
   * For example, with "this month" selected, editing the start date to an earlier day makes the
   * dates differ. The combo then switches to custom, and the range is published from the fields.
   * Typing back the preset's own dates keeps the preset and publishes nothing here.
   */
  public void propertyChange(PropertyChangeEvent event)
  {
    if ("dateChanged".equals(event.getPropertyName())) {
      if (this._ignoreDateChanges)
        return;
      DateRangeOption option = ((DateRangeChoice)this.dateRangeChoice.getSelectedItem()).getValue();
      if ((!DateRangeOption.DR_CUSTOM_DATE.equals(option)) && (datesVaryFromSelectedOption())) {
        option = DateRangeOption.DR_CUSTOM_DATE;
        this.dateRangeChoice.setSelectedItem(this._customOption);
      }
      if (DateRangeOption.DR_CUSTOM_DATE.equals(option)) {
        setDateRange(new DateRange(this.startField.getDateInt(), this.endField.getDateInt()));
      }
    }
  }

  private boolean datesVaryFromSelectedOption() {
    int startDate = this.startField.getDateInt();
    int endDate = this.endField.getDateInt();
    DateRange range = getDateRangeFromSelectedOption();
    return (startDate != range.getStartDateInt()) || (endDate != range.getEndDateInt());
  }

  /**
   * Custom takes its dates from the two fields; every other option supplies its own range.
   */
  private DateRange getDateRangeFromSelectedOption() {
    DateRangeOption sel = this.dateRangeOptions[getSelectedIndex()].getValue();
    if (DateRangeOption.DR_CUSTOM_DATE.equals(sel))
      return new DateRange(this.startField.getDate(), this.endField.getDate());
    return sel.getDateRange();
  }

  private class DateRangeSortComparator
    implements Comparator<DateRangeChooser.DateRangeChoice>
  {
    public int compare(DateRangeChooser.DateRangeChoice o1, DateRangeChooser.DateRangeChoice o2)
    {
      return o1.getValue().getSortKey() - o2.getValue().getSortKey();
    }
  }

  /**
   * Pairs an option with its keystroke and an optional suffix appended to its display text. Only
   * the prototype value uses a suffix.
   */
  private class DateRangeChoice extends DisplayableChoice<DateRangeOption>
  {
    private final KeyStroke _keyStroke;
    private final String _suffix;

    public DateRangeChoice(MDResourceProvider resources, DateRangeOption option, KeyStroke keyStroke)
    {
      this(resources, option, keyStroke, null);
    }

    public DateRangeChoice(MDResourceProvider resources, DateRangeOption option, KeyStroke keyStroke, String suffix) {
      super(resources, option);
      this._keyStroke = keyStroke;
      this._suffix = suffix;
    }

    public String toString()
    {
      if (this._suffix == null) {
        return super.toString();
      }
      return super.toString() + this._suffix;
    }

    KeyStroke getKeyStroke()
    {
      return this._keyStroke;
    }

    /**
     * The class-name prefix keeps these entries apart from other keys in the combo's action map.
     */
    String getActionMapKey()
    {
      return "DateRangeChooser." + ((DateRangeOption)getValue()).getResourceKey();
    }
  }

  private class DateRangeChoiceAction extends AbstractAction
  {
    private final DateRangeChooser.DateRangeChoice _choice;

    public DateRangeChoiceAction(DateRangeChooser.DateRangeChoice choice)
    {
      this._choice = choice;
    }

    public void actionPerformed(ActionEvent event)
    {
      DateRangeChooser.this.dateRangeChoice.setSelectedItem(this._choice);
    }
  }

  /**
   * A double left-click in either date field selects custom. dateRangeSelected then reads the
   * range from the fields, so the dates shown are kept.
   */
  private class DateClickListener extends MouseAdapter
  {
    public void mouseClicked(MouseEvent event)
    {
      if ((SwingUtilities.isLeftMouseButton(event)) && (event.getClickCount() > 1))
        DateRangeChooser.this.dateRangeChoice.setSelectedItem(DateRangeChooser.this._customOption);
    }
  }

  /**
   * Reuses one JMenuItem so each popup row can show its keystroke as an accelerator. Border, text,
   * colours, icon and enabled state are copied from the default label rendering.
   */
  private class DateRangeListRenderer extends DefaultListCellRenderer
  {
    private final JMenuItem _renderer = new JMenuItem();

    DateRangeListRenderer()
    {
      this._renderer.setOpaque(true);
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      JLabel result = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      DateRangeChooser.DateRangeChoice choice = (DateRangeChooser.DateRangeChoice)value;
      this._renderer.setBorder(result.getBorder());
      this._renderer.setText(result.getText());
      // The closed combo's own display (index -1) and any rendering while the popup is hidden show
      // no accelerator.
      if ((!DateRangeChooser.this.dateRangeChoice.isPopupVisible()) || (index < 0) || (choice == null))
        this._renderer.setAccelerator(null);
      else
        this._renderer.setAccelerator(choice.getKeyStroke());
      this._renderer.setSelected(isSelected);
      this._renderer.setForeground(result.getForeground());
      this._renderer.setBackground(result.getBackground());
      this._renderer.setIcon(result.getIcon());
      this._renderer.setEnabled(result.isEnabled());
      return this._renderer;
    }
  }
}
