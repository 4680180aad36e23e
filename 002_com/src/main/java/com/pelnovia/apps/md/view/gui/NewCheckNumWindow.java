/*
 * Shows a modal dialog where the user picks how a new check number is filled in: typed custom
 * text, a to-be-printed marker or a next-check-number marker. The OK/Cancel panel calls
 * buttonPressed, which on OK stores the chosen value and closes the dialog. After that, getResult
 * returns the stored value, or null after Cancel. Action events from the custom radio set whether
 * the text field is enabled.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class NewCheckNumWindow extends SecondaryDialog implements ActionListener, OKButtonListener {

	private JRadioButton customRadio;
	private JTextField customField;
	private JRadioButton printRadio;
	private JRadioButton nextChkRadio;
	
	private PelnoviaGUI mdGUI;
	
	/**
	 * Starts true so a dialog closed without pressing OK makes getResult return null.
	 */
	private boolean wasCancelled = true;
	private String result = null;

	public NewCheckNumWindow(PelnoviaGUI mdGUI, Component parent) {
		super(mdGUI, AwtUtil.getFrame(parent), mdGUI.getStr("new_check_tag"), true);
		this.mdGUI = mdGUI;
		JPanel p = new JPanel(new GridBagLayout());
		customRadio = new JRadioButton(mdGUI.getStr("custom"), true);
		printRadio = new JRadioButton(mdGUI.getStr("to_be_printed"), false);
		nextChkRadio = new JRadioButton(mdGUI.getStr("next_check_num"), false);
		customField = new JTextField("", 6);
		// The group lets only one of the three choices be selected at a time, and custom starts
		// selected.
		ButtonGroup bg = new ButtonGroup();
		bg.add(customRadio);
		bg.add(printRadio); 
		bg.add(nextChkRadio);
		int y = 0;
		p.add(customRadio, AwtUtil.getConstraints(0, y, 0.0f, 0.0f, 1, 1, true, false));
		p.add(customField, AwtUtil.getConstraints(1, y++, 1.0f, 0.0f, 1, 1, true, false));
		p.add(printRadio, AwtUtil.getConstraints(0, y++, 1.0f, 0.0f, 2, 1, true, false));
		p.add(nextChkRadio, AwtUtil.getConstraints(0, y++, 1.0f, 0.0f, 2, 1, true, false));
		p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL), AwtUtil.getConstraints(0, y, 1.0f, 0.0f, 2, 1, true, false));
		getContentPane().add(p);
		customRadio.addActionListener(this);
		AwtUtil.setupWindow(this, parent);
	}
	
	/**
	 * Runs only for events from customRadio, so the field is enabled while that choice is
	 * selected.
	 */
	private void checkTypeSelected() {
	  customField.setEnabled(customRadio.isSelected());		
	}
	
	public String getResult() {
	  return wasCancelled ? null : result;	
	}

	/**
	 * Next-check-number text is wrapped in angle brackets and to-be-printed text in braces. Custom
	 * text is trimmed, so "  105 " gives "105".
	 */
	private String _getResult() {
	  if(nextChkRadio.isSelected()) return "<"+mdGUI.getStr("chknum_nextchecknum")+">";
	  if(printRadio.isSelected()) return "{"+mdGUI.getStr("chknum_print")+"}";
	  return customField.getText().trim();
	}

	public void buttonPressed(int buttonNum) {
		// ANSWER_OK confirms and ANSWER_CANCEL cancels; any other index does nothing and the dialog
		// stays open.
		if(buttonNum == OKButtonPanel.ANSWER_OK) {
			result = _getResult();
			wasCancelled = false;
			goAway();
		} else if(buttonNum == OKButtonPanel.ANSWER_CANCEL) {
			result = null;
			wasCancelled = true;
			goAway();
		}
	}

	public void actionPerformed(ActionEvent evt) {
		Object src = evt.getSource();
		if(src == customRadio) checkTypeSelected();
	}
}
