/*
 * Builds a row of dialog buttons for one of four question types and wires each button to an action
 * that reports a numeric answer code to an OKButtonListener. The constructor resolves the default
 * answer and creates only the buttons the question type needs. It lays them out after a strut, in
 * an order set by the default answer and by whether the OS name contains "MAC". Until the panel is
 * inside a window its root pane is null, so setDefaultButton is queued on the event thread. That
 * call marks the default button and binds Enter and Escape on the panel. A static helper builds a
 * separate OK/Cancel/alternate panel without any instance.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Panel that contains OK/Cancel buttons for a JDialog, or Yes/No/Cancel, etc.
 */

public class OKButtonPanel extends JPanel {

    /**
     * Question types choose which buttons the constructor creates; any value other than the three
     * multi-button types gets a lone OK button.
     */
    public static final int QUESTION_OK = 0;
    public static final int QUESTION_YES_NO = 1;
    public static final int QUESTION_YES_NO_CANCEL = 2;
    public static final int QUESTION_OK_CANCEL = 3;

    /**
     * OK and YES share code 0, so a listener tells them apart only by the question type it asked.
     */
    public static final int ANSWER_OK = 0;
    public static final int ANSWER_YES = 0;
    public static final int ANSWER_NO = 1;
    public static final int ANSWER_CANCEL = 2;

    /**
     * Code 0 resolves to OK or YES depending on the question type.
     */
    public static final int DEFAULT_DEFAULT_ANSWER = 0;

    private static boolean isMac = false;

    static {
        // Evaluated once when the class loads, as a case-insensitive substring test: "Mac OS X"
        // gives true and "Windows 10" false.
        isMac = System.getProperty("os.name", "").toUpperCase().indexOf("MAC") >= 0;
    }

    /**
     * Indicates which button press is the default.
     */
    public enum Answer {
        OK(ANSWER_OK, "ok"),
        YES(ANSWER_YES, "yes"),
        NO(ANSWER_NO, "no"),
        CANCEL(ANSWER_CANCEL, "cancel");

        int answerCode;
        String answerKey;

        Answer(int answerCode, String answerKey) {
            this.answerCode = answerCode;
            this.answerKey = answerKey;
        }

        /**
         * NO and CANCEL codes map directly; any other code, including 0 or an unknown value such
         * as 7, gives OK for QUESTION_OK or QUESTION_OK_CANCEL and YES for every other type. For
         * example, (0, QUESTION_YES_NO) gives YES.
         */
        static Answer answerForDefaultCode(int answerCode, int questionType) {
            switch (answerCode) {
                case ANSWER_NO:
                    return Answer.NO;
                case  ANSWER_CANCEL:
                    return Answer.CANCEL;
                default:
                    if (questionType == QUESTION_OK || questionType == QUESTION_OK_CANCEL) {
                        return Answer.OK;
                    }
                    return Answer.YES;
            }
        }
    }

    private JButton okButton = null;
    private JButton yesButton = null;
    private JButton noButton = null;
    private JButton cancelButton = null;
    private MDAction okAction = null;
    private MDAction yesAction = null;
    private MDAction noAction = null;
    private MDAction cancelAction = null;
    /**
     * Set in the constructor to the action matching defaultAnswer.
     */
    private MDAction defaultAction;
    private Answer defaultAnswer;
    /**
     * Kept so fireCancelAction can tell whether this panel has a Cancel button.
     */
    private int buttonSet;

    private OKButtonListener listener;
    /**
     * Inside the anonymous Runnable below, this refers to the Runnable, so the panel is reached
     * through this field.
     */
    private OKButtonPanel thisPanel;
   
    public OKButtonPanel(PelnoviaGUI mdGUI, OKButtonListener listener, int buttonSet) {
        this(mdGUI.getResources(), listener, buttonSet, DEFAULT_DEFAULT_ANSWER);
    }

    public OKButtonPanel(PelnoviaGUI mdGUI, OKButtonListener listener, int buttonSet, int defaultButton) {
        this(mdGUI.getResources(), listener, buttonSet, defaultButton);
    }

    public OKButtonPanel(PelnoviaGUI mdGUI, OKButtonListener listener) {
        this(mdGUI.getResources(), listener, OKButtonPanel.QUESTION_OK_CANCEL, DEFAULT_DEFAULT_ANSWER);
    }

    public OKButtonPanel(final Resources resources, OKButtonListener listener) {
        this(resources, listener, OKButtonPanel.QUESTION_OK_CANCEL, DEFAULT_DEFAULT_ANSWER);
    }

