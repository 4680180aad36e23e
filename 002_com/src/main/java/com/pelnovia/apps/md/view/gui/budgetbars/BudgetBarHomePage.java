/*
 * Home-page widget with a header and a stack of budget bars. The header holds a date-range label
 * that opens a popup of range choices when clicked, and a settings button. The controller is the
 * shared source for the range selection, localized strings, images, bar count and the bar views
 * themselves. The constructor builds the fixed controls. layoutUI must then run to fill the bar
 * grid, and again whenever the set of bars changes. loadFromModel refreshes only the range label
 * text.
 */
package com.pelnovia.apps.md.view.gui.budgetbars;

import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.DateRangeAction;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.IBudgetBarController;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;

public class BudgetBarHomePage
	extends JPanel
{
	private final IBudgetBarController _controller;

	private final int _toolTipDelay;

	private JPanel _upperPanel;
	private JPanel _lowerPanel;
	private JLabel _dateRangeLabel;

	/**
	 * Constructor.
	 */
	public BudgetBarHomePage(
		IBudgetBarController controller,
		int toolTipDelay )
	{
		// Assigned before createControls because that method reads strings, images and settings
		// from the controller.
		_controller = controller;
		createControls();
		_toolTipDelay = toolTipDelay;
	}

	/**
	 * Do the initial layout for the UI. It should be called before the call to
	 * {@link #loadFromModel}, and reloaded any time a budget or option changes.
	 */
	public void layoutUI()
	{
		// Both panels are detached and re-added, so repeated calls do not stack extra copies into
		// the BorderLayout.
		remove(_upperPanel);
		remove(_lowerPanel);

		add(_upperPanel, BorderLayout.NORTH);
		int rows = _controller.getBarCount();

		// The old bar views are cleared first. The grid is then sized to the current count: one
		// column, one row per bar, with 6 pixel horizontal and 8 pixel vertical gaps. For example,
		// 3 bars give a 3-by-1 grid.
		_lowerPanel.removeAll();
		_lowerPanel.setLayout(new GridLayout(rows, 1, 6, 8));

		for(int index = 0; index < rows; index++)
		{
			BudgetItemBarView view = _controller.getBarItem(index);
			// Indexes with no view are skipped, so the grid can end up with fewer children than
			// rows.
			if (view != null)
			{
				view.layoutUI();
				_lowerPanel.add(view);
			}
		}
		add(_lowerPanel, BorderLayout.CENTER);

		// Revalidates so the newly added bar views get their sizes and positions.
		validate();

		// override the tooltip dismiss delays to our preference
		ToolTipManager.sharedInstance().setDismissDelay(_toolTipDelay);
	}

	/**
	 * Called after the initial layout is done and whenever a change to the model occurs.
	 */
	public void loadFromModel()
	{
		// The controller stores the selection as a resource key, and the label shows its localized
		// text.
		String key = _controller.getDateRangeSelection();
		_dateRangeLabel.setText(_controller.getStr(key));
	}

	/**
	 * All the GUI components.
	 */
	private void createControls()
	{
		setLayout(new BorderLayout());
		setOpaque(false);
		setBorder(BorderFactory.createCompoundBorder(
				PelnoviaLAF.homePageBorder,
				BorderFactory.createEmptyBorder(0, 10, 0, 10)));

		_upperPanel = new JPanel(new BorderLayout());
		_upperPanel.setOpaque(false);
		_upperPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));

		// Sets the initial label text from the current selection. Later changes arrive through
		// loadFromModel.
		String dateRange = _controller.getStr(_controller.getDateRangeSelection());
		_dateRangeLabel = new JLabel(dateRange);
		_dateRangeLabel.setOpaque(false);

		Image image = _controller.getImage("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png");
		ImageIcon icon = new ImageIcon(image);
		_dateRangeLabel.setIcon(icon);
		
		final JComponent dateParent = _dateRangeLabel; 
		// The whole label, including the selector icon, acts as the trigger for the range menu.
		_dateRangeLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				showDateRangeMenu(dateParent);
			}
		});
		_upperPanel.add(_dateRangeLabel, BorderLayout.WEST);

		// settings button
		PelnoviaGUI mdGui = _controller.getSettings().getMDGUI();
		MDAction settingsAction = new MDAction(mdGui,
				"settings",
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						_controller.showSettingsDialog();
					}
				});
		JButton button;
		// On macOS a plain button gets the round-rect client property. Other platforms use the
		// GUI's own button-bar style.
		if (PelnoviaGUI.isMac)
		{
			button = new JButton(settingsAction);
			button.putClientProperty("JButton.buttonType", "roundRect");
		}
		else
		{
			button = mdGui.makeButtonBarButton(settingsAction);
		}
		_upperPanel.add(button, BorderLayout.EAST);

		_lowerPanel = new JPanel();
		_lowerPanel.setOpaque(false);
	}

	/**
	 * Builds a fresh popup on each click, so it always reflects the controller's current key list.
	 * Each item is a DateRangeAction bound to the controller and one key.
	 */
	private void showDateRangeMenu(JComponent dateParent) {
		JPopupMenu menu = new JPopupMenu();
		List<String> keys = _controller.getDateRangeKeys();
		for(String key : keys) {
			JMenuItem item = new JMenuItem(new DateRangeAction(_controller, key));
			menu.add(item);
		}
		Rectangle bounds = dateParent.getBounds();
		// The y offset equal to the label's height opens the menu just below the label.
		menu.show(dateParent, 0, (int)bounds.getHeight());
	}
}
