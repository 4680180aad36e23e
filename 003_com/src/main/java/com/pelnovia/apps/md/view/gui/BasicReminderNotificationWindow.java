package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Reminder;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The window that notifies the user about a due reminder.
 */
public class BasicReminderNotificationWindow 
       extends SecondaryDialog 
       implements ActionListener
{
    /** The reminder about which we are notifying the user. */
    private Reminder reminder;

    /** The pelnovia book associated with this window. */
    private AccountBook book;
    
    /** The reference to our main pelnovia object. */
    private PelnoviaGUI pelnoviaGUI;

    /** True if the reminder can be acknowledged. */
    private boolean recordable = false;

    /**
     * Date that is recorded as acknowledged if the "acknowledge"
     * button is pressed.
     */
    private int eventDate;

    /** Buttons. */
    private JButton ackButton;
    private JButton deferButton;
    
    /** A text area that displays the memo. */
    private JTextArea memoField;

    /** The panel containing the detail information about this notification. */
    private JPanel detailPanel;

    /**
     * Create a notification window for the passed-in reminder, commanded
     * by PelnoviaGUI, parent'd off of Frame (not necessarily a
     * will-be-visible Frame).
     */
    public BasicReminderNotificationWindow(PelnoviaGUI mdGUI,
					   AccountBook book,
					   Reminder r, 
					   int date,
					   boolean recordable,
					   Frame parent) {
      // The trailing true makes the dialog modal.
      super(mdGUI, parent, mdGUI.getResources().getString("r_not_win"), true);
      reminder = r;
      this.book = book;
      pelnoviaGUI = mdGUI;
      this.recordable = recordable;
      eventDate = date;
      JPanel mainPanel = new JPanel(new GridBagLayout());
      JPanel buttonPanel = new JPanel(new GridBagLayout());

      memoField = new JTextArea(5, 45);
      memoField.setWrapStyleWord(true);
      memoField.setLineWrap(true);
      ackButton = new JButton(mdGUI.getResources().getString("r_b_ack"));
      deferButton = new JButton(mdGUI.getResources().getString("r_b_defer"));

      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(mainPanel, BorderLayout.CENTER);
      memoField.setEditable(false);
      memoField.setText(reminder.getMemo());
      mainPanel.add(new JScrollPane(memoField), AwtUtil.getConstraints( 0, 0, 1f, 1f, 1, 1, true, true));
      mainPanel.add(buttonPanel, AwtUtil.getConstraints( 0, 1, 1f, 0f, 1, 1, true, true));
      // The strut takes all the extra width, which keeps the two buttons pushed to the right.
      buttonPanel.add(Box.createHorizontalStrut(50), AwtUtil.getConstraints( 1, 0, 1f, 0f, 1, 1, true, true));
      buttonPanel.add(deferButton,
		      AwtUtil.getConstraints( 3, 0, 0f, 0f, 1, 1, true, true, 10, 10, 10, 10));
      buttonPanel.add(ackButton,
		      AwtUtil.getConstraints( 4, 0, 0f, 0f, 1, 1, true, true, 10, 0, 10, 10));
      
      ackButton.addActionListener(this);
      deferButton.addActionListener(this);

      // A reminder that cannot be recorded still shows the acknowledge button, greyed out, and
      // Enter is not bound to it.
      ackButton.setEnabled(recordable);
      if (recordable)
        getRootPane().setDefaultButton(ackButton);

      try {
	pack();
      } catch (Exception e) {}
      Dimension prefSz = getPreferredSize();
      AwtUtil.setupWindow(this,
                          prefSz.width+20,
                          prefSz.height+20,
                          parent);
    }

    /** Close the window without acknowledging the reminder. */
    private void deferReminder() {
        goAwayNow();
    }

    /** Mark the reminder as acknowledged for the event date and close. */
    private void recordReminder() {
      // The date given to the constructor is recorded, not today's date, so an overdue event is
      // marked for its own date.
      reminder.setAcknowledgedInt(eventDate);
      reminder.syncItem();
      goAwayNow();
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
	if (evt.getSource() == deferButton)
          deferReminder();
	else if (evt.getSource() == ackButton && recordable)
          recordReminder();
    }
}
