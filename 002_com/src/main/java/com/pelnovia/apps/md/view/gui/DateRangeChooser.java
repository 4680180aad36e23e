/*
 * Keeps a date range combo box and two date fields in sync, and tells property change listeners
 * whenever the effective range changes. Picking an option (from the list, a hot key, setOption or
 * loadFromParameters) goes through dateRangeSelected, which fills both fields from the option's
 * range and records it in _result. Typing a date that no longer matches the chosen option switches
 * the selection to the custom option, and the typed dates then become the range. The _result value
 * is the shared state: getDateRange, storeToParameters and the PROP_DATE_RANGE_CHANGED events all
 * read it. Callers place the labels and fields themselves with the getters, or use getPanel for a
 * ready-made grid.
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

/** Utility class for managing the date range section of various search screens and the like. */
public class DateRangeChooser extends BasePropertyChangeReporter implements ItemListener, PropertyChangeListener {
  private static final String PARAM_START_DATE = "start_date";
  private static final String PARAM_END_DATE = "end_date";
  public static final String DR_YEAR_TO_DATE="year_to_date";
  public static final String DR_QUARTER_TO_DATE="quarter_to_date";
  public static final String DR_MONTH_TO_DATE="month_to_date";
  public static final String DR_THIS_YEAR="this_year";
  public static final String DR_THIS_QUARTER="this_quarter";
  public static final String DR_THIS_MONTH="this_month";
  public static final String DR_LAST_YEAR="last_year";
  public static final String DR_LAST_QUARTER="last_quarter";
  public static final String DR_LAST_MONTH="last_month";
  public static final String DR_LAST_12_MONTHS="last_12_months";
  public static final String DR_ALL_DATES="all_dates";
  public static final String DR_CUSTOM_DATE="custom_date";

  public static final String PROP_DATE_RANGE_CHANGED = "dateRangeChanged";
  
  /**
   * Choices sorted by their option's sort key; their positions match the combo box indices, so
   * getSelectedIndex and getOption can index straight into this array.
   */
  private final DateRangeChoice[] dateRangeOptions;
  /**
   * Kept so code can select the custom and all-dates entries by identity without searching the
   * array.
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
   * Last range recorded by setDateRange; null until the first dateRangeSelected call, which the
   * constructor makes.
   */
  private DateRange _result;
  /**
   * Set while dateRangeSelected writes both fields, so those writes are not treated as user edits
   * in propertyChange.
   */
  private boolean _ignoreDateChanges = false;

  /** Constructs.
   * @param mdGUI  Main object. */
  public DateRangeChooser(final PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    mdGUI.getPreferences();
    dateRangeOptions = createDateRangeOptions(mdGUI);

    startField=new JDateField(mdGUI);
    startField.addPropertyChangeListener("dateChanged", this);
    endField=new JDateField(mdGUI);
    endField.addPropertyChangeListener("dateChanged", this);
    MouseListener clickListener = new DateClickListener();
    startField.addMouseListener(clickListener);
    endField.addMouseListener(clickListener);
    startLabel=new JLabel(" ", JLabel.RIGHT);
    endLabel=new JLabel(" ", JLabel.RIGHT);
    choiceLabel=new JLabel(" ", JLabel.RIGHT);
    dateRangeChoice=new JComboBox();
    dateRangeChoice.setRenderer(new DateRangeListRenderer());
    
    // Must run before dateRangeSelected, because it installs the combo box model that
    // getSelectedIndex reads.
    preferencesUpdated(); // sets the labels and the dateRangeChoice options
    dateRangeSelected(); // initialize the date fields, etc.

    // Added last so that the model setup in preferencesUpdated does not trigger dateRangeSelected
    // before the fields exist and are labelled.
    dateRangeChoice.addItemListener(this);
    setupHotKeyMap();
  }

