package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Simple modal or modeless question dialog. The answer starts as ANSWER_CANCEL, so closing the
 * window without a button press reports cancel.
 */
public class GenericDialog extends JDialog
                        implements OKButtonListener {
    
    /** Return value from class method if YES is chosen. */
    public static final int ANSWER_YES    = 0;
    /** Return value from class method if NO is chosen. */
    public static final int ANSWER_NO     = 1;
    /** Return value from class method if CANCEL is chosen. */
    public static final int ANSWER_CANCEL = 2;
    
    /** The question contains only an Ok button. */
    public static final int QUESTION_OK     	  = 0;
    /** The question contains Yes and No buttons. */
    public static final int QUESTION_YES_NO       = 1;
    /** The question contains Yes, No, and Cancel buttons. */
    public static final int QUESTION_YES_NO_CANCEL = 2;
    /** The question contains Ok and Cancel buttons. */
    public static final int QUESTION_OK_CANCEL    = 3;

    /**
     * Stays at cancel unless buttonPressed is called, for example when the window is closed from
     * its title bar.
     */
    private int answer = ANSWER_CANCEL;
    
    /**
     * Construct a generic dialog with the specified title and
     * message, possible answers and parent frame of the dialog.
     * The resources are also used.
     */
    public GenericDialog(String title, Component c, int questionType,
                         Frame f, Resources resources) {
        // -1 means no default answer. The exact effect depends on OKButtonPanel.
        this(title, c, questionType, f, resources, true, -1, null);
    }
    
    /**
     * Construct a generic dialog with the specified title and
     * message, possible answers, modality, default button and parent frame of 
     * the dialog.
     * The resources are also used.
     */
    public GenericDialog(String title, Component c, int questionType,
                         Frame f, Resources resources, boolean modal, int defaultAnswer) {
        this(title, c, questionType, f, resources, modal, defaultAnswer, null);
    }
    
    /**
     * Construct a generic dialog with the specified title and
     * message, possible answers, modality, default button, parent frame of 
     * the dialog, and optional additional buttons.
     * The resources are also used.
     */
    public GenericDialog(String title, Component c, int questionType,
                         Frame f, Resources resources, boolean modal, 
                         int defaultAnswer,
                         JButton[] extraButtons) {
        // The super constructor must come first, so the shared setup is in initialize rather than
        // in a common constructor.
        super(f, title, modal);
        initialize(c, questionType, f, resources, defaultAnswer, extraButtons);
    }
    
    /**
     * Construct a generic dialog with the specified title and
     * message, possible answers and parent dialog of the dialog.
     * The resources are also used.
     */
    public GenericDialog(String title, Component c, int questionType,
                         JDialog parent, Resources resources) {
        this(title, c, questionType, parent, resources, true, -1, null);
    }
    
   /**
    * Construct a generic dialog with the specified title and
    * message, possible answers, modality, default button and parent dialog of 
    * the dialog.
    * The resources are also used.
    */
   public GenericDialog(String title, Component c, int questionType,
                        JDialog parent, Resources resources, boolean modal, int defaultAnswer) {
       this(title, c, questionType, parent, resources, modal, defaultAnswer, null);
   }
   
   /**
    * Construct a generic dialog with the specified title and
    * message, possible answers, modality, default button, parent dialog of 
    * the dialog, and optional additional buttons.
    * The resources are also used.
    */
   public GenericDialog(String title, Component c, int questionType,
                        JDialog parent, Resources resources, boolean modal, 
                        int defaultAnswer,
                        JButton[] extraButtons) {
       super(parent, title, modal);
       
       initialize(c, questionType, parent, resources, defaultAnswer, extraButtons);
   }
   
   /**
    * Perform the standard initialization work required when
    * creating a new dialog.
    */
   private void initialize(Component c, int questionType,
                        Component parent, Resources resources, int defaultAnswer,
                        JButton[] extraButtons) {
      OKButtonPanel bp = new OKButtonPanel(resources, this,
                                           questionType, defaultAnswer);
      
      // Null means the panel keeps only its standard buttons.
      if(extraButtons != null) {
          bp.setExtraButtons(extraButtons);
      }
      
      /* set up layout */
      JPanel p = new JPanel(new GridBagLayout());
      p.setBorder(new EmptyBorder(10, 10, 10, 10));
      // Row 0 takes all the extra space, so the content grows and the buttons stay at their
      // natural height.
      p.add(c, GridC.getc(0, 0).wxy(1, 1).fillboth());
      // The strut and the button panel are both placed in row 1, so they share a cell. The strut
      // gives the row a minimum height of 16.
      p.add(Box.createVerticalStrut(16), GridC.getc(0, 1).wx(1));
      p.add(bp, GridC.getc(0, 1).fillx());
      
      PelnoviaLAF.fixForMacRecursive(p);
      
      getContentPane().add(p);
      // Runs after the content is added, so any sizing or placement done by setupWindow sees the
      // full content.
      AwtUtil.setupWindow(this, parent);
   }
   
   
   /**
    * Return the answer given by the user. The choices that can be returned
    * are as follows:
    * <UL>
    *   <LI>ANSWER_YES and
    *   <LI>ANSWER_NO are returned if the
    *       user chooses one of them, respectively, in response to a question
    *       with types QUESTION_YES_NO or QUESTION_YES_NO_CANCEL.
    *   <LI>ANSWER_CANCEL is returned if
    *       the user chooses Cancel in response to a question that contains
    *       cancel, and also if no button was pressed.
    * </UL>
    */
   public int getAnswer() {
       return answer;
   }
   
   // implementation of OKButtonListener
   public void buttonPressed(int buttonNum) {
      // Stores the raw button number. Callers compare it with ANSWER_* constants, so the panel's
      // numbering must match them.
      answer = buttonNum;
      // Hiding the window ends the blocking setVisible call of a modal dialog, so the static
      // helpers can then read the answer.
      setVisible(false);
   }
   
   
   /**
    * Displays a dialog containing a message and possible answers to
    * any question. The dialog is modal unless the question type is QUESTION_OK.
    * This is a convenience method that can be used to avoid
    * having to construct a GenericDialog object.
    *
    *   <P>Possible question types include:
    *   <UL>
    *   <LI>QUESTION_OK (1 button)
    *   <LI>QUESTION_OK_CANCEL (2 buttons)
    *   <LI>QUESTION_YES_NO (2 buttons)
    *   <LI>QUESTION_YES_NO_CANCEL (3 buttons)
    *   </UL>
    *
    *   <P>The return values are either ANSWER_* constants. They are most easily
    *      compared against the respective field, for example "answer==ANSWER_NO",
    *      which will work here.
    * @param title dialog window title
    * @param question text of the question to ask
    * @param questionType integer question style, one of QUESTION_* constants
    * @param parentComp parent component for component placement; MUST NOT be NULL
    * @param resources MD resources object; MUST NOT be NULL
    * @return the answer given by the user
    */
    public static int askQuestion(String title, String question, int questionType,
                                  JComponent parentComp, Resources resources) {
      /* create dialog */
      GenericDialog win = new GenericDialog(title, new JTextPanel(question), questionType,
                                            AwtUtil.getFrame(parentComp), resources,
                                            questionType != 0, 0);
      // Blocks only when modal. For QUESTION_OK the dialog is modeless, so this returns at once
      // with ANSWER_CANCEL.
      win.setVisible( true );
      
      /* get answer from it, and return */
      return win.getAnswer();
    }
    
    public static int showDialog(String title, JComponent comp, int questionType,
                                  Component parentComp, Resources resources) {
        return showDialog(title, comp, questionType, parentComp, resources, null);
    }
    
    /**
    * Displays a dialog containing a component and possible answers to
    * any question. The dialog is modal unless the question type is QUESTION_OK.
    * This is a convenience method that can be used to avoid
    * having to construct a GenericDialog object.
    *
    *   <P>Possible question types include:
    *   <UL>
    *   <LI>QUESTION_OK (1 button)
    *   <LI>QUESTION_OK_CANCEL (2 buttons)
    *   <LI>QUESTION_YES_NO (2 buttons)
    *   <LI>QUESTION_YES_NO_CANCEL (3 buttons)
    *   </UL>
    *
    *   <P>The return values are either ANSWER_* constants. They are most easily
    *      compared against the respective field, for example "answer==ANSWER_NO",
    *      which will work here.
    * @param title dialog window title
    * @param comp comp of the dialog
    * @param questionType integer question style, one of QUESTION_* constants
    * @param parentComp parent component for component placement
    * @param resources MD resources object; MUST NOT be NULL
    * @param extraButtons optional additional buttons to display
    * @return the answer given by the user
    */
   public static int showDialog(String title, JComponent comp, int questionType,
                                 Component parentComp, Resources resources, JButton[] extraButtons) {
     /* create dialog */
    Component parentC = AwtUtil.getClosestFrameOrDialogAncestor(parentComp);
    // The closest ancestor is either a Frame or a JDialog. If it is neither, both are null and the
    // dialog is built with a null owner.
    Frame parentFrame = (parentC instanceof Frame)?((Frame) parentC):null;
    JDialog parentDialog = (parentC instanceof JDialog)?((JDialog) parentC):null;

    GenericDialog win = null;

    if(parentFrame != null) {
    	win = new GenericDialog(title, comp, questionType,
                                           parentFrame, resources,
                                           questionType != 0, 0,extraButtons);
    } else {
    	win = new GenericDialog(title, comp, questionType,
                parentDialog, resources,
                questionType != 0, 0,extraButtons);
    }
      
      
     // Same modality rule as askQuestion: a modeless QUESTION_OK dialog returns the initial cancel
     // answer immediately.
     win.setVisible(true);
     
     /* get answer from it, and return */
     return win.getAnswer();
   }

}
