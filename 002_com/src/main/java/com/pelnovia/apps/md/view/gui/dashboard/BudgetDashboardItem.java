/*
 * Shows a dashboard panel for one selected budget: a label that opens a menu for picking a budget
 * and a date interval, a two-bar meter comparing actual expenses and income with their budgeted
 * amounts, and a popover table of per-category detail opened by clicking the graph. Selection and
 * interval changes, account balance changes and budget events all call recalculate, which queues
 * reallyRefresh. That method computes a Budget.CalculationResults under calculationLock, and the
 * meter painter, the table model and the column sizer all read that shared result. The chosen
 * budget is saved by UUID in the book's local storage and the interval as an integer preference on
 * the root account, and the constructor reads both back.
 */
package com.pelnovia.apps.md.view.gui.dashboard;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItemDetail;
import com.zaltaria.pelnovia.model.BudgetList;
import com.zaltaria.pelnovia.model.BudgetListener;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDHeaderRenderer;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Popover;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.SwingUtil;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Acts as its own dashboard component and as the account and budget listener that triggers
 * recalculation; listeners are registered and removed only through setActive.
 */
public class BudgetDashboardItem extends JPanel implements DashboardItem, AccountListener, BudgetListener {

	private PelnoviaGUI mdGUI;
	private CurrencyType baseCurr;
	private AccountBook book;
	private BudgetList budgets;
	/**
	 * Budget currently shown; stays null when nothing stored matches, and then reallyRefresh
	 * leaves the results null and the label shows the no-budget text.
	 */
	private Budget selectedBudget;
	/**
	 * Lets setActive ignore a repeated call with the same value, so listeners are never added
	 * twice.
	 */
	private boolean isActive = false;
	/**
	 * Decimal separator passed to every formatFancy call; reloaded from preferences on each
	 * refresh.
	 */
	private char dec = '.';
	private JPanel graphPanel;
	private JLabel budgetLabel, incAmtLabel, expAmtLabel, incLabel, expLabel;
	private BudgetMeterComponent meterComp;
	private JRadioButtonMenuItem thisMonthMenuItem, thisYearMenuItem, last30DaysMenuItem, last365DaysMenuItem;
	
	/**
	 * Meter font, built on the first paint from the graphics font and reused afterwards; nothing
	 * shown here resets it to null.
	 */
	private Font font = null;
	private Color lineColor = Color.black;
	
	/**
	 * Guards _budgetResults between reallyRefresh, which replaces it, and the meter's paint, which
	 * reads it.
	 */
	private final Object calculationLock = new Object();
	/**
	 * Result of the last calculation; null before the first one, while a refresh is running, or
	 * when no budget is selected.
	 */
	private Budget.CalculationResults _budgetResults = null;
	
	private Color expenseColor, incomeColor;
	/**
	 * amtRenderer right-aligns the budgeted and actual columns; diffRenderer right-aligns the
	 * difference column and colors it; defaultRenderer draws names and supplies the font used for
	 * measuring widths.
	 */
	private final DefaultTableCellRenderer amtRenderer = new DefaultTableCellRenderer();
	private final DefaultTableCellRenderer diffRenderer = new DiffRenderer();
	private final DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
	/**
	 * Built once in the constructor; setDetailTableColumnSizes adjusts its preferred widths each
	 * time the popover opens.
	 */
	private final DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
	private AbstractTableModel budgetTableModel;
	private JTable detailTable;

