package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.GridC;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table header renderer which supports plain text headers split in two lines.
 * Following is an example of a header value
 *     <code>
 *          column1\n25-11-2008
 *     </code>
 */
public class MDHeaderRenderer extends DefaultTableCellRenderer {
    private PelnoviaGUI mdGUI;
    private MDColors colors;
    private MDFonts fonts;
    private final JPanel _renderer;
    private final JLabel _label1;
    private final JLabel _label2;

    /**
     * Constructor. Extending {@link DefaultTableCellRenderer} to have standard behavior.
     * @param theGUI PelnoviaGUI instance
     */
    public MDHeaderRenderer(PelnoviaGUI theGUI) {
        super();
        mdGUI = theGUI;
        // The colours and fonts are read once here, so a later theme change only reaches this
        // header through fields of the shared objects, not through new objects.
        colors = mdGUI.getColors();
        fonts = mdGUI.getFonts();
        _renderer = new JPanel(new GridBagLayout());
        _renderer.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, mdGUI.getColors().headerBorder));

        _label1 = new JLabel();
        _label1.setFont(fonts.register);
        _label1.setHorizontalAlignment(SwingConstants.CENTER);
        _label1.setBackground(Color.WHITE);
        _label1.setForeground(colors.defaultTextForeground);
        _label1.setOpaque(true);

        _label2 = new JLabel();
        _label2.setFont(fonts.register);
        _label2.setHorizontalAlignment(SwingConstants.CENTER);
        _label2.setBackground(Color.WHITE);
        // No foreground is set, so the second line keeps the label's default text colour.
        _label2.setOpaque(true);

        _renderer.add(_label1, GridC.getc(0, 0).wxy(1,1).fillboth());
        _renderer.add(_label2, GridC.getc(0, 1).wxy(1,1).fillboth());
    }

    /**
     * Returns the component used for drawing the cell.
     * <p>
     * The header section of the table component is drawn by a panel consisting of two labels placed vertically.
     * If the value contains a \n character, the first label takes the text before the last \n
     * and the second label takes the text after it. Otherwise the first label takes the whole
     * value and the second label is hidden.
     *
     * @param table the parent table (ignored)
     * @param value the value of the cell to be rendered
     * @param isSelected wheter this cell is selected
     * @param hasFocus whether this cell has focus
     * @param row the row index
     * @param column the column index
     * @return the panel holding the two labels
     */
    @Override
    public Component getTableCellRendererComponent(
            final JTable table,
            final Object value,
            final boolean isSelected,
            final boolean hasFocus,
            final int row,
            final int column) {
        // Non-string values leave both labels showing the text of the previously rendered header.
        if (value instanceof String) {
            String text = (String)value;
            // Splitting on the last newline keeps any earlier newlines in the first label, e.g.
            // "a\nb\nc" gives "a\nb" and "c".
            int delim = text.lastIndexOf('\n');
            if (delim >= 0) {
                _label1.setText(text.substring(0, delim));
                _label2.setVisible(true);
                _label2.setText(text.substring(delim + 1));
            } else {
                _label1.setText(text);
                _label2.setVisible(false);
            }
            // Re-laid out because hiding or showing the second label changes the panel's row
            // count.
            _renderer.validate();
        }
        // One shared panel serves every header cell, which is fine because Swing paints each
        // returned component before asking for the next one.
        return _renderer;
    }
}
