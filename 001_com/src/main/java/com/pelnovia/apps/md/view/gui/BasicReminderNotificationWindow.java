/*
 * Shows a reminder's memo read-only in a dialog with Defer and Acknowledge buttons. Acknowledge is
 * enabled, made the default button and acted on only when the caller passes recordable.
 * Acknowledging stores eventDate as the reminder's acknowledged date and syncs it before closing.
 * Deferring just closes and leaves the reminder unchanged.
 */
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

public class BasicReminderNotificationWindow
extends SecondaryDialog
implements ActionListener
{
	private Reminder reminder;
	private AccountBook book;
	private PelnoviaGUI pelnoviaGUI;
	/**
	 * Gates acknowledgement twice: in whether the button is enabled and again in actionPerformed.
	 */
	private boolean recordable = false;
	/**
	 * The date written as the acknowledged date when the reminder is recorded.
	 */
	private int eventDate;

	private JButton ackButton;
	private JButton deferButton;

	private JTextArea memoField;
	private JPanel detailPanel;

  public BasicReminderNotificationWindow(PelnoviaGUI mdGUI,
					 AccountBook book,
                                         Reminder r, 
					 int eventDate,
					 boolean recordable,
                                         Frame parent)
	{
	super(mdGUI, parent, mdGUI.getResources().getString("r_not_win"), true);
	  
	reminder = r;
	this.book = book;
	pelnoviaGUI = mdGUI;
	this.recordable = recordable;
	this.eventDate = eventDate;


	JPanel mainPanel = new JPanel(new GridBagLayout());
	JPanel buttonPanel = new JPanel(new GridBagLayout());

        memoField = new JTextArea(5, 45);
        memoField.setWrapStyleWord(true);
        memoField.setLineWrap(true);

	// create the acknowledge/defer buttons
	ackButton = new JButton(mdGUI.getResources().getString("r_b_ack"));
	deferButton = new JButton(mdGUI.getResources().getString("r_b_defer"));

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(mainPanel, BorderLayout.CENTER);

    // add the elements to our panel
	  memoField.setEditable(false);

	  memoField.setText(reminder.getMemo());

	// add stuff to the main panel
	  mainPanel.add(new JScrollPane(memoField), AwtUtil.getConstraints(0,0,1,1,1,1,true,true));
	  mainPanel.add(buttonPanel, AwtUtil.getConstraints(0,1,1,0,1,1,true,true));

	  // The strut's column is the only one with horizontal weight, so extra width goes to it and
	  // the two buttons stay at their preferred width.
	  buttonPanel.add(Box.createHorizontalStrut(50), AwtUtil.getConstraints(1,0,1,0,1,1,true,true));
	  buttonPanel.add(deferButton, AwtUtil.getConstraints(3,0,0,0,1,1,true,true,10,10,10,10));
	  buttonPanel.add(ackButton, AwtUtil.getConstraints(4,0,0,0,1,1,true,true,10,0,10,10));

      ackButton.addActionListener( this );
      deferButton.addActionListener( this );

	ackButton.setEnabled(recordable);

      setEscapeKeyCancels( true );

      if(recordable)
      	getRootPane().setDefaultButton( ackButton );
	
      // Any exception from pack is ignored, and the window is still sized from its preferred size
      // below.
      try {
        pack();
      }
      catch (Exception e) {
      }

	// get the window setup
      Dimension prefSz = getPreferredSize();
      // Adds 20 pixels to both the preferred width and height.
      AwtUtil.setupWindow(this, prefSz.width + 20, prefSz.height + 20, parent);
	}

  /**
   * Closes without touching the reminder, so it stays unacknowledged.
   */
  private void deferReminder() {
    goAwayNow();
  }

  /**
   * The acknowledged date is set before syncItem so the synced reminder carries the new date.
   */
  private void recordReminder() {
    reminder.setAcknowledgedInt(eventDate);
    reminder.syncItem();
    goAwayNow();
  }
  public void actionPerformed(ActionEvent evt)
  {
    if(evt.getSource() == deferButton) {
      deferReminder();
    }
    else if( (evt.getSource() == ackButton) && recordable) {
      recordReminder();
    }
  }
}
