/*
 * Wraps a currency text field in a panel so a register editor can read and set a transaction
 * amount. When the field is empty and unfocused it draws grey guide text; otherwise it draws the
 * currency ID label, if one is set. It repaints on focus changes so the guide text appears and
 * disappears. Two instances can be cross-linked with setOppositeField, and then typing a digit or
 * '.' into one empties the other. The decimal character comes from the preferences, and the other
 * of '.' and ',' is accepted as the alternate; preferencesUpdated refreshes both.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JCurrencyField;

import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** The field component for requesting a transaction amount. */
public class TxnAmtField extends JPanel implements TxnEditField {
	
	private PelnoviaGUI mdGUI;
	private JCurrencyField amtField=null;
	private TxnAmtField oppositeField=null;
	private String nullEntryLabel=null;
	private String currencyIDLabel=null;
	
	public TxnAmtField(PelnoviaGUI mdGUI, CurrencyType curr) {
		super(new GridBagLayout());
		this.mdGUI = mdGUI;
	    char decimalChar = mdGUI.getPreferences().getDecimalChar();
	    // The alternate is whichever of '.' and ',' the preference is not. For example, a
	    // preference of ',' gives '.', and any preference other than '.' also gives '.'.
	    char altDecimalChar = ((decimalChar=='.') ? ',' : '.');
		amtField = new JCurrencyField(curr, curr.getTable(), decimalChar, altDecimalChar) {
			protected void processFocusEvent(FocusEvent evt) {
				if (nullEntryLabel!=null) {
					switch(evt.getID()) {
					// The guide text depends on hasFocus(), so gaining or losing focus must
					// trigger a repaint. This is done only while a guide label is set.
					case FocusEvent.FOCUS_GAINED : repaint();break;
					case FocusEvent.FOCUS_LOST   : repaint();break;
					}
				}
				super.processFocusEvent(evt);
			}
			public void paintComponent(Graphics g) {
				// Text made only of spaces counts as empty, so it still shows the guide text.
				if (nullEntryLabel!=null&&!hasFocus()&&getText().trim().length()<=0) {
					g.setColor(mdGUI.getColors().tertiaryTextFG);
					// The label sits at the left edge, with its baseline one font descent above
					// the bottom of the field.
					g.drawString(nullEntryLabel, 0, getHeight()-g.getFontMetrics().getDescent());
				} else if (currencyIDLabel!=null) {
					g.setColor(mdGUI.getColors().tertiaryTextFG);
					// The currency label is drawn whenever the guide text is not, even while the
					// field holds typed text.
					g.drawString(currencyIDLabel, 0, getHeight()-g.getFontMetrics().getDescent());
				}
				super.paintComponent(g);
			}
		};
		amtField.setEmptyIfZero(true);
		amtField.addKeyListener(new KeyAdapter() {
			// This flag blocks re-entry while the opposite field is being cleared.
			private boolean amountFieldChanging = false;
			public void keyTyped(KeyEvent evt) {
				if (amountFieldChanging) return;
				// An unlinked field ignores typing here.
				if (oppositeField==null) return;
				char key = evt.getKeyChar();
				// Only '0'–'9' and '.' clear the opposite field; every other key, ',' included,
				// leaves it alone.
				if ((key<'0'||key>'9')&&key!='.') return;
				try {
					// The finally block resets the flag even if clearValue throws, so later
					// keystrokes are not ignored.
					amountFieldChanging = true;
					oppositeField.clearValue();
				} finally {
					amountFieldChanging = false;
				}
			}
		});		
		amtField.setBackground(mdGUI.getColors().registerBG1);
		amtField.setForeground(mdGUI.getColors().registerTextFG);
		setBackground(mdGUI.getColors().registerBG1);
		// The field sits in column 1, stretches horizontally, and has 4 pixels of padding on the
		// left and 8 on the right.
		add(amtField, GridC.getc(1,0).wx(1.0f).fillx().insets(0, 4, 0, 8));
	}
	
	/** Sets the opposite amount field for cross-linking it with this field. */
	public void setOppositeField(TxnAmtField oppositeField) {
		this.oppositeField = oppositeField;
	}
	
	/**
	 * @param nullEntryLabel	the label to use as guide text when there is nothing
	 						in the field
	 */
	public void setNullEntryLabel(String nullEntryLabel) {
		this.nullEntryLabel = nullEntryLabel;
		amtField.repaint();
	}
	
	/** Empties the contents of this field. */
	public void clearValue() {
		// An empty text lets the guide label show again once the field loses focus.
		amtField.setText("");
	}
	
	// TxnEditField
	
	@Override
	public boolean hasEditFocus() {
		// Focus belongs to the inner currency field, not to this panel.
		return (amtField.hasFocus());
	}

	/** Sets whether quick decimal entry is allowed. */
	public void setAllowQuickDecimal(boolean newVal) {
		amtField.setAllowQuickDecimal(newVal);
	}
	
	/**
	 * This overrides the panel's setEnabled but changes only the inner field; the panel's own
	 * enabled state stays as it is.
	 */
	@Override
	public void setEnabled(boolean newVal) {
		amtField.setEnabled(newVal);
	}
	
	/**
	 * Only the inner field is hidden or shown; the surrounding panel keeps its own visibility.
	 */
	@Override
	public void setVisible(boolean newVal) {
		amtField.setVisible(newVal);
	}
	
	public long getAmount() {
		return amtField.getValue();
	}
	
	/** Parses the field and returns the amount entered. */
	public long parseAmount() {
		return amtField.parseValue();
	}
	
	/** Sets the currency type, keeping the decimal value of the entered amount. */
	public void setCurrencyType(CurrencyType curr) {
			// The same currency instance returns early and leaves the text untouched.
			if (curr==amtField.getCurrencyType()) return;
			// The amount is parsed from the text, turned into a decimal under the old currency,
			// and turned back into a long under the new one. The decimal amount is kept, not the
			// raw long, and the currency ID label is not updated here.
			double oldVal = amtField.getCurrencyType().getDoubleValue(amtField.parseValue());
			amtField.setCurrencyType(curr);
			amtField.setValue(curr.getLongValue(oldVal));
	}

	/** Sets the currency and data amount. */
	public void setAmount(CurrencyType curr, long amt) {
		amtField.setCurrencyType(curr);
		amtField.setValue(amt);
		// This is the only place the currency ID label is set.
		currencyIDLabel = curr.getIDString();
		// A zero amount is shown as empty text so that the guide label can appear instead.
		if (amt==0) amtField.setText("");
	}
	
	public JComponent getComponent() {
		// Every call to getComponent also switches the inner field to the monospaced font.
		amtField.setFont(mdGUI.getFonts().mono);
		return this;
	}
	
	public JCurrencyField getAmountField() { return amtField; }
	
	public void configureForRegister(RegTxnEditor editor) {
		editor.applyEditorUI(amtField);
	}
	
	public void preferencesUpdated(PelnoviaGUI mdGUI) {
	    char decimalChar = mdGUI.getPreferences().getDecimalChar();
	    char altDecimalChar = ((decimalChar=='.') ? ',' : '.');
	    // The character pair is recomputed the same way as in the constructor.
	    amtField.setDecimalCharacter(decimalChar, altDecimalChar);
	    amtField.updatePreferences(mdGUI.getPreferences());
	}
	
}
