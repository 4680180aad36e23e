package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * A popup window that shows the attachments of a transaction.
 */
public class TransactionPopup extends PopupWindow implements AttachmentHolder {
    /**
     * Attachment popup that never takes focus. Two one-shot timers control when it appears and
     * disappears.
     */
    private AttachmentsPanel attachmentsPanel;
    private final JPanel mainPanel;
    private Timer showTimer;
    private Timer hideTimer;

    /** Default delay before the popup is shown */
    public static final int DEFAULT_SHOW_DELAY = 1500;

    /** This is how long the popup is displayed before it is hidden automatically */
    private static final int IDLE_DELAY = 3000;

    /**
     * This constant is not referenced anywhere in this class.
     */
    private static final int WAIT_BEFORE_HIDE_DELAY = 200;
    
    
    public TransactionPopup(PelnoviaGUI mdGUI) {
        super(mdGUI);

        setMinimumSize(new Dimension(300,200));
        setPreferredSize(new Dimension(300,200));
        setMaximumSize(new Dimension(400,600));
        
        // Not being focusable keeps the popup from taking focus away from the window underneath.
        setFocusable(false);
        setFocusableWindowState(false);
        
        // close the window on escape
        getRootPane().registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Escape sends a normal WINDOW_CLOSING event, so close handling is the same as for
                // any other close.
                TransactionPopup.this.dispatchEvent(new WindowEvent(TransactionPopup.this, WindowEvent.WINDOW_CLOSING));
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        
        mainPanel = new JPanel(new BorderLayout());
        
        attachmentsPanel = new AttachmentsPanel(mdGUI, this);
        mainPanel.add(attachmentsPanel, BorderLayout.NORTH);
        
        getContentPane().add(mainPanel);
        
        // set up timers for showing and hiding
        showTimer = new Timer(0, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(true);
            }
        });
        showTimer.setRepeats(false);
        // Coalescing plus no repeats means each timer fires at most once per start.
        showTimer.setCoalesce(true);
        
        hideTimer = new Timer(0, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        hideTimer.setRepeats(false);
        hideTimer.setCoalesce(true);
    }
    
    
    /**
     * Restarting the show timer resets any pending show. The hide timer is also armed so the popup
     * does not stay up forever.
     */
    public void showAfterInterval(int milliseconds) {
        showTimer.setInitialDelay(milliseconds);
        showTimer.restart();
        // automatically hide the tip after a bit more time
        hideAfterInterval(IDLE_DELAY);
    }
    
    public void hideAfterInterval(int milliseconds) {
        // only start the hide timer if it isn't already running
        if (!hideTimer.isRunning()) {
            hideTimer.setInitialDelay(milliseconds);
            hideTimer.start();
        }
    }
    
    public void showNow() {
        showAfterInterval(0);
    }
    
    public void hideNow() {
        hideAfterInterval(0);
    }
    
    public void setTransaction(AbstractTxn txn) {
        // Without attachments the size stays as it was set before, and only pack() runs.
        if(txn.hasAttachments()) {
            attachmentsPanel.setTransaction(txn);
            setMinimumSize(attachmentsPanel.getMinimumSize());
            setPreferredSize(attachmentsPanel.getMinimumSize());
        }

        pack();
    }

    @Override
    public void attachmentPressed() {
        hideNow();
    }

    @Override
    public void deleteAttachment(AbstractTxn txn, String attachmentID) {
        // do nothing with delete on the attachment popup
    }
}
