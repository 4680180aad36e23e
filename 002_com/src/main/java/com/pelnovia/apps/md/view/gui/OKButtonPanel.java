/*
 * Builds the row of standard dialog buttons (OK, Yes, No, Cancel) for one question type and
 * reports each press to an OKButtonListener as an ANSWER_ code. The constructor always creates all
 * four actions but only the buttons its question type needs. It works out the default answer
 * through Answer.answerForDefaultCode and lays the buttons out in a GridBagLayout. The order
 * depends on whether the host is a Mac and on which answer is the default. Once the panel sits in
 * a root pane, setDefaultButton makes the default answer's button the root pane's default and
 * binds Enter and Escape on the panel to the default and cancel actions. A static helper builds a
 * separate OK/Cancel row from buttons the caller supplies.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class OKButtonPanel extends JPanel {
	
  // assume a Dialog with 3 or fewer questions asks one of these questions
  public static final int QUESTION_OK = 0;
  public static final int QUESTION_YES_NO = 1;
  public static final int QUESTION_YES_NO_CANCEL = 2;
  public static final int QUESTION_OK_CANCEL = 3;

  /**
   * ANSWER_OK and ANSWER_YES share the code 0, so a listener tells them apart only by the question
   * type it asked.
   */
  public static final int ANSWER_OK     = 0;
  public static final int ANSWER_YES    = 0;
  public static final int ANSWER_NO     = 1;
  public static final int ANSWER_CANCEL = 2;
  
  /**
   * Used by constructors without a defaultButton argument; because it also equals ANSWER_YES,
   * answerForDefaultCode turns it into OK or YES depending on the question type.
   */
  public static final int DEFAULT_DEFAULT_ANSWER = ANSWER_OK;
  
  /**
   * Set once at class load: true when the upper-cased os.name property contains MAC, and false
   * when the property is missing. It decides the button order both in the constructor and in
   * getButtonPanel.
   */
  private static boolean isMac = false;
  static {
    isMac = System.getProperty("os.name", "").toUpperCase().indexOf("MAC") >= 0;
  }

  /**
   * Keys under which registerKeyboardAction stores the Enter and Escape bindings on this panel.
   */
  private static final String ENTER_ACTION  = "enter";
  private static final String ESCAPE_ACTION = "escape";
  
  /**
   * Only the buttons for the chosen question type are created; the rest stay null, and addButtons
   * and setDefaultButton skip the null ones.
   */
  private JButton okButton = null;
  private JButton yesButton = null;
  private JButton noButton = null;
  private JButton cancelButton = null;
  /**
   * All four actions are always created, even without a matching button, so fireDefaultAction and
   * fireCancelAction can call them directly.
   */
  private MDAction okAction = null;
  private MDAction yesAction = null;
  private MDAction noAction = null;
  private MDAction cancelAction = null;
  private MDAction defaultAction;
  /** The button that should be default */
  private Answer defaultAnswer;
  /**
   * Question type given to the constructor; fireCancelAction reads it to decide whether Escape
   * cancels.
   */
  private int buttonSet;
  
  /** listener notified of button presses */
  private OKButtonListener listener;
  
  /**
   * Reference to this panel for the deferred setDefaultButton call, where "this" would mean the
   * Runnable.
   */
  private OKButtonPanel thisPanel;


  /**
   * The shorter constructors fall back to QUESTION_OK_CANCEL and DEFAULT_DEFAULT_ANSWER and read
   * labels from the GUI's resource bundle.
   */
  public OKButtonPanel(PelnoviaGUI mdGUI, OKButtonListener listener, int buttonSet) {
    this(mdGUI.getResources(), listener, buttonSet, DEFAULT_DEFAULT_ANSWER);
  }	

  public OKButtonPanel(PelnoviaGUI mdGUI, OKButtonListener listener, int buttonSet, int defaultButton) {
	    this(mdGUI.getResources(), listener, buttonSet, defaultButton);
	  }	  
  
  public OKButtonPanel(PelnoviaGUI mdGUI, OKButtonListener listener) {
	    this(mdGUI.getResources(), listener, QUESTION_OK_CANCEL, DEFAULT_DEFAULT_ANSWER);
	  }
  
  public OKButtonPanel(ResourceBundle resources, OKButtonListener listener) {
	    this(resources, listener, QUESTION_OK_CANCEL, DEFAULT_DEFAULT_ANSWER);
	  }

  /**
   * The bundle must hold the keys ok, yes, cancel and no, because all four labels are looked up
   * whatever the question type. A buttonSet matching none of the three multi-button types,
   * QUESTION_OK included, yields only the OK button.
   */
  public OKButtonPanel(ResourceBundle resources, OKButtonListener listener, int buttonSet, int defaultButton) {

    super(new GridBagLayout());
    this.listener  = listener;
    this.buttonSet = buttonSet;
    this.thisPanel = this;

    // create standard buttons and actions
    this.okAction = new MDAction(null, resources.getString("ok"))
    {
      public void actionPerformed(ActionEvent evt) {
        okButtonPressed();
      }
    };

    this.yesAction = new MDAction(null, resources.getString("yes"))
    {
      public void actionPerformed(ActionEvent evt) {
        yesButtonPressed();
      }
    };

    this.cancelAction = new MDAction(null, resources.getString("cancel"))
    {
      public void actionPerformed(ActionEvent evt) {
        cancelButtonPressed();
      }
    };

    this.noAction = new MDAction(null, resources.getString("no"))
    {
      public void actionPerformed(ActionEvent evt) {
        noButtonPressed();
      }
    };
    
    if(buttonSet == QUESTION_OK_CANCEL) {
      // set up "OK" and "Cancel" buttons
      this.okButton     = new JButton(this.okAction);
      this.cancelButton = new JButton(this.cancelAction);
    } else if(buttonSet == QUESTION_YES_NO) {
      this.yesButton = new JButton(this.yesAction);
      this.noButton  = new JButton(this.noAction);
    } else if(buttonSet == QUESTION_YES_NO_CANCEL) {
      this.yesButton    = new JButton(this.yesAction);
      this.noButton     = new JButton(this.noAction);
      this.cancelButton = new JButton(this.cancelAction);
    } else {
      this.okButton     = new JButton(this.okAction);
    }

    // Example: ANSWER_NO gives NO for any question type, while ANSWER_OK with QUESTION_YES_NO
    // gives YES.
    this.defaultAnswer = Answer.answerForDefaultCode(defaultButton, buttonSet);

    // columns before x are left for extra buttons
    int x = 6;
    int y = 0;
    add(Box.createHorizontalStrut(10),
        AwtUtil.getConstraints(x++, y, 1.0f, 0.0f, 1, 1, false, false));
    
    // Each array names all four buttons and addButtons skips the nulls, so the created buttons
    // take consecutive columns. Example: on a Mac, QUESTION_YES_NO with default YES puts No at
    // column 7 and Yes at 8; elsewhere, QUESTION_OK_CANCEL with default OK puts OK at 7 and Cancel
    // at 8.
    if(isMac) {
      // on Mac the default button goes last
      switch(this.defaultAnswer) {
        case YES:
          this.defaultAction = yesAction;
          addButtons(new JButton [] {cancelButton, noButton, yesButton, okButton}, x, y);
          break;
        case NO:
          this.defaultAction = noAction;
          addButtons(new JButton [] {cancelButton, okButton, yesButton, noButton}, x, y);
          break;
        case CANCEL:
          this.defaultAction = cancelAction;
          addButtons(new JButton [] {yesButton, okButton, noButton, cancelButton}, x, y);
          break;
        case OK:
          this.defaultAction = okAction;
          addButtons(new JButton [] {cancelButton, noButton, yesButton, okButton}, x, y);
          break;
      }
    } else {
      // elsewhere the default button goes first
      switch(this.defaultAnswer) {
        case YES:
          this.defaultAction = yesAction;
          addButtons(new JButton [] {okButton, yesButton, noButton, cancelButton}, x, y);
          break;
        case NO:
          this.defaultAction = noAction;
          addButtons(new JButton [] {noButton, yesButton, okButton, cancelButton}, x, y);
          break;
        case CANCEL:
          this.defaultAction = cancelAction;
          addButtons(new JButton [] {cancelButton, yesButton, okButton, noButton}, x, y);
          break;
        case OK:
          this.defaultAction = okAction;
          addButtons(new JButton [] {okButton, yesButton, noButton, cancelButton}, x, y);
          break;
      }
    }

    // Non-opaque so the container's background shows through; the empty border adds 8 pixels above
    // the buttons.
    setOpaque(false);
    
    Border b = BorderFactory.createEmptyBorder(8, 0, 0, 0); 
    setBorder(b);
    // Deferred to the event queue so the caller can first add the panel to a window. If the panel
    // still has no root pane by then, setDefaultButton returns without binding anything.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        setDefaultButton(thisPanel);
      }
    });
  }
  
  /**
   * Each press forwards one ANSWER_ code to whatever listener is current at that moment, which
   * setListener may have replaced.
   */
  private void cancelButtonPressed() {
    this.listener.buttonPressed(ANSWER_CANCEL);
  }

  private void okButtonPressed() {
    this.listener.buttonPressed(ANSWER_OK);
  }
  
  private void yesButtonPressed() {
    this.listener.buttonPressed(ANSWER_YES);
  }
  
  private void noButtonPressed() {
    this.listener.buttonPressed(ANSWER_NO);
  }

  /**
   * Runs the defaultAnswer's action directly, so the listener gets the same code as it would from
   * a click on that button.
   */
  private void fireDefaultAction(ActionEvent evt) {
    if(this.defaultAnswer == null) {
      return;
    }
    switch(this.defaultAnswer) {
      case YES:
        this.yesAction.actionPerformed(evt);
        break;
      case NO:
        this.noAction.actionPerformed(evt);
        break;
      case CANCEL:
        this.cancelAction.actionPerformed(evt);
        break;
      case OK:
        this.okAction.actionPerformed(evt);
        break;
    }
  }
  
  /**
   * Escape maps to Cancel only for question types that have a Cancel button; for QUESTION_YES_NO,
   * QUESTION_OK or any other value it does nothing.
   */
  private void fireCancelAction(ActionEvent evt) {
    switch(buttonSet) {
      case QUESTION_YES_NO:
        // no cancel button
        break;
      case QUESTION_YES_NO_CANCEL:
      case QUESTION_OK_CANCEL:
        this.cancelAction.actionPerformed(evt);
        break;
    }
  }
  
  /**
   * Adds extra components, which will be displayed to the left of the
   * standard buttons.  Null entries are skipped.
   */
  public void setExtraButtons(JComponent [] extraButtons){
    for (int i=0; extraButtons!=null
                && i<extraButtons.length; i++) {
      JComponent extraButton = extraButtons[i];
      if(extraButton != null) {
        // Entry i goes to column i in row 0, to the left of the strut at column 6; a null entry
        // leaves its column unused.
        this.add(extraButton, GridC.getc(i, 0).insets(0, 0, 0, 10));
      }
    }
  }
  
  /**
   * The button handlers read this field at press time, so a new listener receives all later
   * presses.
   */
  public void setListener(OKButtonListener newListener) {
	  this.listener = newListener;
  }

  /**
   * Places the non-null buttons left to right from column x; x is a local copy, so the caller's
   * column value is unchanged.
   */
  private void addButtons(JButton [] buttons, int x, int y) {
    for (int i = 0; i < buttons.length; i++) {
      if(buttons[i] != null) {
        add(buttons[i], GridC.getc(x++, y).insets(0, 6, 0, 0));
      }
    }
  }

  /**
   * Works through the component's root pane; a null component, or one not yet in a root pane, does
   * nothing.
   */
  public void setDefaultButton(JComponent comp) {
    if(comp == null) {
      return;
    }
    setDefaultButton(comp.getRootPane());
  }
  /**
   * Makes the default answer's button the root pane's default, then binds Enter to
   * fireDefaultAction and Escape to fireCancelAction. If the default answer has no button, such as
   * CANCEL for QUESTION_YES_NO, it returns before binding either key. The bindings use
   * WHEN_FOCUSED, so they fire only while this panel itself has focus; calling again re-registers
   * the same keystrokes.
   */
  public void setDefaultButton(JRootPane rootPane) {
    if(rootPane == null) {
      return;
    }

    final JButton defaultButton;
    switch(this.defaultAnswer) {
      case YES: defaultButton = this.yesButton; break;
      case NO: defaultButton = this.noButton; break;
      case CANCEL: defaultButton = this.cancelButton; break;
      case OK: defaultButton = this.okButton; break;
      default: defaultButton = null;
    }
    if(defaultButton == null) {
      return;
    }
    rootPane.setDefaultButton(defaultButton);       
    
    // map Enter to the default action and Escape to cancel
    registerKeyboardAction(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        fireDefaultAction(evt);
      }
    }, ENTER_ACTION,
    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
    JComponent.WHEN_FOCUSED);
    registerKeyboardAction(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        fireCancelAction(evt);
      }
    }, ESCAPE_ACTION,
    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
    JComponent.WHEN_FOCUSED);
  }
  
  /**
   * Enum form of the default answer; answerCode mirrors the ANSWER_ constants, so OK and YES both
   * carry 0.
   */
  public enum Answer {
	  OK(ANSWER_OK,"ok"),
	  YES(ANSWER_YES,"yes"),
	  NO(ANSWER_NO,"no"),
	  CANCEL(ANSWER_CANCEL,"cancel");
	  
	  int answerCode;
	  String answerKey;
	  
	  Answer(final int answerCode, final String answerKey){
		  this.answerCode=answerCode;
		  this.answerKey=answerKey;
	  }
	  
	  /**
	   * ANSWER_NO and ANSWER_CANCEL map directly. Every other code, 0 or unknown, becomes OK for
	   * QUESTION_OK and QUESTION_OK_CANCEL and YES for anything else. Example: code 5 with
	   * QUESTION_YES_NO_CANCEL gives YES.
	   */
	  static Answer answerForDefaultCode(final int answerCode, final int questionType){
		  switch(answerCode){
		  	case ANSWER_NO: return NO;
		  	case ANSWER_CANCEL:return CANCEL;
		  	default:
		  		return questionType == QUESTION_OK || questionType == QUESTION_OK_CANCEL? OK : YES;
		  }
	  }
  }
  
  /**
   * Return the "OK" button in this panel. Will return null if this button was
   * not specified in the constructor.
   */
  public JButton getOKButton() {
    return this.okButton;
  }
  
  /**
   * Return the "Yes" button in this panel. Will return null if it was not
   * specified in the constructor.
   */
  public JButton getYesButton() {
    return this.yesButton;
  }
  
  /**
   * Return the "No" button in this panel. Will return null if it was not
   * specified in the constructor.
   */
  public JButton getNoButton() {
    return this.noButton;
  }

  /**
   * Return the "Cancel" button in this panel. Will return null if this button
   * was not specified in the constructor.
   */
  public JButton getCancelButton() {
    return this.cancelButton;
  }
  
  /**
   * Replace the OK action, removing any previous listeners
   */
  public void setOKAction(MDAction newAction) {
    // Removes every action listener on the OK button, including any added from outside, then
    // installs newAction, which also supplies the button's text. Updating okAction makes Enter
    // follow the new action when OK is the default. The panel must have an OK button.
    ActionListener [] oldListeners = okButton.getActionListeners();
    for (int i = 0; i < oldListeners.length; i++) {
      okButton.removeActionListener(oldListeners[i]);
    }
    this.okAction = newAction;
    this.okButton.setAction(newAction);
  }
  
  /**
   * Returns a panel with OK and Cancel buttons to be placed, as a swing
   * component (not a dialog)
   */
  public static JPanel getButtonPanel(JButton okButton, JButton cancelButton,
                                      JButton alternateButton) {
    // A standalone row built from the caller's buttons, independent of any instance, and any null
    // button is left out. The order is the alternate button, the strut, then Cancel and OK on a
    // Mac, or OK and Cancel elsewhere.
    JPanel p = new JPanel(new GridBagLayout());
    Border b = BorderFactory.createEmptyBorder(8, 10, 8, 10); 
    p.setBorder(b);

    int x = 0;    
    if(isMac) {
      if(alternateButton != null) {
        p.add(alternateButton, GridC.getc(x++,0).insets(0, 0, 0, 8));
      }
      p.add(Box.createHorizontalStrut(20), GridC.getc(x++,0).wx(1.0f));
      if(cancelButton != null) {
        p.add(cancelButton, GridC.getc(x++,0).insets(0, 8, 0, 0));
      }
      if(okButton != null) {
        p.add(okButton, GridC.getc(x++,0).insets(0, 8, 0, 0));
      }
    } else {
      if(alternateButton != null) {
        p.add(alternateButton, GridC.getc(x++,0).insets(0, 0, 0, 8));
      }
      p.add(Box.createHorizontalStrut(20), GridC.getc(x++,0).wx(1.0f));
      if(okButton != null) {
        p.add(okButton, GridC.getc(x++,0).insets(0, 8, 0, 0));
      }
      if(cancelButton != null) {
        p.add(cancelButton, GridC.getc(x++,0).insets(0, 8, 0, 0));
      }
    }
    
    return p;
  }
}
