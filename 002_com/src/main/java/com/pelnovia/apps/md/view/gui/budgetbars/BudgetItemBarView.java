/*
 * Shows one budget item as a transparent panel: a header row with the category name and budgeted
 * amount, above a progress bar for the actual amount. The constructor builds the labels and bar
 * and attaches the popup listener but adds nothing to the panel; layoutUI then styles the bar,
 * fills in its range, value, colour and tooltip, and places both parts. Amounts and percentages
 * come from the model, while names, colours, strings, settings and the move and remove actions go
 * through the controller.
 */
package com.pelnovia.apps.md.view.gui.budgetbars;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.IBudgetBarController;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetItemBarModel;
import com.pelnovia.awt.ArrowIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;

/**
 * This view displays the data in a BudgetItemBarModel as a JPanel.
 */
public class BudgetItemBarView extends JPanel {

	private final BudgetItemBarModel _model;
	private final IBudgetBarController _controller;
	private JPanel _textPanel;
	private JProgressBar _bar;

	public BudgetItemBarView(BudgetItemBarModel model, IBudgetBarController controller) {
		super();
		_model = model;
		_controller = controller;

		createControls();
	}

	public void layoutUI() {
		// The GUI may be null; configureBar and calculate both fall back when it is.
		PelnoviaGUI mdGui = _controller.getSettings().getMDGUI();
		configureBar(_bar, mdGui, true);
		// Clearing first lets layoutUI run again to refresh the bar without adding the header and
		// bar twice.
		removeAll();
		add(_textPanel, BorderLayout.NORTH);
		add(_bar, BorderLayout.CENTER);
	}

	/**
	 * Takes any bar, not only this view's own, so another bar can be styled the same way. Each
	 * call installs a fresh BudgetBarUI and recomputes the bar. Passing false for enableToolTips
	 * clears any tooltip.
	 */
	public void configureBar(JProgressBar bar, PelnoviaGUI mdGui, boolean enableToolTips) {
		bar.setBorder(BorderFactory.createEmptyBorder());

		// custom UI for the progress bar
		BudgetBarUI barUI = new BudgetBarUI();
		if (mdGui != null) {
			barUI.setBorderColor(mdGui.getColors().headerBG);
		}
		bar.setUI(barUI);
		bar.setOpaque(false);
		bar.setStringPainted(true);
		calculate(bar, enableToolTips);
	}

