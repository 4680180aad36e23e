/*
 * Dialog that edits an existing loan reminder in place. setFields copies the reminder's schedule,
 * description, auto-commit days and transaction into the controls. OK saves the transaction first;
 * if that fails, nothing else is written and the dialog stays open. Otherwise the schedule,
 * description and auto-commit setting are written back to the same Reminder, it is marked as a
 * loan, the dialog closes and the reminder is synced. Cancel closes the dialog without writing
 * anything.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.util.DateUtil;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * A dialog used to add or edit loan reminders
 */
public class LoanTxnReminderInfoWindow extends SecondaryDialog implements OKButtonListener {
	private Reminder reminder;
	private AccountBook book;
	private Account account;

	private ScheduleInfoPanel scheduleInfoPanel;
	private LoanReminderTxnEditPanel txnPanel;
	private JTextField descField;
	private JComboBox autoCommitDaysChoice;
	private JCheckBox autoCommitCheckbox;

	/**
	 * Constructor
	 */
	public LoanTxnReminderInfoWindow(PelnoviaGUI mdGUI, Frame parent, Reminder r, AccountBook book, Account loanAccount) {
		super(mdGUI, parent, mdGUI.getStr("r_txn_editwin"), true);
		// The edits are written into this same object rather than into a copy.
		reminder = r; // keep the original so the edits are applied to it
		this.book = book;
		account = loanAccount;

		getContentPane().setLayout(new BorderLayout());
		JPanel mainPanel = new JPanel(new GridBagLayout());
		scheduleInfoPanel = new ScheduleInfoPanel(mdGUI);
		txnPanel = new LoanReminderTxnEditPanel(mdGUI, book, account, false);
		descField = new JTextField();
		autoCommitCheckbox = new JCheckBox(mdGUI.getStr("r_auto_commit_1"));
		// Items "0" to "365", so each index equals its day count; okButtonPressed relies on this
		// by saving getSelectedIndex directly.
		String[] choices = new String[366];
		for (int i=0; i<choices.length; i++) {
			choices[i] = String.valueOf(i);
		}
		autoCommitDaysChoice = new JComboBox(choices);
		JPanel autoCommitPanel = new JPanel();
		autoCommitPanel.add(autoCommitCheckbox);
		autoCommitPanel.add(autoCommitDaysChoice);
		autoCommitPanel.add(new JLabel(mdGUI.getStr("r_auto_commit_2"), JLabel.LEFT));

		int currentY = 0;

		// description field
		mainPanel.add(new JLabel(mdGUI.getResources().getString("r_desc") + ": ", JLabel.LEFT),
		    AwtUtil.getConstraints(0, currentY, 0f, 0f, 1, 1, true, true));
		mainPanel.add(descField, AwtUtil.getConstraints(1, currentY++, 1f, 0f, 1, 1, true, true));
		mainPanel.add(scheduleInfoPanel, AwtUtil.getConstraints(0, currentY++, 1f, 0f, 2, 1, true, true));
		mainPanel.add(autoCommitPanel, AwtUtil.getConstraints(0, currentY++, 1f, 0f, 2, 1, true, true));
		mainPanel.add(txnPanel, AwtUtil.getConstraints(0, currentY++, 1f, 0f, 2, 1, true, true));

		OKButtonPanel okBtnPanel = new OKButtonPanel(mdGUI,this);
		okBtnPanel.setBorder(new EmptyBorder(10,5,0,10));
		mainPanel.add(okBtnPanel, AwtUtil.getConstraints(0, currentY++, 1f, 0f, 2, 1, true, true));

		mainPanel.setBorder(new EmptyBorder(5,10,5,10));

		getContentPane().add(mainPanel, BorderLayout.CENTER);

		setFields();

		// Any exception from pack is ignored; the window is then sized from its preferred size
		// plus 40 pixels in each direction.
		try { pack(); } catch (Exception e) {}
		Dimension psz = getPreferredSize();
		AwtUtil.setupWindow(this, psz.width+40, psz.height+40, parent);
	}

	private void setFields() {
		//sets the global period stuff
		scheduleInfoPanel.setScheduleData(reminder);

		// set the description
		descField.setText(reminder.getDescription());

		// autocommit info
		int autoCommitDays = reminder.getAutoCommitDays();
		// A negative day count means auto-commit is off; in that case the day choice keeps its
		// default first item.
		autoCommitCheckbox.setSelected(autoCommitDays>=0);
		if (autoCommitDays>=0) {
			autoCommitDaysChoice.setSelectedItem(String.valueOf(autoCommitDays));
		}

		// The transaction editor is filled from the reminder's transaction, with today's date from
		// DateUtil.getStrippedDateInt.
		txnPanel.populateFields(reminder.getTransaction(), DateUtil.getStrippedDateInt());
	}

	/**
	 * The OK button has been pressed. Set the values we've extracted and
	 * save the data
	 */
	private void okButtonPressed() {
		// If the transaction cannot be saved, the method returns before touching the reminder, and
		// the dialog stays open.
		if (!txnPanel.saveTransaction(reminder.getTransaction())) {
			return;
		}

		scheduleInfoPanel.getScheduleData(reminder);

		// description
		reminder.setDescription(descField.getText());

		// autocommit stuff
		if (autoCommitCheckbox.isSelected()) {
			reminder.setAutoCommitDays(autoCommitDaysChoice.getSelectedIndex());
		} else {
			// -1 is the "off" value, matching the >= 0 check in setFields.
			reminder.setAutoCommitDays(-1);
		}

		reminder.setLoan(true);

		// The dialog closes before syncItem is called on the edited reminder.
		goAwayNow();

		reminder.syncItem();
	}

	/**
	 * Called when the dialog has closed
	 */
	public void goneAway() {
		// Forwarded so the transaction panel can also react to the dialog closing.
		txnPanel.goneAway();
	}

	/**
	 * Implement interface OKButtonListener
	 */
	public void buttonPressed(int buttonNum) {
		// ANSWER_OK is OK and ANSWER_CANCEL is Cancel. Cancel closes the dialog without saving anything.
		if (buttonNum == OKButtonPanel.ANSWER_OK) okButtonPressed();
		else if (buttonNum == OKButtonPanel.ANSWER_CANCEL) goAwayNow();
	}
}
