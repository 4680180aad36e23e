/*
 * Shows a caller-supplied component above an OKButtonPanel whose buttons are built from the given
 * question type and resource bundle. The panel reports the chosen button through buttonPressed,
 * which records the answer and hides the dialog. The static helpers build a dialog, show it and
 * then read getAnswer. For a modal dialog, setVisible(true) blocks until buttonPressed hides it,
 * so that read sees the user's choice.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Generic Question Dialog
 */

public class GenericDialog extends JDialog
    implements OKButtonListener {
  /** the possible answers */
  public static final int ANSWER_YES = 0;
  public static final int ANSWER_NO = 1;
  public static final int ANSWER_CANCEL = 2;

  /** the question types */
  public static final int QUESTION_OK = 0;
  public static final int QUESTION_YES_NO = 1;
  public static final int QUESTION_YES_NO_CANCEL = 2;
  public static final int QUESTION_OK_CANCEL = 3;
	  
  /**
   * Until buttonPressed runs, getAnswer reports ANSWER_CANCEL.
   */
  private int answer = ANSWER_CANCEL; // default

  public GenericDialog(String title, Component c,
                               int questionType, Frame f, ResourceBundle resources) {
    // Modal, and passes -1 to OKButtonPanel as the default answer.
    this(title, c, questionType, f, resources, true, -1);
  }
  public GenericDialog(String title, Component c,
                               int questionType, Frame f, ResourceBundle resources,
                               boolean modal, int defaultAnswer) {
 	this(title, c, questionType, f, resources, modal, defaultAnswer, null);
  }

  public GenericDialog(String title, Component c,
                               int questionType, Frame f, ResourceBundle resources,
                               boolean modal, int defaultAnswer, JButton[] extraButtons) {
    // The modal flag goes to JDialog here, so it must be chosen at construction time.
    super(f, title, modal);

    // an OK button panel dynamically handles this for us
    OKButtonPanel bp = new OKButtonPanel(resources, this, questionType, defaultAnswer);
    // Null means the panel shows only the buttons for the question type.
    if(extraButtons != null) {
      bp.setExtraButtons(extraButtons);
    }
    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(10, 10, 10, 10));
    // Weight 1 on both axes plus fill both gives all extra space to the supplied component when
    // the dialog is resized.
    p.add(c, GridC.getc(0,0).wxy(1, 1).fillboth());
    p.add(Box.createVerticalStrut(16), GridC.getc(0,1).wx(1));

    // now the OK/Cancel button panel
    p.add(bp, GridC.getc(0, 1).fillx());

    PelnoviaLAF.fixForMacRecursive(p);
    getContentPane().add(p);
    AwtUtil.setupWindow(this, f);
  }
  
  public int getAnswer() {
    return answer;
  }

  public void buttonPressed(int buttonNum) {
    // The button number is stored unchanged, so the ANSWER_ constants must match what
    // OKButtonPanel passes in.
    answer = buttonNum;
    setVisible(false);
  }

  public static int askQuestion(String title, String question,
                                 int questionType, JComponent parentComp, ResourceBundle resources) {
    GenericDialog win =
        new GenericDialog(title, new JTextPanel(question),
            questionType,
            AwtUtil.getFrame(parentComp), resources,
            questionType != QUESTION_OK, ANSWER_YES);
    win.setVisible(true);
    return win.getAnswer();
  }

  /** opens a simple dialog with a JComponent within it and returns the answer */
  public static int showDialog(String title, JComponent comp,
                               int questionType, Component parentComp, ResourceBundle resources) {
    return showDialog(title, comp, questionType, parentComp, resources, null);
  }

  /** opens a simple dialog with a JComponent within it and returns the answer */
  public static int showDialog(String title, JComponent comp,
                               int questionType, Component parentComp, ResourceBundle resources,
                               JButton[] extraButtons) {
    GenericDialog win =
            new GenericDialog(title, comp,
                    questionType,
                    AwtUtil.getFrame(parentComp), resources,
                    questionType != QUESTION_OK, ANSWER_YES, extraButtons);
    win.setVisible(true);
    return win.getAnswer();
  }
}
