package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/** A transaction field that offers a popup list of choices. */
public class TxnPopupField extends JPanel implements TxnEditField {

	/**
	 * A PopupSelector is wrapped in a panel so it can sit with a 10 px left inset.
	 */
	private PopupSelector choice;
	private PelnoviaGUI mdGUI;
	
	public TxnPopupField(PelnoviaGUI mdGUI, Object[] selectables) {
		super(new GridBagLayout());
		this.mdGUI = mdGUI;
		choice = new PopupSelector(mdGUI, selectables);
		add(choice, GridC.getc(0,0).wx(1.0f).fillboth().insets(0, 10, 0, 0));
	}

	/**
	 * @param nullEntryLabel	the label to use as guide text when there is nothing
								in the field
	 */
	public void setNullEntryLabel(String nullEntryLabel) {
		// Guide text for an empty selection is handled by the selector.
		choice.setNullEntryLabel(nullEntryLabel);
	}
	
	public boolean hasEditFocus() {
		return choice.hasFocus();
	}
	
	/** Sets the renderer for popup items. */
	public void setPopupEntryRenderer(ListCellRenderer r) {
		choice.setRenderer(r);
	}
	
	public void addItemListener(ItemListener listener) {
		choice.addItemListener(listener);
	}
	
	public void removeItemListener(ItemListener listener) {
		choice.removeItemListener(listener);
	}
	
	/** Sets the list of items available for selection. */
	public void setPopupItems(Object[] selectables) {
		choice.setSelectableItems(selectables);
	}
	
	public Object getSelectedItem() {
		return choice.getSelectedItem();
	}
	
	public void setSelectedItem(Object newObj) {
		choice.setSelectedItem(newObj);
	}
	
	public int getSelectedIndex() {
		return choice.getSelectedIndex();
	}
	
	public void setSelectedIndex(int idx) {
		choice.setSelectedIndex(idx);
	}
	
	/**
	 * This returns the panel rather than the selector, so the inset and background go with it.
	 */
	public JComponent getComponent() {
		return this;
	}
	
	public void configureForRegister(RegTxnEditor editor) {
		choice.setRegisterMode(editor);
		// The panel background is set too, because the inset leaves part of the panel visible.
		setBackground(mdGUI.getColors().registerBG1);
	}
	
	/**
	 * Only the selector is enabled or disabled; the panel is unchanged.
	 */
	public void setEnabled(boolean newVal) { choice.setEnabled(newVal); };

	/**
	 * Nothing in this field depends on preferences.
	 */
	public void preferencesUpdated(PelnoviaGUI mdGUI) {}


}
