/*
 * Modal yes/no dialog showing the extension signature warning text; whoever opens it reads
 * shouldLoadAnyway after it closes to decide whether to go on.
 */
package com.pelnovia.apps.md.view.gui.extensions;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public final class SignatureWarningWindow extends JDialog implements OKButtonListener {
  private OKButtonPanel buttonPanel;

  private boolean shouldLoadAnyway = false;

  SignatureWarningWindow(PelnoviaGUI mdGUI, Component parent) {
    // The true flag makes the dialog modal, so the caller's setVisible(true) returns only after
    // buttonPressed hides it.
    super(AwtUtil.getFrame(parent), mdGUI.getStr("warning"), true);

    // Passing this as the OKButtonListener lets the panel report answers to buttonPressed.
    buttonPanel = new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_YES_NO);

    JPanel p = new JPanel(new GridBagLayout());
    JPanel middle = new JPanel(new GridBagLayout());

    p.setBorder(new EmptyBorder(10, 10, 0, 10));

    p.add(new JTextPanel(mdGUI.getStr("ext_bad_sig_warning")),
          GridC.getc(0, 0).wxy(1, 1).fillboth().insets(10, 10, 0, 10));

    p.add(buttonPanel,
          GridC.getc(0, 1).wx(1).fillx().insets(10, 10, 10, 10));

    getContentPane().add(p);
    pack();
    AwtUtil.setupWindow(this, 4);
  }

  /**
   * Only meaningful once the dialog has been hidden; before that it holds the default false.
   */
  final boolean shouldLoadAnyway() {
    return shouldLoadAnyway;
  }

  // from OKButtonListener
  public void buttonPressed(int answerCode) {
    // Only ANSWER_YES means load anyway; every other code, and closing without a button, leaves
    // it false.
    if (answerCode == OKButtonPanel.ANSWER_YES) {
      shouldLoadAnyway = true;
    } else {
      shouldLoadAnyway = false;
    }
    setVisible(false);
  }
}