	/**
	 * Column indexes hold -1 until the constructor assigns 0 to 3 in creation order; the table
	 * model and renderers compare against these fields instead of fixed numbers.
	 */
	private int NAME_COLUMN = -1;
	private int BDGT_AMT_COLUMN = -1;
	private int BDGT_ACTUAL_COLUMN = -1;
	private int BDGT_DIFF_COLUMN = -1;
	/**
	 * Cached widest header title including padding; -1 means it is measured again on the next
	 * sizing, and preferencesUpdated resets it to -1.
	 */
	private int headerTitleWidth = -1;

	
	/**
	 * Builds the labels, meter, interval menu items and detail table, restores the saved interval
	 * and budget, then calls budgetSelected to show the name and queue the first calculation.
	 */
	public BudgetDashboardItem(PelnoviaGUI theGUI, AccountBook book) {
		super(new BorderLayout());
		this.mdGUI = theGUI;
		this.book = book;
		// Captured here for the table model; reallyRefresh reads it again so currency changes are
		// picked up.
		this.baseCurr = this.book.getCurrencies().getBaseType();

		dec = mdGUI.getPreferences().getDecimalChar();
		graphPanel = new JPanel(new GridBagLayout());
		graphPanel.setOpaque(false);
		graphPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));
		setOpaque(false);

		budgetLabel = new JLabel(" ");
		budgetLabel.setIcon(this.mdGUI.getImages().getIcon(
				"/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png"));
		budgetLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		meterComp = new BudgetMeterComponent();
		incAmtLabel = fixLabel(new JLabel(" ", SwingConstants.RIGHT));
		expAmtLabel = fixLabel(new JLabel(" ", SwingConstants.RIGHT));
		incLabel = fixLabel(new JLabel(UiUtil.getLabelText(mdGUI, "graph_income"),
				SwingConstants.RIGHT));
		expLabel = fixLabel(new JLabel(UiUtil.getLabelText(mdGUI, "graph_expenses"),
				SwingConstants.RIGHT));
		
		amtRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
		diffRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
		
		ButtonGroup intervalGroup = new ButtonGroup();
		// Each interval choice queues a recalculation and saves its index under
		// "sel_iyf_bdgt_int": 0 this month, 1 this year, 2 last 30 days, 3 last 365 days, the same
		// codes the switch below restores from.
		ActionListener intervalActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				recalculate();
				if (thisMonthMenuItem.isSelected()) {
					BudgetDashboardItem.this.book.getRootAccount().setPreference("sel_iyf_bdgt_int", 0);
				} else if (thisYearMenuItem.isSelected()) {
					BudgetDashboardItem.this.book.getRootAccount().setPreference("sel_iyf_bdgt_int", 1);
				} else if (last30DaysMenuItem.isSelected()) {
					BudgetDashboardItem.this.book.getRootAccount().setPreference("sel_iyf_bdgt_int", 2);
				} else if (last365DaysMenuItem.isSelected()) {
					BudgetDashboardItem.this.book.getRootAccount().setPreference("sel_iyf_bdgt_int", 3);
				}
			}
		};
		// These items are created once and reused; togglePopup adds them to the popup again each
		// time it is rebuilt, and the ButtonGroup keeps at most one selected.
		thisMonthMenuItem = new JRadioButtonMenuItem(new MDAction(mdGUI, "this_month", "this_month", intervalActionListener));
		thisYearMenuItem = new JRadioButtonMenuItem(new MDAction(mdGUI, "this_year", "this_year", intervalActionListener));
		last30DaysMenuItem = new JRadioButtonMenuItem(new MDAction(mdGUI, "last_30_days", "last_30_days", intervalActionListener));
		last365DaysMenuItem = new JRadioButtonMenuItem(new MDAction(mdGUI, "last_365_days", "last_365_days", intervalActionListener));
		intervalGroup.add(thisMonthMenuItem);
		intervalGroup.add(thisYearMenuItem);
		intervalGroup.add(last30DaysMenuItem);
		intervalGroup.add(last365DaysMenuItem);

		// A missing preference defaults to 0, and any value other than 1, 2 or 3 also falls
		// through to this month.
		switch (BudgetDashboardItem.this.book.getRootAccount().getPreferenceInt("sel_iyf_bdgt_int", 0)) {
			case 1 : {
				thisYearMenuItem.setSelected(true);
				break;
			} case 2 : {
				last30DaysMenuItem.setSelected(true);
				break;
			} case 3 : {
				last365DaysMenuItem.setSelected(true);
				break;
			} case 0 :
			default : {
				thisMonthMenuItem.setSelected(true);
			}
		}
		
		Font labelFont = incAmtLabel.getFont();
		// Shrinks the amount and caption fonts by two points, so a 13-point label font becomes 11.
		labelFont = new Font(labelFont.getName(), labelFont.getStyle(), labelFont.getSize() - 2);
		incAmtLabel.setFont(labelFont);
		expAmtLabel.setFont(labelFont);
		incLabel.setFont(labelFont);
		expLabel.setFont(labelFont);
		
		budgets = this.book.getBudgets();
		// The UUID saved in local storage wins; only when it is absent is the root-account
		// parameter "sel_iyf_bdgt" tried as a budget key. With neither stored, selectedBudget
		// stays null.
		String budgetID = this.book.getLocalStorage().getString("sel_iyf_bdgt_id", null);
		if (budgetID != null) {
			this.selectedBudget = budgets.getBudgetWithID(budgetID);
		} else {
			String budgetKey = this.book.getRootAccount().getParameter("sel_iyf_bdgt", null);
			if (budgetKey != null)
				selectedBudget = budgets.getBudgetWithKey(budgetKey);
		}

		add(budgetLabel, BorderLayout.WEST);

		add(graphPanel, BorderLayout.CENTER);
		

		// Column 0 is a 6px strut, column 1 the captions, column 2 the meter spanning both rows
		// and taking all spare space, column 3 the amounts; row 0 is expenses and row 1 income,
		// matching the meter's top and bottom bars.
		graphPanel.add(Box.createHorizontalStrut(6), GridC.getc( 0, 0));

		graphPanel.add(expLabel, GridC.getc( 1, 0).wy(1).east());
		graphPanel.add(incLabel, GridC.getc( 1, 1).wy(1).east());
			
		graphPanel.add(meterComp, GridC.getc( 2, 0).rowspan(2).wxy(1, 1).fillboth());
	
		graphPanel.add(expAmtLabel, GridC.getc( 3, 0).wy(1).east());
		graphPanel.add(incAmtLabel, GridC.getc( 3, 1).wy(1).east());
		
		// Pressing the budget label rebuilds and shows the options menu.
		MouseAdapter optionPopper = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				togglePopup();
			}
			};

		budgetLabel.addMouseListener(optionPopper);
		
		// Rows are read straight from _budgetResults' item list, so fireTableDataChanged must
		// follow a recalculation for the table to show it; showDetailPopup does this before
		// display.
		budgetTableModel = new AbstractTableModel() {
						
			public int getRowCount() {
				return BudgetDashboardItem.this._budgetResults != null ? BudgetDashboardItem.this._budgetResults.getItemList().size() : 0;
			}
			
			public int getColumnCount() {
				// Always four columns; getColumnName maps an index to its header by comparing it
				// with the column index fields.
				return 4;
			}
			
			public String getColumnName(int col) {
				if (col == BudgetDashboardItem.this.NAME_COLUMN)
					return BudgetDashboardItem.this.mdGUI.getStr("category");
				if (col == BudgetDashboardItem.this.BDGT_AMT_COLUMN)
					return BudgetDashboardItem.this.mdGUI.getStr("bdgt_amt");
				if (col == BudgetDashboardItem.this.BDGT_ACTUAL_COLUMN)
					return BudgetDashboardItem.this.mdGUI.getStr("bdgt_actual");
				if (col == BudgetDashboardItem.this.BDGT_DIFF_COLUMN)
					return BudgetDashboardItem.this.mdGUI.getStr("bdgt_diff");
				return "";
			}
				
			public Object getValueAt(int row, int col) {
				// An empty or missing result yields blank cells, and any exception while reading a
				// row is printed with the cell showing "?". Amounts use index 0 of each detail
				// getter, the same index the meter and labels use.
				try {
					if (BudgetDashboardItem.this._budgetResults == null || BudgetDashboardItem.this._budgetResults.getItemList().isEmpty()) 
						return "";
					BudgetItemDetail detail = (BudgetItemDetail) BudgetDashboardItem.this._budgetResults.getItemList().get(row);
					if (col == BudgetDashboardItem.this.NAME_COLUMN) {
						return getBudgetItemName(detail);
					}
					if (col == BudgetDashboardItem.this.BDGT_AMT_COLUMN) {
						return  BudgetDashboardItem.this.baseCurr.formatFancy(detail.getBudgeted(0), BudgetDashboardItem.this.dec);
					}
					if (col == BudgetDashboardItem.this.BDGT_ACTUAL_COLUMN) {
						return  BudgetDashboardItem.this.baseCurr.formatFancy(detail.getActual(0), BudgetDashboardItem.this.dec);
					}
					if (col == BudgetDashboardItem.this.BDGT_DIFF_COLUMN) {
						return  BudgetDashboardItem.this.baseCurr.formatFancy(detail.getDiff(0), BudgetDashboardItem.this.dec);
					}
				} catch (Exception e) {
					System.err.println("Error in budget detail table model: " + e);
				}
				return "?";
			}
		};
		
		TableColumn col;

		// colIdx both numbers the model columns and stores each index in its field, giving name 0,
		// budgeted 1, actual 2, difference 3. The widths 50 and 10 are only starting values that
		// setDetailTableColumnSizes replaces.
		int colIdx = 0;
		columnModel.addColumn(col = new TableColumn(NAME_COLUMN = colIdx++, 50, defaultRenderer, null));
		col.setHeaderValue(mdGUI.getStr("category"));

		columnModel.addColumn(col = new TableColumn(BDGT_AMT_COLUMN = colIdx++, 10, amtRenderer, null));
		col.setHeaderValue(mdGUI.getStr("bdgt_amt"));
		
		columnModel.addColumn(col = new TableColumn(BDGT_ACTUAL_COLUMN = colIdx++, 10, amtRenderer, null));
		col.setHeaderValue(mdGUI.getStr("bdgt_actual"));

		columnModel.addColumn(col = new TableColumn(BDGT_DIFF_COLUMN = colIdx++, 10, diffRenderer, null));
		col.setHeaderValue(mdGUI.getStr("bdgt_diff"));

		detailTable = new JTable( budgetTableModel );
		// The explicit column model takes the place of columns JTable would build from the model,
		// so the renderers and header values set above are the ones used.
		detailTable.setColumnModel(columnModel);
		// Dragging a column edge only takes space from the neighbouring column.
		detailTable.setAutoResizeMode( JTable.AUTO_RESIZE_NEXT_COLUMN );
		detailTable.setRowHeight(30);
		detailTable.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));
			
        MouseAdapter detailPopper = new MouseAdapter() {
            @Override
			public void mouseClicked(MouseEvent evt) {
                showDetailPopup();
            }
        };

        // Clicking anywhere in the graph area opens the per-category popover.
        graphPanel.addMouseListener(detailPopper);

		// set the budget selected
		budgetSelected();
		
		// load colors
		preferencesUpdated();
	}
	
	/**
	 * A detail without a category shows the "any_category" text; otherwise the category account's
	 * full name.
	 */
	private String getBudgetItemName(BudgetItemDetail detail) {
		if (detail.getCategory() == null)
			return mdGUI.getStr("any_category");
		return detail.getCategory().getFullAccountName();
	}
	
	/**
	 * Removes the label's border
	 */
	private JLabel fixLabel(JLabel label) {
		label.setBorder(null);
		return label;
	}

	// ======================================================
	// Menus and Selectors
	//
	
	JPopupMenu optionPopup = null;
	/**
	 * Reuses one popup, emptying it first, then fills it with every budget sorted by name, a
	 * separator only if at least one budget exists, the four interval items, and an entry that
	 * opens the budget tool, anchored just below the budget label.
	 */
	private void togglePopup() {
		if (optionPopup == null) {
			optionPopup = new JPopupMenu();
		} else 
			optionPopup.removeAll();
		JPopupMenu popup = optionPopup;
	    boolean hasBudgets = false;
		// add all of the budgets to the list
	    ArrayList<Budget> allBudgets = new ArrayList<Budget>( budgets.getAllBudgets() );
	    // String.compareTo compares character values, so the order is case-sensitive: "Zeta" sorts
	    // before "alpha".
	    Collections.sort(allBudgets, new Comparator<Budget>() {
                public int compare(Budget o1, Budget o2) {
                    return o1.getName().compareTo(o2.getName());
                }
	    });
	    for (Budget b : allBudgets) {
	        popup.add( new JMenuItem( new SelectBudgetAction( b ) ) );
	        hasBudgets = true;
	    }
	    if (hasBudgets)
	        popup.addSeparator();
	    popup.add(thisMonthMenuItem);
	    popup.add(thisYearMenuItem);
	    popup.add(last30DaysMenuItem);
	    popup.add(last365DaysMenuItem);
	    popup.addSeparator();
		popup.add(new MDAction(mdGUI, "budgets...", "budgets...", null) {
            public void actionPerformed(ActionEvent evt) {
                mdGUI.showBudgetTool();
            }
        });
	    
	    popup.show( budgetLabel, 0, budgetLabel.getHeight() );
	}
	
	/**
	 * With no results yet it requests a recalculation and checks again; if there are still none,
	 * or the item list is empty, no popover is shown.
	 */
	private void showDetailPopup() {
		if (_budgetResults == null)
			recalculate();
		if (_budgetResults == null || _budgetResults.getItemList().isEmpty())
			return;

		// The data and widths are refreshed first because the scroll pane size below is derived
		// from the table's preferred size.
		budgetTableModel.fireTableDataChanged();
		setDetailTableColumnSizes();
		JScrollPane scrollPane = new JScrollPane(detailTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER); 
		
		// determine the size of the popup. We want it to have enough width for the table columns, but shrink down to fit the budget graph
		Dimension dim = detailTable.getPreferredSize();
		dim.height += detailTable.getTableHeader().getPreferredSize().height;
		
		// the width is limited by the budget graph
        int maxWidth = graphPanel.getWidth();

		// take a fraction of the main height to use as the maximum size
		JRootPane topLevel = SwingUtil.getRootPane(this);
		// Height cap is half the root pane height but never below 500, or 500 with no root pane. A
		// 1400px root gives 700, so a 900px table becomes 708 after the 8px padding; a 600px root
		// gives 300, raised to 500.
		int rootHeight = topLevel != null ? topLevel.getHeight() / 2 : 500;
		int maxHeight = Math.max(500, rootHeight);
		dim.height = ( Math.min( maxHeight, dim.height ) ) + 8;
        
		// use the scrollbar width to add a bit of width to the preferred width of the table, but no more than the parent pane width (and at least the parent pane width)
		int scrollWidth = UIManager.getInt("ScrollBar.width");
		// Width is the table plus the scrollbar width, capped at the graph width, plus 20, then
		// raised to at least the graph width. With a 400px graph and 15px scrollbar, a 300px table
		// gives min(400,315)+20=335, raised to 400; a 500px table gives 420.
		dim.width = ( Math.min( maxWidth, ( dim.width + scrollWidth ) ) ) + 20;
		dim.width = Math.max(graphPanel.getWidth(), dim.width);
        
        scrollPane.setPreferredSize(dim);

		// The popover opens as a separate window anchored to the graph panel.
		Popover popover = new Popover(mdGUI, AwtUtil.getWindow(this), scrollPane);
		popover.showFromComponent(Popover.Type.WINDOW, graphPanel, null);
	}
		
    /** Sets/resets the table column sizes based on current table model values */    
    private void setDetailTableColumnSizes()
    {
	    // Needs results, the renderer's font and metrics, and this panel's Graphics; getGraphics
	    // returns null while the component is not displayable, and any missing piece leaves the
	    // widths unchanged.
	    if (this._budgetResults == null)
	    	return;
    	
    	Font font = defaultRenderer.getFont();
    	if (font == null)
    		return;
        
        FontMetrics fm = defaultRenderer.getFontMetrics(font);
        if (fm == null)
        	return;
        
        Graphics graphics = getGraphics();
        if (graphics == null)
        	return;
        
        if (headerTitleWidth < 0) {
        	headerTitleWidth = getHeaderTitleWidth(fm, graphics);
        }

        int max_name_w = headerTitleWidth;
        long maxAmount = 0;
        
        // go through the budget model
	    for (BudgetItemDetail detail: _budgetResults.getItemList()) {
	        String nm = getBudgetItemName(detail);
	        if (StringUtils.isBlank(nm)) 
	            continue;
	        max_name_w = Math.max( getColumnStringWidth(fm, graphics, nm), max_name_w );
            maxAmount = Math.max( Math.abs( detail.getActual(0) ), maxAmount );
            maxAmount = Math.max( Math.abs( detail.getBudgeted(0) ), maxAmount );
	    }
        
	    columnModel.getColumn( NAME_COLUMN ).setPreferredWidth(max_name_w);

	    // Formats the largest magnitude as a negative number so the measured width includes the
	    // minus sign, then never goes below the header width.
	    String largestAmount = baseCurr.formatFancy(-maxAmount, dec);
        int amountWidth = Math.max(headerTitleWidth, getColumnStringWidth(fm, graphics, largestAmount));
        // use the same width value for all of the value columns (so they line up)
	    columnModel.getColumn( BDGT_AMT_COLUMN ).setPreferredWidth(amountWidth);
	    columnModel.getColumn( BDGT_ACTUAL_COLUMN ).setPreferredWidth(amountWidth);
	    columnModel.getColumn( BDGT_DIFF_COLUMN ).setPreferredWidth(amountWidth);
    }

	/**
	 * Measures the four header titles with the renderer's metrics and returns the widest, padding
	 * included.
	 */
	private int getHeaderTitleWidth(FontMetrics fm, Graphics graphics) {
		int maxWidth = getColumnStringWidth(fm, graphics, budgetTableModel.getColumnName( BDGT_AMT_COLUMN ));
		maxWidth = Math.max( maxWidth, getColumnStringWidth(fm, graphics, budgetTableModel.getColumnName( BDGT_ACTUAL_COLUMN )) );
		maxWidth = Math.max( maxWidth, getColumnStringWidth(fm, graphics, budgetTableModel.getColumnName( BDGT_DIFF_COLUMN )) );
		maxWidth = Math.max( maxWidth, getColumnStringWidth(fm, graphics, budgetTableModel.getColumnName( NAME_COLUMN )) );
		return maxWidth;
	}

	/**
     * Returns the string width plus 3px on each side
     */

    private static int getColumnStringWidth(FontMetrics fm, Graphics graphics, String val)
    {
	    // Rounds the bounds up before adding 6: a string 41.2px wide gives 42 + 6 = 48.
	    double sw = fm.getStringBounds(val, graphics).getWidth();
        return ((int)Math.ceil(sw) + 6);
    }

    /** Updates the budget name and recalculates the budget */
	private void budgetSelected() {
	    // Saves the selected budget's UUID and writes local storage at once; a null selection
	    // leaves the stored id as it was but still recalculates, which clears the results.
	    Budget b = selectedBudget;
	    budgetLabel.setText( b == null ? mdGUI.getStr("no_bdgt_selected") : b.getName() );
	    if (b != null) {
	    	book.getLocalStorage().put("sel_iyf_bdgt_id", b.getUUID());
	    	book.getLocalStorage().save();
	    }
	    recalculate();
	}
	
	/**
	 * One action per budget in the menu; its name is taken when the popup is built, so renamed
	 * budgets show their new name the next time the menu opens.
	 */
	public class SelectBudgetAction extends AbstractAction {
	    Budget budget;
	    SelectBudgetAction(Budget b) {
	        budget = b;
	        this.putValue(NAME, b.getName());
	    }
        public void actionPerformed(ActionEvent evt) {
            selectedBudget = budget;
            budgetSelected();
        }
	}
	
	// ======================================================
	// Listeners
	//
	

	/* (non-Javadoc)
	 * @see com.pelnovia.apps.md.view.gui.dashboard.DashboardItem#setActive(boolean)
	 */
	public void setActive(boolean isActive) {
		// Activating also recalculates, since changes made while inactive were not heard.
		if (isActive == this.isActive) return;
		
		if (isActive) {
			book.addAccountListener(this);
			budgets.addListener(this);
			recalculate();
		} else {
			book.removeAccountListener(this);
			budgets.removeListener(this);
		}
		this.isActive = isActive;
	}
	
	
	public void preferencesUpdated() {
		// Bar colors are fixed to blue and green; the line color derives from the header
		// background, and the cached header width is reset so the next sizing remeasures with
		// current settings.
		lineColor = mdGUI.getColors().headerBG.darker();
		expenseColor = Color.blue;
		incomeColor = Color.green;
		headerTitleWidth = -1;
	}
		
	/**
	 * Only balance changes trigger recalculation; modified, deleted and added accounts are
	 * ignored.
	 */
	public void accountModified(Account account) {
		;
	}	
	
	public void accountBalanceChanged(Account account) {
		recalculate();
	}
	
	public void accountDeleted(Account parentAccount, Account deletedAccount) {
		;
	}
	
	public void accountAdded(Account parentAccount, Account newAccount) {
		;
	}
	
	/**
	 * Every budget event recalculates regardless of which budget changed.
	 */
	public void budgetListModified(BudgetList budgetList) {
		recalculate();
	}

	public void budgetAdded(Budget budget) {
		recalculate();
	}
	
	public void budgetRemoved(Budget budget) {
		recalculate();
	}
	
	public void budgetModified(Budget budget) {
		recalculate();
	}
	
	/**
	 * Using refresher to coalesce 
	 */
	private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() {
        public void run() {
            reallyRefresh();
        }
	});
	
	@SuppressWarnings("deprecation")
    void recalculate() {
		// Only queues work; the calculation itself happens in reallyRefresh.
		refresher.enqueueRefresh();
	}

	/**
	 * Calculates the selected budget for the chosen interval and updates the amount labels
	 */
	@SuppressWarnings("deprecation")
    void reallyRefresh() {
        // Results are cleared first, so with no budget the meter draws empty bars while the amount
        // labels keep their previous text.
        synchronized(calculationLock) {
            _budgetResults = null;
            Budget b = selectedBudget;
        	if (b == null) {
        		repaint();
        		return;
        	}

            // Start and end default to today, used only if no interval item is selected; the two
            // rolling intervals end today and start at today shifted by -30 or -365 through
            // Util.incrementDate.
            int today = Util.getStrippedDateInt();
            int startDate = today;
            int endDate = today;

            if (thisMonthMenuItem.isSelected()) {
                startDate = Util.firstDayInMonth(today);
                endDate = Util.lastDayInMonth(today);
            } else if (thisYearMenuItem.isSelected()) {
                startDate = Util.firstDayInYear(today);
                endDate = Util.lastDayInYear(today);
            } else if (last30DaysMenuItem.isSelected()) {
                startDate = Util.incrementDate(today, 0, 0, -30);
                endDate = today;
            } else if (last365DaysMenuItem.isSelected()) {
                startDate = Util.incrementDate(today, 0, 0, -365);
                endDate = today;
            }

            _budgetResults = b.calculate(startDate, endDate, false, false);
            // Currency and decimal separator are reloaded so labels and table follow preference
            // changes.
            baseCurr = book.getCurrencies().getBaseType();
            dec = mdGUI.getPreferences().getDecimalChar();
            
			expAmtLabel.setText(baseCurr.formatFancy(_budgetResults.getActualExpenses(0), dec));
			incAmtLabel.setText(baseCurr.formatFancy(_budgetResults.getActualIncome(0), dec));
		}
        // Repaint is requested outside the lock so painting can take it.
        repaint();
    }
	
	/**
	 * Draws a vertical axis at x=4, the expense bar in the top half and the income bar in the
	 * bottom half, scaled so the result's getMaxValue(0) spans the drawable width, with budget
	 * markers and hatching for overspent expenses and missed income.
	 */
	class BudgetMeterComponent extends JComponent {

		@Override
		public void paint(Graphics g) {
			Graphics2D g2 = g instanceof Graphics2D ? (Graphics2D) g : null;
			int width = getWidth(), height = getHeight(), halfHeight = height / 2;

			if (g2 != null) {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
			}
			
			if (font == null) { 
				Font oldFont = g.getFont();
				// Font size is the smaller of 12 and half the height minus one: a 20px-tall meter
				// gets 9.
				font = new Font(oldFont.getName(), Font.PLAIN, Math.min(12, halfHeight - 1));
			}
			g.setFont(font);
			
			// strWidth is the x offset of the bars: the axis sits at x=4, bars start at 5, and 7px
			// are kept free on the right.
			int strWidth = 4;
			
			g.setColor(lineColor);
			g.drawLine(strWidth, 3, strWidth, height - 3);
			strWidth += 1;
			width -= 7;

            synchronized(calculationLock) {
			
    			long maxValue = _budgetResults != null ? _budgetResults.getMaxValue(0) : 0;
    			int graphWidth = width - strWidth;
    			// Below 10px of drawing width nothing beyond the axis is drawn.
    			if (graphWidth < 10)
    				return;
    								
    			// With 200px of graph and a maximum of 50000, the ratio is 0.004, so 30000 of
    			// expenses becomes a 120px bar; income widths are clamped at 0.
    			float graphRatio = (float) graphWidth / maxValue;
    			int actualExpX = _budgetResults != null ? Math.round(_budgetResults.getActualExpenses(0) * graphRatio) : 0;
    			int actualIncX = _budgetResults != null ? Math.max( 0, Math.round(_budgetResults.getActualIncome(0) * graphRatio)) : 0;
    			int budExpX = _budgetResults != null ? Math.round(_budgetResults.getBudgetedExpenses(0) * graphRatio) : 0;
    			int budIncX = _budgetResults != null ? Math.round(_budgetResults.getBudgetedIncome(0) * graphRatio) : 0;
    			
    			if (g2 != null) {
    				// Each bar fades from a brighter shade at its top to a darker one at its
    				// bottom; without Graphics2D plain colors are used.
    				g2.setPaint(new GradientPaint(0, 3, expenseColor.brighter(),
    						0, halfHeight - 5, expenseColor.darker()));
    				g2.fillRect(strWidth, 3, actualExpX, halfHeight - 5);
    				
    				g2.setPaint(new GradientPaint(0, halfHeight + 3, incomeColor.brighter(),
    						0, height - 5, incomeColor.darker()));
    				g2.fillRect(strWidth, halfHeight + 3, actualIncX, halfHeight - 5);
    			} else {
    				g.setColor(expenseColor);
    				g.fillRect(strWidth, 3, actualExpX, halfHeight - 5);
    				g.setColor(incomeColor);
    				g.fillRect(strWidth, halfHeight + 3, actualIncX, halfHeight - 5);
    			}
    			
    			// Expenses past their budget are hatched from the budget mark to the bar end:
    			// budget at 100px and actual at 120px hatch 20px starting at strWidth+100, only
    			// when a nonzero expense budget exists.
    			int overExpX = actualExpX - budExpX;
    			if (_budgetResults != null && _budgetResults.getBudgetedExpenses(0) != 0 && overExpX > 0)
    				AwtUtil.drawHashOverArea(g2, mdGUI.getColors().negativeBalFG, strWidth + budExpX, 3, overExpX, halfHeight - 5);
    	
    			// Income short of its budget is hatched from the end of the actual bar to the
    			// budget mark, only when a nonzero income budget exists.
    			int underIncX = budIncX - actualIncX;
    			if (_budgetResults != null && _budgetResults.getBudgetedIncome(0) != 0 && underIncX > 0)
    				AwtUtil.drawHashOverArea(g2, mdGUI.getColors().negativeBalFG, strWidth + actualIncX, halfHeight + 3, underIncX, halfHeight - 5);
    	
    			// Vertical marks show each nonzero budget, and a horizontal line along the middle
    			// runs out to the farther of the two marks.
    			g.setColor(lineColor);
    			if (_budgetResults != null && _budgetResults.getBudgetedExpenses(0) != 0)
    				g.drawLine(strWidth + budExpX, 2, strWidth + budExpX, halfHeight);
    			if (_budgetResults != null && _budgetResults.getBudgetedIncome(0) != 0)
    				g.drawLine(strWidth + budIncX, halfHeight, strWidth + budIncX, height - 2);
    	
    			int maxBar = Math.max(budExpX, budIncX);
    			if (maxBar > 0) 
    				g.drawLine(strWidth, halfHeight, strWidth + maxBar, halfHeight);
    		}
		
		}
	}
	
	/**
	 * The panel itself is the dashboard component.
	 */
	public JComponent getComponent() {
		return this;
	}
		
	/**
	 * Diff renderer shows negative differences in the negative balance color
	 */
	private class DiffRenderer extends DefaultTableCellRenderer {
	    /**
	     * Read once when the renderer is built; non-negative differences use it, and selected rows
	     * keep the table's selection color.
	     */
	    private final Color _defaultForeground = UIManager.getColor("Label.foreground");

        DiffRenderer() {
            super();
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel result = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (!isSelected && column == BDGT_DIFF_COLUMN) {
			    BudgetItemDetail detail = (BudgetItemDetail)_budgetResults.getItemList().get(row);
				result.setForeground( detail.getDiff( 0 ) < 0 ? 
			        mdGUI.getColors().negativeBalFG : _defaultForeground );
			}
			return result;
	    }
	}
}
