/*
 * Shows a dialog with the app icon, a label and, optionally, a progress bar while a Runnable runs
 * on its own thread. invokeTask starts the worker, shows the dialog, and clears the task fields
 * once setVisible returns. The worker waits until the dialog is visible, runs the task, then hides
 * the dialog on the event thread. goingAway refuses to close while a task is set.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class TaskIndicator extends SecondaryDialog  implements Runnable {

  private Runnable task = null;
  private Thread taskThread = null;
  private JLabel label;
  private Component parent;
  private JProgressBar progressBar = null;

  public TaskIndicator(PelnoviaGUI mdGUI, Component parent) {
    this(mdGUI, parent, false);
  }

  public TaskIndicator(PelnoviaGUI mdGUI, Component parent, boolean showProgress) {
    super(mdGUI, AwtUtil.getFrame(parent), "", true);
    // Closing from the window frame is ignored; the dialog hides only when taskFinished runs.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    this.parent = parent;

    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(12,12,12,12));

    int y = 0;
    p.add(new JLabel(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png")), GridC.getc(0,0).rightInset(12).rowspan(2));
    p.add(label = new JLabel(" "), showProgress ? GridC.getc(1,0).wxy(1, 1).fillx().south() : GridC.getc(1,  0).wxy(1, 1).fillboth());
    if (showProgress)
      p.add(progressBar = new JProgressBar(0, 100), GridC.getc(1,1).wxy(1, 1).fillx().north());

    // A rigid area spanning both rows and columns gives the content a minimum size of 400x88.
    p.add(Box.createRigidArea(new Dimension(400, 88)), GridC.getc(0,  0).rowspan(2).colspan(2));
    getContentPane().add(p);
  }

  public void setValue(double value) {
    if (progressBar==null)
      return;
    // A negative value switches the bar to indeterminate mode. Otherwise a fraction maps to a
    // percent, e.g. 0.456 rounds to 46, and anything above 1 is capped at 100.
    if (value<0) {
      progressBar.setIndeterminate(true);
    } else {
      progressBar.setIndeterminate(false);
      progressBar.setValue((int)Math.min(100, Math.round(value*100)));
      progressBar.repaint();
    }
  }

  public void setLabel(String newLabel) {
    label.setText(newLabel);
  }

  public void invokeTask(Runnable task, String taskLabel) {
    label.setText(taskLabel);
    AwtUtil.setupWindow(this, parent);
    this.task = task;
    taskThread = new Thread(this, "TaskIndicator:"+taskLabel);
    taskThread.start();
    toFront();
    setVisible(true);
    this.task = null;
    taskThread = null;
  }

  public void run() {
    // wait for window to show
    while(!isVisible()) {
      // Polling every 250 ms keeps the task from finishing and hiding the dialog before
      // setVisible(true) has shown it.
      try {
        synchronized(this) {
          wait(250);
        }
      } catch (Throwable t) { }
    }
    try {
      task.run();
    } catch (Throwable t) {
      String errorMsg = "Exception running task: "+t;
      System.err.println(errorMsg);
      t.printStackTrace(System.err);
    } finally {
      taskFinished();
    }
  }

  public synchronized boolean goingAway() {
    if (task!=null)
      return false;
    return true;
  }

  private synchronized void taskFinished() {
    task = null;
    taskThread = null;
    // Hiding is posted to the event dispatch thread because Swing components must be changed
    // there.
    Runnable r = new Runnable() {
      public void run() {
        setVisible(false);
      }
    };
    SwingUtilities.invokeLater(r);
  }
}
