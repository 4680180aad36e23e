/*
 * Builds and owns the Swing frame for a money forecast. The constructor stores the supplied
 * actions and helpers, binds view-model properties to widgets, the chart and the actions, and then
 * assembles the frame. The frame has a menu bar, a title banner over a tabbed chart, transactions
 * table and category tree-table, and a criteria panel along the bottom. The window stays hidden
 * until show() is called. After that, package callers push in results: setFutureDate updates the
 * date-range title and the chart, and updateTransactionSumResult refreshes the sum banner and
 * rebuilds the category tree. The window's close button does nothing by itself, so closing is left
 * to the supplied window listener or the close action.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.FeatureModuleContext;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.moneyforesight.DataSetManager;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker.AccountMarkers;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.chart.ForecastChart;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.table.ForecastTransactionsTableModel;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.tree.ForecastCategoryRowModel;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.tree.ForecastCategoryTreeModel;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter;
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.TransactionSumResult;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.Colors;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.ShuttleList;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.UiComponentUtils;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.jgoodies.BeanBinder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.WindowListener;
import java.util.List;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.netbeans.swing.outline.DefaultOutlineModel;
import org.netbeans.swing.outline.Outline;
import org.netbeans.swing.outline.OutlineModel;

/**
 * Keeps every component as a field so that later calls can update labels, the chart, the
 * tree-table and the checkboxes in place after construction.
 */
@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
public class ForecastWindow
{
	private final PelnoviaGUI mdGUI;
	// Created when the fields are initialised, so it already exists when the constructor sets its
	// close behaviour and the criteria panel sets its default button.
	private final JFrame frame = new JFrame();
	private final ForecastChart forecastChart;
	private final BeanBinder<ForecastViewModel> beanBinder;
	private final ShuttleList<Account> accountShuttleList;
	private final JLabel dateRangeTitleLabel = new JLabel();
	private final JLabel transactionSumTitleLabel = new JLabel();
	private final JLabel differenceAmountLabel = new JLabel();
	private final FuturePeriodComboBoxes futurePeriodComboBoxes = new FuturePeriodComboBoxes();
	private final JCheckBox includeOverdueCheckBox = new JCheckBox("Overdue Reminders");
	private final JCheckBox markZeroBalanceCheckBox = new JCheckBox("Mark Zero Balance");
	private final JCheckBox showAccountMarkersCheckBox = new JCheckBox("Account Markers");
	private final JCheckBox showTotalCheckBox = new JCheckBox("Total");
	// One tree-table lasts for the life of the window; each new sum result swaps its model rather
	// than replacing the component.
	private final Outline forecastCategoriesTreeTable = new Outline();
	private final ForecastTransactionsTableModel forecastTransactionsTableModel;

	private final Action calculateAction;
	private final Action exportForecastAction;
	private final Action closeAction;
	private final Action showAccountOptionsDialogAction;
	private final Action saveFavouriteAction;
	private final Action revertChangesAction;
	private final Action saveAsAction;
	private final Action showManageFavouritesDialogAction;
	private final Action showCreditCardRemindersDialogAction;
	private final Action showReminderSummaryViewAction;
	private final Action showGettingStartedDialogAction;
	private final CurrencyType baseCurrency;
	private final PelnoviaDateFormatter pelnoviaDateFormatter;
	private final FeatureModuleContext featureModuleContext;
	// Shared by every category-tree refresh, so it configures the tree-table again each time a new
	// outline model is installed.
	private final ForecastCategoryRowModel forecastCategoryRowModel;

