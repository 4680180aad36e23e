package com.pelnovia.apps.qemconvert;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Very simple progress window for the import.  Can be updated with the
 * progressUpdate() method from any thread; if it is called on the EDT,
 * it updates immediately; otherwise it uses EventQueue.invokeLater() to
 * update the progress bar safely, in a non-blocking manner.
 * <p>
 * To simplify the implementation, this is both an updater and the dialog
 * itself, unlike a pure MVC design.
 */
public class ProgressWindow extends JDialog implements OKButtonListener {

    private final JProgressBar _bar;
    private JLabel _label;
    private final OKButtonPanel _buttons;
    private final WindowAdapter _windowListener;
    // once dismissed, a show still queued from an earlier update must not bring the window back
    private boolean _dismissed;

    public ProgressWindow(Frame owner, File readFile, PelnoviaGUI mdGUI) {
        // Modal dialog, so setVisible(true) blocks the calling thread until the dialog is hidden.
        super(owner, mdGUI.getStr("qem_import_title"), true);
        // Closing from the title bar does nothing; the window is only hidden through the OK button
        // panel or owner closure.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        _bar = new JProgressBar();
        _label = new JLabel(" ");
        setLayout(new BorderLayout());
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        panel.add(new JLabel(mdGUI.getStr("qem_reading_from")), GridC.getc(0, 0).label());
        // show the absolute path of the file
        panel.add(new JLabel(readFile.getAbsolutePath()), GridC.getc(1, 0).field());
        panel.add(Box.createVerticalStrut(8), GridC.getc(0, 2));
        panel.add(_bar, GridC.getc(0, 3).colspan(2).fillx());
        panel.add(_label, GridC.getc(0, 4).colspan(2).fillx());
        add(panel, BorderLayout.CENTER);
        _buttons = new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK);
        _buttons.setBorder(BorderFactory.createEmptyBorder(0, 10, 8, 10));
        add(_buttons, BorderLayout.SOUTH);
        // The button row stays hidden until a null payload marks the end of the import.
        _buttons.setVisible(false);
        pack();

        // Without an owner there is nothing to listen to, so the listener stays null.
        if (owner != null) {
            _windowListener = new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    internalDispose();
                }
            };

            owner.addWindowListener(_windowListener);

        } else {
            _windowListener = null;
        }

        AwtUtil.centerWindow(this);
    }

    /**
     * You may call this method from any thread.  If it is called from outside
     * the AWT Event Dispatch Thread, EventQueue.invokeLater() is called
     * from within this method.  if you are on the AWT EDT, then the updates
     * are performed immediately.
     *
     * @param payload progress data object wrapper for the current progress,
     *                or <tt>null</tt> to signal we have finished.
     */
    public void progressUpdate(final ProgressData payload) {
        if (EventQueue.isDispatchThread()) {
            internalUpdate(payload, true);

        } else {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    internalUpdate(payload, false);
                }
            });
        }
    }

    private void internalUpdate(ProgressData payload, boolean fromUIThread) {
        // Null means finished: reveal the buttons and repack so the window grows to show them.
        if (payload == null) {
            _buttons.setVisible(true);
            // the change in size displays the button pane
            pack();

        } else {
            update(payload, fromUIThread);
        }
    }

    private void update(ProgressData progressData, boolean fromUIThread) {
        // A null message keeps the previous label text, so callers can update only the bar.
        if (progressData.getMessage() != null) {
            _label.setText(progressData.getMessage());
        }

        _bar.setIndeterminate(progressData.isIndeterminate());

        // Values are cast to int, so fractional progress is truncated; 100 total and 40.7 current
        // show 40.
        if (!progressData.isIndeterminate()) {
            _bar.setValue((int) progressData.getCurrent());
            _bar.setMaximum((int) progressData.getTotal());
        }

        internalShow(fromUIThread);
    }

    private void internalShow(boolean fromUIThread) {
        if (fromUIThread) {
            // Showing a modal dialog blocks, so on the EDT it is deferred to keep the current
            // update from stalling.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    if (!isShowing() && !_dismissed) {
                        setVisible(true);
                    }
                }
            });

        } else if (!isShowing() && !_dismissed) {
            setVisible(true);
        }
    }

    private void internalDispose() {
        // Detach the listener so the owner does not keep calling back into a hidden dialog.
        if (getOwner() != null) {
            getOwner().removeWindowListener(_windowListener);
        }

        _bar.setIndeterminate(false);
        _dismissed = true;
        setVisible(false);
    }

    /**
     * Handle the response buttons by hiding the window.
     *
     * @param answerCode code of the button that the user clicked
     */
    public void buttonPressed(int answerCode) {
        internalDispose();
    }
}
