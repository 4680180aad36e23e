/*
 * Dialog for editing an existing transaction reminder's description, schedule, auto-commit delay
 * and template transaction. The constructor builds the form and calls setFields to copy the
 * reminder into the widgets. Button 0 runs okButtonPressed, which validates the edited transaction
 * and the description, writes every field back onto the reminder, closes, syncs it, and then
 * queues a reminder-set auto-commit pass. Button 2 closes without touching the reminder.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class TxnReminderInfoWindow extends SecondaryDialog implements OKButtonListener {
    private Reminder reminder;
    private ReminderSet reminderSet;
    private ScheduleInfoPanel scheduleInfoPanel;
    private ReminderTxnEditPanel txnPanel;
    private JTextField descField;
    /**
     * Holds the strings "0" to "365", so an item's index equals its day count; okButtonPressed
     * relies on this when it saves the selected index.
     */
    private JComboBox autoCommitDaysChoice;
    private JCheckBox autoCommitCheckbox;

    public TxnReminderInfoWindow(PelnoviaGUI mdGUI, Frame parent, Reminder r, AccountBook book) {
        super(mdGUI, parent, mdGUI.getStr("r_txn_editwin"), true);
        this.reminder = r;
        this.reminderSet = book.getReminders();
        getContentPane().setLayout(new BorderLayout());
        JPanel mainPanel = new JPanel(new GridBagLayout());
        this.scheduleInfoPanel = new ScheduleInfoPanel(mdGUI);
        this.txnPanel = new ReminderTxnEditPanel(mdGUI, book, false);
        this.descField = new JTextField();
        this.autoCommitCheckbox = new JCheckBox(mdGUI.getStr("r_auto_commit_1"));
        String[] choices = new String[366];
        for (int i = 0; i < choices.length; i++) {
            choices[i] = String.valueOf(i);
        }
        this.autoCommitDaysChoice = new JComboBox<>(choices);
        JPanel autoCommitPanel = new JPanel();
        autoCommitPanel.add(this.autoCommitCheckbox);
        autoCommitPanel.add(this.autoCommitDaysChoice);
        autoCommitPanel.add(new JLabel(mdGUI.getStr("r_auto_commit_2"), 2));
        int currentY = 0;
        // Rows are stacked by bumping y. The label column has weight 0 and the field takes all
        // extra width, while the later rows span both columns.
        mainPanel.add(new JLabel(new StringBuffer().append(mdGUI.getResources().getString("r_desc")).append(": ").toString(), 2), AwtUtil.getConstraints(0, currentY, 0.0f, 0.0f, 1, 1, true, true));
        mainPanel.add(this.descField, AwtUtil.getConstraints(1, currentY, 1.0f, 0.0f, 1, 1, true, true));
        int currentY2 = currentY + 1;
        mainPanel.add(this.scheduleInfoPanel, AwtUtil.getConstraints(0, currentY2, 1.0f, 0.0f, 2, 1, true, true));
        int currentY3 = currentY2 + 1;
        mainPanel.add(autoCommitPanel, AwtUtil.getConstraints(0, currentY3, 1.0f, 0.0f, 2, 1, true, true));
        int currentY4 = currentY3 + 1;
        mainPanel.add(this.txnPanel, AwtUtil.getConstraints(0, currentY4, 1.0f, 0.0f, 2, 1, true, true));
        OKButtonPanel okBtnPanel = new OKButtonPanel(mdGUI, this);
        okBtnPanel.setBorder(new EmptyBorder(10, 5, 0, 10));
        mainPanel.add(okBtnPanel, AwtUtil.getConstraints(0, currentY4 + 1, 1.0f, 0.0f, 2, 1, true, true));
        mainPanel.setBorder(new EmptyBorder(5, 10, 5, 10));
        getContentPane().add(mainPanel, "Center");
        // The widgets are filled before pack, so the preferred size used below reflects the
        // populated content.
        setFields();
        try {
            pack();
        } catch (Exception e) {
        }
        Dimension psz = getPreferredSize();
        // Pads the packed size by 40 pixels in each direction.
        AwtUtil.setupWindow(this, psz.width + 40, psz.height + 40, parent);
    }

    private void setFields() {
        this.scheduleInfoPanel.setScheduleData(this.reminder);
        this.descField.setText(this.reminder.getDescription());
        int autoCommitDays = this.reminder.getAutoCommitDays();
        // A negative day count means auto-commit is off. For example, -1 leaves the box clear and
        // the combo on its first item, "0".
        this.autoCommitCheckbox.setSelected(autoCommitDays >= 0);
        if (autoCommitDays >= 0) {
            this.autoCommitDaysChoice.setSelectedItem(String.valueOf(autoCommitDays));
        }
        this.txnPanel.populateFields(this.reminder.getTransaction(), 0);
    }

    private void okButtonPressed() {
        // A null result stops here before anything on the reminder changes, and the dialog stays
        // open.
        AbstractTxn savedTxn = this.txnPanel.saveTransaction();
        if (savedTxn == null) {
            return;
        }
        String desc = this.descField.getText().trim();
        // A blank or whitespace-only description warns and refocuses the field. The schedule and
        // other fields are written only after this check passes, so a rejected OK leaves the
        // reminder untouched.
        if (desc != null && desc.length() == 0) {
            JOptionPane.showMessageDialog(this, this.mdGUI.getStr("missing_r_desc"), this.mdGUI.getStr("missing_r_desc_title"), 2);
            this.descField.requestFocusInWindow();
            return;
        }
        this.scheduleInfoPanel.getScheduleData(this.reminder);
        this.reminder.setDescription(desc);
        if (this.autoCommitCheckbox.isSelected()) {
            // The index is the day count; for example, item "7" at index 7 stores 7.
            this.reminder.setAutoCommitDays(this.autoCommitDaysChoice.getSelectedIndex());
        } else {
            this.reminder.setAutoCommitDays(-1);
        }
        // Stores the parent of whatever the panel saved, so the whole parent transaction becomes
        // the template.
        this.reminder.setTransaction(savedTxn.getParentTxn());
        goAwayNow();
        // The reminder is synced after the dialog closes. The auto-commit pass is queued with
        // invokeLater, so it runs after the current event has finished and sees the updated
        // reminder.
        this.reminder.syncItem();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                TxnReminderInfoWindow.this.reminderSet.autoCommitReminders();
            }
        });
    }

    @Override
    public void goneAway() {
        this.txnPanel.goneAway();
    }

    @Override
    public void buttonPressed(int buttonNum) {
        // Button 0 is the OK path and 2 closes. Any other number is ignored.
        if (buttonNum == 0) {
            okButtonPressed();
        } else if (buttonNum == 2) {
            goAwayNow();
        }
    }
}
