/*
 * Modal dialog that edits a reminder's description, memo and schedule in place. The constructor
 * builds a grid form, fills it from the reminder with setFields, then packs and places the window
 * relative to its parent. When the user presses OK, okButtonPressed checks the description, writes
 * every field back into the same Reminder object and calls syncItem. When the user presses Cancel,
 * the window closes and the reminder keeps its values.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * A window for viewing/editing reminder properties.
 */

public class BasicReminderInfoWindow 
       extends SecondaryDialog 
       implements OKButtonListener {

    /** The reminder being displayed in this window. */
    private Reminder reminder;

    /** The reminder set associated with our reminder. */
    private ReminderSet reminderSet;

    /** Displays and edits information about a schedule. */
    private ScheduleInfoPanel scheduleInfoPanel;
    
    /** The description field. */
    private JTextField descField;
    
    /** The memo field. */
    private JTextArea memoField;

    /**
     * Create a reminder info window for reminder r.
     */
    public BasicReminderInfoWindow(PelnoviaGUI mdGUI,
				   Reminder r, 
				   ReminderSet rs,
				   Frame parent) {
      super(mdGUI, parent, mdGUI.getStr("r_gen_editwin"), true);
      reminder = r;
      reminderSet = rs;

      getContentPane().setLayout(new BorderLayout());
      JPanel mainPanel = new JPanel(new GridBagLayout());
      
      scheduleInfoPanel = new ScheduleInfoPanel(mdGUI);
      descField = new JTextField();
      memoField = new JTextArea(5, 40);
      memoField.setWrapStyleWord(true);
      memoField.setLineWrap(true);

      // Labels sit in column 0 and the description field in column 1. The memo and schedule panels
      // span both columns, and only the memo row has a vertical weight of 1, so it takes any extra
      // height.
      mainPanel.add(new JLabel(mdGUI.getResources().getString("r_desc")+": ",
                               JLabel.LEFT),
                    AwtUtil.getConstraints( 0, 0, 0f, 0f, 1, 1, true, true));
      mainPanel.add(descField, AwtUtil.getConstraints( 1, 0, 1f, 0f, 1, 1, true, true));
      mainPanel.add(new JLabel(mdGUI.getResources().getString("r_memo")+": ",
                               JLabel.LEFT),
                    AwtUtil.getConstraints( 0, 1, 0f, 0f, 1, 1, true, true));
      mainPanel.add(new JScrollPane(memoField), AwtUtil.getConstraints( 0, 2, 1f, 1f, 2, 1, true, true));
      mainPanel.add(scheduleInfoPanel, AwtUtil.getConstraints( 0, 3, 1f, 0f, 2, 1, true, true));
      OKButtonPanel okBtnPanel = new OKButtonPanel(mdGUI, this);
      okBtnPanel.setBorder(new EmptyBorder(10, 5, 0, 10));
      mainPanel.add(okBtnPanel,
		    AwtUtil.getConstraints(0, 4, 1f, 0f, 2, 1, true, true));
      
      mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

      getContentPane().add(mainPanel, BorderLayout.CENTER);

      // The fields are filled before pack, so the packed size reflects the loaded text.
      setFields();

      try {
	pack();
      } catch (Exception e) {}
      // The window is set to the packed preferred size plus 40 pixels in each direction.
      Dimension psz = getPreferredSize();
      AwtUtil.setupWindow(this,
                          psz.width+40,
                          psz.height+40,
                          parent);
    }

    /**
     * Move data from the reminder into the window.
     */
    private void setFields() {
      scheduleInfoPanel.setScheduleData(reminder);
      descField.setText(reminder.getDescription());
      memoField.setText(reminder.getMemo());
    }

    /**
     * Validate the fields and store them in the reminder.
     */
    private void okButtonPressed() {
      // If the trimmed description is empty (for example, only spaces), nothing is saved. The user
      // gets a warning, focus returns to the field, and the dialog stays open.
      String desc = descField.getText().trim();
      if (desc != null && desc.length() == 0) {
	JOptionPane.showMessageDialog(this,
				      mdGUI.getStr("missing_r_desc"),
				      mdGUI.getStr("missing_r_desc_title"),
				      JOptionPane.WARNING_MESSAGE);
	descField.requestFocusInWindow();
	return;
      }

      // The schedule is copied into the reminder first, then the trimmed description and the
      // untrimmed memo. The window is hidden before syncItem commits the changed reminder.
      scheduleInfoPanel.getScheduleData(reminder);
      reminder.setDescription(desc);
      reminder.setMemo(memoField.getText());
      setVisible(false);
      reminder.syncItem();
    }

    @Override
    public void buttonPressed(int buttonNum) {
	// ANSWER_OK saves and ANSWER_CANCEL closes without saving; other numbers do nothing.
	if (buttonNum == OKButtonPanel.ANSWER_OK) {
	  okButtonPressed();
        } else if(buttonNum == OKButtonPanel.ANSWER_CANCEL) {
	  goAwayNow();
        }
    }
}