  private DateRangeChoice[] createDateRangeOptions(PelnoviaGUI mdGUI) {
    // One choice per DateRangeOption, looked up by ordinal through fromInt, then reordered by sort
    // key for display.
    DateRangeChoice[] result = new DateRangeChoice[DateRangeOption.values().length];
    for (int i = 0; i < DateRangeOption.values().length; i++) {
      DateRangeOption option = DateRangeOption.fromInt(i);
      result[i] = new DateRangeChoice(mdGUI, option, KeyStroke.getKeyStroke(option.getHotKey(),PelnoviaGUI.ACCELERATOR_MASK));
      if (DateRangeOption.DR_CUSTOM_DATE.equals(option))
        _customOption = result[i];
      else if (DateRangeOption.DR_ALL_DATES.equals(option))
        _allDatesOption = result[i];
    }
    // The comparator subtracts sort keys, so a key of 1 sorts before a key of 3 (1 - 3 = -2).
    Arrays.sort(result, new DateRangeSortComparator());
    return result;
  }
  
  /** Install the hot keys in the various date options. */
  private void setupHotKeyMap() {
    for (DateRangeChoice choice : dateRangeOptions) {
      // WHEN_IN_FOCUSED_WINDOW lets each hot key work while any component in the window has focus,
      // not just the combo box. The bound action selects its choice, which then reaches
      // dateRangeSelected through itemStateChanged.
      dateRangeChoice.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(choice.getKeyStroke(), choice.getActionMapKey());
      dateRangeChoice.getActionMap().put(choice.getActionMapKey(), new DateRangeChoiceAction(choice));
    }
  }

  public JComponent getStartLabel() {
    return startLabel;
  }
  
  public JComponent getStartField() {
    return startField;
  }
  
  public JComponent getEndLabel() {
    return endLabel;
  }
  
  public JComponent getEndField() {
    return endField;
  }

  public JComponent getChoiceLabel() {
    return choiceLabel;
  }

  public JComponent getChoice() {
    return dateRangeChoice;
  }

  public boolean getAllDatesSelected() {
    return dateRangeChoice.getSelectedItem().equals(_allDatesOption);
  }

  public void selectAllDates() {
    dateRangeChoice.setSelectedItem(_allDatesOption);
    dateRangeSelected(); // just to be sure...
  }

  void preferencesUpdated() {
    UserPreferences prefs = mdGUI.getPreferences();
    startField.setDateFormat(prefs.getShortDateFormatter());
    endField.setDateFormat(prefs.getShortDateFormatter());
    startLabel.setText(UiUtil.getLabelText(mdGUI, "report_begindate"));
    endLabel.setText(UiUtil.getLabelText(mdGUI, "report_enddate"));
    choiceLabel.setText(UiUtil.getLabelText(mdGUI, "srch_by_date"));

    // Saved before setModel, because a new model resets the selection; it is restored at the end
    // if something was selected.
    int dateRangeSel=dateRangeChoice.getSelectedIndex();
    dateRangeChoice.setModel(new DefaultComboBoxModel(dateRangeOptions));

    // Doesn't matter much what the values are, just how wide they are, so find longest.
    String prototypeText = "";
    DateRangeChoice protoChoice = null;
    for (DateRangeChoice choice : dateRangeOptions) {
      String text = choice.getValue().toString();
      if (text.length() > prototypeText.length()) {
        prototypeText = text;
        protoChoice = choice;
      }
    }
    // Only happens when every option's text is empty, so no entry is longer than the starting
    // empty string.
    if (protoChoice == null)
      protoChoice = dateRangeOptions[0];
    
    // reflect this in a modified proto-type, so that it leaves enough room to show the control-key equivalent
    dateRangeChoice.setPrototypeDisplayValue(new DateRangeChoice(mdGUI, protoChoice.getValue(), protoChoice.getKeyStroke(), " Ctrl-m "));
    // Sized to the option count so the popup lists every option without scrolling.
    dateRangeChoice.setMaximumRowCount(dateRangeOptions.length);

    if(dateRangeSel>=0) {
      dateRangeChoice.setSelectedIndex(dateRangeSel);
    }
  }
  
