/*
 * Builds a row of OK, Yes/No, Yes/No/Cancel or OK/Cancel buttons and reports presses to an
 * OKButtonListener as integer answer codes. Each button wraps an MDAction whose handler forwards a
 * fixed code. The constructor turns the requested default code into an Answer, lays out the
 * created buttons in an order that depends on platform and default, and defers setDefaultButton
 * with invokeLater; the panel has no root pane until it is placed in a window, and
 * setDefaultButton returns early on a null root pane. Enter and Escape bindings are registered
 * then, and resolve through defaultAnswer and buttonSet. getButtonPanel applies a similar platform
 * ordering to caller-supplied buttons.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.Platform;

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
 * <p>
 * Supports Mac keyboard behaviors too. Specifically, the
 * default/"recommended" button is displayed on the right on Mac, whereas that is
 * not the case on Windows or Linux.
 * </p>
 * <p>
 * So, this OKButton panel will allocate 1 OK button, 2 buttons (Yes/No) or
 * 3 buttons (Yes/No/Cancel) according to platform as best as possible.
 * </p>
 */
public class OKButtonPanel extends JPanel {
	/**
	 * Button set codes passed as buttonSet; any other value gets a lone OK button.
	 */
	public static final int QUESTION_OK = 0;		// just display an OK
	public static final int QUESTION_YES_NO = 1;	// Yes/No
	public static final int QUESTION_YES_NO_CANCEL = 2; // Yes/No/Cancel
	public static final int QUESTION_OK_CANCEL = 3; // OK/Cancel

	// the default button definitions
	public static final int ANSWER_OK     = 0;
	/**
	 * YES shares code 0 with OK, so a listener cannot tell them apart by code alone; the button
	 * set tells which was shown.
	 */
	public static final int ANSWER_YES    = 0;
	public static final int ANSWER_NO     = 1;
	public static final int ANSWER_CANCEL = 2;
	
	// our default answer which we always return if all else fails
	public static final int DEFAULT_DEFAULT_ANSWER = ANSWER_OK;

	public enum Answer {


		OK(ANSWER_OK, "ok"),
		YES(ANSWER_YES, "yes"),
		NO(ANSWER_NO, "no"),
		CANCEL(ANSWER_CANCEL, "cancel")
		;

		int answerCode;
		String answerKey;
		Answer(int answerCode, String answerKey) {
			this.answerCode = answerCode;
			this.answerKey = answerKey;
		}

		/**
		 * Maps 1 to NO and 2 to CANCEL without checking the button set; every other code gives OK
		 * for the OK sets and YES otherwise. Code 0 with QUESTION_YES_NO gives YES, with
		 * QUESTION_OK_CANCEL gives OK.
		 */
		static Answer answerForDefaultCode(int answerCode, int questionType) {
			switch(answerCode) {
			case ANSWER_NO:
				return NO;
			case ANSWER_CANCEL:
				return CANCEL;
			default:
				if(questionType == QUESTION_OK
						|| questionType == QUESTION_OK_CANCEL) {
					return OK;
				} else {
					return YES;
				}
			}
		}
	}

	// keyboard actions we may tie to these components
	private static final String ENTER_ACTION = "enter";
	private static final String ESCAPE_ACTION = "escape";
	
	private JButton okButton = null;
	private JButton yesButton = null;
	private JButton noButton = null;
	private JButton cancelButton = null;

	private MDAction okAction     = null;
	private MDAction yesAction    = null;
	private MDAction noAction     = null;
	private MDAction cancelAction = null;
	private MDAction defaultAction;

	// the default answer for this panel!
	private Answer defaultAnswer;

	private int buttonSet;
	private OKButtonListener listener;
	/**
	 * Lets the deferred Runnable pass this panel, since inside it this is the Runnable.
	 */
	private OKButtonPanel thisPanel;

	public OKButtonPanel(PelnoviaGUI mdGUI, OKButtonListener listener, int buttonSet) {
		this(mdGUI.getResources(), listener, buttonSet, DEFAULT_DEFAULT_ANSWER);
	}

	public OKButtonPanel(PelnoviaGUI mdGUI, OKButtonListener listener, int buttonSet, int defaultButton) {
		this(mdGUI.getResources(), listener, buttonSet, defaultButton);
	}

	public OKButtonPanel(PelnoviaGUI mdGUI, OKButtonListener listener) {
		this(mdGUI.getResources(), listener, QUESTION_OK_CANCEL, DEFAULT_DEFAULT_ANSWER);
	}

	public OKButtonPanel(Resources resources, OKButtonListener listener) {
		this(resources, listener, QUESTION_OK_CANCEL, DEFAULT_DEFAULT_ANSWER);
	}
	
