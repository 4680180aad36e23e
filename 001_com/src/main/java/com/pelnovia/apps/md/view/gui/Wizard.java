package com.pelnovia.apps.md.view.gui;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A dialog that steps through WizardPanes with Back, Next (Finish on the last pane) and Cancel buttons.
 * Next asks the current pane for the next one with storeValues(): null or the same pane keeps the
 * current pane (the pane may have closed the wizard itself); any other pane is shown next, and the
 * one left is told through goneAway(). Back returns to the pane shown before.
 */
public class Wizard extends SecondaryDialog {
  private final JPanel paneHolder = new JPanel(new BorderLayout());
  private final JButton backButton;
  private final JButton nextButton;
  /**
   * Panes shown before the current one, most recent first; Back pops from here.
   */
  private final Deque<WizardPane> history = new ArrayDeque<>();
  private WizardPane currentPane = null;

  public Wizard(Frame parent, PelnoviaGUI mdGUI, String title, WizardPane firstPane, boolean modal) {
    super(mdGUI, parent, title, modal);
    backButton = new JButton(strings.back);
    nextButton = new JButton(strings.next);
    JButton cancelButton = new JButton(strings.cancel);
    backButton.addActionListener(e -> backButtonPressed());
    nextButton.addActionListener(e -> nextButtonPressed());
    cancelButton.addActionListener(e -> goAway());

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(cancelButton);
    buttons.add(backButton);
    buttons.add(nextButton);
    JPanel p = new JPanel(new BorderLayout());
    p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    p.add(paneHolder, BorderLayout.CENTER);
    p.add(buttons, BorderLayout.SOUTH);
    getContentPane().add(p);
    getRootPane().setDefaultButton(nextButton);

    // The first pane is not put in the history, so Back starts disabled.
    showPane(firstPane, false);
    pack();
    Dimension size = getSize();
    // At least 560x420 even when the first pane is smaller.
    setSize(Math.max(size.width, 560), Math.max(size.height, 420));
    setLocationRelativeTo(parent);
  }

  /** shows the given pane after the current one; Back returns to the current one */
  public void showPane(WizardPane pane) {
    showPane(pane, true);
  }

  private void showPane(WizardPane pane, boolean remember) {
    // A null pane is ignored and the current pane stays.
    if (pane == null) return;
    if (currentPane != null && remember) history.push(currentPane);
    currentPane = pane;
    paneHolder.removeAll();
    JComponent comp = pane.getPanel();
    paneHolder.add(comp, BorderLayout.CENTER);
    backButton.setEnabled(!history.isEmpty());
    nextButton.setText(pane.isLastPane() ? strings.done : strings.next);
    // Called after the pane is in place and the buttons are set, so the pane may change them, for
    // example disable Next.
    pane.activated(this);
    paneHolder.revalidate();
    paneHolder.repaint();
  }

  public void setNextButtonEnabled(boolean enabled) {
    nextButton.setEnabled(enabled);
  }

  /** does what the Next (or Finish) button does */
  public void nextButtonPressed() {
    WizardPane pane = currentPane;
    if (pane == null) return;
    WizardPane next = pane.storeValues();
    // Stops here when the pane closed the wizard itself.
    if (next == null || !isDisplayable()) return;
    if (next == pane) {
      // a last pane that stays has stored its values: Done finishes the wizard
      if (pane.isLastPane()) goAway();
      return;
    }
    // The pane left is told before the next pane is activated.
    pane.goneAway();
    showPane(next, true);
  }

  private void backButtonPressed() {
    if (history.isEmpty()) return;
    currentPane.goneAway();
    currentPane = null;
    showPane(history.pop(), false);
  }

  @Override
  public void goneAway() {
    // Only the pane on show is told; panes in the history were told when they were left.
    if (currentPane != null) currentPane.goneAway();
  }
}