  public JPanel getPanel() {
    JPanel p=new JPanel(new GridBagLayout());
    int y=0;
    p.add(getChoiceLabel(), GridC.getc(0, y).label());
    p.add(getChoice(), GridC.getc(1, y++).field());
    p.add(getStartLabel(), GridC.getc(0, y).label());
    p.add(getStartField(), GridC.getc(1, y++).field());
    p.add(getEndLabel(), GridC.getc(0, y).label());
    p.add(getEndField(), GridC.getc(1, y).field());
    return p;
  }

  /**
   * Matches the option's resource key, such as one of the DR_ constants. When nothing matches, the
   * selection stays as it is, but dateRangeSelected still runs so the fields and _result follow
   * the current choice.
   */
  public void setOption(String dateOption) {
    for(int i=0; i<dateRangeOptions.length; i++) {
      DateRangeChoice choice = dateRangeOptions[i];
      if(choice.getValue().getResourceKey().equals(dateOption)) {
        dateRangeChoice.setSelectedIndex(i);
        break;
      }
    }
    dateRangeSelected();
  }

  public String getOption(int position) {
    return dateRangeOptions[position].getValue().getResourceKey();
  }

  /**
   * Falls back to the first entry when nothing is selected (-1), so array lookups by this index
   * never go negative.
   */
  int getSelectedIndex() {
    int sel=dateRangeChoice.getSelectedIndex();
    if(sel<0) sel=0;
    return sel;
  }
  
  /**
   * Selects the custom option first, so the later dateRangeSelected takes its range from the
   * fields instead of recomputing one and overwriting the new date. setEndDate follows the same
   * steps.
   */
  public void setStartDate(int startDate) {
    dateRangeChoice.setSelectedItem(_customOption);
    startField.setDateInt(startDate);
    dateRangeSelected();
  }

  public void setEndDate(int endDate) {
    dateRangeChoice.setSelectedItem(_customOption);
    endField.setDateInt(endDate);
    dateRangeSelected();
  }

  public DateRange getDateRange() {
    if(_result==null) {
      dateRangeSelected(); // precaution, in case no range has been computed yet.
    }
    return _result;
  }

  /** Gets the settings from a SyncRecord, using the "daterange_option" key 
   * and any PARAM_START_DATE and PARAM_END_DATE values. */
  public boolean loadFromParameters(SyncRecord settings) {
    return loadFromParameters(settings, DateRangeOption.DR_YEAR_TO_DATE);
  }

  /** Gets the settings from a SyncRecord, using the "daterange_option" key 
   * and any PARAM_START_DATE and PARAM_END_DATE values. 
   * @param defaultOption  Used if none is specified in settings. 
   * @return {@code true} if any actual settings were found. */
  public boolean loadFromParameters(SyncRecord settings, DateRangeOption defaultOption) {
    // Applies the default first, so dr holds the default's dates as fallbacks for missing or
    // unreadable start and end values.
    String defaultKey = defaultOption.getResourceKey();
    setOption(defaultKey);
    DateRange dr=getDateRange();

    boolean foundSetting = false;
    if(settings.containsKey("daterange_option")) {
      // Settings are applied in order: option, then start, then end. A stored start or end date
      // switches the selection to custom, overriding the stored option.
      setOption( settings.getString("daterange_option", defaultKey));
      foundSetting = true;
    }
    if(settings.containsKey(PARAM_START_DATE)) {
      setStartDate(MDURLUtil.getDate(settings, PARAM_START_DATE, dr.getStartDateInt()));
      foundSetting = true;
    }
    if(settings.containsKey(PARAM_END_DATE)) {
      setEndDate(MDURLUtil.getDate(settings, PARAM_END_DATE, dr.getEndDateInt()));
      foundSetting = true;
    }
    return foundSetting;
  }

