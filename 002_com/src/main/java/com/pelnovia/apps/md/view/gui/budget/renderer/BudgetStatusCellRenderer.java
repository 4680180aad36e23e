/*
 * Paints and edits the budget status cell: a centred "of" label with the rounded actual amount to
 * its left, the budgeted amount to its right and, in column 2, a progress bar beneath. Rendering
 * passes the value, row, column and selection into one shared BudgetStatusCell and returns it.
 * Editing uses a fresh BudgetStatusEditor that lays a currency field over a second
 * BudgetStatusCell. Both paths place their parts through getBudgetStatusItemLayout, so the
 * editor's field sits exactly where the budgeted figure is painted. While editing, each keystroke
 * rebuilds the BudgetStatus so that colours and the bar update live.
 */
package com.pelnovia.apps.md.view.gui.budget.renderer;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.budget.BudgetStatus;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.budget.view.BudgetProgressBar;
import com.pelnovia.awt.JCurrencyField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.EventObject;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class BudgetStatusCellRenderer extends JPanel implements TableCellRenderer {

    private char decimalChar = UserPreferences.getInstance().getDecimalChar();
    /**
     * The alternate separator given to the editor field: a ',' preference makes '.' the other
     * character, and any other preference makes ',' the other.
     */
    private char otherDecimalChar = (decimalChar == ',' ? '.' : ',');
    private BudgetProgressBar progressBar;

    /**
     * Fixed bar size; the layout centres the bar using this width, so changing it moves the bar
     * but not the text areas.
     */
    Dimension progressSize = new Dimension(120, 5);

    /**
     * Built from a JLabel's default font plus the gui.font_increment setting, so a 12pt label font
     * with an increment of 2 gives 14pt; selectedFont is the bold form of that font.
     */
    private Font defaultFont, selectedFont;
    private PelnoviaGUI mdGUI;
    private Rectangle editorRect = new Rectangle(0, 0, 20, 20);

    /**
     * One painter shared by every cell. This works only because the table paints each returned
     * renderer before asking for the next one.
     */
    private BudgetStatusCell cellRenderer;

    private String ofText = " of ";

    public BudgetStatusCellRenderer(PelnoviaGUI theGUI) {

        mdGUI = theGUI;
        setOpaque(true);
        // The localized word is trimmed and then padded with two spaces on each side, so the gap
        // around it stays the same whatever spacing the resource string has.
        ofText = "  " + mdGUI.getStr("of_string").trim() + "  ";

        progressBar = new BudgetProgressBar(0, 100);
        progressBar.setPreferredSize(progressSize);
        progressBar.setMinimumSize(progressSize);
        progressBar.setSize(progressSize);

        UserPreferences prefs = UserPreferences.getInstance();

        int fontIncrement = prefs.getIntSetting("gui.font_increment", 0);
        Font f = new JLabel(" ").getFont();
        defaultFont = f.deriveFont(f.getSize2D() + fontIncrement);
        selectedFont = defaultFont.deriveFont(Font.BOLD);

        cellRenderer = new BudgetStatusCell();
    }

    /**
     * Each call builds a new editor with its own panel, field and background cell.
     */
    public TableCellEditor getTableCellEditor() {
        return new BudgetStatusEditor();
    }

    /**
     * The custom cell Renderer class.  Performs the labels and the progress bar paint
     * on the panel using graphics.  Also see the Editor class below, which reuses this
     * for rendering the editor background.
     */
    class BudgetStatusCell extends JComponent {

        /**
         * These fields are overwritten by the renderer or editor before every paint, and
         * paintComponent reads only them.
         */
        BudgetStatus status = null;
        boolean isEditor = false;
        int column = 0;
        int row = 0;

        public boolean isSelected = false;

        Rectangle actualRect = new Rectangle();
        Rectangle budgetedRect = new Rectangle();
        Rectangle barRect = new Rectangle();
        Rectangle ofRect = new Rectangle();

        public void paintComponent(Graphics g) {

            super.paintComponent(g);

            MDColors colors = mdGUI.getColors();

            // getBounds is in the parent's coordinates; zeroing x and y turns it into this
            // component's own area for the fill.
            Rectangle bounds = getBounds();
            bounds.x = 0;
            bounds.y = 0;
            Dimension dim = getSize();

            // Same row striping as the category column, with selection overriding it, so the
            // status cells match the rest of the row.
            Color bgColor = row % 2 == 0
                         ? colors.register1
                         : colors.register2;
            if(isSelected) {
                bgColor = colors.registerSelectedBG;
            }
            g.setColor(bgColor);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

            // now draw the budgeted status information
            BudgetStatus s = status;
            // A null status paints only the background and leaves the cell blank.
            if (s == null) {
                return;
            }

            // Uses the desktop's own text rendering hints when the toolkit provides them and
            // otherwise just turns on antialiasing. If the method is missing, the error is logged
            // and painting continues without hints.
            try {
                if (g instanceof Graphics2D) {
                    Graphics2D g2 = (Graphics2D)g;
                    java.awt.Toolkit tk = java.awt.Toolkit.getDefaultToolkit();
                    Map map = (Map)tk.getDesktopProperty("awt.font.desktophints");
                    if (map != null) {
                        g2.addRenderingHints(map);
                    } else {
                        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    }
                }
            } catch(NoSuchMethodError err) {
                System.err.println("error invoking rendering hint: " + err);
            }

            // The four rectangles are recomputed from the current size on every paint, so resizing
            // a column relays out the text and bar.
            getBudgetStatusItemLayout(g, dim, barRect, budgetedRect, actualRect, ofRect);

            // next, paint the text items left and right
            CurrencyType curr = s.getCurrencyType();
            // Each amount passes through the currency's double form and Math.round before being
            // turned back into a long. The formatting, colour tests and bar condition below all
            // use these rounded values, not the raw ones.
            long actual = curr.getLongValue(Math.round(curr.getDoubleValue(s.getActualAmount())));
            long budgeted = curr.getLongValue(Math.round(curr.getDoubleValue(s.getBudgetedAmount())));

            String actualText = curr.formatNoDecimals(actual);
            String budgetedText = curr.formatNoDecimals(budgeted);

            Color color = isSelected ? colors.registerSelectedFG : Color.BLACK;
            // Bold is used only for a selected row in column 2; otherwise the default font is
            // used.
            Font font = (isSelected && column == 2) ? selectedFont : defaultFont;

            // Colour rules: a positive budget uses the status's health tests, and a negative
            // budget is always alert. A zero budget is black when nothing was spent, healthy for
            // income with activity, and alert otherwise. For example, budget 0 with actual 50 on
            // an expense category gives the alert colour.
            if(budgeted > 0) {
                if (s.isHealthy(s.getCategory().getAccountType()))
                    color = colors.budgetHealthyColor;
                else if (s.isOK(s.getCategory().getAccountType()))
                    color = colors.budgetAcceptableColor;
                else
                    color = colors.budgetAlertColor;
            } else if(budgeted == 0) {
                if(actual == 0) {
                    color = Color.BLACK;
                } else if(s.getCategory().getAccountType() == Account.AccountType.INCOME) {
                    color = colors.budgetHealthyColor;
                } else {
                    color = colors.budgetAlertColor;
                }
            } else {
                color = colors.budgetAlertColor;
            }

            // Selection overrides every status colour chosen above.
            if (isSelected) {
                color = colors.registerSelectedFG;
            }

            g.setFont(defaultFont);
            g.setColor(isSelected ? colors.registerSelectedFG : Color.GRAY);
            // drawString takes a baseline, so adding the rect height puts the text's baseline at
            // the cell's vertical midpoint.
            g.drawString(ofText, ofRect.x, ofRect.y + ofRect.height);

            g.setFont(font);
            g.setColor(color);
            // Right-aligned: the text starts at the rect's right edge minus its width, measured in
            // the current font (possibly bold), so the actual figure ends against the "of" label.
            g.drawString(actualText, actualRect.x + actualRect.width - g.getFontMetrics().stringWidth(actualText),
                                     actualRect.y + actualRect.height);

            g.setColor(isSelected ? colors.registerSelectedFG : Color.BLACK);
            // The budgeted figure is left-aligned, starting where the "of" label ends.
            g.drawString(budgetedText, budgetedRect.x, budgetedRect.y + budgetedRect.height);

            // progress bar
            if (column == 2 && budgeted != 0 && actual != 0) {


                // The bar is painted only in column 2 and only when both rounded amounts are
                // non-zero. The shared bar component is painted into a Graphics translated and
                // clipped to barRect.
                progressBar.setValue(s, s.getCategory().getAccountType());
                progressBar.paint(g.create(barRect.x, barRect.y, barRect.width, barRect.height));

            }

        }
    }

    /**
     * Fills the four rectangles for a cell of the given size and leaves the Graphics set to the
     * default font. Example: with width 200, height 40 and an "of" width of 30, the baseline is 20
     * and the label spans 85 to 115. The actual area is (0,0,85,20), the budgeted area is
     * (115,0,85,20), and the bar is at (40,26,120,5).
     */
    public void getBudgetStatusItemLayout(Graphics g, Dimension cellSize, Rectangle progressBarRect, Rectangle budgetedRect, Rectangle actualRect, Rectangle ofRect) {

        // measure text with the default cell font
        g.setFont(defaultFont);
        int textBaseline = cellSize.height / 2;

        FontMetrics textFM = g.getFontMetrics();

        int ofWidth = textFM.stringWidth(ofText);
        // Integer halving: an odd label width such as 31 gives halves of 15, so the left and right
        // edges span 30.
        int ofTextLeft = cellSize.width / 2 - ofWidth / 2;
        int ofTextRight = cellSize.width / 2 + ofWidth / 2;

        // bounds for the text items
        ofRect.setBounds(ofTextLeft, 0, ofWidth, textBaseline);

        actualRect.setBounds(0, 0, ofTextLeft, textBaseline);

        // The budgeted area reuses ofTextLeft as its width, which mirrors the actual area about
        // the centre.
        budgetedRect.setBounds(ofTextRight, 0, ofTextLeft, textBaseline);

        // now place the progress bar below the two numbers
        progressBarRect.setBounds(cellSize.width / 2 - progressSize.width / 2, cellSize.height / 2 + 6, progressSize.width, progressSize.height);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The value must be a BudgetStatus. The shared cell is changed in place and returned, so
        // its state is only valid until the next call.
        cellRenderer.status = (BudgetStatus) value;
        cellRenderer.column = column;
        cellRenderer.row = row;
        cellRenderer.isSelected = isSelected;
        return cellRenderer;
    }

    /**
     * Edits the budgeted amount of a BudgetStatus, keeping editingStatus as the working copy shown
     * by the background cell.
     */
    public class BudgetStatusEditor extends AbstractCellEditor implements TableCellEditor {

        private Rectangle editorActualRect = new Rectangle();
        private Rectangle editorBudgetedRect = new Rectangle();
        private Rectangle editorProgressRect = new Rectangle();
        private Rectangle editorOfRect = new Rectangle();

        BudgetStatus editingStatus = null;

        private BudgetStatusCell backgroundCell;

        JTable theTable;

        JPanel editorPanel;
        JCurrencyField editorField = null;

        BudgetStatusEditor() {

            // The panel has a null layout, so this setBounds override is the only place where its
            // children are sized and positioned.
            editorPanel = new JPanel() {

                public void setBounds(int x, int y, int w, int h) {

                    super.setBounds(x, y, w, h);

                    Dimension editorSize = new Dimension(w, h);
                    // Uses the table's Graphics for font metrics, so theTable must already be set
                    // by getTableCellEditorComponent before the table sizes this panel.
                    getBudgetStatusItemLayout(theTable.getGraphics(), editorSize, editorProgressRect, editorBudgetedRect, editorActualRect, editorOfRect);

                    backgroundCell.setBounds(0, 0, w, h);

                    // The field is laid over the painted budgeted figure, shifted one pixel left
                    // and four down, with its height one pixel smaller.
                    editorField.setBounds(editorBudgetedRect.x-1, editorBudgetedRect.y+4, editorBudgetedRect.width, editorBudgetedRect.height-1);
                }

                // Focus sent to the panel is passed straight to the currency field.
                public void transferFocus() {
                    editorField.requestFocus();
                }
            };

            editorField = new JCurrencyField();
            editorField.setDecimalCharacter(decimalChar, otherDecimalChar);
            editorField.setBorder(BorderFactory.createLineBorder(Color.lightGray, 1));

            backgroundCell = new BudgetStatusCell();
            backgroundCell.isEditor = true;

            editorField.addFocusListener(new FocusAdapter() {

                public void focusGained(FocusEvent e) {
                    // when focus is gained, the whole number is selected for editing
                    editorField.selectAll();
                }
            });

            // The field's action (Enter) commits the edit.
            Action action = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    stopCellEditing();
                }
            };

            editorField.setAction(action);

            // Every insert, removal or attribute change re-parses the field so that the background
            // cell's colours and bar follow the typed value.
            editorField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    budgetedValueChanged();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    budgetedValueChanged();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    budgetedValueChanged();
                }
            });
            // Swing paints higher-index children first, so the background cell, added second, is
            // painted underneath and the field stays on top.
            editorPanel.add(editorField);
            editorPanel.add(backgroundCell);
            editorPanel.setLayout(null);

            editorPanel.setOpaque(false);
        }

        private void budgetedValueChanged() {
            // Keeps the category and actual amount and takes the budget from the parsed field
            // text. This requires editingStatus to be set, so getTableCellEditorComponent must run
            // first.
            editingStatus = new BudgetStatus(editingStatus.getCategory(), editingStatus.getActualAmount(), editorField.parseValue());
            backgroundCell.status = editingStatus;
            backgroundCell.repaint();
        }

        public boolean isCellEditable(EventObject evt) {
            return true;
        }

        /**
         * The table is not asked to select the cell; getTableCellEditorComponent selects the row
         * itself.
         */
        public boolean shouldSelectCell(EventObject anEvent) {
            return false;
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

            // The argument is overridden so the editor always paints in the selected style.
            isSelected = true;
            this.theTable = table;
            theTable.setRowSelectionInterval(row, row);

            BudgetStatus newStatus = (BudgetStatus) value;
            editingStatus = newStatus;

            backgroundCell.isSelected = isSelected;
            backgroundCell.status = newStatus;
            backgroundCell.row = row;
            backgroundCell.column = column;

            editorField.setCurrencyType(newStatus.getCurrencyType());
            // The currency type is set before the value, so the field loads the budgeted amount
            // under this row's currency.
            editorField.setValue(newStatus.getBudgetedAmount());

            return editorPanel;
        }

        public Object getCellEditorValue() {
            // Re-parses the current text first, so the returned status reflects the field even if
            // Enter was never pressed.
            budgetedValueChanged();
            return editingStatus;
        }

        public boolean stopCellEditing() {
            // Commits using the field's getValue rather than parseValue, then lets the superclass
            // notify the editor listeners.
            editingStatus = new BudgetStatus(editingStatus.getCategory(), editingStatus.getActualAmount(), editorField.getValue());
            return super.stopCellEditing();
        }
    }
}