	// Builds the whole window but leaves it hidden. The view model feeds both the binder and the
	// account shuttle list, which takes its available and selected lists from it.
	public ForecastWindow(PelnoviaGUI mdGUI,
	                      ForecastViewModel forecastViewModel,
	                      WindowListener windowListener,
	                      Action calculateAction,
	                      Action exportForecastAction,
	                      Action closeAction,
	                      Action showAccountOptionsDialogAction,
	                      Action saveFavouriteAction,
	                      Action saveAsAction,
	                      Action revertChangesAction,
	                      Action showManageFavouritesDialogAction,
	                      Action showCreditCardRemindersDialogAction,
	                      Action showReminderSummaryViewAction,
	                      Action showGettingStartedDialogAction,
	                      DataSetManager dataSetManager,
	                      PelnoviaDateFormatter pelnoviaDateFormatter,
	                      CurrencyType baseCurrencyType,
	                      ForecastTransactionsTableModel forecastTransactionsTableModel,
	                      FeatureModuleContext featureModuleContext,
	                      AccountHelper accountHelper)
	{
		this.mdGUI = mdGUI;
		beanBinder = new BeanBinder<>(forecastViewModel);
		accountShuttleList = new ShuttleList<>(forecastViewModel.getAvailableAccounts(),
			forecastViewModel.getSelectedAccounts());
		// Each action, the base currency, the formatter and the context are checked here. A null
		// one throws NullPointerException naming its parameter, so the failure comes at
		// construction rather than later when a menu item or banner is built.
		this.calculateAction = Objects.requireNonNull(calculateAction, "calculateAction");
		this.exportForecastAction = Objects.requireNonNull(exportForecastAction, "exportForecastAction");
		this.closeAction = Objects.requireNonNull(closeAction, "closeAction");
		this.showAccountOptionsDialogAction = Objects.requireNonNull(showAccountOptionsDialogAction,
			"showAccountOptionsDialogAction");
		this.saveFavouriteAction = Objects.requireNonNull(saveFavouriteAction, "saveFavouriteAction");
		this.saveAsAction = Objects.requireNonNull(saveAsAction, "saveAsAction");
		this.revertChangesAction = Objects.requireNonNull(revertChangesAction, "revertChangesAction");
		this.showManageFavouritesDialogAction = Objects.requireNonNull(showManageFavouritesDialogAction,
			"showManageFavouritesDialogAction");
		this.showCreditCardRemindersDialogAction = Objects.requireNonNull(showCreditCardRemindersDialogAction,
			"showCreditCardRemindersDialogAction");
		this.showReminderSummaryViewAction = Objects.requireNonNull(showReminderSummaryViewAction,
			"showReminderSummaryViewAction");
		this.showGettingStartedDialogAction = Objects.requireNonNull(showGettingStartedDialogAction,
			"showGettingStartedDialogAction");
		this.baseCurrency = Objects.requireNonNull(baseCurrencyType, "baseCurrencyType");
		this.pelnoviaDateFormatter = Objects.requireNonNull(pelnoviaDateFormatter, "pelnoviaDateFormatter");
		this.featureModuleContext = Objects.requireNonNull(featureModuleContext, "featureModuleContext");
		// Clicking the close button does nothing by itself; any closing is left to the supplied
		// window listener or the close action.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(windowListener);
		this.forecastTransactionsTableModel = forecastTransactionsTableModel;
		this.forecastCategoryRowModel = new ForecastCategoryRowModel(baseCurrency);
		// Pressing Escape in the frame runs the close action.
		UiComponentUtils.bindCloseActionToEscForPane(closeAction, frame.getLayeredPane());
		// Makes the date-range title bold at 1.2 times its size, so a 12-point font becomes 14.4
		// points.
		dateRangeTitleLabel.setFont(dateRangeTitleLabel.getFont().deriveFont(Font.BOLD,
			dateRangeTitleLabel.getFont().getSize() * 1.2f));
		differenceAmountLabel.setFont(differenceAmountLabel.getFont().deriveFont(Font.BOLD,
			differenceAmountLabel.getFont().getSize()));
		// The chart must exist before initBindings runs, because two bindings target it.
		forecastChart = new ForecastChart(mdGUI,
			baseCurrencyType,
			dataSetManager,
			pelnoviaDateFormatter,
			5,
			new Dimension(1100, 600),
			accountHelper);
		// initBindings needs the chart and both future-period combos, which exist by this point;
		// the menus and panels built next only lay out components that are already bound.
		initBindings();
		frame.setJMenuBar(createMenuBar());
		frame.add(createCentrePanel(), BorderLayout.CENTER);
		frame.add(createCriteriaPanel(), BorderLayout.PAGE_END);
		// pack sizes the frame from its contents first, so that centring it on the screen with a
		// null reference uses its final size.
		frame.pack();
		frame.setLocationRelativeTo(null);
	}

