package com.pelnovia.apps.md.view.gui;

import javax.swing.JOptionPane;

/**
 * A question with yes and no (and, if allowed, cancel) buttons in a modal dialog.
 */
public class QuestionDialog {

  /**
   * Asks the question and returns 0 for yes, 1 for no and 2 for cancel; closing the dialog counts as
   * cancel when cancel is offered, else as no.
   */
  public static int askQuestion(String title, String question, PelnoviaGUI mdGUI, boolean allowCancel) {
    // A null parent centers the dialog on the screen; the app icon replaces the standard question
    // icon.
    int result = JOptionPane.showConfirmDialog(null, question, title,
        allowCancel ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION,
        JOptionPane.QUESTION_MESSAGE,
        mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"));
    if (result == JOptionPane.YES_OPTION) return 0;
    if (result == JOptionPane.NO_OPTION) return 1;
    return allowCancel ? 2 : 1;
  }
}
