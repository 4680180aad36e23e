/*
 * A calculator dialog whose text field is evaluated again on every insert, remove or attribute
 * change of its document. Each change calls recalc, which parses the text as a formula using the
 * decimal character from preferences and shows the result, or "= ..." when the text does not
 * parse. preferencesUpdated reloads that character, and the constructor calls it before the first
 * edit.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.StringUtils;
import com.pelnovia.awt.AwtUtil;

import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class FieldCalculator
	extends SecondaryDialog
	implements DocumentListener
{

	/**
	 * Defaults to '.' and is replaced from prefs by preferencesUpdated.
	 */
	private char dec = '.';
	private JTextField calcField = new JTextField("", 25);
	private JLabel resultLabel = new JLabel("", SwingConstants.LEFT);
	/**
	 * The blank text keeps the label's height reserved before any note is set.
	 */
	private JLabel noteLabel = new JLabel("         ", SwingConstants.LEFT);

	public FieldCalculator(PelnoviaGUI mdGUI, Frame parent) {
		super(mdGUI, parent, mdGUI.getStr("tools_normal_calc"), false);
		JPanel p = new JPanel(new GridBagLayout());
			p.add(new JLabel(mdGUI.getStr("calc_expl_html")),
				  AwtUtil.getConstraints(0, 0, 1.0f, 1.0f, 3, 1, true, true,
				  						 10,10,10,10));
			p.add(calcField, AwtUtil.getConstraints
				  (0,1, 1.0f,0.0f,
				   1, 1,
				   true, false,
				   10,10,4,20));
			p.add(resultLabel, AwtUtil.getConstraints(0,2, 1.0f,0.0f, 1, 1,
				  true, false,
				  4,20,4,10));
			p.add(noteLabel, AwtUtil.getConstraints(0,3, 1.0f,0.0f, 1, 1,
				  true, false,
				  4,20,15,10));
			
		getContentPane().add(p, "Center");
		calcField.getDocument().addDocumentListener(this);
		
		try {
			// Lightens the note text; any exception is ignored and the default colour stays.
			noteLabel.setForeground(noteLabel.getForeground().brighter());
		} catch (Exception e) { }

		preferencesUpdated();
		
		pack();
		setSize(getPreferredSize());
		AwtUtil.setupWindow(this, parent);
	}
	
	/**
	 * Passes focus on to the input field so typing starts there.
	 */
	public void requestFocus() {
		super.requestFocus();
		calcField.requestFocus();
	}

	public void preferencesUpdated() {
		dec = prefs.getDecimalChar();
	}

	/**
	 * Text that is incomplete while typing, such as "3+", throws, and the label shows "= ..."
	 * until the formula parses.
	 */
	private void recalc(Document doc) {
		String txt = calcField.getText();
		try {
			txt = doc.getText(0, doc.getLength());
			double val = StringUtils.parseFormula(txt, dec);
			resultLabel.setText("= "+StringUtils.formatRate(val, dec));
			noteLabel.setText(""); 
		} catch (Exception e) {
			resultLabel.setText("= ...");
		}
	}

	public void insertUpdate(DocumentEvent e) { recalc(e.getDocument()); }
	public void changedUpdate(DocumentEvent e) { recalc(e.getDocument()); }
	public void removeUpdate(DocumentEvent e) { recalc(e.getDocument()); }
	
}