	// Each call pairs a view-model property name with a checkbox, combo, frame, chart or action;
	// connectAndUpdate also names the property on that target.
	private void initBindings()
	{
		beanBinder.connectAndUpdate("windowTitle", frame, "title");
		beanBinder.bindCheckBox("includeOverdueReminders", includeOverdueCheckBox);
		beanBinder.bindCheckBox("markZeroBalance", markZeroBalanceCheckBox);
		beanBinder.bindCheckBox("showAccountMarkers", showAccountMarkersCheckBox);
		beanBinder.bindCheckBox("showTotal", showTotalCheckBox);
		beanBinder.bindCombo("futurePeriodQuantityChoices", "futurePeriodQuantity", futurePeriodComboBoxes.getQuantityCombo());
		beanBinder.bindCombo("futurePeriodUnitChoices", "futurePeriodUnit", futurePeriodComboBoxes.getUnitCombo());
		// Both future-period combos follow the one futurePeriodEnabled property, so they are
		// enabled or disabled together.
		beanBinder.connectAndUpdate("futurePeriodEnabled", futurePeriodComboBoxes.getQuantityCombo(), "enabled");
		beanBinder.connectAndUpdate("futurePeriodEnabled", futurePeriodComboBoxes.getUnitCombo(), "enabled");
		beanBinder.connectAndUpdate("markZeroBalance", forecastChart, "zeroBalanceMarkerVisible");
		beanBinder.connectAndUpdate("showAccountMarkers", forecastChart, "markersVisible");
		// Only the enabled state of the save and revert actions is tied to the view model here;
		// what the actions do comes from the caller.
		beanBinder.connectAndUpdate("saveFavouriteActionEnabled", saveFavouriteAction, "enabled");
		beanBinder.connectAndUpdate("revertChangesActionEnabled", revertChangesAction, "enabled");
	}

	private JMenuBar createMenuBar()
	{
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(createFileMenu());
		menuBar.add(createViewMenu());
		menuBar.add(createOptionsMenu());
		menuBar.add(createHelpMenu());
		return menuBar;
	}

	private JMenu createFileMenu()
	{
		JMenu menu = new JMenu("File");
		JMenuItem saveFavouriteMenuItem = new JMenuItem(saveFavouriteAction);
		menu.add(saveFavouriteMenuItem);
		JMenuItem saveAsFavouriteMenuItem = new JMenuItem(saveAsAction);
		menu.add(saveAsFavouriteMenuItem);
		JMenuItem revertChangesMenuItem = new JMenuItem(revertChangesAction);
		menu.add(revertChangesMenuItem);
		JMenuItem exportToCsvMenuItem = new JMenuItem(exportForecastAction);
		menu.add(exportToCsvMenuItem);
		menu.addSeparator();
		JMenuItem closeMenuItem = new JMenuItem(closeAction);
		menu.add(closeMenuItem);
		return menu;
	}

	private JMenu createViewMenu()
	{
		JMenu menu = new JMenu("View");
		menu.add(new JMenuItem(showReminderSummaryViewAction));
		return menu;
	}

	private JMenu createOptionsMenu()
	{
		JMenu menu = new JMenu("Options");
		JMenuItem accountMarkersMenuItem = new JMenuItem(showAccountOptionsDialogAction);
		menu.add(accountMarkersMenuItem);
		JMenuItem manageFavouritesMenuItem = new JMenuItem(showManageFavouritesDialogAction);
		menu.add(manageFavouritesMenuItem);
		JMenuItem creditCardRemindersMenuItem = new JMenuItem(showCreditCardRemindersDialogAction);
		menu.add(creditCardRemindersMenuItem);
		return menu;
	}

	private JMenu createHelpMenu()
	{
		JMenu menu = new JMenu("Help");
		menu.add(new JMenuItem(showGettingStartedDialogAction));
		return menu;
	}