  /** Stores the settings in a SyncRecord, using the "daterange_option" key 
   * and PARAM_START_DATE and PARAM_END_DATE if DR_CUSTOM_DATE is the active option. */
  public void storeToParameters(SyncRecord settings) {
    DateRange dateRange = getDateRange();

    String optionConfig = getOption(getSelectedIndex());
    settings.put("daterange_option", optionConfig);

    // Only a custom range saves explicit dates, because every other option recomputes its dates
    // from its own definition when it is loaded again.
    if(DateRangeOption.DR_CUSTOM_DATE.getResourceKey().equals(optionConfig)) {
      MDURLUtil.putDate(settings, PARAM_START_DATE, dateRange.getStartDateInt());
      MDURLUtil.putDate(settings, PARAM_END_DATE, dateRange.getEndDateInt());
    }
  }

  /** Update the date fields and record new date range. */
  private void dateRangeSelected() {
    DateRange dateRange = getDateRangeFromSelectedOption();
    
    // Without this guard, writing the start field would fire propertyChange while the end field
    // still holds the old date. For example, moving from a range A..B to C..D, the fields would
    // briefly read C..B, which matches neither option, so the selection would wrongly jump to
    // custom.
    _ignoreDateChanges = true;
      startField.setDateInt(dateRange.getStartDateInt());
      endField.setDateInt(dateRange.getEndDateInt());
    _ignoreDateChanges = false;

    setDateRange(dateRange);
    updateEnabledStatus();
  }

  /** Update the date range. 
   * Then, if this is a new dateRange, fire a PROP_DATE_RANGE_CHANGED 
   * message to anyone who has added a property change listener. */
  private void setDateRange(DateRange dateRange) {
    // Re-selecting an option that yields the same dates, or a field edit that rebuilds an equal
    // range, sends no event.
    if (dateRange.equals(_result)) // check to see if we've actually changed, or put back same dates
      return;
    
    DateRange old = _result;
    _result=dateRange;
    _eventNotify.firePropertyChange(PROP_DATE_RANGE_CHANGED, old, dateRange);
  }

  private boolean isEnabled=true;
  /** Sets enabled state of all components within panel. */
  public void setEnabled(boolean isEnabled) {
    this.isEnabled=isEnabled;
    updateEnabledStatus();
  }

  private void updateEnabledStatus() {
    dateRangeChoice.setEnabled(isEnabled);
    startLabel.setEnabled(isEnabled);
    // The fields are made read-only rather than disabled, while the combo box and labels are
    // disabled.
    startField.setEditable(isEnabled);
    endLabel.setEnabled(isEnabled);
    endField.setEditable(isEnabled);
  }

  /** Listener for the date range choice. */
  public void itemStateChanged(ItemEvent evt) {
    Object src=evt.getSource();
    if(src==dateRangeChoice) {
      dateRangeSelected();
    } 
  }

  /** Listener for the start and end date fields. */
  public void propertyChange(PropertyChangeEvent event) {
    // Skips the writes made by dateRangeSelected itself, so only direct edits to a field reach
    // this point.
    if ("dateChanged".equals(event.getPropertyName()) && !_ignoreDateChanges) {
      DateRangeOption option = ((DateRangeChoice)dateRangeChoice.getSelectedItem()).getValue();
      if (!DateRangeOption.DR_CUSTOM_DATE.equals(option) && datesVaryFromSelectedOption()) {
        option = DateRangeOption.DR_CUSTOM_DATE;
        // Selecting custom fires itemStateChanged, which re-reads both fields through
        // dateRangeSelected. The setDateRange below then builds an equal range, so no second event
        // is sent.
        dateRangeChoice.setSelectedItem(_customOption);
      }
      if (DateRangeOption.DR_CUSTOM_DATE.equals(option))
        setDateRange(new DateRange(startField.getDateInt(),endField.getDateInt()));
    }
  }

