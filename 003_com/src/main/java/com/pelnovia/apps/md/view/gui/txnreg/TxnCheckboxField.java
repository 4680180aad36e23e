/*
 * Exposes a single checkbox, driven by an MDAction keyed "apply_vat", as a transaction edit field
 * that reports focus and selection. The checkbox font is shrunk, and register colours are taken
 * from the colour singleton rather than from the editor. A preferences update is passed on to the
 * action.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class TxnCheckboxField implements TxnEditField {

	private JCheckBox checkbox;
	private MDAction checkboxAction;
	
	public TxnCheckboxField(PelnoviaGUI mdGUI) {
		checkboxAction = new MDAction(mdGUI, "apply_vat", "apply_vat", null);
		checkbox = new JCheckBox(checkboxAction);
		Font f = checkbox.getFont();
		// The font keeps its family and style and drops two points in size, so 13 becomes 11.
		checkbox.setFont(new Font(f.getName(), f.getStyle(), f.getSize()-2));
	}
	
	@Override
	public boolean hasEditFocus() {
		return checkbox.hasFocus();
	}

	@Override
	public void setEnabled(boolean newVal) {
		checkbox.setEnabled(newVal);
	}
	
	public boolean isSelected() {
		return checkbox.isSelected();
	}
	
	public void setSelected(boolean newVal) {
		checkbox.setSelected(newVal);
	}

	@Override
	public JComponent getComponent() {
		return checkbox;
	}

	@Override
	public void configureForRegister(RegTxnEditor editor) {
		// The editor argument is ignored; colours come from the MDColors singleton.
		checkbox.setBackground(MDColors.getSingleton().registerBG1);
		checkbox.setForeground(MDColors.getSingleton().registerTextFG);
		// The checkbox is made opaque so that the register background colour actually paints
		// behind it.
		checkbox.setOpaque(true);
	}

	@Override
	public void preferencesUpdated(PelnoviaGUI mdGUI) {
		// The checkbox has no preference-dependent state of its own, so only the action is
		// refreshed.
		checkboxAction.preferencesUpdated();
	}

}