	private void createControls() {
		setLayout(new BorderLayout());
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));

		// create a panel with the info relating to the category the
		// budget is for.
		_textPanel = new JPanel(new BorderLayout());
		_textPanel.setOpaque(false);

		// add category name to top
		JLabel label = new JLabel(_controller.getCategoryName(_model.getCategoryAccount()));
		label.setOpaque(false);
		label.setToolTipText(_controller.getCategoryTooltip(_model.getCategoryAccount()));
		_textPanel.add(label, BorderLayout.WEST);

		// add budgeted amount to top
		label = new JLabel(_model.getBudgetedAmount());
		label.setOpaque(false);
		label.setToolTipText(_model.getBudgetedAmountTip());
		_textPanel.add(label, BorderLayout.EAST);

		// create the actual progress bar
		_bar = new JProgressBar(JProgressBar.HORIZONTAL);

		// add a mouse listener to the bar
		final Component parent = _bar;
		// Both press and release are checked because platforms differ in which of them is the
		// popup trigger. The menu is rebuilt on each trigger, so the move items' enabled states
		// match the item's current position.
		_bar.addMouseListener(new MouseAdapter() {

			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					JPopupMenu menu = buildContextMenu();
					menu.show(parent, e.getPoint().x, e.getPoint().y);
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					JPopupMenu menu = buildContextMenu();
					menu.show(parent, e.getPoint().x, e.getPoint().y);
				}
			}

		});

	}

	private void calculate(JProgressBar bar, boolean enableToolTips) {

		// set the string painted over the progress bar
		bar.setString(_model.getActualAmount());

		// paint the foreground bar
		Color color = _controller.getBarColor(_model.getPercentage(), _model.isIncomeCategory());
		bar.setForeground(color);

		// the bar's maximum is at least 1000
		final int maxLimit = 1000;
		double percentage = _model.getPercentage();
		int actual = 0;
		// Double.MAX_VALUE marks a percentage that cannot be shown; the bar is drawn full at 1000.
		if (percentage == Double.MAX_VALUE) {
			actual = maxLimit;
		} else {
			actual = (int) (percentage * 1000);
		}
		int barMaximum = Math.max(maxLimit, actual);
		int value = Math.min(actual, barMaximum);
		bar.setMinimum(0);
		bar.setMaximum(barMaximum);
		bar.setValue(value);		
		
		// calculate the percentage and setup the tool tip
		double percentValue = _model.getPercentage();
		String percentDisplay;
		if (percentValue == Double.MAX_VALUE) {
			percentDisplay = "-- %"; //$NON-NLS-1$
		} else {
			// Rounds to three decimals before percent formatting. For example, 0.12345 becomes
			// 0.123, which shows as "12.3%" in an English locale.
			double displayValue = Math.round(percentValue * 1000) / 1000.00;
			// Like configureBar, this tolerates a null GUI, falling back to the default locale.
			PelnoviaGUI mdGui = _controller.getSettings().getMDGUI();
			Locale locale = (mdGui != null) ? mdGui.getPreferences().getLocale() : Locale.getDefault();
			NumberFormat formatter = NumberFormat.getPercentInstance(locale);
			formatter.setMaximumFractionDigits(1);
			formatter.setMinimumFractionDigits(1);
			percentDisplay = formatter.format(displayValue);
		}		
		
		// add tool tip
		if (enableToolTips) {
			// The tooltip is HTML with the percentage bold and centred, followed by the model's
			// itemized text only when that text is non-empty.
			StringBuffer result = new StringBuffer();
			result.append("<html>"); //$NON-NLS-1$
			result.append("<center><b>");
			result.append(percentDisplay);
			result.append("</b></center>");
			String itemizedTipPortion = _model.getActualAmountToolTip();
			if (itemizedTipPortion.length() > 0) {
				result.append(itemizedTipPortion);
			}
			result.append("</html>"); //$NON-NLS-1$
			bar.setToolTipText(result.toString());
		} else {
			bar.setToolTipText(null);
		}
	}

	/**
	 * Move up and move down are enabled only when the controller says the item is not first or not
	 * last. Remove is always enabled and sits after a separator.
	 */
	private JPopupMenu buildContextMenu() {

		JPopupMenu menu = new JPopupMenu();

		Action moveUpAction = new AbstractAction(_controller.getStr("moveUp"), //$NON-NLS-1$
				new ArrowIcon(1, true)) {
			public void actionPerformed(ActionEvent e) {
				_controller.moveUp(_model);
			}
		};
		final JMenuItem moveUp = new JMenuItem(moveUpAction);
		moveUp.setDisabledIcon(new ArrowIcon(1, false));
		moveUp.setEnabled(_controller.isNotFirst(_model));
		menu.add(moveUp);

		Action moveDownAction = new AbstractAction(_controller.getStr("moveDown"), //$NON-NLS-1$
				new ArrowIcon(5, true)) {
			public void actionPerformed(ActionEvent e) {
				_controller.moveDown(_model);
			}
		};
		final JMenuItem moveDown = new JMenuItem(moveDownAction);
		moveDown.setDisabledIcon(new ArrowIcon(5, false));
		moveDown.setEnabled(_controller.isNotLast(_model));
		menu.add(moveDown);

		Action removeAction = new AbstractAction(_controller.getStr("remove")) { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {				
				_controller.remove(_model);
			}
		};
		final JMenuItem remove = new JMenuItem(removeAction);
		menu.addSeparator();
		menu.add(remove);
		return menu;

	}
}