    public OKButtonPanel(final Resources resources,
                         OKButtonListener listener, int buttonSet, int defaultButton) {
        super(new GridBagLayout());

        this.listener = listener;
        this.buttonSet = buttonSet;
        thisPanel = this;

        // All four actions are built whatever the button set, so fireDefaultAction and
        // fireCancelAction can call any of them; only the buttons depend on the set.
        okAction = new MDAction(null, resources.strings().ok) {
            public void actionPerformed(ActionEvent e) {
                okButtonPressed();
            }
        };

        yesAction = new MDAction(null, resources.strings().yes) {
            public void actionPerformed(ActionEvent e) {
                yesButtonPressed();
            }};

        cancelAction = new MDAction(null, resources.strings().cancel) {
            public void actionPerformed(ActionEvent e) {
                cancelButtonPressed();
            }};

        noAction = new MDAction(null, resources.strings().no) {
            public void actionPerformed(ActionEvent e) {
                noButtonPressed();
            }};

        // Buttons not needed for the set stay null; addButtons and setDefaultButton skip nulls.
        if (buttonSet == OKButtonPanel.QUESTION_OK_CANCEL) {
            okButton = new JButton(okAction);
            cancelButton = new JButton(cancelAction);
        } else {
            if (buttonSet == QUESTION_YES_NO) {
                yesButton = new JButton(yesAction);
                noButton = new JButton(noAction);
            } else if (buttonSet == QUESTION_YES_NO_CANCEL) {
                yesButton = new JButton(yesAction);
                noButton = new JButton(noAction);
                cancelButton = new JButton(cancelAction);
            } else {
                okButton = new JButton(okAction);
            }
        }

        defaultAnswer = Answer.answerForDefaultCode(defaultButton, buttonSet);
        // columns before the strut are left for extra buttons
        int x = 6;
        int y = 0;

        // The strut sits in column 6 and the buttons start at column 7, while setExtraButtons puts
        // extras in columns from 0 up.
        add(Box.createHorizontalStrut(10), AwtUtil.getConstraints(x, y, 1, 0, 1, 1, false, false));
        x++;

        // On Mac the default button ends up rightmost of those created, elsewhere leftmost. For
        // YES_NO_CANCEL with default YES, Mac gives cancel, no, yes and other systems give yes,
        // no, cancel.
        if (isMac) {
            switch (defaultAnswer) {
                case NO:
                    defaultAction = this.noAction;
                    // One order array serves every question type because addButtons skips the null
                    // entries.
                    addButtons(new JButton[] {cancelButton, okButton, yesButton, noButton}, x, y);
                    break;
                case CANCEL:
                    defaultAction = this.cancelAction;
                    addButtons(new JButton[] {yesButton, okButton, noButton, cancelButton}, x, y);
                    break;
                case YES:
                    defaultAction = this.yesAction;
                    addButtons(new JButton[] {cancelButton, noButton, yesButton, okButton}, x, y);
                    break;
                case OK:
                    defaultAction = this.okAction;
                    addButtons(new JButton[] {cancelButton, noButton, yesButton, okButton}, x, y);
                    break;
            }
        } else {
            switch (defaultAnswer) {
                case NO:
                    defaultAction = this.noAction;
                    addButtons(new JButton[] {noButton, yesButton, okButton, cancelButton}, x, y);
                    break;
                case CANCEL:
                    defaultAction = this.cancelAction;
                    addButtons(new JButton[] {cancelButton, yesButton, okButton, noButton}, x, y);
                    break;
                case YES:
                    defaultAction = this.yesAction;
                    addButtons(new JButton[] {okButton, yesButton, noButton, cancelButton}, x, y);
                    break;
                case OK:
                    defaultAction = this.okAction;
                    addButtons(new JButton[] {okButton, yesButton, noButton, cancelButton}, x, y);
                    break;
            }
        }

        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));

        // Must do setDefaultButton() later
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // If the panel is still outside any root pane when this runs, the call returns
                // without effect; a caller can then call setDefaultButton itself, as OLBAuthWin
                // does.
                setDefaultButton(thisPanel);
            }
        });
    }

    /**
     * Each handler sends the code stored in the enum constant, so OK and YES both send 0.
     */
    private void cancelButtonPressed() {
        listener.buttonPressed(Answer.CANCEL.answerCode);
    }

    private void okButtonPressed() {
        listener.buttonPressed(Answer.OK.answerCode);
    }

    private void yesButtonPressed() {
        listener.buttonPressed(Answer.YES.answerCode);
    }

    private void noButtonPressed() {
        listener.buttonPressed(Answer.NO.answerCode);
    }

    /**
     * Bound to Enter, this runs the same action as clicking the default button.
     */
    private void fireDefaultAction(ActionEvent evt) {
        if (defaultAnswer == null) {
            return;
        }
        switch (defaultAnswer) {
            case NO:
                noAction.actionPerformed(evt);
                break;
            case CANCEL:
                cancelAction.actionPerformed(evt);
                break;
            case YES:
                yesAction.actionPerformed(evt);
                break;
            case OK:
                okAction.actionPerformed(evt);
                break;
        }
    }

    /**
     * Escape triggers Cancel only for question types that create a Cancel button; QUESTION_OK,
     * QUESTION_YES_NO and unknown types do nothing.
     */
    private void fireCancelAction(ActionEvent evt) {
        switch (buttonSet) {
            case QUESTION_OK:
                break;
            case QUESTION_YES_NO_CANCEL:
            case QUESTION_OK_CANCEL:
                cancelAction.actionPerformed(evt);
                break;
        }
    }

    /**
     * Extras fill columns 0 upward, left of the strut, each with a 10-pixel right gap; a null
     * array or null entries are skipped, and a second call adds them again.
     */
    public void setExtraButtons(JComponent[] extraButtons) {
        for (int i = 0; (extraButtons != null && i < extraButtons.length); i++) {
            JComponent extraButton = extraButtons[i];
            if (extraButton != null) {
                add(extraButton, GridC.getc(i, 0).insets(0,0,0,10));
            }
        }
    }

    public void setListener(OKButtonListener newListener) {
        this.listener = newListener;
    }

    /**
     * x advances only for buttons that exist, so the buttons take consecutive columns with no
     * gaps.
     */
    private void addButtons(JButton[] buttons, int x, int y) {
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] != null) {
                add(buttons[i], GridC.getc(x++, y).insets(0, 6, 0, 0));
            }
        }
    }

    public void setDefaultButton(JComponent comp) {
        if (comp == null) {
            return;
        }
        setDefaultButton(comp.getRootPane());
    }

    /**
     * Picks the button matching defaultAnswer. If the question type did not create it, for example
     * default NO with OK_CANCEL, this returns before any key is bound. The Enter and Escape
     * bindings use WHEN_FOCUSED, so they fire only while this panel itself holds keyboard focus.
     */
    public void setDefaultButton(JRootPane rootPane) {
        if (rootPane == null) {
            return;
        }
        JButton defaultButton = null;
        switch (defaultAnswer) {
            case NO:
                defaultButton = noButton;
                break;
            case CANCEL:
                defaultButton = cancelButton;
                break;
            case YES:
                defaultButton = yesButton;
                break;
            case OK:
                defaultButton = okButton;
                break;
        }
        if (defaultButton == null) {
            return;
        }

        rootPane.setDefaultButton(defaultButton);
        if (isMac) {
            defaultButton.setForeground(MDColors.getSingleton().defaultBackground);
        }

        registerKeyboardAction(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) { fireDefaultAction(evt); }
        },  ENTER_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0), JComponent.WHEN_FOCUSED);
        registerKeyboardAction(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) { fireCancelAction(evt); }
        },  ESCAPE_ACTION, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0), JComponent.WHEN_FOCUSED);
    }

    private static final String ENTER_ACTION = "enter";
    private static final String ESCAPE_ACTION = "escape";

    public JButton getOKButton() { return okButton; }
    public JButton getYesButton() { return yesButton; }
    public JButton getNoButton() { return noButton; }
    public JButton getCancelButton() { return cancelButton; }

    /**
     * Old listeners are removed first so the previous action does not also fire. Because okAction
     * is replaced too, Enter through fireDefaultAction reaches the new action.
     */
    public void setOKAction(MDAction newAction) {
        for (ActionListener l : okButton.getActionListeners()) {
            okButton.removeActionListener(l);
        }
        okAction = newAction;
        okButton.setAction(newAction);
    }

    /**
     * The strut has weight 1 and pushes the OK and Cancel buttons right, leaving the alternate at
     * the left edge. Mac puts Cancel before OK and other systems OK before Cancel, and null
     * buttons are skipped.
     */
    public static JPanel getButtonPanel(JButton okButton, JButton cancelButton, JButton alternateButton) {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        int x = 0;
        if (isMac) {
            if (alternateButton != null) {
                p.add(alternateButton, GridC.getc(x++, 0).insets(0, 0, 0, 8));
            }
            p.add(Box.createHorizontalStrut(20), GridC.getc(x++, 0).wx(1));
            if (cancelButton != null) {
                p.add(cancelButton, GridC.getc(x++, 0).insets(0, 8, 0, 0));
            }
            if (okButton != null) {
                p.add(okButton, GridC.getc(x++, 0).insets(0, 8, 0, 0));
            }
        } else {
            if (alternateButton != null) {
                p.add(alternateButton, GridC.getc(x++, 0).insets(0, 0, 0, 8));
            }
            p.add(Box.createHorizontalStrut(20), GridC.getc(x++, 0).wx(1));
            if (okButton != null) {
                p.add(okButton, GridC.getc(x++, 0).insets(0, 8, 0, 0));
            }
            if (cancelButton != null) {
                p.add(cancelButton, GridC.getc(x++, 0).insets(0, 8, 0, 0));
            }
        }
        return p;
    }
}