  private boolean datesVaryFromSelectedOption() {
    int startDate = startField.getDateInt();
    int endDate = endField.getDateInt();
    DateRange range = getDateRangeFromSelectedOption();
    return startDate != range.getStartDateInt() || endDate != range.getEndDateInt();
  }

  /**
   * For the custom option the range comes from the current field contents; every other option
   * computes its own range.
   */
  private DateRange getDateRangeFromSelectedOption() {
    DateRangeOption sel = dateRangeOptions[getSelectedIndex()].getValue();
    if (DateRangeOption.DR_CUSTOM_DATE.equals(sel))
      return new DateRange(startField.getDate(), endField.getDate());
    else
      return sel.getDateRange();
  }


  // ==========================================================

  /** Option for the date range, with its hot key. */
  private class DateRangeChoice extends DisplayableChoice<DateRangeOption> {
    private final KeyStroke _keyStroke;
    /**
     * Extra text added to the display string; only the width prototype in preferencesUpdated sets
     * one.
     */
    private final String _suffix;
    public DateRangeChoice(MDResourceProvider resources, DateRangeOption option, KeyStroke keyStroke) {
      this(resources, option, keyStroke, null);
    }
    public DateRangeChoice(MDResourceProvider resources, DateRangeOption option, KeyStroke keyStroke, String suffix) {
      super(resources, option);
      _keyStroke = keyStroke;
      _suffix = suffix;
    }
    public String toString() {
      if (_suffix==null)
        return super.toString();
      return super.toString()+_suffix;
    }
    KeyStroke getKeyStroke() {
      return _keyStroke;
    }
    String getActionMapKey() {
      // The resource key makes each action-map key unique per option.
      return "DateRangeChooser."+getValue().getResourceKey();
    }
  }

  /** Performs action. 
   * @see DateRangeChooser#setupHotKeyMap() */
  private class DateRangeChoiceAction extends AbstractAction {
    private final DateRangeChoice _choice;
    public DateRangeChoiceAction(DateRangeChoice choice) {
      _choice = choice;
    }
    public void actionPerformed(ActionEvent event) {
      dateRangeChoice.setSelectedItem(_choice);
    }
  }
  
  private class DateRangeSortComparator implements Comparator<DateRangeChoice> {
    public int compare(DateRangeChoice o1, DateRangeChoice o2) {
      return o1.getValue().getSortKey() - o2.getValue().getSortKey();
    }
  }
  
  private class DateClickListener extends MouseAdapter {
    public void mouseClicked(MouseEvent event) {
      // A double left-click on either date field switches to custom, so the user can start typing
      // dates right away.
      if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() > 1)
        dateRangeChoice.setSelectedItem(_customOption);
    }
  }
  
  private class DateRangeListRenderer extends DefaultListCellRenderer {
    /**
     * A single menu item is reused for every row, so each entry shows its hot key on the right the
     * way menu accelerators are drawn.
     */
    private final JMenuItem _renderer = new JMenuItem();
    DateRangeListRenderer() {
      _renderer.setOpaque(true);
    }
    
    @Override
    public Component getListCellRendererComponent(JList list,
        Object value, int index, boolean isSelected,
        boolean cellHasFocus) {
      // The default label work supplies the selection colours, border, text and icon, which are
      // then copied onto the menu item.
      JLabel result = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      DateRangeChoice choice = (DateRangeChoice)value;
      _renderer.setBorder(result.getBorder());
      _renderer.setText(result.getText());
      // Accelerators are shown only for rows in the open popup. Index -1 is the combo box's closed
      // display, which shows the plain name.
      if (dateRangeChoice.isPopupVisible() && index>=0 && choice!=null)
        _renderer.setAccelerator(choice.getKeyStroke());
      else
        _renderer.setAccelerator(null);
      _renderer.setSelected(isSelected);
      _renderer.setForeground(result.getForeground());
      _renderer.setBackground(result.getBackground());
      _renderer.setIcon(result.getIcon());
      _renderer.setEnabled(result.isEnabled());

      return _renderer;
    }
  }



}
