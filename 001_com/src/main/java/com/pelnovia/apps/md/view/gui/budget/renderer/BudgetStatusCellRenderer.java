/*
 * Renders and edits a budget table cell as "actual of budgeted" text with a small progress bar
 * under it. The renderer returns one shared BudgetStatusCell whose status, row, column and
 * selection fields are reset before each paint. getBudgetStatusItemLayout computes the text and
 * bar rectangles for both painting and editing. The editor puts a currency field over the budgeted
 * slot of its own BudgetStatusCell. It rebuilds the BudgetStatus on every text change so colors
 * and bar repaint live, and hands the rebuilt status back when editing stops.
 */
package com.pelnovia.apps.md.view.gui.budget.renderer;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.budget.BudgetStatus;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.budget.view.BudgetProgressBar;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.EventObject;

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

public class BudgetStatusCellRenderer extends JPanel implements 
	                                                	TableCellRenderer {
	// Localized separator characters from the user preferences
	private char decimalChar = UserPreferences.getInstance().getDecimalChar();
	/**
	 * The grouping character is whichever of comma and period the decimal character is not: a ','
	 * decimal gives '.', and any other decimal character gives ','.
	 */
	private char groupingChar = (decimalChar == ',') ? '.' : ',';
	private BudgetProgressBar progressBar;
	/**
	 * Fixed 120x6 bar size, used both for the bar's sizes and for centering the bar rectangle in
	 * the layout.
	 */
	Dimension progressSize = new Dimension(120,6);
  	private Font defaultFont, selectedFont;
	private PelnoviaGUI mdGUI;
	private Rectangle editorRect = new Rectangle(0, 0, 20, 20);
	private BudgetStatusCell cellRenderer;  
	private String ofText = " of ";

	/** Fancy Progressbar Renderer */
	public BudgetStatusCellRenderer(PelnoviaGUI gui) {
		mdGUI = gui;
		this.setOpaque(true);

		// The localized word is trimmed and padded with two spaces on each side; its measured
		// width sets the gap between the two amounts.
		ofText = "  " + mdGUI.getStr("of_string").trim() + "  ";
		progressBar = new BudgetProgressBar(0, 100);
		progressBar.setPreferredSize(progressSize);
		progressBar.setMinimumSize(progressSize);
		progressBar.setSize(progressSize);
		UserPreferences prefs = UserPreferences.getInstance();
		int fontIncrement = prefs.getIntSetting("gui.font_increment", 0);
		Font f = new JLabel(" ").getFont();
		// Font size is the default label size plus the user's font increment preference, 0 when
		// unset.
		defaultFont = f.deriveFont(f.getSize2D()+fontIncrement);
		selectedFont = defaultFont.deriveFont(Font.BOLD);
		// Single reusable paint component; every renderer call mutates and returns this same
		// instance.
		cellRenderer = new BudgetStatusCell();	
	}

	public TableCellEditor getTableCellEditor() {
		// Each call builds a fresh editor with its own panel, field and background cell.
		return new BudgetStatusEditor();
	} // getTableCellEditor()
 
	/**
	 * Paints one cell from its fields, which callers must set before painting; a null status
	 * paints only the background.
	 */
	class BudgetStatusCell extends JComponent {	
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
    		Rectangle bounds = this.getBounds();
    		bounds.x = 0;
    		bounds.y = 0;
    		Dimension dim = this.getSize();
    	
    		// Set cell background
    		Color bgColor = (row % 2 == 0) ? colors.registerBG1 : colors.registerBG2;
    		if(isSelected) bgColor = colors.registerSelectedBG; 
    		g.setColor(bgColor);
    		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    		BudgetStatus s = status;
    		if (s == null) return;
    		
    		// Use anti-aliased font/graphics settings
    		AwtUtil.enableAntiAliasing(g);

    		getBudgetStatusItemLayout(g, dim, barRect, budgetedRect, actualRect, ofRect);
    		CurrencyType curr = s.getCurrencyType();
    		// Each amount is rounded to a whole unit by going through the currency's double value,
    		// so a double value of 12.6 is shown as 13.
    		long actual 	= curr.getLongValue(Math.round(curr.getDoubleValue(s.getActualAmount())));
    		long budgeted 	= curr.getLongValue(Math.round(curr.getDoubleValue(s.getBudgetedAmount())));
    		// Zero is shown as a bare "0" rather than a formatted amount.
    		String actualText = (actual == 0) ? "0" : curr.formatFancy(actual, decimalChar, false);
    		String budgetedText = (budgeted == 0) ? "0" : curr.formatFancy(budgeted, decimalChar, false); 
	    	// Amounts are bold only in a selected cell in column 2.
	    	Font font = isSelected && column == 2 ? selectedFont : defaultFont;
    
    		Color color;
	    	// A positive budget picks healthy, acceptable or alert from the status for the
	    	// category's account type. A zero budget is default color with no actual, healthy for
	    	// income with an actual, else alert. A negative budget is alert.
	    	if(budgeted > 0) {
    			if(s.isHealthy(s.getCategory().getAccountType())) 
    				color = colors.budgetHealthyColor;
    			else if(s.isOK(s.getCategory().getAccountType()))
    				color = colors.budgetAcceptableColor;
    			else 
    				color = colors.budgetAlertColor;
    		} else if(budgeted == 0) {
    			// No budgeted amount
				if(actual == 0) 
					color = colors.defaultTextForeground;
    			else {
    				// Some actual amount
    				if(s.getCategory().getAccountType() == Account.AccountType.INCOME)
    					color = colors.budgetHealthyColor;
    				else color = colors.budgetAlertColor;
    			}
    		} else {
   				// Negative budgeted amount
   				color = colors.budgetAlertColor;
    		}
    		
    		if (isSelected) {
    			color = colors.registerSelectedFG;
    		}
    		
    		// Middle "of" text
    		g.setFont(defaultFont);
    		g.setColor(isSelected ? colors.registerSelectedFG : colors.tertiaryTextFG);
    		g.drawString(ofText, ofRect.x, ofRect.y + ofRect.height);
					
    		// Actual amount, right-aligned against the "of" text
    		g.setFont(font);
    		g.setColor(color);
    		// x is the right edge of the actual slot minus the text width, so the amount ends
    		// where the "of" text starts; the baseline sits at the cell's vertical middle.
    		g.drawString(actualText,actualRect.x+actualRect.width-g.getFontMetrics().stringWidth(actualText),actualRect.y+actualRect.height);	
		
    		// Budgeted amount
    		g.setColor(isSelected ? colors.registerSelectedFG : colors.defaultTextForeground );
    		g.drawString(budgetedText, budgetedRect.x , budgetedRect.y + budgetedRect.height);
    	
    		// The bar is drawn only in column 2 and only when both amounts are nonzero.
    		if(column != 2 || budgeted == 0 || actual == 0) return; // No progress bar
    			// Paint BudgetProgressBar
    	
    		progressBar.setValue(s, s.getCategory().getAccountType());
    		// The bar paints into a graphics translated and clipped to its rectangle, so it draws
    		// from its own origin.
    		progressBar.paint(g.create(barRect.x, barRect.y, barRect.width, barRect.height));
    	}   
	} // class BudgetStatusCell

	/**
	 * Example for a 200x40 cell whose "of" width is 30: ofRect spans x 85 to 115, actual 0 to 85,
	 * and budgeted 115 to 200 at the actual slot's width. The bar is at x 40, y 26, 6 pixels below
	 * the mid line where all text baselines sit.
	 */
	public void getBudgetStatusItemLayout(Graphics g, Dimension cellSize, Rectangle progressBarRect, 
			Rectangle budgetedRect, Rectangle actualRect, Rectangle ofRect){
		g.setFont(defaultFont);
		int textBaseline = cellSize.height/2;
		FontMetrics textFM = g.getFontMetrics();  
		int ofWidth = textFM.stringWidth(ofText);
		int ofTextLeft = cellSize.width/2 - ofWidth/2;
		int ofTextRight = cellSize.width/2 + ofWidth/2;
		ofRect.setBounds(ofTextLeft, 0, ofWidth, textBaseline);
		// actual + of + budgeted
		actualRect.setBounds(0, 0, ofTextLeft, textBaseline);
		budgetedRect.setBounds(ofTextRight, 0, ofTextLeft, textBaseline);
		progressBarRect.setBounds(cellSize.width/2 - progressSize.width/2, cellSize.height/2 + 6, progressSize.width, progressSize.height);
	}

	/* Actual Renderer Method */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The value is cast to BudgetStatus; null passes the cast and yields a background-only
		// cell.
		cellRenderer.status = (BudgetStatus)value;
     	cellRenderer.column = column;
     	cellRenderer.row = row;
     	cellRenderer.isSelected = isSelected;
     	return cellRenderer;
	} // public Component getTableCellRendererComponent(...)


	/**
	 * Edits only the budgeted amount; the category and actual amount of the status being edited
	 * carry over unchanged.
	 */
	public class BudgetStatusEditor extends AbstractCellEditor implements TableCellEditor {
		private Rectangle editorActualRect = new Rectangle();
		private Rectangle editorBudgetedRect = new Rectangle();
		private Rectangle editorProgressRect =new Rectangle();
		private Rectangle editorOfRect = new Rectangle();
		BudgetStatus 			editingStatus 		= null;
		private BudgetStatusCell 		backgroundCell;
	
		JTable theTable;
		JPanel editorPanel;
		JCurrencyField editorField = null;	    
	
		BudgetStatusEditor() {
			editorPanel = new JPanel() {		
				public void setBounds(int x, int y, int w, int h) {
					super.setBounds(x, y, w, h);
					Dimension editorSize = new Dimension(w,h);				
					// Relies on theTable having been set by getTableCellEditorComponent; the
					// layout is recomputed on every resize so the field stays over the budgeted
					// text.
					getBudgetStatusItemLayout(theTable.getGraphics(), editorSize, editorProgressRect, editorBudgetedRect, editorActualRect,editorOfRect);
					backgroundCell.setBounds(0, 0, w, h);
					// The field is shifted one pixel left and down and made one pixel taller than
					// the budgeted slot.
					editorField.setBounds(editorBudgetedRect.x - 1, editorBudgetedRect.y + 1, editorBudgetedRect.width, editorBudgetedRect.height + 1);
				} // setBounds
															 
				public void transferFocus() {
					// Focus sent to the panel is forwarded into the field.
					editorField.requestFocus();
				}
			}; // editorPanel 
	    
				// editing the budgeted amount field
			editorField = new JCurrencyField() {
				public void updateUI() {
					super.updateUI();
					PelnoviaLAF.applyRegisterUI(this);
				}
			};
			editorField.setDecimalCharacter(decimalChar, groupingChar);
			editorField.setBorder(BorderFactory.createLineBorder(mdGUI.getColors().mainPanelBorderColor, 1));
			backgroundCell = new BudgetStatusCell();
			backgroundCell.isEditor = true;

			// Select all text when focused
			editorField.addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					editorField.selectAll();
            	} 
        	});
		
			Action action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					// The field's action, fired on Enter, commits the edit.
					stopCellEditing();
				}
			};
		
			editorField.setAction(action);
		
			editorField.getDocument().addDocumentListener(new DocumentListener() {
				// Every text change rebuilds the status so the background cell repaints colors and
				// bar as the user types.
				public void insertUpdate(DocumentEvent e) {budgetedValueChanged();}
				public void removeUpdate(DocumentEvent e) {budgetedValueChanged();}
				public void changedUpdate(DocumentEvent e) {budgetedValueChanged();}
			});
				
			editorPanel.add(editorField);
			editorPanel.add(backgroundCell);
			// With no layout manager the children are placed only in setBounds; the field was
			// added first, so Swing paints it above the background cell.
			editorPanel.setLayout(null); // Manage the layout manually
			editorPanel.setOpaque(false);
		}

		private void budgetedValueChanged() {
			// Keeps the category and actual amount and takes the budgeted amount parsed from the
			// field's current text.
			editingStatus = new BudgetStatus(editingStatus.getCategory(), editingStatus.getActualAmount(), editorField.parseValue());
			backgroundCell.status = editingStatus;
			backgroundCell.repaint();
		}

		public boolean isCellEditable(EventObject evt) {
			return true;
		}

		public boolean shouldSelectCell(EventObject anEvent) {		
			// Returning false leaves selection to the explicit row selection made when editing
			// starts.
			return false;
		}

		public Component 
		getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// The parameter is overwritten so the editing cell always paints in selected colors.
			isSelected = true;  // Always selected here...
			theTable = table;
			theTable.setRowSelectionInterval(row, row);
    	
			BudgetStatus newStatus = (BudgetStatus) value;
			editingStatus = newStatus;
			backgroundCell.isSelected = isSelected;
			backgroundCell.status = newStatus;
			backgroundCell.row = row;
			backgroundCell.column = column;
			editorField.setCurrencyType(newStatus.getCurrencyType());
			// The field starts with the status's current budgeted amount.
			editorField.setValue(newStatus.getBudgetedAmount());
    	
			return editorPanel;
		}		

		public Object getCellEditorValue() {
			// Re-parses the text before returning, so the value matches what is typed even after
			// stopCellEditing built its own status.
			budgetedValueChanged();
			return editingStatus;
		}

		public boolean stopCellEditing() {
			// Uses the field's getValue rather than parseValue; super then notifies listeners, and
			// JTable reads the value through getCellEditorValue.
			editingStatus = new BudgetStatus(editingStatus.getCategory(), editingStatus.getActualAmount(),	editorField.getValue());
			return super.stopCellEditing();
		}
		 
	} // BudgetStatusEditor class
} // BudgetStatusCellRenderer Class
