/*
 * Wraps a date field that edits a transaction date as an int, centred and in register colours, and
 * exposes it as a transaction edit field. The constructor sets no date format; the short date
 * format from the preferences is applied only when preferencesUpdated runs.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.JDateField;

import javax.swing.JComponent;
import javax.swing.JTextField;

/** A field for editing the date for a transaction. */
public class TxnDateField implements TxnEditField {
	
	private JDateField dateField;
	
	public TxnDateField(PelnoviaGUI mdGUI) {
		dateField = new JDateField(mdGUI);
		dateField.setHorizontalAlignment(JTextField.CENTER);
		MDColors colors = mdGUI.getColors();
		dateField.setBackground(colors.registerBG1);
		dateField.setForeground(colors.registerTextFG);
		// The caret takes the text colour so that it stays visible against the register
		// background.
		dateField.setCaretColor(colors.registerTextFG);
	}

	@Override
	public boolean hasEditFocus() {
		return dateField.hasFocus();
	}

	public int parseDate() {
		return dateField.parseDateInt();
	}
	
	public int getDate() {
		return dateField.getDateInt();
	}
	
	public void setDate(int date) {
		dateField.setDateInt(date);
	}

	public JComponent getComponent() {
		return dateField;
	}
	
	public void configureForRegister(RegTxnEditor editor) {
		// The editor, not this class, supplies the look of the field in the register.
		editor.applyEditorUI(dateField);
	}

	public void preferencesUpdated(PelnoviaGUI mdGUI) {
		dateField.setDateFormat(mdGUI.getPreferences().getShortDateFormatter());
	}
	
	public void setEnabled(boolean newVal) { dateField.setEnabled(newVal); };
	
}