	public OKButtonPanel(Resources resources, OKButtonListener listener, int buttonSet, int defaultButton) {
		super(new GridBagLayout());
		this.listener = listener;
		this.buttonSet = buttonSet;
		thisPanel = this;

		okAction = new MDAction(null, resources.strings().ok) {
			public void actionPerformed(ActionEvent e) {
				okButtonPressed();
			}
		};

		yesAction = new MDAction(null, resources.strings().yes) {
			public void actionPerformed(ActionEvent e) {
				yesButtonPressed();
			}
		};

		cancelAction = new MDAction(null, resources.strings().cancel) {
			public void actionPerformed(ActionEvent e) {
				cancelButtonPressed();
			}
		};

		noAction = new MDAction(null, resources.strings().no) {
			public void actionPerformed(ActionEvent e) {
				noButtonPressed();
			}
		};

		// Only the buttons of the chosen set are created; the rest stay null, and addButtons and
		// setDefaultButton rely on that.
		if (buttonSet == QUESTION_OK_CANCEL) {
			okButton = new JButton(okAction);
			cancelButton = new JButton(cancelAction);
		} else if (buttonSet == QUESTION_YES_NO) {
			yesButton = new JButton(yesAction);
			noButton = new JButton(noAction);
		} else if (buttonSet == QUESTION_YES_NO_CANCEL) {
			yesButton = new JButton(yesAction);
			noButton = new JButton(noAction);
			cancelButton = new JButton(cancelAction);
		} else { // question_ok
			okButton = new JButton(okAction);
		}

		defaultAnswer = Answer.answerForDefaultCode(defaultButton, buttonSet);
		
		// Columns 0–5 are left for setExtraButtons; the strut takes column 6 and the answer
		// buttons start at column 7.
		int x=6, y=0;		// account for 6 buttons at the left
		add(Box.createHorizontalStrut(10), AwtUtil.getConstraints(x++, y, 1, 0, 1, 1, false, false));
		// On Mac the default button goes last, at the right. Yes/No/Cancel with default YES gives
		// Cancel, No, Yes on Mac and Yes, No, Cancel elsewhere, since null entries are skipped.
		if (Platform.isMac()) {
			switch(defaultAnswer) {
			case OK:
				defaultAction = okAction;				
				addButtons(new JButton[] {cancelButton, noButton, yesButton, okButton}, x, y );
				break;
			case YES:
				defaultAction = yesAction;				
				addButtons(new JButton[] {cancelButton, noButton, yesButton, okButton}, x, y );
				break;
			case NO:
				defaultAction = noAction;				
				addButtons(new JButton[] {cancelButton, okButton, yesButton, noButton}, x, y );
				break;
			case CANCEL:
				defaultAction = cancelAction;				
				addButtons(new JButton[] {yesButton, okButton, noButton, cancelButton}, x, y );
				break;
			}
		} else {
			switch(defaultAnswer) {
			case OK:
				defaultAction = okAction;
				addButtons(new JButton[] {okButton, yesButton, noButton, cancelButton}, x, y );
				break;
			case YES:
				defaultAction = yesAction;				
				addButtons(new JButton[] {okButton, yesButton, noButton, cancelButton}, x, y );
				break;
			case NO:
				defaultAction = noAction;				
				addButtons(new JButton[] {noButton, yesButton, okButton, cancelButton}, x, y );
				break;
			case CANCEL:
				defaultAction = cancelAction;				
				addButtons(new JButton[] {cancelButton, yesButton, okButton, noButton}, x, y );
				break;
			}
		}

		this.setOpaque(false);
		this.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setDefaultButton(thisPanel);
			}
		});
		
	}

	private void cancelButtonPressed() {
		listener.buttonPressed(OKButtonPanel.ANSWER_CANCEL);
	}

	private void okButtonPressed() {
		listener.buttonPressed(OKButtonPanel.ANSWER_OK);
	}

	private void yesButtonPressed() {
		listener.buttonPressed(OKButtonPanel.ANSWER_YES);
	}

	private void noButtonPressed() {
		listener.buttonPressed(OKButtonPanel.ANSWER_NO);
	}

	/** actions for the ENTER key only */
	private void fireDefaultAction(ActionEvent evt) {
		// Calls the action of the default answer directly, so Enter reports the same code as
		// clicking that button.
		if (defaultAnswer == null) {
			return;
		}
		
		switch (defaultAnswer) {
			case OK -> okAction.actionPerformed(evt);
			case YES -> yesAction.actionPerformed(evt);
			case NO -> noAction.actionPerformed(evt);
			case CANCEL -> cancelAction.actionPerformed(evt);
		}
	}
	
	/** actions for the ESCAPE key only */
	private void fireCancelAction(ActionEvent evt) {
		// Escape only answers for sets that include Cancel; with OK or Yes/No it does nothing.
		switch (buttonSet) {
			case QUESTION_YES_NO_CANCEL, QUESTION_OK_CANCEL -> cancelAction.actionPerformed(evt);
		}
	}

	/**
	 * A null array or null entries are skipped; entry i goes into column i, so a null entry leaves
	 * its column empty.
	 */
	public void setExtraButtons(JComponent[] extraButtons) {
		for(int i=0; (extraButtons!=null) && (i<extraButtons.length); i++) {
			JComponent extraButton = extraButtons[i];
			if (extraButton != null) {
				add(extraButton, GridC.getc(i, 0).insets(0, 0, 0, 10));
			}
		}
	}

	public void setListener(OKButtonListener newListener) {
		this.listener = newListener;
	}

	/**
	 * x is a local copy; skipping nulls keeps the added buttons in adjacent columns.
	 */
	private void addButtons(JButton[] buttons, int x, int y) {
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i] == null) {
				continue;
			}
			add(buttons[i], GridC.getc(x++, y).insets(0, 8, 0, 0));
		}		
	}

	/**
	 * <p>This method establishes the default button in the component's
	 * root pane and makes the enter and escape keys respond accordingly.
	 * </p>
	 */
	public void setDefaultButton(JComponent comp) {
		if(comp == null) {
			return;
		}
		setDefaultButton(comp.getRootPane());
	}
	
	/**
	 * Picks the button of the default answer. If that button was not created for this set, such as
	 * NO with QUESTION_OK, it returns before setting a default button or binding Enter and Escape.
	 */
	public void setDefaultButton(JRootPane rootPane) {
		if(rootPane == null) {
			return;
		}
		
		JButton defaultButton = null;
		switch(defaultAnswer) {
			case OK -> defaultButton = okButton;
			case YES -> defaultButton = yesButton;
			case NO -> defaultButton = noButton;
			case CANCEL -> defaultButton = cancelButton;
		}
		if(defaultButton == null) {
			return;
		}
		
		rootPane.setDefaultButton(defaultButton);
		
		// on Mac, use our own default color for the default button's text
		if(Platform.isMac()) {
			defaultButton.setForeground(MDColors.getSingleton().defaultBackground);
		}

		// WHEN_FOCUSED bindings fire only while this panel itself has focus.
		registerKeyboardAction(this::fireDefaultAction , ENTER_ACTION ,  KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), WHEN_FOCUSED);
		registerKeyboardAction(this::fireCancelAction, ESCAPE_ACTION,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), WHEN_FOCUSED);
		
	}

	public JButton getOKButton()     { return okButton;     }
	public JButton getYesButton()    { return yesButton;    }
	public JButton getNoButton()     { return noButton;     }
	public JButton getCancelButton() { return cancelButton; }
	
	/**
	 * Old listeners are removed so a press does not run both the old and the new handler. okButton
	 * exists only for the OK and OK/Cancel sets or an unrecognized set. Because okAction is
	 * replaced too, Enter with an OK default runs the new action.
	 */
	public void setOKAction(MDAction newAction) {
		for(ActionListener l : okButton.getActionListeners()) {
			okButton.removeActionListener(l);
		}
		
		okAction = newAction;
		okButton.setAction(newAction);
	}
	
	/**
	 * The alternate button sits at the left, and a weighted strut pushes the rest right; Mac puts
	 * OK after Cancel, other platforms before it. Null buttons are left out.
	 */
	public static JPanel getButtonPanel(JButton okButton, JButton cancelButton, JButton alternateButton) {
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

		int x = 0;
		if(Platform.isMac()) {
			if(alternateButton != null) {
				p.add(alternateButton, GridC.getc(x++, 0).insets(0, 0, 0, 8));
			}
			p.add(Box.createHorizontalStrut(20), GridC.getc(x++, 0).wx(1));
			if(cancelButton != null) {
				p.add(cancelButton, GridC.getc(x++, 0).insets(0, 8, 0, 0));
			}
			if(okButton != null) {
				p.add(okButton, GridC.getc(x++, 0).insets(0, 8, 0, 0));
			}			
		} else {
			if(alternateButton != null) {
				p.add(alternateButton, GridC.getc(x++, 0).insets(0, 0, 0, 8));
			}
			p.add(Box.createHorizontalStrut(20), GridC.getc(x++, 0).wx(1));
			if(okButton != null) {
				p.add(okButton, GridC.getc(x++, 0).insets(0, 8, 0, 0));
			}
			if(cancelButton != null) {
				p.add(cancelButton, GridC.getc(x++, 0).insets(0, 8, 0, 0));
			}
		}
		return p;
	}
}
