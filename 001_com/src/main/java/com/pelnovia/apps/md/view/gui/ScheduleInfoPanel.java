/*
 * Builds a Swing panel for editing a reminder's schedule: a first-day date, an optional last-day
 * date, and four tabs for daily, weekly, monthly and yearly repetition. setScheduleData copies a
 * Reminder's fields into the controls and picks a tab to show, and getScheduleData writes the
 * controls back into a Reminder. Both use the same numbering: Sunday=1 to Saturday=7, month days
 * 1-31 with 32 for the last day, and modifier values equal to combo positions. The instance
 * listens to its own checkboxes, and each event re-runs lastDayChecker and iconChecker, which keep
 * the last-day field's enabled state and a tick icon on each tab in line with the selections. The
 * tab order built in the constructor (daily 0, weekly 1, monthly 2, annual 3) is hard-wired into
 * iconChecker and setScheduleData.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Reminder;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.awt.AwtUtil;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class ScheduleInfoPanel extends JPanel implements ActionListener {
  /**
   * Seven entries (every, first to fifth, last); the selected position 0-6 is what getScheduleData
   * stores as the weekly modifier, so reordering the labels changes stored data.
   */
  private javax.swing.JComboBox wModifierChoice;
  /**
   * Day-of-week boxes; getScheduleData stores Sunday as 1 through Saturday as 7, and
   * setScheduleData reads the same numbers back.
   */
  private JCheckBox wMonCheckbox;
  private JCheckBox wTueCheckbox;
  private JCheckBox wWedCheckbox;
  private JCheckBox wThuCheckbox;
  private JCheckBox wFriCheckbox;
  private JCheckBox wSatCheckbox;
  private JCheckBox wSunCheckbox;

  /**
   * Five entries; the selected position 0-4 is stored as the monthly modifier, so the label order
   * at its construction is part of the data format.
   */
  private javax.swing.JComboBox mModifierChoice;
  /**
   * mN stands for day N of the month and is stored as the number N.
   */
  private JCheckBox m1Checkbox;
  private JCheckBox m2Checkbox;
  private JCheckBox m3Checkbox;
  private JCheckBox m4Checkbox;
  private JCheckBox m5Checkbox;
  private JCheckBox m6Checkbox;
  private JCheckBox m7Checkbox;
  private JCheckBox m8Checkbox;
  private JCheckBox m9Checkbox;
  private JCheckBox m10Checkbox;
  private JCheckBox m11Checkbox;
  private JCheckBox m12Checkbox;
  private JCheckBox m13Checkbox;
  private JCheckBox m14Checkbox;
  private JCheckBox m15Checkbox;
  private JCheckBox m16Checkbox;
  private JCheckBox m17Checkbox;
  private JCheckBox m18Checkbox;
  private JCheckBox m19Checkbox;
  private JCheckBox m20Checkbox;
  private JCheckBox m21Checkbox;
  private JCheckBox m22Checkbox;
  private JCheckBox m23Checkbox;
  private JCheckBox m24Checkbox;
  private JCheckBox m25Checkbox;
  private JCheckBox m26Checkbox;
  private JCheckBox m27Checkbox;
  private JCheckBox m28Checkbox;
  private JCheckBox m29Checkbox;
  private JCheckBox m30Checkbox;
  private JCheckBox m31Checkbox;
  /**
   * Stored as 32, one past the highest real day, so it can share the int array with days 1-31.
   */
  private JCheckBox mLastCheckbox;

  private com.pelnovia.awt.JDateField firstDayField;

  /**
   * Only while ticked is repeatDaysField read by getScheduleData; unticked means a daily repeat of
   * 0.
   */
  private JCheckBox repeatCheckbox;
  private JTextField repeatDaysField;
  private JCheckBox repeatYearlyCheckbox;

  /**
   * Has no text of its own; the label after it in firstPanel names it, and its state enables or
   * disables lastDayField.
   */
  private JCheckBox lastDayCheckbox;
  private com.pelnovia.awt.JDateField lastDayField;

  /**
   * Stays null if loading fails in the constructor; iconChecker then sets null icons, so tabs show
   * no tick.
   */
  private Icon checkedTabImage;
  /**
   * Tabs are added in the order daily, weekly, monthly, annual, and setIconAt and setSelectedIndex
   * calls rely on those indexes 0-3.
   */
  private JTabbedPane intervalPane;

  /**
   * Set by setScheduleData to the reminder whose values were last loaded into the controls.
   */
  private Reminder lastSetReminder = null;

  /**
   * mdGUI supplies every label through getStr keys, the tick icon, and is handed to both date
   * fields.
   */
  public ScheduleInfoPanel(PelnoviaGUI mdGUI) {
    setLayout(new GridBagLayout());

    JPanel firstPanel = new JPanel(new GridBagLayout());
    firstPanel.setBorder(new EmptyBorder(10, 0, 0, 0));

    intervalPane = new JTabbedPane();
    intervalPane.setBorder(new EmptyBorder(10, 0, 0, 0));

    JPanel weeklyPanel = new JPanel(new GridBagLayout());
    JPanel monthlyPanel = new JPanel(new GridBagLayout());
    JPanel yearlyPanel = new JPanel(new GridBagLayout());
    JPanel repeatingPanel = new JPanel(new GridBagLayout());

    PelnoviaLAF.fixForMac(weeklyPanel);

    // A missing icon is not fatal: the exception is reported on stderr and the panel is still
    // built with checkedTabImage left null.
    try {
      checkedTabImage = mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_tick.png");
    } catch (Exception e) {
      System.err.println("Icon for ScheduleInfoPanel tab pane not found.");
    }

    //Build Weekly Choices
    this.wMonCheckbox = new JCheckBox(mdGUI.getStr("mon_s"));
    this.wTueCheckbox = new JCheckBox(mdGUI.getStr("tue_s"));
    this.wWedCheckbox = new JCheckBox(mdGUI.getStr("wed_s"));
    this.wThuCheckbox = new JCheckBox(mdGUI.getStr("thu_s"));
    this.wFriCheckbox = new JCheckBox(mdGUI.getStr("fri_s"));
    this.wSatCheckbox = new JCheckBox(mdGUI.getStr("sat_s"));
    this.wSunCheckbox = new JCheckBox(mdGUI.getStr("sun_s"));

    //Build Monthly Choices
    String[] mModifiers = {mdGUI.getStr("r_m_every"),
                           mdGUI.getStr("r_m_every_other"),
                           mdGUI.getStr("r_m_every_third"),
                           mdGUI.getStr("r_m_every_fourth"),
                           mdGUI.getStr("r_m_every_sixth")};
    // The combo position order here must match the switch in getScheduleData and setScheduleData.
    this.mModifierChoice = new JComboBox(mModifiers);

    //Build first column of monthly choices
    m1Checkbox = new JCheckBox(mdGUI.getStr("r_m_1"));
    m2Checkbox = new JCheckBox(mdGUI.getStr("r_m_2"));
    m3Checkbox = new JCheckBox(mdGUI.getStr("r_m_3"));
    m4Checkbox = new JCheckBox(mdGUI.getStr("r_m_4"));

    //Build second column of monthly choices
    m5Checkbox = new JCheckBox(mdGUI.getStr("r_m_5"));
    m6Checkbox = new JCheckBox(mdGUI.getStr("r_m_6"));
    m7Checkbox = new JCheckBox(mdGUI.getStr("r_m_7"));
    m8Checkbox = new JCheckBox(mdGUI.getStr("r_m_8"));

    //Build third column of monthly choices
    m9Checkbox = new JCheckBox(mdGUI.getStr("r_m_9"));
    m10Checkbox = new JCheckBox(mdGUI.getStr("r_m_10"));
    m11Checkbox = new JCheckBox(mdGUI.getStr("r_m_11"));
    m12Checkbox = new JCheckBox(mdGUI.getStr("r_m_12"));

    //Build fourth column of monthly choices 
    m13Checkbox = new JCheckBox(mdGUI.getStr("r_m_13"));
    m14Checkbox = new JCheckBox(mdGUI.getStr("r_m_14"));
    m15Checkbox = new JCheckBox(mdGUI.getStr("r_m_15"));
    m16Checkbox = new JCheckBox(mdGUI.getStr("r_m_16"));

    //Build fifth column of monthly choices 
    m17Checkbox = new JCheckBox(mdGUI.getStr("r_m_17"));
    m18Checkbox = new JCheckBox(mdGUI.getStr("r_m_18"));
    m19Checkbox = new JCheckBox(mdGUI.getStr("r_m_19"));
    m20Checkbox = new JCheckBox(mdGUI.getStr("r_m_20"));

    //Build sixth column of monthly choices
    m21Checkbox = new JCheckBox(mdGUI.getStr("r_m_21"));
    m22Checkbox = new JCheckBox(mdGUI.getStr("r_m_22"));
    m23Checkbox = new JCheckBox(mdGUI.getStr("r_m_23"));
    m24Checkbox = new JCheckBox(mdGUI.getStr("r_m_24"));

    //Build seventh column of monthly choices
    m25Checkbox = new JCheckBox(mdGUI.getStr("r_m_25"));
    m26Checkbox = new JCheckBox(mdGUI.getStr("r_m_26"));
    m27Checkbox = new JCheckBox(mdGUI.getStr("r_m_27"));
    m28Checkbox = new JCheckBox(mdGUI.getStr("r_m_28"));

    //Build last column of monthly choices
    m29Checkbox = new JCheckBox(mdGUI.getStr("r_m_29"));
    m30Checkbox = new JCheckBox(mdGUI.getStr("r_m_30"));
    m31Checkbox = new JCheckBox(mdGUI.getStr("r_m_31"));
    mLastCheckbox = new JCheckBox(mdGUI.getStr("r_m_last"));

    //Set up field for first day
    firstDayField = new com.pelnovia.awt.JDateField(mdGUI);

    //Set up repeating event
    repeatCheckbox = new JCheckBox(mdGUI.getStr("r_e_1"));
    repeatDaysField = new JTextField();
    repeatYearlyCheckbox = new JCheckBox(mdGUI.getStr("r_rpt_yearly"));

    //Set up last day
    lastDayCheckbox = new JCheckBox();
    // Registered here so toggling the box immediately runs actionPerformed and enables or disables
    // lastDayField.
    lastDayCheckbox.addActionListener(this);
    lastDayField = new com.pelnovia.awt.JDateField(mdGUI);

    //Pack up the first day and last day fields
    firstPanel.add(new JLabel(mdGUI.getStr("sch_f_d") + ": "), AwtUtil.getConstraints(0, 0, 0f, 0f, 1, 1, true, true));
    firstPanel.add(firstDayField, AwtUtil.getConstraints(1, 0, 1f, 0f, 1, 1, true, true));
    firstPanel.add(new JLabel(" "), AwtUtil.getConstraints(2, 0, 1f, 0f, 1, 1, true, true));
    firstPanel.add(lastDayCheckbox, AwtUtil.getConstraints(3, 0, 0f, 0f, 1, 1, true, true));
    firstPanel.add(new JLabel(mdGUI.getStr("sch_l_d") + ": "), AwtUtil.getConstraints(4, 0, 0f, 0f, 1, 1, true, true));
    firstPanel.add(lastDayField, AwtUtil.getConstraints(5, 0, 1f, 0f, 1, 1, true, true));

    // Label order fixes the index stored as the weekly modifier, e.g. position 6 (last) is saved
    // as 6.
    String[] wModifiers = {mdGUI.getStr("r_w_every"), mdGUI.getStr("r_w_first"), mdGUI.getStr("r_w_second"), mdGUI.getStr("r_w_third"), mdGUI.getStr("r_w_fourth"), mdGUI.getStr("r_w_fifth"), mdGUI.getStr("r_w_last")};
    this.wModifierChoice = new javax.swing.JComboBox(wModifiers);

    //Pack up the weekly layout
    GridBagLayout gridbag = new GridBagLayout();
    weeklyPanel.setLayout(gridbag);
    JPanel weeklyPanel1 = new JPanel();
    JPanel weeklyPanel2 = new JPanel();
    weeklyPanel1.setLayout(gridbag);
    weeklyPanel2.setLayout(gridbag);


    weeklyPanel1.add(new JLabel(mdGUI.getStr("r_w") + ": "), AwtUtil.getConstraints(0, 0, 0.0f, 0f, 1, 1, false, true));
    weeklyPanel1.add(this.wModifierChoice, AwtUtil.getConstraints(1, 0, 0.0f, 0f, 1, 1, false, true));
    weeklyPanel1.add(new JLabel(" "), AwtUtil.getConstraints(0, 1, 0f, 1f, 1, 1, false, true));
    // Days are laid out Sunday first, matching the 1=Sunday numbering used when saving.
    weeklyPanel2.add(this.wSunCheckbox, AwtUtil.getConstraints(0, 0, 1.0f, 0f, 1, 1, false, false));
    weeklyPanel2.add(this.wMonCheckbox, AwtUtil.getConstraints(1, 0, 1.0f, 0f, 1, 1, false, false));
    weeklyPanel2.add(this.wTueCheckbox, AwtUtil.getConstraints(2, 0, 1.0f, 0f, 1, 1, false, false));
    weeklyPanel2.add(this.wWedCheckbox, AwtUtil.getConstraints(3, 0, 1.0f, 0f, 1, 1, false, false));
    weeklyPanel2.add(this.wThuCheckbox, AwtUtil.getConstraints(4, 0, 1.0f, 0f, 1, 1, false, false));
    weeklyPanel2.add(this.wFriCheckbox, AwtUtil.getConstraints(5, 0, 1.0f, 0f, 1, 1, false, false));
    weeklyPanel2.add(this.wSatCheckbox, AwtUtil.getConstraints(6, 0, 1.0f, 0f, 1, 1, false, false));
    weeklyPanel.add(weeklyPanel1, AwtUtil.getConstraints(0, 0, 1f, 1f, 1, 1, true, false));
    weeklyPanel.add(weeklyPanel2, AwtUtil.getConstraints(0, 1, 1f, 1f, 1, 1, true, false));
    weeklyPanel.add(new JLabel(mdGUI.getStr("of_the_month"), SwingConstants.CENTER), AwtUtil.getConstraints(0, 2, 1f, 1f, 1, 1, true, false));

    //Pack up the monthly choices
    JPanel tmpP = new JPanel(new GridBagLayout());
    // tmpP groups the modifier label and combo with a small strut below, and is added across eight
    // grid columns so it sits above the day grid.
    tmpP.add(new JLabel(mdGUI.getStr("r_w") + ": "), AwtUtil.getConstraints(0, 0, 0f, 0f, 1, 1, true, false));
    tmpP.add(this.mModifierChoice, AwtUtil.getConstraints(1, 0, 1f, 0f, 1, 1, true, false));
    tmpP.add(Box.createVerticalStrut(5), AwtUtil.getConstraints(0, 1, 1f, 0f, 1, 1, true, true));

    monthlyPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    monthlyPanel.add(tmpP, AwtUtil.getConstraints(0, 0, 1f, 0f, 8, 1, true, true));
    // skip the first row (that holds the modifier choice)
    monthlyPanel.add(m1Checkbox, AwtUtil.getConstraints(1, 1, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m2Checkbox, AwtUtil.getConstraints(1, 2, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m3Checkbox, AwtUtil.getConstraints(1, 3, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m4Checkbox, AwtUtil.getConstraints(1, 4, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m5Checkbox, AwtUtil.getConstraints(2, 1, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m6Checkbox, AwtUtil.getConstraints(2, 2, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m7Checkbox, AwtUtil.getConstraints(2, 3, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m8Checkbox, AwtUtil.getConstraints(2, 4, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m9Checkbox, AwtUtil.getConstraints(3, 1, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m10Checkbox, AwtUtil.getConstraints(3, 2, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m11Checkbox, AwtUtil.getConstraints(3, 3, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m12Checkbox, AwtUtil.getConstraints(3, 4, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m13Checkbox, AwtUtil.getConstraints(4, 1, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m14Checkbox, AwtUtil.getConstraints(4, 2, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m15Checkbox, AwtUtil.getConstraints(4, 3, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m16Checkbox, AwtUtil.getConstraints(4, 4, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m17Checkbox, AwtUtil.getConstraints(5, 1, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m18Checkbox, AwtUtil.getConstraints(5, 2, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m19Checkbox, AwtUtil.getConstraints(5, 3, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m20Checkbox, AwtUtil.getConstraints(5, 4, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m21Checkbox, AwtUtil.getConstraints(6, 1, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m22Checkbox, AwtUtil.getConstraints(6, 2, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m23Checkbox, AwtUtil.getConstraints(6, 3, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m24Checkbox, AwtUtil.getConstraints(6, 4, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m25Checkbox, AwtUtil.getConstraints(7, 1, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m26Checkbox, AwtUtil.getConstraints(7, 2, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m27Checkbox, AwtUtil.getConstraints(7, 3, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m28Checkbox, AwtUtil.getConstraints(7, 4, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m29Checkbox, AwtUtil.getConstraints(8, 1, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m30Checkbox, AwtUtil.getConstraints(8, 2, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(m31Checkbox, AwtUtil.getConstraints(8, 3, 1f, 0f, 1, 1, true, false));
    monthlyPanel.add(mLastCheckbox, AwtUtil.getConstraints(8, 4, 1f, 0f, 1, 1, true, false));

    //Pack up the yearly choices
    yearlyPanel.add(new JLabel(""), AwtUtil.getConstraints(0, 0, 1f, 0f, 1, 1, true, true));
    yearlyPanel.add(repeatYearlyCheckbox, AwtUtil.getConstraints(1, 0, 1f, 0f, 1, 1, true, true));

    //Pack up the repeating choices
    repeatingPanel.add(new JLabel(""), AwtUtil.getConstraints(0, 0, 1f, 0f, 1, 1, true, true));
    repeatingPanel.add(repeatCheckbox, AwtUtil.getConstraints(1, 0, 0f, 0f, 1, 1, true, true));
    repeatingPanel.add(this.repeatDaysField, AwtUtil.getConstraints(2, 0, 1.0f, 0f, 1, 1, true, true));
    repeatingPanel.add(new JLabel(" " + mdGUI.getStr("r_e_2"), SwingConstants.LEFT), AwtUtil.getConstraints(3, 0, 0f, 0f, 1, 1, true, true));
    repeatingPanel.add(new JLabel(""), AwtUtil.getConstraints(4, 0, 1f, 0f, 1, 1, true, true));


    //Add panels to tabbed pane
    intervalPane.add(mdGUI.getStr("r_daily"), repeatingPanel);
    intervalPane.add(mdGUI.getStr("r_weekly"), weeklyPanel);
    intervalPane.add(mdGUI.getStr("r_monthly"), monthlyPanel);
    intervalPane.add(mdGUI.getStr("r_annually"), yearlyPanel);

    //Add listeners
    wMonCheckbox.addActionListener(this);
    wTueCheckbox.addActionListener(this);
    wWedCheckbox.addActionListener(this);
    wThuCheckbox.addActionListener(this);
    wFriCheckbox.addActionListener(this);
    wSatCheckbox.addActionListener(this);
    wSunCheckbox.addActionListener(this);
    m1Checkbox.addActionListener(this);
    m2Checkbox.addActionListener(this);
    m3Checkbox.addActionListener(this);
    m4Checkbox.addActionListener(this);
    m5Checkbox.addActionListener(this);
    m6Checkbox.addActionListener(this);
    m7Checkbox.addActionListener(this);
    m8Checkbox.addActionListener(this);
    m9Checkbox.addActionListener(this);
    m10Checkbox.addActionListener(this);
    m11Checkbox.addActionListener(this);
    m12Checkbox.addActionListener(this);
    m13Checkbox.addActionListener(this);
    m14Checkbox.addActionListener(this);
    m15Checkbox.addActionListener(this);
    m16Checkbox.addActionListener(this);
    m17Checkbox.addActionListener(this);
    m18Checkbox.addActionListener(this);
    m19Checkbox.addActionListener(this);
    m20Checkbox.addActionListener(this);
    m21Checkbox.addActionListener(this);
    m22Checkbox.addActionListener(this);
    m23Checkbox.addActionListener(this);
    m24Checkbox.addActionListener(this);
    m25Checkbox.addActionListener(this);
    m26Checkbox.addActionListener(this);
    m27Checkbox.addActionListener(this);
    m28Checkbox.addActionListener(this);
    m29Checkbox.addActionListener(this);
    m30Checkbox.addActionListener(this);
    m31Checkbox.addActionListener(this);
    mLastCheckbox.addActionListener(this);
    repeatCheckbox.addActionListener(this);
    repeatYearlyCheckbox.addActionListener(this);

    //Pack up the entire panel
    PelnoviaLAF.fixForMacRecursive(weeklyPanel);
    PelnoviaLAF.fixForMacRecursive(monthlyPanel);
    PelnoviaLAF.fixForMacRecursive(yearlyPanel);
    PelnoviaLAF.fixForMacRecursive(repeatingPanel);
    // firstPanel spans the top row; the tabbed pane below takes the vertical weight, so extra
    // height goes to the tabs.
    add(firstPanel, AwtUtil.getConstraints(0, 0, 1f, 0f, 2, 1, true, true));
    add(intervalPane, AwtUtil.getConstraints(0, 1, 1f, 1f, 2, 1, true, true));
  }

  /**
   * Keeps lastDayField editable only while lastDayCheckbox is ticked; called on every action event
   * and at the end of setScheduleData.
   */
  private void lastDayChecker() {
    if (lastDayCheckbox.isSelected()) {
      lastDayField.setEnabled(true);
    } else {
      lastDayField.setEnabled(false);
    }
  }

  /**
   * The event source is ignored: any checkbox change re-evaluates the last-day field and all four
   * tab icons.
   */
  public void actionPerformed(ActionEvent e) {
    lastDayChecker();
    iconChecker();
  }

  /**
   * Each tab gets the tick when its section has any selection, e.g. ticking only day 15 puts the
   * tick on tab 2 and clears it when unticked.
   */
  private void iconChecker() {
    // The daily tab follows the checkbox alone; a number typed in repeatDaysField does not affect
    // it.
    if (repeatCheckbox.isSelected()) {
      intervalPane.setIconAt(0, checkedTabImage);
    } else {
      intervalPane.setIconAt(0, null);
    }

    // Only the day boxes count for the weekly tab; the modifier combo alone never shows a tick.
    if ((!wMonCheckbox.isSelected()) &&
            (!wTueCheckbox.isSelected()) &&
            (!wWedCheckbox.isSelected()) &&
            (!wThuCheckbox.isSelected()) &&
            (!wFriCheckbox.isSelected()) &&
            (!wSatCheckbox.isSelected()) &&
            (!wSunCheckbox.isSelected())) {
      intervalPane.setIconAt(1, null);
    } else {
      intervalPane.setIconAt(1, checkedTabImage);
    }

    // The monthly tab is ticked if any of the 31 day boxes or the last-day box is selected.
    if ((!m1Checkbox.isSelected()) &&
            (!m2Checkbox.isSelected()) &&
            (!m3Checkbox.isSelected()) &&
            (!m4Checkbox.isSelected()) &&
            (!m5Checkbox.isSelected()) &&
            (!m6Checkbox.isSelected()) &&
            (!m7Checkbox.isSelected()) &&
            (!m8Checkbox.isSelected()) &&
            (!m9Checkbox.isSelected()) &&
            (!m10Checkbox.isSelected()) &&
            (!m11Checkbox.isSelected()) &&
            (!m12Checkbox.isSelected()) &&
            (!m13Checkbox.isSelected()) &&
            (!m14Checkbox.isSelected()) &&
            (!m15Checkbox.isSelected()) &&
            (!m16Checkbox.isSelected()) &&
            (!m17Checkbox.isSelected()) &&
            (!m18Checkbox.isSelected()) &&
            (!m19Checkbox.isSelected()) &&
            (!m20Checkbox.isSelected()) &&
            (!m21Checkbox.isSelected()) &&
            (!m22Checkbox.isSelected()) &&
            (!m23Checkbox.isSelected()) &&
            (!m24Checkbox.isSelected()) &&
            (!m25Checkbox.isSelected()) &&
            (!m26Checkbox.isSelected()) &&
            (!m27Checkbox.isSelected()) &&
            (!m28Checkbox.isSelected()) &&
            (!m29Checkbox.isSelected()) &&
            (!m30Checkbox.isSelected()) &&
            (!m31Checkbox.isSelected()) &&
            (!mLastCheckbox.isSelected())) {
      intervalPane.setIconAt(2, null);
    } else {
      intervalPane.setIconAt(2, checkedTabImage);
    }

    if (repeatYearlyCheckbox.isSelected()) {
      intervalPane.setIconAt(3, checkedTabImage);
    } else {
      intervalPane.setIconAt(3, null);
    }
  }

  /**
   * Loads r into every control, clearing old selections first so the panel can be reused for
   * another reminder; r must be non-null since its getters are called at once.
   */
  public void setScheduleData(Reminder r) {
    // Loop counter for the monthly days.
    int d = 0;

    // Once a section has chosen the visible tab, later sections leave it; daily wins, then weekly,
    // monthly, yearly.
    boolean setTab = false;

    lastSetReminder = r;

    firstDayField.setDateInt(r.getInitialDateInt());

    /* handle last day */
    int lastDay = r.getLastDateInt();
    // 0, -1 and the two fixed values listed all mean no last day; 0 is also what getScheduleData
    // writes when the box is unticked, so a save and reload keeps the box unticked.
    if ((lastDay != 0) &&
            (lastDay != 19691231) &&
            (lastDay != 19700101) &&
            (lastDay != -1)) {
      lastDayCheckbox.setSelected(true);
      lastDayField.setDateInt(lastDay);
    } else {
      lastDayCheckbox.setSelected(false);
      // With no last day the field still gets the value from Util.getStrippedDateInt(), giving it
      // a starting value if the user later ticks the box.
      lastDayField.setDateInt(Util.getStrippedDateInt());
    }
    /* done handling last day */

    /* handle repeating section */
    int everyNDays = r.getRepeatDaily();

    // A count of 0 or below is treated as no daily repeat and leaves the text field empty.
    if (everyNDays > 0) {
      repeatCheckbox.setSelected(true);
      repeatDaysField.setText(String.valueOf(everyNDays));
      if (!setTab) {
        intervalPane.setSelectedIndex(0);
        setTab = true;
      }
    } else {
      repeatCheckbox.setSelected(false);
      repeatDaysField.setText("");
    }
    /* end handle repeating */

    /* handling weekly data  */
    int[] days = r.getRepeatWeeklyDays();
    // All seven boxes are cleared first so days from a previously loaded reminder do not remain
    // ticked.
    wMonCheckbox.setSelected(false);
    wTueCheckbox.setSelected(false);
    wWedCheckbox.setSelected(false);
    wThuCheckbox.setSelected(false);
    wFriCheckbox.setSelected(false);
    wSatCheckbox.setSelected(false);
    wSunCheckbox.setSelected(false);

    // A null array leaves every day unticked; numbers outside 1-7 are skipped.
    if (days != null) {
      for (int i = 0; i < days.length; i++) {
        int day = days[i];
        if (day == 1) {
          wSunCheckbox.setSelected(true);
        } else if (day == 2) {
          wMonCheckbox.setSelected(true);
        } else if (day == 3) {
          wTueCheckbox.setSelected(true);
        } else if (day == 4) {
          wWedCheckbox.setSelected(true);
        } else if (day == 5) {
          wThuCheckbox.setSelected(true);
        } else if (day == 6) {
          wFriCheckbox.setSelected(true);
        } else if (day == 7) {
          wSatCheckbox.setSelected(true);
        }
        // The weekly tab is chosen only for exactly one non-zero day, e.g. {2} selects it but {2,
        // 6} leaves the choice to later sections.
        if ((!setTab) && (days.length == 1) && (days[0] != 0)) {
          intervalPane.setSelectedIndex(1);
          setTab = true;
        }
      }
    }

    int mmIdx = 0;
    // Modifiers 1-4 map to the same combo position; any other value, e.g. 7, falls back to
    // position 0.
    switch (r.getRepeatMonthlyModifier()) {
      case 1:
        mmIdx = 1;
        break;
      case 2:
        mmIdx = 2;
        break;
      case 3:
        mmIdx = 3;
        break;
      case 4:
        mmIdx = 4;
        break;
      default:
        mmIdx = 0;
        break;
    }
    mModifierChoice.setSelectedIndex(mmIdx);

    int wmIdx = 0;
    // Modifiers 1-6 map to the same combo position and anything else to 0, matching the seven
    // combo entries.
    switch (r.getRepeatWeeklyModifier()) {
      case 1:
        wmIdx = 1;
        break;
      case 2:
        wmIdx = 2;
        break;
      case 3:
        wmIdx = 3;
        break;
      case 4:
        wmIdx = 4;
        break;
      case 5:
        wmIdx = 5;
        break;
      case 6:
        wmIdx = 6;
        break;
      default:
        wmIdx = 0;
        break;
    }
    wModifierChoice.setSelectedIndex(wmIdx);
    /* done handling weekly */

    //do monthly data
    days = r.getRepeatMonthly();
    m1Checkbox.setSelected(false);
    m2Checkbox.setSelected(false);
    m3Checkbox.setSelected(false);
    m4Checkbox.setSelected(false);
    m5Checkbox.setSelected(false);
    m6Checkbox.setSelected(false);
    m7Checkbox.setSelected(false);
    m8Checkbox.setSelected(false);
    m9Checkbox.setSelected(false);
    m10Checkbox.setSelected(false);
    m11Checkbox.setSelected(false);
    m12Checkbox.setSelected(false);
    m13Checkbox.setSelected(false);
    m14Checkbox.setSelected(false);
    m15Checkbox.setSelected(false);
    m16Checkbox.setSelected(false);
    m17Checkbox.setSelected(false);
    m18Checkbox.setSelected(false);
    m19Checkbox.setSelected(false);
    m20Checkbox.setSelected(false);
    m21Checkbox.setSelected(false);
    m22Checkbox.setSelected(false);
    m23Checkbox.setSelected(false);
    m24Checkbox.setSelected(false);
    m25Checkbox.setSelected(false);
    m26Checkbox.setSelected(false);
    m27Checkbox.setSelected(false);
    m28Checkbox.setSelected(false);
    m29Checkbox.setSelected(false);
    m30Checkbox.setSelected(false);
    m31Checkbox.setSelected(false);
    mLastCheckbox.setSelected(false);

    // A null array leaves every day unticked; values outside 1-32 are skipped, and 32 ticks the
    // last-day box.
    if (days != null) {
      for (d = 0; d < days.length; d++) {
        // Same rule as weekly: a single non-zero day selects the monthly tab if no earlier section
        // did.
        if ((!setTab) && (days.length == 1) && (days[0] != 0)) {
          intervalPane.setSelectedIndex(2);
          setTab = true;
        }
        if (days[d] == 1) {
          m1Checkbox.setSelected(true);
        } else if (days[d] == 2) {
          m2Checkbox.setSelected(true);
        } else if (days[d] == 3) {
          m3Checkbox.setSelected(true);
        } else if (days[d] == 4) {
          m4Checkbox.setSelected(true);
        } else if (days[d] == 5) {
          m5Checkbox.setSelected(true);
        } else if (days[d] == 6) {
          m6Checkbox.setSelected(true);
        } else if (days[d] == 7) {
          m7Checkbox.setSelected(true);
        } else if (days[d] == 8) {
          m8Checkbox.setSelected(true);
        } else if (days[d] == 9) {
          m9Checkbox.setSelected(true);
        } else if (days[d] == 10) {
          m10Checkbox.setSelected(true);
        } else if (days[d] == 11) {
          m11Checkbox.setSelected(true);
        } else if (days[d] == 12) {
          m12Checkbox.setSelected(true);
        } else if (days[d] == 13) {
          m13Checkbox.setSelected(true);
        } else if (days[d] == 14) {
          m14Checkbox.setSelected(true);
        } else if (days[d] == 15) {
          m15Checkbox.setSelected(true);
        } else if (days[d] == 16) {
          m16Checkbox.setSelected(true);
        } else if (days[d] == 17) {
          m17Checkbox.setSelected(true);
        } else if (days[d] == 18) {
          m18Checkbox.setSelected(true);
        } else if (days[d] == 19) {
          m19Checkbox.setSelected(true);
        } else if (days[d] == 20) {
          m20Checkbox.setSelected(true);
        } else if (days[d] == 21) {
          m21Checkbox.setSelected(true);
        } else if (days[d] == 22) {
          m22Checkbox.setSelected(true);
        } else if (days[d] == 23) {
          m23Checkbox.setSelected(true);
        } else if (days[d] == 24) {
          m24Checkbox.setSelected(true);
        } else if (days[d] == 25) {
          m25Checkbox.setSelected(true);
        } else if (days[d] == 26) {
          m26Checkbox.setSelected(true);
        } else if (days[d] == 27) {
          m27Checkbox.setSelected(true);
        } else if (days[d] == 28) {
          m28Checkbox.setSelected(true);
        } else if (days[d] == 29) {
          m29Checkbox.setSelected(true);
        } else if (days[d] == 30) {
          m30Checkbox.setSelected(true);
        } else if (days[d] == 31) {
          m31Checkbox.setSelected(true);
        } else if (days[d] == 32) {
          mLastCheckbox.setSelected(true);
        }
      }
    }
    //end do monthly data
    repeatYearlyCheckbox.setSelected(r.getRepeatYearly());
    // Yearly has the lowest priority; if no section matched, whichever tab was already selected
    // stays shown.
    if ((!setTab) && (r.getRepeatYearly())) {
      intervalPane.setSelectedIndex(3);
      setTab = true;
    }

    // JCheckBox.setSelected fires no ActionEvent, so the enabled state and icons must be refreshed
    // by hand after the programmatic changes above.
    lastDayChecker();
    iconChecker();
  }


  /**
   * Writes every schedule field of r from the controls, overwriting what r held; nothing here is
   * validated except the daily count.
   */
  public void getScheduleData(Reminder r) {
    r.setRepeatYearly(repeatYearlyCheckbox.isSelected());

    //do weekly
    Vector dow = new Vector();
    int wm = 0;
    int[] days;

    // Combo position becomes the weekly modifier unchanged for 1-6, and 0 otherwise.
    switch (wModifierChoice.getSelectedIndex()) {
      case 1:
        wm = 1;
        break;
      case 2:
        wm = 2;
        break;
      case 3:
        wm = 3;
        break;
      case 4:
        wm = 4;
        break;
      case 5:
        wm = 5;
        break;
      case 6:
        wm = 6;
        break;
      default:
        wm = 0;
        break;
    }

    // Days are collected Sunday to Saturday, so the array comes out in ascending order.
    if (wSunCheckbox.isSelected()) {
      dow.addElement(1);
    }
    if (wMonCheckbox.isSelected()) {
      dow.addElement(2);
    }
    if (wTueCheckbox.isSelected()) {
      dow.addElement(3);
    }
    if (wWedCheckbox.isSelected()) {
      dow.addElement(4);
    }
    if (wThuCheckbox.isSelected()) {
      dow.addElement(5);
    }
    if (wFriCheckbox.isSelected()) {
      dow.addElement(6);
    }
    if (wSatCheckbox.isSelected()) {
      dow.addElement(7);
    }

    // Copies the Vector into an int array; with no boxes ticked the result is an empty array, not
    // null.
    days = new int[dow.size()];
    int i = 0;
    for (Enumeration en = dow.elements(); en.hasMoreElements(); ) {
      days[i] = (Integer) en.nextElement();
      i++;
    }

    // For example, every with Monday and Friday ticked gives setRepeatWeekly(0, {2, 6}).
    r.setRepeatWeekly(wm, days);
    dow = null;
    //end do weekly

    //do monthly
    ArrayList<Integer> dom = new ArrayList<Integer>();

    int mm = 0;

    // Combo position becomes the monthly modifier unchanged for 1-4, and 0 otherwise.
    switch (mModifierChoice.getSelectedIndex()) {
      case 1:
        mm = 1;
        break;
      case 2:
        mm = 2;
        break;
      case 3:
        mm = 3;
        break;
      case 4:
        mm = 4;
        break;
      default:
        mm = 0;
        break;
    }

    // Days are added in ascending order with the last-day box last as 32.
    if (m1Checkbox.isSelected()) {
      dom.add(1);
    }
    if (m2Checkbox.isSelected()) {
      dom.add(2);
    }
    if (m3Checkbox.isSelected()) {
      dom.add(3);
    }
    if (m4Checkbox.isSelected()) {
      dom.add(4);
    }
    if (m5Checkbox.isSelected()) {
      dom.add(5);
    }
    if (m6Checkbox.isSelected()) {
      dom.add(6);
    }
    if (m7Checkbox.isSelected()) {
      dom.add(7);
    }
    if (m8Checkbox.isSelected()) {
      dom.add(8);
    }
    if (m9Checkbox.isSelected()) {
      dom.add(9);
    }
    if (m10Checkbox.isSelected()) {
      dom.add(10);
    }
    if (m11Checkbox.isSelected()) {
      dom.add(11);
    }
    if (m12Checkbox.isSelected()) {
      dom.add(12);
    }
    if (m13Checkbox.isSelected()) {
      dom.add(13);
    }
    if (m14Checkbox.isSelected()) {
      dom.add(14);
    }
    if (m15Checkbox.isSelected()) {
      dom.add(15);
    }
    if (m16Checkbox.isSelected()) {
      dom.add(16);
    }
    if (m17Checkbox.isSelected()) {
      dom.add(17);
    }
    if (m18Checkbox.isSelected()) {
      dom.add(18);
    }
    if (m19Checkbox.isSelected()) {
      dom.add(19);
    }
    if (m20Checkbox.isSelected()) {
      dom.add(20);
    }
    if (m21Checkbox.isSelected()) {
      dom.add(21);
    }
    if (m22Checkbox.isSelected()) {
      dom.add(22);
    }
    if (m23Checkbox.isSelected()) {
      dom.add(23);
    }
    if (m24Checkbox.isSelected()) {
      dom.add(24);
    }
    if (m25Checkbox.isSelected()) {
      dom.add(25);
    }
    if (m26Checkbox.isSelected()) {
      dom.add(26);
    }
    if (m27Checkbox.isSelected()) {
      dom.add(27);
    }
    if (m28Checkbox.isSelected()) {
      dom.add(28);
    }
    if (m29Checkbox.isSelected()) {
      dom.add(29);
    }
    if (m30Checkbox.isSelected()) {
      dom.add(30);
    }
    if (m31Checkbox.isSelected()) {
      dom.add(31);
    }
    if (mLastCheckbox.isSelected()) {
      dom.add(32);
    }

    // Copies the list into an int array; none ticked gives an empty array.
    days = new int[dom.size()];
    i = 0;
    for (int day : dom) {
      days[i++] = day;
    }

    // For example, every other month with days 1, 15 and last ticked gives setRepeatMonthly(1, {1,
    // 15, 32}).
    r.setRepeatMonthly(mm, days);
    dom = null;
    //end do monthly

    r.setInitialDateInt(firstDayField.getDateInt());
    // An empty or non-numeric count makes Integer.parseInt throw, which stores 0, the same as
    // leaving the box unticked; a signed number such as -2 parses and is passed on as is.
    if (repeatCheckbox.isSelected()) {
      try {
        r.setRepeatDaily(Integer.parseInt(repeatDaysField.getText()));
      } catch (Exception ex) {
        r.setRepeatDaily(0);
      }
    } else {
      r.setRepeatDaily(0);
    }

    // An unticked box stores 0, which setScheduleData reads back as no last day.
    if (lastDayCheckbox.isSelected()) {
      r.setLastDateInt(lastDayField.getDateInt());
    } else {
      r.setLastDateInt(0);
    }
  }
}