	private JComponent createCentrePanel()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(createTitlePanel(), BorderLayout.NORTH);
		panel.add(createTabbedPane());
		return panel;
	}

	private JPanel createTitlePanel()
	{
		JPanel panel = new JPanel();
		panel.add(dateRangeTitleLabel);
		panel.add(transactionSumTitleLabel);
		panel.add(differenceAmountLabel);
		return panel;
	}

	private JComponent createTabbedPane()
	{
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.add("Chart", forecastChart.getChartPanel());
		tabbedPane.add("Transactions", createTransactionsTable());
		tabbedPane.add("Categories", createCategoriesTable());
		return tabbedPane;
	}

	// The table model configures renderers on the table that shows it, so the table has to be
	// created first.
	private JScrollPane createTransactionsTable()
	{
		JTable table = new JTable(forecastTransactionsTableModel);
		forecastTransactionsTableModel.configureRenderers(table);
		return new JScrollPane(table);
	}

	// Its working model is installed later by refreshForecastCategoryTree, each time a sum result
	// arrives.
	private JScrollPane createCategoriesTable()
	{
		forecastCategoriesTreeTable.setColumnHidingAllowed(false);
		forecastCategoriesTreeTable.setRootVisible(true);
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewportView(forecastCategoriesTreeTable);
		return scrollPane;
	}

	// The account list on the left takes all spare width and height. The controls on the right
	// keep their preferred size because their weights are zero and fill is NONE.
	private JPanel createCriteriaPanel()
	{
		JPanel leftCriteriaPanel = createLeftCriteriaPanel();
		JPanel rightCriteriaPanel = createRightCriteriaPanel();
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		panel.add(leftCriteriaPanel, gbc);
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		panel.add(rightCriteriaPanel, gbc);
		panel.setBorder(BorderFactory.createTitledBorder("Select Criteria"));
		return panel;
	}

	private JPanel createLeftCriteriaPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(accountShuttleList.getDisplayableComponent(), BorderLayout.CENTER);
		return panel;
	}

	// Every control sits in one column, in rows 1 to 7. Because the same constraints object is
	// reused, the WEST anchor set at row 3 carries through rows 4 to 6. Row 7 resets it to CENTER
	// with 10-pixel insets.
	private JPanel createRightCriteriaPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 1;

		panel.add(new JLabel("Future Period"), gbc);
		JPanel comboPanel = new JPanel();
		comboPanel.add(futurePeriodComboBoxes.getQuantityCombo());
		comboPanel.add(futurePeriodComboBoxes.getUnitCombo());
		gbc.gridx = 1;
		gbc.gridy = 2;
		panel.add(comboPanel, gbc);

		gbc.gridx = 1;
		gbc.gridy = 3;
		gbc.anchor = GridBagConstraints.WEST;
		panel.add(includeOverdueCheckBox, gbc);

		gbc.gridx = 1;
		gbc.gridy = 4;
		panel.add(markZeroBalanceCheckBox, gbc);

		gbc.gridx = 1;
		gbc.gridy = 5;
		panel.add(showAccountMarkersCheckBox, gbc);

		gbc.gridx = 1;
		gbc.gridy = 6;
		panel.add(showTotalCheckBox, gbc);

		JButton calculateButton = new JButton(calculateAction);
		// Making this the root pane's default button lets Enter in the frame run the calculate
		// action.
		frame.getRootPane().setDefaultButton(calculateButton);
		JPanel buttonPanel = new JPanel(new GridLayout(2, 1, 0, 5));
		buttonPanel.add(calculateButton);

		gbc.gridx = 1;
		gbc.gridy = 7;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(10, 10, 10, 10);
		panel.add(buttonPanel, gbc);
		return panel;
	}

	// validate lays out any pending changes first. toFront and requestFocus then bring the frame
	// forward even if it sits behind other windows.
	void show()
	{
		frame.validate();
		frame.setVisible(true);
		frame.toFront();
		frame.requestFocus();
	}

	// dispose releases the frame's native resources after hiding it.
	void close()
	{
		frame.setVisible(false);
		frame.dispose();
	}

	JFrame getFrame()
	{
		return frame;
	}

	// futureDate is an int date in the form the date formatter accepts; the title label and the
	// chart both use it.
	void setFutureDate(int futureDate)
	{
		updateTitle(futureDate);
		forecastChart.setFutureDate(futureDate);
	}

	// The start date comes from DateUtil.getStrippedDateInt() each time rather than from a stored
	// value. The label then reads "<start> to <future>".
	private void updateTitle(int futureDate)
	{
		String startDateString = pelnoviaDateFormatter.format(DateUtil.getStrippedDateInt());
		String futureDateString = pelnoviaDateFormatter.format(futureDate);
		String title = startDateString + " to " + futureDateString;
		dateRangeTitleLabel.setText(title);
	}

	void updateDisplayCurrency(CurrencyType displayCurrencyType)
	{
		forecastChart.updateDisplayCurrency(displayCurrencyType);
	}

	void displayAccountMarkers(List<AccountMarkers> markers)
	{
		forecastChart.resetAccountMarkers(markers);
	}

	void updateMarkersForAccount(Account account, AccountMarkers markers)
	{
		forecastChart.updateMarkersForAccount(account, markers);
	}

	void showWarningDialog(String title, String message)
	{
		JOptionPane.showMessageDialog(frame, message, title, JOptionPane.WARNING_MESSAGE);
	}

	void showErrorDialog(String title, String message)
	{
		JOptionPane.showMessageDialog(frame, message, title, JOptionPane.ERROR_MESSAGE);
	}

	// The banner and the category tree both read the same result; the banner is updated first,
	// then the tree is rebuilt.
	public void updateTransactionSumResult(TransactionSumResult transactionSumResult)
	{
		updateTransactionSumBanner(transactionSumResult);
		refreshForecastCategoryTree(transactionSumResult);
	}

	// Builds a fresh tree model on every call, from the root account and the sums keyed by account
	// id, and wraps it with the shared row model under a column named Category.
	private void refreshForecastCategoryTree(TransactionSumResult transactionSumResult)
	{
		TreeModel treeModel = new ForecastCategoryTreeModel(featureModuleContext.getRootAccount(), transactionSumResult.getSumByAccountId());
		OutlineModel outlineModel = DefaultOutlineModel.createOutlineModel(treeModel, forecastCategoryRowModel, true, "Category");
		forecastCategoriesTreeTable.setModel(outlineModel);
		// Runs after setModel because JTable by default recreates its columns from a new model,
		// which would drop column settings applied earlier.
		forecastCategoryRowModel.configure(forecastCategoriesTreeTable);
		// Expanding the root path shows its first level of categories as soon as the model is
		// installed.
		forecastCategoriesTreeTable.expandPath(new TreePath(new Object[] {treeModel.getRoot()}));
	}

	// All three amounts are formatted in the base currency. The difference goes in its own label
	// so that only that amount is coloured, while the other two stay in the plain title label.
	private void updateTransactionSumBanner(TransactionSumResult transactionSumResult)
	{
		String positiveAmountFormatted = transactionSumResult.getAbsolutePositiveAmountFormatted(baseCurrency);
		String negativeAmountFormatted = transactionSumResult.getAbsoluteNegativeAmountFormatted(baseCurrency);
		String differenceFormatted = transactionSumResult.getDifferenceAmountFormatted(baseCurrency);
		transactionSumTitleLabel.setText(" Incoming: " + negativeAmountFormatted
			+ " Outgoing: " + positiveAmountFormatted
			+ " Difference: ");
		differenceAmountLabel.setText(differenceFormatted);
		Color differenceColor = getDifferenceColor(transactionSumResult.getDifferenceLong());
		differenceAmountLabel.setForeground(differenceColor);
	}

	// The colour depends only on the sign: 0 gives black, 1500 gives dark green and -200 gives
	// dark red.
	private Color getDifferenceColor(long differenceAmount)
	{
		if (differenceAmount == 0)
			return Color.BLACK;
		if (differenceAmount > 0)
			return Colors.DARK_GREEN;
		return Colors.DARK_RED;
	}

}
