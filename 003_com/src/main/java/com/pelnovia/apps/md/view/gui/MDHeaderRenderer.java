/*
 * Draws a table column header as two stacked labels in one panel, splitting a String value at its
 * last newline into an upper and a lower line. The constructor styles both labels from the GUI's
 * colors and fonts, and each render call only changes their text and whether the lower label
 * shows.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.GridC;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** The column header renderer used in the Pelnovia interface */
public class MDHeaderRenderer extends DefaultTableCellRenderer {
  private PelnoviaGUI mdGUI;
  private MDColors colors;
  private MDFonts fonts;
  private final JPanel _renderer;
  private final JLabel _label1;
  private final JLabel _label2;
 
  public MDHeaderRenderer(PelnoviaGUI theGUI) {
    mdGUI=theGUI;
    colors = mdGUI.getColors();
    fonts = mdGUI.getFonts();
	_renderer=new JPanel(new GridBagLayout());
	_renderer.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, mdGUI.getColors().headerBorder));
	_label1=new JLabel();
	_label1.setFont(fonts.register);
    _label1.setHorizontalAlignment(JLabel.CENTER);
	_label1.setBackground(colors.headerBG1);
	_label1.setForeground(colors.headerFG);
	_label1.setOpaque(true);
	_label2=new JLabel();
	_label2.setFont(fonts.register);
    _label2.setHorizontalAlignment(JLabel.CENTER);
	_label2.setBackground(colors.headerBG2);
	_label2.setOpaque(true);
	_renderer.add(_label1,GridC.getc(0, 0).wxy(1.0f, 1.0f).fillboth());
	_renderer.add(_label2,GridC.getc(0, 1).wxy(1.0f, 1.0f).fillboth());
  }

  /**
   * JLabel's constructor calls updateUI before this class's fields are assigned, so the null check
   * skips that early call.
   */
  @Override
  public void updateUI() {
    super.updateUI();
    if(_label1!=null) {
    	_label1.setBackground(colors.headerBG1);
    	_label1.setForeground(colors.headerFG);
    	_label2.setFont(fonts.register);
    	_label2.setBackground(colors.headerBG2);
    }
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
	// Values that are not Strings return the panel with whatever text the previous header left in
	// it.
	if(value instanceof String) 
	{
		String text=(String)value;
		// Only the last newline splits, so with "A\nB\nC" the upper label gets "A\nB" and the
		// lower gets "C".
		int delim=text.lastIndexOf('\n');
		if(delim>=0) 
		{
			_label1.setText(text.substring(0,delim));
			_label2.setVisible(true);
			_label2.setText(text.substring(delim+1));
		}
		else 
		{
			_label1.setText(text);
			_label2.setVisible(false);
		}
		// Validating re-lays out the grid so hiding or showing the lower label takes effect before
		// painting.
		_renderer.validate();
	}
    return _renderer;
  }
}
